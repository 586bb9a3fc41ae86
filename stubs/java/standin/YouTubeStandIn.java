/*
 * Stand-in for the YouTube Data API v3 (www.googleapis.com/youtube/v3) and Google's OAuth 2.0
 * device flow (accounts.google.com/o/oauth2/device/code, www.googleapis.com/oauth2/v3/token),
 * neither of which this machine reaches. It serves HTTPS on 127.0.0.1:443 from the data file
 * stubs/youtube-standin.json; a JVM reaches it under the real host names with
 *   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=standin.p12
 *   -Djavax.net.ssl.trustStorePassword=standin
 * The self-signed key pair standin.p12 is made with keytool in the working directory on the first
 * start. A user approves a device code at https://accounts.google.com/device?user_code=CODE.
 *
 * Run: java -cp CLASSPATH standin.YouTubeStandIn stubs/youtube-standin.json
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a local HTTPS imitation of the YouTube Data API v3 and of Google's OAuth 2.0 device flow,
 * with one handler that merges query and form parameters and dispatches by path. Resources come
 * from a JSON data file loaded once. Each request copies the lists it reads, then filters and
 * sorts them, and page() trims the parts and slices by offset. Device codes, user codes, approvals
 * and tokens live in concurrent collections shared by the server's daemon threads. A client must
 * ask for a device code, have its user code approved at /device, then poll the token path. An
 * ApiError becomes a Google-style JSON error body.
 */
public class YouTubeStandIn {
    static final String KEYSTORE = "standin.p12";
    static final String PASSWORD = "standin";
    static final String VERIFICATION_URL = "https://accounts.google.com/device";
    static final long TOKEN_SECONDS = 3600;

    private static YouTubeStandIn running;

