/*
 * Tests AppManagerActivity, the screen that lists downloaded apks and non-system installed
 * packages and installs, uninstalls or deletes them. Fixtures are built directly: download copies
 * the server's apk into the files folder and inserts its record, and install registers a package
 * with the shadow package manager. start builds a fresh activity on each call, so records,
 * installs, the system property and the machine type set between calls are read again. listed
 * returns package names in adapter order.
 */
package com.bririvan.appstore.business.apps;

import static com.bririvan.appstore.StoreTestSupport.layoutAll;
import static com.bririvan.appstore.StoreTestSupport.resetAppStatics;
import static com.bririvan.appstore.StoreTestSupport.rowTexts;
import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.R;
import com.bririvan.appstore.business.applist.AppListActivity;
import com.bririvan.appstore.business.applist.obj.DownloadAppData;
import com.bririvan.appstore.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Catalog;
import server.StoreServer;
import system.device.MachineInfo;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {
    private ActivityController<AppManagerActivity> controller;
    private DatabaseHelper db;
    private Application app;

    @Before
    public void setUp() throws Exception {
        resetAppStatics();
        StoreServer.start();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        // The store comes with the watch.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Machine type is set through a static call, so it is put back to 0 for the next test.
        MachineInfo.setMachineType(0);
        StoreServer.stop();
    }

    /** A downloaded apk: the server's real file saved where AppView saves it, and its record. */
    private File download(Catalog.App a, String recordName) throws Exception {
        // Named like the list's saved apks, fileUuid then versionCode then .apk. recordName is
        // separate from the app's package, so a record can be filed under another name, as the
        // block-rule test does.
        File saved = new File(app.getFilesDir(), a.fileUuid + a.versionCode + ".apk");
        Files.copy(StoreServer.apkFile(a.fileUuid).toPath(), saved.toPath());
        DownloadAppData d = new DownloadAppData();
        d.pkgName = recordName;
        d.appid = a.id;
        d.appName = a.name;
        d.savePath = saved.getPath();
        d.versionCode = a.versionCode;
        db.insertData(DownloadAppData.class, d);
        return saved;
    }

    private void install(String pkg, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The manager shows this label as the title of installed rows, which the "label of"
        // assertions expect.
        info.applicationInfo.nonLocalizedLabel = "label of " + pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private RecyclerView start() {
        // Destroying any earlier activity first lets a test call start several times.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerview);
        layoutAll(list);
        return list;
    }

    private List<String> listed(RecyclerView list) {
        List<String> pkgs = new ArrayList<>();
        for (AppManagerAdapter.AppItem item : ((AppManagerAdapter) list.getAdapter()).getList()) pkgs.add(item.getData().packageName);
        return pkgs;
    }

    private View row(RecyclerView list, int position, int id) {
        // Only laid-out positions have a view holder, so callers lay the list out first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void managerListsDownloadsAndInstalledAppsAndActsOnThem() throws Exception {
        Catalog.App calc = StoreServer.catalog().byId(101);
        File saved = download(calc, calc.pkgName);
        install("com.example.user.notes", false);
        install("com.example.system.phone", true);
        // Opened by the list's manager button.
        ActivityController<AppListActivity> store = Robolectric.buildActivity(AppListActivity.class).setup();
        store.get().findViewById(R.id.apps_manager).performClick();
        // The manager is opened from the intent the list activity started, and the list activity
        // is torn down before the manager is built.
        Intent opened = shadowOf(store.get()).getNextStartedActivity();
        store.pause().stop().destroy();
        controller = Robolectric.buildActivity(AppManagerActivity.class, opened).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerview);
        layoutAll(list);

        // Only the downloaded apk and the non-system install are listed, download first. The
        // download's title is its catalog name; the install's title is its package label.
        assertEquals(Arrays.asList(calc.pkgName, "com.example.user.notes"), listed(list));
        assertEquals(Arrays.asList(calc.name, "label of com.example.user.notes"), rowTexts(list, R.id.title));
        // A row for an apk that is not installed has no uninstall button, and its install opens
        // the package installer on the saved file through the fileProvider URI.
        assertEquals(View.GONE, row(list, 0, R.id.uninstall).getVisibility());
        row(list, 0, R.id.install).performClick();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.bririvan.appstore.fileProvider/files/" + saved.getName(), installer.getData().toString());
        // Uninstall sends ACTION_DELETE with a package: URI for the installed app.
        row(list, 1, R.id.uninstall).performClick();
        Intent uninstaller = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstaller.getAction());
        assertEquals("package:com.example.user.notes", uninstaller.getDataString());

        // Delete asks for confirmation. Confirming removes the file and the record, drops the row
        // and toasts.
        row(list, 0, R.id.del).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete the downloaded package of Calculator?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved.exists());
        assertEquals("", db.getSavePath(calc.pkgName));
        assertEquals(Arrays.asList("com.example.user.notes"), listed(list));
        assertEquals("Deleted the package of " + calc.name, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packageBroadcastDropsTheDownloadAndRefreshesTheList() throws Exception {
        Catalog.App calc = StoreServer.catalog().byId(101);
        File saved = download(calc, calc.pkgName);
        RecyclerView list = start();
        assertEquals(Arrays.asList(calc.pkgName), listed(list));

        install(calc.pkgName, false);
        // Once the downloaded package is installed and the broadcast handled, its apk and record
        // are removed. The package stays listed as an installed app, with uninstall shown and the
        // package label as title.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + calc.pkgName)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved.exists());
        assertEquals("", db.getSavePath(calc.pkgName));
        layoutAll(list);
        assertEquals(Arrays.asList(calc.pkgName), listed(list));
        assertEquals(View.VISIBLE, row(list, 0, R.id.uninstall).getVisibility());
        assertEquals("label of " + calc.pkgName, rowTexts(list, R.id.title).get(0));
    }

    @Test
    public void listedPackagesFollowRecordsFilesAndBlockRules() throws Exception {
        Catalog.App calc = StoreServer.catalog().byId(101);
        Catalog.App light = StoreServer.catalog().byId(102);
        Catalog.App watch = StoreServer.catalog().byId(103);
        download(calc, calc.pkgName);
        download(light, light.pkgName).delete();   // record without its file
        download(watch, watch.pkgName);             // record of an installed package
        install(watch.pkgName, false);
        // A record filed under the special package name, with its file present, stays off the list
        // in every case below.
        download(StoreServer.catalog().byId(104), "com.eg.android.AlipayGphone");
        install("com.bririvan.carelove", false);
        install("com.example.kids.blocked", false);
        // The overridden property is a comma-separated list that names the blocked package.
        ShadowSystemProperties.override("persist.sys.devmodel_childsystemappblock", "x,com.example.kids.blocked");

        // Type 0 lists the download with a file, the installed package that also has a record
        // (once), and both user installs. Type 1 drops one user install, and type 2 drops the one
        // named in the property. The record without a file is never listed.
        assertEquals(sorted(Arrays.asList(calc.pkgName, watch.pkgName, "com.bririvan.carelove", "com.example.kids.blocked")), sorted(listed(start())));
        MachineInfo.setMachineType(1);
        assertEquals(sorted(Arrays.asList(calc.pkgName, watch.pkgName, "com.example.kids.blocked")), sorted(listed(start())));
        MachineInfo.setMachineType(2);
        assertEquals(sorted(Arrays.asList(calc.pkgName, watch.pkgName, "com.bririvan.carelove")), sorted(listed(start())));
    }

    /**
     * Order is not asserted here, so both sides are sorted copies; sort(null) uses natural String
     * order.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }
}
