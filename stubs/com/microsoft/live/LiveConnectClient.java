// Stand-in for the Live SDK for Android, which no registry serves: see README.md, "Stand-ins".
// OneDrive is a folder tree on this machine under the system property "onedrive.root";
// "onedrive.quota" is its quota in bytes and "onedrive.name" the signed-in name. "me/skydrive" is
// the root folder; other ids are "folder." or "file." and the URL-encoded path below the root.
// Async calls work on their own thread and report on the main thread, never inside the call.
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import localdrive.FolderTree;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class LiveConnectClient {
    private static final String ROOT_ID = "me/skydrive";
    private static final int CHUNK = 64 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());

    public LiveConnectClient(LiveConnectSession session) {
    }

    private static File root() {
        return new File(System.getProperty("onedrive.root", System.getProperty("java.io.tmpdir") + "/onedrive"));
    }

    private static String id(File file) {
        String path = root().toPath().relativize(file.toPath()).toString();
        if (path.isEmpty()) {
            return ROOT_ID;
        }
        return (file.isDirectory() ? "folder." : "file.") + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    private static File file(String id) throws LiveOperationException {
        File file = null;
        if (id.equals(ROOT_ID)) {
            file = root();
        } else if (id.startsWith("folder.") || id.startsWith("file.")) {
            file = new File(root(), URLDecoder.decode(id.substring(id.indexOf('.') + 1), StandardCharsets.UTF_8));
        }
        if (file == null || !file.exists()) {
            throw new LiveOperationException("resource_not_found: " + id);
        }
        return file;
    }

    private static JSONObject item(File file) throws JSONException {
        return new JSONObject().put("id", id(file)).put("name", file.getName())
                .put("type", file.isDirectory() ? "folder" : "file").put("size", file.length());
    }

    /** "me", "me/skydrive/quota", "{id}/files" (a folder's items) or "{id}". */
    public LiveOperation get(String path) throws LiveOperationException {
        path = path.startsWith("/") ? path.substring(1) : path;
        try {
            if (path.equals("me")) {
                return new LiveOperation(new JSONObject().put("name", System.getProperty("onedrive.name", "OneDrive user")));
            }
            if (path.equals(ROOT_ID + "/quota")) {
                long quota = Long.getLong("onedrive.quota", 5L * 1024 * 1024 * 1024);
                return new LiveOperation(new JSONObject().put("quota", quota).put("available", quota - FolderTree.size(root())));
            }
            if (path.endsWith("/files")) {
                JSONArray data = new JSONArray();
                for (File child : file(path.substring(0, path.length() - "/files".length())).listFiles()) {
                    data.put(item(child));
                }
                return new LiveOperation(new JSONObject().put("data", data));
            }
            return new LiveOperation(item(file(path)));
        } catch (JSONException e) {
            throw new LiveOperationException(e.getMessage());
        }
    }

    /** Makes the folder named in the body inside the folder with this id. */
    public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
        File folder = new File(file(path), body.optString("name"));
        if (folder.exists() || !folder.mkdir()) {
            throw new LiveOperationException("resource_already_exists: " + folder.getName());
        }
        try {
            return new LiveOperation(item(folder));
        } catch (JSONException e) {
            throw new LiveOperationException(e.getMessage());
        }
    }

    public LiveOperation getAsync(final String path, LiveOperationListener listener) {
        return async(listener, () -> get(path).getResult());
    }

    public LiveOperation deleteAsync(final String path, LiveOperationListener listener) {
        return async(listener, () -> {
            FolderTree.delete(file(path));
            return new JSONObject();
        });
    }

    private LiveOperation async(final LiveOperationListener listener, final Callable<JSONObject> work) {
        final LiveOperation operation = new LiveOperation(null);
        new Thread(() -> {
            try {
                operation.result = work.call();
                report(operation, () -> listener.onComplete(operation));
            } catch (Exception e) {
                report(operation, () -> listener.onError(new LiveOperationException(e.getMessage()), operation));
            }
        }).start();
        return operation;
    }

    private void report(final LiveOperation operation, final Runnable call) {
        main.post(() -> {
            if (!operation.cancelled) {
                call.run();
            }
        });
    }

    /**
     * Reads the stream, then writes it into the folder with this id chunk by chunk, waiting for
     * each progress report on the main thread, so that a cancel there stops the next chunk.
     */
    public LiveOperation uploadAsync(final String path, final String filename, final InputStream input, final LiveUploadOperationListener listener) {
        final LiveOperation operation = new LiveOperation(null);
        new Thread(() -> {
            try {
                byte[] data = input.readAllBytes();
                File target = new File(file(path), filename);
                try (OutputStream out = new FileOutputStream(target)) {
                    for (int done = 0; done < data.length && !operation.cancelled; ) {
                        int n = Math.min(CHUNK, data.length - done);
                        out.write(data, done, n);
                        done += n;
                        CountDownLatch reported = new CountDownLatch(1);
                        int remaining = data.length - done;
                        report(operation, () -> listener.onUploadProgress(data.length, remaining, operation));
                        main.post(reported::countDown);
                        reported.await();
                    }
                }
                operation.result = item(target);
                report(operation, () -> listener.onUploadCompleted(operation));
            } catch (Exception e) {
                report(operation, () -> listener.onUploadFailed(new LiveOperationException(e.toString()), operation));
            }
        }).start();
        return operation;
    }
}
