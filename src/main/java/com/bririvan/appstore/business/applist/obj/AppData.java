/*
 * Serializable list-item model for one app, with static builders that turn a map into an AppData
 * and decide its status from the device. Status comes from whether the package is installed and
 * how version codes compare. When the app is not installed, or a newer version exists, the
 * builders also look up a saved APK path through DatabaseHelper. map2WatchDataType does this
 * inline for one key set. map2WatchData reads a different key set and delegates to synAppData,
 * which also checks the saved APK's own version.
 */
package com.bririvan.appstore.business.applist.obj;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.bririvan.appstore.App;
import com.bririvan.appstore.db.DatabaseHelper;
import com.bririvan.appstore.util.AppUtils;

import app.util.DeviceUtils;
import app.util.LogUtils;

import java.io.Serializable;
import java.util.HashMap;

public class AppData implements Serializable {

    public long appid;
    public String logo;
    public String appName;
    public String appDesc;
    public String pkgName;
    public String appInstallPackage;
    public int versionCode;
    /**
     * -1 is the default before any progress is recorded.
     */
    public int progress = -1;

    /**
     * Stays NORMAL when a builder gets an empty package name.
     */
    public AppInfoStats status = AppInfoStats.NORMAL;

    public enum AppInfoStats {
        NORMAL, OPEN, DOWNLOADING, UPDATE, DOWNLOAD_FINISH, CANNLE
    }


    public static AppData map2WatchDataType(HashMap<String, Object> map) {
        AppData appData = new AppData();
        // The id key is required: a missing value throws a NullPointerException before anything
        // else is read.
        appData.appid = Long.parseLong(map.get("id").toString());
        // Concatenating with "" turns a missing key into the text "null" rather than null, so a
        // missing key never makes packName empty.
        appData.appName = "" + map.get("appName");
        appData.logo = "" + map.get("logoUrl");
        appData.appDesc = "" + map.get("appDesc");
        String packName = "" + map.get("appPackageName");
        appData.pkgName = packName;
        appData.appInstallPackage = "" + map.get("appInstallPackage");

        int versionCode = 0;
        try {
            // An absent or non-integer version code leaves 0 and skips the suffix rule; an
            // installed package then ends as OPEN, since 0 is not greater than any non-negative
            // installed version.
            versionCode = Integer.parseInt("" + map.get("versionCode"));
            appData.versionCode = versionCode;
            // 支付宝 3021 版本按带后缀的包名查询
            if (packName.equals("com.eg.android.AlipayGphone") && versionCode == 3021) {
                // Only packName changes, while appData.pkgName keeps the plain name; both the
                // installed-package query and the saved-path query below use the suffixed text.
                packName = appData.pkgName + "3021";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(packName)) {

            // 比较版本号
            PackageInfo pkgInfo = DeviceUtils.getPackageInfo(App.getAppContext(), packName);

            if (pkgInfo != null) {

                // Example: server versionCode 12 against installed 10 gives UPDATE; 10 or 9
                // against installed 10 gives OPEN.
                if (versionCode > pkgInfo.versionCode) {
                    appData.status = AppInfoStats.UPDATE;
                } else {
                    appData.status = AppInfoStats.OPEN;
                }

            } else {
                // Not installed: a non-empty saved path in the database marks the APK as already
                // downloaded.
                String apkPath = DatabaseHelper.getInstance(App.getAppContext()).getSavePath(packName);
                if (!TextUtils.isEmpty(apkPath)) {
                    appData.status = AppInfoStats.DOWNLOAD_FINISH;
                } else {
                    appData.status = AppInfoStats.NORMAL;
                }
            }
        }

        return appData;
    }

    /**
     * Recomputes appData.status in place and returns it; an empty packName leaves the status
     * untouched, and appData.pkgName must be non-null because equals is called on it.
     */
    public static AppInfoStats synAppData(AppData appData, String packName, DatabaseHelper dBmgr) {
        if (!TextUtils.isEmpty(packName)) {

            // 比较版本号
            PackageInfo pkgInfo = DeviceUtils.getPackageInfo(App.getAppContext(), packName);

            if (appData.pkgName.equals("com.eg.android.AlipayGphone") && appData.versionCode == 3021) {
                packName = packName + "3021";
            }

            if (pkgInfo != null) {
                if (appData.versionCode > pkgInfo.versionCode) {
                    String apkPath = dBmgr.getSavePath(packName);
                    if (!TextUtils.isEmpty(apkPath)) {
                        PackageInfo pi = AppUtils.getApkPackageInfo(App.getAppContext(), apkPath);
                        // A saved APK counts as downloaded only if its own version matches the
                        // server's, e.g. server 12 with saved APK 12 gives DOWNLOAD_FINISH, while
                        // a saved APK at 11 or an unreadable one gives UPDATE.
                        if (pi != null && pi.versionCode == appData.versionCode) {
                            appData.status = AppInfoStats.DOWNLOAD_FINISH;
                        } else {
                            appData.status = AppInfoStats.UPDATE;
                        }
                    } else {
                        // A newer version exists but nothing is saved, so the status is NORMAL
                        // rather than UPDATE.
                        appData.status = AppInfoStats.NORMAL;
                    }
                } else {

                    //版本相等为支付宝
                    if (packName.equals("com.eg.android.AlipayGphone") && pkgInfo.versionCode == 3021) {
                        String apkPath = dBmgr.getSavePath(packName);
                        if (!TextUtils.isEmpty(apkPath)) {
                            appData.status = AppInfoStats.DOWNLOAD_FINISH;
                        } else {
                            appData.status = AppInfoStats.NORMAL;
                        }
                    } else {
                        appData.status = AppInfoStats.OPEN;
                    }


                }

            } else {
                String apkPath = dBmgr.getSavePath(packName);
                if (!TextUtils.isEmpty(apkPath)) {
                    appData.status = AppInfoStats.DOWNLOAD_FINISH;
                } else {
                    appData.status = AppInfoStats.NORMAL;
                }
            }
        }

        return appData.status;
    }

    public static AppData map2WatchData(HashMap<String, Object> map, DatabaseHelper dBmgr) {
        AppData appData = new AppData();
        // Reads the appid, logo and pkgName keys, whereas map2WatchDataType reads id, logoUrl and
        // appPackageName.
        appData.appid = Long.parseLong(map.get("appid").toString());
        appData.appName = "" + map.get("appName");
        appData.logo = "" + map.get("logo");
        appData.appDesc = "" + map.get("appDesc");
        String packName = appData.pkgName = "" + map.get("pkgName");
        appData.appInstallPackage = "" + map.get("appInstallPackage");

        try {
            appData.versionCode = Integer.parseInt("" + map.get("versionCode"));
        } catch (Exception e) {
            LogUtils.logDebug("AppData", e.getMessage());
        }

        // Status is set as a side effect, so the returned value is not needed here.
        synAppData(appData, packName, dBmgr);

        return appData;
    }

}
