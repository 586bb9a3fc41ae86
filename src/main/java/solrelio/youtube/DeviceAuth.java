/*
 * Runs the OAuth device authorization flow for a SageTV extension and keeps the resulting tokens
 * in a SageTV user record. startNewToken asks the server for a device code and a user code, which
 * the UI shows through getCode and getUrl. userHasResponded is then called repeatedly, waiting
 * getSleepMillis between calls, until poll stores the access token, refresh token and expiry time.
 * Afterwards getUsableAccessToken returns the stored access token while more than a minute
 * remains, and otherwise refreshes it with the refresh token. Flow state lives on a lazily created
 * singleton, while tokens persist in the datastore record and outlive the instance.
 */
package solrelio.youtube;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import sagex.api.UserRecordAPI;
import sagex.api.Utility;
import sagex.remote.json.JSONException;
import sagex.remote.json.JSONObject;

/**
 * DeviceAuth - Use Google's Device Authorization Flow to obtain an API
 * token.
 *
 * Use of the APIs here requires credentials obtained via the Google
 * Developer's Console, along with a file named youtube.properties
 * which contains the clientid and clientsecret values doled out by
 * the Developer's Console. This file is read from the current
 * working directory.
 *
 * Use of this Device Authorization Flow allows a client that does not
 * have access to a web browser or the ability to accept redirects
 * (like a SageTV extension app) to obtain an access token that allows
 * it to access a Google API.
 *
 */
public class DeviceAuth {

    /**
     * Endpoint used to request a device code and user code.
     */
    static final String REQUEST_ENDPOINT = "https://accounts.google.com/o/oauth2/device/code";
    /**
     * Endpoint used to poll for and refresh access tokens.
     */
    static final String POLL_ENDPOINT = "https://www.googleapis.com/oauth2/v3/token";
    /**
     * Datastore name of the access token.
     */
    static final String NAME_ACCESS_TOKEN = "AccessToken";
    /**
     * Datastore name of the refresh token.
     */
    static final String NAME_REFRESH_TOKEN = "RefreshToken";
    /**
     * Datastore name of the access token expiration time.
     */
    static final String NAME_EXPIRES_AT = "ExpiresIn";
    /**
     * Instance of this class. Usually only one instance needed.
     */
    private static DeviceAuth instance = new DeviceAuth();
    /**
     * Scope to ask for (generally the full YouTube scope)
     */
    String scope;
    /**
     * Google API Project Client ID
     */
    String clientId;
    /**
     * Google API Project Client Secret
     */
    String clientSecret;
    /**
     * Value returned by Google in response to request to their server at /code
     */
    String deviceCode;
    /**
     * Value returned by Google in response to request to their server at /code
     */
    String userCode;
    /**
     * Value returned by Google in response to request to their server at /code
     */
    String verificationUrl;
    /**
     * Value returned by Google in response to request to their server at /code
     */
    String userCodeExpiresIn;
    /**
     * Timestamp a long.
     */
    long gotUserCodeAt;
    /**
     * Value returned by Google in response to request to their server at /code
     */
    String interval;
    /**
     * Extra seconds to sleep between polls. Increases when server asks for
     * "slow_down".
     */
    long extendedInterval;
    /**
     * Returned by Google when polling using the device_code.
     */
    String error;
    /**
     * Access token returned when polling using the device_code.
     */
    String accessToken;
    /**
     * Type of access token returned when polling using the device_code.
     */
    String tokenType;
    /**
     * Refresh token returned when polling using the device_code.
     */
    String refreshToken;
    /**
     * Lifetime in seconds of the access token, as returned by Google.
     */
    String accessCodeExpiresIn;
    /**
     * Timestamp a long.
     */
    long gotAccessCodeAt;
    /**
     * Name of SageTV datastore UserRecord.
     */
    static final String store = "solrelio.youtube";
    /**
     * Name of SageTV datastore UserRecord.
     */
    static final String key = "DeviceAuth";

    /**
     * Uses the full YouTube scope. init then resets every flow field, so a new instance never
     * carries codes or credentials.
     */
    private DeviceAuth() {
        scope = "https://www.googleapis.com/auth/youtube";
        init();
    }

    /**
     * Lets the scope be chosen. Because the constructor is private, only code in this class can
     * build such an instance.
     */
    private DeviceAuth(String scope) {
        this.scope = scope;
        init();
    }

