package com.bririvan.appstore.business.applist.mvvm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fast.fastxs.weight.DownloadProgressButton;
import com.bririvan.appstore.App;
import com.bririvan.appstore.R;
import com.bririvan.appstore.business.applist.AppViewDialog;
import com.bririvan.appstore.business.applist.adapter.AppItemAdapter;
import com.bririvan.appstore.business.applist.adapter.TypeAdapter;
import com.bririvan.appstore.business.applist.obj.AppData;
import com.bririvan.appstore.business.applist.obj.DownloadAppData;
import com.bririvan.appstore.business.apps.AppManagerActivity;
import com.bririvan.appstore.db.DatabaseHelper;
import com.bririvan.appstore.util.AppUtils;
import com.bririvan.appstore.util.ProgressDialog;
import com.bririvan.appstore.view.RefreshLayout;
import com.bririvan.appstore.view.RefreshViewHolder;
import androidx.wear.widget.WearableLinearLayoutManager;

import app.mvp.base.BaseView;
import app.ui.recycler.AdapterCallbacks;
import app.ui.recycler.ListDividerDecoration;
import app.ui.recycler.ListSpacingDecoration;
import app.http.param.TaggedValue;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.LogUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * This view is itself the download listener for both the list adapter and the detail dialog, since
 * both receive this object. A tap on either one's button therefore lands in the same
 * clickDownload, clickPause, clickFinish and clickOpenApp methods.
 */
public class AppListView extends BaseView<AppListModelView> implements AppItemAdapter.OnDownLoadClickListener {

    /**
     * These are the action strings of the local broadcasts that downloadReceiver listens for. An
     * intent with one of these actions is still ignored unless it also carries a taskId extra.
     */
    public static final String ACTION_DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
    public static final String ACTION_DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    public static final String ACTION_DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    public static final String ACTION_DOWNLOAD_CANCELLED = "DOWNLOAD_CANCELLED";
    /**
     * This is the list shared with mAppItemAdapter, so a position here is also an adapter
     * position, and getPsById results can go straight to findViewHolderForAdapterPosition. Rows
     * enter it only through addIgnore.
     */
    private final ArrayList<AppItemAdapter.AppItem> mList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private AppItemAdapter mAppItemAdapter;
    private RefreshLayout mRefreshLayout;
    private DrawerLayout mDrawerLayout;
    private AppViewDialog mAppViewDialog;
    private Handler mHandler;
    private EditText editText;
    private TextView tv_title;
    private ArrayList<TypeAdapter.TypeItem> mTypeList;
    /**
     * Holds the next page to request. While it is 1, the next list result replaces mList instead
     * of appending to it.
     */
    private int mNewPageNumber = 1;
    /**
     * Holds the current search text. When it is non-empty, load-more continues the search ahead of
     * the selected category or the default list.
     */
    private String mQuery;
    private Button apps_manager;
    /**
     * Holds the selected category code, or null for the drawer's first row. Load-more uses it only
     * when mQuery is empty.
     */
    String typeCode;
    /**
     * Set once the hard-coded package is seen installed at version 3021, so the default list
     * reloads for that only the first time.
     */
    private boolean isHaveWearPay = false;
    /**
     * Set by the package receiver when the hard-coded package is removed. onResume reloads page 1
     * of the default list and clears the flag, but only when no external package name is pending.
     */
    private boolean isAliPayRemove = false;
    private DatabaseHelper dbHelper;
    /**
     * Holds the package name read from the model view on resume. A non-empty value makes onResume
     * open the screen as a search for it via queryByExtra, and it also makes refreshUi delay its
     * redraw by one second.
     */
    private String mExternalPackageName = "";
    private static final String DOWNLOAD_PREFS = "DownloadPrefs";
    private static final String DOWNLOAD_PATH = "download_paths";
    /**
     * Maps an appid to the absolute APK path of a download started here. onProgress ignores any
     * row id without an entry, so a download whose path was never recorded doesn't move its row's
     * button.
     */
    private LongSparseArray<String> downloadPaths = new LongSparseArray<>();
    /**
     * This is the self-update dialog. onProgress and resposeResposeCode route the self-update id
     * to it only while it is non-null.
     */
    private ProgressDialog mDownloadDialog;

