/*
 * A minimal MVP screen that records what the framework delivers to it. ScreenActivity's
 * initModelView pairs a fresh ScreenModel and ScreenView into a ScreenPresenter. The view logs
 * lifecycle and back events as strings, and the presenter logs each content, code and progress
 * callback with its request code. Tests drive the activity and then read these logs, and call()
 * looks up one logged entry. The logs are CopyOnWriteArrayLists, so callbacks can add to them from
 * other threads while a test reads them; progressOnMain records which thread each progress call
 * ran on.
 */
package app.mvp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.mvp.base.BaseModel;
import app.mvp.base.BasePresenter;
import app.mvp.base.BaseView;
import app.ui.BaseActivity;
import app.view.inject.ViewId;

import com.bririvan.appstore.R;
import com.fast.fastxs.weight.DividerTextView;
import com.fast.fastxs.weight.ToolbarLayout;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small screen built on the framework's MVP classes, as an app's screen is; it records what reaches it. */
public final class Screens {
    private Screens() {
    }

    /**
     * destroyed turns true only when the framework calls onDestroy on the model.
     */
    public static class ScreenModel extends BaseModel {
        public boolean destroyed;

        @Override
        public void onDestroy() {
            destroyed = true;
        }
    }

    public static class ScreenView extends BaseView<ScreenPresenter> {
        @ViewId(R.id.buttonBar)
        public LinearLayout buttonBar;
        /**
         * One string per hook the view receives, in arrival order.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * The value onBackPressed returns. True keeps the activity from finishing.
         */
        public boolean consumeBack;

        public ScreenView(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId() {
            return R.layout.main_screen;
        }

        /** The layout gets a ToolbarLayout tagged "titleBar", as a screen with a title bar has. */
        @Override
        protected void initView() {
            // The toolbar is inserted before super.initView() runs, so it is already in the tree
            // when the base setup runs.
            ToolbarLayout bar = new ToolbarLayout(mContext, null);
            bar.setTag("titleBar");
            ((ViewGroup) mRootView).addView(bar, 0);
            super.initView();
        }

        /**
         * Exposes the base class's loading dialog and toolbar so tests can inspect them.
         */
        public Dialog loading() {
            return mLoading;
        }

        public ToolbarLayout toolbar() {
            return mActionbar;
        }

        /**
         * Logs every back press, whether or not it is consumed.
         */
        @Override
        public boolean onBackPressed() {
            events.add("back");
            return consumeBack;
        }

        @Override
        public void onResume() {
            events.add("resume");
        }

        @Override
        public void onPause() {
            events.add("pause");
        }

        @Override
        public void onDestroy() {
            events.add("destroy");
        }
    }

    public static class ScreenPresenter extends BasePresenter<ScreenModel, ScreenView> {
        /** Each call that reached the presenter: method name, first argument, request code, params. */
        public final List<Object[]> calls = new CopyOnWriteArrayList<>();
        /**
         * Each entry holds cur, total and requestCode, in that order.
         */
        public final List<long[]> progress = new CopyOnWriteArrayList<>();
        /**
         * Records whether each progress call ran on the main looper.
         */
        public final List<Boolean> progressOnMain = new CopyOnWriteArrayList<>();
        /**
         * Set by getIntent with the activity's launch intent.
         */
        public Intent intent;

        public ScreenPresenter(ScreenModel model, ScreenView view) {
            super(model, view);
        }

        @Override
        public void init() {
            mBaseView.events.add("init");
        }

        public ScreenModel model() {
            return mBaseModel;
        }

        public ScreenView view() {
            return mBaseView;
        }

        @Override
        public void getIntent(Intent intent) {
            this.intent = intent;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            menu.add("presenter's item");
            return true;
        }

        @Override
        public void resposeContent(Object content, long requestCode, HashMap<String, String> params) {
            calls.add(new Object[]{"resposeContent", content, requestCode, params});
        }

        /** A method named by a caller's content key. */
        public void onUser(Object content, long requestCode, HashMap<String, String> params) {
            calls.add(new Object[]{"onUser", content, requestCode, params});
        }

        @Override
        public void resposeResposeCode(int code, long requestCode, HashMap<String, String> params) {
            calls.add(new Object[]{"resposeResposeCode", code, requestCode, params});
            // Logged first, then passed to the base class so its handling still runs.
            super.resposeResposeCode(code, requestCode, params);
        }

        @Override
        public void onProgress(long cur, long total, long requestCode, HashMap<String, String> params) {
            progress.add(new long[]{cur, total, requestCode});
            progressOnMain.add(Looper.myLooper() == Looper.getMainLooper());
        }

        /**
         * Returns the first logged entry with the given name and request code, or null if there is
         * none. c[2] holds the autoboxed Long and is unboxed for the comparison.
         */
        public Object[] call(String name, long requestCode) {
            for (Object[] c : calls) {
                if (c[0].equals(name) && (Long) c[2] == requestCode) return c;
            }
            return null;
        }
    }

    public static class ScreenActivity extends BaseActivity<ScreenPresenter> {
        @ViewId(R.id.title)
        public DividerTextView title;

        @Override
        public ScreenPresenter initModelView() {
            return new ScreenPresenter(new ScreenModel(), new ScreenView(this));
        }

        public ScreenPresenter presenter() {
            return mModelView;
        }
    }
}
