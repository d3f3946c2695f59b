/*
 * Manages heap dumps kept in a heapdump folder under the app's data directory. dumpHeap writes one
 * heapdump-<millis>.hprof when the stored ShouldCreateHeapDump flag is true and no dump or chunks
 * exist yet. splitFirstDump cuts that file into 30 MB chunks in a sibling directory named after
 * it, keeping each chunk's MD5 in private preferences keyed by chunk name. uploadChunk sends a
 * chunk with that checksum and deletes it, and cleanUp removes every dump, chunk and directory.
 * startUpload runs this on a HeapDumpUploadTask, and uploadTask marks a running task until the
 * task clears it.
 */
package d.g.a.a.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;

import app.analytics.network.ServerApi;
import app.integration.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

public class HeapDumpManager {

    private Context context;
    private Logger logger;
    private SharedPreferences prefs;
    private ServerApi uploadClient;
    private HeapDumpUploadTask uploadTask;

    public HeapDumpManager(Context context, ServerApi uploadClient) {
        this.context = context;
        // These preferences hold the ShouldCreateHeapDump flag and one MD5 entry per chunk file
        // name.
        this.prefs = context.getSharedPreferences(
                "com.norlenor.internal.crash.HeapDumpManager.preferences",
                Context.MODE_PRIVATE);
        this.logger = new Logger(HeapDumpManager.class);
        this.uploadClient = uploadClient;
    }

