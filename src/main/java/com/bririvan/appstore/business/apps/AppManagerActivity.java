/*
 * Lists apps the user can manage on one screen: APK files downloaded by the store whose package is
 * not installed yet, followed by installed non-system packages, both filtered by the device-type
 * blocking checks. The rows live in mList, which AppManagerAdapter receives by reference, so every
 * refresh clears and refills that same list and then notifies the adapter. Button taps come back
 * through the adapter's OnClickListener into install, uninstall and delete. Package add, replace
 * and remove broadcasts delete the matching downloaded APK and its record, then refresh the list.
 */
package com.bririvan.appstore.business.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.App;
import com.bririvan.appstore.R;
import com.bririvan.appstore.business.applist.obj.DownloadAppData;
import com.bririvan.appstore.business.apps.AppManagerAdapter.AppItem;
import com.bririvan.appstore.db.DatabaseHelper;

import app.ui.recycler.ListSpacingDecoration;
import app.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**************************************************************************************************
 * AllApp display activity
 *************************************************************************************************/

public class AppManagerActivity extends Activity implements AppManagerAdapter.OnClickListener{

    private RecyclerView mRecyclerView;
    /**
     * Shared with the adapter and never reassigned, only cleared and refilled, so the adapter
     * always sees the current rows.
     */
    private ArrayList<AppItem> mList = new ArrayList<AppItem>();
    /**
     * Set in onCreate before the first loadListData; the list building, the button handlers and
     * the receiver all depend on it.
     */
    private DatabaseHelper dbHelper;
    private AppManagerAdapter mAppManagerAdapter;

