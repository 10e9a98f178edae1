/*
 * Shows one app's details in a dialog: a vertical list of detail rows, a title, an icon and a
 * download button whose state follows the app's status. initView must run after the content view
 * is set, and then updateData with an AppData. updateData clears the rows, sets the button, title,
 * icon and click handlers, then asks the list view to fetch details by app id. Those details come
 * back through refreshUiDial, which fills the rows and works out the button state again from the
 * installed and saved APK versions. Download events from outside (setStatus, setProgress,
 * setFinish, reset, setDataProgress) change anything only when their app id matches the shown app.
 */
package com.bririvan.appstore.business.applist;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fast.fastxs.weight.DownloadProgressButton;
import com.bririvan.appstore.App;
import com.bririvan.appstore.R;
import com.bririvan.appstore.business.app.adapter.AppAdapter;
import com.bririvan.appstore.business.applist.adapter.AppItemAdapter;
import com.bririvan.appstore.business.applist.mvvm.AppListView;
import com.bririvan.appstore.business.applist.obj.AppData;
import com.bririvan.appstore.db.DatabaseHelper;
import com.bririvan.appstore.util.AppUtils;

import app.ui.recycler.ListSpacingDecoration;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 应用详情弹窗
 */
public class AppViewDialog extends Dialog {
    private TextView title;
    private ImageView icon;
    private DownloadProgressButton donwload;
    /**
     * Rows shown by mAppInfoAdapter; updateData and refreshUiDial(null) clear it, and
     * refreshUiDial with data appends to it.
     */
    private final ArrayList<AppAdapter.AppItem> mList = new ArrayList<AppAdapter.AppItem>();
    private AppAdapter mAppInfoAdapter;
    private boolean cannle = false;
    private RecyclerView recyclerview;
    private AppData mAppData;
    private AppListView mAppListView;
    /**
     * Width is ICONSIZE of the screen width; height is scaled by the screen's height/width ratio,
     * e.g. 1080x1920 gives 432 wide and 432/1080*1920 = 768 high.
     */
    private final int iconWitdh;
    private final int iconHeight;
    private final static float ICONSIZE = 0.4f;
    private Context mContext;
    private AppItemAdapter.OnDownLoadClickListener mOnItemClickListener;
    private DatabaseHelper dbHelper;
    /**
     * Read from the detail map in refreshUiDial; appPackageName may get a suffix there before it
     * is used as the saved-path key.
     */
    private String appPackageName,appLogo,appInstallPackage;

    public AppViewDialog(Context context, int themeResId, AppListView listView) {
        super(context, themeResId);
        mContext = context;
        mAppListView = listView;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        iconWitdh = (int) (ICONSIZE * dm.widthPixels);
        iconHeight = (int) (iconWitdh / (float) dm.widthPixels * dm.heightPixels);
        // Used to look up where an app's downloaded APK was saved, keyed by package name.
        dbHelper = DatabaseHelper.getInstance(getContext());
    }

    /**
     * 根据最新的状态刷新dialog进度条
     */
    private void updateDownloadProgressButton(AppData.AppInfoStats stats) {
        // Does nothing before initView has found the button. DOWNLOADING leaves the button as it
        // is, because live progress arrives through setProgress.
        if(donwload != null){
            switch (stats) {
                case NORMAL:
                case CANNLE:
                    donwload.setState(1);
                    break;
                case DOWNLOAD_FINISH:
                    donwload.changeState(4,true);
                    break;
                case OPEN:
                    donwload.setState(5);
                    break;
                case UPDATE:
                    donwload.setState(6);
                    break;
                case DOWNLOADING:
                    break;
            }
        }
    }

