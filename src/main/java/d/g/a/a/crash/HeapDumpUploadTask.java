package d.g.a.a.crash;

import android.content.Context;
import android.os.AsyncTask;

import app.analytics.network.NetworkUtils;
import app.analytics.network.ServerApi;
import app.integration.util.Logger;

import java.io.File;
import java.util.Date;

/**
 * Handles heap dumps uploading in a background thread.
 * Expects the heap dump manager, the server client and a context as parameters.
 */
public class HeapDumpUploadTask extends AsyncTask<Object, Void, HeapDumpManager> {

    /**
     * Package-private: only HeapDumpManager starts this task.
     */
    HeapDumpUploadTask() {}

    @Override
    protected void onCancelled(HeapDumpManager heapDumpManager) {
        if (heapDumpManager != null) {
            // Clearing the task lets startUpload begin a new one.
            heapDumpManager.clearUploadTask();
        }
        super.onCancelled(heapDumpManager);
    }

    @Override
    protected HeapDumpManager doInBackground(Object[] params) {
        HeapDumpManager heapDumpManager = (HeapDumpManager) params[0];
        ServerApi uploadClient = (ServerApi) params[1];
        Context context = (Context) params[2];
        Logger logger = new Logger(HeapDumpUploadTask.class);

        // Get authorization to upload heap dump
        // If we know we have authorization from previous uploads
        // then don't request the server
        // Otherwise, try to get it
        boolean shouldUploadDump;
        // A stored true skips the server query; the server is asked only while the flag is false.
        if (heapDumpManager.shouldCreateDump()) {
            shouldUploadDump = true;
        } else {
            String errMsg = "Failed to get heap dump uploading authorization, stopping task";
            try {
                shouldUploadDump = uploadClient.shouldSendHeapDump();
            } catch (Exception e) {
                logger.logError(errMsg, e);
                heapDumpManager.clearUploadTask();
                // On a failed query the flag is left unchanged, so the next run asks again.
                return heapDumpManager;
            }
        }

        // Process heap dump
        heapDumpManager.setShouldCreateDump(shouldUploadDump);
        if (shouldUploadDump) {
            // If a heap dump is present, split it into the chunks directory
            // Then list the chunks
            // This sorts out the case where there are no dumps but there are chunks
            heapDumpManager.splitFirstDump();

            File[] chunks = heapDumpManager.getChunks();
            if (chunks != null && chunks.length > 0) {
                // Check if server already has some chunks so that we do not need to upload them
                String errMsg = "Failed to get heap dump chunks uploading progress, stopping task";
                String[] serverChunks;
                try {
                    // All chunks share the dump timestamp in their names, so the first one gives
                    // the date.
                    Date dumpDate = heapDumpManager.parseDumpDate(chunks[0].getName());
                    serverChunks = uploadClient.getHeapDumpChunks(dumpDate);
                } catch (Exception e) {
                    logger.logError(errMsg, e);
                    heapDumpManager.clearUploadTask();
                    return heapDumpManager;
                }

                // Upload required chunks
                // Stop sending if one fails
                // Only upload over Wifi
                if (serverChunks != null) {
                    boolean canContinue = true;
                    for (File chunk : chunks) {
                        boolean isUploaded = false;

                        // Don't upload if not over Wifi
                        if (NetworkUtils.getNetworkType(context).equals("Wifi")) {
                            // Check if server already has this chunk
                            for (String serverChunkName : serverChunks) {
                                if (chunk.getName().equals(serverChunkName)) {
                                    isUploaded = true;
                                    break;
                                }
                            }
                            // A chunk the server already has is deleted locally and counts as
                            // uploaded.
                            if (isUploaded) {
                                if (!chunk.delete()) {
                                    logger.error("Failed to delete chunk " + chunk.getAbsolutePath());
                                }
                            } else {
                                // Try to upload if no previous error occurred
                                if (canContinue) {
                                    isUploaded = heapDumpManager.uploadChunk(chunk);
                                }
                            }
                        }
                        // With chunks A sent, B failed and C skipped, canContinue ends false and
                        // cleanUp is not run.
                        canContinue = canContinue && isUploaded;
                    }
                    // If all chunks have successfully been uploaded,
                    // finish treatment
                    if (canContinue) {
                        heapDumpManager.cleanUp();
                    }
                } else {
                    heapDumpManager.setShouldCreateDump(false);
                    heapDumpManager.cleanUp();
                }
            }
        } else {
            // Without permission, any existing dump and chunks are deleted.
            heapDumpManager.cleanUp();
        }
        // Always cleared on normal completion, so a later startUpload can run again.
        heapDumpManager.clearUploadTask();
        return heapDumpManager;
    }
}
