/*
 * Stand-in for sagex.remote.json.JSONException from SageTV's sagex API (not served by any
 * registry); the JSON itself is parsed by org.json.
 */
package sagex.remote.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