    /**
     * Hashes only the first length bytes, because the last chunk may not fill the buffer.
     * BigInteger.toString(16) drops leading zeros, so the loop pads to 32 hex digits: a digest
     * starting with byte 0x0a prints 31 digits and gets one '0' in front.
     */
    static private String md5Checksum(byte[] data, int length) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data, 0, length);
        BigInteger bigInt = new BigInteger(1, md.digest());
        String checksum = bigInt.toString(16);
        while (checksum.length() < 32) {
            checksum = '0' + checksum;
        }
        return checksum;
    }

    private void deleteFiles(File[] files) {
        for (File file : files) {
            deleteFile(file);
        }
    }

    private void deleteFile(File file) {
        if (!file.delete()) {
            logger.error("Can't delete " + file.getAbsolutePath());
        }
    }

    private File[] listChunks(File directory) {
        FileFilter filter = new ChunkFileFilter(this);
        return directory.listFiles(filter);
    }

    /**
     * Cuts the absolute path at its last dot, so .../heapdump/heapdump-1558523439.hprof becomes
     * .../heapdump/heapdump-1558523439, the directory name HeapDumpDirFilter accepts.
     */
    private static String stripExtension(File file) {
        return file.getAbsolutePath().substring(
                0, file.getAbsolutePath().lastIndexOf('.'));
    }

    private void splitIntoChunks(File file) throws Exception {
        if (file.isDirectory()) {
            throw new Exception("File is a directory");
        }

        String strippedPath = stripExtension(file);

        // Create directory for chunks
        logger.debug("Splitting " + file.getName() + " into chunks of 30MB in " + strippedPath);
        File chunkDir = new File(strippedPath);
        // mkdir fails if the directory already exists or its parent is missing. The exception then
        // stops splitting, and splitFirstDump keeps the dump file.
        if (!chunkDir.mkdir()) {
            throw new Exception("Unable to create chunks destination directory");
        }

        // Read given file as a buffer
        final int CHUNK_SIZE = 31457280;  // 30MB
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis)) {
            byte[] buffer = new byte[CHUNK_SIZE];

            // Start writting chunks
            int currentPart = 1;
            // Each pass reads at most CHUNK_SIZE bytes, and the loop ends when read returns -1 at
            // end of stream. When reads fill the buffer, a 73400320-byte dump gives .0001 and
            // .0002 of 31457280 bytes each and .1003 holding the last 10485760 bytes.
            for (int bytesRead; (bytesRead = bis.read(buffer)) > 0; currentPart++) {
                // Build chunk name, eg: heapdump-1558523439.hprof.0001
                // Full chunks are prefixed with 0, a partial chunk with 1
                String partPrefix = bytesRead == CHUNK_SIZE ? "0" : "1";
                File chunk = new File(strippedPath + File.separator +
                        file.getName() + "." + String.format(Locale.US, "%s%03d", partPrefix, currentPart));

                // Write chunk
                try (FileOutputStream fos = new FileOutputStream(chunk)) {
                    fos.write(buffer, 0, bytesRead);
                }

                // Save MD5 in preferences
                String chunkMd5 = md5Checksum(buffer, bytesRead);
                logger.debug("Chunk " + chunk.getName() + " saved, checksum = " + chunkMd5);
                // The checksum covers the same buffer and length just written. apply stores it
                // asynchronously, and uploadChunk fails without this entry.
                prefs.edit().putString(chunk.getName(), chunkMd5).apply();
            }
        }
    }

    private File findFirstDumpDir() {
        File[] dirs = listDumpDirs();
        if (dirs != null && dirs.length > 0) {
            return dirs[0];
        }
        return null;
    }

    private File[] listDumpDirs() {
        FileFilter filter = new HeapDumpDirFilter(this);
        File dumpDir = new File(getDumpDirectory());
        return dumpDir.listFiles(filter);
    }

    private String getDumpDirectory() {
        return context.getApplicationInfo().dataDir        // base data dir
                + File.separator + "heapdump";        // name of the heap dump directory
    }

    private File[] listDumpFiles() {
        FileFilter filter = new HprofFileFilter(this);
        File dumpDir = new File(getDumpDirectory());
        return dumpDir.listFiles(filter);
    }

    /**
     * Extract a date from a dump name, supposing it ends with a timestamp
     * in milliseconds, separated from the rest of the name by a dash
     * eg: heapdump-1558524475.hprof
     *
     * @param name the dump name
     * @return the extracted date
     */
    Date parseDumpDate(String name) {
        // Takes the text between the first dash and the next dot, so
        // heapdump-1558523439.hprof.0001 gives 1558523439. A name without a dash throws
        // ArrayIndexOutOfBoundsException, and non-digit text there throws NumberFormatException.
        long timestamp = Long.parseLong(name.split("-")[1].split("\\.")[0]);
        return new Date(timestamp);
    }

    /*
     * Creates a heap dump file if there is not already one on the phone.
     */
    void dumpHeap() throws IOException {
        // The flag defaults to false until setShouldCreateDump stores true. Together with the
        // hasDumps check, at most one dump or chunk set is kept.
        if (!shouldCreateDump()) {
            return;
        }

        if (hasDumps()) {
            logger.debug("Will not save several heap dumps on the device");
            return;
        }

        File dumpDir = new File(getDumpDirectory());
        // mkdirs also returns false when the directory already exists. That result is only logged,
        // and the dump is still attempted.
        if (!dumpDir.mkdirs()) {
            logger.error("Unable to create directory " + dumpDir.getAbsolutePath());
        }

        // The name carries the creation time in epoch milliseconds, which HprofFileFilter matches
        // and parseDumpDate reads back.
        String dumpFileName = "heapdump-" + new Date().getTime() + ".hprof";
        String dumpPath = new File(dumpDir, dumpFileName).getAbsolutePath();
        logger.debug("Will save heap dump to " + dumpPath);
        Debug.dumpHprofData(dumpPath);
    }

    /**
     * Sets whether the dump manager may create new dumps and upload them
     * to the backend.
     */
    @SuppressLint("ApplySharedPref")
    synchronized void setShouldCreateDump(boolean shouldCreateDump) {
        // commit writes synchronously before returning, unlike the apply used for checksums, so
        // the flag is stored when this call ends.
        prefs.edit().putBoolean("ShouldCreateHeapDump", shouldCreateDump).commit();
    }

    boolean uploadChunk(File chunk) {
        try {
            Date dumpDate = parseDumpDate(chunk.getName());
            // A missing checksum entry and a false upload result both throw into the catch below,
            // so either one makes the method return false.
            String md5 = prefs.getString(chunk.getName(), null);
            if (md5 == null) {
                throw new Exception("Checksum not found for chunk " + chunk.getAbsolutePath());
            }

            if (uploadClient.uploadHeapDumpChunk(dumpDate, chunk, md5)) {
                logger.debug("Successfully uploaded chunk " + chunk.getAbsolutePath());
                // A chunk that uploaded but could not be deleted is only logged, and true is still
                // returned.
                if (!chunk.delete()) {
                    logger.error("Failed to delete chunk " + chunk.getAbsolutePath());
                }
            } else {
                throw new Exception("Error while uploading chunk " + chunk.getAbsolutePath());
            }
            return true;
        } catch (Exception e) {
            logger.logError("Failed to upload chunks", e);
        }
        return false;
    }

    void cleanUp() {
        File[] files;

        // Delete heap dumps
        files = listDumpFiles();
        // listFiles returns null when the dump directory does not exist, hence the null checks.
        if (files != null) {
            deleteFiles(files);
        }

        // Delete chunks directories and their dumps
        files = listDumpDirs();
        if (files != null) {
            // Chunks go before their directories, and the top folder goes last, because
            // File.delete removes only empty directories.
            for (File dumpDir : files) {
                File[] chunks = listChunks(dumpDir);
                if (chunks != null) {
                    deleteFiles(chunks);
                }
            }
            deleteFiles(files);
        }

        // Try again to delete heap dump directory
        deleteFile(new File(getDumpDirectory()));
    }

    /**
     * Finds the list of chunks for a given dump based on its name.
     * Only the first dump found is treated.
     *
     * @return the dump chunks, if any, else null
     */
    File[] getChunks() {
        // listFiles guarantees no order, so with several dump directories the first one is
        // whichever the file system lists first.
        File dumpDir = findFirstDumpDir();
        if (dumpDir != null) {
            return listChunks(dumpDir);
        }
        return null;
    }

    File findFirstDump() {
        File[] files = listDumpFiles();
        if (files != null && files.length > 0) {
            return files[0];
        }
        return null;
    }

    synchronized boolean shouldCreateDump() {
        return prefs.getBoolean("ShouldCreateHeapDump", false);
    }

    /**
     * Returns true if there is a heap dump or a heap dump chunk present.
     */
    boolean hasDumps() {
        // Either an unsplit .hprof file or chunks in the first dump directory count. An empty
        // chunk directory alone does not.
        File[] chunks = getChunks();
        File dump = findFirstDump();
        return dump != null || (chunks != null && chunks.length > 0);
    }

    synchronized boolean isUploading() {
        return uploadTask != null;
    }

    synchronized void clearUploadTask() {
        uploadTask = null;
    }

    /**
     * The dump file is deleted only after every chunk was written. On any failure it stays and the
     * error is logged.
     */
    void splitFirstDump() {
        File dump = findFirstDump();
        if (dump != null) {
            try {
                splitIntoChunks(dump);
                if (!dump.delete()) {
                    logger.error("Failed to delete heap dump " + dump.getAbsolutePath());
                }
            } catch (Exception e) {
                logger.logError("Failed to split heap dump " + dump.getAbsolutePath(), e);
            }
        } else {
            logger.debug("No heap dump to split");
        }
    }

    /**
     * The task gets the manager, the upload client and the context in the order its doInBackground
     * casts them. While a task is marked, that running task is returned instead of a new one.
     */
    public HeapDumpUploadTask startUpload() {
        if (!isUploading()) {
            synchronized (this) {
                this.uploadTask = new HeapDumpUploadTask();
                this.uploadTask.execute(this, this.uploadClient, this.context);
            }
        } else {
            logger.debug("UploadHeapDumpTask already running, will not start it again");
        }
        return this.uploadTask;
    }
}
