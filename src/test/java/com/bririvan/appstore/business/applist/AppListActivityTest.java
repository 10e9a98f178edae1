/*
 * Starts the store list against the stub server and checks page 1 of the recommended list. The
 * loading ChoiceDialog appears for the request and is hidden once the reply arrives. The adapter
 * holds the catalog's first six apps in order, and the first row binds its title, description and
 * download button state.
 */
package com.bririvan.appstore.business.applist;

import static com.bririvan.appstore.StoreTestSupport.rowTexts;
import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.R;
import com.fast.fastxs.weight.DownloadProgressButton;
import com.bririvan.appstore.business.applist.adapter.AppItemAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.ui.choice.ChoiceDialog;
import server.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    /**
     * Kept so that stopServer can destroy the activity before the server stops.
     */
    private ActivityController<AppListActivity> controller;

    @Before
    public void startServer() {
        StoreServer.start();
    }

    @After
    public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        StoreServer.stop();
    }

    @Test
    public void startShowsFirstPageOfRecommendedList() {
        controller = Robolectric.buildActivity(AppListActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerview);
        // The loading dialog was shown for the request (and may already be hidden by its reply).
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
        // Six rows make one full page.
        waitUntil("page 1", () -> list.getAdapter().getItemCount() == 6);

        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 6; i++) expected.add(StoreServer.catalog().apps.get(i).name);
        List<String> shown = new ArrayList<>();
        // The names come from the adapter's data, so rows not yet laid out count too.
        for (AppItemAdapter.AppItem item : ((AppItemAdapter) list.getAdapter()).getList()) {
            shown.add(item.getData().value.appName);
        }
        assertEquals(expected, shown);
        assertEquals(expected.get(0), rowTexts(list, R.id.title).get(0));
        assertEquals(StoreServer.catalog().apps.get(0).desc, rowTexts(list, R.id.msg).get(0));
        // The first row's button shows state 1.
        assertEquals(1, ((DownloadProgressButton) list.getChildAt(0).findViewById(R.id.status)).getState());
        // This is checked last, after the page has arrived, so the reply has had time to hide the
        // dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
