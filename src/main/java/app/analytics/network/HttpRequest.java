/*
 * Holds the URL, verb, headers and body of one call and opens the HttpURLConnection for it,
 * writing the body before HttpClient reads the status. Subclasses only supply a prepared body
 * through the constructors. Identity in equals and hashCode comes from toString, which joins the
 * URL with the JSON body for POST or the file for PUT.
 */
package app.analytics.network;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map.Entry;

import com.dorbevex.config.SdkSettings;
import app.integration.util.Logger;
import sdk.SdkInfo;

public class HttpRequest
{
    private final Logger log = new Logger(getClass());

    private URL url;

    private RequestBody body;

    private RequestHeaders headers;

    private HttpMethod method;

    /**
     * Set by connect and read by openOutputStream; each call to connect replaces it.
     */
    private HttpURLConnection connection;

    /**
     * Headers are built from the app context here; the other constructor takes ready-made headers.
     */
    HttpRequest(SdkInfo.AppContext app, HttpMethod method, URL url, RequestBody data)
    {
        this.method = method;
        this.url = url;
        headers = new RequestHeaders(app);
        body = data;
    }

    HttpRequest(HttpMethod method, URL url, RequestHeaders headers, RequestBody data)
    {
        this.method = method;
        this.url = url;
        this.headers = headers;
        body = data;
    }

    /**
     * Configures and returns a new connection without reading any response. A POST with a JSON
     * body writes its text as bytes in the platform default charset, and a PUT with a file streams
     * the file in 1 MiB chunks. Other verbs, or a missing body part, send nothing. On an I/O error
     * the failure is logged and the connection, which may be only partly set up or null, is still
     * returned.
     */
    public HttpURLConnection connect() {
        connection = null;
        OutputStream os = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(SdkSettings.getTimeout());
            connection.setRequestMethod(method.toString());

            Iterator<Entry<String, String>> it = headers.toHeaderMap().entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, String> headerEntry = it.next();
                connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            }

            // setDoOutput has to come before getOutputStream, and getting that stream is what
            // opens the link to the server.
            if (this.method.equals(HttpMethod.POST) && this.body.getJson() != null) {
                connection.setDoOutput(true);
                os = this.openOutputStream();
                os.write(this.body.getJson().toString().getBytes());
                os.flush();
            } else if (this.method.equals(HttpMethod.PUT) && this.body.getFile() != null) {
                connection.setDoOutput(true);
                os = this.openOutputStream();

                try (FileInputStream fileInputStream = new FileInputStream(this.body.getFile());
                     BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {
                    byte[] buffer = new byte[1024 * 1024]; // 1 MO
                    int count;
                    while ((count = bufferedInputStream.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                    }
                }
            }
        }
        catch (IOException err)
        {
            if (err instanceof ProtocolException)
            {
                log.error("Invalid HTTP protocol ");
            }
            else {
                this.log.logError("Cannot open connection", err);
            }
        }
        finally
        {
            // The output stream is closed however the write ends, which completes the request
            // body.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return connection;
    }

    public RequestBody getBody() {
        return this.body;
    }

    protected HttpMethod getMethod()
    {
        return this.method;
    }

    /**
     * Only valid after connect has set the connection.
     */
    OutputStream openOutputStream() throws IOException {
        return this.connection.getOutputStream();
    }

    public URL getUrl() {
        return this.url;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        }
        if (!(o instanceof HttpRequest)) {
            return false;
        }
        // Two requests with the same URL and payload are equal even if their headers or subclasses
        // differ; GET requests compare by URL alone.
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();

        ret.append(this.url);

        if (this.method.equals(HttpMethod.POST)) {
            ret.append(this.getBody().getJson());
        }
        if (this.method.equals(HttpMethod.PUT)) {
            ret.append(this.getBody().getFile());
        }

        return ret.toString();
    }
}
