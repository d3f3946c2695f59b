/*
 * Pairs a status code with an untyped body; the subclasses only add typed getters that cast the
 * body to a File or a JSONObject.
 */
package app.analytics.network;

import java.io.File;

import org.json.JSONObject;

public class HttpResponse
{
    private Object body;

    private int code;

    /**
     * Code -1 means no status was received, which HttpClient.execute treats as a failure to retry.
     */
    HttpResponse()
    {
        this.code = -1;
        this.body = null;
    }

    HttpResponse(int code, Object body)
    {
        this.code = code;
        this.body = body;
    }

    public Object getBody()
    {
        return this.body;
    }

    public int getCode() {
        return this.code;
    }

    static class FileResponse extends HttpResponse {
        FileResponse(int code, File file) {
            super(code, file);
        }

        File getFile() {
            return (File)super.getBody();
        }
    }

    public static class JsonResponse extends HttpResponse {
        public JsonResponse(int code, JSONObject json) {
            super(code, json);
        }

        JSONObject getJson() {
            return (JSONObject)super.getBody();
        }
    }
}
