// Part of the stand-ins (see README.md, "Stand-ins"): each stand-in drive is a folder tree on this
// machine, and these are the walks over one that they share.
package localdrive;

import java.io.File;

public class FolderTree {
    /** The bytes of every file in the tree. */
    public static long size(File file) {
        long size = file.isDirectory() ? 0 : file.length();
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            size += size(children[i]);
        }
        return size;
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