    /**
     * Clears every per-flow field to null or zero. logOut calls this on the old instance before
     * dropping it, so anything still holding that object sees no codes or tokens.
     */
    private void init() {
        userCodeExpiresIn = null;
        accessCodeExpiresIn = null;
        deviceCode = null;
        verificationUrl = null;
        userCode = null;
        interval = null;
        extendedInterval = 0L;
        clientId = null;
        clientSecret = null;
        error = null;
        accessToken = null;
        tokenType = null;
        refreshToken = null;
        gotUserCodeAt = 0L;
        gotAccessCodeAt = 0L;
    }

    /**
     * Rebuilds the instance if destroy left it null, so the static wrappers below always get an
     * object to call.
     */
    static DeviceAuth getInstance() {
        if (instance == null) {
            start();
        }
        return instance;
    }

    static void start() {
        instance = new DeviceAuth();
    }

    static void destroy() {
        instance = null;
    }

    /**
     * The order matters: clear in-memory state, drop the instance, delete the persisted record
     * that holds all three tokens, then create a fresh instance. The next flow then starts with no
     * device code and no stored tokens.
     */
    public static void logOut() {
        getInstance().init();
        destroy();
        deleteAllGlobalTokens();
        start();
    }

    /**
     * Converts a network failure in fetchCode into a logged false, so callers only handle a
     * boolean. Must succeed before userHasResponded can return true.
     */
    public static boolean startNewToken() {
        boolean result = false;
        try {
            result = getInstance().fetchCode();
        } catch (IOException ex) {
            Log.getInstance().write(75, "DeviceAuth.startNewToken: IOException from fetchCode: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns true only when poll stored an access token. Pending authorization, slow_down, server
     * errors and network failures all give false, and the caller is expected to sleep
     * getSleepMillis and call again.
     */
    public static boolean userHasResponded() {
        boolean result = false;
        try {
            result = getInstance().poll();
        } catch (IOException ex) {
            Log.getInstance().write(75, "DeviceAuth.userHasResponded: IOException from poll: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Null until startNewToken has succeeded; after that it holds the user_code value from the
     * last response.
     */
    public static String getCode() {
        return getInstance().getUserCode();
    }

    public static String getUrl() {
        return getInstance().getVerificationUrl();
    }

    /**
     * Can make a network call, because getUsableAccessToken refreshes a token that is near expiry.
     */
    public static boolean isLoggedOn() {
        return (getUsableAccessToken() != null);
    }

    /**
     * The server interval plus any extra seconds, in milliseconds. For example, interval "5" after
     * two slow_down replies gives (5 + 2) * 1000 = 7000. If no interval has been fetched, the
     * result is 0.
     */
    public static long getSleepMillis() {
        return (getInstance().getSleepSeconds() * 1000L);
    }

    public static boolean refreshAccessToken() {
        boolean result = false;
        try {
            result = getInstance().refreshToken();
        } catch (IOException ex) {
            Log.getInstance().write(75, "DeviceAuth.refreshAccessToken: IOException from refreshToken: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Milliseconds from now until the stored expiry. A missing or unparsable expiry leaves expires
     * at 0, so the result is minus the current time, a large negative number.
     */
    public static long getTimeToExpiration() {
        String exp = getGlobalToken(NAME_EXPIRES_AT);
        long expires = 0L;
        try {
            expires = Long.parseLong(exp);
        } catch (Exception e) {
        }
        long now = Utility.Time();
        return (expires - now);
    }

    /**
     * Uses the persisted expiry rather than instance fields, so it also works after a restart or
     * logOut.
     */
    public static String getUsableAccessToken() {
        String exp = getGlobalToken(NAME_EXPIRES_AT);
        long expires = 0L;
        try {
            expires = Long.parseLong(exp);
        } catch (Exception e) {
        }
        long now = Utility.Time();
        // Keeps a one-minute margin. A token that expires 59 seconds from now (59000 ms) is not
        // returned and is refreshed first.
        if ((expires - now) > 60000L) {
            Log.getInstance().write(25, "DeviceAuth.getUsableAccessToken: " + "Returned valid access code.");
            return getGlobalToken(NAME_ACCESS_TOKEN);
        }
        // need to refresh
        if (refreshAccessToken()) {
            Log.getInstance().write(25, "DeviceAuth.getUsableAccessToken: " + "Refreshed and returned valid access code.");
            return getGlobalToken(NAME_ACCESS_TOKEN);
        }
        // neither worked
        Log.getInstance().write(25, "DeviceAuth.getUsableAccessToken: " + "Could not get access code. Reauthentication needed.");
        return null;
    }

    /**
     * Creates the record on first use, so readers and writers always get a record unless creation
     * itself fails, in which case this returns null.
     */
    private static Object getUserRecord(String recordStore, String recordKey) {
        Object userRecord = UserRecordAPI.GetUserRecord(recordStore, recordKey);
        if (userRecord == null) {
            userRecord = UserRecordAPI.AddUserRecord(recordStore, recordKey);
            if (userRecord == null) {
                Log.getInstance().write(75, "DeviceAuth: Failed to create UserRecord.");
            }
        }
        return userRecord;
    }

    /**
     * Clears one value and keeps the record; deleteAllGlobalTokens removes the whole record
     * instead.
     */
    public static void deleteTokenFromDatastore(String type) {
        Object userRecord = getUserRecord(DeviceAuth.store, DeviceAuth.key);
        if (userRecord != null) {
            UserRecordAPI.SetUserRecordData(userRecord, type, null);
        }
    }

    /**
     * Refuses null or empty names and values, so an empty token never overwrites a stored one.
     */
    public static boolean addTokenToDatastore(String type, String token) {
        if (token == null || token.isEmpty() || type == null || type.isEmpty()) {
            return false;
        }
        Object userRecord = getUserRecord(DeviceAuth.store, DeviceAuth.key);
        if (userRecord == null) {
            return false;
        }
        UserRecordAPI.SetUserRecordData(userRecord, type, token);
        return true;
    }

    /**
     * Returns null for a bad name or a missing record. Note that even a read creates the record if
     * it is absent.
     */
    public static String getTokenFromDatastore(String type) {
        if (type == null || type.isEmpty()) {
            return null;
        }
        Object userRecord = getUserRecord(DeviceAuth.store, DeviceAuth.key);
        if (userRecord == null) {
            return null;
        }
        return UserRecordAPI.GetUserRecordData(userRecord, type);
    }

    /**
     * Reads youtube.properties from the working directory on every call. Returns null if the file
     * cannot be read or has no youtube.clientid entry.
     */
    private static String getClientIdFromProperties() {
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream("youtube.properties");
            properties.load(in);
            in.close();
        } catch (IOException ex) {
            Log.getInstance().write(75, "DeviceAuth.getClientIdFromProperties: "
                    + "There was an error reading youtube.properties: "
                    + ex.getCause()
                    + " : "
                    + ex.getMessage());
            return null;
        }
        return properties.getProperty("youtube.clientid");
    }

    /**
     * Same file read as for the client id. poll and refreshToken store the result in clientSecret,
     * so the file is read again only while the secret is null.
     */
    private static String getClientSecretFromProperties() {
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream("youtube.properties");
            properties.load(in);
            in.close();
        } catch (IOException ex) {
            Log.getInstance().write(75, "DeviceAuth.getClientSecretFromProperties: "
                    + "There was an error reading youtube.properties: "
                    + ex.getCause()
                    + " : "
                    + ex.getMessage());
            return null;
        }
        return properties.getProperty("youtube.clientsecret");
    }

    /**
     * Requests a device code and user code from Google.
     *
     * @return true if the codes were obtained
     * @throws IOException
     */
    private boolean fetchCode() throws IOException {
        if (scope == null || scope.isEmpty()) {
            Log.getInstance().write(75, "DeviceAuth.fetchCode: null or empty scope.");
            return false;
        }
        // The client id is reloaded on every new flow, so edits to the properties file take effect
        // at the next startNewToken.
        clientId = getClientIdFromProperties();
        if (clientId == null || clientId.isEmpty()) {
            Log.getInstance().write(75, "DeviceAuth.fetchCode: null or empty clientId.");
            return false;
        }
        String urlParameters;
        try {
            // Builds a form-encoded body; each value is URL-encoded so characters such as spaces
            // or '&' in the scope cannot split fields.
            urlParameters = "client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&scope=" + URLEncoder.encode(scope, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.getInstance().write(75,
                    "DeviceAuth.fetchCode: UnsupportedEncodingException. clientId:scope=<" + clientId + ":" + scope + ">");
            return false;
        }
        byte[] postData;
        try {
            postData = urlParameters.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.getInstance().write(75, "DeviceAuth.fetchCode: UnsupportedEncodingException. urlParameters=<" + urlParameters + ">");
            return false;
        }
        // Content-Length must be the byte count of the UTF-8 body, which can differ from the
        // character count of the string.
        int postDataLength = postData.length;

        Log.getInstance().write(10, "DeviceAuth.fetchCode: urlParameters <" + urlParameters + ">");
        URL url;
        try {
            url = new URL(REQUEST_ENDPOINT);
        } catch (MalformedURLException ex) {
            Log.getInstance().write(75, "DeviceAuth.fetchCode: MalformedURLException. URL: " + REQUEST_ENDPOINT);
            return false;
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Output must be enabled before getOutputStream, or the POST body could not be written.
        conn.setDoOutput(true);
        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException ex) {
            Log.getInstance().write(75, "DeviceAuth.fetchCode: ProtocolException.");
            conn.disconnect();
            return false;
        }
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));

        // Writing the body sends the request. An HTTP error status makes getInputStream throw an
        // IOException, which reaches startNewToken and becomes false.
        OutputStream os = conn.getOutputStream();
        os.write(postData);
        os.flush();

        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        String json = null;
        // Lines are joined without separators; JSON does not need newlines, so the parsed object
        // is the same.
        while ((line = br.readLine()) != null) {
            json = (json == null ? line : json + line);
            Log.getInstance().write(25, "DeviceAuth.fetchCode: Read <" + line + ">");
        }
        os.close();
        br.close();
        isr.close();
        is.close();
        conn.disconnect();
        Log.getInstance().write(25, "DeviceAuth.fetchCode: JSON: " + json);
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException ex) {
            Log.getInstance().write(75, "DeviceAuth.fetchCode: JSONException creating o. JSON: " + json);
            return false;
        }
        // These values are kept on the instance for poll, getCode, getUrl and getSleepSeconds.
        // They are stored as strings and parsed later by the getters.
        deviceCode = o.optString("device_code");
        userCode = o.optString("user_code");
        verificationUrl = o.optString("verification_url");
        userCodeExpiresIn = o.optString("expires_in");
        interval = o.optString("interval");
        // The start of the user-code lifetime; poll adds expires_in seconds to it to judge whether
        // the code has lapsed.
        gotUserCodeAt = Utility.Time();
        Log.getInstance().write(25, "DeviceAuth.fetchCode: "
                + deviceCode
                + ":" + userCode
                + ":" + verificationUrl
                + ":" + userCodeExpiresIn
                + ":" + interval);
        return true;
    }

    private boolean poll() throws IOException {
        // Nothing can be polled before fetchCode has stored a device code.
        if (deviceCode == null) {
            Log.getInstance().write(50, "DeviceAuth.poll: Poll called before device code obtained.");
            return false;
        }

        // Credentials are loaded lazily here because logOut or a fresh instance leaves them null.
        if (clientSecret == null) {
            clientSecret = getClientSecretFromProperties();
        }
        if (clientId == null) {
            clientId = getClientIdFromProperties();
        }
        if (clientSecret == null || clientSecret.isEmpty() || clientId == null || clientId.isEmpty() || deviceCode.isEmpty()) {
            return false;
        }

        // Deadline check in milliseconds. For example, a code fetched at 1000000 with expires_in
        // 1800 lapses after 1000000 + 1800000 = 2800000. Passing the deadline is only logged; the
        // request is still sent.
        if (gotUserCodeAt + (getUserCodeExpiresIn() * 1000L) < Utility.Time()) {
            Log.getInstance().write(25, "DeviceAuth.poll: Code may have expired. Polling anyway.");
        }

        String urlParameters;
        try {
            // The device grant type is appended as-is, after the encoded client id, secret and
            // device code.
            urlParameters = "client_id=" + URLEncoder.encode(clientId, "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")
                    + "&code=" + URLEncoder.encode(deviceCode, "UTF-8")
                    + "&grant_type=http://oauth.net/grant_type/device/1.0";
        } catch (UnsupportedEncodingException ex) {
            Log.getInstance().write(75,
                    "DeviceAuth.poll: UnsupportedEncodingException. clientId:deviceCode=<"
                    + clientId + ":" + deviceCode + ">");
            return false;
        }
        byte[] postData;
        try {
            postData = urlParameters.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.getInstance().write(75, "DeviceAuth.poll: UnsupportedEncodingException.");
            return false;
        }
        int postDataLength = postData.length;

        Log.getInstance().write(25, "DeviceAuth.poll: client_id <" + clientId + ">");
        URL url;
        try {
            url = new URL(POLL_ENDPOINT);
        } catch (MalformedURLException ex) {
            Log.getInstance().write(75, "DeviceAuth.poll: MalformedURLException. URL: " + POLL_ENDPOINT);
            return false;
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException ex) {
            Log.getInstance().write(75, "DeviceAuth.poll: ProtocolException.");
            conn.disconnect();
            return false;
        }
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));

        OutputStream os = conn.getOutputStream();
        os.write(postData);
        os.flush();

        InputStream is = null;
        // An HTTP error status throws here. The error is logged, the connection is closed, and
        // extendedInterval grows by one second, so the next wait is longer.
        try {
            is = conn.getInputStream();
        } catch (IOException ex) {
            Log.getInstance().write(75, "DeviceAuth.poll: Server returned an error: " + ex.getMessage());
            os.close();
            if (is != null) {
                is.close();
            }
            conn.disconnect();
            extendedInterval++;
            return false;
        }
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line;
        String json = null;
        while ((line = br.readLine()) != null) {
            json = (json == null ? line : json + line);
            Log.getInstance().write(10, "DeviceAuth.poll: Read line of length " + line.length());
        }
        os.close();
        br.close();
        isr.close();
        is.close();
        conn.disconnect();
        Log.getInstance().write(25, "DeviceAuth.poll: JSON received.");
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException ex) {
            Log.getInstance().write(75, "DeviceAuth.poll: JSONException creating o. JSON: " + json);
            return false;
        }
        // An error field means no token yet. slow_down adds one second to the wait,
        // authorization_pending keeps it, and any other error also returns false without ending
        // the flow.
        error = o.optString("error");
        if (error != null && !error.isEmpty()) {
            if (error.equals("slow_down")) {
                Log.getInstance().write(25, "DeviceAuth.poll: Slowing down polling.");
                extendedInterval++;
                return false;
            } else if (error.equals("authorization_pending")) {
                Log.getInstance().write(25, "DeviceAuth.poll: Authorization pending.");
                return false;
            } else {
                Log.getInstance().write(50, "DeviceAuth.poll: unknown response.");
                return false;
            }
        }

        // Tokens go to the datastore so they survive the instance. setGlobalToken skips empty
        // values, so a reply without a refresh_token keeps any refresh token stored earlier.
        accessToken = o.optString("access_token");
        setGlobalToken(NAME_ACCESS_TOKEN, accessToken);
        tokenType = o.optString("token_type");
        accessCodeExpiresIn = o.optString("expires_in");
        refreshToken = o.optString("refresh_token");
        setGlobalToken(NAME_REFRESH_TOKEN, refreshToken);
        gotAccessCodeAt = Utility.Time();
        // Absolute expiry in milliseconds. For example, a token obtained at T with expires_in 3600
        // expires at T + 3600000. A missing expires_in gives 0, so the token counts as expired at
        // once.
        Long expiresAt = (gotAccessCodeAt + (getAccessCodeExpiresIn() * 1000L));
        setGlobalToken(NAME_EXPIRES_AT, expiresAt.toString());
        Log.getInstance().write(25, "DeviceAuth.poll: Access token obtained.");
        return true;
    }

    /**
     * Falls back to the persisted refresh token, so refreshing works after a restart when only the
     * datastore holds it.
     */
    private boolean refreshToken() throws IOException {
        if (refreshToken == null || refreshToken.isEmpty()) {
            refreshToken = getGlobalToken(NAME_REFRESH_TOKEN);
        }
        if (clientSecret == null) {
            clientSecret = getClientSecretFromProperties();
        }
        if (clientId == null) {
            clientId = getClientIdFromProperties();
        }
        Log.getInstance().write(25, "DeviceAuth.refreshToken: clientId: " + clientId);
        // Without all three values no request is sent, and getUsableAccessToken returns null,
        // meaning the user must authenticate again.
        if (clientSecret == null || clientSecret.isEmpty() || clientId == null || clientId.isEmpty() || refreshToken == null || refreshToken.isEmpty()) {
            return false;
        }

        String urlParameters;
        try {
            urlParameters = "client_id=" + URLEncoder.encode(clientId, "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")
                    + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
                    + "&grant_type=refresh_token";
        } catch (UnsupportedEncodingException ex) {
            Log.getInstance().write(75,
                    "DeviceAuth.refreshToken: UnsupportedEncodingException. clientId=<"
                    + clientId + ">");
            return false;
        }
        byte[] postData;
        try {
            postData = urlParameters.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.getInstance().write(75, "DeviceAuth.refreshToken: UnsupportedEncodingException.");
            return false;
        }
        int postDataLength = postData.length;

        Log.getInstance().write(25, "DeviceAuth.refreshToken: client_id <" + clientId + ">");
        URL url;
        try {
            url = new URL(POLL_ENDPOINT);
        } catch (MalformedURLException ex) {
            Log.getInstance().write(75, "DeviceAuth.refreshToken: MalformedURLException. URL: " + POLL_ENDPOINT);
            return false;
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        try {
            conn.setRequestMethod("POST");
        } catch (ProtocolException ex) {
            Log.getInstance().write(75, "DeviceAuth.refreshToken: ProtocolException.");
            conn.disconnect();
            return false;
        }
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));

        OutputStream os = conn.getOutputStream();
        os.write(postData);
        os.flush();

        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (IOException ex) {
            Log.getInstance().write(75, "DeviceAuth.refreshToken: Server returned an error: " + ex.getMessage());
            os.close();
            if (is != null) {
                is.close();
            }
            conn.disconnect();
            return false;
        }
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line;
        String json = null;
        while ((line = br.readLine()) != null) {
            json = (json == null ? line : json + line);
            Log.getInstance().write(10, "DeviceAuth.refreshToken: Read line of length " + line.length());
        }
        os.close();
        br.close();
        isr.close();
        is.close();
        conn.disconnect();
        Log.getInstance().write(25, "DeviceAuth.refreshToken: JSON received.");
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException ex) {
            Log.getInstance().write(75, "DeviceAuth.refreshToken: JSONException creating o. JSON: " + json);
            return false;
        }
        // Success means no error field. Only the access token and expiry are replaced; the stored
        // refresh token is kept.
        error = o.optString("error");
        if (error == null || error.isEmpty()) {
            accessToken = o.optString("access_token");
            setGlobalToken(NAME_ACCESS_TOKEN, accessToken);
            tokenType = o.optString("token_type");
            accessCodeExpiresIn = o.optString("expires_in");
            gotAccessCodeAt = Utility.Time();
            Long expiresAt = (gotAccessCodeAt + (getAccessCodeExpiresIn() * 1000L));
            setGlobalToken(NAME_EXPIRES_AT, expiresAt.toString());
            Log.getInstance().write(25, "DeviceAuth.refreshToken: Access token obtained.");
            return true;
        } else {
            Log.getInstance().write(50, "DeviceAuth.refreshToken: Unknown response.");
            return false;
        }
    }

