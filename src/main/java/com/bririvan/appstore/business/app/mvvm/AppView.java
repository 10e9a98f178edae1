/*
 * Shows one app's detail screen in the store and drives its download button through download,
 * install, open and update. initView reads the AppData passed in the launching Intent and sets the
 * button's starting state from its status. It also registers a package broadcast receiver, which
 * onDestroy removes. refreshUi fills the shared item list from the server's detail map and works
 * out the button state again from the installed version, the saved APK and the database.
 * onProgress and resposeResposeCode receive download callbacks and move their work onto the root
 * view's thread, and the cannle flag links the pause dialog to later progress callbacks.
 */
package com.bririvan.appstore.business.app.mvvm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fast.fastxs.weight.DownloadProgressButton;
import com.bririvan.appstore.App;
import com.bririvan.appstore.R;
import com.bririvan.appstore.business.app.adapter.AppAdapter;
import com.bririvan.appstore.business.applist.obj.AppData;
import com.bririvan.appstore.business.applist.obj.DownloadAppData;
import com.bririvan.appstore.db.DatabaseHelper;
import com.bririvan.appstore.util.AppUtils;

import app.download.param.DownloadInfo;
import app.http.engine.CallHandle;
import app.mvp.base.BaseView;
import app.ui.recycler.ListSpacingDecoration;
import app.http.manager.HttpManager;
import app.util.DeviceUtils;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * mContext, mRootView and modelView used below are not declared here and come from BaseView.
 */
public class AppView extends BaseView<AppModelView> {

    /**
     * Item list handed to AppAdapter in initView; refreshUi appends the detail rows to it, or
     * clears it when given null, and then asks the adapter to redraw.
     */
    private final ArrayList<AppAdapter.AppItem> mList = new ArrayList<>();
    /**
     * App being shown, read from the launching Intent's "data" extra in initView; onReceive, the
     * click handlers and onProgress all read it, and the confirmation dialog's cancel button
     * writes its status.
     */
    private AppData data;
    private AppAdapter mAppInfoAdapter;
    private DownloadProgressButton donwload;
    private String appInstallPackage, appPackageName, appLogo;
    /**
     * Set to false whenever a download starts and to true when the pause dialog cancels it or a
     * progress callback reports -1 of -1; while true, onProgress resets the button and shows the
     * failure toast instead of showing progress.
     */
    private boolean cannle;
    private Handler mHandler;
    private TextView title;
    private ImageView icon;

