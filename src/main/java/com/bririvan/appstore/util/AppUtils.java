/*
 * Static helpers for the app store: a human-readable byte size, the text of an asset, the package
 * info parsed from an APK file, and the class name of the newest running task's top activity. Each
 * method works alone and keeps no state between calls.
 */
package com.bririvan.appstore.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

public class AppUtils {
    static {
        Calendar.getInstance();
    }

    /**
     * Divides by 1024 at each unit step and rounds to two decimals, so "1536" gives 1.5KB. "512"
     * gives 512.0B because the raw double is printed. Non-numeric input throws
     * NumberFormatException.
     */
    public static String formatSize(String len) {
        double t = Double.parseDouble(len);
        if (t < 1024) {
            return t + "B";
        }
        double k = t / 1024;
        if (k < 1024) {
            return Math.round(k * 100) / 100.00 + "KB";
        }
        double m = k / 1024;
        if (m < 1024) {
            return Math.round(m * 100) / 100.00 + "MB";
        }
        double g = m / 1024;
        return Math.round(g * 100) / 100.00 + "GB";
    }

    public static boolean isAllowed(Context context, String packageName) {
        return true;
    }

    public static String readAssetText(Context context, String name) {
        try (InputStreamReader is = new InputStreamReader(context.getAssets().open(name));
             BufferedReader reader = new BufferedReader(is)) {
            StringBuilder text = new StringBuilder();
            String line;
            // Lines are joined with no separator, so the asset's line breaks are lost. Any failure
            // returns null.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            return text.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PackageInfo getApkPackageInfo(Context context, String absPath) {
        PackageManager pm = context.getPackageManager();
        // Returns null when the file cannot be parsed as an APK.
        return pm.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES);
    }

    public static String getTopActivityName(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager
                .getRunningTasks(1);
        // Returns null when no task comes back or the task has no top activity.
        if (!runningTaskInfos.isEmpty() && runningTaskInfos.get(0) != null && runningTaskInfos.get(0).topActivity != null) {
            return runningTaskInfos.get(0).topActivity.getClassName();
        }
        return null;
    }
}
