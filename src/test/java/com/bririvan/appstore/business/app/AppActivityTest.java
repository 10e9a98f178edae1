/*
 * Drives the app details screen under Robolectric against the stub store server, one scenario per
 * test: showing the details, downloading with progress, resuming onto bytes already on disk,
 * installing then opening, deriving the button state, and cancelled or refused downloads. setUp
 * resets the app statics and starts the server before each test, and tearDown destroys the
 * activity before stopping the server. Each test builds a launch extra, either with data or inside
 * stateShown. It starts the screen with start, which blocks until the five-item details list
 * arrives. It then drives the DownloadProgressButton and checks its numeric state, the saved apk,
 * the database record and the server's report count.
 */
package com.bririvan.appstore.business.app;

import static com.bririvan.appstore.StoreTestSupport.layoutAll;
import static com.bririvan.appstore.StoreTestSupport.resetAppStatics;
import static com.bririvan.appstore.StoreTestSupport.rowTexts;
import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.R;
import com.bririvan.appstore.business.applist.obj.AppData;
import com.bririvan.appstore.business.applist.obj.DownloadAppData;
import com.bririvan.appstore.db.DatabaseHelper;
import com.bririvan.appstore.util.AppUtils;
import com.fast.fastxs.weight.DownloadProgressButton;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import app.http.manager.HttpManager;
import server.Catalog;
import server.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Held so that tearDown and stateShown can take the running activity through pause, stop and
     * destroy; it stays null until start is first called.
     */
    private ActivityController<AppActivity> controller;
    private DatabaseHelper db;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts and before the database helper is fetched, so each test
        // begins from reset app statics.
        resetAppStatics();
        StoreServer.start();
        StoreServer.reset();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
    }

    @After
    public void tearDown() {
        // The activity is torn down while the server still runs, and only then does the server
        // stop; the null check covers a test that never started the screen.
        if (controller != null) controller.pause().stop().destroy();
        StoreServer.stop();
    }

    /** The extra as the list builds it from a catalog app's appInfoVo. */
    private static AppData data(Catalog.App a) {
        // The keys mirror the appInfoVo fields the list reads, and the logo URL points at the stub
        // server's icon path for this app id.
        HashMap<String, Object> vo = new HashMap<>();
        vo.put("appid", a.id);
        vo.put("appName", a.name);
        vo.put("logo", "http://appstore.example:8081/img/icon/" + a.id + ".png");
        vo.put("appDesc", a.desc);
        vo.put("pkgName", a.pkgName);
        vo.put("appInstallPackage", a.fileUuid);
        vo.put("versionCode", a.versionCode);
        // The helper is looked up again here because this method is static and cannot reach the db
        // field.
        return AppData.map2WatchData(vo, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
    }

    private AppActivity start(AppData data) {
        // setup() runs create, start and resume with the app data under the extra key data.
        controller = Robolectric.buildActivity(AppActivity.class, new Intent().putExtra("data", data)).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerview);
        // The five items are the banner at position 0 plus the four detail rows that the first
        // test reads back.
        waitUntil("the details", () -> list.getAdapter().getItemCount() == 5);
        return controller.get();
    }

    private DownloadProgressButton button() {
        return controller.get().findViewById(R.id.donwloadDail);
    }

    private void install(String pkg, int versionCode) {
        // Registers the package with the shadow package manager at this versionCode, so the screen
        // sees it as installed without any apk existing.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private File saved(Catalog.App a) {
        // This is where the download lands: the files dir, then fileUuid followed by versionCode
        // and .apk, so a fileUuid f with versionCode 3 gives f3.apk.
        return new File(app.getFilesDir(), a.fileUuid + a.versionCode + ".apk");
    }

    @Test
    public void startShowsDetailsTitleIconAndDownloadButton() {
        Catalog.App a = StoreServer.catalog().byId(101);
        AppActivity activity = start(data(a));
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        layoutAll(list);

        assertEquals(Arrays.asList("Description", "Size", "Version", "Updated"), rowTexts(list, R.id.title));
        // The size value is compared with AppUtils.formatSize applied to the served apk's byte
        // length.
        assertEquals(Arrays.asList(a.desc, AppUtils.formatSize("" + StoreServer.apkFile(a.fileUuid).length()), a.versionName, a.updatedAt),
                rowTexts(list, R.id.value));
        // Child 0 of the list is the Banner, which holds one child per banner in the catalog
        // entry.
        assertEquals(a.banners, ((Banner) list.getChildAt(0)).getChildCount());
        assertEquals(a.name, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        waitUntil("the icon", () -> ((ImageView) activity.findViewById(R.id.icon)).getDrawable() != null);
        // State 1 is what this app shows when it is not installed and has no saved apk.
        assertEquals(1, button().getState());
    }

    @Test
    public void downloadShowsProgressThenRecordsAndReports() throws Exception {
        Catalog.App a = StoreServer.catalog().byId(101);
        start(data(a));
        button().performClick();
        // The state turns to 2 on the click itself, but 4 arrives only when the download completes
        // on another thread, hence the wait.
        assertEquals(2, button().getState());
        waitUntil("the download", () -> button().getState() == 4);

        // The saved file must equal the served apk byte for byte, and the database records its
        // path and the app name under the package name.
        assertArrayEquals(Files.readAllBytes(StoreServer.apkFile(a.fileUuid).toPath()), Files.readAllBytes(saved(a).toPath()));
        assertEquals(saved(a).getPath(), db.getSavePath(a.pkgName));
        assertEquals(a.name, db.getAppName(a.pkgName));
        // The report reaches the server asynchronously, so the count is awaited rather than read
        // once.
        waitUntil("the report", () -> StoreServer.reportCount(a.id) == 1);
        // Parsing the saved apk proves it is a real package carrying the catalog's package name
        // and versionCode.
        PackageInfo parsed = AppUtils.getApkPackageInfo(app, saved(a).getPath());
        assertEquals(a.pkgName, parsed.packageName);
        assertEquals(a.versionCode, parsed.versionCode);
    }

    @Test
    public void downloadedInstallsAndInstalledOpens() {
        Catalog.App a = StoreServer.catalog().byId(101);
        start(data(a));
        button().performClick();
        waitUntil("the download", () -> button().getState() == 4);

        // Clicking in state 4 starts the installer; idleFor advances the main looper's clock so
        // that delayed posts run before the started intent is read.
        button().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The apk is handed out through the fileProvider authority under files/, not as a plain
        // file path.
        assertEquals("content://com.bririvan.appstore.fileProvider/files/" + saved(a).getName(), installer.getData().toString());

        // The system installs it: the broadcast turns the button to open, which starts the app.
        install(a.pkgName, a.versionCode);
        // Gives the package a launcher activity named pkg.Main for the later open click to start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(a.pkgName);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve(a.pkgName));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + a.pkgName)));
        // Idling the main looper delivers the broadcast to the screen before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, button().getState());
        button().performClick();
        assertEquals(a.pkgName, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void downloadResumesFromTheBytesOnDisk() throws Exception {
        Catalog.App a = StoreServer.catalog().byId(103);
        // Read first so that the part past the first 10000 bytes can be compared.
        byte[] apk = Files.readAllBytes(StoreServer.apkFile(a.fileUuid).toPath());
        // Bytes on disk that the server never sent: a resumed download keeps them.
        Files.write(saved(a).toPath(), new byte[10000]);
        start(data(a));
        button().performClick();
        waitUntil("the download", () -> button().getState() == 4);

        byte[] file = Files.readAllBytes(saved(a).toPath());
        // The first 10000 bytes must still be zero, so they were kept rather than fetched again,
        // and the rest must be the apk from offset 10000 on; for a 30000-byte apk only 20000 bytes
        // are sent.
        assertArrayEquals(new byte[10000], Arrays.copyOf(file, 10000));
        assertArrayEquals(Arrays.copyOfRange(apk, 10000, apk.length), Arrays.copyOfRange(file, 10000, file.length));
        // The record's fileSize is the whole apk length, not just the resumed part.
        assertEquals(apk.length, db.queryAll(DownloadAppData.class).get(0).fileSize);
    }

    @Test
    public void buttonStateFollowsInstalledVersionAndSavedApk() throws Exception {
        Catalog.App a = StoreServer.catalog().byId(102);
        // With nothing installed and no record, the state is 1.
        stateShown(a, 1);
        install(a.pkgName, a.versionCode);
        // Installing the catalog's own versionCode gives state 5.
        stateShown(a, 5);
        install(a.pkgName, a.versionCode - 1);
        // Replacing it with versionCode - 1 gives state 6.
        stateShown(a, 6);
        // A saved apk counts only when it holds the server's version.
        DownloadAppData d = new DownloadAppData();
        d.pkgName = a.pkgName;
        d.appid = a.id;
        d.appName = a.name;
        // This record points at another app's apk, so the state stays 6.
        d.savePath = StoreServer.apkFile("watch-calculator").getPath();
        db.insertData(DownloadAppData.class, d);
        stateShown(a, 6);
        // The old record is deleted first so that the second insert does not meet the earlier
        // record for the same package.
        db.deleteData(DownloadAppData.class, a.pkgName);
        d.savePath = saved(a).getPath();
        db.insertData(DownloadAppData.class, d);
        // With the catalog's own apk at the recorded path, the state becomes 4.
        Files.copy(StoreServer.apkFile(a.fileUuid).toPath(), saved(a).toPath());
        stateShown(a, 4);
        shadowOf(app.getPackageManager()).deletePackage(a.pkgName);
        // State 4 holds even after the package is removed, so a matching saved apk decides the
        // state regardless of the install.
        stateShown(a, 4);
    }

    /** The button takes the state from the server's details (on the reply's thread), for an extra without a status. */
    private void stateShown(Catalog.App a, int state) {
        // Each call starts a fresh activity, so the previous one is destroyed first.
        if (controller != null) controller.pause().stop().destroy();
        // Only appid and pkgName are set, so the state must come from the server's details reply.
        AppData data = new AppData();
        data.appid = a.id;
        data.pkgName = a.pkgName;
        start(data);
        waitUntil("button state " + state, () -> button().getState() == state);
    }

    @Test
    public void cancelledAndRefusedDownloadsResetTheButton() throws Exception {
        Catalog.App a = StoreServer.catalog().byId(101);
        byte[] apk = Files.readAllBytes(StoreServer.apkFile(a.fileUuid).toPath());
        start(data(a));
        // The stub server is stopped so that this socket can take port 8081 in its place.
        StoreServer.stop();
        // A server that gives the apk's link, then half of the apk, and holds the connection.
        try (ServerSocket slow = new ServerSocket(8081, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> {
                // The first connection asks for the apk link and gets JSON pointing at /apk/x.apk;
                // answer then returns the second connection, which is the file request.
                try (Socket url = slow.accept(); Socket file = answer(url, slow, "{\"code\":0,\"data\":\"http://appstore.example:8081/apk/x.apk\"}")) {
                    file.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + apk.length + "\r\n\r\n").getBytes());
                    // Content-Length claims the whole apk but only its first half is sent, then
                    // the thread sleeps 10 s holding the connection, so the download stays open at
                    // half.
                    file.getOutputStream().write(apk, 0, apk.length / 2);
                    file.getOutputStream().flush();
                    Thread.sleep(10000);
                } catch (Exception e) {
                    // closed by the test
                }
            });
            // As a daemon, the thread does not keep the JVM alive if it is still sleeping when the
            // test ends.
            server.setDaemon(true);
            server.start();
            button().performClick();
            // The expected percent uses integer arithmetic: for a 1001-byte apk, 500 bytes are
            // sent and 500 * 100 / 1001 gives 49, so the button shows 49%.
            long half = apk.length / 2 * 100L / apk.length;
            waitUntil("half of the apk", () -> button().getProgress() == half);
            assertEquals(half + "%", button().getText().toString());

            // Clicking while the download runs opens a dialog, and its negative button cancels the
            // download.
            button().performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, button().getState());
            // The running call is found under the app id in the HTTP manager's handles and must be
            // cancelled.
            assertTrue(HttpManager.getInstance().getCallHandles().get(a.id).getCall().isCanceled());
        }
        // After the cancel, the half stays on disk, no save path is recorded and no report is
        // sent.
        assertEquals(apk.length / 2, saved(a).length());
        assertEquals("", db.getSavePath(a.pkgName));
        assertEquals(0, StoreServer.reportCount(a.id));

        // The server refuses a file it does not know: its message shows and the button resets.
        StoreServer.start();
        controller.pause().stop().destroy();
        AppData unknown = data(a);
        // An unknown appInstallPackage makes the server refuse the file with a message.
        unknown.appInstallPackage = "no-such-file";
        start(unknown);
        button().performClick();
        waitUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("file not found: no-such-file", ShadowToast.getTextOfLatestToast());
        assertEquals(1, button().getState());
    }

    /** Reads one request's head, answers it with the JSON and closes; returns the next connection. */
    private static Socket answer(Socket s, ServerSocket server, String json) throws Exception {
        // Skips the request line and headers up to the blank line, then answers with a
        // fixed-length JSON body and Connection: close.
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        while (!in.readLine().isEmpty()) ;
        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nConnection: close\r\nContent-Length: "
                + json.length() + "\r\n\r\n" + json).getBytes());
        s.getOutputStream().flush();
        // Waits for the client's next connection and reads only its request line before handing it
        // back.
        Socket next = server.accept();
        new BufferedReader(new InputStreamReader(next.getInputStream())).readLine();
        return next;
    }

    private static ResolveInfo resolve(String pkg) {
        // Builds a launcher entry whose activity is pkg.Main, for addResolveInfoForIntent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }
}