    /**
     * Fraction of the screen width used for the icon's requested width.
     */
    private static final float ICONSIZE = 0.40f;
    /**
     * Set once in the constructor and passed to Glide's override so the logo is loaded at this
     * size.
     */
    private final int iconWitdh, iconHeight;
    /**
     * Looks up save paths by package name; the special-cased package at version 3021 is stored
     * under its name with "3021" appended.
     */
    private DatabaseHelper dbHelper;
    /**
     * Created up front but only registered at the end of initView, so data, dbHelper and donwload
     * are set before onReceive can read them.
     */
    private BroadcastReceiver mInstallAppBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts carry the package as a "package:" Uri; without a data Uri there
            // is no name to compare.
            if (intent == null || intent.getData() == null) return;
            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_ADDED:
                case Intent.ACTION_PACKAGE_REMOVED:
                case Intent.ACTION_PACKAGE_REPLACED:
                    // getSchemeSpecificPart drops the "package:" scheme, leaving just the package
                    // name.
                    String pkgName = intent.getData().getSchemeSpecificPart();
                    PackageInfo packageInfo = DeviceUtils.getPackageInfo(App.getAppContext(), pkgName);
                    // -1 marks an app that is not installed, for example after
                    // ACTION_PACKAGE_REMOVED, so the version check below cannot match.
                    int version = packageInfo == null ? -1 : packageInfo.versionCode;
                    // Broadcasts about any other package are ignored.
                    if (data.pkgName.equals(pkgName)) {
                        String lookupKey = pkgName;
                        // Alipay version 3021 is tracked under its own key
                        if (pkgName.equals("com.eg.android.AlipayGphone") && version == 3021) {
                            // Adding an int to a String concatenates, so the key becomes the
                            // package name followed by "3021", the same key onProgress stores.
                            lookupKey += 3021;
                        }
                        // synAppData returns the new status for the given key using the database;
                        // the button then takes the same state that initView gives each status.
                        AppData.AppInfoStats appInfoStats =
                                AppData.synAppData(data, lookupKey, dbHelper);
                        switch (appInfoStats) {
                            case NORMAL:
                            case CANNLE:
                                donwload.setState(1);
                                break;
                            case OPEN:
                                donwload.setState(5);
                                break;
                            // Leaves the button as it is, so an ongoing download keeps its
                            // progress display.
                            case DOWNLOADING:
                                break;
                            case UPDATE:
                                donwload.setState(6);
                                break;
                            case DOWNLOAD_FINISH:
                                donwload.setState(4);
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * getIntent and refreshUi cast the view's context to Activity, so the context passed here must
     * be one.
     */
    public AppView(Context context) {
        super(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080x1920 screen gives iconWitdh = (int)(0.40 * 1080) = 432 and iconHeight =
        // 432 / 1080 * 1920 = 768, so the icon box keeps the screen's aspect ratio.
        iconWitdh = (int) (ICONSIZE * (metrics.widthPixels));
        iconHeight = (int) ((float) iconWitdh / metrics.widthPixels * metrics.heightPixels);
    }

    private void registerInstallAppBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts only reach filters that name the "package" data scheme.
        intentFilter.addDataScheme("package");
        // Must be matched by one unregisterReceiver call, which onDestroy makes.
        mContext.registerReceiver(mInstallAppBroadcastReceiver, intentFilter);
    }

    protected Intent getIntent() {
        return ((Activity) mContext).getIntent();
    }

    @Override
    public int getLayoutId() {
        // Any locale other than "zh-cn" (compared after lower-casing, so "zh-CN" also matches)
        // gets an en_ layout; each language then has a separate layout for non-standard devices.
        if (!"zh-cn".equals(SystemProperties.get("ro.product.locale").toLowerCase())) {
            return DeviceUtils.isNonStandardDevice() ? R.layout.en_c_appinfo_layout : R.layout.en_appinfo_layout;
        }
        return DeviceUtils.isNonStandardDevice() ? R.layout.c_appinfo_layout : R.layout.appinfo_layout;
    }

    @Override
    protected void initView() {
        super.initView();
        // Views are looked up first; the click listener and the receiver reach donwload through
        // the field.
        RecyclerView mRecyclerView = mRootView.findViewById(R.id.recyclerview);
        donwload = mRootView.findViewById(R.id.donwloadDail);
        title = mRootView.findViewById(R.id.title);
        icon = mRootView.findViewById(R.id.icon);
        dbHelper = DatabaseHelper.getInstance(mContext);
        mHandler = new Handler(Looper.getMainLooper());
        // The cast requires the extra to be an AppData; every later step reads data, so this must
        // come before the status switch and the receiver registration.
        data = (AppData) getIntent().getSerializableExtra("data");
        mAppInfoAdapter = new AppAdapter(mList, DeviceUtils.getScreenWidth(mContext), DeviceUtils.getScreenHeight(mContext));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Only the third spacing argument differs: 40dp on non-standard devices, 20dp otherwise.
        if (DeviceUtils.isNonStandardDevice()) {
            mRecyclerView.addItemDecoration(new ListSpacingDecoration(DeviceUtils.dp2px(0, mContext),
                    DeviceUtils.dp2px(0, mContext), DeviceUtils.dp2px(40, mContext), 0, mContext.getResources().getColor(android.R.color.transparent)));
        } else {
            mRecyclerView.addItemDecoration(new ListSpacingDecoration(DeviceUtils.dp2px(0, mContext),
                    DeviceUtils.dp2px(0, mContext), DeviceUtils.dp2px(20, mContext), 0, mContext.getResources().getColor(android.R.color.transparent)));
        }
        mRecyclerView.setAdapter(mAppInfoAdapter);
        // The initial button state comes from the status stored in the passed AppData; refreshUi
        // may replace it once server details arrive.
        switch (data.status) {
            case NORMAL:
            case CANNLE:
                donwload.setState(1);
                break;
            case OPEN:
                donwload.setState(5);
                break;
            case DOWNLOADING:
                donwload.setState(2);
                // Shows the progress already recorded in data instead of starting from zero.
                donwload.updateProgress(data.progress, true);
                CallHandle h = HttpManager.getInstance().getCallHandles().get(data.appid);
                break;
            case UPDATE:
                donwload.setState(6);
                break;
            case DOWNLOAD_FINISH:
                donwload.setState(4);
                break;
        }
        title.setText(data.appName);
        // override makes Glide load the logo at iconWitdh x iconHeight, for example 432x768 on a
        // 1080x1920 screen.
        RequestOptions requestOptions = new RequestOptions().override(iconWitdh, iconHeight);
        Glide.with(App.getAppContext()).load(data.logo)
                .apply(requestOptions).into(icon);
        donwload.setOnDownLoadClickListener(new DownloadProgressButton.DownloadClickListener() {
            @Override
            public void clickDownload(final DownloadProgressButton button) {
                // A negative appid means there is nothing to download, so clicks are ignored.
                if (data.appid < 0) return;
                // One package gets a confirmation dialog first; every other package starts
                // downloading at once.
                if ("com.tencent.android.qqdownloader".equals(data.pkgName)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.setMessage("该应用对功耗有较大影响,建议使用后卸载!")
                            .setTitle(getContext().getText(R.string.reminder))
                            .setNegativeButton(getContext().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining puts both the status and the button back to the
                                    // not-downloaded state.
                                    data.status = AppData.AppInfoStats.NORMAL;
                                    button.reset();
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(getContext().getText(R.string.continue_download), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing cannle lets onProgress show progress for this new
                                    // download.
                                    cannle = false;
                                    donwload.setState(2);
                                    donwload.updateProgress(0, true);
                                    // versionCode is sent as a string, so 57 + "" gives "57";
                                    // progress then arrives through onProgress, matched by appid.
                                    modelView.getDownloadUrl(data.appInstallPackage, data.appName, data.versionCode + "", data.appid);
                                }
                            }).create().show();
                } else {
                    cannle = false;
                    donwload.setState(2);
                    donwload.updateProgress(0, true);
                    modelView.getDownloadUrl(data.appInstallPackage, data.appName, data.versionCode + "", data.appid);
                }
            }

            @Override
            public void clickFinish(DownloadProgressButton progressButton) {
                // savePath is the path dbHelper recorded for this package, written by onProgress
                // when a download completed.
                String savePath = dbHelper.getSavePath(data.pkgName);
                if (!AppUtils.isAllowed(getContext(), savePath)) {
                    donwload.reset();
                    // The deleted file is named from the install package and version, so "example"
                    // and 57 give "example57.apk" in the app's files directory.
                    FileUtils.deleteFile(new File(mContext.getFilesDir().getPath(), data.appInstallPackage + data.versionCode + ".apk"));
                    Toast.makeText(getContext(), getContext().getText(R.string.apk_failed_by_fileerr), Toast.LENGTH_SHORT).show();
                    return;
                }
                PackageInfo info = DeviceUtils.getPackageInfo(App.getAppContext(), data.pkgName);
                // For the special-cased package, a server version other than 3021 is not installed
                // over an existing install; a toast is shown instead.
                if (data.pkgName.equals("com.eg.android.AlipayGphone") && data.versionCode != 3021 && info != null) {
                    Toast.makeText(getContext(), getContext().getText(R.string.alipay_wear_uninstall_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
                final String apkPath = savePath;
                if (!TextUtils.isEmpty(apkPath)) {
                    // Installation runs 100 ms later through the button's message queue, and only
                    // when a saved path exists.
                    donwload.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DeviceUtils.installApk(mContext, apkPath);
                        }
                    }, 100);
                }
            }

            @Override
            public void clickOpenApp(DownloadProgressButton button) {
                try {
                    // data.pkgName is known from the start, before server details have loaded.
                    DeviceUtils.launchApp(mContext, data.pkgName);
                } catch (Exception e) {
                    // The launch failed, so the enabled setting is checked; only a disabled app
                    // gets a toast, and any other setting fails silently.
                    PackageManager pm = mContext.getPackageManager();
                    int enabledSetting = 0;
                    try {
                        enabledSetting = pm.getApplicationEnabledSetting(data.pkgName);
                        if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            Toast.makeText(mContext, R.string.app_disable, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e1) {
                        // getApplicationEnabledSetting throws IllegalArgumentException for a
                        // package that does not exist; here the exception is only printed.
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void clickPause(final DownloadProgressButton button) {
                // The dialog's negative button, labelled cancel, stops the download; the positive
                // button, labelled continue, just closes the dialog and leaves the download
                // running.
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Dialog);
                dialog.setMessage(String.format(AppView.this.getContext().getString(R.string.cannle_download_sure), data.appName))
                        .setTitle(AppView.this.getContext().getText(R.string.reminder))
                        .setNegativeButton(AppView.this.getContext().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Work is posted to the root view, so it runs on the UI thread
                                // after the click handler returns.
                                getRootView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // State 2 is the state a running download shows; if the
                                        // button has left it before this runs, nothing is
                                        // cancelled.
                                        if (button.getState() == 2) {
                                            // Setting cannle makes any later onProgress callback
                                            // for this id reset the button instead of updating it.
                                            cannle = true;
                                            modelView.cacelDownloadForId(data.appid);
                                            PackageInfo info = DeviceUtils.getPackageInfo(App.getAppContext(), data.pkgName);
                                            // If the app is installed, a saved APK matching
                                            // data.versionCode shows state 4. Otherwise state 6 is
                                            // shown when the server version is newer than the
                                            // installed one, and state 5 when it is not. If the
                                            // app is not installed, the button is reset.
                                            if (info != null) {
                                                String savePath = dbHelper.getSavePath(data.pkgName);
                                                PackageInfo pinfo = AppUtils.getApkPackageInfo(getContext(), savePath);
                                                if (pinfo == null || pinfo.versionCode != data.versionCode) {
                                                    if (data.versionCode > info.versionCode) {
                                                        donwload.setState(6);
                                                    } else {
                                                        donwload.setState(5);
                                                    }
                                                } else {
                                                    donwload.setState(4);
                                                }
                                            } else {
                                                donwload.reset();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        })
                        .setPositiveButton(getContext().getText(R.string.continue_download), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }

            @Override
            public void clickResume(DownloadProgressButton button) {

            }
        });
        // Registered last, after data and donwload are set, because onReceive reads both.
        registerInstallAppBroadcastReceiver();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on initView having run.
        if (mContext != null)
            mContext.unregisterReceiver(mInstallAppBroadcastReceiver);
    }

    /**
     * May be called from any thread because all work is posted to the root view; body is cast to
     * DownloadInfo, so it must be one at run time.
     */
    public void onProgress(final long current, final long total, final long id, final HashMap<String, String> body) {
        getRootView().post(new Runnable() {
            @Override
            public void run() {
                if (id != data.appid) {
                    return;
                }
                // current and total both -1 is treated as a failed download and handled by the
                // cannle branch below.
                if (current == total && total == -1) {
                    cannle = true;
                }
                // Once cannle is set, every callback for this id resets the button and shows the
                // failure text followed by the download's hint name.
                if (cannle) {
                    donwload.reset();
                    Toast.makeText(getContext(), getContext().getText(R.string.down_failed) + ((DownloadInfo) body).getHintName(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Uses long integer division before converting to float, so current 512 of total
                // 2048 gives 25; total 0 gives 0, and neither branch below updates the button.
                float progress = total != 0 ? current * 100 / total : 0;
                if (total != 0 && total == current) {
                    // A finished file that isAllowed rejects is deleted and the button is reset,
                    // so it is never recorded in the database.
                    boolean allowed = AppUtils.isAllowed(getContext(), ((DownloadInfo) body).getFilePath());
                    if (!allowed) {
                        donwload.reset();
                        FileUtils.deleteFile(new File(mContext.getFilesDir().getPath(), data.appInstallPackage + data.versionCode + ".apk"));
                        return;
                    } else {
                        // syloadApp is skipped when the button's progress already reads 1.
                        if (donwload.getProgress() != 1) {
                            modelView.syloadApp(data.appid);
                        }
                        donwload.setProgress(progress);
                        // A save path is recorded only if the package has none yet; the
                        // special-cased package at version 3021 is stored under its suffixed key,
                        // the name followed by "3021".
                        if (TextUtils.isEmpty(dbHelper.getSavePath(data.pkgName))) {
                            DownloadAppData downdata = new DownloadAppData();
                            downdata.pkgName = data.pkgName;
                            if (data.pkgName.equals("com.eg.android.AlipayGphone") && data.versionCode == 3021) {
                                downdata.pkgName = data.pkgName + 3021;
                            }
                            downdata.appInstallPackage = data.appInstallPackage;
                            downdata.appid = data.appid;
                            downdata.appName = data.appName;
                            downdata.fileSize = total;
                            downdata.savePath = ((DownloadInfo) body).getFilePath();
                            downdata.versionCode = data.versionCode;
                            dbHelper.insertData(DownloadAppData.class, downdata);
                        } else {
                            // When the plain package name already has a path, the special-cased
                            // package at 3021 is checked again under its suffixed key, so that
                            // version gets its own record.
                            if (data.pkgName.equals("com.eg.android.AlipayGphone") && data.versionCode == 3021) {
                                String s = dbHelper.getSavePath(data.pkgName + 3021);
                                if (TextUtils.isEmpty(s)) {
                                    DownloadAppData downdata = new DownloadAppData();
                                    downdata.pkgName = data.pkgName;
                                    if (data.pkgName.equals("com.eg.android.AlipayGphone") && data.versionCode == 3021) {
                                        downdata.pkgName = data.pkgName + 3021;
                                    }
                                    downdata.appInstallPackage = data.appInstallPackage;
                                    downdata.appid = data.appid;
                                    downdata.appName = data.appName;
                                    downdata.fileSize = total;
                                    downdata.savePath = ((DownloadInfo) body).getFilePath();
                                    downdata.versionCode = data.versionCode;
                                    dbHelper.insertData(DownloadAppData.class, downdata);
                                }
                            }
                        }
                    }
                } else if (total != 0) {
                    // Partial progress only updates the bar; no state change or database write
                    // happens until current equals total.
                    donwload.setProgress(progress);
                }
            }
        });
    }

    /**
     * This acts only when the response carries a "msg" entry. The button is reset only when id
     * is the app's id, the code of its download requests.
     */
    public void resposeResposeCode(final int code, long id, final HashMap<String, String> datas) {
        if (datas != null && datas.containsKey("msg")) {
            getRootView().post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mContext, datas.get("msg"), Toast.LENGTH_SHORT).show();
                    // The download for data.appid is cancelled for any message, whatever id is.
                    modelView.cacelDownloadForId(data.appid);
                    if (id == data.appid) donwload.reset();
                }
            });
        }
    }

    protected void refreshUi(Object o) {
        if (o != null) {
            // o must be a HashMap whose "reappstoreAppInfo" entry is itself a HashMap of the app's
            // detail fields.
            HashMap<String, Object> result = (HashMap<String, Object>) o;
            HashMap<String, Object> maps = (HashMap<String, Object>) result.get("reappstoreAppInfo");
            // Rows are appended in display order: banner images, description, size, version,
            // update time.
            mList.add(new AppAdapter.BannerItem(new AppAdapter.AppAttryItem("", maps.get("bannerImages"))));
            mList.add(new AppAdapter.AppItem(new AppAdapter.AppAttryItem(mContext.getString(R.string.app_desc), maps.get("appDesc"))));
            mList.add(new AppAdapter.SizeItem(new AppAdapter.AppAttryItem(mContext.getString(R.string.apk_size), maps.get("size"))));
            mList.add(new AppAdapter.AppItem(new AppAdapter.AppAttryItem(mContext.getString(R.string.app_version), maps.get("appVersion"))));
            mList.add(new AppAdapter.AppItem(new AppAdapter.AppAttryItem(mContext.getString(R.string.update_time), maps.get("updatedAt"))));
            // maps.get(...) + "" turns the value into text, so versionCode must be present and
            // numeric or parseInt throws NumberFormatException.
            int versionCode = Integer.parseInt(maps.get("versionCode") + "");
            appInstallPackage = maps.get("appInstallPackage") + "";
            appPackageName = maps.get("appPackageName") + "";
            appLogo = maps.get("appLogo") + "";
            if (!TextUtils.isEmpty(appPackageName)) {
                donwload.setVisibility(View.VISIBLE);
                PackageInfo info = DeviceUtils.getPackageInfo(App.getAppContext(), appPackageName);
                // If installed, a newer server version shows 4 when the saved APK already has that
                // version and 6 otherwise: server 120, installed 110 and saved 120 give 4, while
                // saved 115 gives 6. No newer version gives 5.
                if (info != null) {
                    if (versionCode > info.versionCode) {
                        String s = dbHelper.getSavePath(appPackageName);
                        PackageInfo pinfo = AppUtils.getApkPackageInfo(getContext(), s);
                        if (pinfo == null || pinfo.versionCode != versionCode) {
                            donwload.setState(6);
                        } else {
                            donwload.setState(4);
                        }
                    } else {
                        donwload.setState(5);
                    }
                } else {
                    // If not installed, a recorded save path shows 4; with none, the button keeps
                    // its current state.
                    String s = dbHelper.getSavePath(appPackageName);
                    if (!TextUtils.isEmpty(s)) {
                        donwload.setState(4);
                    }
                }
            }
        } else {
            mList.clear();
        }
        // runOnUiThread runs the task at once on the UI thread or posts it otherwise, so the
        // redraw reaches the adapter on the UI thread even when refreshUi is called from another
        // thread.
        if (mAppInfoAdapter != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAppInfoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    protected void refreshUi3(Object o) {

    }

    protected void refreshUi4(Object o) {

    }
}
