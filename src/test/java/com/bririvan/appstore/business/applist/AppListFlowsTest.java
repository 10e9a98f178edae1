/*
 * Drives the list screen through user actions against the stub server, with each test starting it
 * through start and usually waiting for page 1. names, catalog and scrollToEnd are package-level
 * helpers that AppListRulesTest imports too; they compare the adapter's app names with slices of
 * the catalog. The drawer test advances the drawer's slide through settled, and the dialog tests
 * read the latest Robolectric dialog.
 */
package com.bririvan.appstore.business.applist;

import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.R;
import com.bririvan.appstore.business.applist.adapter.AppItemAdapter;
import com.fast.fastxs.weight.DownloadProgressButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.http.engine.CallHandle;
import app.http.manager.HttpManager;
import server.StoreServer;

/**
 * The store list as a user works it: load-more, search, the category drawer, the details dialog,
 * the package-name extra and back (the block lists are in AppListRulesTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppListFlowsTest {
    /**
     * Kept so that stopServer can tear down whichever activity the test started.
     */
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
        StoreServer.stop();
    }

    /** Starts the list (with that intent) and waits for page 1 to hold the given number of rows. */
    private void start(Intent intent, int rows) {
        controller = Robolectric.buildActivity(AppListActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recyclerview);
        // A negative row count skips the wait, for tests that act before page 1 arrives.
        if (rows >= 0) waitUntil("page 1", () -> list.getAdapter().getItemCount() == rows);
    }

    /** The names of the list's apps, in order. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data list rather than views, so rows that are off screen are
        // included.
        for (AppItemAdapter.AppItem item : ((AppItemAdapter) list.getAdapter()).getList()) {
            names.add(item.getData().value.appName);
        }
        return names;
    }

    /** The catalog's app names from index from (inclusive) to to (exclusive). */
    static List<String> catalog(int from, int to) {
        List<String> names = new ArrayList<>();
        // Relies on the order of the catalog's apps list, which the list pages follow six at a
        // time.
        for (int i = from; i < to; i++) names.add(StoreServer.catalog().apps.get(i).name);
        return names;
    }

    /**
     * Scrolls the list to its end and drags it once more, as a user does, so that RefreshLayout
     * asks for more (the drag counts also when the rows do not fill the list).
     */
    static void scrollToEnd(RecyclerView list) {
        // A large scroll reaches the last row whatever the row heights are.
        list.scrollBy(0, 100000);
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // The pointer goes down at y 200 and moves to y 100, an upward drag of 100 px; the second
        // move at 500 ms holds the drag before the up event.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 510, MotionEvent.ACTION_UP, x, 100, 0));
    }

    @Test
    public void loadMoreAddsNextPageAndToastsPastTheEnd() {
        start(null, 6);
        scrollToEnd(list);
        // Page 2 adds six rows, making 12 in catalog order.
        waitUntil("page 2", () -> list.getAdapter().getItemCount() == 12);
        assertEquals(catalog(0, 12), names(list));

        ShadowToast.reset();
        scrollToEnd(list);
        // Past the last page, the list stays at 12 rows and a no-data toast appears.
        waitUntil("the no-data toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.no_newdatas), ShadowToast.getTextOfLatestToast());
        assertEquals(catalog(0, 12), names(list));
    }

    @Test
    public void searchListsMatchesAndCancelReloadsRecommended() {
        start(null, 6);
        View title = activity.findViewById(R.id.tv_title);
        activity.findViewById(R.id.search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_content).getVisibility());
        assertEquals(View.GONE, title.getVisibility());

        EditText field = activity.findViewById(R.id.editText);
        field.setText("tic");
        // Submitting through the IME search action runs the search, and tic matches only Tic Tac
        // Toe.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the match", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Tic Tac Toe"), names(list));

        ShadowToast.reset();
        field.setText("no-such-app");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no match toasts no_newdatas.
        waitUntil("the no-data toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.no_newdatas), ShadowToast.getTextOfLatestToast());

        // Cancel hides the search box, clears the text and reloads the recommended page 1.
        activity.findViewById(R.id.search_cannle).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.search_content).getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("", field.getText().toString());
        waitUntil("page 1 again", () -> list.getAdapter().getItemCount() == 6);
        assertEquals(catalog(0, 6), names(list));
    }

    private static boolean settled(DrawerLayout drawer) {
        // Returns true only so that computeScroll can run inside the wait predicate, moving the
        // drawer one step per poll.
        drawer.computeScroll();
        return true;
    }

    @Test
    public void drawerCategoriesListThatCategoryAndMarkTheChoice() {
        start(null, 6);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        RecyclerView types = activity.findViewById(R.id.typeRecyclerview);
        activity.findViewById(R.id.munu).performClick();
        // The drawer slides on while it is drawn; computeScroll stands for the frames drawn.
        waitUntil("the drawer", () -> settled(drawer) && drawer.isDrawerOpen(Gravity.START));
        // There are four category rows, and position 2 is Games.
        assertEquals(4, types.getAdapter().getItemCount());
        assertEquals("Games", ((TextView) types.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title)).getText().toString());

        types.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The games are catalog indexes 4 to 7.
        waitUntil("the games", () -> names(list).equals(catalog(4, 8)));
        waitUntil("the drawer closed", () -> settled(drawer) && !drawer.isDrawerOpen(Gravity.START));
        // The chosen row shows its select mark, while the first row's mark is invisible.
        assertEquals(View.VISIBLE, types.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.select).getVisibility());
        assertEquals(View.INVISIBLE, types.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select).getVisibility());

        // Position 0 goes back to the whole catalog, page 1.
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitUntil("all apps", () -> names(list).equals(catalog(0, 6)));
    }

    @Test
    public void tappingARowOpensItsDetailsDialog() {
        start(null, 6);
        // The rows must be laid out before a child view can be clicked.
        waitUntil("the rows' views", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppViewDialog && dialog.isShowing());
        assertEquals("Calculator", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        RecyclerView details = dialog.findViewById(R.id.recyclerview);
        // The dialog's details list fills from a server reply with five items.
        waitUntil("the details", () -> details.getAdapter().getItemCount() == 5);
        List<String> values = new ArrayList<>();
        // The list is measured 454 px wide with a tall upper bound and then laid out, so every row
        // binds and its value can be read.
        details.measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        details.layout(0, 0, 454, details.getMeasuredHeight());
        for (int i = 0; i < details.getChildCount(); i++) {
            View value = details.getChildAt(i).findViewById(R.id.value);
            if (value instanceof TextView) values.add(((TextView) value).getText().toString());
        }
        // The size text is KB rounded to two decimals: 3000 bytes are 2.9296875 KB, which rounds
        // to 2.93KB.
        String size = Math.round(StoreServer.apkFile("watch-calculator").length() / 1024.0 * 100) / 100.0 + "KB";
        // containsAll ignores the banner and the row order; the list of values serves as the
        // failure message.
        assertTrue(values.toString(), values.containsAll(Arrays.asList("A calculator for the wrist.", size, "1.2.0", "2024-03-02 10:15:00")));
        assertEquals(1, ((DownloadProgressButton) dialog.findViewById(R.id.donwloadDail)).getState());

        dialog.findViewById(R.id.finish).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void packageNameExtraSearchesAndOpensTheSingleMatch() {
        // The package-name extra opens the screen with the search box shown and filled with that
        // name.
        Intent intent = new Intent().putExtra(AppListActivity.EXTRA_APP_PACKAGE_NAME, "com.example.watch.snake");
        // Passing -1 skips the page-1 wait, because this start shows a search result instead.
        start(intent, -1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_content).getVisibility());
        assertEquals("com.example.watch.snake", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        // A single match opens its details dialog without a tap.
        waitUntil("the details dialog", () -> ShadowDialog.getLatestDialog() instanceof AppViewDialog);
        assertEquals("Snake", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        waitUntil("the row", () -> names(list).equals(Arrays.asList("Snake")));
    }

    @Test
    public void backCancelsRunningRequestsAndCloses() {
        // Nothing waits for page 1, so back is pressed while its request may still be running.
        start(null, -1);
        activity.onBackPressed();
        LongSparseArray<CallHandle> calls = HttpManager.getInstance().getCallHandles();
        // The handle kept under key 1 must show its call cancelled.
        assertTrue(calls.get(1).getCall().isCanceled());
        assertTrue(activity.isFinishing());
    }
}