    public AppListView(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        super.initView();
        dbHelper = DatabaseHelper.getInstance(mContext);
        mHandler = new Handler(Looper.getMainLooper());
        mRecyclerView = mRootView.findViewById(R.id.recyclerview);
        apps_manager = mRootView.findViewById(R.id.apps_manager);
        // initType has to run before any tap on the search-cancel button, because that listener
        // reaches the TypeAdapter installed here to reset the drawer selection.
        initType(mRootView.findViewById(R.id.typeRecyclerview));
        mRefreshLayout = mRootView.findViewById(R.id.refreshlayout);
        mDrawerLayout = mRootView.findViewById(R.id.drawer_layout);
        // The drawer is locked closed, so swiping doesn't open it. The menu button below still
        // opens and closes it from code.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        tv_title = mRootView.findViewById(R.id.tv_title);
        // The selected state is what lets a TextView with marquee ellipsizing scroll its text.
        tv_title.setSelected(true);
        editText = mRootView.findViewById(R.id.editText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search submitted from the keyboard always restarts at page 1. The TextWatcher
                // has already stored the same text in mQuery, so the assignment after the query
                // only repeats it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = editText.getText().toString();
                    mNewPageNumber = 1;
                    modelView.query(query, mNewPageNumber);
                    mQuery = query;
                    editText.clearFocus();
                }
                // Returning false leaves the action unconsumed, so the default editor-action
                // handling still runs afterwards.
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // mQuery follows every edit, not only submitted searches, and load-more pages
                // through whatever text it holds at that moment.
                mQuery = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mRootView.findViewById(R.id.search_cannle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search box is hidden and the search icon and title come back, which is the
                // reverse of the search button's listener below.
                mRootView.findViewById(R.id.search_content).setVisibility(View.GONE);
                mRootView.findViewById(R.id.search).setVisibility(View.VISIBLE);
                tv_title.setVisibility(View.VISIBLE);
                // Clearing the text also clears mQuery through the watcher; the category is
                // forgotten as the drawer's first row does, and the default list reloads from page 1.
                editText.setText("");
                typeCode = null;
                ((TypeAdapter) ((RecyclerView) mRootView.findViewById(R.id.typeRecyclerview)).getAdapter()).setSelect(0);
                mNewPageNumber = 1;
                modelView.bindLoadmode(mNewPageNumber, true);
            }

        });

        // Toggles the drawer. Because swiping is locked, this button is the way to open the
        // category list.
        mRootView.findViewById(R.id.munu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });

        // Only reveals the search box. No query is sent until the keyboard's search action fires.
        mRootView.findViewById(R.id.search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRootView.findViewById(R.id.search_content).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.search).setVisibility(View.GONE);
                tv_title.setVisibility(View.GONE);
            }
        });

        // The package receiver is registered on the application context and removed in onDestroy,
        // so it keeps tracking installs while the screen is paused.
        registerInstallAppBroadcastReceiver();
        RefreshViewHolder refreshViewHolder = new RefreshViewHolder(getContext(), true);
        refreshViewHolder.setLoadingDrawableRes(R.drawable.bga_refresh_moooc);
        refreshViewHolder.setLoadingColorRes(R.color.imoocstyle);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
        // Pull-down refresh is turned off. The refresh layout serves only load-more at the bottom,
        // and the delegate set below handles that.
        mRefreshLayout.setPullDownRefreshEnable(false);
        // When DeviceUtils.isIosDevice() is true, the list uses WearableLinearLayoutManager with
        // CustomScrollingLayoutCallback, which shrinks and fades rows near the bottom, plus a
        // divider decoration. Otherwise it uses a plain vertical LinearLayoutManager.
        if (DeviceUtils.isIosDevice()) {
            mRecyclerView.setLayoutManager(new WearableLinearLayoutManager(mContext, new CustomScrollingLayoutCallback()));
            mRecyclerView.addItemDecoration(new ListDividerDecoration(
                    DeviceUtils.dp2px(0, getContext()),
                    DeviceUtils.dp2px(4, getContext()),
                    DeviceUtils.dp2px(4, getContext()),
                    DeviceUtils.dp2px(16, getContext()) + getContext().getResources().getDimensionPixelOffset(R.dimen.actionbar_height),
                    getContext().getResources().getColor(android.R.color.transparent)));
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(layoutManager);
        }
        // Every device gets a ListSpacingDecoration, and the only difference is a third value of
        // 40dp instead of 20dp when isNonStandardDevice() is true. On the branch above this
        // decoration stacks with the divider.
        if (DeviceUtils.isNonStandardDevice()) {
            mRecyclerView.addItemDecoration(new ListSpacingDecoration(
                    DeviceUtils.dp2px(0, getContext()),
                    DeviceUtils.dp2px(8, getContext()),
                    DeviceUtils.dp2px(40, getContext()),
                    0,
                    mRecyclerView.getContext().getResources().getColor(android.R.color.transparent)));
        }else {
            mRecyclerView.addItemDecoration(new ListSpacingDecoration(
                    DeviceUtils.dp2px(0, getContext()),
                    DeviceUtils.dp2px(8, getContext()),
                    DeviceUtils.dp2px(20, getContext()),
                    0,
                    mRecyclerView.getContext().getResources().getColor(android.R.color.transparent)));
        }
        // The adapter holds mList itself, so every change made to mList in this class is followed
        // by a notify call to redraw.
        mAppItemAdapter = new AppItemAdapter(mList, getContext());
        mRecyclerView.setAdapter(mAppItemAdapter);
        mAppItemAdapter.setOnItemClickListener(new AdapterCallbacks.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View itemView) {
                // The detail dialog is built on the first tap and reused after that, so later taps
                // only swap its data. It takes getLayout() as its content and this view as its
                // download listener, which means its buttons run the same click methods as the
                // list rows.
                if (mAppViewDialog == null) {
                    mAppViewDialog = new AppViewDialog(mContext, R.style.AlertDialogStyle, AppListView.this);
                    Window window = mAppViewDialog.getWindow();
                    // The window is set to the full screen size with no decor padding and a black
                    // background.
                    window.getDecorView().setPadding(0, 0, 0, 0);
                    window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                    window.setLayout(DeviceUtils.getScreenWidth(mContext), DeviceUtils.getScreenHeight(mContext));
                    mAppViewDialog.setContentView(getLayout());
                    mAppViewDialog.initView();
                    mAppViewDialog.setDownloadButtonListener(AppListView.this);
                    mAppViewDialog.setCanceledOnTouchOutside(false);
                }
                // position indexes mList directly, because the adapter shows the same list.
                mAppViewDialog.updateData(mList.get(position).getData().value);
                mAppViewDialog.show();
            }
        });

        mAppItemAdapter.setOnLongItemClickListener(new AdapterCallbacks.OnItemLongClickListener() {
            @Override
            public void onLongItemClick(int position, View itemView) {
                // The AppData is captured now, so the dialog's buttons act on the entry that was
                // long-pressed even though the list can change before the confirmation is tapped.
                AppData appData = mList.get(position).getData().value;
                AlertDialog alertDialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Dialog)
                        .setMessage(mContext.getString(R.string.isclear) + appData.appName + mContext.getString(R.string.appcache))
                        .setTitle(getContext().getText(R.string.reminder))
                        .setNegativeButton(getContext().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getContext().getText(R.string.app_del), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing happens while the row is downloading. Otherwise the APK
                                // named from install package, version code and ".apk" is deleted
                                // from the files dir, so package a.b at version 7 loses a.b7.apk,
                                // along with its database record keyed by pkgName.
                                if (appData.status == AppData.AppInfoStats.DOWNLOADING) return;
                                FileUtils.deleteFile(new File(mContext.getFilesDir().getPath(), appData.appInstallPackage + appData.versionCode + ".apk"));
                                dbHelper.deleteData(DownloadAppData.class, mList.get(position).getData().value.pkgName);
                                // Rows showing OPEN or UPDATE keep that status after their cached
                                // file is cleared. Any other row drops back to NORMAL and is
                                // redrawn.
                                if (appData.status == AppData.AppInfoStats.OPEN || appData.status == AppData.AppInfoStats.UPDATE || appData.status == AppData.AppInfoStats.DOWNLOADING)
                                    return;
                                mList.get(position).getData().value.status = AppData.AppInfoStats.NORMAL;
                                mAppItemAdapter.notifyItemChanged(position);
                            }
                        }).create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        });
        mAppItemAdapter.setDownloadButtonListener(this);

        // Load-more is the only path this delegate starts, because the begin-refreshing callback
        // just logs.
        mRefreshLayout.setDelegate(new RefreshLayout.RefreshDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(RefreshLayout refreshLayout) {
                LogUtils.logDebug("WatchStoreView", "onBGARefreshLayoutBeginRefreshing");
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(RefreshLayout refreshLayout) {
                LogUtils.logDebug("WatchStoreView", "onBGARefreshLayoutBeginLoadingMore" + " :" + mQuery + " typeCode:" + typeCode);
                // The source to continue is picked by priority: search text first, then category
                // code, then the default list. mNewPageNumber is already the page after the last
                // one received, because each list handler advances it.
                if (!TextUtils.isEmpty(mQuery)) {
                    modelView.query(mQuery, mNewPageNumber);
                } else if (!TextUtils.isEmpty(typeCode)) {
                    modelView.queryType(typeCode, mNewPageNumber, false);
                } else {
                    modelView.bindLoadmode(mNewPageNumber, false);
                }
                // The handlers that receive the page call finishRefresh, which ends the loading
                // state this return begins.
                return true;
            }
        });
        apps_manager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AppManagerActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getLayoutId() {
        // Picks one of six list layouts by screen type (isIosDevice), by language and, on the
        // standard path, by isNonStandardDevice() for the compact variant.
        if (DeviceUtils.isIosDevice()) {
            //判断语言是否中文
            String language = SystemProperties.get("ro.product.locale");
            // Language comes from the ro.product.locale system property compared without case, so
            // "zh-CN" selects the Chinese layouts while "zh-TW" or "zh" fall to the English ones.
            if (!"zh-cn".equals(language.toLowerCase())) {
                return R.layout.i_en_applist_layout;
            } else {
                return R.layout.i_applist_layout;
            }
        } else {
            //判断语言是否中文
            String language = SystemProperties.get("ro.product.locale");
            if (!"zh-cn".equals(language.toLowerCase())) {
                return DeviceUtils.isNonStandardDevice() ? R.layout.en_c_applist_layout : R.layout.en_applist_layout;
            } else {
                return DeviceUtils.isNonStandardDevice() ? R.layout.c_applist_layout : R.layout.applist_layout;
            }
        }
    }

    /**
     * Makes the same choice as getLayoutId, but among the detail dialog's appinfo layouts. The two
     * methods have to stay in step so the list and the dialog agree on language and screen shape.
     */
    public int getLayout() {
        if (DeviceUtils.isIosDevice()) {
            //判断语言是否中文
            String language = SystemProperties.get("ro.product.locale");
            if (!"zh-cn".equals(language.toLowerCase())) {
                return R.layout.i_en_appinfo_layout;
            } else {
                return R.layout.i_appinfo_layout;
            }
        } else {
            //判断语言是否中文
            String language = SystemProperties.get("ro.product.locale");
            if (!"zh-cn".equals(language.toLowerCase())) {
                return DeviceUtils.isNonStandardDevice() ? R.layout.en_c_appinfo_layout : R.layout.en_appinfo_layout;
            } else {
                return DeviceUtils.isNonStandardDevice() ? R.layout.c_appinfo_layout : R.layout.appinfo_layout;
            }
        }
    }

    /**
     * Handles a default-list page. content is a map whose "apps" map holds a "newly" list, and
     * each entry of that list carries an "appInfoVo" map that AppData.map2WatchData converts with
     * the database helper.
     */
    protected void refreshUi(Object content) {
        try {
            if (content != null) {
                HashMap dataMap = (HashMap) content;
                if (dataMap.containsKey("apps")) {
                    // Page 1 means a fresh list. The old rows are dropped before any new ones are
                    // added, and a content map without "apps" leaves the list untouched.
                    if (mNewPageNumber == 1) {
                        if (mList.size() > 0) {
                            // When rows are present, their views are detached and the list scrolls
                            // back to the first position before the data is emptied.
                            mRecyclerView.removeAllViews();
                            mRecyclerView.scrollToPosition(0);
                        }
                        mList.clear();
                    }
                    HashMap apps = (HashMap) dataMap.get("apps");
                    // When "newly" is missing or isn't a list, nothing is added, the page number
                    // stays where it is, and a no-data toast is shown.
                    Object object = apps.get("newly");
                    if (object instanceof List) {
                        List newly = (List) apps.get("newly");
                        Loop:
                        for (Object entry : newly) {
                            HashMap appInfoVo = (HashMap) ((HashMap) entry).get("appInfoVo");
                            AppData appData = AppData.map2WatchData(appInfoVo, dbHelper);
                            // Each entry scans mList linearly, so an appid already present,
                            // whether from an earlier page or earlier in this page, skips the
                            // entry through the labelled continue.
                            for (AppItemAdapter.AppItem appItem : mList) {
                                if (appItem.getData().value.appid == appData.appid) {
                                    continue Loop;
                                }
                            }
                            // addIgnore can still drop the entry when its package is blocked for
                            // this device type.
                            addIgnore(appData);
                        }
                        // While an external package name is pending, the redraw is posted one
                        // second later. The no-argument Handler binds to the calling thread's
                        // looper.
                        if (!TextUtils.isEmpty(mExternalPackageName)) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mAppItemAdapter.notifyDataSetChanged();
                                }
                            }, 1000);
                        } else {
                            mAppItemAdapter.notifyDataSetChanged();
                        }
                        // The page number advances even when "newly" is an empty list, so the next
                        // load-more asks for the following page.
                        mNewPageNumber += 1;
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.no_newdatas), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Runs for null content too, so the load-more indicator stops. Because both steps sit
            // inside the try, an exception thrown above skips this call.
            if (mRefreshLayout != null) {
                mRefreshLayout.finishRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void refreshUi3(Object content) {
    }

    protected void refreshUi4(Object content) {

    }

    /**
     * Forwards the result only while the detail dialog is showing. Results that arrive after the
     * dialog closes are dropped.
     */
    protected void refreshUiDial(Object content) {
        if (mAppViewDialog != null && mAppViewDialog.isShowing()) {
            mAppViewDialog.refreshUiDial(content);
        }
    }

    /**
     * Handles a category page. content is a map holding a "list" of flat entries that
     * AppData.map2WatchDataType converts, not the appInfoVo form, and there is no appid duplicate
     * check against rows already shown.
     */
    protected void getTypeQueryList(Object content) {
        try {
            if (content != null) {
                // Page 1 replaces the list in the same way refreshUi does: views are detached and
                // the list is scrolled to the top before mList is cleared.
                if (mNewPageNumber == 1) {
                    if (mList.size() > 0) {
                        mRecyclerView.removeAllViews();
                        mRecyclerView.scrollToPosition(0);
                    }
                    mList.clear();
                }
                // The size before adding is compared after the loop. A page whose entries are all
                // filtered out by addIgnore shows the no-data toast too, once.
                int itemSize = mList.size();
                HashMap map = (HashMap) content;
                // A null or empty "list" leaves the page number unchanged and shows the no-data
                // toast.
                List newly = (List) map.get("list");
                if (newly != null && newly.size() > 0) {
                    Iterator<HashMap<String, Object>> iterator = newly.iterator();
                    while (iterator.hasNext()) {
                        HashMap<String, Object> next = iterator.next();
                        AppData mapData = AppData.map2WatchDataType(next);
                        addIgnore(mapData);
                    }
                    // The page advances for every non-empty page, even when addIgnore filtered out
                    // all of its entries.
                    mNewPageNumber += 1;
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.no_newdatas), Toast.LENGTH_SHORT).show();
                }
                if (mList.size() == itemSize && newly != null && newly.size() > 0) {
                    Toast.makeText(getContext(), getContext().getString(R.string.no_newdatas), Toast.LENGTH_SHORT).show();
                }
                // Every non-null content is redrawn, so a cleared page 1 with no results shows as
                // an empty list.
                mAppItemAdapter.notifyDataSetChanged();
            }
            if (mRefreshLayout != null) {
                mRefreshLayout.finishRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a search page. Here content is the list itself, and each entry holds an "appInfoVo"
     * map. Unlike refreshUi there is no appid duplicate check, and an empty page shows the toast
     * without advancing the page.
     */
    protected void getQueryList(Object content) {
        try {
            if (content != null) {
                if (mNewPageNumber == 1) {
                    if (mList.size() > 0) {
                        mRecyclerView.removeAllViews();
                        mRecyclerView.scrollToPosition(0);
                    }
                    mList.clear();
                }
                // When content isn't a List, the cast throws. The catch below then skips
                // finishRefresh.
                List newly = (List) content;
                if (newly != null && newly.size() > 0) {
                    Iterator<HashMap<String, Object>> iterator = newly.iterator();
                    while (iterator.hasNext()) {
                        HashMap<String, Object> next = iterator.next();
                        HashMap appInfoVo = (HashMap<String, Object>) next.get("appInfoVo");
                        AppData mapData = AppData.map2WatchData(appInfoVo, dbHelper);
                        addIgnore(mapData);
                    }
                    mNewPageNumber += 1;
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.no_newdatas), Toast.LENGTH_SHORT).show();
                }
                mAppItemAdapter.notifyDataSetChanged();
            }
            if (mRefreshLayout != null) {
                mRefreshLayout.finishRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles results for a package name handed in from outside. The stored name is cleared here
     * and in the model view first, so the next resume doesn't repeat the query. A single result
     * opens the detail dialog at once and adds its row a second later, while several results fill
     * the list directly.
     */
    protected void getQueryListByExtra(Object content) {
        try {
            if (content != null) {
                if (mNewPageNumber == 1) {
                    if (mList.size() > 0) {
                        mRecyclerView.removeAllViews();
                        mRecyclerView.scrollToPosition(0);
                    }
                    mList.clear();
                }
                List newly = (List) content;
                mExternalPackageName = "";//重置
                modelView.setExternalAppPackageName(mExternalPackageName);
                if (newly != null && newly.size() > 0) {
                    // Whatever the page number, a non-empty result clears mList again, so an
                    // external lookup always replaces what was shown.
                    if (mList.size() > 0) {
                        mRecyclerView.removeAllViews();
                        mRecyclerView.scrollToPosition(0);
                    }
                    mList.clear();
                    mNewPageNumber += 1;
                    // The item built here only feeds the dialog, because the visible row is added
                    // by the delayed task further down.
                    if(newly.size() == 1){
                        ArrayList<AppItemAdapter.AppItem> appItems = new ArrayList<>();
                        Iterator<HashMap<String, Object>> iterator = newly.iterator();
                        while (iterator.hasNext()) {
                            HashMap<String, Object> next = iterator.next();
                            HashMap appInfoVo = (HashMap<String, Object>) next.get("appInfoVo");
                            AppData mapData = AppData.map2WatchData(appInfoVo, dbHelper);
                            // A single result blocked for this device type shows the emptied list
                            // and returns here, with no dialog and no list entry.
                            if(DeviceUtils.isTypeOne()){
                                if(DeviceUtils.isAdultBlocked(mapData.pkgName,null)){
                                    mAppItemAdapter.notifyDataSetChanged();
                                    if (mRefreshLayout != null) mRefreshLayout.finishRefresh();
                                    return;
                                }
                            }else if(DeviceUtils.isTypeTwo()){
                                if(DeviceUtils.isChildBlocked(mapData.pkgName,null)){
                                    mAppItemAdapter.notifyDataSetChanged();
                                    if (mRefreshLayout != null) mRefreshLayout.finishRefresh();
                                    return;
                                }
                            }
                            // The TaggedValue's tag is left empty, matching the rows that
                            // addIgnore creates.
                            appItems.add(new AppItemAdapter.AppItem(new TaggedValue("",mapData)));
                        }
                        // The dialog is built in the same way as on an item tap. The two setups
                        // have to stay in step, because whichever runs first creates the dialog
                        // that both paths then reuse.
                        if (mAppViewDialog == null) {
                            mAppViewDialog = new AppViewDialog(mContext, R.style.AlertDialogStyle, AppListView.this);
                            Window window = mAppViewDialog.getWindow();
                            window.getDecorView().setPadding(0, 0, 0, 0);
                            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                            window.setLayout(DeviceUtils.getScreenWidth(mContext), DeviceUtils.getScreenHeight(mContext));
                            mAppViewDialog.setContentView(getLayout());
                            mAppViewDialog.initView();
                            mAppViewDialog.setDownloadButtonListener(AppListView.this);
                            mAppViewDialog.setCanceledOnTouchOutside(false);

                        }
                        mAppViewDialog.updateData(appItems.get(0).getData().value);
                        mAppViewDialog.show();

                    }

                    // The single-result row is added one second after the dialog opens. This code
                    // is never reached when that result was blocked, because the loop above
                    // returns before the dialog is set up.
                    if (newly.size() == 1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The entry map is converted a second time by map2WatchData here,
                                // and addIgnore applies the block check again before the row is
                                // added.
                                Iterator<HashMap<String, Object>> iterator = newly.iterator();
                                while (iterator.hasNext()) {
                                    HashMap<String, Object> next = iterator.next();
                                    HashMap appInfoVo = (HashMap<String, Object>) next.get("appInfoVo");
                                    AppData mapData = AppData.map2WatchData(appInfoVo, dbHelper);
                                    addIgnore(mapData);
                                    mAppItemAdapter.notifyDataSetChanged();
                                }
                            }
                        }, 1000);
                    } else {
                        // Several results go straight into the list with a single redraw, and no
                        // dialog is opened.
                        Iterator<HashMap<String, Object>> iterator = newly.iterator();
                        while (iterator.hasNext()) {
                            HashMap<String, Object> next = iterator.next();
                            HashMap appInfoVo = (HashMap<String, Object>) next.get("appInfoVo");
                            AppData mapData = AppData.map2WatchData(appInfoVo, dbHelper);
                            addIgnore(mapData);
                        }
                        mAppItemAdapter.notifyDataSetChanged();
                    }

                } else {
                    // An empty result leaves the list already cleared on page 1 and only shows the
                    // toast. The stored external name has been cleared above.
                    Toast.makeText(getContext(), getContext().getString(R.string.no_newdatas), Toast.LENGTH_SHORT).show();
                }
            }
            if (mRefreshLayout != null) {
                mRefreshLayout.finishRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters by device type. On isTypeOne devices a package that isAdultBlocked rejects is
     * skipped, and on isTypeTwo devices one that isChildBlocked rejects is skipped. On any other
     * device type every entry is kept.
     */
    private void addIgnore(AppData data) {
        if(DeviceUtils.isTypeOne()){
            if(DeviceUtils.isAdultBlocked(data.pkgName,null)){
                return;
            }
        }else if(DeviceUtils.isTypeTwo()){
            if(DeviceUtils.isChildBlocked(data.pkgName,null)){
                return;
            }
        }
        // Each row's TaggedValue carries an empty tag with the AppData as its value, which is what
        // getData().value reads back everywhere else.
        mList.add(new AppItemAdapter.AppItem(new TaggedValue("",data)));
    }

    /**
     * 下载开始
     */
    @Override
    public void clickDownload(AppData appItem, DownloadProgressButton downloadProgressButton) {
        // 存储当前任务的信息
        String downloadPath = getContext().getFilesDir().getPath();
        // The APK path is files dir, then appInstallPackage, versionCode and ".apk", so a.b at
        // version 7 becomes a.b7.apk. It is the same name that the long-press clear and the
        // install-check cleanup delete.
        String downloadName = appItem.appInstallPackage + appItem.versionCode + ".apk";
        File appDownload = new File(downloadPath, downloadName);
        String apkPath = appDownload.getAbsolutePath();
        // 保存路径到 LongSparseArray
        downloadPaths.put(appItem.appid, apkPath);

        //保存路径长期存储
        saveDownloadPaths(getContext(), downloadPaths);
        // The path is recorded and saved before the download starts, because onProgress drops
        // events for an id that has no recorded path.
        downloadApk(downloadProgressButton, appItem);
    }

    /**
     * 安装
     */
    @Override
    public void clickFinish(AppData appItem, DownloadProgressButton downloadProgressButton) {
        // Both the data and the button must be present, otherwise the tap does nothing.
        if (appItem == null || downloadProgressButton == null) return;
        String pkg = appItem.pkgName;
        // The hard-coded package at version 3021 is looked up under its name with "3021" appended,
        // matching the key that onProgress writes when it records that download.
        if (pkg.equals("com.eg.android.AlipayGphone") && appItem.versionCode == 3021) {
            pkg = appItem.pkgName + "3021";
        }
        String savePath = dbHelper.getSavePath(pkg);
        // When AppUtils.isAllowed rejects the saved file, the row returns to NORMAL, the button
        // resets, the APK in the files dir is deleted and a file-error toast is shown instead of
        // installing.
        if (!AppUtils.isAllowed(getContext(), savePath)) {
            appItem.status = AppData.AppInfoStats.NORMAL;
            if (downloadProgressButton != null)
                downloadProgressButton.resetState();
            FileUtils.deleteFile(new File(mContext.getFilesDir().getPath(), appItem.appInstallPackage + appItem.versionCode + ".apk"));
            Toast.makeText(getContext(), getContext().getText(R.string.apk_failed_by_fileerr), Toast.LENGTH_SHORT).show();
            return;
        }
        // The installed-package lookup always uses the plain pkgName, even for the 3021 variant.
        PackageInfo pi = DeviceUtils.getPackageInfo(App.getAppContext(), appItem.pkgName);
        // For the hard-coded package at any version other than 3021, installation is refused with
        // a tip while some version of it is installed. Everything else installs from savePath when
        // one is recorded.
        if (appItem.pkgName.equals("com.eg.android.AlipayGphone") && appItem.versionCode != 3021 && pi != null) {
            Toast.makeText(getContext(), getContext().getText(R.string.alipay_wear_uninstall_tips), Toast.LENGTH_SHORT).show();
        } else {
            if (!TextUtils.isEmpty(savePath)) {
                DeviceUtils.installApk(mContext, savePath);
            }
        }

    }

    /**
     * 打开
     */
    @Override
    public void clickOpenApp(AppData appItem, DownloadProgressButton downloadProgressButton) {
        // Opens the app. When launching throws, the enabled setting is read only to explain the
        // failure: a disabled app gets a toast, and other failures, including a lookup that
        // throws, are only logged.
        if (appItem == null || downloadProgressButton == null) return;
        try {
            DeviceUtils.launchApp(mContext, appItem.pkgName);
        } catch (Exception e) {
            PackageManager pm = mContext.getPackageManager();
            try {
                int state = pm.getApplicationEnabledSetting(appItem.pkgName);
                if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    Toast.makeText(mContext, R.string.app_disable, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 恢复
     */
    @Override
    public void clickResume(AppData appItem, DownloadProgressButton dpb) {
    }

    /**
     * 点击取消,下载中状态
     */
    @Override
    public void clickPause(final AppData appItem, final DownloadProgressButton dpb) {
        // Asks before cancelling. The cancel runs from the dialog's negative button, and the
        // positive button keeps the download going.
        if (appItem == null || dpb == null) return;
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Dialog).setTitle(R.string.reminder).setMessage(String.format(mContext.getString(R.string.cannle_download_sure), appItem.appName)).setNegativeButton(getContext().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (appItem.status == AppData.AppInfoStats.DOWNLOADING) {//只有在下载中才可可取消
                    //采用广播取消下载
                    Intent intent = new Intent("CANCEL_DOWNLOAD");
                    intent.putExtra("taskId", appItem.appid);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    // Marking the row CANNLE sends later onProgress calls for this id into their
                    // cancelled branch, which only resets the button.
                    appItem.status = AppData.AppInfoStats.CANNLE;
                    modelView.cacelDownloadForId(appItem.appid);
                    dpb.resetState();
                    // The recorded path is dropped and the smaller map is saved, so a reload in
                    // onResume doesn't bring the cancelled id back.
                    if (downloadPaths.get(appItem.appid) != null) {
                        downloadPaths.remove(appItem.appid);
                        saveDownloadPaths(getContext(), downloadPaths);
                    }
                    Toast.makeText(getContext(), getContext().getText(R.string.down_failed) + appItem.appName, Toast.LENGTH_SHORT).show();
                    dialogInterface.dismiss();
                }
            }
        }).setPositiveButton(getContext().getText(R.string.continue_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Copies the model view's external package name into mExternalPackageName. onResume reads the
     * field right after calling this.
     */
    public void getExternalAppPackageName() {
        mExternalPackageName = modelView.getExternalPackageName();
    }

    public void getDial(long id) {
        modelView.getDial(id);
    }

    /**
     * Starts a download. The row is marked DOWNLOADING at 0% and its button is put in state 2, the
     * state the progress path keeps it in, and then the model view is asked for the URL with the
     * AppData sent as JSON.
     */
    public void downloadApk(DownloadProgressButton downloadProgressButton, final AppData appItem) {
        if (appItem == null || downloadProgressButton == null) return;
        // The hard-coded package needs confirmation first. Cancelling returns the row to NORMAL
        // and resets the button, while continuing does the same as the other branch.
        if ("com.tencent.android.qqdownloader".equals(appItem.pkgName)) {
            AlertDialog alertDialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Dialog).setMessage(R.string.bigapp_hint).setTitle(getContext().getText(R.string.reminder)).setNegativeButton(getContext().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    appItem.status = AppData.AppInfoStats.NORMAL;
                    downloadProgressButton.resetState();
                    dialogInterface.dismiss();
                }
            }).setPositiveButton(getContext().getText(R.string.continue_download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    appItem.status = AppData.AppInfoStats.DOWNLOADING;
                    appItem.progress = 0;
                    downloadProgressButton.setState(2);
                    downloadProgressButton.setProgressWithAnim(appItem.progress, true);
                    // versionCode is sent as a string. appid is the id that getPsById later
                    // matches incoming broadcasts against.
                    modelView.getDownloadUrl(appItem.appInstallPackage, appItem.appName, appItem.versionCode + "", appItem.appid, new Gson().toJson(appItem));

                }
            }).create();
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(false);
        } else {
            // All other packages start right away, with no dialog.
            appItem.status = AppData.AppInfoStats.DOWNLOADING;
            appItem.progress = 0;
            downloadProgressButton.setState(2);
            downloadProgressButton.setProgressWithAnim(appItem.progress, true);
            modelView.getDownloadUrl(appItem.appInstallPackage, appItem.appName, appItem.versionCode + "", appItem.appid, new Gson().toJson(appItem));
        }

    }

    /**
     * This is posted to the root view so that button and dialog updates run on the UI thread. Id 5
     * only unlocks retry on the self-update dialog while it exists. Codes 1000, 4001 and 403 clear
     * the stored path and rebuild the row from the installed package. Any other code only shows the
     * server's "msg" text when it is present.
     */
    public void resposeResposeCode(int code, long id, final HashMap<String, String> msg) {
        // The row branch changes status only when the row's view holder is on screen. An installed
        // package older than the listed version gives DOWNLOAD_FINISH (state 4) when the saved APK
        // has exactly the listed version, and UPDATE (state 6) otherwise. A package that isn't
        // installed gives NORMAL, and one installed at the same or a newer version keeps its
        // status.
        getRootView().post(new Runnable() {
            @Override
            public void run() {
                // The self-update id is checked first, whatever the code, so it never reaches the
                // row logic.
                if (id == AppListModel.DOWNLOAD_SLEF_ID && mDownloadDialog != null) {
                    mDownloadDialog.unlockRetry(mContext.getString(R.string.reloadapp));
                    return;
                }
                // The stored path is dropped and saved first, so a failed download is no longer
                // recorded in downloadPaths.
                if (code == 1000 || code == 4001 || code == 403) {
                    if (downloadPaths.get(id) != null) {
                        downloadPaths.remove(id);
                        saveDownloadPaths(getContext(), downloadPaths);
                    }
                    int ps = getPsById(id);
                    if (ps >= 0) {
                        final AppItemAdapter.AppItem finalAppItem = mList.get(ps);
                        if (finalAppItem != null) {
                            // A row that is scrolled off screen has no view holder. Its status is
                            // then left alone, apart from the 403 reset below.
                            AdapterCallbacks.ItemViewHolder aViewHolder = (AdapterCallbacks.ItemViewHolder) mRecyclerView.findViewHolderForAdapterPosition(ps);
                            DownloadProgressButton downloadProgressButton = null;
                            if (aViewHolder != null) {
                                downloadProgressButton = (DownloadProgressButton) aViewHolder.findView(R.id.status);
                                PackageInfo pi = DeviceUtils.getPackageInfo(App.getAppContext(), finalAppItem.getData().value.pkgName);
                                if (pi != null) {
                                    // Example: listed version 12 with version 10 installed leads
                                    // to the saved-APK check. With version 12 installed, nothing
                                    // here changes.
                                    if (finalAppItem.getData().value.versionCode > pi.versionCode) {
                                        String savePath = dbHelper.getSavePath(finalAppItem.getData().value.pkgName);
                                        PackageInfo apkPackageInfo = AppUtils.getApkPackageInfo(getContext(), savePath);
                                        if (apkPackageInfo != null && apkPackageInfo.versionCode == finalAppItem.getData().value.versionCode) {
                                            finalAppItem.getData().value.status = AppData.AppInfoStats.DOWNLOAD_FINISH;
                                            downloadProgressButton.setState(4);
                                        } else {
                                            finalAppItem.getData().value.status = AppData.AppInfoStats.UPDATE;
                                            downloadProgressButton.setState(6);
                                        }
                                    }
                                } else {
                                    finalAppItem.getData().value.status = AppData.AppInfoStats.NORMAL;
                                    if (downloadProgressButton != null && downloadProgressButton.getState() != 1) {
                                        downloadProgressButton.resetState();
                                    }
                                }
                            }
                            // Code 403 forces NORMAL even after the branch above chose another
                            // status, and it passes that status to the detail dialog.
                            if (code == 403) {
                                LogUtils.logDebug("DownloadService", "HTTP_TOKEN_CANNLE");
                                finalAppItem.getData().value.status = AppData.AppInfoStats.NORMAL;
                                if (mAppViewDialog != null) {
                                    mAppViewDialog.setStatus(finalAppItem.getData().value.appid, finalAppItem.getData().value.status);
                                }
                            }
                            // The redraw is posted once more, so it runs after this runnable has
                            // finished updating status, and the dialog is reset for the same
                            // appid.
                            final int finalPs = ps;
                            getRootView().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAppViewDialog != null) {
                                        mAppViewDialog.reset(finalAppItem.getData().value.appid);
                                    }
                                    mAppItemAdapter.notifyItemChanged(finalPs);
                                }
                            });
                        }

                    } else {
                        // When no row matches, a pending cancel-all flag in the model view is
                        // consumed silently. Otherwise only code 1000 shows the IO-error toast.
                        if(modelView.getIsCancelAllCall()){
                            modelView.setCancelAllCall(false);
                        }else {
                            if(code == 1000){
                                Toast.makeText(getContext(), getContext().getString(R.string.http_io_error), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                } else {
                    if (msg != null && !TextUtils.isEmpty(msg.get("msg"))) {
                        Toast.makeText(getContext(), msg.get("msg"), Toast.LENGTH_SHORT).show();
                    }
                }
                // Ends any load-more indicator whether or not a row matched.
                if (mRefreshLayout != null) {
                    mRefreshLayout.finishRefresh();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each row's status is derived again from its saved path and installed package, because
        // installs, removals and file deletions may have happened while the screen was paused.
        for (int i = 0; i < mList.size(); i++) {
            AppItemAdapter.AppItem appItem = mList.get(i);
            String savePath = dbHelper.getSavePath(appItem.getData().value.pkgName);
            PackageInfo pi = DeviceUtils.getPackageInfo(getContext(), appItem.getData().value.pkgName);
            // No saved path and not downloading resets the row to NORMAL first. A row that is
            // installed then turns into OPEN below, and that includes a row that was UPDATE.
            if (TextUtils.isEmpty(savePath) && appItem.getData().value.status != AppData.AppInfoStats.DOWNLOADING) {
                appItem.getData().value.status = AppData.AppInfoStats.NORMAL;
            }
            // A saved path whose file is missing or rejected by isAllowed keeps UPDATE on an
            // installed package and makes other installed rows OPEN. Rows that aren't installed
            // keep their status.
            if (TextUtils.isEmpty(savePath) || !new File(savePath).exists() || !AppUtils.isAllowed(getContext(), savePath)) {
                if (pi != null) {
                    if (appItem.getData().value.status != AppData.AppInfoStats.UPDATE) {
                        appItem.getData().value.status = AppData.AppInfoStats.OPEN;
                    }
                }
            } else {
                if (pi != null) {
                    if (appItem.getData().value.status != AppData.AppInfoStats.UPDATE) {
                        appItem.getData().value.status = AppData.AppInfoStats.OPEN;
                    } else {
                        appItem.getData().value.status = AppData.AppInfoStats.DOWNLOAD_FINISH;
                    }
                } else {
                    appItem.getData().value.status = AppData.AppInfoStats.DOWNLOAD_FINISH;
                }
            }
        }
        // A single full redraw follows the loop, because any number of rows may have changed.
        if (mAppItemAdapter != null) {
            mAppItemAdapter.notifyDataSetChanged();
        }
        // A pending external name switches the screen into search mode showing that name and
        // reloads page 1 via queryByExtra. getQueryListByExtra then clears the name.
        getExternalAppPackageName();
        if (TextUtils.isEmpty(mExternalPackageName)) {
            // Without an external name, a flagged removal of the hard-coded package reloads the
            // default list, but only while the paging state is still at page 1.
            if (isAliPayRemove && mNewPageNumber == 1) {
                modelView.bindLoadmode(mNewPageNumber, false);
                isAliPayRemove = false;
            }
        } else {
            // Search mode looks the same as after a tap on the search icon, with the box filled
            // with the external name.
            mRootView.findViewById(R.id.search_content).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.search).setVisibility(View.GONE);
            tv_title.setVisibility(View.GONE);
            editText.setText(mExternalPackageName);
            mNewPageNumber = 1;
            modelView.queryByExtra(mExternalPackageName, mNewPageNumber);
        }
        // 注册 BroadcastReceiver
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(ACTION_DOWNLOAD_PROGRESS);
        downloadFilter.addAction(ACTION_DOWNLOAD_COMPLETE);
        downloadFilter.addAction(ACTION_DOWNLOAD_FAILED);
        downloadFilter.addAction(ACTION_DOWNLOAD_CANCELLED);

        // The download receiver is registered on each resume and removed in onPause, so rows
        // follow downloads only while the screen is resumed. downloadPaths is then replaced with
        // the last saved JSON.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, downloadFilter);
        //加载数据
        downloadPaths = loadDownloadPaths(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The package receiver is removed from the same application context it was registered on
        // in initView.
        App.getAppContext().unregisterReceiver(mInstallAppBroadcastReceiver);
        mHandler.removeMessages(0);
        // A showing detail dialog is dismissed so it doesn't stay on screen after the view is
        // destroyed.
        if (mAppViewDialog != null && mAppViewDialog.isShowing()) {
            mAppViewDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 注销 BroadcastReceiver
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
    }

    /**
     * Handles the download side's local broadcasts.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every intent has to carry the appid as taskId. A missing extra reads as -1, and the
            // intent is ignored.
            long downloadId = intent.getLongExtra("taskId", -1);
            if (downloadId == -1) return;
            switch (intent.getAction()) {
                case ACTION_DOWNLOAD_PROGRESS: {
                    // Byte counts go to onProgress with no header. The "dir" and "fileName" extras
                    // matter there only for the self-update id.
                    long current = intent.getLongExtra("current", 0);
                    long total = intent.getLongExtra("total", 0);
                    String filePath = intent.getStringExtra("dir");
                    String fileName = intent.getStringExtra("fileName");
                    onProgress(current, total, downloadId, null, filePath, fileName);
                    break;
                }
                // Completion here sets the in-memory status and the button only. The isAllowed
                // check, the database record and the path removal happen in onProgress when it
                // sees equal sizes.
                case ACTION_DOWNLOAD_COMPLETE: {
                    LogUtils.logDebug("downloadReceiver", "DOWNLOAD_COMPLETE");
                    int ps = getPsById(downloadId);
                    if (ps < 0) return;
                    final AppItemAdapter.AppItem appItem = mList.get(ps);
                    AdapterCallbacks.ItemViewHolder aViewHolder = (AdapterCallbacks.ItemViewHolder) mRecyclerView.findViewHolderForAdapterPosition(ps);
                    DownloadProgressButton downloadProgressButton = null;
                    if (aViewHolder != null) {
                        downloadProgressButton = (DownloadProgressButton) aViewHolder.findView(R.id.status);
                    }
                    // The row is set to 100%, which onProgress's completion branch reads to decide
                    // whether to call syloadApp.
                    appItem.getData().value.progress = 100;
                    appItem.getData().value.status = AppData.AppInfoStats.DOWNLOAD_FINISH;
                    if (mAppViewDialog != null) {
                        mAppViewDialog.setStatus(appItem.getData().value.appid, appItem.getData().value.status);
                    }
                    if (mAppViewDialog != null) {
                        mAppViewDialog.setDataProgress(appItem.getData().value.appid, appItem.getData().value.progress);
                    }
                    if (downloadProgressButton != null) {
                        final DownloadProgressButton dpb = downloadProgressButton;
                        // The button animation is posted to the root view so it runs on the UI
                        // thread, and the dialog is told the download finished.
                        getRootView().post(new Runnable() {
                            @Override
                            public void run() {
                                dpb.setStateWithAnim(4, true);
                                if (mAppViewDialog != null) {
                                    mAppViewDialog.setFinish(appItem.getData().value.appid);
                                }
                            }
                        });
                    }
                    break;
                }
                case ACTION_DOWNLOAD_FAILED: {
                    // A missing errorCode counts as 403, which resposeResposeCode resets to
                    // NORMAL.
                    int errorCode = intent.getIntExtra("errorCode", 403);
                    LogUtils.logDebug("downloadReceiver", "DOWNLOAD_FAILED errorCode: " + errorCode);
                    resposeResposeCode(errorCode, downloadId, null);
                    break;
                }
                case ACTION_DOWNLOAD_CANCELLED: {
                    LogUtils.logDebug("downloadReceiver", "DOWNLOAD_CANCELLED");
                    // The file recorded for this id is deleted when it exists. The map entry
                    // itself is not removed here.
                    String filePath = downloadPaths.get(downloadId);
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // When a row matches, it returns to NORMAL, its visible button resets, and a
                    // showing detail dialog is reset for the same id.
                    int ps = getPsById(downloadId);
                    if (ps >= 0) {
                        final AppItemAdapter.AppItem appItem = mList.get(ps);
                        appItem.getData().value.status = AppData.AppInfoStats.NORMAL;
                        AdapterCallbacks.ItemViewHolder aViewHolder = (AdapterCallbacks.ItemViewHolder) mRecyclerView.findViewHolderForAdapterPosition(ps);
                        if (aViewHolder != null) {
                            DownloadProgressButton dpb = (DownloadProgressButton) aViewHolder.findView(R.id.status);
                            if (dpb != null) {
                                dpb.resetState();
                            }
                        }
                        if (mAppViewDialog != null && mAppViewDialog.isShowing()) {
                            mAppViewDialog.reset(downloadId);
                        }
                    }
                }
            }
        }

    };

    /**
     * Follows package adds, replacements and removals while the view lives. For each row whose
     * pkgName matches, AppData.synAppData refreshes its status, and a visible button is set to
     * match: 4 for finished, 6 for update, 5 for open, and 1 for NORMAL or CANNLE.
     */
    private BroadcastReceiver mInstallAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The package name comes from the intent's data URI, so an intent without data is
            // skipped.
            if (intent == null || intent.getData() == null) return;

            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                case Intent.ACTION_PACKAGE_REPLACED:
                case Intent.ACTION_PACKAGE_REMOVED: {
                    // For a "package:a.b" URI, the scheme-specific part is "a.b".
                    final String packageName = intent.getData().getSchemeSpecificPart();
                    PackageInfo pi = DeviceUtils.getPackageInfo(App.getAppContext(), packageName);
                    // The version is -1 when nothing is installed, which is always the case after
                    // a removal.
                    final int versionCode = pi == null ? -1 : pi.versionCode;
                    for (int i = 0; i < mList.size(); i++) {
                        AppItemAdapter.AppItem appItem = mList.get(i);
                        if (appItem == null) continue;
                        final AppData data = appItem.getData().value;
                        // Every row with this package is updated, so the same package listed twice
                        // gets both rows refreshed.
                        if (data.pkgName.equals(packageName)) {
                            AppData.synAppData(data, packageName, dbHelper);
                            if (mAppViewDialog != null) {
                                mAppViewDialog.setStatus(data.appid, data.status);
                            }
                            AdapterCallbacks.ItemViewHolder aViewHolder = (AdapterCallbacks.ItemViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
                            if (aViewHolder != null) {
                                final DownloadProgressButton dpb = (DownloadProgressButton) aViewHolder.findView(R.id.status);
                                if (dpb != null) {
                                    // Any other status, such as DOWNLOADING, leaves the button as
                                    // it is.
                                    switch (data.status) {
                                        case DOWNLOAD_FINISH:
                                            dpb.setStateWithAnim(4, true);
                                            break;
                                        case UPDATE:
                                            dpb.setState(6);
                                            break;
                                        case OPEN:
                                            dpb.setState(5);
                                            break;
                                        case NORMAL:
                                        case CANNLE:
                                            dpb.setState(1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Once the hard-coded package is installed at version 3021, the
                            // default list reloads from page 1 the first time only, and the break
                            // stops the row loop. Its removal just flags isAliPayRemove for
                            // onResume.
                            if (packageName.equals("com.eg.android.AlipayGphone") && versionCode == 3021) {
                                if (!isHaveWearPay) {
                                    mNewPageNumber = 1;
                                    modelView.bindLoadmode(mNewPageNumber, false);
                                    isHaveWearPay = true;
                                }
                                break;
                            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && packageName.equals("com.eg.android.AlipayGphone")) {
                                //卸载支付宝
                                mNewPageNumber = 1;
                                isAliPayRemove = true;
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Searches linearly by appid and returns the first matching position, or -1 when none matches.
     */
    private int getPsById(long downloadId) {
        for (int i = 0; i < mList.size(); i++) {
            AppItemAdapter.AppItem appItem = mList.get(i);
            // Id 0 never matches, so rows with appid 0 never receive download events.
            if (downloadId == appItem.getData().value.appid && downloadId != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Progress events are handled by id. Id 5 drives mDownloadDialog, the self-update download,
     * while that dialog exists. Any other id needs a path recorded in downloadPaths and a row in
     * mList, and otherwise is ignored. The branches are checked in this order: a cancelled row,
     * both sizes equal to -1 (failure), both sizes equal and non-zero (complete), then a non-zero
     * total (in progress). A zero total does nothing.
     */
    public void onProgress(long downloadByteSize, long byteSize, long downloadId, HashMap<String, String> header, String filePath, String fileName) {
        String filePathReal = downloadPaths.get(downloadId);

        // The self-update dialog receives every progress update. It installs from the filePath and
        // fileName passed in, not from downloadPaths.
        if (downloadId == AppListModel.DOWNLOAD_SLEF_ID && mDownloadDialog != null) {//自更新
            mDownloadDialog.updateProgress(byteSize, downloadByteSize);
            // A byteSize of 0, or 500 of 1000 bytes, returns here. Only 1000 of 1000 goes on to
            // install.
            if (byteSize == 0 || byteSize != downloadByteSize) {
                return;
            }

            // Installation starts right away, and the dialog's retry button is set to install the
            // same file as well.
            String selfApkPath = new File(filePath, fileName).getAbsolutePath();

            mDownloadDialog.setStatusCode(2);
            mDownloadDialog.setRetryButton(mContext.getText(R.string.app_install) + "", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceUtils.installApk(mContext, selfApkPath);
                    mDownloadDialog.dismiss();
                }
            });
            Log.e("abc", "filePath: " + selfApkPath);

            DeviceUtils.installApk(mContext, selfApkPath);
            mDownloadDialog.dismiss();

        } else {
            // Only ids with a recorded path reach the row logic, and an id with no row in mList is
            // dropped too.
            if (filePathReal != null) {
                int ps = getPsById(downloadId);
                if (ps < 0) return;
                final AppItemAdapter.AppItem appItem = mList.get(ps);
                DownloadProgressButton downloadProgressButton = null;
                AdapterCallbacks.ItemViewHolder aViewHolder = (AdapterCallbacks.ItemViewHolder) mRecyclerView.findViewHolderForAdapterPosition(ps);
                if (aViewHolder != null) {
                    downloadProgressButton = (DownloadProgressButton) aViewHolder.findView(R.id.status);
                }
                // A cancelled row only resets its button, unless it is already in state 1, and the
                // dialog. The sizes in the event are ignored.
                if (appItem.getData().value.status == AppData.AppInfoStats.CANNLE) {
                    if (aViewHolder != null && downloadProgressButton != null && downloadProgressButton.getState() != 1) {
                        final DownloadProgressButton dpb = downloadProgressButton;
                        getRootView().post(new Runnable() {
                            @Override
                            public void run() {
                                if (mAppViewDialog != null) {
                                    mAppViewDialog.reset(appItem.getData().value.appid);
                                }
                                dpb.resetState();
                            }
                        });
                    }
                } else {
                    // -1 for both sizes is the failure signal. The row goes to NORMAL, the button
                    // and dialog reset, a failure toast is shown, and the recorded path is kept.
                    if (byteSize == downloadByteSize && byteSize == -1) {
                        appItem.getData().value.status = AppData.AppInfoStats.NORMAL;
                        if (mAppViewDialog != null) {
                            mAppViewDialog.setStatus(appItem.getData().value.appid, appItem.getData().value.status);
                        }
                        final DownloadProgressButton dpb = downloadProgressButton;
                        getRootView().post(new Runnable() {
                            @Override
                            public void run() {
                                if (dpb != null) {
                                    dpb.resetState();
                                }
                                if (mAppViewDialog != null) {
                                    mAppViewDialog.reset(appItem.getData().value.appid);
                                }
                                Toast.makeText(getContext(), getContext().getText(R.string.down_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (byteSize != 0 && byteSize == downloadByteSize) {//下载完成
                        // The file has to pass AppUtils.isAllowed before it counts as finished. A
                        // rejected file resets the row, deletes the APK by its computed name and
                        // forgets the path, then returns.
                        if (filePathReal != null) {
                            if (!AppUtils.isAllowed(getContext(), filePathReal)) {
                                appItem.getData().value.status = AppData.AppInfoStats.NORMAL;
                                if (mAppViewDialog != null) {
                                    mAppViewDialog.setStatus(appItem.getData().value.appid, appItem.getData().value.status);
                                }
                                final DownloadProgressButton dpb = downloadProgressButton;
                                getRootView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dpb != null) {
                                            dpb.resetState();
                                        }
                                        if (mAppViewDialog != null) {
                                            mAppViewDialog.reset(appItem.getData().value.appid);
                                        }
                                        FileUtils.deleteFile(new File(mContext.getFilesDir().getPath(), appItem.getData().value.appInstallPackage + appItem.getData().value.versionCode + ".apk"));
                                    }
                                });
                                downloadPaths.remove(downloadId);
                                saveDownloadPaths(getContext(), downloadPaths);
                                return;
                            }
                        }
                        // A row already at 100% has been reported finished, so syloadApp is
                        // skipped when completion arrives again.
                        if (appItem.getData().value.progress != 100) {//已下载完成不在请求
                            modelView.syloadApp(appItem.getData().value.appid);
                        }
                        appItem.getData().value.progress = 100;
                        appItem.getData().value.status = AppData.AppInfoStats.DOWNLOAD_FINISH;
                        if (mAppViewDialog != null) {
                            mAppViewDialog.setStatus(appItem.getData().value.appid, appItem.getData().value.status);
                        }
                        if (mAppViewDialog != null) {
                            mAppViewDialog.setDataProgress(appItem.getData().value.appid, appItem.getData().value.progress);
                        }
                        if (downloadProgressButton != null) {
                            final DownloadProgressButton dpb = downloadProgressButton;
                            getRootView().post(new Runnable() {
                                @Override
                                public void run() {
                                    dpb.setStateWithAnim(4, true);
                                    if (mAppViewDialog != null) {
                                        mAppViewDialog.setFinish(appItem.getData().value.appid);
                                    }
                                }
                            });
                        }

                        //下载信息插入数据库
                        if (TextUtils.isEmpty(dbHelper.getSavePath(appItem.getData().value.pkgName))) {
                            // No record exists yet for the package, so one is written. The
                            // hard-coded package at version 3021 is stored under its name plus
                            // "3021", matching the lookup in clickFinish.
                            DownloadAppData downloadAppData = new DownloadAppData();
                            downloadAppData.pkgName = appItem.getData().value.pkgName;
                            if (appItem.getData().value.pkgName.equals("com.eg.android.AlipayGphone") && appItem.getData().value.versionCode == 3021) {
                                downloadAppData.pkgName = appItem.getData().value.pkgName + "3021";
                            }
                            downloadAppData.appInstallPackage = appItem.getData().value.appInstallPackage;
                            downloadAppData.appid = appItem.getData().value.appid;
                            downloadAppData.appName = appItem.getData().value.appName;
                            // fileSize is the total byte count of the finished download.
                            downloadAppData.fileSize = byteSize;
                            downloadAppData.savePath = filePathReal;
                            dbHelper.insertData(DownloadAppData.class, downloadAppData);
                        } else {
                            // A record exists under the plain name, but the 3021 variant gets its
                            // own record, with versionCode, when its suffixed key is still empty.
                            if (appItem.getData().value.pkgName.equals("com.eg.android.AlipayGphone") && appItem.getData().value.versionCode == 3021 && TextUtils.isEmpty(dbHelper.getSavePath(appItem.getData().value.pkgName + "3021"))) {
                                DownloadAppData downloadAppData = new DownloadAppData();
                                downloadAppData.pkgName = appItem.getData().value.pkgName;
                                if (appItem.getData().value.pkgName.equals("com.eg.android.AlipayGphone") && appItem.getData().value.versionCode == 3021) {//支付宝特殊处理
                                    downloadAppData.pkgName = appItem.getData().value.pkgName + "3021";
                                }
                                downloadAppData.appInstallPackage = appItem.getData().value.appInstallPackage;
                                downloadAppData.appid = appItem.getData().value.appid;
                                downloadAppData.appName = appItem.getData().value.appName;
                                downloadAppData.fileSize = byteSize;
                                downloadAppData.savePath = filePathReal;
                                downloadAppData.versionCode = appItem.getData().value.versionCode;
                                dbHelper.insertData(DownloadAppData.class, downloadAppData);
                            }
                        }
                        // The path entry is dropped once the download is recorded, and the
                        // database's savePath takes over for install and status checks.
                        downloadPaths.remove(downloadId);
                        saveDownloadPaths(getContext(), downloadPaths);
                    } else if (byteSize != 0) {//正在加载
                        // The percentage uses integer division on longs before the int cast, so
                        // 250 of 1000 bytes gives 25 and 999 of 1000 gives 99.
                        appItem.getData().value.progress = (int) ((downloadByteSize * 100 / byteSize));
                        if (mAppViewDialog != null) {
                            mAppViewDialog.setDataProgress(appItem.getData().value.appid, appItem.getData().value.progress);
                        }
                        appItem.getData().value.status = AppData.AppInfoStats.DOWNLOADING;
                        if (mAppViewDialog != null) {
                            mAppViewDialog.setStatus(appItem.getData().value.appid, appItem.getData().value.status);
                        }
                        if (downloadProgressButton != null) {
                            final DownloadProgressButton dpb = downloadProgressButton;
                            getRootView().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAppViewDialog != null) {
                                        mAppViewDialog.setProgress(appItem.getData().value.appid, appItem.getData().value.progress);
                                    }
                                    // State 2 is the downloading state that downloadApk sets, and
                                    // the bar is then moved to the new percentage.
                                    dpb.changeState(2, false);
                                    dpb.setProgress(appItem.getData().value.progress);
                                }
                            });
                        }
                    }

                }
            }
        }
    }

    /**
     * Package actions match only with the "package" data scheme. Registration is on the
     * application context, so onDestroy has to unregister from that same context.
     */
    private void registerInstallAppBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction("alipay_update");
        filter.addDataScheme("package");
        App.getAppContext().registerReceiver(mInstallAppBroadcastReceiver, filter);
    }

    /**
     * Shrinks and fades rows whose top lies below 70% of the list height.
     */
    public class CustomScrollingLayoutCallback extends WearableLinearLayoutManager.LayoutCallback {
        float top = 0.0f;
        float bottom = 0.7f;
        float scale = 0.9f;
        float alphaScale = 0.8f;

        @Override
        public void onLayoutFinished(View child, RecyclerView parent) {
            // The offset uses the child's top edge (getY) divided by the parent's height, not the
            // child's center.
            float centerOffset = child.getY() / (float) parent.getHeight();
            float newScale;
            float newAlpha;
            // 超出底部阈值后逐渐缩小并变淡
            if (centerOffset > bottom) {
                // A child at 0.8 is 0.1 past the threshold, giving scale 1 - 0.1 × 0.9 = 0.91 and
                // alpha 0.91 - 0.1 × 0.8 = 0.83. At 1.0 the scale is 0.73 and the alpha 0.49.
                float tempScale = 1.0f - (centerOffset - bottom) * scale;
                newScale = tempScale;
                newAlpha = tempScale - (centerOffset - bottom) * alphaScale;
                if (tempScale > 1) {
                    newScale = 1.0f;
                }
            } else {
                newScale = 1.0f;
                newAlpha = 1.0f;
            }
            // The row is scaled only horizontally. The status button, title and icon are scaled
            // vertically around a top-left pivot, so they shrink toward their top-left corners.
            child.setScaleX(newScale);
            child.setAlpha(newAlpha);
            DownloadProgressButton statusView = child.findViewById(R.id.status);
            if (statusView != null) {
                statusView.setPivotX(0);
                statusView.setPivotY(0);
                statusView.setScaleY(newScale);
            }
            TextView titleView = child.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setPivotX(0);
                titleView.setPivotY(0);
                titleView.setScaleY(newScale);
            }
            ImageView icon = child.findViewById(R.id.icon);
            if (icon != null) {
                icon.setPivotX(0);
                icon.setPivotY(0);
                icon.setScaleY(newScale);
            }

        }
    }

    /**
     * Builds the category drawer from a JSON asset chosen by language, and its click listener
     * reloads the list for the chosen row.
     */
    private void initType(RecyclerView typeRecyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        typeRecyclerView.setLayoutManager(layoutManager);
        typeRecyclerView.addItemDecoration(new ListDividerDecoration(
                DeviceUtils.dp2px(0, getContext()),
                DeviceUtils.dp2px(8, getContext()),
                getContext().getResources().getColor(android.R.color.transparent)));
        mTypeList = new ArrayList<>();
        // Only the first configured locale counts, and its language code picks the folder, so
        // English reads "en/types.json".
        Locale locale = mContext.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage();
        // A JSONException from this file is only logged, and the default file is not tried.
        String json = AppUtils.readAssetText(mContext, language + "/types.json");
        try {
            Iterator iterator = ((List<HashMap>) JsonUtils.fromJson(json)).iterator();
            while (iterator.hasNext()) {
                HashMap map = (HashMap) iterator.next();
                mTypeList.add(new TypeAdapter.TypeItem(map));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure falls back to default/types.json. If that fails as well, the
            // drawer stays empty.
            try {
                String json1 = AppUtils.readAssetText(mContext, "default/types.json");
                Iterator iterator = ((List<HashMap>) JsonUtils.fromJson(json1)).iterator();
                while (iterator.hasNext()) {
                    HashMap map = (HashMap) iterator.next();
                    mTypeList.add(new TypeAdapter.TypeItem(map));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        TypeAdapter adapter = new TypeAdapter(mTypeList, mContext);
        typeRecyclerView.setAdapter(adapter);
        // Every tap closes the drawer and forgets the search text, although the text box keeps
        // what it shows.
        adapter.setOnItemClickListener(new AdapterCallbacks.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View itemView) {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                mQuery = null;
                // Row 0 is the all-apps row. It clears typeCode and reloads the default list from
                // page 1.
                if (position == 0) {
                    adapter.setSelect(position);
                    mNewPageNumber = 1;
                    typeCode = null;
                    modelView.bindLoadmode(mNewPageNumber, true);
                } else {
                    adapter.setSelect(position);
                    mNewPageNumber = 1;
                    // Other rows read "typeCode" from their map and load page 1 of that category.
                    typeCode = mTypeList.get(position).getData().get("typeCode");
                    modelView.queryType(typeCode, mNewPageNumber, true);
                }
            }
        });
    }

    /**
     * 保存下载路径
     *
     * @param context context
     * @param paths   downloadPaths
     */
    private void saveDownloadPaths(Context context, LongSparseArray<String> paths) {
        // The array is copied into a Map so Gson can write it. Long keys become JSON names, so
        // appid 42 is stored under "42".
        Map<Long, String> map = new HashMap<>();
        for (int i = 0; i < paths.size(); i++) {
            long key = paths.keyAt(i);
            String value = paths.valueAt(i);
            map.put(key, value);
        }
        Gson gson = new Gson();
        String json = gson.toJson(map);
        SharedPreferences prefs = context.getSharedPreferences(DOWNLOAD_PREFS, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a following loadDownloadPaths sees the new JSON.
        prefs.edit().putString(DOWNLOAD_PATH, json).apply();
    }

    /**
     * 加载保存的下载路径
     *
     * @param context context
     * @return LongSparseArray<String>
     */
    private LongSparseArray<String> loadDownloadPaths(Context context) {
        // A missing preference yields an empty array, so the first run starts with no recorded
        // downloads.
        SharedPreferences prefs = context.getSharedPreferences(DOWNLOAD_PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(DOWNLOAD_PATH, null);
        if (json != null) {
            // The TypeToken lets Gson turn the string names back into Long keys.
            Type type = new TypeToken<Map<Long, String>>() {
            }.getType();
            Gson gson = new Gson();
            Map<Long, String> map = gson.fromJson(json, type);
            LongSparseArray<String> paths = new LongSparseArray<>();
            for (Map.Entry<Long, String> entry : map.entrySet()) {
                paths.put(entry.getKey(), entry.getValue());
            }
            return paths;
        }
        return new LongSparseArray<>();
    }

    /**
     * Reads an update-check result and opens the self-update dialog when the "isUpdate" flag is
     * set.
     */
    protected void isNeedUpdate(Object data) {
        if (data != null) {
            try {
                HashMap map = (HashMap) data;
                if (map.containsKey("isUpdate")) {
                    // Both flags are compared as text, so a numeric 1 or the string "1" matches,
                    // while 1.0 or true does not.
                    boolean isUpdate = "1".equals("" + map.get("isUpdate"));
                    boolean forceUpdate = "1".equals("" + map.get("forceUpdate"));
                    if (isUpdate) {
                        // forceUpdate is passed on as showDialog's cancelHidden flag.
                        showDialog("" + map.get("apkUrl"), forceUpdate);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A new dialog is created and shown only when none exists. Back presses and taps outside it
     * don't close it.
     */
    private void showDialog(final String loadUrl, boolean cancelHidden) {
        if (mDownloadDialog == null) {
            mDownloadDialog = new ProgressDialog(getContext());
            mDownloadDialog.createView();
            mDownloadDialog.setMessage(mContext.getString(R.string.app_update));
            // The retry action starts downloadSelfApp with this URL. That download's progress and
            // errors come back under the self-update id through onProgress and resposeResposeCode.
            mDownloadDialog.setRetryAction(mContext.getString(R.string.startload), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    modelView.downloadSelfApp(loadUrl);
                }
            });
            mDownloadDialog.show();
            mDownloadDialog.setCanceledOnTouchOutside(false);
            mDownloadDialog.setCancelOnBack(false);
            mDownloadDialog.setCancelHidden(cancelHidden);
        } else {
            mDownloadDialog = null;
        }
    }
}
