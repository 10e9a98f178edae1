/*
 * Checks the rules of the store list against the stub server: paging and asking again past the
 * end, the order in which load-more picks its source, version sync of category rows, block lists
 * by device type, and server error messages. start destroys any running activity and waits for
 * page 1. restartWith swaps the server's catalog mid-test for an edited copy of
 * stubs/server/catalog.json. stopServer undoes the machine type and catalog property a test may
 * set, so each test begins on the default catalog and machine type 0.
 */
package com.bririvan.appstore.business.applist;

import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static com.bririvan.appstore.business.applist.AppListFlowsTest.catalog;
import static com.bririvan.appstore.business.applist.AppListFlowsTest.names;
import static com.bririvan.appstore.business.applist.AppListFlowsTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.R;
import com.bririvan.appstore.business.applist.adapter.AppItemAdapter;
import com.bririvan.appstore.business.applist.adapter.TypeAdapter;
import com.bririvan.appstore.business.applist.obj.AppData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StoreServer;
import system.device.MachineInfo;

/** The rules the store list rests on: paging, load-more order, block lists, server errors. */
@RunWith(RobolectricTestRunner.class)
public class AppListRulesTest {
    private ActivityController<AppListActivity> controller;
    private AppListActivity activity;
    private RecyclerView list;

    @Before
    public void startServer() {
        StoreServer.start();
    }

