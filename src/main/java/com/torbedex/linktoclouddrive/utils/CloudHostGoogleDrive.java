/*
 * Gives the app a Google Drive backend behind the CloudHost interface, using one static Drive
 * service shared by every instance and installed by setAPI. Listing folders, creating a folder,
 * checking free space and uploading a file streamed from an HTTP URL each run as an AsyncTask on
 * the thread pool executor. Each task reports a CloudError, or null on success, to its callback.
 * The path helpers resolve slash-separated paths to Drive ids by walking from "root" one title at
 * a time. setAPI must run before any task, since every task dereferences mService and most read
 * mContext for their error text.
 */
package com.torbedex.linktoclouddrive.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.torbedex.linktoclouddrive.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CloudHostGoogleDrive extends CloudHost {
	/**
	 * Static, so a service set through one instance is seen by all, including tasks running on
	 * background threads.
	 */
	private static Drive mService;
	
	public CloudHostGoogleDrive() {
		
	}
	
	/**
	 * The activity goes into the inherited mActivity, which ListFoldersAsyncTask uses to launch
	 * Google's consent screen when authorization can be recovered.
	 */
	public CloudHostGoogleDrive(Activity activity) {
		this.mActivity = activity;
	}
	
	@Override
	public void getAccount(Context context, CallbackGetAccount callback) {
	}
	
	@Override
	public void getAccount(Activity activity, Context context, CallbackGetAccount callback) {
	}
	
	@Override
	public void setAPI(DropboxAPI<AndroidAuthSession> api) {
	}
	
	@Override
	public void clearAccount() {
	}
	
	@Override
	public void newFolder(String newFolder, CloudFolder cloudFolderParent, CallbackError callback) {
		// The callback gets FOLDER_ALREADY_EXISTS if a folder with that title is already under the
		// parent, and null once the folder is created.
		CreateFolderAsyncTask task = new CreateFolderAsyncTask(newFolder, cloudFolderParent, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void checkSpace(long spaceMB, CloudFolder cloudFolderParent, CallbackError callback) {
		// spaceMB is in megabytes; the task converts it to bytes before comparing it with the
		// quota.
		CheckSpaceAsyncTask task = new CheckSpaceAsyncTask(spaceMB, cloudFolderParent, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void setAPI(Context context, Drive driveService) {
		mContext = context;
        mService = driveService;
		// Starts a background listing of the root as soon as the service is set; its callback does
		// nothing with the folders or error.
		listFolders(context, new CloudHost.CallbackListFolders() {
			@Override
			public void onPostExecute(List<CloudFolder> cloudFolders, CloudError error) {
			}
		});
	}
	
	/**
	 * Splitting "/Music/Live" gives ["", "Music", "Live"], so index 0, the empty piece before the
	 * leading slash, is skipped and the walk starts at "root". Music is looked up under root and
	 * created if missing, then Live under it. The id of the last segment is returned. "/" yields
	 * null, and an exception returns the id reached so far.
	 */
	protected String createFolderByPath(String path) {
		String id = null;
		try {
			String fileNameArr[] = path.split("/");
			for (int i = 1; i < fileNameArr.length; i++) {
				if (i == 1) {
					id = "root";
				}
				String folderTmpId = getIdByTitle(fileNameArr[i], id, true);
				if (folderTmpId != null) {
					id = folderTmpId;
				} else {
					File body = new File();
					body.setTitle(fileNameArr[i]);
					body.setMimeType("application/vnd.google-apps.folder");
					// Without a parent reference Drive places the new folder at the top level.
					if (id != null && id.length() > 0) {
						body.setParents(Arrays.asList(new ParentReference().setId(id)));
					}
					File file = mService.files().insert(body).execute();
					id = file.getId();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Lists the direct children of id, either only folders or only non-folders, skipping trashed
	 * items, and follows page tokens until none is left. An IOException clears the token, so the
	 * pages already fetched are returned instead of an error.
	 */
	protected List<File> listFilesById(String id, boolean isFolder) throws IOException {
		List<File> result = new ArrayList<File>();
		Drive.Files.List request = mService.files().list();
		if (isFolder) {
			request.setQ("'" + id + "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
		} else {
			request.setQ("'" + id + "' in parents and mimeType!='application/vnd.google-apps.folder' and trashed=false");
		}
		do {
			try {
				FileList files = request.execute();
				result.addAll(files.getItems());
				request.setPageToken(files.getNextPageToken());
			} catch (IOException e) {
				request.setPageToken(null);
				e.printStackTrace();
			}
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		return result;
	}

	/**
	 * Returns the id of the first non-trashed child of parentId whose title matches exactly and
	 * whose kind matches isFolder, or null if none matches or any call fails.
	 */
	protected String getIdByTitle(String title, String parentId, boolean isFolder) {
		String id = null;
		try {
			// Escape the title so quotes in it cannot break the Drive query
			String escapedTitle = title == null ? null : title.replace("\\", "\\\\").replace("'", "\\'");
			// If building the request throws, request stays null, so execute below throws
			// NullPointerException, which the outer catch turns into a null result.
			Drive.Children.List request = null;
			try {
				request = mService.children().list(parentId);
				if (isFolder) {
					request.setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and title='" + escapedTitle + "'");
				} else {
					request.setQ("mimeType!='application/vnd.google-apps.folder' and trashed=false and title='" + escapedTitle + "'");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			do {
				try {
					ChildList files = request.execute();
					// Returns on the first child found, so when several children share a title the
					// result is whichever Drive lists first.
					for (ChildReference child : files.getItems()) {
						id = child.getId();
						return id;
					}
					// An empty page does not end the search while Drive still returns a next-page
					// token.
					request.setPageToken(files.getNextPageToken());
				} catch (IOException e) {
					request.setPageToken(null);
					e.printStackTrace();
				}
			} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Every segment except the last is looked up as a folder; only the last uses isFolder. For
	 * "/Docs/a.txt" with isFolder false, Docs is found as a folder under root, then a.txt as a
	 * non-folder under Docs. Nothing is created, and null comes back when the last lookup finds
	 * nothing.
	 */
	protected String getIdByPath(String path, boolean isFolder) {
		String id = null;
		String fileNameArr[] = path.split("/");
		for (int i = 1; i < fileNameArr.length; i++) {
			if (i == 1) {
				id = "root";
			}
			if (i == fileNameArr.length -1) {
				id = getIdByTitle(fileNameArr[i], id, isFolder);
			} else {
				id = getIdByTitle(fileNameArr[i], id, true);
			}
		}
		return id;
	}
	
	@Override
	public void listFolders(Context context, CallbackListFolders callback) {
		this.mContext = context;
		// The root entry has an empty name, path "/", Drive id "root" and no parent.
		// ListFoldersAsyncTask uses the null parent to build child paths as "/" + name rather than
		// "//" + name.
		CloudFolder defaultFolder = new CloudFolder("", "/" , "root", null);
		ListFoldersAsyncTask task = new ListFoldersAsyncTask(context, defaultFolder, 
			new CallbackListFolders() {
				@Override
				public void onPostExecute(List<CloudFolder> cloudFolders, CloudError error) {
					if (callback != null) {
						callback.onPostExecute(cloudFolders, error);
					}
				}
			}
		);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void listFolders(Context context, CloudFolder defaultFolder, CallbackListFolders callback) {
		this.mContext = context;
		// An empty normalized path is treated as the root and handled by the plain listFolders
		// overload.
		String defaultPath = getPathByString(defaultFolder.folderPath);
		if (defaultPath.length() == 0) {
			listFolders(context, callback);
		} else {
			Log.i("jordan ------------------------------Google folderPath  : ", defaultPath + "" );	
			Log.i("jordan ------------------------------Google path : ", defaultFolder.folderPath +"" );			
			// The Drive id must already be on the folder. Without it the error is delivered
			// straight away on the calling thread, and no task starts.
			if (defaultFolder.folderPathID != null) {
				ListFoldersAsyncTask task = new ListFoldersAsyncTask(context, defaultFolder, 
					new CallbackListFolders() {
						@Override
						public void onPostExecute(List<CloudFolder> cloudFolders, CloudError error) {
							if (callback != null) {
								callback.onPostExecute(cloudFolders, error);
							}
						}
					}
				);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				if (callback != null) {
					CloudError error = new CloudError(CloudError.PATH_DOES_NOT_EXIST, context.getString(R.string.error_folders_does_not_exist));
					callback.onPostExecute(null, error); 
				}
			}
		}
	}
	
	@Override
	public void uploadHttpFile(String fileName, CloudFolder defaultFolder, String fileURL, int id, CallbackUploadHttpFile callback) {
		// The wrapper lets the task call both callback methods without checking for a null
		// callback itself.
		UploadHttpFileAsyncTask task = new UploadHttpFileAsyncTask(fileName, defaultFolder, fileURL, id, 
		new CallbackUploadHttpFile() {
			@Override
			public void onPostExecute(CloudError error) {
				if (callback != null) {
					callback.onPostExecute(error);
				}
			}
			@Override
			public void onProgressUploadFile(long bytes, long totalBytes) {
				if (callback != null) {
					callback.onProgressUploadFile(bytes, totalBytes);
				}
			}
		});
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Downloads fileURL and uploads it to the Drive folder in defaultFolder in one pass, piping
	 * the HTTP stream straight into a resumable Drive upload. id names the app's upload record,
	 * which is polled during the upload so it can be cancelled.
	 */
	public class UploadHttpFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private String fileName;
		private CloudFolder defaultFolder;
		private String fileURL;
		private CallbackUploadHttpFile callback;
		private CloudError error = null;
		private long lastProgressTime = 0;
		private int id = 0;
		/**
		 * Replaced on every progress event with the record read back for id.
		 */
		private CloudFileUpload cloudFileUpload; 
		
		public UploadHttpFileAsyncTask(String fileName, CloudFolder defaultFolder, String fileURL, int id, CallbackUploadHttpFile callback) {
			this.callback = callback;
			this.fileName = fileName;
			this.defaultFolder = defaultFolder;
			this.fileURL = fileURL;
			this.id = id;
		}
		
		/**
		 * The result goes to the callback from the finally block on the worker thread, not from
		 * onPostExecute. The callback therefore runs off the main thread and is called even if an
		 * exception escapes.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				error =  uploadFileToGoogleDrive(fileName, defaultFolder, fileURL);		                
            }catch (Exception e) {
            	e.printStackTrace();
            	error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} finally {
				if (callback != null) {
					callback.onPostExecute(error);
				}
			}
            return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
		
		@Override
	   protected void onCancelled() {
	       Log.i("casey ------onCancelled : ", id + "/" + fileName);
	       super.onCancelled();
	   }
		
		/**
		 * Checks three inputs in turn: a non-blank file name, a non-empty folder id and a
		 * non-blank URL. Any failed check, exception or upload without an id returns OTHER_ERRORS
		 * with the generic message. A null result means the Drive file was created.
		 */
		public CloudError uploadFileToGoogleDrive (String fileName, CloudFolder defaultFolder, String fileURL) {
			CloudError error = null;
			InputStream input = null; 
			try {
				if (fileName != null && !"".equals(fileName.trim())) {
					if (defaultFolder != null && defaultFolder.folderPathID != null && defaultFolder.folderPathID.length() > 0) {
						if (fileURL != null && !"".equals(fileURL.trim())) {
							URL link = new URL(fileURL);
							// Stays null when the response carries no length header; the upload
							// then goes with an unknown length.
							Long contentLength = null;
							HttpURLConnection httpConnection = (HttpURLConnection) link.openConnection();
							input = httpConnection.getInputStream();
							Map<String, List<String>> map = httpConnection.getHeaderFields();
							List<String> list = map.get("content-Length");							
							if (list != null && !list.isEmpty()) {
								String sLength = list.get(0);
								Log.i("Jordan ------------------------------ sLength : ", sLength + "");
								if (sLength != null) {
						            // A header that is not a number throws NumberFormatException,
						            // which the outer catch reports as OTHER_ERRORS.
						            contentLength = Long.parseLong(sLength);
								}
							}
							// The server's content type is used both as the Drive file's MIME type
							// and as the media type of the uploaded stream.
							String mimeType = httpConnection.getContentType();
							
							String folderId = defaultFolder.folderPathID;
							File body = new File();
							body.setTitle(fileName);
							body.setMimeType(mimeType);
							if (folderId != null && folderId.length() > 0) {
								body.setParents(Arrays.asList(new ParentReference().setId(folderId)));
							}
							InputStreamContent mediaContent = new InputStreamContent(mimeType, input);
							// -1 tells InputStreamContent the length is unknown.
							mediaContent.setLength(contentLength == null ? -1 : contentLength); 
							Drive.Files.Insert insert = mService.files().insert(body, mediaContent);
							MediaHttpUploader uploader = insert.getMediaHttpUploader();
							// Sending chunks of the library minimum, 256 KB, means the progress
							// listener fires after each small chunk, so progress reports and
							// cancellation checks come often.
							uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
							uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
								@Override
								public void progressChanged(MediaHttpUploader googleDriveuploader) throws IOException {
									cloudFileUpload = new CloudFileUpload();
					       			// The upload record is re-read by id on every progress event.
					       			// Status "D" cancels this task, and the exception stops the
					       			// upload, which an interrupt alone does not.
					       			cloudFileUpload = cloudFileUpload.getFile(id);
					       			// The status is checked only when the record has a
					       			// defaultFile.
					       			if (cloudFileUpload.defaultFile != null 
					       					&& cloudFileUpload.status.equals("D")) {
					       				UploadHttpFileAsyncTask.this.cancel(true);
					       				throw new IOException("Upload cancelled");
					       			}
									if (callback != null) {
			                    		// At most one progress report goes out per 500 ms. lastProgressTime
			                    		// starts at 0, so the first event always reports.
			                    		if (System.currentTimeMillis() - lastProgressTime > 500) {
			                    			lastProgressTime = System.currentTimeMillis();
			                    			callback.onProgressUploadFile(googleDriveuploader.getNumBytesUploaded(),
			                    				mediaContent.getLength());
			                    			Log.i("jordan ------------------------------upload bytes : ", googleDriveuploader.getNumBytesUploaded() + "");
			                    		}
			                        }
								}
							});
							
				        	// Blocks until every chunk is sent or the listener throws.
				        	File file = insert.execute();
				        	if (file.getId() == null) {
				        		error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
				        	}
						} else {
							error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
						}
					} else {
						error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
					}
				} else {
					error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} finally {
				// Closing the download stream here covers success, validation failure and
				// exceptions alike.
				if(input !=null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return error;
		}
	}
	
	/**
	 * Compares Drive's free quota with the requested size and reports NOT_ENOUGH_FREE_SPACE, a
	 * connection or path error, or null, through onPostExecute on the main thread.
	 */
	public class CheckSpaceAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private CloudError error = null;
		private CallbackError callback;
		private CloudFolder folder;
		private long space;
		
		public CheckSpaceAsyncTask(long space, CloudFolder folder, CallbackError callback) {
			this.space = space;
			this.folder = folder;
			this.callback = callback;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				About about = mService.about().get().execute();
				// Free space is the total quota minus the quota used, both in bytes.
				long freeSpace = about.getQuotaBytesTotal() - about.getQuotaBytesUsed();
				Log.i("jordan ------------------------------google freeSpace : ", freeSpace + "");
				// For space 100 the limit is 100 * 1024 * 1024 = 104,857,600 bytes, so 100,000,000
				// free bytes gives NOT_ENOUGH_FREE_SPACE.
				if (freeSpace < (space * 1024 * 1024)) {
					error = new CloudError(CloudError.NOT_ENOUGH_FREE_SPACE, mContext.getString(R.string.error_not_enough_free_space));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// String.valueOf keeps a null message from throwing. Only messages containing
				// "NetworkError" count as connection failures; every other IOException is reported
				// as a missing path.
				if (String.valueOf(e.getMessage()).contains("NetworkError")) {
					error = new CloudError(CloudError.FAILED_TO_CONNECT, mContext.getString(R.string.error_connection_failed));
				} else {
					error = new CloudError(CloudError.PATH_DOES_NOT_EXIST, mContext.getString(R.string.error_folders_does_not_exist));
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (callback != null) {
				callback.onPostExecute(error);
			}
		}
	}
	
	public class CreateFolderAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private CloudError error = null;
		private CallbackError callback;
		private CloudFolder folder;
		private String folderName;
		
		public CreateFolderAsyncTask(String newFolder, CloudFolder cloudFolderParent, CallbackError callback) {
			this.folderName = newFolder;
			this.folder = cloudFolderParent;
			this.callback = callback;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The picker's root folder has no parent and no Drive id; Drive calls it "root".
				String folderParentId = folder.parentFolder == null ? "root" : folder.folderPathID;
				// Looking up the title first keeps a second folder with the same name from being
				// created under the same parent.
				String id = getIdByTitle(folderName, folderParentId, true);
				if (id != null) {
					error = new CloudError(CloudError.FOLDER_ALREADY_EXISTS, mContext.getString(R.string.error_folder_already_exists));
				} else {
					File body = new File();
					body.setTitle(folderName);
					body.setMimeType("application/vnd.google-apps.folder");
					if (folderParentId != null && folderParentId.length() > 0) {
						body.setParents(Arrays.asList(new ParentReference().setId(folderParentId)));
					}
					File file = mService.files().insert(body).execute();
					id = file.getId();
				}
	            if (id == null) {
	            	error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
	            }
			} catch (UserRecoverableAuthIOException e) {
				e.printStackTrace();
				error = new CloudError(CloudError.ACCESS_IS_DENIED_RETRY, mContext.getString(R.string.error_remote_folder_access_denied_retry));
			} catch (IOException e) {
				e.printStackTrace();
				if (String.valueOf(e.getMessage()).contains("NetworkError")) {
					error = new CloudError(CloudError.FAILED_TO_CONNECT, mContext.getString(R.string.error_connection_failed));
				} else {
					error = new CloudError(CloudError.PATH_DOES_NOT_EXIST, mContext.getString(R.string.error_folders_does_not_exist));
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = new CloudError(CloudError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (callback != null) {
				callback.onPostExecute(error);
			}
		}
	}
	
	/**
	 * Collects the direct child folders of folder as CloudFolder entries. Each child's path is
	 * built from the parent's path and its parent link points back to folder.
	 */
	public class ListFoldersAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private CallbackListFolders callback;
		private List<CloudFolder> cloudFolderList = new ArrayList<CloudFolder>();
		private CloudError error = null;
		private CloudFolder folder;
		private Context context;
		
		public ListFoldersAsyncTask(Context context, CloudFolder folder, CallbackListFolders callback) {
			this.folder = folder;
			this.callback = callback;
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
            try { 
                Drive.Files.List request = null;
                // If the list request cannot be built, request stays null, and the execute below
                // throws NullPointerException. The outer catch then replaces this error with
                // OTHER_ERRORS.
                try {
    				request = mService.files().list();
    				request.setQ("'" + folder.folderPathID + "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
                } catch (IOException e) {
                	if (String.valueOf(e.getMessage()).contains("NetworkError")) {
        				error = new CloudError(CloudError.FAILED_TO_CONNECT, context.getString(R.string.error_connection_failed));
        			} else {
        				error = new CloudError(CloudError.PATH_DOES_NOT_EXIST, context.getString(R.string.error_folders_does_not_exist));
        			}
    				e.printStackTrace();
    			}
	            do {
    				try {
    					FileList files = request.execute();
    					for (File file : files.getItems()) {
    			            String folderName = file.getTitle();
    			            String folderID = file.getId();
    			            // Children of the root get "/" + name; deeper children get the parent
    			            // path + "/" + name, so a child of "/Music" becomes "/Music/Live".
    			            if (folder.parentFolder == null) {
    			            	cloudFolderList.add(new CloudFolder(folderName, "/" + folderName, folderID, folder));
    			            } else {
    			            	cloudFolderList.add(new CloudFolder(folderName, folder.folderPath + "/" + folderName, folderID, folder));
    			            }
    	                }
    					request.setPageToken(files.getNextPageToken());
	                } catch (UserRecoverableAuthIOException e) {
	                	error = new CloudError(CloudError.ACCESS_IS_DENIED_RETRY, context.getString(R.string.error_remote_folder_access_denied_retry));
	                	request.setPageToken(null);
	                    CloudHostGoogleDrive.this.mActivity.startActivityForResult(e.getIntent(), 0);
	                } catch (IOException e) {
	                	if (String.valueOf(e.getMessage()).contains("NetworkError")) {
	        				error = new CloudError(CloudError.FAILED_TO_CONNECT, context.getString(R.string.error_connection_failed));
	        			} else {
	        				error = new CloudError(CloudError.PATH_DOES_NOT_EXIST, context.getString(R.string.error_folders_does_not_exist));
	        			}
	            		// Clearing the token ends the loop, keeping the folders from earlier
	            		// pages.
	            		request.setPageToken(null);
	            		e.printStackTrace();
	            	}
	            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
            } catch (Exception e) {
            	error = new CloudError(CloudError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
				e.printStackTrace();
			}
            return false;
		}
		
		@Override
	    protected void onPostExecute(Boolean result) {
	    	// The callback can receive a partial list together with an error when a later page
	    	// fails.
	    	if (callback != null) {
	    		callback.onPostExecute(cloudFolderList, error);
	    	}
	    	super.onPostExecute(result);
		}
	}
}