    /**
     * Must run after the dialog's layout is set, since every view is looked up here; the adapter
     * made here is attached only in updateData.
     */
    public void initView() {
        recyclerview = findViewById(R.id.recyclerview);
        donwload = findViewById(R.id.donwloadDail);
        title = findViewById(R.id.title);
        icon = findViewById(R.id.icon);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerview.setLayoutManager(layoutManager);
        // Spacing differs by device type: 56 dp on non-standard devices, 20 dp otherwise, and the
        // iOS-style branch also passes the appinfo_action_height dimension.
        if(DeviceUtils.isNonStandardDevice()){
            recyclerview.addItemDecoration(new ListSpacingDecoration(DeviceUtils.dp2px(0, getContext()), DeviceUtils.dp2px(0, getContext()), DeviceUtils.dp2px(56, getContext()), 0,
                    getContext().getResources().getColor(android.R.color.transparent)));
        }else if(DeviceUtils.isIosDevice()){
            recyclerview.addItemDecoration(new ListSpacingDecoration(DeviceUtils.dp2px(0, getContext()), DeviceUtils.dp2px(0, getContext()), DeviceUtils.dp2px(20, getContext()),
                    getContext().getResources().getDimensionPixelOffset(R.dimen.appinfo_action_height), getContext().getResources().getColor(android.R.color.transparent)));
        }else{
            recyclerview.addItemDecoration(new ListSpacingDecoration(DeviceUtils.dp2px(0, getContext()), DeviceUtils.dp2px(0, getContext()), DeviceUtils.dp2px(20, getContext()), 0, getContext().getResources()
                    .getColor(android.R.color.transparent)));
        }
        // Built over mList, so later edits to the list only need notifyDataSetChanged.
        mAppInfoAdapter = new AppAdapter(mList, DeviceUtils.getScreenWidth(getContext()), DeviceUtils.getScreenHeight(getContext()));
    }

