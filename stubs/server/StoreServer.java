// Stands in for the store's server (http://api.example:8081 and http://appstore.example:8081, which
// stubs/hosts points at 127.0.0.1): every endpoint that AppListModel and AppModel call, the apk
// files (with Range) and the icon and banner images, from the catalog in stubs/server/catalog.json.
// Replies are {"code": 0, "msg": ..., "data": ...}. Start in-process with StoreServer.start(), or
// alone with main.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreServer {

    public static final int DEFAULT_PORT = 8081;
    /** The store's own package, for the upgrade apk. */
    public static final String STORE_PACKAGE = "com.bririvan.appstore";

    private static final Pattern APK = Pattern.compile("/apk/([A-Za-z0-9._-]+)\\.apk");
    private static final Pattern STORE_APK = Pattern.compile("appstore-(\\d+)");
    private static final Pattern ICON = Pattern.compile("/img/icon/(\\d+)\\.png");
    private static final Pattern BANNER = Pattern.compile("/img/banner/(\\d+)-(\\d+)\\.png");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static HttpServer server;
    private static ExecutorService executor;
    private static int port;
    private static Catalog catalog;
    private static final Map<Long, File> apks = new ConcurrentHashMap<>();
    private static final Map<Long, AtomicInteger> reports = new ConcurrentHashMap<>();
    private static volatile int storeVersion = 0;
    private static volatile boolean forceUpdate = false;
    private static volatile boolean holdApks = false;

    // ---- lifecycle ----

    /** Starts on 127.0.0.1:8081 unless already running. */
    public static void start() {
        start(DEFAULT_PORT);
    }

    /**
     * Starts on 127.0.0.1:port unless already running (then nothing happens): reads the catalog
     * and builds its apks (cached), then listens. Throws UncheckedIOException when the port is
     * taken, the catalog is missing or aapt fails.
     */
    public static synchronized void start(int listenPort) {
        if (server != null) {
            return;
        }
        try {
            Catalog c = Catalog.load();
            for (Catalog.App a : c.apps) {
                apks.put(a.id, ApkBuilder.build(a.pkgName, a.versionCode, a.versionName, a.name, a.payloadBytes));
            }
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", listenPort), 50);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "store-stub");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.createContext("/", StoreServer::handle);
            s.start();
            catalog = c;
            port = s.getAddress().getPort();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException("store stub server could not start on port " + listenPort, e);
        }
    }

    /** Stops the server if running (letting held apks go); counters and settings are kept (see reset()). */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        holdApks = false;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /** The port listened on (0 before the first start). */
    public static int port() {
        return port;
    }

    /** The catalog served (null before the first start). */
    public static Catalog catalog() {
        return catalog;
    }

    // ---- knobs for tests ----

    /**
     * The store version that the upgrade endpoint offers: a client whose v is lower is told to
     * update. 0 (the default) never offers one.
     */
    public static void setStoreVersion(int versionCode) {
        storeVersion = versionCode;
    }

    /** Whether an offered update is forced (forceUpdate 1). Default false. */
    public static void setForceUpdate(boolean force) {
        forceUpdate = force;
    }

    /**
     * While on, each apk body stops after its first chunk (8192 bytes) until turned off: a slow
     * network, so that a download can be seen running and be cancelled. Default off.
     */
    public static void holdApks(boolean hold) {
        holdApks = hold;
    }

    /** How many download reports (data-svr/reporter/log) came for that dataId. */
    public static int reportCount(long dataId) {
        AtomicInteger n = reports.get(dataId);
        return n == null ? 0 : n.get();
    }

    /** All report counts by dataId. */
    public static Map<Long, Integer> reportCounts() {
        Map<Long, Integer> out = new HashMap<>();
        reports.forEach((k, v) -> out.put(k, v.get()));
        return out;
    }

    /** Clears the report counts and sets the store version, force flag and apk hold back to their defaults. */
    public static void reset() {
        reports.clear();
        storeVersion = 0;
        forceUpdate = false;
        holdApks = false;
    }

    /** The built apk of the app with that fileUuid (appInstallPackage), or null. */
    public static File apkFile(String fileUuid) {
        Catalog.App a = catalog == null ? null : catalog.byFileUuid(fileUuid);
        return a == null ? null : apks.get(a.id);
    }

    // ---- requests ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/client/openapi/upgrade/appstore":
                    upgrade(ex, q);
                    return;
                case "/client/openapi/recom/list": {
                    List<Catalog.App> page = Catalog.page(catalog.apps, num(q.get("page"), 1), num(q.get("pageSize"), 6));
                    Map<String, Object> apps = new LinkedHashMap<>();
                    // Past the last page "apps" has no "newly" list: AppListView.refreshUi then
                    // toasts "no new data" and asks for the same page next time.
                    if (!page.isEmpty()) {
                        apps.put("newly", appInfoVos(ex, page));
                    }
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("apps", apps);
                    ok(ex, data);
                    return;
                }
                case "/client/openapi/recom/more/list": {
                    List<Catalog.App> page = Catalog.page(catalog.filter(q.get("keyword"), null),
                            num(q.get("page"), 1), num(q.get("pageSize"), 6));
                    ok(ex, appInfoVos(ex, page));
                    return;
                }
                case "/client/openapi/app/list": {
                    List<Catalog.App> all = catalog.filter(q.get("keyword"), q.get("categoryId"));
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Catalog.App a : Catalog.page(all, num(q.get("page"), 1), num(q.get("pageSize"), 6))) {
                        list.add(typeItem(ex, a));
                    }
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("list", list);
                    data.put("total", all.size());
                    ok(ex, data);
                    return;
                }
                case "/data-svr/reporter/log": {
                    long dataId = Long.parseLong(q.getOrDefault("dataId", "0"));
                    int n = reports.computeIfAbsent(dataId, k -> new AtomicInteger()).incrementAndGet();
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("dataId", dataId);
                    data.put("count", n);
                    ok(ex, data);
                    return;
                }
                case "/client/openapi/download-url":
                    downloadUrl(ex);
                    return;
                case "/client/openapi/app/find": {
                    Catalog.App a = catalog.byId(Long.parseLong(q.getOrDefault("id", "0")));
                    if (a == null) {
                        fail(ex, 404, "app not found");
                        return;
                    }
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("reappstoreAppInfo", detail(ex, a));
                    ok(ex, data);
                    return;
                }
                default:
                    break;
            }
            Matcher m;
            if ((m = APK.matcher(path)).matches()) {
                File f = apk(m.group(1));
                if (f == null) {
                    send(ex, 404, "text/plain", "no such apk".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendFile(ex, f);
                }
            } else if ((m = ICON.matcher(path)).matches() && catalog.byId(Long.parseLong(m.group(1))) != null) {
                send(ex, 200, "image/png", Png.solid(96, 96, catalog.byId(Long.parseLong(m.group(1))).rgb()));
            } else if ((m = BANNER.matcher(path)).matches() && catalog.byId(Long.parseLong(m.group(1))) != null) {
                int rgb = catalog.byId(Long.parseLong(m.group(1))).rgb();
                int shade = Integer.parseInt(m.group(2)) * 0x181818;
                send(ex, 200, "image/png", Png.solid(320, 160, (rgb + shade) & 0xFFFFFF));
            } else {
                fail(ex, 404, "not found: " + path);
            }
        } catch (NumberFormatException e) {
            fail(ex, 400, "bad number: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private static void upgrade(HttpExchange ex, Map<String, String> q) throws IOException {
        int v = num(q.get("v"), 0);
        int latest = storeVersion;
        boolean update = latest > 0 && latest > v;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("isUpdate", update ? 1 : 0);
        data.put("forceUpdate", update && forceUpdate ? 1 : 0);
        data.put("versionCode", latest > 0 ? latest : v);
        if (update) {
            data.put("apkUrl", base(ex) + "/apk/appstore-" + latest + ".apk");
        }
        ok(ex, data);
    }

    private static void downloadUrl(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String fileUuid = null;
        if (!body.isEmpty()) {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject() && ((JsonObject) e).has("fileUuid")) {
                fileUuid = ((JsonObject) e).get("fileUuid").getAsString();
            }
        }
        Catalog.App a = fileUuid == null ? null : catalog.byFileUuid(fileUuid);
        if (a == null) {
            fail(ex, 404, "file not found: " + fileUuid);
            return;
        }
        ok(ex, base(ex) + "/apk/" + a.fileUuid + ".apk");
    }

    private static File apk(String name) throws IOException {
        Matcher m = STORE_APK.matcher(name);
        if (m.matches()) {
            int v = Integer.parseInt(m.group(1));
            return v > 0 ? ApkBuilder.build(STORE_PACKAGE, v, v + ".0", "appstore", 32768) : null;
        }
        return apkFile(name);
    }

    // ---- payloads ----

    /** [{"appInfoVo": {...}}] as the recommended and search lists hold them. */
    private static List<Map<String, Object>> appInfoVos(HttpExchange ex, List<Catalog.App> page) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Catalog.App a : page) {
            Map<String, Object> vo = new LinkedHashMap<>();
            vo.put("appid", a.id);
            vo.put("appName", a.name);
            vo.put("logo", icon(ex, a));
            vo.put("appDesc", a.desc);
            vo.put("pkgName", a.pkgName);
            vo.put("appInstallPackage", a.fileUuid);
            vo.put("versionCode", a.versionCode);
            vo.put("categoryId", a.categoryId);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("appInfoVo", vo);
            list.add(item);
        }
        return list;
    }

    /** An item of the category list (AppData.map2WatchDataType). */
    private static Map<String, Object> typeItem(HttpExchange ex, Catalog.App a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("appName", a.name);
        m.put("logoUrl", icon(ex, a));
        m.put("appDesc", a.desc);
        m.put("appPackageName", a.pkgName);
        m.put("appInstallPackage", a.fileUuid);
        m.put("versionCode", a.versionCode);
        m.put("categoryId", a.categoryId);
        return m;
    }

    /** The details that AppView.refreshUi and AppViewDialog.refreshUiDial read. */
    private static Map<String, Object> detail(HttpExchange ex, Catalog.App a) {
        List<String> banners = new ArrayList<>();
        for (int i = 1; i <= a.banners; i++) {
            banners.add(base(ex) + "/img/banner/" + a.id + "-" + i + ".png");
        }
        File f = apks.get(a.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("appName", a.name);
        m.put("appDesc", a.desc);
        m.put("appLogo", icon(ex, a));
        m.put("bannerImages", banners);
        m.put("size", f == null ? 0 : f.length());
        m.put("appVersion", a.versionName);
        m.put("versionCode", a.versionCode);
        m.put("updatedAt", a.updatedAt);
        m.put("appPackageName", a.pkgName);
        m.put("appInstallPackage", a.fileUuid);
        m.put("categoryId", a.categoryId);
        return m;
    }

    private static String icon(HttpExchange ex, Catalog.App a) {
        return base(ex) + "/img/icon/" + a.id + ".png";
    }

    /** http:// and the host the client called, so the links go back the same way. */
    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "appstore.example:" + port : host);
    }

    // ---- replies ----

    private static void ok(HttpExchange ex, Object data) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", 0);
        r.put("msg", "success");
        r.put("data", data);
        send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    private static void fail(HttpExchange ex, int code, String msg) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("msg", msg);
        send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The file, whole (200) or from a "bytes=N-" / "bytes=N-M" Range (206 with Content-Range). */
    private static void sendFile(HttpExchange ex, File f) throws IOException {
        long total = f.length();
        long from = 0;
        long to = total - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(Long.parseLong(m.group(2)), total - 1);
            }
            if (from >= total || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        long length = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : length);
        if (head) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            long left = length;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
                out.flush();
                while (holdApks && left > 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int num(String s, int def) {
        return s == null || s.isEmpty() ? def : Integer.parseInt(s.trim());
    }

    /** Runs alone: StoreServer [port [storeVersion]]; stops on Ctrl-C. */
    public static void main(String[] args) throws InterruptedException {
        int p = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        if (args.length > 1) {
            setStoreVersion(Integer.parseInt(args[1]));
        }
        start(p);
        System.out.println("store stub server on http://127.0.0.1:" + port() + " (" + catalog.apps.size()
                + " apps, apks in " + ApkBuilder.apkDir() + ")");
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop();
            done.countDown();
        }));
        done.await();
    }
}
