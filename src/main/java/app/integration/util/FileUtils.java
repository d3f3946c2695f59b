package app.integration.util;

import java.io.File;

/**
 * A directory is removed only after all of its contents are, because a non-empty directory cannot
 * be deleted.
 */
public final class FileUtils {
    /**
     * Deletes the directory and its sub-directories and files recursively
     *
     * @return true if the given {@code fileOrDirectory} is deleted, otherwise false
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        boolean deleted = false;
        if (fileOrDirectory == null) return false;
        if (!fileOrDirectory.exists()) return false;
        // A path that exists but is neither a file nor a directory is left alone and reports
        // false.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            boolean finished = true;
            // A null listing, as on an I/O error, is treated as an empty directory.
            if (files != null) {
                for (File file : files) {
                    // Every child is tried even after one fails, so a failure still removes as
                    // much as possible.
                    boolean fileDeleted = deleteRecursively(file);
                    finished = finished && fileDeleted;
                }
            }
            // If any child failed, the directory itself is kept and false is returned.
            deleted = (finished) ? fileOrDirectory.delete() : finished;
        } else if (fileOrDirectory.isFile()) {
            deleted = fileOrDirectory.delete();
        }
        return deleted;
    }

}
