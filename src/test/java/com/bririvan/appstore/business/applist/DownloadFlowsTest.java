/*
 * Drives the app list end to end under Robolectric against a local StoreServer. Each test builds
 * AppListActivity and waits for the first page of six rows. It then taps row buttons or the
 * details dialog, and runs DownloadService itself from the intent the shadow application recorded,
 * because a started service is only recorded there. Assertions check that three places agree: the
 * row's AppData status and progress, the DownloadProgressButton state or text, and the files
 * folder with its DatabaseHelper record. DownloadRulesTest builds one instance of this class and
 * calls its setup, teardown and helpers.
 */
package com.bririvan.appstore.business.applist;

import static com.bririvan.appstore.StoreTestSupport.layoutAll;
import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.bririvan.appstore.R;
import com.bririvan.appstore.StoreTestSupport;
import com.bririvan.appstore.business.applist.adapter.AppItemAdapter;
import com.bririvan.appstore.business.applist.obj.AppData;
import com.bririvan.appstore.business.applist.obj.DownloadAppData;
import com.bririvan.appstore.db.DatabaseHelper;
import com.bririvan.appstore.service.DownloadService;
import com.bririvan.appstore.view.RingProgressBar;
import com.fast.fastxs.weight.DownloadProgressButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StoreServer;