    /**
     * Registered on the application context in onCreate and unregistered in onDestroy. Once a
     * package is added, replaced or removed, its downloaded APK is no longer needed, so the file
     * and the DownloadAppData row are removed and the list is rebuilt.
     */
    private BroadcastReceiver mInstallAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && (intent.getData() != null)) {
                switch (intent.getAction()) {
                    default:
                        break;
                    case "android.intent.action.PACKAGE_ADDED":
                    case "android.intent.action.PACKAGE_REPLACED":
                    case "android.intent.action.PACKAGE_REMOVED":
                        // For a data URI "package:com.example.app" the scheme-specific part is
                        // "com.example.app".
                        String packageName = intent.getData().getSchemeSpecificPart();

                        // The APK is deleted only if the recorded path points to an existing file;
                        // the database row is removed either way.
                        File file = new File(dbHelper.getSavePath(packageName));
                        if (file.exists())
                            file.delete();

                        dbHelper.deleteData(DownloadAppData.class, packageName);
                        loadListData();
                        mAppManagerAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Rebuilds mList in place and returns it: download records first, then installed packages. A
     * record whose package DeviceUtils.getPackageInfo resolves is skipped here, the same check the
     * adapter uses to mean installed, so such a package is listed only by the second pass.
     */
    private ArrayList<AppItem> loadListData() {
        mList.clear();

        // Downloaded APKs whose package is not installed
        List<DownloadAppData> records = dbHelper.queryAll(DownloadAppData.class);
        for (DownloadAppData record : records) {
            String apkPath = record.savePath;
            if (!TextUtils.isEmpty(apkPath) && DeviceUtils.getPackageInfo(this, record.pkgName) == null) {
                // getPackageArchiveInfo parses the APK file itself and yields null when the file
                // is missing or cannot be parsed; such records get no row.
                PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                boolean allowed = true;
                // One hard-coded package name is never listed from the download records.
                if (packageInfo != null && !record.pkgName.contains("com.eg.android.AlipayGphone"))
                {
                    // On a type-one device packages for which isAdultBlocked is true are hidden,
                    // and on a type-two device those for which isChildBlocked is true; on any
                    // other device every package passes.
                    if (DeviceUtils.isTypeOne()) {
                        allowed = !DeviceUtils.isAdultBlocked(record.pkgName, null);
                    } else if (DeviceUtils.isTypeTwo()) {
                        allowed = !DeviceUtils.isChildBlocked(record.pkgName, null);
                    }
                    if (allowed) {
                        mList.add(new AppItem(packageInfo));
                    }
                }
            }
        }

        // Installed non-system packages
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (int i=0; i<packages.size(); i++) {
            PackageInfo pack = packages.get(i);
            // Tests the FLAG_SYSTEM bit: when it is set the AND is nonzero and the package is
            // skipped, so only non-system apps appear.
            if((pack.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                continue;
            } else {
                // Same device-type blocking rule as for downloaded records.
                boolean allowed = true;
                if (DeviceUtils.isTypeOne()) {
                    allowed = !DeviceUtils.isAdultBlocked(pack.applicationInfo.packageName, null);
                } else if (DeviceUtils.isTypeTwo()) {
                    allowed = !DeviceUtils.isChildBlocked(pack.applicationInfo.packageName, null);
                }
                if (allowed) {
                    mList.add(new AppItem(pack));
                }
            }
        }
        return mList;
    }

    private void registerInstallAppBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a "package:" data URI, and a filter that names no data scheme
        // does not match intents that have data, so without this line the receiver would never
        // fire.
        intentFilter.addDataScheme("package");
        App.getAppContext().registerReceiver(mInstallAppBroadcastReceiver, intentFilter);
    }

    @Override
    public void delete(int position) {
        if (position >= 0 && position < mList.size()) {
            final String pkg = mList.get(position).getData().packageName;
            // The name is read before the record is deleted, because afterwards the lookup for
            // this package finds no row and the toast could not show it.
            final String name = dbHelper.getAppName(pkg);
            AlertDialog.Builder builder = new AlertDialog.Builder(AppManagerActivity.this , android.R.style.Theme_DeviceDefault_Dialog)
                    .setTitle(R.string.reminder)
                    .setMessage(String.format(getString(R.string.delete_install_apk), dbHelper.getAppName(mList.get(position).getData().packageName)))
                    .setNegativeButton(getText(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getText(R.string.app_del),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    File file = new File(dbHelper.getSavePath(pkg));
                                    if (file.exists())
                                        file.delete();
                                    dbHelper.deleteData( DownloadAppData.class, pkg);

                                    loadListData();
                                    mAppManagerAdapter.notifyDataSetChanged();

                                    Toast.makeText(AppManagerActivity.this, String.format((String) getText(R.string.delete_install_apk_sucess), name), Toast.LENGTH_SHORT).show();

                                    dialog.dismiss();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void install(int position) {
        if ((position >= 0) && (position < this.mList.size())) {
            String savePath = dbHelper.getSavePath(mList.get(position).getData().packageName);
            if (!TextUtils.isEmpty(savePath)) {
                DeviceUtils.installApk(this, savePath);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_manager_layout);

        mRecyclerView = findViewById(R.id.recyclerview);
        dbHelper = DatabaseHelper.getInstance(App.getAppContext());
        loadListData();
        mAppManagerAdapter = new AppManagerAdapter(mList, dbHelper);
        mAppManagerAdapter.setOnClickListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        // Spacing differs by device: non-standard devices pass 40 dp as the third value plus an
        // extra 0 argument, others pass 30 dp.
        if (DeviceUtils.isNonStandardDevice()) {
            ListSpacingDecoration mDecoration = new ListSpacingDecoration(DeviceUtils.dp2px(0f, this), DeviceUtils.dp2px(8f, this), DeviceUtils.dp2px(40f, this), 0, getResources().getColor(android.R.color.transparent));
            mRecyclerView.addItemDecoration(mDecoration);
        } else {
            ListSpacingDecoration mDecoration = new ListSpacingDecoration(DeviceUtils.dp2px(0f, this), DeviceUtils.dp2px(8f, this), DeviceUtils.dp2px(30f, this), getResources().getColor(android.R.color.transparent));
            mRecyclerView.addItemDecoration(mDecoration);
        }
        mRecyclerView.setAdapter(mAppManagerAdapter);
        registerInstallAppBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same application context the receiver was registered on; otherwise
        // that context would keep the receiver, and with it this activity's list and adapter,
        // alive.
        if (this.mInstallAppBroadcastReceiver != null) {
            App.getAppContext().unregisterReceiver(this.mInstallAppBroadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void uninstall(int position) {
        if (position >= 0 &&  position < mList.size()) {
            Intent intent = new Intent("android.intent.action.DELETE");
            intent.setData(Uri.parse("package:" + mList.get(position).getData().packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
