/*
 * Abstract base for one cloud storage account: it holds the account's settings (fast save, space
 * notification, free-space value, default folder), which CloudProfile saves and loads. Subclasses
 * supply the provider operations, which report asynchronously through the callback interfaces, and
 * receive either a Drive service or a Dropbox API through setAPI. runCheckSpace passes the stored
 * freeSpace and defaultFolder to checkSpace and relays its result.
 */
package com.torbedex.linktoclouddrive.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;

import java.io.Serializable;
import java.util.List;

public abstract class CloudHost implements Serializable {
	
	public boolean isFastSave = false;
	
	public boolean isSpaceNotification = false;
	
	/**
	 * Stays at 50 until getProfile loads a stored value; runCheckSpace passes it to checkSpace as
	 * accountFreeSpace.
	 */
	public int freeSpace = 50;
	
	public String account;
	
	public String accountName;
	
	public CloudFolder defaultFolder;
	
	protected Context mContext;
	
	public Activity mActivity;
	
	/**
	 * The profile table is created before this host's settings are saved.
	 */
	public void setProfile(){
		
		CloudProfile.initProfileDB();
		
		CloudProfile.setProfile(this);
		
	}
	
	/**
	 * Copies the stored settings onto this object but not account; when CloudProfile returns null,
	 * every field keeps its current value.
	 */
	public void getProfile(){
		
		CloudProfile.initProfileDB();
		
		CloudHost cloudHost = CloudProfile.getProfile(this);
		
		if (cloudHost != null){
			this.defaultFolder = cloudHost.defaultFolder; 
			this.isFastSave = cloudHost.isFastSave;
			this.isSpaceNotification = cloudHost.isSpaceNotification;
			this.freeSpace = cloudHost.freeSpace;
			this.accountName = cloudHost.accountName;
		}		
	}
	
	public interface CallbackGetAccount{
    	public void onPostExecute(String account);
    }
    
    public interface CallbackListFolders{
    	public void onPostExecute(List<CloudFolder> folderList, CloudError error);
    }
    
    public interface CallbackError{
    	public void onPostExecute(CloudError error);
    }
    
    public interface CallbackUploadHttpFile{
    	public void onPostExecute(CloudError error);
    	/**
    	 * This reports upload progress as bytes read so far out of the total size.
    	 */
    	public void onProgressUploadFile(long totalRead, long totalSize);
    }
	
	public abstract void newFolder(String folderName, CloudFolder parentFolder, final CallbackError callback);
	
	public abstract void uploadHttpFile(String filePath, CloudFolder uploadFolder, String uploadFileName, int overwrite, final CallbackUploadHttpFile callback);
	
	public abstract void checkSpace(long accountFreeSpace, CloudFolder defaultFolder, final CallbackError callback); 
	
	public abstract void listFolders(Context context, final CallbackListFolders callback);
	
	public abstract void listFolders(Context context, CloudFolder parentFolder, final CallbackListFolders callback);
	
	public abstract void getAccount(Context context, final CallbackGetAccount callback);
	
	public abstract void getAccount(Activity activity, Context context, final CallbackGetAccount callback);
	
	public abstract void setAPI(Context context, Drive service);
	
	public abstract void setAPI(DropboxAPI<AndroidAuthSession> api);

	public abstract void clearAccount();
	
	public void runCheckSpace(final CallbackError callback){
		
		Log.i("jordan ------------------------------runCheckSpace : " , "runCheckSpace");
		
		Log.i("jordan ------------------------------checkSpace : " , "checkSpace");
		
		// The wrapper only logs and forwards, so the caller's callback receives the same error
		// object that checkSpace reports.
		this.checkSpace(this.freeSpace, this.defaultFolder, 
				new CallbackError(){
			
			@Override
			public void onPostExecute(CloudError error){
				
				Log.i("jordan ------------------------------onPostExecute : " , "onPostExecute");
				
				callback.onPostExecute(error);
			}
		});
	}
	
	/**
	 * Removes empty segments and prefixes each of the others with "/"; for example, "a//b/" gives
	 * "/a/b", while "" or "/" gives "".
	 */
	public String getPathByString(String path){
		
		 String uploadPath = "";
		 
		 String [] folderList = path.split("/");
		 
		 for(int i=0; i< folderList.length; i++){
			
				if (folderList[i].length() > 0)
					uploadPath = uploadPath + "/" +folderList[i];
		 }
		 
		 return uploadPath;
	}
	
}