    /**
     * obj must be a HashMap whose "reappstoreAppInfo" entry is itself a map of detail fields; null
     * clears all rows instead. Reads mAppData, so updateData must have run first.
     */
    public void refreshUiDial(Object obj) {
        if (obj != null) {
            HashMap<String,Object> appInfo = (HashMap<String, Object>) ((HashMap<String, Object>) obj).get("reappstoreAppInfo");
            // 第一个条目是仅iOS显示的item，用于显示APP icon与APP名称
            if(DeviceUtils.isIosDevice()){
                mList.add(new AppAdapter.AppInfoItem(mAppData.appName,mAppData.logo,iconWitdh));
            }
            mList.add(new AppAdapter.BannerItem(new AppAdapter.AppAttryItem("", appInfo.get("bannerImages"))));
            mList.add(new AppAdapter.AppItem(new AppAdapter.AppAttryItem(mContext.getString(R.string.app_desc), appInfo.get("appDesc"))));
            mList.add(new AppAdapter.SizeItem(new AppAdapter.AppAttryItem(mContext.getString(R.string.apk_size), appInfo.get("size"))));
            mList.add(new AppAdapter.AppItem(new AppAdapter.AppAttryItem(mContext.getString(R.string.app_version), appInfo.get("appVersion"))));
            mList.add(new AppAdapter.AppItem(new AppAdapter.AppAttryItem(mContext.getString(R.string.update_time), appInfo.get("updatedAt"))));
            // The value is parsed from its text form, so a missing key gives "null" and parseInt
            // throws NumberFormatException.
            int versionCode = Integer.parseInt(""+appInfo.get("versionCode"));
            // Concatenation turns an absent value into the text "null", which the isEmpty check
            // below does not treat as empty.
            appInstallPackage = ""+appInfo.get("appInstallPackage");
            appPackageName = ""+appInfo.get("appPackageName");
            appLogo = ""+appInfo.get("appLogo");
            if(!TextUtils.isEmpty(appPackageName)){
                donwload.setVisibility(View.VISIBLE);
                PackageInfo packageInfo = DeviceUtils.getPackageInfo(App.getAppContext(),appPackageName);
                // For this one package at remote version 3021, the name gets a "3021" suffix, so
                // the saved-path lookups below use a separate key.
                if(appPackageName.equals("com.eg.android.AlipayGphone") && versionCode == 3021){
                    appPackageName+="3021";
                }
                // Installed case. Remote newer with a saved APK of exactly that version gives 4
                // (the DOWNLOAD_FINISH state); with a saved APK of another version it gives 6
                // (UPDATE); with no saved path it gives 1. E.g. installed 10, remote 12, saved 12
                // gives 4, and saved 11 gives 6.
                if(packageInfo != null){
                    if(versionCode > packageInfo.versionCode) {
                        String apkPath = dbHelper.getSavePath(appPackageName);
                        if (!TextUtils.isEmpty(apkPath)) {
                            PackageInfo savedApkInfo = AppUtils.getApkPackageInfo(getContext(), apkPath);
                            if (savedApkInfo != null && savedApkInfo.versionCode == versionCode) {
                                donwload.setState(4);
                            } else {
                                donwload.setState(6);
                            }
                        }else{
                            donwload.setState(1);
                        }
                    }else if(appPackageName.equals("com.eg.android.AlipayGphone") && packageInfo.versionCode == 3021){
                        String apkPath = dbHelper.getSavePath(appPackageName);
                        if (!TextUtils.isEmpty(apkPath)) {
                            PackageInfo savedApkInfo = AppUtils.getApkPackageInfo(getContext(), apkPath);
                            if (savedApkInfo != null && savedApkInfo.versionCode == versionCode) {
                                donwload.setState(4);
                            } else {
                                donwload.setState(1);
                            }
                        }
                    }else{
                        // Installed version is the same as or newer than remote, so the button
                        // shows the OPEN state.
                        donwload.setState(5);
                    }
                }else{
                    // Not installed: any saved path gives state 4; otherwise the state from
                    // updateData stays.
                    String apkPath = dbHelper.getSavePath(appPackageName);
                    if(!TextUtils.isEmpty(apkPath)){
                        donwload.setState(4);
                    }
                }
            }
        } else {
            mList.clear();
        }
        // Null until initView has run.
        if (mAppInfoAdapter != null) {
            mAppInfoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies only to the shown app; the other per-app setters below use the same id guard.
     */
    public void reset(long appId) {
       if (mAppData != null && appId==mAppData.appid) {
            donwload.reset();
        }
    }

    public void setDataProgress(long appId, int progress) {
        if (mAppData != null && appId==mAppData.appid) {
            // Changes only the data, not the button. updateData shows this value when the status
            // is DOWNLOADING.
            mAppData.progress = progress;
        }
    }

    public void setDownloadButtonListener(AppItemAdapter.OnDownLoadClickListener listener) {
        // May be null; it is read at click time, so it can be set before or after updateData.
        this.mOnItemClickListener = listener;
    }

    public void setFinish(long appId) {
        if (mAppData != null && appId==mAppData.appid) {
            donwload.changeState(4,true);
        }
    }

    public void setProgress(long appId, int progress) {
        if (mAppData != null && appId==mAppData.appid) {
            donwload.setProgress(progress);
        }
    }


    public void setStatus(long appId, AppData.AppInfoStats status) {
        if (mAppData != null && appId==mAppData.appid) {
            mAppData.status = status;
            updateDownloadProgressButton(status);
        }
    }


    /**
     * initView must run first, since the list and button are used without null checks. appData and
     * its status must not be null, or the switch throws.
     */
    public void updateData(AppData appData) {
        mList.clear();
        // Detaching and reattaching the same adapter makes the list bind again from scratch for
        // the new app.
        recyclerview.setAdapter(null);
        recyclerview.setAdapter(mAppInfoAdapter);
        this.mAppData = appData;
        switch (mAppData.status) {
            case NORMAL:
            case CANNLE:
                donwload.setState(1);
                break;
            case UPDATE:
                donwload.setState(6);
                break;
            case OPEN:
                donwload.setState(5);
                break;
            case DOWNLOADING:
                donwload.setState(2);
                donwload.updateProgress(mAppData.progress, true);
                break;
            case DOWNLOAD_FINISH:
                donwload.setState(4);
                break;
        }
        if (title != null) {
            title.setText(mAppData.appName);
        }
        if (icon != null) {
            // The icon is loaded at the same width and height computed in the constructor.
            RequestOptions requestOptions = new RequestOptions().override(iconWitdh, iconHeight);
            Glide.with(App.getAppContext()).load(mAppData.logo)
                    .apply(requestOptions)
                    .into(icon);
        }

        View cannle = findViewById(R.id.finish);
        if (cannle != null) {
            cannle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // A new handler is set on each call. It reads the mAppData field when clicked, so it
        // always acts on the app shown at that moment.
        donwload.setOnDownLoadClickListener(new DownloadProgressButton.DownloadClickListener() {
            @Override
            public void clickDownload(DownloadProgressButton view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.clickDownload(mAppData, view);
                }
            }

            @Override
            public void clickFinish(DownloadProgressButton view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.clickFinish(mAppData, view);
                }
            }

            @Override
            public void clickOpenApp(DownloadProgressButton view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.clickOpenApp(mAppData, view);
                }
            }

            @Override
            public void clickPause(DownloadProgressButton view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.clickPause(mAppData, view);
                }
            }

            @Override
            public void clickResume(DownloadProgressButton view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.clickResume(mAppData, view);
                }
            }
        });

        // 更新数据
        mAppListView.getDial(mAppData.appid);
    }

}