    @After
    public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        // The machine type and the catalog property are process-wide, so they are put back before
        // the next test.
        MachineInfo.setMachineType(0);
        System.clearProperty("stub.catalog");
        StoreServer.stop();
    }

    private void start(int rows) {
        // A test may start the list several times, so the earlier activity is destroyed first.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AppListActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recyclerview);
        waitUntil("page 1", () -> list.getAdapter().getItemCount() == rows);
    }

    private static JsonArray catalogApps() throws Exception {
        // Read relative to the working directory; the apps array is edited and then served again
        // through restartWith.
        return JsonParser.parseString(Files.readString(Path.of("stubs/server/catalog.json"))).getAsJsonObject().getAsJsonArray("apps");
    }

    /** Restarts the stub server on a catalog of these apps (the store's data changed meanwhile). */
    private static void restartWith(JsonArray apps) throws Exception {
        JsonObject root = new JsonObject();
        root.add("apps", apps);
        // The edited catalog goes to a temp file that is deleted at JVM exit.
        File file = File.createTempFile("catalog", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), root.toString());
        // The property tells the stub server which catalog to load, and stop followed by start
        // makes it load the new one.
        System.setProperty("stub.catalog", file.getPath());
        StoreServer.stop();
        StoreServer.start();
    }

    private void clickType(int position) {
        RecyclerView types = activity.findViewById(R.id.typeRecyclerview);
        types.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void expectNoDataToast() {
        waitUntil("the no-data toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.no_newdatas), ShadowToast.getTextOfLatestToast());
        // Reset after each check so that the next wait sees only a new toast.
        ShadowToast.reset();
    }

    @Test
    public void pastTheEndTheSamePageIsAskedAgainAndDuplicateAppidsAreSkipped() throws Exception {
        start(6);
        scrollToEnd(list);
        waitUntil("page 2", () -> list.getAdapter().getItemCount() == 12);
        scrollToEnd(list);
        expectNoDataToast();
        // The end of the 12-app catalog adds nothing, and the list keeps its 12 rows.
        assertEquals(12, list.getAdapter().getItemCount());

        // Page 3 now holds Calculator again (a duplicate appid) and one new app.
        JsonArray apps = catalogApps();
        // The copy of app 0 gets id 901 and name Compass, and app 0 itself is appended too, so the
        // catalog holds 14 apps and page 3 is indexes 12 and 13.
        JsonObject added = apps.get(0).getAsJsonObject().deepCopy();
        added.addProperty("id", 901);
        added.addProperty("name", "Compass");
        apps.add(apps.get(0));
        apps.add(added);
        restartWith(apps);
        // After the empty reply, load-more asks for page 3 again; Calculator's appid is already
        // listed, so only Compass is added, giving 13 rows.
        scrollToEnd(list);
        waitUntil("page 3", () -> list.getAdapter().getItemCount() == 13);
        List<String> expected = new ArrayList<>(catalog(0, 12));
        expected.add("Compass");
        assertEquals(expected, names(list));
    }

    @Test
    public void loadMoreAsksSearchTextThenCategoryThenRecommendedList() {
        start(6);
        // Position 2 is the games category, which shows four rows.
        clickType(2);
        waitUntil("the games", () -> names(list).equals(catalog(4, 8)));

        // Typed but not submitted, the search text still leads: page 2 of "watch" (every app).
        activity.findViewById(R.id.search).performClick();
        ((EditText) activity.findViewById(R.id.editText)).setText("watch");
        // With the search text typed but not submitted, load-more asks for page 2 of that search:
        // the four games plus catalog 6 to 11 give 10 rows.
        scrollToEnd(list);
        waitUntil("page 2 of the search", () -> list.getAdapter().getItemCount() == 10);
        assertEquals(catalog(6, 12), names(list).subList(4, 10));

        // Cancelled search reloads the recommended page 1 and forgets the category: the drawer marks
        // its first row again and load-more brings the recommended page 2.
        activity.findViewById(R.id.search_cannle).performClick();
        waitUntil("page 1", () -> names(list).equals(catalog(0, 6)));
        RecyclerView types = activity.findViewById(R.id.typeRecyclerview);
        // selectIndex back at 0 shows that the category was dropped.
        assertEquals(0, ((TypeAdapter) types.getAdapter()).selectIndex);
        scrollToEnd(list);
        waitUntil("page 2", () -> names(list).equals(catalog(0, 12)));
    }

    @Test
    public void categoryRowsKeepTheirVersionForThePackageSync() {
        DownloadFlowsTest.install("com.example.watch.snake", 1);   // listing 4, no apk saved
        start(6);
        clickType(2);
        waitUntil("the games", () -> names(list).equals(catalog(4, 8)));
        // Snake is the first games row, and with version 1 installed it shows UPDATE.
        AppData snake = ((AppItemAdapter) list.getAdapter()).getList().get(0).getData().value;
        assertEquals(AppData.AppInfoStats.UPDATE, snake.status);
        // the package broadcast syncs the row against the listing's version: newer, no apk saved
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.watch.snake")));
        // Idling delivers the broadcast, so the row's status is synced before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppData.AppInfoStats.NORMAL, snake.status);
    }

    @Test
    public void blockListsFollowTheDeviceType() {
        // Each property holds comma-separated package names for the list to block by device type.
        SystemProperties.set("persist.sys.devmodel_aldultsystemappblock", "com.example.watch.puzzle2048");
        SystemProperties.set("persist.sys.devmodel_aldultsystemappblock1", "com.example.watch.calculator,com.example.watch.snake,com.example.watch.memory");
        SystemProperties.set("persist.sys.devmodel_aldultsystemappblock2", "com.example.watch.tictactoe, com.example.watch.stopwatch");
        SystemProperties.set("persist.sys.devmodel_childsystemappblock", "com.example.watch.flashlight");
        SystemProperties.set("persist.sys.devmodel_childsystemappblock2", "com.example.watch.converter");

        // Machine type 1 leaves these three rows.
        MachineInfo.setMachineType(1);
        start(3);
        // The entry after ", " keeps its space, so Stopwatch stays.
        assertEquals(Arrays.asList("Flashlight", "Stopwatch", "Unit Converter"), names(list));
        // Every game is blocked: the category's page adds nothing and toasts.
        ShadowToast.reset();
        // With every game blocked, the category comes up empty and shows a no-data toast.
        clickType(2);
        expectNoDataToast();
        assertEquals(0, list.getAdapter().getItemCount());

        // Machine type 2 leaves these four rows.
        MachineInfo.setMachineType(2);
        start(4);
        assertEquals(Arrays.asList("Calculator", "Stopwatch", "Snake", "2048 Puzzle"), names(list));

        // Type 0 blocks nothing and shows the full six rows again.
        MachineInfo.setMachineType(0);
        start(6);
    }

    @Test
    public void serverCodeOtherThanZeroShowsItsMessage() throws Exception {
        start(6);
        // Calculator leaves the store while the list still shows it.
        JsonArray apps = catalogApps();
        // Removing app 0 takes Calculator off the server while the list still shows it.
        apps.remove(0);
        restartWith(apps);
        ShadowToast.reset();
        waitUntil("the rows' views", () -> list.getChildCount() > 0);
        // Tapping the row asks the server for details, and the message that comes with the nonzero
        // code is toasted.
        list.getChildAt(0).performClick();
        waitUntil("the error toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("app not found", ShadowToast.getTextOfLatestToast());
    }
}
