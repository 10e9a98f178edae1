/*
 * Each test sends requests through model.requestHttp to a LocalServer that answers by path, then
 * uses waitUntil (which also runs the main looper) to wait until the presenter has recorded a
 * callback. It then checks two things: what the server saw, in server.seen in arrival order, and
 * what reached the presenter. setUp gives each test a fresh server, presenter and temporary
 * folder, and tearDown stops the server. Indexes into server.seen hold only because each request
 * is awaited before the next one is sent.
 */
package app.http;

import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.LocalServer;
import app.download.param.DownloadInfo;
import app.download.param.DownloadParams;
import app.download.param.JsonTypeMap;
import app.http.engine.ProgressRequestBody;
import app.http.method.HttpMethod;
import app.mvp.Screens.ScreenModel;
import app.mvp.Screens.ScreenPresenter;
import app.mvp.Screens.ScreenView;
import app.util.JsonUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Requests through BaseModel, HttpManager and OkHttpEngine to a server the test starts. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * 20000 bytes shared by the download tests, which prime files with the first 5000 of them and
     * compare the finished file against the whole array.
     */
    private static final byte[] FILE = LocalServer.bytes(20000);
    private LocalServer server;
    private ScreenPresenter presenter;
    private ScreenModel model;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The handler reads the field server when a request arrives, not when the lambda is built,
        // so by then the constructor's result has been assigned.
        server = new LocalServer((exchange, seen) -> {
            switch (seen.path) {
                case "/user":
                    LocalServer.reply(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"name\":\"Tom\",\"tags\":[\"a\",\"b\"]}}");
                    break;
                case "/refused":
                    LocalServer.reply(exchange, 200, "{\"code\":5,\"msg\":\"refused\"}");
                    break;
                case "/file.bin":
                    server.sendFile(exchange, FILE, 0);
                    break;
                case "/whole.bin":
                    // ignores the Range header
                    exchange.sendResponseHeaders(200, FILE.length);
                    // The status is 200 and the body is the whole array, so a client that appended
                    // it to the 5000 bytes already on disk would end with 25000 bytes instead of
                    // 20000.
                    exchange.getResponseBody().write(FILE);
                    exchange.close();
                    break;
                case "/missing.bin":
                    LocalServer.reply(exchange, 404, "no such file");
                    break;
                case "/hold":
                    // This blocks the handler thread, so the held requests in
                    // failuresAndCancelsReachResposeResposeCode stay in flight while they are
                    // cancelled.
                    server.awaitGate();
                    LocalServer.reply(exchange, 200, "{\"code\":0,\"data\":\"late\"}");
                    break;
                default:
                    LocalServer.reply(exchange, 200, "{\"code\":0,\"data\":null}");
            }
        });
        // The model is taken from this presenter so that replies are reported to the same
        // presenter the tests inspect.
        presenter = new ScreenPresenter(new ScreenModel(), new ScreenView(RuntimeEnvironment.getApplication()));
        model = presenter.model();
        dir = Files.createTempDirectory("http").toFile();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * This pairs alternating keys and values, for example map("a", "1", "b", null) gives {a=1,
     * b=null}, keeping null values as entries. An odd count of arguments throws
     * ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void getPostJsonAndFormRepliesReachThePresenter() throws Exception {
        // The space in "a b" checks that query values are encoded, which the assertion below
        // expects as a+b.
        HashMap<String, String> query = map("q", "a b", "page", "1");
        model.requestHttp(server.url("/user"), HttpMethod.GET, presenter, 1, "onUser", map("X-Test", "yes"), query, false);
        waitUntil("GET reply", () -> presenter.call("onUser", 1) != null);
        LocalServer.Seen get = server.seen.get(0);
        assertEquals("GET yes", get.method + " " + get.header);
        // The order of a HashMap is not fixed, so either order of the two parameters is accepted.
        assertTrue(get.query.equals("q=a+b&page=1") || get.query.equals("page=1&q=a+b"));
        Object[] call = presenter.call("onUser", 1);
        // call[1] is the reply's parsed data object, and its JSON array arrives as a List.
        assertEquals("Tom", ((Map) call[1]).get("name"));
        assertEquals(Arrays.asList("a", "b"), ((Map) call[1]).get("tags"));
        // call[3] equals the parameter map that was passed to requestHttp.
        assertEquals(query, call[3]);

        HashMap<String, Object> json = new HashMap<>();
        json.put("fileUuid", "x-1");
        json.put("n", 2);
        // This call names no callback method, and a reply with code 0 then reaches resposeContent
        // under request code 2. The JsonTypeMap turns the body into JSON instead of a form.
        model.requestHttp(server.url("/json"), HttpMethod.POST, presenter, 2, new HashMap<String, String>(), new JsonTypeMap(json), false);
        waitUntil("JSON reply", () -> presenter.call("resposeContent", 2) != null);
        LocalServer.Seen post = server.seen.get(1);
        assertTrue(post.contentType.startsWith("application/json"));
        assertEquals(json, JsonUtils.fromJson(post.bodyText()));

        // a plain map is a form; entries with a null value are dropped; a non-zero code goes to resposeResposeCode
        model.requestHttp(server.url("/refused"), HttpMethod.POST, presenter, 3, null, map("a", "1", "b", null), false);
        waitUntil("code 5", () -> presenter.call("resposeResposeCode", 3) != null);
        // Only "a=1" is sent, because the entry for b had a null value.
        assertEquals("a=1", server.seen.get(2).bodyText());
        call = presenter.call("resposeResposeCode", 3);
        // call[1] carries the non-zero code from the reply, and call[3] the whole reply map,
        // including its msg.
        assertEquals(5, call[1]);
        assertEquals("refused", ((Map) call[3]).get("msg"));
        assertNull(presenter.call("resposeContent", 3));
    }

    @Test
    public void multipartUploadSkipsMissingFilesAndReportsProgressOnTheMainThread() throws Exception {
        File doc = new File(dir, "doc.txt");
        Files.write(doc.toPath(), "hello upload".getBytes(StandardCharsets.UTF_8));
        HashMap<String, Object> files = new HashMap<>();
        // The file parameters map part names to paths. "gone" points at a file that was never
        // written, and the multipart body below must leave it out.
        files.put("doc", doc.getPath());
        files.put("gone", new File(dir, "missing.txt").getPath());
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("kind", "note");
        DownloadParams params = new DownloadParams();
        // Files go under "fileType" and plain fields under "parms", each as a JSON string. The
        // DownloadParams type is what makes this a multipart upload.
        params.put("fileType", JsonUtils.toJson(files));
        params.put("parms", JsonUtils.toJson(fields));

        model.requestHttp(server.url("/upload"), HttpMethod.POST, presenter, 4, null, params, false);
        waitUntil("upload reply", () -> presenter.call("resposeContent", 4) != null);
        LocalServer.Seen seen = server.seen.get(0);
        assertTrue(seen.contentType.startsWith("multipart/form-data"));
        String body = seen.bodyText();
        assertTrue(body.contains("name=\"doc\"; filename=\"doc.txt\"") && body.contains("hello upload"));
        assertTrue(body.contains("name=\"kind\"") && !body.contains("missing.txt"));

        // The reply can arrive before the last progress update is delivered, so this waits for an
        // entry whose first element equals the full body length.
        waitUntil("upload progress", () -> !presenter.progress.isEmpty()
                && presenter.progress.get(presenter.progress.size() - 1)[0] == seen.body.length);
        long[] last = presenter.progress.get(presenter.progress.size() - 1);
        // In the last entry the second element is also the body length and the third is the
        // request code 4.
        assertEquals(seen.body.length + " 4", last[1] + " " + last[2]);
        // Each progress callback records whether it ran on the main thread; none may have run
        // elsewhere.
        assertFalse(presenter.progressOnMain.contains(false));

        // a body written a second time, as on a retry, goes to the new sink
        ProgressRequestBody again = new ProgressRequestBody(RequestBody.create(MediaType.parse("text/plain"), "hello"), null);
        again.writeTo(new Buffer());
        Buffer second = new Buffer();
        again.writeTo(second);
        assertEquals("hello", second.readUtf8());
    }

    @Test
    public void downloadResumesFromTheBytesOnDisk() throws Exception {
        // 5000 of the 20000 bytes are already on disk. The request must therefore ask for
        // bytes=5000-, and the file must end as the full 20000 bytes.
        Files.write(new File(dir, "file.bin").toPath(), Arrays.copyOf(FILE, 5000));
        DownloadInfo info = new DownloadInfo(dir.getPath(), "file.bin", "a file");

        model.requestHttp(server.url("/file.bin"), HttpMethod.GET, presenter, 5, null, info, false);
        waitUntil("download", () -> !presenter.progress.isEmpty()
                && presenter.progress.get(presenter.progress.size() - 1)[0] == FILE.length);
        assertEquals("bytes=5000-", server.seen.get(0).range);
        // The totals count the whole file, including the bytes already on disk: 20000, not the
        // 15000 that were transferred.
        assertEquals(FILE.length, presenter.progress.get(presenter.progress.size() - 1)[1]);
        assertArrayEquals(FILE, Files.readAllBytes(new File(dir, "file.bin").toPath()));

        // a reply that ignores the Range holds the whole file, which is written from the start
        Files.write(new File(dir, "whole.bin").toPath(), Arrays.copyOf(FILE, 5000));
        model.requestHttp(server.url("/whole.bin"), HttpMethod.GET, presenter, 10, null, new DownloadInfo(dir.getPath(), "whole.bin", "a file"), false);
        // The earlier download's last entry also reached FILE.length, so this also checks for
        // request code 10 to be sure the entry belongs to this download.
        waitUntil("whole download", () -> presenter.progress.get(presenter.progress.size() - 1)[2] == 10
                && presenter.progress.get(presenter.progress.size() - 1)[0] == FILE.length);
        assertArrayEquals(FILE, Files.readAllBytes(new File(dir, "whole.bin").toPath()));

        // an error status fails the download and leaves the bytes on disk as they were
        Files.write(new File(dir, "missing.bin").toPath(), Arrays.copyOf(FILE, 5000));
        model.requestHttp(server.url("/missing.bin"), HttpMethod.GET, presenter, 11, null, new DownloadInfo(dir.getPath(), "missing.bin", "a file"), false);
        waitUntil("404", () -> presenter.call("resposeResposeCode", 11) != null);
        // Failures are reported with code 1000 in call[1].
        assertEquals(1000, presenter.call("resposeResposeCode", 11)[1]);
        // The 404 reply leaves the primed 5000 bytes untouched.
        assertArrayEquals(Arrays.copyOf(FILE, 5000), Files.readAllBytes(new File(dir, "missing.bin").toPath()));

        // a target that cannot be opened as a file fails the download too
        new File(dir, "folder").mkdir();
        // The target name is the directory created above, so it cannot be opened as a file.
        model.requestHttp(server.url("/file.bin"), HttpMethod.GET, presenter, 12, null, new DownloadInfo(dir.getPath(), "folder", "a file"), false);
        waitUntil("unwritable target", () -> presenter.call("resposeResposeCode", 12) != null);
        assertEquals(1000, presenter.call("resposeResposeCode", 12)[1]);
    }

    @Test
    public void failuresAndCancelsReachResposeResposeCode() throws Exception {
        int closedPort;
        // The socket binds a free port and is closed at once, so the request below finds nothing
        // listening on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        model.requestHttp("http://127.0.0.1:" + closedPort + "/x", HttpMethod.GET, presenter, 6, null, map(), false);
        waitUntil("connection failure", () -> presenter.call("resposeResposeCode", 6) != null);
        assertEquals(1000, presenter.call("resposeResposeCode", 6)[1]);
        // a request that cannot be built fails the same way
        model.requestHttp(server.url("/user"), HttpMethod.GET, presenter, 13, map("X-Test", null), map(), false);
        waitUntil("bad header", () -> presenter.call("resposeResposeCode", 13) != null);
        assertEquals(1000, presenter.call("resposeResposeCode", 13)[1]);

        // cancel one by its code: only that one ends with 4001
        model.requestHttp(server.url("/hold"), HttpMethod.GET, presenter, 7, null, map(), false);
        model.requestHttp(server.url("/hold"), HttpMethod.GET, presenter, 8, null, map(), false);
        model.requestHttp(server.url("/hold"), HttpMethod.GET, presenter, 9, null, map(), false);
        // This waits until all three requests are inside the /hold handler, so that each cancel
        // acts on a call already in flight.
        waitUntil("three held requests", () -> server.seen.size() == 3);
        // This cancels by request code, so only code 7 is reported with 4001 and code 8 still has
        // no result.
        model.cannleCall(7);
        waitUntil("cancel 7", () -> presenter.call("resposeResposeCode", 7) != null);
        assertEquals(4001, presenter.call("resposeResposeCode", 7)[1]);
        assertNull(presenter.call("resposeResposeCode", 8));

        // cancel all: the others end with 4001 too
        presenter.cacelAllDownload();
        waitUntil("cancel all", () -> presenter.call("resposeResposeCode", 8) != null
                && presenter.call("resposeResposeCode", 9) != null);
        assertEquals(4001, presenter.call("resposeResposeCode", 8)[1]);
        assertEquals(4001, presenter.call("resposeResposeCode", 9)[1]);
    }
}
