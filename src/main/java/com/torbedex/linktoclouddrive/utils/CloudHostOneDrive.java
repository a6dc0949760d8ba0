/*
 * Connects the app to a user's OneDrive through the Live Connect SDK: it signs in, reads the
 * account name, browses folders, creates folders, checks the free quota and streams a file from a
 * web URL into a chosen folder. getAccount has to run first, because it creates the auth client
 * and, once a session is connected, the shared LiveConnectClient used by the listing, folder,
 * quota and upload methods. Paths are walked one segment at a time from the "me/skydrive" root,
 * and each segment is resolved by listing its parent's "/files" and matching names. Synchronous
 * client calls run in AsyncTasks or plain threads, and asynchronous ones report through listeners
 * that pass results or CloudError values to the callbacks.
 */
package com.torbedex.linktoclouddrive.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;
import com.torbedex.linktoclouddrive.R;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudHostOneDrive extends CloudHost {

    /**
     * Holds the upload record last read by an upload's progress listener; each progress event
     * replaces it, and every running upload writes to this same field.
     */
    private CloudFileUpload cloudFileUpload;

    public CloudHostOneDrive() {

    }

    /**
     * Starts sign-in at once; the account name arrives later through callback.
     */
    public CloudHostOneDrive(Activity activity, Context context, CallbackGetAccount callback) {
        getAccount(activity, context, callback);
    }

    private LiveAuthClient auth;
    private LiveConnectClient client;
    /**
     * Permissions asked for only by the interactive login; the silent initialize call does not
     * pass them.
     */
    private Iterable<String> scopes = Arrays.asList("wl.signin", "wl.offline_access", "wl.basic", "wl.skydrive", "wl.skydrive_update");

    @Override
    public void getAccount(Activity activity, Context context, final CallbackGetAccount callback) {
        this.mActivity = activity;
        this.mContext = context;
        auth = new LiveAuthClient(context, "YOUR_ONEDRIVE_CLIENT_ID");
        auth.initialize(new LiveAuthListener() {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                if (status == LiveStatus.CONNECTED) {
                    client = new LiveConnectClient(session);
                    getUserName(callback);
                } else {
                    client = null;
                    login(callback);
                }
            }

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                client = null;
                login(callback);
            }
        });
    }

    @Override
    public void getAccount(Context context, CallbackGetAccount callback) {

    }

    @Override
    public void clearAccount() {
        auth.logout(new LiveAuthListener() {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {

            }

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {

            }
        });
    }

    /**
     * The sign-in UI needs an Activity, so without one the callback gets a null name straight
     * away. After a successful login the name is fetched. On a non-connected status or an error,
     * client is cleared and callback is not called.
     */
    private void login(final CallbackGetAccount callback) {
        if (mActivity != null) {
            auth.login(mActivity, scopes, new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    if (status == LiveStatus.CONNECTED) {
                        client = new LiveConnectClient(session);
                        getUserName(callback);
                    } else {
                        client = null;
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    client = null;
                }
            });
        } else {
            callback.onPostExecute(null);
        }
    }

    /**
     * Reads the "me" object and passes its "name" field to callback. If "name" is missing, the
     * JSONException is only logged, and an operation error is ignored; in both cases callback is
     * not called.
     */
    private void getUserName(final CallbackGetAccount callback) {
        client.getAsync("me", new LiveOperationListener() {
            @Override
            public void onComplete(LiveOperation operation) {
                JSONObject user = operation.getResult();
                try {
                    String userName = user.getString("name");
                    callback.onPostExecute(userName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(LiveOperationException exception, LiveOperation operation) {

            }
        });
    }

    /**
     * Uses synchronous calls. "/Music/Live" splits into "", "Music" and "Live"; the empty first
     * segment is skipped and lookup starts at "me/skydrive". An existing "Music" folder there is
     * reused, otherwise {"name":"Music"} is posted and the new id becomes the parent for "Live".
     * Returns the last folder id. "/" splits into an empty array, so the result is null. After an
     * exception, the last id reached is returned.
     */
    protected String createFolderByPath(String path) {
        String parentID = null;
        try {
            String[] split = path.split("/");
            for (int i = 1; i < split.length; i++) {
                if (i == 1) {
                    parentID = "me/skydrive";
                }
                String folderID = getIdByTitle(split[i], parentID, true);
                if (folderID != null) {
                    parentID = folderID;
                } else {
                    JSONObject body = new JSONObject();
                    body.put("name", split[i]);
                    LiveOperation operation = client.post(parentID, body);
                    parentID = operation.getResult().optString("id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parentID;
    }

    /**
     * Makes one listing call. Folder-only mode keeps entries of type "folder" or "album", and the
     * other mode keeps everything else. Any exception, for example a result without "data", is
     * logged and whatever was collected so far is returned, possibly empty.
     */
    protected JSONArray listFilesById(String sourceLink, boolean isRequiredFolderOnly) {
        JSONArray files = new JSONArray();
        try {
            LiveOperation operation = client.get(sourceLink + "/files");
            JSONObject result = operation.getResult();
            JSONArray jsonArray = result.optJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                String type = jsonArray.optJSONObject(i).optString("type");
                if (isRequiredFolderOnly) {
                    if (type.equals("folder") || type.equals("album")) {
                        files.put(jsonArray.optJSONObject(i));
                    }
                } else {
                    if (!type.equals("folder") && !type.equals("album")) {
                        files.put(jsonArray.optJSONObject(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * sourceLink is a OneDrive id or "me/skydrive". Names are compared exactly and
     * case-sensitively, and the first entry of the requested kind wins because of the break.
     * Returns null when nothing matches or the call fails.
     */
    protected String getIdByTitle(String title, String sourceLink, boolean isRequiredFolderOnly) {
        String id = null;
        try {
            LiveOperation operation = client.get(sourceLink + "/files");
            JSONObject result = operation.getResult();
            JSONArray jsonArray = result.optJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                String type = jsonArray.optJSONObject(i).optString("type");
                String text = jsonArray.optJSONObject(i).optString("name");
                if (isRequiredFolderOnly) {
                    if ((type.equals("folder") || type.equals("album")) && (text.equals(title))) {
                        id = jsonArray.optJSONObject(i).optString("id");
                        break;
                    }
                } else {
                    if (!type.equals("folder") && !type.equals("album") && (text.equals(title))) {
                        id = jsonArray.optJSONObject(i).optString("id");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Every intermediate segment is looked up as a folder, and only the last one uses
     * isRequiredFolderOnly. For example, "/Docs/a.txt" with false resolves "Docs" as a folder and
     * "a.txt" as a non-folder inside it. "/" gives an empty split, so the result is null.
     */
    protected String getIdByPath(String path, boolean isRequiredFolderOnly) {
        String[] split = path.split("/");
        String valueID = null;
        for (int i = 1; i < split.length; i++) {
            if (i == 1) {
                valueID = "me/skydrive";
            }
            if (i == split.length - 1) {
                valueID = getIdByTitle(split[i], valueID, isRequiredFolderOnly);
            } else {
                valueID = getIdByTitle(split[i], valueID, true);
            }
        }
        return valueID;
    }


    /**
     * Asynchronous listing that keeps only folders and albums. Each child gets the parent as
     * parentFolder and a display path: a child "Live" of the root becomes "/Live", and of "/Music"
     * becomes "/Music/Live". On error the callback still gets the list, empty, together with an
     * unknown error. callback is not null-checked here.
     */
    private void loadFolder(final CloudFolder path, final CallbackListFolders callback) {
        final List<CloudFolder> cloudFolderList = new ArrayList<CloudFolder>();
        client.getAsync(path.folderPathID + "/files", new LiveOperationListener() {
            @Override
            public void onComplete(LiveOperation operation) {
                JSONArray jsonArray = operation.getResult().optJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String type = jsonArray.optJSONObject(i).optString("type");
                    if (type.equals("folder") || type.equals("album")) {
                        String title = jsonArray.optJSONObject(i).optString("name");
                        String id = jsonArray.optJSONObject(i).optString("id");
                        if (path.parentFolder == null) {
                            cloudFolderList.add(new CloudFolder(title, "/" + title, id, path));
                        } else {
                            cloudFolderList.add(new CloudFolder(title, path.folderPath + "/" + title, id, path));
                        }
                    }
                }
                callback.onPostExecute(cloudFolderList, null);
            }

            @Override
            public void onError(LiveOperationException exception, LiveOperation operation) {
                CloudError error = new CloudError(CloudError.OTHER_ERRORS,
                        mContext.getString(R.string.error_unknown_error));
                callback.onPostExecute(cloudFolderList, error);
            }
        });
    }

    @Override
    public void listFolders(Context context, CallbackListFolders callback) {
        // The root is the only folder with a null parent and "me/skydrive" as its id; loadFolder
        // and CreateFolderAsyncTask both use that null parent to spot it.
        CloudFolder rootFolder = new CloudFolder("", "/", "me/skydrive", null);
        loadFolder(rootFolder, callback);
    }

    @Override
    public void listFolders(Context context, CloudFolder path, CallbackListFolders callback) {
        String folderPath = getPathByString(path.folderPath);
        if (folderPath.length() == 0) {
            listFolders(context, callback);
        } else {
            Log.i("tester ------------------------------OneDrive folderPath  : ", folderPath + "");
            Log.i("tester ------------------------------OneDrive path : ", path.folderPath + "");
            if (path.folderPathID != null) {
                loadFolder(path, callback);
            } else {
                if (callback != null) {
                    CloudError error = new CloudError(CloudError.PATH_DOES_NOT_EXIST,
                            context.getString(R.string.error_folders_does_not_exist));
                    callback.onPostExecute(null, error);
                }
            }
        }
    }

    @Override
    public void newFolder(String folderName, CloudFolder path, CallbackError callback) {
        CreateFolderAsyncTask mAsync = new CreateFolderAsyncTask(folderName, path, callback);
        mAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates one folder under the given folder. A same-named folder that already exists is not
     * created again; it is reported as FOLDER_ALREADY_EXISTS. A null error therefore means the
     * folder was created.
     */
    public class CreateFolderAsyncTask
            extends
            AsyncTask<Void, Void, Boolean> {
        private CloudError error = null;
        private String folderName;
        private CloudFolder folder;
        private CallbackError callback;

        public CreateFolderAsyncTask(String folderName, CloudFolder folder, CallbackError callback) {
            this.folderName = folderName;
            this.folder = folder;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String folderID = null;
                // The picker's root folder has no parent and no OneDrive id.
                String parentID = folder.parentFolder == null ? "me/skydrive" : folder.folderPathID;
                String idByTitle = getIdByTitle(folderName, parentID, true);
                if (idByTitle != null) {
                    error = new CloudError(CloudError.FOLDER_ALREADY_EXISTS,
                            mContext.getString(R.string.error_folder_already_exists));
                    folderID = idByTitle;
                } else {
                    JSONObject body = new JSONObject();
                    body.put("name", folderName);
                    LiveOperation operation = client.post(parentID, body);
                    folderID = operation.getResult().optString("id");
                }
                if (folderID == null) {
                    error = new CloudError(CloudError.OTHER_ERRORS,
                            mContext.getString(R.string.error_unknown_error));
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = new CloudError(CloudError.OTHER_ERRORS,
                        mContext.getString(R.string.error_unknown_error));
            }
            // The Boolean is never read; callers learn the outcome only from error.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (callback != null)
                callback.onPostExecute(error);
        }
    }

    @Override
    public void checkSpace(long fileSize, CloudFolder folder, CallbackError callback) {
        CheckSpaceAsyncTask mAsync = new CheckSpaceAsyncTask(fileSize, folder, callback);
        mAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks the OneDrive quota against a size given in megabytes. A null error means there is
     * enough space.
     */
    public class CheckSpaceAsyncTask
            extends
            AsyncTask<Void, Void, Boolean> {
        private long space;
        private CloudError error = null;
        private CloudFolder folder;
        private CallbackError callback;

        public CheckSpaceAsyncTask(long fileSize, CloudFolder folder, CallbackError callback) {
            this.space = fileSize;
            this.folder = folder;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                LiveOperation operation = client.get("/me/skydrive/quota");
                JSONObject result = operation.getResult();
                long freeSpace = Long.parseLong(result.getString("available"));
                Log.i("tester ------------------------------one freeSpace : ", freeSpace + "");
                // The threshold is fileSize MB, fileSize * 1,048,576. For example, fileSize 3
                // needs "available" to be at least 3,145,728, otherwise error code 10 is
                // reported. A missing or non-numeric "available" throws and becomes code 11
                // instead.
                if (freeSpace < (space * 1024 * 1024)) {
                    error = new CloudError(CloudError.NOT_ENOUGH_FREE_SPACE,
                            mContext.getString(R.string.error_not_enough_free_space));
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = new CloudError(CloudError.OTHER_ERRORS,
                        mContext.getString(R.string.error_unknown_error));
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (callback != null)
                callback.onPostExecute(error);
        }
    }

    @Override
    public void setAPI(DropboxAPI<AndroidAuthSession> api) {

    }

    @Override
    public void setAPI(Context context, Drive driveService) {

    }

    @Override
    public void uploadHttpFile(final String path, final CloudFolder folder, final String fileURL, int fileId,
                               final CallbackUploadHttpFile callback) {
        Runnable uploadFileThread = new Runnable() {
            public void run() {
                try {
                    URL url = new URL(fileURL);
                    URLConnection ucon = url.openConnection();
                    final InputStream is = ucon.getInputStream();
                    client.uploadAsync(folder.folderPathID, path, is, new LiveUploadOperationListener() {

                        // Per-upload state: the time of the last progress report and the error
                        // passed on failure.
                        long lastProgressTime = 0;
                        CloudError error = null;

                        @Override
                        public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
                            // The upload record for fileId is read again on every progress event,
                            // so a status change made elsewhere is seen while the upload is still
                            // running.
                            cloudFileUpload = new CloudFileUpload();
                            cloudFileUpload = cloudFileUpload.getFile(fileId);
                            // The upload was marked as deleted: cancel it and remove the uploaded file.
                            if (cloudFileUpload.defaultFile != null && cloudFileUpload.status.equals("D")) {
                                // deleteHttpFile finds the file by name in the target folder on
                                // its own thread, separately from the cancel that follows.
                                deleteHttpFile(path, folder.folderPathID);
                                operation.cancel();
                            }
                            // lastProgressTime starts at 0, so the first progress event is always reported.
                            // After that, reports are at most one per second. For example,
                            // totalBytes 1000 and bytesRemaining 250 report 750 of 1000.
                            if (callback != null && System.currentTimeMillis() - lastProgressTime > 1000 && operation != null) {
                                lastProgressTime = System.currentTimeMillis();
                                callback.onProgressUploadFile(totalBytes - bytesRemaining, totalBytes);
                            }
                        }

                        @Override
                        public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
                            // Only an unknown error is reported; the exception is not passed on.
                            // The stream is closed even when callback is null.
                            if (callback != null) {
                                error = new CloudError(CloudError.OTHER_ERRORS,
                                        mContext.getString(R.string.error_unknown_error));
                                callback.onPostExecute(error);
                            }
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onUploadCompleted(LiveOperation operation) {
                            if (callback != null) {
                                callback.onPostExecute(null);
                            }
                            try {
                                // The source stream is closed here, and on failure or cancel above.
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    CloudError error = new CloudError(CloudError.OTHER_ERRORS,
                            mContext.getString(R.string.error_unknown_error));
                    if (callback != null)
                        callback.onPostExecute(error);
                } catch (Exception e) {
                    e.printStackTrace();
                    CloudError error = new CloudError(CloudError.OTHER_ERRORS,
                            mContext.getString(R.string.error_unknown_error));
                    if (callback != null)
                        callback.onPostExecute(error);
                }
            }
        };
        (new Thread(uploadFileThread)).start();
    }

    /**
     * Deletes asynchronously and ignores both success and failure, so callers get no result.
     */
    public void deleteFile(String id) {
        client.deleteAsync(id, new LiveOperationListener() {

            @Override
            public void onError(LiveOperationException exception, LiveOperation operation) {
            }

            @Override
            public void onComplete(LiveOperation operation) {
            }

        });
    }

    /**
     * Unlike getIdByTitle, this applies no type filter and has no break, so folders match too, and
     * when several entries share a name the last one's id is returned. Returns null when nothing
     * matches or the call fails.
     */
    protected String getFileIdByTitle(String title, String sourceLink) {
        String id = null;
        try {
            LiveOperation operation = client.get(sourceLink + "/files");
            JSONObject result = operation.getResult();
            JSONArray jsonArray = result.optJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                String text = jsonArray.optJSONObject(i).optString("name");
                if (title.equals(text)) {
                    id = jsonArray.optJSONObject(i).optString("id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Runs on a new thread because getFileIdByTitle is synchronous. If no entry with that name
     * exists, nothing is deleted.
     */
    public void deleteHttpFile(final String path, final String folderID) {
        Runnable deleteFileThread = new Runnable() {
            public void run() {
                String id = getFileIdByTitle(path, folderID);
                if (id != null) {
                    deleteFile(id);
                }
            }
        };
        (new Thread(deleteFileThread)).start();
    }

}
