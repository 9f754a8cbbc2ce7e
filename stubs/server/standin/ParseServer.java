/*
 * Stand-in for the hosted Parse server and the app's cloud code, as far as the Parse Android SDK 1.13.1 reaches it
 * from this app (server address: parse_server_url in settings.xml, paths under /parse/). It serves: queries
 * (classes/NAME, by GET or by POST with _method=GET: where with equality, array contains and $or, order, skip,
 * limit, count), get/update/delete of classes/NAME/ID, create with the field operations Increment, Add, AddUnique,
 * Remove and Delete (an _Installation is saved again under its installationId), files (POST files/NAME, GET of the
 * url it answers), analytics events (events/NAME, kept as _Event objects) and the cloud functions sendPushToAdmin,
 * sendPushToPackage, sendPushToPackageUser, sendPushToAppUser (answer: how many installations the push reaches) and
 * countPushToAppUser (answer: today's messages to the package's users, or minus the quota when it is used up).
 * Objects live in memory. Pushes are not delivered: each send is recorded as a PushInfo object (its "data" is the push
 * data a device would get), and a message to an app's user also as a PushInfo4App object.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ParseServer {
    static final String PREFIX = "/parse/";
    /** Messages a day that a maker may send to his app's users (countPushToAppUser), without and with a market app. */
    static final int APP_USER_QUOTA = 100;
    static final int APP_USER_QUOTA_MARKET = 1000;

    private static final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static long lastTime;
    private static int port = StandIns.PARSE_PORT;

    private ParseServer() {
    }

    /** A Parse error reply: HTTP status, Parse error code and message. */
    private static final class Fail extends Exception {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, ParseServer::exchange);
        server.start();
        ParseServer.port = port;
        return server;
    }

    private static void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        byte[] in = ex.getRequestBody().readAllBytes();
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            if (path.startsWith("files/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                if ("POST".equals(ex.getRequestMethod())) {
                    out = saveFile(name, in, ex.getRequestHeaders().getFirst("Host")).toString().getBytes(StandardCharsets.UTF_8);
                    status = 201;
                } else {
                    synchronized (ParseServer.class) {
                        out = files.get(name);
                    }
                    if (out == null) {
                        throw new Fail(404, 101, "file not found: " + name);
                    }
                    type = "application/octet-stream";
                }
            } else {
                JSONObject body = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8));
                String query = ex.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    body.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String method = body.has("_method") ? (String) body.remove("_method") : ex.getRequestMethod();
                out = handle(method, path, body, ex.getRequestHeaders().getFirst("X-Parse-Installation-Id"))
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = ("{\"code\":" + f.code + ",\"error\":" + JSONObject.quote(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = ("{\"code\":107,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static synchronized JSONObject saveFile(String name, byte[] data, String host) throws JSONException {
        String stored = newId() + "_" + name;
        files.put(stored, data);
        return new JSONObject().put("name", stored).put("url", "http://" + host + PREFIX + "files/" + stored);
    }

    private static synchronized JSONObject handle(String method, String path, JSONObject body, String installationId)
            throws Fail, JSONException {
        String[] p = path.split("/");
        if ("classes".equals(p[0]) && p.length == 2) {
            return "GET".equals(method) ? query(p[1], body) : create(p[1], body);
        }
        if ("classes".equals(p[0]) && p.length == 3) {
            JSONObject o = objects(p[1]).get(p[2]);
            if (o == null) {
                throw new Fail(404, 101, "object not found for " + method);
            }
            if ("DELETE".equals(method)) {
                objects(p[1]).remove(p[2]);
                return new JSONObject();
            }
            return "PUT".equals(method) ? update(o, body) : o;
        }
        if ("events".equals(p[0]) && p.length == 2) {
            return create("_Event", body.put("event", p[1]));
        }
        if ("functions".equals(p[0]) && p.length == 2) {
            return new JSONObject().put("result", function(p[1], body, installationId));
        }
        throw new Fail(404, 119, "no such path: " + method + " " + path);
    }

    private static Map<String, JSONObject> objects(String className) {
        return classes.computeIfAbsent(className, k -> new LinkedHashMap<>());
    }

    private static JSONObject create(String className, JSONObject body) throws JSONException {
        if ("_Installation".equals(className)) {
            JSONObject old = installation(body.optString("installationId"));
            if (old != null) {
                return update(old, body);
            }
        }
        String id = newId();
        JSONObject o = new JSONObject().put("objectId", id).put("createdAt", now());
        objects(className).put(id, o);
        return update(o, body);
    }

    /** Applies the fields and field operations of a save and answers as the server does. */
    private static JSONObject update(JSONObject o, JSONObject body) throws JSONException {
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = body.get(key);
            String op = value instanceof JSONObject ? ((JSONObject) value).optString("__op") : "";
            JSONArray items = op.isEmpty() ? null : ((JSONObject) value).optJSONArray("objects");
            JSONArray list = o.optJSONArray(key) == null ? new JSONArray() : o.getJSONArray(key);
            switch (op) {
                case "":
                    o.put(key, value);
                    break;
                case "Increment":
                    double sum = o.optDouble(key, 0) + ((JSONObject) value).getDouble("amount");
                    o.put(key, sum == Math.rint(sum) ? (Object) (long) sum : (Object) sum);
                    break;
                case "Delete":
                    o.remove(key);
                    break;
                case "Add":
                case "AddUnique":
                    for (int i = 0; i < items.length(); i++) {
                        if ("Add".equals(op) || !contains(list, items.get(i))) {
                            list.put(items.get(i));
                        }
                    }
                    o.put(key, list);
                    break;
                case "Remove":
                    JSONArray kept = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        if (!contains(items, list.get(i))) {
                            kept.put(list.get(i));
                        }
                    }
                    o.put(key, kept);
                    break;
                default:
                    throw new JSONException("unsupported operation " + op);
            }
        }
        o.put("updatedAt", now());
        return new JSONObject().put("objectId", o.get("objectId")).put("createdAt", o.get("createdAt"))
                .put("updatedAt", o.get("updatedAt"));
    }

    private static JSONObject query(String className, JSONObject params) throws JSONException {
        List<JSONObject> found = select(className, new JSONObject(params.optString("where", "{}")));
        String[] order = params.optString("order").split(",");
        found.sort((a, b) -> {
            for (String key : order) {
                int c = key.startsWith("-") ? compare(b.opt(key.substring(1)), a.opt(key.substring(1))) : compare(a.opt(key), b.opt(key));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        int skip = params.optInt("skip");
        int limit = params.optInt("limit", 100);
        JSONArray results = new JSONArray();
        for (int i = skip; i < found.size() && i - skip < limit; i++) {
            results.put(found.get(i));
        }
        JSONObject reply = new JSONObject().put("results", results);
        return params.optInt("count") == 1 ? reply.put("count", found.size()) : reply;
    }

    private static List<JSONObject> select(String className, JSONObject where) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : objects(className).values()) {
            if (matches(o, where)) {
                found.add(o);
            }
        }
        return found;
    }

    private static boolean matches(JSONObject o, JSONObject where) throws JSONException {
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if ("$or".equals(key)) {
                JSONArray any = where.getJSONArray(key);
                boolean hit = false;
                for (int i = 0; i < any.length() && !hit; i++) {
                    hit = matches(o, any.getJSONObject(i));
                }
                if (!hit) {
                    return false;
                }
            } else if (o.opt(key) instanceof JSONArray ? !contains(o.getJSONArray(key), where.get(key)) : !same(o.opt(key), where.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(JSONArray list, Object value) {
        for (int i = 0; i < list.length(); i++) {
            if (same(list.opt(i), value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        return a != null && compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return text(a).compareTo(text(b));
    }

    /** Dates ({"__type":"Date","iso":...}) compare by their ISO text, like createdAt and updatedAt. */
    private static String text(Object v) {
        return v instanceof JSONObject ? ((JSONObject) v).optString("iso", v.toString()) : v == null ? "" : v.toString();
    }

    private static JSONObject installation(String installationId) {
        for (JSONObject o : objects("_Installation").values()) {
            if (o.optString("installationId").equals(installationId)) {
                return o;
            }
        }
        return null;
    }

    /** The cloud functions; the result is a string, as the app's callbacks (FunctionCallback<String>) take it. */
    private static String function(String name, JSONObject params, String installationId) throws Fail, JSONException {
        String packageName = params.optString("packageName");
        JSONObject reach = new JSONObject();
        switch (name) {
            case "sendPushToAdmin":
                reach.put("channels", "Admin");
                break;
            case "sendPushToPackage":
                reach.put("appIdentifier", packageName);
                break;
            case "sendPushToPackageUser":
            case "sendPushToAppUser":
                reach.put("appIdentifier", packageName).put("userId", params.optString("userid"));
                break;
            case "countPushToAppUser":
                int quota = "Y".equals(params.optString("useMarket")) ? APP_USER_QUOTA_MARKET : APP_USER_QUOTA;
                int sent = select("PushInfo4App", new JSONObject().put("packageName", packageName)
                        .put("sendDate", params.optString("sendDate"))).size();
                return String.valueOf(sent < quota ? sent : -quota);
            default:
                throw new Fail(400, 141, "Invalid function: " + name);
        }
        int reached = select("_Installation", reach).size();
        if ("sendPushToAppUser".equals(name) && reached > 0) {
            JSONObject sender = installation(installationId);
            String senderId = sender == null ? "" : sender.optString("userId");
            create("PushInfo4App", new JSONObject().put("packageName", packageName).put("sendDate", params.optString("sendDate"))
                    .put("send_user_id", senderId).put("send_user_nick", senderId)
                    .put("receive_user_id", params.optString("userid")).put("receive_user_nick", params.optString("usernick"))
                    .put("send_contents", params.optString("message")).put("read_dttm", ""));
        }
        String id = create("PushInfo", new JSONObject(params.toString()).put("function", name).put("target", reach)
                .put("sentNo", reached).put("receivedNo", 0)).getString("objectId");
        // the push data a device would get (read by the app's PushReceiver)
        objects("PushInfo").get(id).put("data", new JSONObject().put("alert", params.optString("message"))
                .put("objectId", id).put("packageName", packageName));
        return String.valueOf(reached);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Strictly increasing times, so that ordering by createdAt or updatedAt is the order of the saves. */
    private static String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastTime));
    }

    /** For tests: stores an object of the class (fields as the SDK sends them) through the running server; returns its objectId. */
    public static String put(String className, JSONObject fields) throws IOException, JSONException {
        return ((JSONObject) call("POST", "classes/" + className, fields.toString().getBytes(StandardCharsets.UTF_8))).getString("objectId");
    }

    /** For tests: stores a file; returns the File value ({"__type":"File","name","url"}) to put into an object. */
    public static JSONObject putFile(String name, byte[] data) throws IOException, JSONException {
        return ((JSONObject) call("POST", "files/" + name, data)).put("__type", "File");
    }

    /** For tests: every stored object of the class (an _Event has its name in "event"), in the order saved. */
    public static JSONArray find(String className) throws IOException, JSONException {
        return ((JSONObject) call("GET", "classes/" + className + "?limit=" + Integer.MAX_VALUE, null)).getJSONArray("results");
    }

    /** Over HTTP, so that a test in another class loader than the running server's reaches the same objects. */
    private static Object call(String method, String path, byte[] data) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + PREFIX + path).openConnection();
        c.setRequestMethod(method);
        if (data != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(data);
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
        }
    }
}
