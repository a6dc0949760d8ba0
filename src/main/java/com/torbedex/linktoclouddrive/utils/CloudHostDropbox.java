/*
 * Connects the shared cloud-host interface to a Dropbox account and runs each remote operation as
 * an AsyncTask on AsyncTask.THREAD_POOL_EXECUTOR. getAccount must run first: it stores the context
 * and builds mApi, which every later listing, folder, space and upload task reads. Each task does
 * its network work in the background and reports through a callback, with failures turned into a
 * CloudError that is null on success. Uploads stream a web file from its HTTP connection straight
 * into a Dropbox overwrite request and can be aborted from inside its progress listener.
 */
package com.torbedex.linktoclouddrive.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.google.api.services.drive.Drive;
import com.torbedex.linktoclouddrive.R;
import com.torbedex.linktoclouddrive.dbx.DropboxFile;
import com.torbedex.linktoclouddrive.dbx.GetFolders;
import com.torbedex.linktoclouddrive.dbx.PegaDbx;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudHostDropbox extends CloudHost {

	
	/**
	 * Dropbox client shared by every task in this class; it is null until getAccount or setAPI
	 * sets it, so calling any other operation first fails with an exception.
	 */
	private DropboxAPI<AndroidAuthSession> mApi;
	public PegaDbx mPegaDbx;
	
	Map<String, DropboxAPI.UploadRequest> uploadRequest = new HashMap<String, DropboxAPI.UploadRequest>();
	
	public CloudHostDropbox() {
		super();
	}
	
	/**
	 * Starts the account lookup at once, so the callback may fire after the constructor has
	 * returned.
	 */
	public CloudHostDropbox(Context context, CallbackGetAccount callback) {
		getAccount(context, callback);
	}
	
	@Override
	public void getAccount(Context context, CallbackGetAccount callback) {
		// Every task later reads mContext for its error strings, so it has to be set before any
		// task is started.
		this.mContext = context;
		new PegaDbx(this.mContext);
		AndroidAuthSession session = PegaDbx.buildSession();
		this.mApi = new DropboxAPI<AndroidAuthSession>(session);
		if (this.mApi != null) {
			this.mPegaDbx = new PegaDbx(this.mContext); 
			// When the session is not linked, authentication is started and GetSession keeps
			// polling until it is. The account name is fetched only once the link is in place.
			if (this.mApi.getSession().isLinked() == false) {
				this.mApi.getSession().startAuthentication(this.mContext);
				GetSession mGetSession = new GetSession(callback);
				mGetSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				GetAccountInfo mGetAccountInfo = new GetAccountInfo(callback);
				mGetAccountInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	@Override
	public void getAccount(Activity activity, Context context, CallbackGetAccount callback) {
	}
	/**
	 * Swaps in another client; every task started afterwards reads this field, while tasks already
	 * running may still see the old one.
	 */
	@Override
	public void setAPI(DropboxAPI<AndroidAuthSession> api) {
		this.mApi = api;
	}
	@Override
	public void setAPI(Context context, Drive driveService) {
	}
	/**
	 * Returns null when the stream cannot be opened for any reason, so callers must check for
	 * null. The null argument is passed as the revision.
	 */
	protected DropboxAPI.DropboxInputStream getDropboxInputStream(String path){  
        try{  
        	
        	 DropboxAPI.DropboxInputStream fd = mApi.getFileStream(path, null); 
        	 if(fd!=null){
        		 return fd;
        	 }else{
    			return  null;
        	 }
        }catch(Exception e){  
            e.printStackTrace();  
            return null;  
        }  
    }

	@Override
	public void listFolders(final Context context, final CallbackListFolders callback) {
		// Lists the root folder. Each child path is "/" plus dmsPath: dmsPath "Photos" gives
		// "/Photos". A fresh CloudFolder for "/" is passed as the last argument.
		GetFolders mGetFolders = new GetFolders(this.mContext, this.mApi,"/", new GetFolders.Callback() {
			
			@Override
			public void onPostExecute(List<DropboxFile> mDirList, CloudError error) {
				List<CloudFolder> cloudFolderList = new ArrayList<CloudFolder>();
				// The list is iterated before error is checked, so GetFolders must deliver a
				// non-null list even when error is set.
				for(int i=0;i<mDirList.size();i++){
					cloudFolderList.add(new CloudFolder(mDirList.get(i).name,"/"+mDirList.get(i).dmsPath,"/"+mDirList.get(i).dmsPath,new CloudFolder ("","/","/",null)));
				}
				if (callback != null) {
					callback.onPostExecute(cloudFolderList, error);
				}
			}
		});
		mGetFolders.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Falls back to the root listing when getPathByString gives an empty string for the folder's
	 * path.
	 */
	@Override
	public void listFolders(final Context context, final CloudFolder folder, final CallbackListFolders callback) {
		final String folderPath = getPathByString(folder.folderPath);
		if(folderPath.length()==0)
		{
			listFolders( context, callback);
		}else
		{
			
			Log.i("robin ------------------------------Dropbox folderPath  : ", folderPath+"");
			Log.i("robin ------------------------------Dropbox path : ", folder.folderPath+"");
			GetFolders mGetFolders = new GetFolders(this.mContext, this.mApi,folderPath, new GetFolders.Callback() {
				
				@Override
				public void onPostExecute(List<DropboxFile> mDirList, CloudError error) {
					List<CloudFolder> cloudFolderList = new ArrayList<CloudFolder>();
					for(int i=0;i<mDirList.size();i++){
						// Child paths join the parent path and dmsPath: "/A" and "B" give "/A/B".
						// The folder that was passed in is handed on as the last argument.
						cloudFolderList.add(new CloudFolder(mDirList.get(i).name,folderPath+"/"+mDirList.get(i).dmsPath,folderPath+"/"+mDirList.get(i).dmsPath,folder));
					}
					if (callback != null) {
						callback.onPostExecute(cloudFolderList, error);
					}
				}
			});
			mGetFolders.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Fetches the display name into the inherited account field and hands it to the callback on
	 * the UI thread.
	 */
	public class GetAccountInfo extends AsyncTask<Void, Long, Boolean>{

		private CallbackGetAccount callback;
		
		public GetAccountInfo(CallbackGetAccount callback) {
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// If the call fails, account keeps whatever value it held before, and the callback
				// still receives that value.
				account = mApi.accountInfo().displayName;
			} catch (DropboxException e1) {
				e1.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (callback != null) {
				callback.onPostExecute(account);
			}
		}

	}
	
	// Keeps re-checking until the session is linked, then fetches the account info.
	public class GetSession extends AsyncTask<Void, Long, Boolean>{

		private CallbackGetAccount callback;
		
		public GetSession(CallbackGetAccount callback) {
			this.callback = callback;
		}

		/**
		 * Does no work. It exists only so that onPostExecute runs one step later and can re-check
		 * the link state.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}

		/**
		 * Each unlinked check schedules a fresh GetSession, so polling goes on until the session
		 * links or mApi becomes null. The callback is reached only through GetAccountInfo.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(mApi != null) {
				if(!mApi.getSession().isLinked()){
					GetSession mGetSession = new GetSession(callback);
					mGetSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					GetAccountInfo mGetAccountInfo = new GetAccountInfo(callback);
					mGetAccountInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

	}
	@Override
	public void newFolder(String folderName, CloudFolder folder,
			CallbackError callback) {
		// The new folder's path is the parent path plus "/" plus the name: "/Docs" and "Old" give
		// "/Docs/Old".
		CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask(folder.folderPath+"/"+folderName, callback);
		createFolderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Reports only through error, which is null on success. The Boolean result is always false and
	 * is never used.
	 */
	public class CreateFolderAsyncTask extends AsyncTask<Void, Long, Boolean>{

		private String path;
		private CloudError error;
		private CallbackError callback;
		
		public CreateFolderAsyncTask(String path, CallbackError callback) {
			this.path = path;
			this.error = null;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				
				path = getPathByString(path);
				DropboxAPI.Entry ent = mApi.createFolder(path);

				Log.i("robin ------------------------------path : ", path+"");
				Log.i("robin ------------------------------ent.path : ", ent.path+"");
				// A created entry whose path differs from the requested path is still reported as
				// OTHER_ERRORS, even though the call itself succeeded.
				if(!ent.path.equals(this.path)) {
					error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
				}

			} catch (DropboxServerException e1) {
				e1.printStackTrace();
				// Status 401 maps to ACCESS_IS_DENIED, 403 to FOLDER_ALREADY_EXISTS and 404 to
				// PATH_DOES_NOT_EXIST. Any other status maps to OTHER_ERRORS.
				if (e1.error == DropboxServerException._401_UNAUTHORIZED) {
					error = new CloudError(CloudError.ACCESS_IS_DENIED, mContext.getString(R.string.error_remote_folder_access_denied));
				} else if (e1.error == DropboxServerException._403_FORBIDDEN) {
					error = new CloudError(CloudError.FOLDER_ALREADY_EXISTS, mContext.getString(R.string.error_folder_already_exists)); 
				} else if (e1.error == DropboxServerException._404_NOT_FOUND) {
					error = new CloudError(CloudError.PATH_DOES_NOT_EXIST, mContext.getString(R.string.error_folders_does_not_exist));
				} else {
					error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
				}
			} catch (DropboxIOException e1) {
				e1.printStackTrace();
				error = new CloudError(CloudError.FAILED_TO_CONNECT, mContext.getString(R.string.error_connection_failed));
			} catch (DropboxParseException e1) {
				e1.printStackTrace();
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} catch (DropboxException e1) {
				e1.printStackTrace();
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} catch (Exception e1) {
				e1.printStackTrace();
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (this.callback != null) {
				this.callback.onPostExecute(error);
			}
		}

	}
	
	@Override
	public void checkSpace(long space, CloudFolder folder, CallbackError callback) {

		CheckSpaceAsyncTask checkSpaceAsyncTask = new CheckSpaceAsyncTask(space, folder, callback);
		checkSpaceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
	}
	

	/**
	 * Checks whether a requested size fits in the account's free quota. A null error means it
	 * fits.
	 */
	public class CheckSpaceAsyncTask extends AsyncTask<Void, Long, Boolean>{

		private long space;
		private CloudFolder folder;
		private CloudError error = null;
		private CallbackError callback;
		
		public CheckSpaceAsyncTask(long space, CloudFolder folder,  CallbackError callback) {

			this.space = space;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				
				final DropboxAPI.Account accountInfo = mApi.accountInfo();

				// Free space is the quota minus normal and shared usage. Quota 2,147,483,648 with
				// usage 1,000,000,000 and 47,483,648 leaves 1,100,000,000. A request of 2000 then
				// needs 2,097,152,000 and fails.
				long freeSpace = accountInfo.quota - accountInfo.quotaNormal - accountInfo.quotaShared;
				
				Log.i("robin ------------------------------dropbox freeSpace : ", freeSpace+"");
				
				// The requested value is in MB and scaled by 1024*1024 before comparing, e.g.
				// space = 2 gives 2,097,152.
				if (freeSpace < space*1024*1024) {
					error = new CloudError(CloudError.NOT_ENOUGH_FREE_SPACE, mContext.getString(R.string.error_not_enough_free_space));
				}

			} catch (DropboxException e1) {
				// A failed quota lookup is reported as OTHER_ERRORS rather than as a lack of
				// space.
				e1.printStackTrace();
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} catch (Exception e1) {
				e1.printStackTrace();
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (this.callback != null) {
				this.callback.onPostExecute(error);
			}
		}

	}
	
	/**
	 * Removes the stored Dropbox keys. The session is not re-checked here, so the next getAccount
	 * call finds it unlinked and starts authentication again.
	 */
	@Override
	public void clearAccount() {
		
		new PegaDbx(this.mContext);
		PegaDbx.clearKeys();
	}
	
	/**
	 * Downloads a file from a URL and uploads it to Dropbox under filePath/fileName, overwriting
	 * any existing file. Progress and the final error are reported through the callback.
	 */
	public class UploadHttpFileAsyncTask extends AsyncTask<Void, Void, Boolean>{

		private String fileName;
		private String filePath;
		private CloudError error;
		private CallbackUploadHttpFile callback;
		private String fileURL;
		private URL url;
		private CloudFileUpload cloudFileUpload;
		DropboxAPI.UploadRequest mRequest = null;

		private int fileId = 0;
		
		public UploadHttpFileAsyncTask(String fileName, String filePath, String fileURL, int fileId,  CallbackUploadHttpFile callback) {
			this.error = null;
			this.callback = callback;
			this.fileName = fileName;
			this.filePath = filePath;
			this.fileURL = fileURL;
			this.fileId = fileId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean result = false;
			try{
				// The callback runs in finally inside doInBackground, so it fires on the worker
				// thread and not in onPostExecute. It receives the error on every path, and null
				// on success.
				error = this.uploadFileToDropbox(this.fileName,this.filePath,this.fileURL, fileId);
			}catch(Exception e){
				e.printStackTrace();
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			}finally{
				if (this.callback != null) {
					this.callback.onPostExecute(error);
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
		@Override
		protected void onCancelled() {
			Log.i("casey ------onCancelled : ", fileId+"/"+fileName);
			super.onCancelled();
		}
		/**
		 * Each argument is checked in order, and the first null or blank one returns OTHER_ERRORS
		 * before any network access.
		 */
		public CloudError uploadFileToDropbox(String fileName, String filePath, String fileURL, final int fileId){
			CloudError error = null;
			InputStream is = null;
			if(fileName == null || "".equals(fileName.trim())){
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
				return error;
			}
			if(filePath == null || "".equals(filePath.trim())){
				error =  new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
				return error;
			}
			if(fileURL == null || "".equals(fileURL.trim())){
				error =  new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
				return error;
			}
			Long fileSize = null;
			try{
				// A malformed URL leaves url null, which skips the download and upload steps, so
				// the method returns GET_WEB_FILE_FAIL.
				url = new URL(fileURL);
			}catch(MalformedURLException e){
				url = null;
				e.printStackTrace();
				error = new CloudError(CloudError.GET_WEB_FILE_FAIL, mContext.getString(R.string.error_get_web_file_fail));
			}catch(Exception e){
				url = null;
				e.printStackTrace();
				error = new CloudError(CloudError.GET_WEB_FILE_FAIL, mContext.getString(R.string.error_get_web_file_fail));
			}
			try{
				if(url != null){
					try{
			            // The response body stream is passed directly as the upload source. Its
			            // length comes from the response headers, because the overwrite request
			            // needs the size in advance.
			            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						is = conn.getInputStream();
			            Map<String, List<String>> m = conn.getHeaderFields();
			            // Without this header fileSize stays null, no upload request is built, and
			            // error 9 is returned.
			            List<String> l= m.get("content-Length");
			            if(l!=null&&!l.isEmpty())
			            {
			            	String sLength = l.get(0);
			            	Log.i("Robin ------------------------------ sLength : ", sLength+"");
			            	if(sLength!=null)
			            	{
			            		fileSize =Long.parseLong(sLength);
			            	}
			            }

					}catch(MalformedURLException e){
						e.printStackTrace();
						error = new CloudError(CloudError.GET_WEB_FILE_FAIL, mContext.getString(R.string.error_get_web_file_fail));
					}catch(IOException e){
						e.printStackTrace();
						error = new CloudError(CloudError.GET_WEB_FILE_FAIL, mContext.getString(R.string.error_get_web_file_fail));
					}catch(Exception e){
						e.printStackTrace();
						error = new CloudError(CloudError.GET_WEB_FILE_FAIL, mContext.getString(R.string.error_get_web_file_fail));
					}
					// A connection failure also leaves fileSize null, so this branch sets
					// GET_WEB_FILE_FAIL again.
					if(fileSize!=null)
					{
					    // The target is the folder path plus "/" plus the name: "/Docs" and
					    // "a.pdf" give "/Docs/a.pdf".
					    mRequest = mApi.putFileOverwriteRequest(filePath+"/"+fileName, is, fileSize, new ProgressListener(){
					
					    	@Override
							public long progressInterval() {
								// Sets the interval between progress reports to 500.
								return 500;
							}
		
							@Override
							public void onProgress(long bytes, long total) {
								// On each progress report the stored upload record for fileId is
								// reloaded, so a status change made elsewhere is seen while the
								// upload runs.
								cloudFileUpload = new CloudFileUpload();
								cloudFileUpload = cloudFileUpload.getFile(fileId);
								// Abort the upload once its stored status is "D".
								if(cloudFileUpload.defaultFile!=null){
								if(cloudFileUpload.status.equals("D")){
									mRequest.abort();
									mRequest = null;
								    UploadHttpFileAsyncTask.this.cancel(true);
								}}
								// Progress is forwarded on every report, including the one that
								// aborted the request.
								callback.onProgressUploadFile(bytes, total);
							}
					    	
					    });
					}
					else
					{
						error = new CloudError(CloudError.GET_WEB_FILE_FAIL, mContext.getString(R.string.error_get_web_file_fail));
					}
				}
				// mRequest stays null when the URL, the connection or the length failed, and the
				// upload is then skipped.
				if(mRequest!=null)
				{
					mRequest.upload();
				}
			} catch (DropboxUnlinkedException e) {
	            e.printStackTrace();
	            error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} catch (DropboxFileSizeException e) {
	            e.printStackTrace();
	            error = new CloudError(CloudError.NOT_ENOUGH_FREE_SPACE, mContext.getString(R.string.error_not_enough_free_space));
			} catch (DropboxPartialFileException e){
	            e.printStackTrace();
	            error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} catch (DropboxServerException e) {
	            e.printStackTrace();
	
	            // Uses the same server-status mapping as folder creation, so a 403 here is also
	            // reported as FOLDER_ALREADY_EXISTS.
	            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
	                error = new CloudError(CloudError.ACCESS_IS_DENIED, mContext.getString(R.string.error_remote_folder_access_denied));
	            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
	                error = new CloudError(CloudError.FOLDER_ALREADY_EXISTS, mContext.getString(R.string.error_folder_already_exists));
	            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
	                error = new CloudError(CloudError.PATH_DOES_NOT_EXIST, mContext.getString(R.string.error_folders_does_not_exist));
	            } else {
	                error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
	            }
			} catch (DropboxIOException e) {
	            e.printStackTrace();
	            error = new CloudError(CloudError.FAILED_TO_CONNECT, mContext.getString(R.string.error_connection_failed));
			} catch (DropboxParseException e) {
	            e.printStackTrace();
	            error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} catch (DropboxException e) {
	            e.printStackTrace();
	            error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			}catch(Exception e){
	            e.printStackTrace();
	            error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} finally{
				// The download stream is closed on every exit path, whether the upload succeeded,
				// failed or was aborted.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return error;
		}
	}

	@Override
	public void uploadHttpFile(String fileName, CloudFolder folder,
			String fileURL, int fileId, CallbackUploadHttpFile callback) {
		
		// Wraps the caller's callback so that a null callback is ignored. The folder's path
		// becomes the upload's target directory.
		UploadHttpFileAsyncTask uploadHttpFileAsyncTask = new UploadHttpFileAsyncTask(fileName, folder.folderPath, fileURL, fileId, new CallbackUploadHttpFile() {
			
			@Override
			public void onProgressUploadFile(long completeSize, long totalSize) {
				if(callback != null){
					callback.onProgressUploadFile(completeSize, totalSize);
				}
			}
			
			@Override
			public void onPostExecute(CloudError error) {
				if(callback != null){
					callback.onPostExecute(error);
				}
			}
		});
		uploadHttpFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	



}
