/*
 * Checks the rules behind download state on the list. These cover how a row's status and button
 * state follow from installed version, listing version and saved apk, and how progress, completion
 * and failure broadcasts move a row. They also cover how some packages get their own handling. A
 * DownloadFlowsTest instance supplies setup, teardown and helpers. Most tests skip the real
 * service: startDownload taps and discards the start request, and broadcast sends the local
 * intents the list listens for, idling the main looper after each one.
 */
package com.bririvan.appstore.business.applist;

import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bririvan.appstore.R;
import com.bririvan.appstore.business.applist.mvvm.AppListView;
import com.bririvan.appstore.business.applist.obj.AppData;
import com.bririvan.appstore.business.applist.obj.DownloadAppData;
import com.bririvan.appstore.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StoreServer;

/** The rules the downloads rest on. Uses DownloadFlowsTest's glue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Package given its own rules in specialPackages.
     */
    static final String ALIPAY = "com.eg.android.AlipayGphone";
    /**
     * A plain field, so JUnit runs none of DownloadFlowsTest's annotated methods for it. The
     * methods below call its setup and teardown, and its controller, list and services are the
     * state the helpers share.
     */
    final DownloadFlowsTest s = new DownloadFlowsTest();

    @Before
    public void startServer() {
        s.startServer();
    }

    @After
    public void stopAll() throws Exception {
        s.stopAll();
    }

    void broadcast(String action, long taskId, long current, long total) {
        Intent intent = new Intent(action).putExtra("taskId", taskId);
        // Only progress intents carry current and total. A failure reuses current as errorCode
        // when it is nonzero, so passing 0 sends a failure with no errorCode.
        if (action.equals(AppListView.ACTION_DOWNLOAD_PROGRESS)) intent.putExtra("current", current).putExtra("total", total);
        if (action.equals(AppListView.ACTION_DOWNLOAD_FAILED) && current != 0) intent.putExtra("errorCode", (int) current);
        LocalBroadcastManager.getInstance(s.app).sendBroadcast(intent);
        // Idling delivers the local broadcast to the list's receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row's download button and waits until the app has asked the host to start the service. */
    AppData startDownload(int row) {
        s.button(row).performClick();
        waitUntil("service start", () -> shadowOf(s.app).peekNextStartedService() != null);
        // Clearing the recorded start means the service never runs, so only the test's own
        // broadcasts move this row, and later peeks see only new starts.
        shadowOf(s.app).clearStartedServices();
        return s.data(row);
    }

    /** The catalog's app at that index as the list shows it; fileUuid and version name its apk. */
    static AppData listed(int i, String fileUuid, int versionCode) {
        AppData d = new AppData();
        // A null fileUuid or a versionCode of 0 falls back to the catalog's own value, so
        // listed(1, null, 0) is row 1 exactly as served.
        d.pkgName = StoreServer.catalog().apps.get(i).pkgName;
        d.appInstallPackage = fileUuid == null ? StoreServer.catalog().apps.get(i).fileUuid : fileUuid;
        d.versionCode = versionCode == 0 ? StoreServer.catalog().apps.get(i).versionCode : versionCode;
        return d;
    }

    @Test
    public void listStateComesFromInstalledVersionListingVersionAndSavedApk() throws Exception {
        DownloadFlowsTest.install("com.example.watch.calculator", 3);  // listing 3: open
        DownloadFlowsTest.install("com.example.watch.flashlight", 4);  // listing 5, apk 5 saved: install
        s.saveDownload(listed(1, null, 0));
        DownloadFlowsTest.install("com.example.watch.stopwatch", 1);   // listing 2, no apk: download
        s.saveDownload(listed(3, null, 0));                           // not installed, apk saved: install
        DownloadFlowsTest.install("com.example.watch.snake", 1);       // listing 4, saved apk is 2: update
        s.saveDownload(listed(4, "watch-stopwatch", 2));
        s.start();
        AppData.AppInfoStats[] expected = {AppData.AppInfoStats.OPEN, AppData.AppInfoStats.DOWNLOAD_FINISH,
                AppData.AppInfoStats.NORMAL, AppData.AppInfoStats.DOWNLOAD_FINISH, AppData.AppInfoStats.UPDATE};
        // Button state paired with each expected status: 5 with OPEN, 4 with DOWNLOAD_FINISH, 1
        // with NORMAL, 6 with UPDATE.
        int[] buttons = {5, 4, 1, 4, 6};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("row " + i, expected[i], s.data(i).status);
            assertEquals("row " + i, buttons[i], s.button(i).getState());
        }
    }

    @Test
    public void onResumeRebuildsStatesFromRecordsFilesAndInstalledPackages() throws Exception {
        s.start();
        s.saveDownload(s.data(0));
        DownloadFlowsTest.install(s.data(1).pkgName, 1);
        s.data(2).status = AppData.AppInfoStats.DOWNLOAD_FINISH;     // its record is gone
        AppData downloading = startDownload(3);
        // After resume, row 0 shows its new record (4) and row 1 its install (5). Row 2 falls back
        // to 1 because no record backs its DOWNLOAD_FINISH, and the row being downloaded keeps
        // DOWNLOADING.
        s.controller.pause().resume();
        assertEquals(4, s.button(0).getState());
        assertEquals(5, s.button(1).getState());
        assertEquals(1, s.button(2).getState());
        assertEquals(AppData.AppInfoStats.DOWNLOADING, downloading.status);
    }

    @Test
    public void progressIsATruncatedPercentageAndCompletionIsReportedOnce() throws Exception {
        s.start();
        AppData app = startDownload(0);
        // The percentage is truncated, not rounded: 999 of 1000 gives 99.
        broadcast(AppListView.ACTION_DOWNLOAD_PROGRESS, app.appid, 999, 1000);
        assertEquals(99, app.progress);
        assertEquals("99%", s.button(0).getText().toString());
        // Sizes beyond the int range still work: 3,000,000,000 of 4,000,000,000 gives 75.
        broadcast(AppListView.ACTION_DOWNLOAD_PROGRESS, app.appid, 3_000_000_000L, 4_000_000_000L);
        assertEquals(75, app.progress);
        broadcast(AppListView.ACTION_DOWNLOAD_PROGRESS, app.appid, 5, 0);   // no total yet: nothing
        assertEquals(75, app.progress);

        // Two full-progress broadcasts and a completion must still yield one report and one saved
        // record. The sleep leaves time for a late second report to appear.
        broadcast(AppListView.ACTION_DOWNLOAD_PROGRESS, app.appid, 4096, 4096);
        broadcast(AppListView.ACTION_DOWNLOAD_PROGRESS, app.appid, 4096, 4096);
        broadcast(AppListView.ACTION_DOWNLOAD_COMPLETE, app.appid, 0, 0);
        waitUntil("report", () -> StoreServer.reportCount(app.appid) > 0);
        Thread.sleep(300); // room for a second report, were one sent
        assertEquals(1, StoreServer.reportCount(app.appid));
        assertEquals(1, DatabaseHelper.getInstance(s.app).queryAll(DownloadAppData.class).size());
        assertEquals(AppData.AppInfoStats.DOWNLOAD_FINISH, app.status);

        AppData failing = startDownload(1);                                  // (-1, -1) marks a failure
        broadcast(AppListView.ACTION_DOWNLOAD_PROGRESS, failing.appid, -1, -1);
        assertEquals(AppData.AppInfoStats.NORMAL, failing.status);
        assertEquals(s.app.getString(R.string.down_failed), ShadowToast.getTextOfLatestToast());

        s.data(2).appid = 5;                                                 // the self-update's id, no update dialog
        AppData five = startDownload(2);
        // With no update dialog open, progress for id 5 reaches its row like any other: 500 of
        // 1000 gives 50.
        broadcast(AppListView.ACTION_DOWNLOAD_PROGRESS, 5, 500, 1000);
        assertEquals(50, five.progress);
    }

    @Test
    public void failureCodesResetTheRowOrToast() throws Exception {
        s.start();
        AppData cancelled = startDownload(0);
        // Code 4001 resets the row to NORMAL and state 1, and the apk name must not remain in
        // DownloadPrefs' download_paths.
        broadcast(AppListView.ACTION_DOWNLOAD_FAILED, cancelled.appid, 4001, 0);
        assertEquals(AppData.AppInfoStats.NORMAL, cancelled.status);
        assertEquals(1, s.button(0).getState());
        assertFalse(s.app.getSharedPreferences("DownloadPrefs", 0).getString("download_paths", "").contains(cancelled.appInstallPackage));

        AppData refused = startDownload(1);                                  // no errorCode: 403
        broadcast(AppListView.ACTION_DOWNLOAD_FAILED, refused.appid, 0, 0);
        assertEquals(AppData.AppInfoStats.NORMAL, refused.status);

        DownloadFlowsTest.install(s.data(2).pkgName, 1);                      // older installed, newer apk saved
        s.saveDownload(s.data(2));
        AppData update = startDownload(2);
        // Code 1000 on a row that already has a saved apk returns it to DOWNLOAD_FINISH and state
        // 4 rather than NORMAL.
        broadcast(AppListView.ACTION_DOWNLOAD_FAILED, update.appid, 1000, 0);
        assertEquals(AppData.AppInfoStats.DOWNLOAD_FINISH, update.status);
        assertEquals(4, s.button(2).getState());

        broadcast(AppListView.ACTION_DOWNLOAD_FAILED, 999, 1000, 0);        // not in the list: IO toast
        assertEquals(s.app.getString(R.string.http_io_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        s.controller.get().onBackPressed();                                  // back cancels all: one toast less
        // After back, the next failure shows no toast and the one after it toasts again, so the
        // suppression covers a single failure.
        broadcast(AppListView.ACTION_DOWNLOAD_FAILED, 999, 1000, 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        broadcast(AppListView.ACTION_DOWNLOAD_FAILED, 999, 1000, 0);
        assertEquals(s.app.getString(R.string.http_io_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bodyBrokenMidStreamResetsTheRow() {
        s.start();
        AppData calc = s.data(0);
        StoreServer.holdApks(true);
        s.button(0).performClick();
        s.runStartedService();
        waitUntil("first chunk", () -> calc.progress > 0);
        // Stopping the server after the first chunk breaks the body mid-transfer, and the row must
        // return to NORMAL and state 1.
        StoreServer.stop();
        waitUntil("reset", () -> calc.status == AppData.AppInfoStats.NORMAL);
        assertEquals(1, s.button(0).getState());
    }

    @Test
    public void downloadingRowIsNotDeleted() throws Exception {
        s.start();
        s.saveDownload(s.data(0));
        AppData app = startDownload(0);
        // The row has a saved apk and record but is downloading again. Confirming the long-press
        // dialog must leave both the file and the record in place.
        s.row(0).performLongClick();
        DownloadFlowsTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.apkIn(app).exists());
        assertFalse(DatabaseHelper.getInstance(s.app).getSavePath(app.pkgName).isEmpty());
    }

    @Test
    public void specialPackages() throws Exception {
        s.start();
        AppData big = s.data(0);
        big.pkgName = "com.tencent.android.qqdownloader";                  // asks first
        s.button(0).performClick();
        // Declining the prompt leaves the row NORMAL; accepting it starts the service.
        DownloadFlowsTest.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AppData.AppInfoStats.NORMAL, big.status);
        s.button(0).performClick();
        DownloadFlowsTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("service start", () -> shadowOf(s.app).peekNextStartedService() != null);
        shadowOf(s.app).clearStartedServices();

        AppData alipay = s.data(1);                                          // 3021 is kept under its own key
        alipay.pkgName = ALIPAY;
        alipay.versionCode = 3021;
        s.button(1).performClick();
        s.runStartedService();
        waitUntil("completion", () -> alipay.status == AppData.AppInfoStats.DOWNLOAD_FINISH);
        DatabaseHelper db = DatabaseHelper.getInstance(s.app);
        // The record is stored under the package name with 3021 appended, and the plain name finds
        // nothing. A tap on the finished row still opens the installer on that apk.
        assertEquals(s.apkIn(alipay).getAbsolutePath(), db.getSavePath(ALIPAY + "3021"));
        assertEquals("", db.getSavePath(ALIPAY));
        s.button(1).performClick();
        assertTrue(shadowOf(s.app).getNextStartedActivity().getData().toString().endsWith(s.apkIn(alipay).getName()));

        AppData other = s.data(2);                                           // installed, not 3021: a tip
        other.pkgName = ALIPAY;
        s.saveDownload(other);
        DownloadFlowsTest.install(ALIPAY, 100);
        other.status = AppData.AppInfoStats.DOWNLOAD_FINISH;
        // The status was set directly on the data, so the adapter must rebind before the button
        // reflects it.
        s.list.getAdapter().notifyDataSetChanged();
        s.button(2).performClick();
        // The package is installed at 100 and a download is finished, so a tap shows a tip toast
        // and starts no installer.
        assertEquals(s.app.getString(R.string.alipay_wear_uninstall_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s.app).getNextStartedActivity());
    }
}