    private String getVerificationUrl() {
        return verificationUrl;
    }

    private String getUserCode() {
        return userCode;
    }

    private String getUserAccessToken() {
        return accessToken;
    }

    /**
     * Returns 0 when interval is null or not a number, for example before any fetch;
     * extendedInterval is then ignored as well.
     */
    private long getSleepSeconds() {
        try {
            long i = Long.parseLong(interval);
            return i + extendedInterval;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Falls back to 0, which makes poll's deadline equal to the fetch time.
     */
    private long getUserCodeExpiresIn() {
        try {
            return Long.parseLong(userCodeExpiresIn);
        } catch (Exception e) {
            return 0;
        }
    }

    private long getUserCodeObtainedAt() {
        return gotUserCodeAt;
    }

    /**
     * Falls back to 0, which stores an expiry equal to the moment the token was obtained.
     */
    private long getAccessCodeExpiresIn() {
        try {
            return Long.parseLong(accessCodeExpiresIn);
        } catch (Exception e) {
            return 0;
        }
    }

    private long getAccessCodeObtainedAt() {
        return gotAccessCodeAt;
    }

    /**
     * Remaining lifetime in milliseconds from instance fields only. getTimeToExpiration computes
     * the same from the datastore instead.
     */
    private long accessCodeExpiresIn() {
        return gotAccessCodeAt + (getAccessCodeExpiresIn() * 1000L) - Utility.Time();
    }

    /**
     * Validates like addTokenToDatastore, so poll and refreshToken never store empty values.
     */
    private static boolean setGlobalToken(String type, String token) {
        if (token == null || token.isEmpty() || type == null || type.isEmpty()) {
            return false;
        }
        return addTokenToDatastore(type, token);
    }

    private static String getGlobalToken(String type) {
        if (type == null || type.isEmpty()) {
            return null;
        }
        return getTokenFromDatastore(type);
    }

    /**
     * Deletes the whole record, removing the access token, refresh token and expiry together.
     * getUserRecord may first create an empty record just to delete it.
     */
    private static boolean deleteAllGlobalTokens() {
        Object userRecord = getUserRecord(DeviceAuth.store, DeviceAuth.key);
        if (userRecord == null) {
            return false;
        }
        return UserRecordAPI.DeleteUserRecord(userRecord);
    }

}
