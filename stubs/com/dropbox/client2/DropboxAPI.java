// Stand-in for the Dropbox Android SDK 1.x, which no registry serves: see README.md, "Stand-ins".
// The Dropbox account is a folder tree on this machine, under the system property "dropbox.root";
// "dropbox.quota" is its quota in bytes and "dropbox.name" its display name.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import localdrive.FolderTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public static class Entry {
        public boolean isDir;
        public String path;
        public long bytes;
        public String clientMtime;
        public boolean thumbExists;
        public List<Entry> contents;

        Entry(File file, String path) {
            this.isDir = file.isDirectory();
            this.path = path;
            this.bytes = isDir ? 0 : file.length();
            this.clientMtime = new SimpleDateFormat(RESTUtility.DATE_FORMAT, Locale.US).format(new Date(file.lastModified()));
        }

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String parentPath() {
            return path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    public static class Account {
        public final String displayName;
        public final long quota;
        public final long quotaNormal;
        public final long quotaShared;

        Account(String displayName, long quota, long quotaNormal, long quotaShared) {
            this.displayName = displayName;
            this.quota = quota;
            this.quotaNormal = quotaNormal;
            this.quotaShared = quotaShared;
        }
    }

    public static class DropboxLink {
        public final String url;

        DropboxLink(String url) {
            this.url = url;
        }
    }

    public static class DropboxInputStream extends FilterInputStream {
        DropboxInputStream(InputStream in) {
            super(in);
        }
    }

    public interface UploadRequest {
        void abort();

        Entry upload() throws DropboxException;
    }

    private File file(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException();
        }
        return new File(System.getProperty("dropbox.root", System.getProperty("java.io.tmpdir") + "/dropbox"), path);
    }

    private File existing(String path) throws DropboxException {
        File file = file(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
        }
        return file;
    }

    /**
     * This stub ignores hash and rev; on Dropbox a matching hash gives a 304 error and rev selects
     * an older revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = existing(path);
        Entry entry = new Entry(file, path);
        if (list && entry.isDir) {
            entry.contents = new ArrayList<Entry>();
            for (File child : file.listFiles()) {
                // Children past fileLimit are silently left out here, whereas Dropbox refuses a
                // listing over the limit with a 406 error.
                if (entry.contents.size() < fileLimit) {
                    entry.contents.add(new Entry(child, (path.endsWith("/") ? path : path + "/") + child.getName()));
                }
            }
        }
        return entry;
    }

    public DropboxLink media(String path, boolean ssl) throws DropboxException {
        // The link is a file: URI on this machine and ssl is ignored, unlike Dropbox, which gives
        // a web streaming link.
        return new DropboxLink(existing(path).toURI().toString());
    }

    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        try {
            return new DropboxInputStream(new FileInputStream(existing(path)));
        } catch (FileNotFoundException e) {
            throw new DropboxIOException(e);
        }
    }

    /** Used space is what the account's files take up. */
    public Account accountInfo() throws DropboxException {
        long quota = Long.getLong("dropbox.quota", 2L * 1024 * 1024 * 1024);
        // Shared usage is always 0 in this stub and normal usage is measured from the local tree.
        return new Account(System.getProperty("dropbox.name", "Dropbox user"), quota, FolderTree.size(file("/")), 0);
    }

    public Entry createFolder(String path) throws DropboxException {
        File folder = file(path);
        if (folder.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "A file or folder already exists at " + path);
        }
        if (!folder.mkdir()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Parent folder not found: " + path);
        }
        return new Entry(folder, path);
    }

    /**
     * Writes length bytes of the stream to path, reporting progress at the listener's interval and
     * at the end. After abort the upload stops, leaves no file, and upload() fails.
     */
    public UploadRequest putFileOverwriteRequest(final String path, final InputStream is, final long length, final ProgressListener listener) throws DropboxException {
        final File target = file(path);
        return new UploadRequest() {
            private volatile boolean aborted;

            public void abort() {
                aborted = true;
            }

            public Entry upload() throws DropboxException {
                long bytes = 0;
                long reported = 0;
                byte[] buffer = new byte[8192];
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while (!aborted && bytes < length && (n = is.read(buffer, 0, (int) Math.min(buffer.length, length - bytes))) > 0) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (listener != null && (System.currentTimeMillis() - reported >= listener.progressInterval() || bytes == length)) {
                            reported = System.currentTimeMillis();
                            listener.onProgress(bytes, length);
                        }
                    }
                } catch (IOException e) {
                    target.delete();
                    throw new DropboxIOException(e);
                }
                if (aborted || bytes < length) {
                    target.delete();
                    throw new DropboxPartialFileException(bytes);
                }
                return new Entry(target, path);
            }
        };
    }
}
