package com.torbedex.linktoclouddrive.dbx;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.torbedex.linktoclouddrive.R;
import com.torbedex.linktoclouddrive.utils.CloudError;

import java.util.ArrayList;
import java.util.List;

/**
 * Like GetEntries, but collects only the sub-folders and makes no per-file requests.
 */
public class GetFolders extends AsyncTask<Void, Long, Boolean> {

	private Context			mContext;
	private DropboxAPI<?>	mApi;
	private String			mPath;
	private Callback		callback;
	
	private CloudError		callbackError = null;
	
	private DropboxAPI.DropboxLink	mDropboxLink;
	private String			mErrorMsg = null;
	
	private DropboxAPI.Entry	dirent;
	private List<DropboxFile>	dirList;

	public GetFolders(Context context, DropboxAPI<?> api, String dropboxPath, Callback callback) {
		
		mContext = context;
		mApi = api;
		mPath = dropboxPath;
		this.callback = callback;
        
        dirList = new ArrayList<DropboxFile>();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		try {
            if (isCancelled()) {
                return false;
            }
                        
            // Get the metadata for a directory
            dirent = mApi.metadata(mPath, 1000, null, true, null);
            
            // A file path or a folder without contents leaves dirList empty and callbackError
            // null.
            if (!dirent.isDir || dirent.contents == null) {
                // It's not a directory, or there's nothing in it
                mErrorMsg = "File or empty directory";
                return false;
            }
            ArrayList<DropboxAPI.Entry> thumbs = new ArrayList<DropboxAPI.Entry>();
            
            // Collect the sub-folders
            for (DropboxAPI.Entry ent: dirent.contents) {
                
            	if (isCancelled()) {
                    return false;
                }
                
                if (ent.isDir) {
                	// Folders use their own name as both name and dmsPath.
                	dirList.add(new DropboxFile(ent.fileName(), ent.fileName()));
                }
            }

            if (thumbs.size() == 0) {
                return false;
            }
                        
        } catch (DropboxUnlinkedException e) {
            // The AuthSession wasn't properly authenticated or user unlinked.
    		callbackError = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
        } catch (DropboxPartialFileException e) {
            // We canceled the operation
            mErrorMsg = "Download canceled";
        } catch (DropboxServerException e) {
            // Server-side exception; codes not named below stay an unknown error.
    		callbackError = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
            if (e.error == DropboxServerException._304_NOT_MODIFIED) {
                // won't happen since we don't pass in revision with metadata
            } else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized
        		callbackError = new CloudError(CloudError.ACCESS_IS_DENIED, mContext.getString(R.string.error_remote_folder_access_denied));
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found
        		callbackError = new CloudError(CloudError.PATH_DOES_NOT_EXIST, mContext.getString(R.string.error_folders_does_not_exist));
            } else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
                // too many entries to return
            } else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
                // can't be thumbnailed
            } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                // user is over quota
            } else {
                // Something else
            }
            // This gets the Dropbox error, translated into the user's language
            mErrorMsg = e.body.userError;
            // Falls back to the raw server error when no user-facing text is given.
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Network failure
    		callbackError = new CloudError(CloudError.FAILED_TO_CONNECT, mContext.getString(R.string.error_connection_failed));
        } catch (DropboxParseException e) {
            // Unreadable server response
    		callbackError = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
            mErrorMsg = "Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // Unknown error
    		callbackError = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
        }
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The callback runs even after an error, with the folders collected so far. Only a
		// cancelled (partial-file) request leaves callbackError null.
		if (callback != null) {
			callback.onPostExecute(dirList, callbackError);
		}
		super.onPostExecute(result);
	}
	
	private String getPath(String parentPath) {
		String mParentPath = "";
        String[] splitPath = parentPath.split("/");
        if (splitPath.length > 1) {
	        for (int i=0; i<splitPath.length; i++) {
	        	if (i != 0) {
	        		mParentPath += "/"+splitPath[i];
	        	}
	        }
        }
        return mParentPath;
	}
	
	public interface Callback { 
		public void onPostExecute(List<DropboxFile> dirList, CloudError callbackError); 
	}
}
