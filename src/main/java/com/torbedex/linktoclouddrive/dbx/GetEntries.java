package com.torbedex.linktoclouddrive.dbx;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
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
 * Lists one Dropbox folder in the background. Folders and files are split into separate lists and
 * handed to the callback on the UI thread.
 */
public class GetEntries extends AsyncTask<Void, Long, Boolean> {

	private Context				mContext;
	private DropboxAPI<?>		mApi;
	private String				mPath;
	private Callback			callback;
	
	private CloudError			callbackError = null;

	private DropboxAPI.DropboxLink	mDropboxLink;
	private String				mErrorMsg = null;

	private DropboxAPI.Entry	dirent;
	private List<DropboxFile>	dirList;
	private List<DropboxFile>	fileList;

	public GetEntries(Context context, DropboxAPI<?> api, String dropboxPath, Callback callback) {

		mContext = context;
		mApi = api;
		mPath = dropboxPath;
		this.callback = callback;

		dirList = new ArrayList<DropboxFile>();
		fileList = new ArrayList<DropboxFile>();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			if (isCancelled()) {
				return false;
			}

			// Get the metadata for a directory
			dirent = mApi.metadata(mPath, 1000, null, true, null);

			// A file path or a folder without contents leaves both lists empty and callbackError
			// null.
			if (!dirent.isDir || dirent.contents == null) {
				// It's not a directory, or there's nothing in it
				mErrorMsg = "File or empty directory";
				return false;
			}

			ArrayList<DropboxAPI.Entry> thumbs = new ArrayList<DropboxAPI.Entry>();

			// Sort the entries into folders and files
			for (DropboxAPI.Entry ent : dirent.contents) {

				if (isCancelled()) {
					return false;
				}

				// Folders go to the directory list
				if (ent.isDir) {
					// Folders use their own name as both name and dmsPath.
					dirList.add(new DropboxFile(ent.fileName(), ent.fileName()));

				} else {
					// Get a direct link to the file
					try {
						// Each file costs one extra request for a direct link. A failure here
						// skips only that file and the loop goes on.
						mDropboxLink = mApi.media(ent.path, true);
						String[] splitTitle = ent.fileName().split("\\.");
						String tmpTitle = "";
						for (int j=0; j<splitTitle.length-1; j++) {
							if (j==0) {
								tmpTitle += splitTitle[j];
							} else {
								tmpTitle += "."+splitTitle[j];
							}
						}
						// dmsPath is the parent path rebuilt by getPath(), and modified is the
						// client mtime in epoch milliseconds.
						fileList.add(new DropboxFile(mDropboxLink.url, ent.fileName(), getPath(ent.parentPath()), ent.bytes, RESTUtility.parseDate(ent.clientMtime).getTime()));
					} catch (DropboxException e1) {
						e1.printStackTrace();
					}

					if (ent.thumbExists) {
						// Add it to the list of thumbs we can choose from
						thumbs.add(ent);
					}
				}
			}

			if (thumbs.size() == 0) {
				// No thumbs in that directory
				return false;
			}

		} catch (DropboxUnlinkedException e) {
			// The AuthSession wasn't properly authenticated or user unlinked.
		} catch (DropboxPartialFileException e) {
			// We canceled the operation
			mErrorMsg = "Download canceled";
		} catch (DropboxServerException e) {
			// Server-side exception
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
			mErrorMsg = "Network error.  Try again.";
			// CloudError codes used here: 1 for connection failure, 3 for a missing folder, 4 for
			// access denied, 11 for unknown errors.
			String errorMsg = mContext.getString(R.string.error_connection_failed);
			callbackError = new CloudError(CloudError.FAILED_TO_CONNECT, errorMsg);
		} catch (DropboxParseException e) {
			// Unreadable server response
			mErrorMsg = "Dropbox error.  Try again.";
			callbackError = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
		} catch (DropboxException e) {
			// Unknown error
			mErrorMsg = "Unknown error.  Try again.";
			callbackError = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The callback runs even after an error, with whatever the lists hold by then. Unlinked,
		// partial-file and unmapped server errors leave callbackError null.
		if (callback != null) {
			callback.onPostExecute(dirList, fileList, callbackError);
		}
		super.onPostExecute(result);
	}

	/**
	 * Rebuilds the path from every segment after the first, each with a leading slash. For
	 * example, "/Photos/2014" gives "/Photos/2014", "a/b" gives "/b", and "/" gives "".
	 */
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
		public void onPostExecute(List<DropboxFile> dirList, List<DropboxFile> fileList, CloudError callbackError); 
	} 
}
