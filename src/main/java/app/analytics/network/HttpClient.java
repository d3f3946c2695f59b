/*
 * Sends HttpRequest objects with retries and turns each reply into an HttpResponse. execute loops
 * up to the configured retry count and calls executeOnce, which connects through the request,
 * reads the status, then parses a JSON body, streams an in-app template into a download folder, or
 * keeps no body. A code of -1 marks a try that never got a status; it and any 4xx or 5xx status
 * lead to a growing wait and another try. The download folder is created on first use and reused
 * by later downloads of the same client.
 */
package app.analytics.network;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.dorbevex.config.SdkSettings;
import app.integration.util.Logger;

public class HttpClient {
    private static final Logger log = new Logger(HttpClient.class);
    private final Context context;
    /**
     * Read once when the class loads; a value of zero or less skips the loop in execute, which
     * then returns null.
     */
    private static final int maxAttempts = SdkSettings.getMaxRetries();
    private File cacheDir = null;

    public HttpClient(Context context) {
        this.context = context;
    }

    /**
     * Writes the response body to a file named fileName in the download folder and returns it. It
     * returns null if the name resolves outside that folder, the folder is not a directory, or
     * copying fails, in which case the partial file is deleted. An existing file is not
     * overwritten: the error is logged and that File is returned as it is.
     */
    private File downloadFile(String fileName, HttpURLConnection connection) {
        if (this.cacheDir == null) {
            this.cacheDir = new File(this.context.getExternalCacheDir(), "DownloadsAcmeMetrics");
            if (!this.cacheDir.exists()) {
                this.cacheDir.mkdirs();
            }
        }
        File outputFile = null;
        if (this.cacheDir.isDirectory()) {
            outputFile = new File(this.cacheDir, fileName);
            if (!isInsideDir(this.cacheDir, outputFile)) {
                log.error("Invalid file name for download : " + fileName);
                return null;
            }
            log.debug("File destination : " + outputFile.getAbsolutePath());

            boolean fileCreated = false;
            try {
                fileCreated = outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fileCreated) {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = connection.getInputStream();
                    fos = new FileOutputStream(outputFile);
                    byte[] buffer = new byte[65536];

                    int size;
                    while ((size = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, size);
                    }
                    fos.close();
                    is.close();
                    log.debug("Downloaded campaign file with success.");
                } catch (Exception e) {
                    e.printStackTrace();
                    log.debug("Error in downloading campaign file:" + e.getMessage());
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    outputFile = null;
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                        log.error(e.toString());
                    }
                }
            } else {
                log.error("Error in creating the file to the following destination : " + outputFile
                        .getAbsolutePath() + ". File already exists.");
            }
        }
        return outputFile;
    }

    /**
     * Compares canonical paths, so '..' and symbolic links are resolved first. The trailing
     * separator keeps a sibling such as DownloadsAcmeMetricsX from matching, and a name that
     * resolves to the folder itself fails too; any I/O error counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the whole body and parses it as one JSON object. Lines are joined without separators.
     * An I/O error leaves whatever was already read for parsing, and a parse failure yields an
     * empty object, so the result is never null.
     */
    private JSONObject readJsonResponse(HttpURLConnection connection)
    {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        StringBuilder sb = new StringBuilder(1024);
        try
        {
            is = new BufferedInputStream(connection.getInputStream());
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            String errorMsg = "I/O error exception occurred.";
            if ((e instanceof SocketTimeoutException)) {
                errorMsg = "Timeout raised from reading the result of the following request " +
                        connection.getURL();
            }
            log.logError(errorMsg, e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                log.error(e.toString());
            }
        }

        JSONObject json;
        try
        {
            json = new JSONObject(new JSONTokener(sb.toString()));
        } catch (JSONException e) {
            log.logError("Failed to parse the server response for the following request " +
                    connection.getURL(), e);

            json = new JSONObject();
        }
        return json;
    }

    /**
     * Makes a single attempt. A status below 400 or from 600 up counts as an answer: 304 gives a
     * JSON response with no body, an in-app template request downloads its file under the template
     * identifier, and anything else is parsed as JSON. A 4xx or 5xx status gives a bodyless JSON
     * response with that code. A missing connection or any exception gives the default response
     * with code -1. After the body is read, the connection is disconnected whenever one exists.
     */
    private HttpResponse executeOnce(HttpRequest request)
    {
        HttpURLConnection connection = request.connect();

        HttpResponse ret = null;

        if (connection == null)
        {
            ret = new HttpResponse();

            this.log.error("Error occurred connecting to server.");
        }
        else
        {
            try
            {
                connection.connect();
                int responseCode = connection.getResponseCode();

                if (responseCode < 400 || responseCode >= 600)
                {
                    if (responseCode == 304) {
                        ret = new HttpResponse.JsonResponse(responseCode, null);
                    } else{
                        if ((request instanceof CampaignRequest.InAppTemplateRequest)) {
                            CampaignRequest.InAppTemplateRequest inAppRequest = (CampaignRequest.InAppTemplateRequest)request;
                            File file = downloadFile(inAppRequest.getTemplate().getIdentifier(), connection);
                            ret = new HttpResponse.FileResponse(responseCode, file);
                        } else {
                            JSONObject json = readJsonResponse(connection);
                            ret = new HttpResponse.JsonResponse(responseCode, json);
                        }
                    }
                }
                else ret = new HttpResponse.JsonResponse(responseCode, null);
            }
            catch (Exception e)
            {
                ret = new HttpResponse();

                this.log.logError("Error occurred connecting to server.", e);
            }
        }

        if (connection != null) {
            connection.disconnect();
        }
        return ret;
    }

    /**
     * Returns the first response whose code is a real status outside 400 to 599, or null when
     * every attempt fails or a wait is interrupted. Between attempts it sleeps 5 s times the
     * square of the next attempt number, capped at 300 s: 5 s, 20 s, 45 s and so on.
     */
    public HttpResponse execute(HttpRequest request)
    {
        HttpResponse response = null;

        for (int attempt = 0; attempt < maxAttempts; attempt++)
        {
            this.log.debug("[" + request.getUrl() + "] Launch request " + attempt);
            if (request.getMethod().equals(HttpMethod.POST))
                this.log.debug("[" + request.getUrl() + "] Content to send :" + request.getBody().getJson());
            response = executeOnce(request);

            int responseCode = response.getCode();

            this.log.debug("[" + request.getUrl() + "] HTTP code status : " + responseCode);

            if ((responseCode != -1) && ((responseCode < 400) || (responseCode >= 600)))
            {
                this.log.debug("[" + request.getUrl() + "] Response received : " + (response.getBody() != null ? response.getBody().toString() : ""));
                return response;
            }

            int nextAttempt = attempt + 1;
            // Example: after attempt 7 fails, 5000 × 8 × 8 = 320000 ms, so the 300000 ms cap
            // applies.
            int waitTime = Math.min(5000 * nextAttempt * nextAttempt, 300000);
            this.log.debug("[" + request.getUrl() + "] Request attempt n°" + attempt + " failed. Will retry in " + waitTime / 1000.0D + " seconds");
            try
            {
                Thread.sleep(waitTime);
            }
            catch (InterruptedException e)
            {
                // An interrupted wait ends the whole loop with null, not with the last failed
                // response.
                this.log.logError("Exception while waiting for next retry", e);

                return null;
            }
        }
        return null;
    }
}
