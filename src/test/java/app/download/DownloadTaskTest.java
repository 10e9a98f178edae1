package app.download;

import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.LocalServer;
import app.downloader.ResultCallback;
import app.downloader.TaskError;
import app.downloader.util.TaskStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** DownloadTask through app.downloader against a server the test starts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private static final byte[] FILE = LocalServer.bytes(50000);
    private LocalServer server;
    private File dir;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile TaskError error;
    private boolean flakyDone;

    @Before
    public void setUp() throws IOException {
        server = new LocalServer((exchange, seen) -> {
            switch (seen.path) {
                case "/missing.bin":
                    LocalServer.reply(exchange, 404, "no such file");
                    break;
                case "/flaky.bin":
                    if (!flakyDone) {
                        // the first reply breaks off after 20000 of its bytes
                        flakyDone = true;
                        exchange.sendResponseHeaders(200, FILE.length);
                        exchange.getResponseBody().write(FILE, 0, 20000);
                        exchange.getResponseBody().flush();
                        throw new IOException("connection dropped");
                    }
                    server.sendFile(exchange, FILE, 0);
                    break;
                case "/hold.bin":
                    server.sendFile(exchange, FILE, 10000);
                    break;
                default:
                    server.sendFile(exchange, FILE, 0);
            }
        });
        dir = Files.createTempDirectory("dl").toFile();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ResultCallback result() {
        return new ResultCallback() {
            @Override
            public void onComplete() {
                events.add("complete" + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }

            @Override
            public void onError(TaskError e) {
                error = e;
                events.add("error");
            }
        };
    }

    private DownloadTask task(String name) {
        return new TaskBuilder(server.url("/" + name), name, dir.getPath()).build()
                .setSizeListener(total -> events.add("size " + total))
                .setConnectListener(() -> events.add("connected"))
                .setRetryListener(() -> events.add("retry"))
                .setProgressCallback(() -> events.add("cancel"));
    }

    @Test
    public void startDownloadsTheFileAndCompletesOnTheMainThread() throws Exception {
        DownloadTask task = task("app.bin");
        int id = task.start(result());
        assertEquals(TaskStore.getUniqueId(server.url("/app.bin"), "app.bin", dir.getPath()), id);
        waitUntil("complete", () -> events.contains("complete on main"));
        assertEquals(Arrays.asList("connected", "size " + FILE.length, "complete on main"), events);
        assertArrayEquals(FILE, Files.readAllBytes(new File(dir, "app.bin").toPath()));
        assertFalse(new File(TaskStore.getTempPath("app.bin", dir.getPath())).exists());
        assertEquals("Downloader", server.seen.get(0).agent);
    }

    @Test
    public void serverErrorGivesOnErrorAndABrokenTransferIsRetriedWithRange() throws Exception {
        task("missing.bin").start(result());
        waitUntil("error", () -> events.contains("error"));
        assertEquals(404, error.getResponseCode());
        assertTrue(error.isServerError());
        assertFalse(new File(dir, "missing.bin").exists());

        events.clear();
        task("flaky.bin").start(result());
        waitUntil("complete", () -> events.contains("complete on main"));
        assertTrue(events.contains("retry"));
        assertNull(server.seen.get(1).range);
        assertEquals("bytes=20000-", server.seen.get(2).range);
        assertArrayEquals(FILE, Files.readAllBytes(new File(dir, "flaky.bin").toPath()));
    }

    @Test
    public void cancelDeletesTheTempFileAndASecondStartResumesFromIt() throws Exception {
        DownloadTask task = task("hold.bin");
        File temp = new File(TaskStore.getTempPath("hold.bin", dir.getPath()));
        task.start(result());
        waitUntil("connected", () -> events.contains("connected"));
        task.cancel();
        server.gate.countDown();
        waitUntil("cancel callback", () -> events.contains("cancel"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(temp.exists());
        assertFalse(new File(dir, "hold.bin").exists());
        assertFalse(events.contains("complete on main"));

        // bytes left by an interrupted run: the next start asks only for the rest
        Files.write(temp.toPath(), Arrays.copyOf(FILE, 30000));
        events.clear();
        task.start(result());
        waitUntil("complete", () -> events.contains("complete on main"));
        assertEquals("bytes=30000-", server.seen.get(1).range);
        assertTrue(events.contains("size " + FILE.length));
        assertArrayEquals(FILE, Files.readAllBytes(new File(dir, "hold.bin").toPath()));
        assertFalse(temp.exists());
    }
}
