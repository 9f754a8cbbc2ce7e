/*
 * Stand-in for the app's own build/app server (server_url_1..3 in res/values/settings.xml): answers every ".ax"
 * request the app makes from what it has stored - users and sessions, each user's apps as transAppInfo2 and the
 * upload steps send them, builds, the public gallery and best apps, Q&A, ads, in-app orders and market requests -
 * and serves the stored files (APKs, images) and the /UI pages over GET. The build server is not here: a build
 * packs the app's stored data and files into a zip under /app_build/work/<user>/<app>/ in place of the APK.
 * The state is kept in plain JDK collections under one system property, so every class loader (Robolectric
 * sandbox) that loads this class reads and seeds the same state as the one running server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer {
    private static final String KEY = "standin.AppServer.state";
    private static final String WORK = "/app_build/work";
    private static final String STAMP = "yyyyMMddHHmmss";
    /** The service's admin mailbox: UserQuestion files questions to it and shows answers from it by this id. */
    private static final String ADMIN_ID = "admin@service.example";
    private static final String APP_FIELDS = "APP_NAME,APP_ENG_NAME,APP_STATUS,MAKER_NAME,MAKER_EMAIL,MAKER_TEL,MAKER_DESC,"
            + "MAKER_WEBSITE,MARKET_CLASS,HOME_URL,APP_DEPLOYMENT";
    private static final String LIST_KEYS = "APP_SRNO,APP_NAME,APP_ENG_NAME,APP_CREATE_DATE,APP_ICON,APP_VERSION,APP_PAY1,"
            + "APP_PAY2,APP_PAY3,APP_PAY4,APP_PAY5,APP_PAY6,APP_LOCATION,APP_SHAREABLE_URL,APP_DEPLOYMENT,APPLICATION_KEY,"
            + "BAASIO_ID,APP_PARSE_ID,MAKER_DESC";
    private static final String PUBLIC_KEYS = "APP_SRNO,APP_NAME,APP_ENG_NAME,APP_CREATE_DATE,APP_ICON,MAKER_NAME,"
            + "APP_LOCATION,APP_SHAREABLE_URL,USER_SRNO,APP_PARSE_ID,APP_DOWNLOAD_NO";
    private static final String EXPORT_APP = "APP_SRNO,APP_NAME,APP_ENG_NAME,APP_ICON,APP_STATUS,APP_CREATE_DATE,"
            + "APP_DOWNLOAD_NO,USER_SRNO,MAKER_NAME,MAKER_EMAIL,MAKER_TEL,MAKER_DESC,MAKER_WEBSITE,APP_LOCATION,"
            + "APP_SHAREABLE_URL,APP_DEPLOYMENT,MARKET_CLASS,HOME_URL";
    /** The tables transAppInfo2 sends and exportAppInfo returns, with the row keys the restore reads. */
    private static final Map<String, String> TABLES = Map.of(
            "app_setup", "SETUP_SRNO,SETUP_NAME,SETUP_VALUE,APP_SRNO,USER_SRNO",
            "use_contents", "CONTENTS_SRNO,APP_SRNO,USER_SRNO",
            "contents_setup", "SETUP_SRNO,SETUP_NAME,SETUP_VALUE,CONTENTS_SRNO,APP_SRNO,USER_SRNO,SETUP_ORDER,SETUP_DEGREE",
            "pages", "PAGES_SRNO,PAGES_NAME,PAGES_FILENAME,APP_SRNO,USER_SRNO",
            "paragraph", "PARA_SRNO,PARA_TYPE,PARA_ORDER,PAGES_SRNO,APP_SRNO,USER_SRNO",
            "para_setup", "SETUP_SRNO,SETUP_TYPE,SETUP_NAME,PARA_SRNO,PAGES_SRNO,APP_SRNO,USER_SRNO,SETUP_VALUE,SETUP_ORDER");
    private static final String MSG_KEYS = "SEND_USER_ID,RECEIVE_USER_ID,SEND_DTTM_INFO,READ_DTTM,SEND_CONTENTS,NOTI_SRNO";
    private static final String AD_KEYS = "ADINFO_SRNO,ADINFO_TITLE,ADINFO_DESC,ADINFO_START_DATE,ADINFO_END_DATE,"
            + "ADINFO_UPDATE_DATE,ADINFO_LOGO,ADINFO_LINK,ADINFO_ETC";
    /** Days of market registration each item buys (asp_reg_30, _90, _180); the other items are one-off. */
    private static final Map<String, Integer> MARKET_DAYS = Map.of("am_wa_04", 30, "am_wa_05", 90, "am_wa_06", 180);
    /** The items counted into APP_PAY1..6 of listApp; APP_PAY4 is the end of the market registration instead. */
    private static final String[] PAY_ITEMS = {"am_wa_01", "am_wa_02", "am_wa_03", null, "am_wa_12", "am_wa_13"};

    private AppServer() {
    }

    public static HttpServer start(int port) throws IOException {
        // The JDK's built-in HttpServer serves plain HTTP on the loopback address only, so just
        // this machine can reach it; nothing here speaks HTTPS.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AppServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AppServer");
            t.setDaemon(true);
            return t;
        }));
        st();
        server.start();
        return server;
    }

    // ---- seeding and inspection for tests (no reply is canned: these only change or read the stored state) ----

    /** Forgets everything and puts back the stand-in's initial data: a small catalogue of deployed apps. */
    public static void reset() {
        synchronized (lock()) {
            st().keySet().removeIf(k -> !"lock".equals(k));
            String[][] catalogue = {{"Cafe Menu", "com.standin.cafemenu", "Y", "12"}, {"Travel Notes", "com.standin.travelnotes", "Y", "5"},
                    {"Recipe Book", "com.standin.recipebook", "N", "8"}, {"Photo Diary", "com.standin.photodiary", "N", "0"}};
            for (int i = 0; i < catalogue.length; i++) {
                Map<String, Object> a = find("apps", "APP_SRNO", addDeployedApp(catalogue[i][0], catalogue[i][1], "Y".equals(catalogue[i][2])));
                a.put("APP_DOWNLOAD_NO", Long.parseLong(catalogue[i][3]));
                a.put("APP_CREATE_DATE", stamp(-(catalogue.length - i)));
            }
        }
    }

    /** Adds a user as saveUsers would (the password in plain text, stored as its MD5 hex); returns user_srno. */
    public static long addUser(String id, String passwd, boolean isAdmin) {
        synchronized (lock()) {
            return (Long) newUser(id, md5(passwd), isAdmin ? "Y" : "N").get("USER_SRNO");
        }
    }

    /** Adds a built and published app of the stand-in's catalogue to the gallery (best when asked); returns app_srno. */
    public static long addDeployedApp(String name, String engName, boolean best) {
        synchronized (lock()) {
            long srno = next("app");
            Map<String, Object> a = newApp(srno, 0L, null);
            a.putAll(rec("APP_NAME", name, "APP_ENG_NAME", engName, "APP_STATUS", "complete", "APP_CREATE_DATE", stamp(0),
                    "MAKER_NAME", "Stand-in catalogue", "MAKER_DESC", name, "APP_DEPLOYMENT", "Y", "BEST", best ? "Y" : "N"));
            String icon = "/upload/app/" + srno + "/icon_" + safe(engName) + ".png";
            files().put(icon, png(0x3366CC + (int) srno * 0x2F1B07));
            a.put("APP_ICON", icon);
            try {
                String[] built = build(a);
                publish(a, built[2], built[1]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return srno;
        }
    }

    /** Adds an ad running from now for 30 days, with a generated logo; returns adinfo_srno. */
    public static long addAd(String title, String link) {
        synchronized (lock()) {
            long srno = next("ad");
            String logo = "/upload/ad/" + srno + ".png";
            files().put(logo, png(0xCC6633 + (int) srno * 0x10203));
            Calendar end = Calendar.getInstance();
            end.add(Calendar.DATE, 30);
            rows("ads").add(rec("ADINFO_SRNO", srno, "ADINFO_TITLE", title, "ADINFO_DESC", title, "ADINFO_START_DATE",
                    fmt("yyyyMMddHH", Calendar.getInstance()), "ADINFO_END_DATE", fmt("yyyyMMddHH", end),
                    "ADINFO_UPDATE_DATE", stamp(0), "ADINFO_LOGO", logo, "ADINFO_LINK", link, "ADINFO_ETC", ""));
            return srno;
        }
    }

    /** Requests carrying an older app_version are then refused with EXC00209 (update needed); null lifts it. */
    public static void setMinAppVersion(String version) {
        synchronized (lock()) {
            st().put("min_version", version);
        }
    }

    /** The user's logins are then refused with EXC00212 (account stopped). */
    public static void stopUser(String id) {
        synchronized (lock()) {
            find("users", "USER_ID", id).put("STOPPED", "Y");
        }
    }

    /** Keeps a deployed app's APK on Parse too: parseId names the Web2app object holding it as apkFile (APP_PARSE_ID). */
    public static void setParseId(long appSrno, String parseId) {
        synchronized (lock()) {
            find("apps", "APP_SRNO", appSrno).put("APP_PARSE_ID", parseId);
        }
    }

    /** The paths requested so far (POST and GET), oldest first. */
    public static List<String> requests() {
        synchronized (lock()) {
            return new ArrayList<>(AppServer.<List<String>>get("requests", false));
        }
    }

    /** The text parameters of the last POST to path, or null. */
    public static Map<String, String> lastParams(String path) {
        synchronized (lock()) {
            Object p = map("params").get(path);
            return p == null ? null : new LinkedHashMap<>(AppServer.<Map<String, String>>cast(p));
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, Object[]> files = new HashMap<>();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
            if (ct.startsWith("multipart/form-data") && b.find()) {
                multipart(body, b.group(1), p, files);
            } else {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            synchronized (lock()) {
                AppServer.<List<String>>get("requests", false).add(path);
                if ("GET".equals(ex.getRequestMethod())) {
                    Object[] r = serve(path);
                    status = (Integer) r[0];
                    type = (String) r[1];
                    out = (byte[]) r[2];
                } else {
                    map("params").put(path, new LinkedHashMap<>(p));
                    out = post(ex, path, p, files).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + ",\"errorCode\":\"EXC00500\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object[] serve(String path) {
        // The terms and privacy pages are fixed texts of three short paragraphs built in code; any
        // other GET is served only from stored files, else 404.
        if ("/UI/use_agree.html".equals(path)) {
            return new Object[] {200, "text/html; charset=UTF-8", html("서비스 이용약관",
                    "제1조 (목적) 이 약관은 회원이 앱 만들기 서비스를 이용하는 조건과 절차를 정합니다.",
                    "제2조 (회원가입) 이용자는 이메일과 비밀번호를 등록하여 회원이 되며, 언제든지 탈퇴할 수 있습니다.",
                    "제3조 (앱의 빌드와 공개) 회원이 만든 앱은 회원이 요청할 때 빌드되며, 공개를 선택한 앱만 갤러리에 표시됩니다.")};
        }
        if ("/UI/person.html".equals(path)) {
            return new Object[] {200, "text/html; charset=UTF-8", html("개인정보 취급방침",
                    "수집 항목: 이메일(아이디), 비밀번호(암호화 저장), 기기 식별자.",
                    "이용 목적: 회원 식별, 앱 빌드와 복원, 문의 답변.",
                    "보유 기간: 회원 탈퇴 시 지체 없이 파기합니다.")};
        }
        byte[] f = (byte[]) files().get(path);
        if (f == null) {
            return new Object[] {404, "text/plain; charset=UTF-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8)};
        }
        return new Object[] {200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : sniff(f, path), f};
    }

    private static JSONObject post(HttpExchange ex, String path, Map<String, String> p, Map<String, Object[]> f) throws Exception {
        try {
            String min = (String) st().get("min_version");
            if (min != null && p.containsKey("app_version") && older(p.get("app_version"), min)) {
                throw new Fail("EXC00209", "Please update the app to version " + min + " or later.");
            }
            switch (path) {
                // ---- account ----
                case "/app/saveUsers.ax": {
                    need(p, "user_id", "user_passwd");
                    if (find("users", "USER_ID", p.get("user_id")) != null) {
                        throw new Fail("EXC00102", "This ID is already joined: " + p.get("user_id"));
                    }
                    Map<String, Object> u = newUser(p.get("user_id"), p.get("user_passwd"), "N");
                    u.put("USER_UUID", p.get("user_uuid"));
                    return session(ex, u).put("LOGIN", "OK");
                }
                case "/app/login.ax": {
                    Map<String, Object> u = find("users", "USER_ID", p.get("user_id"));
                    if (u == null || !same(u.get("PASSWD"), p.get("user_passwd"))) {
                        throw new Fail("EXC00202", "Wrong ID or password.");
                    }
                    if ("Y".equals(u.get("STOPPED"))) {
                        throw new Fail("EXC00212", "This account is stopped.");
                    }
                    return session(ex, u);
                }
                case "/app/loginFacebook.ax": {
                    need(p, "facebook_id", "facebook_token");
                    Map<String, Object> u = find("users", "FACEBOOK_ID", p.get("facebook_id"));
                    if (u == null) {
                        u = find("users", "USER_ID", p.get("user_id"));
                    }
                    if (u == null) {
                        u = newUser(blank(p.get("user_id")) ? p.get("facebook_id") : p.get("user_id"), null, "N");
                        u.put("USER_UUID", p.get("user_uuid"));
                    }
                    u.put("FACEBOOK_ID", p.get("facebook_id"));
                    return session(ex, u);
                }
                case "/app/changePasswd.ax": {
                    Map<String, Object> u = login(ex, p);
                    if (!same(u.get("PASSWD"), p.get("current_passwd"))) {
                        throw new Fail("EXC00203", "The current password is wrong.");
                    }
                    need(p, "user_passwd");
                    u.put("PASSWD", p.get("user_passwd"));
                    return ok();
                }
                case "/app/changePasswdFacebook.ax": {
                    Map<String, Object> u = login(ex, p);
                    if (!String.valueOf(p.get("facebook_id")).equals(u.get("FACEBOOK_ID"))) {
                        throw new Fail("EXC00204", "This Facebook account is not the user's.");
                    }
                    need(p, "user_passwd");
                    u.put("PASSWD", p.get("user_passwd"));
                    return ok();
                }
                case "/app/logout.ax":
                    map("sessions").remove(String.valueOf(cookie(ex)));
                    return ok();
                case "/user/dropoutUser.ax": {
                    Map<String, Object> u = login(ex, p);
                    rows("users").remove(u);
                    map("sessions").values().removeIf(s -> s.equals(u.get("USER_SRNO")));
                    for (Map<String, Object> a : new ArrayList<>(rows("apps"))) {
                        if (owns(u, a)) {
                            drop(a);
                        }
                    }
                    return ok();
                }
                // ---- the user's apps, uploads, build and restore ----
                case "/app/listApp.ax": {
                    Map<String, Object> u = login(ex, p);
                    JSONArray rs = new JSONArray();
                    for (Map<String, Object> a : rows("apps")) {
                        if (owns(u, a) && inClass(a, p)) {
                            rs.put(pick(view(ex, a), LIST_KEYS));
                        }
                    }
                    return ok().put("report", rs);
                }
                case "/app/deleteAppApk.ax":
                    drop(myApp(ex, p));
                    return ok();
                case "/app/transAppInfo2.ax":
                    return saveApp(login(ex, p), p);
                case "/app/saveAppIcon.ax": {
                    Map<String, Object> a = myApp(ex, p);
                    String sp = store(a, f, "icon");
                    if (sp != null) {
                        a.put("APP_ICON", sp);
                    }
                    return ok().put("app_icon", a.get("APP_ICON") == null ? "" : a.get("APP_ICON"));
                }
                case "/app/saveAppSetup.ax": {
                    Map<String, Object> a = myApp(ex, p);
                    setValue(row(a, "app_setup", "SETUP_NAME", p.get("setup_name")), store(a, f, p.get("setup_name")), false);
                    return ok();
                }
                case "/app/saveContentsSetupFile.ax": {
                    Map<String, Object> a = myApp(ex, p);
                    setValue(row(a, "contents_setup", "SETUP_SRNO", p.get("setup_srno"), "CONTENTS_SRNO", p.get("contents_srno")),
                            store(a, f, "menu" + p.get("setup_srno")), true);
                    return ok();
                }
                case "/app/saveParaSetupFile.ax": {
                    Map<String, Object> a = myApp(ex, p);
                    setValue(row(a, "para_setup", "SETUP_SRNO", p.get("setup_srno"), "PARA_SRNO", p.get("para_srno"), "PAGES_SRNO",
                            p.get("pages_srno")), store(a, f, "para" + p.get("pages_srno") + "_" + p.get("para_srno") + "_" + p.get("setup_srno")), false);
                    return ok();
                }
                case "/app/makeBuild_web2app.ax":
                case "/app/makeReBuild_web2app.ax": {
                    String[] built = build(myApp(ex, p));
                    return ok().put("path", built[0]).put("apk_date", built[1]).put("file_name", built[2]).put("previous_file", built[3]);
                }
                case "/app/sendInfoParse.ax": {
                    Map<String, Object> a = app(p.get("app_srno"));
                    Map<String, Object> u = user(ex, p);
                    if (!(u != null && owns(u, a)) && !String.valueOf(a.get("USER_SRNO")).equals(p.get("user_srno"))) {
                        throw new Fail("EXC00302", "This app belongs to another user.");
                    }
                    // No Parse object is created or updated here: the call only makes the named
                    // build the app's published file under /app_build/work.
                    String loc = publish(a, p.get("file_name"), p.get("apk_date"));
                    return ok().put("path", WORK + loc).put("app_location", loc).put("app_shareable_url", abs(ex, WORK + loc));
                }
                case "/app/exportAppInfo.ax":
                    return export(ex, myApp(ex, p), ok());
                // ---- public gallery ----
                case "/app/listDeployedApp.ax": {
                    String kw = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
                    Map<String, Object> u = user(ex, p);
                    boolean seesBanned = u != null && "Y".equals(u.get("IS_ADMIN"));
                    List<Map<String, Object>> l = new ArrayList<>();
                    for (Map<String, Object> a : rows("apps")) {
                        String text = (a.get("APP_NAME") + " " + a.get("APP_ENG_NAME") + " " + a.get("MAKER_NAME")).toLowerCase(Locale.ROOT);
                        if ("Y".equals(a.get("APP_DEPLOYMENT")) && (seesBanned || !"Y".equals(a.get("BANNED"))) && inClass(a, p) && text.contains(kw)) {
                            l.add(a);
                        }
                    }
                    l.sort(order("DOWNLOAD".equals(p.get("sort_cd"))));
                    JSONArray rs = new JSONArray();
                    for (Map<String, Object> a : page(l, p, 30)) {
                        rs.put(pick(view(ex, a), PUBLIC_KEYS).put("TOTAL_CNT", l.size()));
                    }
                    // Parse is always reported as unused, with empty db_info and parse_info.
                    return ok().put("parse_use", "FALSE").put("db_info", "").put("parse_info", "").put("report", rs);
                }
                case "/app/listBestApp.ax": {
                    List<Map<String, Object>> l = new ArrayList<>();
                    for (Map<String, Object> a : rows("apps")) {
                        if ("Y".equals(a.get("APP_DEPLOYMENT")) && "Y".equals(a.get("BEST")) && !"Y".equals(a.get("BANNED")) && inClass(a, p)) {
                            l.add(a);
                        }
                    }
                    l.sort(order(true));
                    JSONArray rs = new JSONArray();
                    for (Map<String, Object> a : l) {
                        rs.put(pick(view(ex, a), PUBLIC_KEYS));
                    }
                    return ok().put("report", rs);
                }
                case "/app/SetAdminDeployed.ax": {
                    // The administrator's deployment ban (the gallery asks "배포금지 설정을 변경 할까요?"), on and off.
                    admin(ex, p);
                    Map<String, Object> a = app(p.get("app_srno"));
                    a.put("BANNED", "Y".equals(a.get("BANNED")) ? "N" : "Y");
                    return ok();
                }
                case "/app/AddDownloadCount.ax": {
                    Map<String, Object> a = app(p.get("app_srno"));
                    a.put("APP_DOWNLOAD_NO", (Long) a.get("APP_DOWNLOAD_NO") + 1);
                    return ok();
                }
                // ---- Q&A ----
                case "/app/saveUserMessage.ax": {
                    Map<String, Object> u = login(ex, p);
                    message(String.valueOf(u.get("USER_ID")), ADMIN_ID, p);
                    return thread(p, String.valueOf(u.get("USER_ID")), u);
                }
                case "/app/saveAdminUserMessage.ax": {
                    Map<String, Object> u = admin(ex, p);
                    need(p, "receive_user_id");
                    message(ADMIN_ID, p.get("receive_user_id"), p);
                    return thread(p, p.get("receive_user_id"), u);
                }
                case "/app/listAdminUserMessage.ax":
                    return thread(p, null, admin(ex, p));
                case "/app/listUserMessage.ax": {
                    Map<String, Object> u = login(ex, p);
                    String id = blank(p.get("send_user_id")) ? String.valueOf(u.get("USER_ID")) : p.get("send_user_id");
                    if (!id.equals(u.get("USER_ID")) && !"Y".equals(u.get("IS_ADMIN"))) {
                        throw new Fail("EXC00401", "Only the administrator reads other users' messages.");
                    }
                    return thread(p, id, u);
                }
                // ---- ads ----
                case "/app/getAdInfo.ax":
                    return ok().put("data", pick(rows("ads"), AD_KEYS));
                case "/app/clickAdInfo.ax": {
                    Map<String, Object> ad = find("ads", "ADINFO_SRNO", p.get("adinfo_srno"));
                    if (ad == null) {
                        throw new Fail("EXC00601", "No such ad: " + p.get("adinfo_srno"));
                    }
                    rows("ad_clicks").add(rec("ADINFO_SRNO", ad.get("ADINFO_SRNO"), "ADCLICK_MODEL", p.get("adclick_model"),
                            "ADCLICK_OS", p.get("adclick_os"), "ADCLICK_ENG_NAME", p.get("adclick_eng_name"), "ADCLICK_DTTM", stamp(0)));
                    return ok();
                }
                // ---- in-app orders and market requests ----
                case "/app/loginCheckV2.ax": {
                    Map<String, Object> u = user(ex, p);
                    JSONObject o = ok().put("check_no", String.valueOf(p.get("check_no")));
                    if (u == null) {
                        return o.put("login", "N");
                    }
                    need(p, "item_code");
                    long n = next("inapp");
                    rows("orders").add(rec("INAPP_SRNO", n, "USER_SRNO", u.get("USER_SRNO"), "APP_SRNO", p.get("app_srno"),
                            "ITEM_CODE", p.get("item_code"), "STATUS", "CHECKED", "CHECK_DTTM", stamp(0)));
                    return o.put("login", "Y").put("inapp_srno", String.valueOf(n));
                }
                case "/app/listInAppKey.ax":
                    // The key is a 2048-bit RSA key generated on first use and kept with the
                    // state, not a Google Play developer key, so no signature made by Google Play
                    // verifies against it; reset() drops it and the next call makes another.
                    return ok().put("public_key", publicKey());
                case "/app/saveInAppOrderV2.ax": {
                    Map<String, Object> u = login(ex, p);
                    Map<String, Object> o = find("orders", "INAPP_SRNO", p.get("inapp_srno"));
                    if (o == null || !"CHECKED".equals(o.get("STATUS")) || !o.get("USER_SRNO").equals(u.get("USER_SRNO"))) {
                        throw new Fail("EXC00501", "No order is waiting under " + p.get("inapp_srno"));
                    }
                    JSONObject pd;
                    try {
                        pd = new JSONObject(String.valueOf(p.get("purchase_data")));
                    } catch (JSONException e) {
                        throw new Fail("EXC00502", "The purchase data cannot be read.");
                    }
                    if (!String.valueOf(o.get("ITEM_CODE")).equals(pd.optString("productId")) || pd.optInt("purchaseState", 0) != 0) {
                        throw new Fail("EXC00502", "The purchase does not match the order.");
                    }
                    String end = orderEnd(o);
                    o.putAll(rec("STATUS", "PAID", "ORDER_ID", pd.optString("orderId"), "PURCHASE_DATA", p.get("purchase_data"),
                            "DATA_SIGNATURE", p.get("data_signature"), "ORDER_DTTM", stamp(0), "ORDER_END_DTTM", end, "REQ_STATUS", "1"));
                    return ok().put("item_code", o.get("ITEM_CODE")).put("order_end_dttm", end).put("inapp_srno", String.valueOf(o.get("INAPP_SRNO")));
                }
                case "/app/viewAspInfo.ax": {
                    Map<String, Object> a = myApp(ex, p);
                    List<Map<String, Object>> l = new ArrayList<>();
                    for (Map<String, Object> o : rows("orders")) {
                        if (paid(o, a) && MARKET_DAYS.containsKey(o.get("ITEM_CODE"))) {
                            l.add(o);
                        }
                    }
                    l.sort((x, y) -> String.valueOf(y.get("ORDER_END_DTTM")).compareTo(String.valueOf(x.get("ORDER_END_DTTM"))));
                    return ok().put("max_end_dttm", l.isEmpty() ? "" : l.get(0).get("ORDER_END_DTTM"))
                            .put("report", pick(l, "ORDER_END_DTTM,REQ_STATUS,ITEM_CODE,INAPP_SRNO"))
                            .put("appinfo", pick(a, "APP_NAME,APP_ENG_NAME,APP_ICON"));
                }
                case "/app/viewLatestRequest.ax": {
                    Map<String, Object> a = myApp(ex, p);
                    Map<String, Object> last = null;
                    for (Map<String, Object> r : rows("market_requests")) {
                        if (a.get("APP_SRNO").equals(r.get("APP_SRNO"))) {
                            last = r;
                        }
                    }
                    JSONObject o = ok().put("appinfo", pick(a, "APP_NAME,APP_ENG_NAME,APP_ICON"));
                    return last == null ? o : o.put("report", pick(last, "REQ_STATUS,REQ_CONTENTS,REQ_TYPE,REQ_DTTM"));
                }
                case "/app/saveRequest.ax": {
                    Map<String, Object> a = myApp(ex, p);
                    Map<String, Object> o = find("orders", "INAPP_SRNO", p.get("inapp_srno"));
                    if (o == null || !paid(o, a) || o.get("REQ_SRNO") != null) {
                        throw new Fail("EXC00503", "The request has no paid order of its own.");
                    }
                    long n = next("req");
                    o.put("REQ_SRNO", n);
                    rows("market_requests").add(rec("REQ_SRNO", n, "APP_SRNO", a.get("APP_SRNO"), "REQ_TYPE", p.get("req_type"),
                            "REQ_CONTENTS", p.get("req_contents"), "REQ_STATUS", blank(p.get("req_status")) ? "1" : p.get("req_status"),
                            "INAPP_SRNO", o.get("INAPP_SRNO"), "ITEM_CODE", p.get("item_code"), "REQ_DTTM", stamp(0)));
                    return ok();
                }
                default:
                    throw new Fail("EXC00404", "Unknown request: " + path);
            }
        } catch (Fail e) {
            return new JSONObject().put("error", e.getMessage()).put("errorCode", e.code);
        }
    }

    // ---- users and sessions ----

    private static Map<String, Object> newUser(String id, String md5Passwd, String admin) {
        Map<String, Object> u = rec("USER_SRNO", next("user"), "USER_ID", id, "PASSWD", md5Passwd, "IS_ADMIN", admin,
                "FACEBOOK_ID", null, "JOIN_DTTM", stamp(0));
        rows("users").add(u);
        return u;
    }

    private static JSONObject session(HttpExchange ex, Map<String, Object> u) throws JSONException {
        // Sessions live only in this process's memory and never expire; a cookie stops working
        // only on logout, on the user's dropout or on reset().
        String sid = UUID.randomUUID().toString().replace("-", "");
        map("sessions").put(sid, u.get("USER_SRNO"));
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        return ok().put("user_srno", String.valueOf(u.get("USER_SRNO"))).put("user_id", u.get("USER_ID")).put("is_admin", u.get("IS_ADMIN"));
    }

    /** The caller: by the session cookie, else by my_user_id/my_passwd (ServerRequestThread) or user_id/user_passwd. */
    private static Map<String, Object> user(HttpExchange ex, Map<String, String> p) {
        Object srno = map("sessions").get(String.valueOf(cookie(ex)));
        if (srno != null) {
            return find("users", "USER_SRNO", srno);
        }
        for (String[] k : new String[][] {{"my_user_id", "my_passwd"}, {"user_id", "user_passwd"}}) {
            Map<String, Object> u = find("users", "USER_ID", p.get(k[0]));
            if (u != null && same(u.get("PASSWD"), p.get(k[1]))) {
                return u;
            }
        }
        return null;
    }

    private static Map<String, Object> login(HttpExchange ex, Map<String, String> p) throws Fail {
        Map<String, Object> u = user(ex, p);
        if (u == null) {
            throw new Fail("EXC00201", "Please log in.");
        }
        return u;
    }

    private static Map<String, Object> admin(HttpExchange ex, Map<String, String> p) throws Fail {
        Map<String, Object> u = login(ex, p);
        if (!"Y".equals(u.get("IS_ADMIN"))) {
            throw new Fail("EXC00401", "Only the administrator can do this.");
        }
        return u;
    }

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            Matcher m = Pattern.compile("(?:^|;\\s*)JSESSIONID=([^;]*)").matcher(h);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    private static boolean same(Object md5, String given) {
        return md5 != null && given != null && String.valueOf(md5).equalsIgnoreCase(given);
    }

    // ---- apps ----

    private static Map<String, Object> newApp(long srno, Object userSrno, String classCode) {
        Map<String, Object> a = rec("APP_SRNO", srno, "USER_SRNO", userSrno, "CLASS_CODE", classCode, "APP_DOWNLOAD_NO", 0L,
                "APP_VERSION", 0L, "APP_DEPLOYMENT", "N", "BEST", "N");
        rows("apps").add(a);
        return a;
    }

    private static Map<String, Object> app(String srno) throws Fail {
        Map<String, Object> a = find("apps", "APP_SRNO", srno);
        if (a == null) {
            throw new Fail("EXC00301", "No such app: " + srno);
        }
        return a;
    }

    /** The app named by app_srno, if the caller owns it (or is the administrator). */
    private static Map<String, Object> myApp(HttpExchange ex, Map<String, String> p) throws Fail {
        Map<String, Object> u = login(ex, p);
        Map<String, Object> a = app(p.get("app_srno"));
        if (!owns(u, a) && !"Y".equals(u.get("IS_ADMIN"))) {
            throw new Fail("EXC00302", "This app belongs to another user.");
        }
        return a;
    }

    private static boolean owns(Map<String, Object> u, Map<String, Object> a) {
        return String.valueOf(u.get("USER_SRNO")).equals(String.valueOf(a.get("USER_SRNO")));
    }

    /** An app stored without a class code (the catalogue) belongs to every builder app. */
    private static boolean inClass(Map<String, Object> a, Map<String, String> p) {
        return blank(p.get("class_code")) || a.get("CLASS_CODE") == null || p.get("class_code").equals(a.get("CLASS_CODE"));
    }

    /** transAppInfo2: creates the app when server_app_srno names none of the caller's, else replaces its data. */
    private static JSONObject saveApp(Map<String, Object> u, Map<String, String> p) throws JSONException {
        JSONObject j = new JSONObject(p.getOrDefault("app", "{}"));
        Map<String, Object> a = find("apps", "APP_SRNO", j.optString("server_app_srno"));
        if (a == null || !owns(u, a)) {
            a = newApp(next("app"), u.get("USER_SRNO"), p.get("class_code"));
        }
        for (String k : APP_FIELDS.split(",")) {
            if (j.has(k.toLowerCase(Locale.ROOT))) {
                a.put(k, val(j, k.toLowerCase(Locale.ROOT)));
            }
        }
        String created = j.optString("app_create_date");
        if (a.get("APP_CREATE_DATE") == null) {
            a.put("APP_CREATE_DATE", created.matches("\\d{14}") ? created : stamp(0));
        }
        JSONObject uc = new JSONObject(p.getOrDefault("use_contents", "{}"));
        a.put("use_contents", new ArrayList<>(uc.length() == 0 ? List.of() : List.of(upper(uc, a))));
        for (String t : TABLES.keySet()) {
            if (!"use_contents".equals(t)) {
                JSONArray arr = new JSONArray(p.getOrDefault(t, "[]"));
                List<Map<String, Object>> l = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    l.add(upper(arr.getJSONObject(i), a));
                }
                a.put(t, l);
            }
        }
        return ok().put("app_srno", String.valueOf(a.get("APP_SRNO")));
    }

    private static Map<String, Object> upper(JSONObject o, Map<String, Object> a) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : (Iterable<String>) o::keys) {
            r.put(k.toUpperCase(Locale.ROOT), val(o, k));
        }
        r.put("APP_SRNO", a.get("APP_SRNO"));
        r.put("USER_SRNO", a.get("USER_SRNO"));
        return r;
    }

    private static Object val(JSONObject o, String k) {
        Object v = o.opt(k);
        return v == JSONObject.NULL ? null : v;
    }

    private static List<Map<String, Object>> table(Map<String, Object> a, String name) {
        return cast(a.getOrDefault(name, new ArrayList<>()));
    }

    /** The row of the app's table whose keys hold the given values (key, value, key, value...). */
    private static Map<String, Object> row(Map<String, Object> a, String name, String... kv) {
        for (Map<String, Object> r : table(a, name)) {
            boolean match = true;
            for (int i = 0; i < kv.length; i += 2) {
                match &= String.valueOf(r.get(kv[i])).equals(kv[i + 1]);
            }
            if (match) {
                return r;
            }
        }
        return null;
    }

    /** Keeps the uploaded "file" part under the app's folder; returns its server path, or null without a file. */
    private static String store(Map<String, Object> a, Map<String, Object[]> f, String kind) {
        Object[] file = f.get("file");
        if (file == null) {
            return null;
        }
        String name = ((String) file[0]).replaceAll(".*[/\\\\]", "");
        String sp = "/upload/app/" + a.get("APP_SRNO") + "/" + safe(kind) + "_" + safe(name);
        files().put(sp, file[1]);
        return sp;
    }

    /** Points the row's SETUP_VALUE at the stored file; a menu value keeps its "!!key!!url!!page" tail. */
    private static void setValue(Map<String, Object> r, String sp, boolean menu) {
        if (r != null && sp != null) {
            String v = String.valueOf(r.get("SETUP_VALUE"));
            r.put("SETUP_VALUE", menu && v.contains("!!") ? sp + v.substring(v.indexOf("!!")) : sp);
        }
    }

    private static void drop(Map<String, Object> a) {
        rows("apps").remove(a);
        String up = "/upload/app/" + a.get("APP_SRNO") + "/";
        String work = WORK + "/" + a.get("USER_SRNO") + "/" + a.get("APP_SRNO") + "/";
        files().keySet().removeIf(k -> k.startsWith(up) || k.startsWith(work));
    }

    /** Stands in for the build server: the next version's "APK" is a zip of the stored data and files. */
    private static String[] build(Map<String, Object> a) throws Exception {
        long version = (Long) a.get("APP_VERSION") + 1;
        a.put("APP_VERSION", version);
        String eng = a.get("APP_ENG_NAME") == null ? "" : String.valueOf(a.get("APP_ENG_NAME"));
        String name = safe(blank(eng) ? "app" + a.get("APP_SRNO") : eng) + "_" + version + ".0.apk";
        String path = WORK + "/" + a.get("USER_SRNO") + "/" + a.get("APP_SRNO") + "/" + name;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip holds only assets/ entries (assets/app.json and the stored files), with no
        // AndroidManifest.xml or compiled code, so Android cannot install it as a package. For
        // APP_ENG_NAME com.standin.cafemenu the first build is named com.standin.cafemenu_1.0.apk.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/app.json"));
            zip.write(export(null, a, new JSONObject()).toString(2).getBytes(StandardCharsets.UTF_8));
            List<Object> values = new ArrayList<>(a.values());
            for (String t : TABLES.keySet()) {
                for (Map<String, Object> r : table(a, t)) {
                    values.addAll(r.values());
                }
            }
            Set<String> packed = new LinkedHashSet<>();
            for (Object v : values) {
                String sp = v instanceof String ? ((String) v).split("!!")[0] : null;
                if (sp != null && files().get(sp) != null && packed.add(sp)) {
                    zip.putNextEntry(new ZipEntry("assets" + sp));
                    zip.write((byte[]) files().get(sp));
                }
            }
        }
        files().put(path, bytes.toByteArray());
        String old = (String) a.get("APP_LOCATION");
        return new String[] {path, stamp(0), name, old == null ? "" : old.substring(old.lastIndexOf('/') + 1)};
    }

    /** Makes a build the app's published APK (APP_LOCATION under /app_build/work); the earlier one is removed. */
    private static String publish(Map<String, Object> a, String file, String apkDate) throws Fail {
        String loc = "/" + a.get("USER_SRNO") + "/" + a.get("APP_SRNO") + "/" + file;
        if (!files().containsKey(WORK + loc)) {
            throw new Fail("EXC00303", "No build named " + file);
        }
        String old = (String) a.get("APP_LOCATION");
        if (old != null && !old.equals(loc)) {
            files().remove(WORK + old);
        }
        a.putAll(rec("APP_LOCATION", loc, "APP_SHAREABLE_URL", WORK + loc, "APK_DATE", apkDate));
        return loc;
    }

    private static JSONObject export(HttpExchange ex, Map<String, Object> a, JSONObject o) throws JSONException {
        o.put("app", new JSONArray().put(pick(view(ex, a), EXPORT_APP)));
        for (Map.Entry<String, String> t : TABLES.entrySet()) {
            o.put(t.getKey(), pick(table(a, t.getKey()), t.getValue()));
        }
        return o;
    }

    /** The app as the lists show it: with the APP_PAY columns from its paid orders, the version as text ("1.0": the app
     *  adds 1.0 to it and shows it without its last two characters) and an absolute share link. */
    private static Map<String, Object> view(HttpExchange ex, Map<String, Object> a) {
        Map<String, Object> v = new HashMap<>(a);
        for (int i = 0; i < PAY_ITEMS.length; i++) {
            int n = 0;
            for (Map<String, Object> o : rows("orders")) {
                n += paid(o, a) && o.get("ITEM_CODE").equals(PAY_ITEMS[i]) ? 1 : 0;
            }
            v.put("APP_PAY" + (i + 1), n);
        }
        v.put("APP_PAY4", marketEnd(a.get("APP_SRNO")));
        v.put("APP_VERSION", a.get("APP_VERSION") + ".0");
        if (a.get("APP_SHAREABLE_URL") != null) {
            v.put("APP_SHAREABLE_URL", abs(ex, (String) a.get("APP_SHAREABLE_URL")));
        }
        return v;
    }

    private static String abs(HttpExchange ex, String path) {
        if (ex == null) {
            return path;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort()) + path;
    }

    private static Comparator<Map<String, Object>> order(boolean byDownloads) {
        Comparator<Map<String, Object>> recent = Comparator.comparing((Map<String, Object> a) -> String.valueOf(a.get("APP_CREATE_DATE")))
                .thenComparing(a -> (Long) a.get("APP_SRNO")).reversed();
        return byDownloads ? Comparator.comparing((Map<String, Object> a) -> (Long) a.get("APP_DOWNLOAD_NO")).reversed().thenComparing(recent) : recent;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> l, Map<String, String> p, int defaultSize) {
        int size = Math.max(1, num(p.get("page_count"), defaultSize));
        int from = Math.min(l.size(), (Math.max(1, num(p.get("current_page"), 1)) - 1) * size);
        return l.subList(from, Math.min(l.size(), from + size));
    }

    // ---- messages ----

    private static void message(String from, String to, Map<String, String> p) throws Fail {
        need(p, "send_contents");
        rows("messages").add(rec("NOTI_SRNO", next("msg"), "SEND_USER_ID", from, "RECEIVE_USER_ID", to,
                "SEND_DTTM_INFO", fmt("yyyy.MM.dd HH:mm", Calendar.getInstance()), "READ_DTTM", "", "SEND_CONTENTS", p.get("send_contents")));
    }

    /** One page, newest first, of the messages to or from id (all of them when id is null); the viewer's get read. */
    private static JSONObject thread(Map<String, String> p, String id, Map<String, Object> viewer) throws JSONException {
        String me = "Y".equals(viewer.get("IS_ADMIN")) ? ADMIN_ID : String.valueOf(viewer.get("USER_ID"));
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : rows("messages")) {
            if (id == null || id.equals(m.get("SEND_USER_ID")) || id.equals(m.get("RECEIVE_USER_ID"))) {
                l.add(0, m);
            }
        }
        List<Map<String, Object>> shown = page(l, p, 20);
        for (Map<String, Object> m : shown) {
            if (me.equals(m.get("RECEIVE_USER_ID")) && "".equals(m.get("READ_DTTM"))) {
                m.put("READ_DTTM", fmt("yyyy.MM.dd HH:mm", Calendar.getInstance()));
            }
        }
        return ok().put("report", pick(shown, MSG_KEYS));
    }

    // ---- orders ----

    private static boolean paid(Map<String, Object> o, Map<String, Object> a) {
        return "PAID".equals(o.get("STATUS")) && String.valueOf(a.get("APP_SRNO")).equals(String.valueOf(o.get("APP_SRNO")));
    }

    /** The end of the app's market registration (its latest paid am_wa_04..06 order), or null. */
    private static String marketEnd(Object appSrno) {
        String end = null;
        for (Map<String, Object> o : rows("orders")) {
            if (paid(o, Map.of("APP_SRNO", appSrno)) && MARKET_DAYS.containsKey(o.get("ITEM_CODE"))
                    && (end == null || end.compareTo((String) o.get("ORDER_END_DTTM")) < 0)) {
                end = (String) o.get("ORDER_END_DTTM");
            }
        }
        return end;
    }

    /** A market registration runs its days on from now or from the end of the one still running; others end now. */
    private static String orderEnd(Map<String, Object> o) throws Exception {
        Calendar c = Calendar.getInstance();
        Integer days = MARKET_DAYS.get(o.get("ITEM_CODE"));
        if (days != null) {
            String running = marketEnd(o.get("APP_SRNO"));
            if (running != null && running.compareTo(stamp(0)) > 0) {
                c.setTime(new SimpleDateFormat(STAMP).parse(running));
            }
            c.add(Calendar.DATE, days);
        }
        return fmt(STAMP, c);
    }

    private static String publicKey() throws Exception {
        if (st().get("public_key") == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            st().put("public_key", Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded()));
        }
        return (String) st().get("public_key");
    }

    // ---- shared state (JDK types only, so that every class loader can use it) ----

    private static Map<String, Object> st() {
        Properties sys = System.getProperties();
        Object s = sys.get(KEY);
        if (s == null) {
            synchronized (sys) {
                s = sys.get(KEY);
                if (s == null) {
                    Map<String, Object> fresh = new HashMap<>();
                    Object lock = new Object();
                    fresh.put("lock", lock);
                    synchronized (lock) {
                        sys.put(KEY, fresh);
                        reset();
                    }
                    s = fresh;
                }
            }
        }
        return cast(s);
    }

    private static Object lock() {
        return st().get("lock");
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private static <T> T get(String name, boolean map) {
        return cast(st().computeIfAbsent(name, k -> map ? new LinkedHashMap<String, Object>() : new ArrayList<Object>()));
    }

    private static List<Map<String, Object>> rows(String name) {
        return get(name, false);
    }

    private static Map<String, Object> map(String name) {
        return get(name, true);
    }

    private static Map<String, Object> files() {
        return map("files");
    }

    private static long next(String kind) {
        Map<String, Object> seq = map("seq");
        long n = seq.containsKey(kind) ? (Long) seq.get(kind) + 1 : "app".equals(kind) ? 101 : 1;
        seq.put(kind, n);
        return n;
    }

    private static Map<String, Object> find(String list, String key, Object value) {
        for (Map<String, Object> r : rows(list)) {
            if (value != null && String.valueOf(value).equals(String.valueOf(r.get(key)))) {
                return r;
            }
        }
        return null;
    }

    // ---- small helpers ----

    private static final class Fail extends Exception {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static Map<String, Object> rec(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", "complete");
    }

    private static JSONObject pick(Map<String, Object> r, String keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys.split(",")) {
            o.put(k, r.get(k) == null ? JSONObject.NULL : r.get(k));
        }
        return o;
    }

    private static JSONArray pick(List<Map<String, Object>> rs, String keys) throws JSONException {
        JSONArray a = new JSONArray();
        for (Map<String, Object> r : rs) {
            a.put(pick(r, keys));
        }
        return a;
    }

    private static void need(Map<String, String> p, String... keys) throws Fail {
        for (String k : keys) {
            if (blank(p.get(k))) {
                throw new Fail("EXC00101", k + " is required.");
            }
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s);
    }

    private static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static boolean older(String version, String min) {
        String[] a = version.split("\\D+");
        String[] b = min.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i], 0) : 0;
            int y = i < b.length ? num(b[i], 0) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static String safe(String s) {
        return String.valueOf(s).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String fmt(String pattern, Calendar c) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(c.getTime());
    }

    /** Now, moved by the given number of days, as yyyyMMddHHmmss. */
    private static String stamp(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return fmt(STAMP, c);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 96x96 icon of one colour with a white square in the middle, as PNG bytes (no AWT toolkit needed). */
    private static byte[] png(int rgb) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, x > 32 && x < 64 && y > 32 && y < 64 ? 0xFFFFFF : rgb & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String sniff(byte[] b, String path) {
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        if (b.length > 1 && b[0] == 'B' && b[1] == 'M') {
            return "image/bmp";
        }
        return path.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
    }

    private static byte[] html(String title, String... paragraphs) {
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h3>" + title + "</h3>");
        for (String p : paragraphs) {
            s.append("<p>").append(p).append("</p>");
        }
        return s.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void form(String body, Map<String, String> p) {
        for (String kv : body.split("&")) {
            if (!kv.isEmpty()) {
                int i = kv.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** multipart/form-data: parts with a filename go to files as {filename, bytes}, the others to p as UTF-8 text. */
    private static void multipart(byte[] b, String boundary, Map<String, String> p, Map<String, Object[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(b, delimiter, start);
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, next - 2);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) {
                    files.put(name.group(1), new Object[] {file.group(1), data});
                } else {
                    p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
