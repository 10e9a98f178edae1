/*
 * Drives a ScreenActivity through Robolectric's lifecycle and checks, through the events and flags
 * the test screen records, that BaseActivity hands its intent, menu, back presses, pause and
 * destroy to the presenter, view and model. The other two tests call static helpers directly:
 * JsonUtils both ways, and DeviceUtils, CpuAbiUtils and AppUtils against overridden system
 * properties. Within a test, each check sees every override made above it.
 */
package app.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import app.mvp.Screens.ScreenActivity;
import app.mvp.Screens.ScreenPresenter;
import app.util.DeviceUtils;
import app.util.JsonUtils;

import com.bririvan.appstore.R;
import com.bririvan.appstore.util.AppUtils;
import com.bririvan.appstore.util.CpuAbiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** BaseActivity, BasePresenter and BaseView through an activity's lifecycle, and the JSON and device helpers. */
@RunWith(RobolectricTestRunner.class)
public class BaseLifecycleTest {

    @Test
    public void lifecycleBackMenuAndIntentReachPresenterAndView() {
        Intent intent = new Intent().putExtra("appId", 7);
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class, intent).setup();
        ScreenActivity activity = controller.get();
        ScreenPresenter presenter = activity.presenter();
        // The view's modelView points back at its presenter. The presenter's root view is the
        // first child of the content frame, so BaseActivity installs it as the content.
        assertSame(presenter, presenter.view().modelView);
        assertSame(presenter.getRootView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(7, presenter.intent.getIntExtra("appId", 0));
        // setup() has created, started and resumed the activity. init comes from the presenter and
        // resume from the view, which records only resume, pause, back and destroy.
        assertEquals(Arrays.asList("init", "resume"), presenter.view().events);

        // The PopupMenu only supplies a real Menu. The activity forwards it to the presenter,
        // whose item becomes the first entry.
        Menu menu = new PopupMenu(activity, presenter.getRootView()).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("presenter's item", menu.getItem(0).getTitle().toString());

        // The view is asked first. True keeps the activity open, and false lets the default back
        // handling finish it. Both presses are logged as back.
        presenter.view().consumeBack = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        presenter.view().consumeBack = false;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        presenter.view().showToast(R.string.app_name);
        // The toast goes through the main looper, so the looper must be idled before ShadowToast
        // can see it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App Store", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        // No stop entry appears, because the view overrides no stop hook. Destroy also reaches the
        // model's onDestroy.
        assertEquals(Arrays.asList("init", "resume", "back", "back", "pause", "destroy"), presenter.view().events);
        assertTrue(presenter.model().destroyed);
    }

    @Test
    public void jsonUtilsBothWays() throws Exception {
        HashMap<String, Object> inner = new HashMap<>();
        inner.put("b", 1);
        HashMap<String, Object> map = new HashMap<>();
        map.put("a", inner);
        map.put("list", new ArrayList<Object>(Arrays.asList(1, "x", inner)));
        map.put("gone", null);
        // Nested maps are written as escaped JSON strings, both as values and inside lists. The
        // null entry is left out.
        assertEquals("{\"a\":\"{\\\"b\\\":1}\",\"list\":[1,\"x\",\"{\\\"b\\\":1}\"]}", JsonUtils.toJson(map));

        Map<?, ?> parsed = (Map<?, ?>) JsonUtils.fromJson("{\"code\":0,\"data\":{\"apps\":[{\"id\":3},2]},\"msg\":null}");
        // Parsing keeps a null value as a present key and returns HashMap and ArrayList. Small
        // numbers come back as Integer, which the int-literal assertEquals calls need.
        assertTrue(parsed instanceof HashMap && parsed.containsKey("msg"));
        assertNull(parsed.get("msg"));
        List<?> apps = (List<?>) ((Map<?, ?>) parsed.get("data")).get("apps");
        assertTrue(apps instanceof ArrayList);
        assertEquals(3, ((Map<?, ?>) apps.get(0)).get("id"));
        assertEquals(2, apps.get(1));
        assertEquals(0, parsed.get("code"));
    }

    @Test
    public void deviceRulesFollowSystemProperties() {
        // The second argument's package is blocked before any property is set.
        assertTrue(DeviceUtils.isAdultBlocked("x", "com.bririvan.carelove"));
        // Only a.b matches, because the entry after the comma keeps its leading space. This list
        // does not affect the child check.
        ShadowSystemProperties.override("persist.sys.devmodel_aldultsystemappblock1", "a.b, c.d");
        assertTrue(DeviceUtils.isAdultBlocked("a.b", "y"));
        assertFalse(DeviceUtils.isAdultBlocked("c.d", "y"));
        assertFalse(DeviceUtils.isChildBlocked("a.b", "y"));
        ShadowSystemProperties.override("persist.sys.devmodel_childsystemappblock2", "kid.app");
        assertTrue(DeviceUtils.isChildBlocked("y", "kid.app"));

        // en gives 1 and ch gives 0. Any other value, such as 0, falls back to ro.product.locale,
        // where zh-CN gives 0 and en-US gives 1.
        ShadowSystemProperties.override("ro.hsc.app_dial_chanle", "en");
        assertEquals("1", DeviceUtils.getDialChannel());
        ShadowSystemProperties.override("ro.hsc.app_dial_chanle", "ch");
        assertEquals("0", DeviceUtils.getDialChannel());
        ShadowSystemProperties.override("ro.hsc.app_dial_chanle", "0");
        ShadowSystemProperties.override("ro.product.locale", "zh-CN");
        assertEquals("0", DeviceUtils.getDialChannel());
        ShadowSystemProperties.override("ro.product.locale", "en-US");
        assertEquals("1", DeviceUtils.getDialChannel());

        ShadowSystemProperties.override("ro.hsc.devicetype", "2");
        assertTrue(DeviceUtils.isNonStandardDevice());

        // Each pair sets the 64-bit and 32-bit ABI lists. The results 0 to 3 read as 1 for a
        // non-empty 32-bit list plus 2 for a non-empty 64-bit one.
        int[] bitness = new int[4];
        String[][] lists = {{"", ""}, {"", "armeabi-v7a,armeabi"}, {"arm64-v8a", ""}, {"arm64-v8a", "armeabi-v7a"}};
        for (int i = 0; i < 4; i++) {
            ShadowSystemProperties.override("ro.product.cpu.abilist64", lists[i][0]);
            ShadowSystemProperties.override("ro.product.cpu.abilist32", lists[i][1]);
            bitness[i] = CpuAbiUtils.getCpuBitness();
        }
        assertEquals("[0, 1, 2, 3]", Arrays.toString(bitness));

        // Sizes are divided by 1024 per unit and shown with one decimal. For example, 1536 / 1024
        // = 1.5KB and 2684354560 / 1024^3 = 2.5GB.
        assertEquals(Arrays.asList("500.0B", "1.5KB", "1.0MB", "2.5GB"), Arrays.asList(AppUtils.formatSize("500"),
                AppUtils.formatSize("1536"), AppUtils.formatSize("1048576"), AppUtils.formatSize("2684354560")));
    }
}