    private final JSONObject data;
    private final HttpsServer server;
    private final Map<String, String> clients = new HashMap<String, String>();
    /** device code -> client id, user code -> device code, and the approved user codes. */
    private final Map<String, String> deviceCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> userCodes = new ConcurrentHashMap<String, String>();
    private final Set<String> approved = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** access token -> expiry in ms, refresh token -> client id */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    /** Thrown to answer a request with a Google error. */
    static class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args[0]);
        System.out.println("YouTube stand-in listening on 127.0.0.1:443");
    }

    /** Starts the stand-in once per JVM. */
    public static synchronized void start(String dataFile) throws Exception {
        if (running == null)
            running = new YouTubeStandIn(dataFile);
    }

    private YouTubeStandIn(String dataFile) throws Exception {
        try (InputStream in = new FileInputStream(dataFile)) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        JSONArray clientList = data.getJSONArray("clients");
        for (int i = 0; i < clientList.length(); i++)
            clients.put(clientList.getJSONObject(i).getString("client_id"), clientList.getJSONObject(i).getString("client_secret"));

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "youtube-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    private static SSLContext sslContext() throws Exception {
        File keystore = new File(KEYSTORE);
        if (!keystore.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.googleapis.com", "-ext", "SAN=dns:www.googleapis.com,dns:accounts.google.com",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool could not make " + keystore.getAbsolutePath());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod()))
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            if (path.equals("/device")) {
                // Unlike Google's verification page, which needs a signed-in user, any request
                // naming a known user code approves it here, with no sign-in.
                reply(exchange, 200, "text/plain", approve(params.get("user_code")));
                return;
            } else if (path.equals("/o/oauth2/device/code")) {
                body = deviceCode(params);
            } else if (path.equals("/oauth2/v3/token")) {
                body = token(params);
            } else if (path.startsWith("/youtube/v3/")) {
                body = youtube(path.substring("/youtube/v3/".length()), params);
            } else {
                throw new ApiError(404, "notFound", "Not Found");
            }
        } catch (ApiError e) {
            status = e.code;
            body = !path.startsWith("/youtube/")
                    ? new JSONObject().put("error", e.reason).put("error_description", e.getMessage())
                    : googleError(e);
        } catch (RuntimeException e) {
            status = 400;
            body = googleError(new ApiError(400, "invalidParameter", String.valueOf(e.getMessage())));
        }
        reply(exchange, status, "application/json; charset=UTF-8", body.toString(2));
    }

    private static JSONObject googleError(ApiError e) {
        JSONObject error = new JSONObject().put("domain", "global").put("reason", e.reason).put("message", e.getMessage());
        return new JSONObject().put("error", new JSONObject().put("errors", new JSONArray().put(error))
                .put("code", e.code).put("message", e.getMessage()));
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- Google sign-in: the OAuth 2.0 device flow ----

    private JSONObject deviceCode(Map<String, String> params) throws ApiError {
        if (!clients.containsKey(params.get("client_id")))
            throw new ApiError(401, "invalid_client", "The OAuth client was not found.");
        String deviceCode = "4/" + token(24);
        String userCode = (token(4) + "-" + token(4)).toUpperCase();
        deviceCodes.put(deviceCode, params.get("client_id"));
        userCodes.put(userCode, deviceCode);
        // Device codes here never expire, unlike Google's, which stop working after expires_in
        // seconds. An unused device code and its user code stay in the maps until they are
        // approved and polled.
        return new JSONObject().put("device_code", deviceCode).put("user_code", userCode)
                .put("verification_url", VERIFICATION_URL).put("expires_in", 1800).put("interval", 5);
    }

    private String approve(String userCode) {
        if (userCode == null || !userCodes.containsKey(userCode.toUpperCase()))
            return "Enter the code shown on your device: " + VERIFICATION_URL + "?user_code=CODE\n";
        approved.add(userCode.toUpperCase());
        return "Device approved. You may close this page.\n";
    }

    private JSONObject token(Map<String, String> params) throws ApiError {
        String clientId = params.get("client_id");
        if (!clients.containsKey(clientId) || !clients.get(clientId).equals(params.get("client_secret")))
            throw new ApiError(401, "invalid_client", "Unauthorized");
        String grant = String.valueOf(params.get("grant_type"));
        if (grant.equals("refresh_token")) {
            if (!clientId.equals(refreshTokens.get(params.get("refresh_token"))))
                throw new ApiError(400, "invalid_grant", "Token has been expired or revoked.");
            return newAccessToken();
        }
        if (!grant.equals("http://oauth.net/grant_type/device/1.0") && !grant.equals("urn:ietf:params:oauth:grant-type:device_code"))
            throw new ApiError(400, "unsupported_grant_type", "Invalid grant_type: " + grant);
        String deviceCode = params.containsKey("code") ? params.get("code") : params.get("device_code");
        if (!clientId.equals(deviceCodes.get(deviceCode)))
            throw new ApiError(400, "invalid_grant", "Malformed auth code.");
        for (Map.Entry<String, String> entry : userCodes.entrySet()) {
            if (entry.getValue().equals(deviceCode) && approved.remove(entry.getKey())) {
                userCodes.remove(entry.getKey());
                deviceCodes.remove(deviceCode);
                String refreshToken = "1/" + token(32);
                refreshTokens.put(refreshToken, clientId);
                return newAccessToken().put("refresh_token", refreshToken);
            }
        }
        throw new ApiError(428, "authorization_pending", "Precondition Required");
    }

    private JSONObject newAccessToken() {
        String accessToken = "ya29." + token(40);
        accessTokens.put(accessToken, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return new JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS);
    }

    private String token(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++)
            token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }

    // ---- YouTube Data API v3 ----

    private JSONObject youtube(String resource, Map<String, String> params) throws ApiError {
        String key = params.get("key");
        String oauthToken = params.get("oauth_token");
        boolean signedIn = oauthToken != null && accessTokens.containsKey(oauthToken)
                && accessTokens.get(oauthToken) > System.currentTimeMillis();
        if (oauthToken != null && !signedIn)
            throw new ApiError(401, "authError", "Invalid Credentials");
        if (key == null && !signedIn)
            throw new ApiError(403, "dailyLimitExceededUnreg", "Daily Limit for Unauthenticated Use Exceeded. Continued use requires signup.");
        if (key != null && !key.equals(data.getString("apiKey")))
            throw new ApiError(400, "keyInvalid", "Bad Request");
        boolean userFilter = "true".equals(params.get("mine")) || "true".equals(params.get("home"));
        if (userFilter && !signedIn)
            throw new ApiError(401, "required", "Login Required");
        String userChannel = data.getJSONObject("signedInUser").getString("channelId");

        List<JSONObject> items;
        if (resource.equals("search")) {
            items = search(params);
        } else if (resource.equals("videos")) {
            if (params.containsKey("id")) {
                items = byId("videos", params.get("id"));
            } else if ("mostPopular".equals(params.get("chart"))) {
                // regionCode is ignored, so every region gets the same chart, unlike YouTube's
                // per-region most-popular list.
                items = where("videos", "snippet.categoryId", params.get("videoCategoryId"));
                sort(items, "statistics.viewCount", true);
            } else {
                throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, chart, myRating");
            }
        } else if (resource.equals("channels")) {
            if (params.containsKey("id")) {
                items = byId("channels", params.get("id"));
            } else if (params.containsKey("categoryId")) {
                JSONArray ids = data.getJSONObject("guideCategories").optJSONArray(params.get("categoryId"));
                items = byId("channels", ids == null ? "" : join(ids));
            } else if ("true".equals(params.get("mine"))) {
                items = byId("channels", userChannel);
            } else {
                throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, categoryId, mine");
            }
        } else if (resource.equals("channelSections")) {
            items = where("channelSections", "snippet.channelId", userFilter ? userChannel : required(params, "channelId"));
        } else if (resource.equals("playlists")) {
            items = params.containsKey("id") ? byId("playlists", params.get("id"))
                    : where("playlists", "snippet.channelId", userFilter ? userChannel : required(params, "channelId"));
        } else if (resource.equals("playlistItems")) {
            items = where("playlistItems", "snippet.playlistId", required(params, "playlistId"));
        } else if (resource.equals("subscriptions")) {
            required(params, "mine");
            items = where("subscriptions", "snippet.channelId", userChannel);
        } else if (resource.equals("activities")) {
            if ("true".equals(params.get("home"))) {
                Set<String> followed = new HashSet<String>(Collections.singleton(userChannel));
                for (JSONObject subscription : where("subscriptions", "snippet.channelId", userChannel))
                    followed.add(subscription.getJSONObject("snippet").getJSONObject("resourceId").getString("channelId"));
                items = new ArrayList<JSONObject>();
                for (JSONObject activity : all("activities"))
                    if (followed.contains(activity.getJSONObject("snippet").getString("channelId")))
                        items.add(activity);
            } else {
                items = where("activities", "snippet.channelId", userFilter ? userChannel : required(params, "channelId"));
            }
            sort(items, "snippet.publishedAt", true);
        } else if (resource.equals("videoCategories")) {
            items = params.containsKey("id") ? byId("videoCategories", params.get("id")) : all("videoCategories");
        } else {
            throw new ApiError(404, "notFound", "Not Found");
        }
        return page(resource, items, params);
    }

    private List<JSONObject> search(Map<String, String> params) throws ApiError {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String type = params.containsKey("type") ? params.get("type") : "video,channel";
        String[] words = params.containsKey("q") ? params.get("q").toLowerCase().split("\\s+") : new String[0];
        String channelId = params.get("channelId");
        for (String kind : new String[] {"channel", "video"}) {
            if (!type.contains(kind) || (kind.equals("channel") && channelId != null))
                continue;
            for (JSONObject resource : all(kind + "s")) {
                JSONObject snippet = resource.getJSONObject("snippet");
                // Matching is plain substring search: every word of q must appear in the
                // lowercased title plus description, and there is no ranking as YouTube does.
                String text = (snippet.optString("title") + " " + snippet.optString("description")).toLowerCase();
                boolean matches = channelId == null || channelId.equals(snippet.optString("channelId"));
                for (String word : words)
                    matches &= text.contains(word);
                if (matches)
                    found.add(searchResult(kind, resource));
            }
        }
        // The default relevance order does no ranking. It keeps the data file's order, with all
        // matching channels before all videos.
        String order = params.containsKey("order") ? params.get("order") : "relevance";
        if (order.equals("date"))
            sort(found, "snippet.publishedAt", true);
        else if (order.equals("title"))
            sort(found, "snippet.title", false);
        else if (order.equals("viewCount") || order.equals("rating"))
            sort(found, order.equals("rating") ? "likeCount" : "viewCount", true);
        else if (!order.equals("relevance"))
            throw new ApiError(400, "invalidSearchFilter", "Invalid value for order: " + order);
        for (JSONObject result : found) {
            result.remove("viewCount");
            result.remove("likeCount");
        }
        return found;
    }

    private JSONObject searchResult(String kind, JSONObject resource) {
        JSONObject snippet = resource.getJSONObject("snippet");
        String channelId = kind.equals("channel") ? resource.getString("id") : snippet.getString("channelId");
        JSONObject statistics = resource.getJSONObject("statistics");
        return new JSONObject().put("kind", "youtube#searchResult")
                .put("id", new JSONObject().put("kind", "youtube#" + kind).put(kind + "Id", resource.getString("id")))
                .put("snippet", new JSONObject().put("publishedAt", snippet.getString("publishedAt")).put("channelId", channelId)
                        .put("title", snippet.getString("title")).put("description", snippet.optString("description"))
                        .put("channelTitle", kind.equals("channel") ? snippet.getString("title") : snippet.optString("channelTitle"))
                        .put("liveBroadcastContent", "none"))
                .put("viewCount", statistics.optLong("viewCount")).put("likeCount", statistics.optLong("likeCount"));
    }

    /** The resources of one list in the data file, copied so a response can be cut down. */
    private List<JSONObject> all(String list) {
        JSONArray array = data.getJSONArray(list);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++)
            items.add(new JSONObject(array.getJSONObject(i).toString()));
        return items;
    }

    /** In the order of the ids asked for; unknown ids are left out. At most 50 ids. */
    private List<JSONObject> byId(String list, String ids) throws ApiError {
        List<String> wanted = Arrays.asList(ids.split(","));
        if (wanted.size() > 50)
            throw new ApiError(400, "invalidFilters", "The request specifies more than 50 ids.");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (String id : wanted)
            for (JSONObject resource : all(list))
                if (resource.getString("id").equals(id.trim()))
                    items.add(resource);
        return items;
    }

    /** The resources whose field (a dotted path) equals value; all of them when value is null. */
    private List<JSONObject> where(String list, String field, String value) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject resource : all(list))
            if (value == null || value.equals(String.valueOf(resource.optQuery("/" + field.replace('.', '/')))))
                items.add(resource);
        return items;
    }

    private static void sort(List<JSONObject> items, final String field, boolean descending) {
        Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                String x = String.valueOf(a.optQuery("/" + field.replace('.', '/')));
                String y = String.valueOf(b.optQuery("/" + field.replace('.', '/')));
                if (x.matches("\\d+") && y.matches("\\d+"))
                    return Long.compare(Long.parseLong(x), Long.parseLong(y));
                return x.compareToIgnoreCase(y);
            }
        };
        Collections.sort(items, descending ? Collections.reverseOrder(comparator) : comparator);
    }

    private static String required(Map<String, String> params, String name) throws ApiError {
        if (!params.containsKey(name))
            throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected: " + name);
        return params.get(name);
    }

    /**
     * One page of items with only the parts asked for; pageToken is the offset of the page. A list
     * by id, of categories or of channel sections comes whole.
     */
    private static JSONObject page(String resource, List<JSONObject> items, Map<String, String> params) throws ApiError {
        boolean whole = params.containsKey("id") || resource.equals("videoCategories") || resource.equals("channelSections");
        int maxResults = whole ? Math.max(items.size(), 1) : params.containsKey("maxResults") ? Integer.parseInt(params.get("maxResults")) : 5;
        if (maxResults < 0 || maxResults > 50)
            throw new ApiError(400, "invalidParameter", "Invalid value '" + maxResults + "'. Values must be within the range: [0, 50]");
        int offset = 0;
        if (params.containsKey("pageToken")) {
            try {
                offset = Integer.parseInt(params.get("pageToken").substring(2));
            } catch (RuntimeException e) {
                throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
            }
        }
        Set<String> parts = new HashSet<String>(Arrays.asList(String.valueOf(params.get("part")).split(",")));
        JSONArray pageItems = new JSONArray();
        for (JSONObject item : items.subList(Math.min(offset, items.size()), Math.min(offset + maxResults, items.size()))) {
            if (!resource.equals("search"))
                for (String name : new ArrayList<String>(item.keySet()))
                    if (!name.equals("kind") && !name.equals("id") && !parts.contains(name))
                        item.remove(name);
            item.put("etag", etag(item.toString()));
            pageItems.put(item);
        }
        String kind = resource.equals("search") ? "searchList" : resource.substring(0, resource.length() - (resource.endsWith("ies") ? 3 : 1))
                + (resource.endsWith("ies") ? "y" : "") + "List";
        JSONObject response = new JSONObject().put("kind", "youtube#" + kind + "Response")
                .put("pageInfo", new JSONObject().put("totalResults", items.size()).put("resultsPerPage", maxResults))
                .put("items", pageItems);
        if (offset + maxResults < items.size())
            response.put("nextPageToken", "CA" + (offset + maxResults));
        if (offset > 0)
            response.put("prevPageToken", "CA" + Math.max(0, offset - maxResults));
        return response.put("etag", etag(response.toString()));
    }

    private static String etag(String content) {
        return "\"" + Integer.toHexString(content.hashCode()) + "\"";
    }

    private static String join(JSONArray ids) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < ids.length(); i++)
            list.add(ids.getString(i));
        return String.join(",", list);
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
