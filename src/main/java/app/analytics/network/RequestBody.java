/*
 * Holds a request payload as either a file or a JSON object; each constructor sets one of them and
 * leaves the other null.
 */
package app.analytics.network;

import java.io.File;

import org.json.JSONObject;

public class RequestBody {

    private File file;
    private JSONObject json;

    RequestBody(File file) {
        this.file = file;
    }

    RequestBody(JSONObject json) {
        this.json = json;
    }

    public File getFile() {
        return file;
    }

    public JSONObject getJson() {
        return json;
    }
}
