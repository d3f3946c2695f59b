/*
 * Downloads one image on an AsyncTask background thread and decodes it into a Bitmap. It decodes
 * only after checking that the server answered 200 and declared a length no larger than the given
 * limit in bytes. Any rejection or error gives a null result.
 */
package app.analytics.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.integration.util.Logger;

public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap>{

    private final Logger log = new Logger(ImageDownloadTask.class);
    private String url;
    /**
     * Becomes true only when the size checks pass; decoding depends on it.
     */
    private boolean allowed;
    private Integer maxSize;

    public ImageDownloadTask(String url, Integer maxImageSize) {
        this.url = url;
        this.maxSize = maxImageSize;
        this.allowed = false;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap result = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int actualFileSize = connection.getContentLength();
                // getContentLength returns -1 when the server sends no length, so such responses
                // are refused as well. Example: with a limit of 500000, a declared length of
                // 600000 is refused while 400000 passes.
                if (actualFileSize < 0) {
                    log.debug("Image file unavailable with this URL : " + url);
                } else if (actualFileSize > maxSize.intValue()) {
                    log.debug("Image size is greater than the allowed specifications. Actual Image Size  : " + actualFileSize +
                            "B , Maximum Allowed Size : " + maxSize + "B .");
                } else {
                    log.debug("Image size :" + actualFileSize + " B .");
                    allowed = true;
                }
            }
            if (allowed) {
                inputStream = connection.getInputStream();
                if (inputStream != null) {
                    // decodeStream returns null for data it cannot decode, and that null becomes
                    // the task's result.
                    result = BitmapFactory.decodeStream(inputStream);
                }
            } else {
                inputStream = null;
            }
        } catch (Exception e) {
            log.debug("Error downloading image from " + url);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The stream and the connection are released on every path, including after
            // exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
    }
}
