/*
 * Stand-in for sagex.remote.json.JSONObject from SageTV's sagex API (not served by any registry).
 * It hands the parsing on to org.json.
 */
package sagex.remote.json;

public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException | NullPointerException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String optString(String key) {
        return json.optString(key);
    }
}
