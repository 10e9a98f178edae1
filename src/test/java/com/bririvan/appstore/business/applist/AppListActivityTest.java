package com.bririvan.appstore.business.applist;

import static com.bririvan.appstore.StoreTestSupport.rowTexts;
import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.R;
import com.bririvan.appstore.business.applist.adapter.AppItemAdapter;
import com.bririvan.appstore.business.applist.obj.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import server.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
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
        waitUntil("page 1", () -> list.getAdapter().getItemCount() == 6);

        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 6; i++) expected.add(StoreServer.catalog().apps.get(i).name);
        List<String> shown = new ArrayList<>();
        for (AppItemAdapter.AppItem item : ((AppItemAdapter) list.getAdapter()).getList()) {
            shown.add(((AppData) item.getData().value).appName);
        }
        assertEquals(expected, shown);
        assertEquals(expected.get(0), rowTexts(list, R.id.title).get(0));
    }
}