/** Downloads from the list and its details dialog, through DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowsTest {
    /**
     * Package of the app shown in row 0; saved-path lookups and fake installs in these tests use
     * this name.
     */
    static final String CALC = "com.example.watch.calculator";
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<AppListActivity> controller;
    /**
     * Each service built by runStartedService is kept here so stopAll can destroy it before the
     * activity and the server go away.
     */
    final List<ServiceController<DownloadService>> services = new ArrayList<>();
    RecyclerView list;

    @Before
    public void startServer() {
        // Resetting before starting lets each test begin from the server's default state, whatever
        // the previous test set.
        StoreServer.reset();
        StoreServer.start();
    }

    @After
    public void stopAll() throws Exception {
        // Teardown order matters: services that read the files and the server go first, then the
        // activity, then the server, and static app state is cleared last so the next activity
        // starts fresh.
        for (ServiceController<DownloadService> s : services) s.destroy();
        if (controller != null) controller.pause().stop().destroy();
        StoreServer.stop();
        StoreServer.reset();
        StoreTestSupport.resetAppStatics();
    }

    // ---- glue ----

    void start() {
        // setup() runs create, start and resume. The list then fills from the server, so the wait
        // for six rows must come before any row is read, and layoutAll gives each row a view
        // holder.
        controller = Robolectric.buildActivity(AppListActivity.class).setup();
        list = controller.get().findViewById(R.id.recyclerview);
        waitUntil("page 1", () -> list.getAdapter().getItemCount() == 6);
        layoutAll(list);
    }

    AppData data(int row) {
        // Returns the live AppData the adapter holds. A test can watch status and progress change
        // on it, and can change fields such as appInstallPackage or pkgName before a tap.
        return ((AppItemAdapter) list.getAdapter()).getList().get(row).getData().value;
    }

    DownloadProgressButton button(int row) {
        // The list is laid out again before each lookup, since rows may have changed and
        // findViewHolderForAdapterPosition only sees laid-out rows.
        layoutAll(list);
        return row(row).findViewById(R.id.status);
    }

    View row(int row) {
        layoutAll(list);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Runs the service the app started, as the host would. */
    void runStartedService() {
        // The test waits for the recorded intent and builds the service from it, with flags 0 and
        // start id 1. getNextStartedService consumes the intent, so each call runs one start.
        waitUntil("service start", () -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        services.add(Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1));
    }

    File apkIn(AppData d) {
        // Follows the app's naming of saved apks, appInstallPackage then versionCode:
        // "watch-stopwatch" with version 2 gives watch-stopwatch2.apk in the files folder.
        return new File(app.getFilesDir(), d.appInstallPackage + d.versionCode + ".apk");
    }

    static byte[] served(AppData d) throws IOException {
        // Bytes the server serves for that appInstallPackage, read from its file, so a downloaded
        // apk can be compared byte for byte.
        return Files.readAllBytes(StoreServer.apkFile(d.appInstallPackage).toPath());
    }

    /** A finished download of the row's app: the served apk in the files folder and its record. */
    void saveDownload(AppData d) throws IOException {
        // Both parts are written, the apk bytes and a record whose savePath points at them. The
        // tests look the record up by pkgName through getSavePath and compare the file.
        Files.write(apkIn(d).toPath(), served(d));
        DownloadAppData rec = new DownloadAppData();
        rec.pkgName = d.pkgName;
        rec.appName = d.appName;
        rec.appInstallPackage = d.appInstallPackage;
        rec.versionCode = d.versionCode;
        rec.savePath = apkIn(d).getAbsolutePath();
        DatabaseHelper.getInstance(app).insertData(DownloadAppData.class, rec);
    }

    static void install(String pkg, int versionCode) {
        // Registers a fake installed package with only packageName and versionCode set. The rule
        // tests set this version below, equal to or above the listing's versionCode.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    static void clickDialogButton(int which) {
        // Idling the main looper after the click runs the work the click posted, such as a
        // dismissal or a list refresh, before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---- flows ----

    @Test
    public void downloadFromDetailsShowsProgressThenRecordsReportsAndOffersInstall() throws Exception {
        start();
        AppData calc = data(0);
        row(0).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        waitUntil("details", () -> ((RecyclerView) details.findViewById(R.id.recyclerview)).getAdapter().getItemCount() > 0);
        DownloadProgressButton dialogButton = details.findViewById(R.id.donwloadDail);
        // Holding the apks keeps the download open after some bytes. The in-between state can then
        // be checked: progress above 0 and below 100, with the same percentage on the dialog
        // button and on row 0.
        StoreServer.holdApks(true);
        dialogButton.performClick();
        runStartedService();
        waitUntil("first chunk", () -> calc.progress > 0);
        assertEquals(AppData.AppInfoStats.DOWNLOADING, calc.status);
        assertTrue(calc.progress < 100);
        assertEquals(calc.progress + "%", dialogButton.getText().toString());
        assertEquals(calc.progress + "%", button(0).getText().toString());

        // Releasing the hold lets the transfer finish. Completion is checked as status, one report
        // to the server, bytes equal to the served apk, a record with the file's path, and state 4
        // on both buttons.
        StoreServer.holdApks(false);
        waitUntil("completion", () -> calc.status == AppData.AppInfoStats.DOWNLOAD_FINISH);
        waitUntil("report", () -> StoreServer.reportCount(calc.appid) == 1);
        assertArrayEquals(served(calc), Files.readAllBytes(apkIn(calc).toPath()));
        assertEquals(apkIn(calc).getAbsolutePath(), DatabaseHelper.getInstance(app).getSavePath(CALC));
        assertEquals(4, button(0).getState());
        assertEquals(4, dialogButton.getState());
    }

    @Test
    public void serverErrorReplyShowsItsMessage() {
        start();
        // The server has no file under this name, so its error text must appear as the toast and
        // no service start may be recorded.
        data(1).appInstallPackage = "gone-from-server";
        button(1).performClick();
        waitUntil("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("file not found: gone-from-server", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void networkFailureDuringDownloadResetsTheRow() {
        start();
        button(2).performClick();
        waitUntil("service start", () -> shadowOf(app).peekNextStartedService() != null);
        // The server stops after the app asked for the service but before the service runs. The
        // service's request fails, and the row must return to NORMAL with button state 1.
        StoreServer.stop();
        runStartedService();
        waitUntil("reset", () -> data(2).status == AppData.AppInfoStats.NORMAL);
        assertEquals(1, button(2).getState());
    }

    @Test
    public void cancelAsksThenStopsAndALaterDownloadResumesFromTheFile() throws Exception {
        start();
        AppData calc = data(0);
        StoreServer.holdApks(true);
        button(0).performClick();
        runStartedService();
        waitUntil("first chunk", () -> calc.progress > 0);

        // A tap on a downloading row asks first. The positive button keeps the download running;
        // the negative one cancels it.
        button(0).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // continue
        assertEquals(AppData.AppInfoStats.DOWNLOADING, calc.status);

        button(0).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // cancel the download
        waitUntil("reset", () -> button(0).getState() == 1);
        assertEquals(app.getString(R.string.down_failed) + calc.appName, ShadowToast.getTextOfLatestToast());
        // Cancelling leaves a partial file, longer than zero and shorter than the full apk. The
        // second run must still end with bytes equal to the served apk.
        long partial = apkIn(calc).length();
        assertTrue(partial > 0 && partial < served(calc).length);

        StoreServer.holdApks(false);
        button(0).performClick();
        runStartedService();
        waitUntil("completion", () -> calc.status == AppData.AppInfoStats.DOWNLOAD_FINISH);
        assertArrayEquals(served(calc), Files.readAllBytes(apkIn(calc).toPath()));
    }

    @Test
    public void installStartsThePackageInstallerOnTheSavedApk() throws Exception {
        start();
        saveDownload(data(0));
        // Pausing and resuming makes the activity rebuild row states and pick up the record and
        // file written after the list loaded. With state 4, a tap opens the installer.
        controller.pause().resume();
        assertEquals(4, button(0).getState());
        button(0).performClick();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The apk is offered through a content URI under the fileProvider authority, not as a file
        // path.
        assertEquals(Uri.parse("content://com.bririvan.appstore.fileProvider/files/" + apkIn(data(0)).getName()), installer.getData());
    }

    @Test
    public void openLaunchesAnInstalledAppAndADisabledOneToasts() {
        // The install and a launcher activity are registered before start, so the first load
        // already shows row 0 as installed (state 5) and a tap resolves to the calculator's
        // package.
        install(CALC, 3);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CALC);
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = CALC;
        ri.activityInfo.name = CALC + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, ri);
        start();
        assertEquals(5, button(0).getState());
        button(0).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CALC, started.getComponent().getPackageName());

        // With the launcher entry gone and the app disabled, a tap must only toast app_disable and
        // start no activity.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(launch, CALC);
        app.getPackageManager().setApplicationEnabledSetting(CALC, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        button(0).performClick();
        assertEquals(app.getString(R.string.app_disable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void longPressDeletesTheDownloadedApkAndItsRecord() throws Exception {
        start();
        AppData calc = data(0);
        saveDownload(calc);
        controller.pause().resume();
        // Long-press then confirm removes the apk and its record, and the row falls back to
        // NORMAL. getSavePath gives an empty string when no record exists.
        row(0).performLongClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(apkIn(calc).exists());
        assertEquals("", DatabaseHelper.getInstance(app).getSavePath(CALC));
        assertEquals(AppData.AppInfoStats.NORMAL, calc.status);
        assertEquals(1, button(0).getState());
    }

    @Test
    public void packageBroadcastsChangeTheRowState() throws Exception {
        start();
        AppData calc = data(0);
        // Each broadcast makes the row re-read installed version and saved record. Installed at 3
        // gives state 5. Installed at 2 with a saved apk gives DOWNLOAD_FINISH and 4. A removed
        // package with a deleted record gives 1.
        install(CALC, 3);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(5, button(0).getState());

        saveDownload(calc);
        install(CALC, 2);
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED);
        assertEquals(AppData.AppInfoStats.DOWNLOAD_FINISH, calc.status);
        assertEquals(4, button(0).getState());

        shadowOf(app.getPackageManager()).removePackage(CALC);
        DatabaseHelper.getInstance(app).deleteData(DownloadAppData.class, CALC);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals(1, button(0).getState());
    }

    void packageBroadcast(String action) {
        // The package name travels in a package: URI, and idling the main looper lets the
        // registered receiver run before the assertion.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + CALC)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void selfUpdateDownloadsFillsTheRingAndStartsTheInstaller() {
        // A store version of 7 with force update makes the update dialog appear on start, with its
        // cancel view hidden.
        StoreServer.setStoreVersion(7);
        StoreServer.setForceUpdate(true);
        start();
        waitUntil("update dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_fresh_down_again) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_fresh_cannle).getVisibility());
        RingProgressBar ring = dialog.findViewById(R.id.progress_ring_view);
        TextView retry = dialog.findViewById(R.id.tv_fresh_down_again);

        StoreServer.holdApks(true);
        retry.performClick();
        waitUntil("service start", () -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).peekNextStartedService();
        // The self-update's download starts with taskId 5 and the dialog's ring shows its
        // progress. On completion, the installer opens on a selfapp_ file and the dialog is
        // dismissed.
        assertEquals(5L, intent.getLongExtra("taskId", -1));
        runStartedService();
        waitUntil("ring moves", () -> ring.getProgress() > 0);
        StoreServer.holdApks(false);
        waitUntil("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertTrue(installer.getData().toString().startsWith("content://com.bririvan.appstore.fileProvider/files/selfapp_"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedSelfUpdateUnlocksRetry() {
        // Without force update, the dialog's cancel view stays visible.
        StoreServer.setStoreVersion(7);
        start();
        waitUntil("update dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_fresh_down_again) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_fresh_cannle).getVisibility());
        TextView retry = dialog.findViewById(R.id.tv_fresh_down_again);
        StoreServer.holdApks(true);
        retry.performClick();
        runStartedService();
        RingProgressBar ring = dialog.findViewById(R.id.progress_ring_view);
        waitUntil("ring moves", () -> ring.getProgress() > 0);
        // While a self-update download runs, retry starts nothing. After the server stops and the
        // download fails, retry's text becomes reloadapp and a tap starts the service again.
        retry.performClick(); // locked while it runs
        assertNull(shadowOf(app).peekNextStartedService());
        StoreServer.stop();
        waitUntil("retry label", () -> app.getString(R.string.reloadapp).equals(retry.getText().toString()));
        retry.performClick();
        assertTrue(shadowOf(app).peekNextStartedService() != null);
    }
}
