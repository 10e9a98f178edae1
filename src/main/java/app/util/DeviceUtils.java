/*
 * Static helpers that read device properties, screen metrics, package data and network state, plus
 * starters for APK install and app launch. The screen size getters follow IS_NEW_SCALE. When it is
 * set, getScreenWidth and getScreenHeight report the physical display mode size, while the
 * getDisplay methods always report the default display metrics; adjustScreenScale compares the
 * two. The block checks, the channel helper and the device-type helpers read system properties
 * through SystemProperties.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;

public class DeviceUtils {

	/**
	 * Read once when the class loads; a later change to the property is not seen until the process
	 * restarts.
	 */
	public static final boolean IS_NEW_SCALE = SystemProperties.getBoolean("ro.new.scale2", false);

	public static boolean isAdultBlocked(String packageName, String otherPackageName) {
		// Checks three comma-separated property lists in turn and returns true as soon as either
		// package name equals an entry exactly, with no trimming or case folding. Only the first
		// list has a built-in default, and an empty list is skipped. Example: list "a,b" with
		// packageName "b" gives true, while list "a, b" does not match "b".
		String blockList = SystemProperties.get("persist.sys.devmodel_aldultsystemappblock", "com.tencent.wxpay.watch,com.bririvan.carelove");
		if (!TextUtils.isEmpty(blockList)) {
			boolean found = false;
			for (String entry : blockList.split(",")) {
				if (entry.equals(packageName) || entry.equals(otherPackageName)) {
					found = true;
					break;
				}
			}
			if (found) {
				return true;
			}
		}
		String blockList1 = SystemProperties.get("persist.sys.devmodel_aldultsystemappblock1");
		if (!TextUtils.isEmpty(blockList1)) {
			boolean found = false;
			for (String entry : blockList1.split(",")) {
				if (entry.equals(packageName) || entry.equals(otherPackageName)) {
					found = true;
					break;
				}
			}
			if (found) {
				return true;
			}
		}
		String blockList2 = SystemProperties.get("persist.sys.devmodel_aldultsystemappblock2");
		if (TextUtils.isEmpty(blockList2)) {
			return false;
		}
		boolean found = false;
		for (String entry : blockList2.split(",")) {
			if (entry.equals(packageName) || entry.equals(otherPackageName)) {
				found = true;
				break;
			}
		}
		if (found) {
			return true;
		}
		return false;
	}
	/**
	 * Same three-list check as isAdultBlocked, over the child properties and with no default for
	 * any list.
	 */
	public static boolean isChildBlocked(String packageName, String otherPackageName) {
		String blockList = SystemProperties.get("persist.sys.devmodel_childsystemappblock");
		if (!TextUtils.isEmpty(blockList)) {
			boolean found = false;
			for (String entry : blockList.split(",")) {
				if (entry.equals(packageName) || entry.equals(otherPackageName)) {
					found = true;
					break;
				}
			}
			if (found) {
				return true;
			}
		}
		String blockList1 = SystemProperties.get("persist.sys.devmodel_childsystemappblock1");
		if (!TextUtils.isEmpty(blockList1)) {
			boolean found = false;
			for (String entry : blockList1.split(",")) {
				if (entry.equals(packageName) || entry.equals(otherPackageName)) {
					found = true;
					break;
				}
			}
			if (found) {
				return true;
			}
		}
		String blockList2 = SystemProperties.get("persist.sys.devmodel_childsystemappblock2");
		if (TextUtils.isEmpty(blockList2)) {
			return false;
		}
		boolean found = false;
		for (String entry : blockList2.split(",")) {
			if (entry.equals(packageName) || entry.equals(otherPackageName)) {
				found = true;
				break;
			}
		}
		if (found) {
			return true;
		}
		return false;
	}

	public static int dp2px(float dp, Context context) {
		float density = getDensity(context);
		// 10dp at density 1.5 gives 15 + 0.5 = 15.5, which the cast truncates to 15. 3dp gives 4.5
		// + 0.5 = 5.
		return (int) (dp * density + 0.5f);
	}

	public static int getMachineType() {
		try{
			// Only NoSuchMethodError is caught, giving 0 when the platform lacks this method.
			// isTypeOne and isTypeTwo are then both false.
			return system.device.MachineInfo.getMachineType();
		} catch (java.lang.NoSuchMethodError err){
			return 0;
		}
	}

	public static int getScreenHeight(Context context) {
		int screenHeight;
		if(IS_NEW_SCALE) {
			return getPhysicalHeight(context);
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		screenHeight = dm.heightPixels;
		return screenHeight;
	}

	/**
	 * Ignores IS_NEW_SCALE, so it always gives the metrics height that adjustScreenScale compares
	 * with the physical height.
	 */
	public static int getDisplayHeight(Context context) {
		int displayHeight;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		displayHeight = dm.heightPixels;
		return displayHeight;
	}

	public static int getScreenWidth(Context context) {
		int screenWidth;
		if(IS_NEW_SCALE) {
			return getPhysicalWidth(context);
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		screenWidth = dm.widthPixels;
		return screenWidth;
	}

	public static int getDisplayWidth(Context context) {
		int displayWidth;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		displayWidth = dm.widthPixels;
		return displayWidth;
	}

	public static float getDensity(Context context) {
		float density;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		density = dm.density;
		return density;
	}

	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getImei();
	}

	public static PackageInfo getPackageInfo(Context context,String packageName) {
		PackageManager packageManager = context.getPackageManager();
		// Stays null when the package is not installed.
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {}
		return packageInfo;
	}

	public static int getPhysicalHeight(Context context) {
		int height;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display.getMode needs API level 23 or higher.
		height = display.getMode().getPhysicalHeight();
		return height;
	}

	public static int getPhysicalWidth(Context context) {
		int width;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		width = display.getMode().getPhysicalWidth();
		return width;
	}

	public static int getVersionCode(Context ctx) {
		// Stays 0 if the lookup of the app's own package fails. The value comes from the int
		// versionCode field.
		int versionCode = 0;
		PackageManager manager = ctx.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// True only for an active, connected network; roaming does not change the result.
		if (networkInfo != null && networkInfo.isConnected()) {
			if (networkInfo.isRoaming()) {
			}
			return true;
		}
		return false;
	}

	public static void installApk(Context context, String pkgPath) {
		Intent intent = new Intent();
		// NEW_TASK is needed because the context may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 大于等于安卓7.0的安装方式;
			// The authority packageName + ".fileProvider" must match a FileProvider declared in
			// the manifest. The read grant lets the installer open the content URI. Older versions
			// take a plain file URI.
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(pkgPath));
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(new File(pkgPath)), "application/vnd.android.package-archive");
		}
		context.startActivity(intent);
	}

	public static boolean isTypeOne(){
		return getMachineType() == 1;
	}

	public static boolean isTypeTwo(){
		return getMachineType() == 2;
	}

	public static String getDialChannel(){
		String langChannel="en";
		// Property "en" gives "1" and "ch" gives "0". Any other value falls back to the locale
		// property, which gives "0" for "zh-CN" in any letter case and "1" otherwise.
		String prop = SystemProperties.get("ro.hsc.app_dial_chanle", "0");
		if (langChannel.equals(prop)) {
			return"1";
		}else{
			langChannel = "ch";
			if (langChannel.equals(prop)) {
				return "0";
			}
		}
		langChannel="zh-cn";
		return langChannel.equals(SystemProperties.get("ro.product.locale").toLowerCase()) ? "0" : "1";
	}

	public static boolean isIosDevice(){
		// True only when "hsc.type" is exactly "ios"; an unset property defaults to "none".
		return "ios".equals(SystemProperties.get("hsc.type","none"));
	}

	public static boolean isNonStandardDevice(){
		String deviceType= SystemProperties.get("ro.hsc.devicetype","1");

		// Any value other than "1" counts as non-standard. An unset property defaults to "1" and
		// gives false.
		return "1".equals(deviceType) ? false : true;
	}

	public static void adjustScreenScale(Context context, View view) {
		// Example: display width 480 and physical width 400 give horizontal padding 40 and scale
		// 1.2. The content view is scaled and padded only when the scale exceeds 1, the view has
		// android.R.id.content and IS_NEW_SCALE is set.
		int paddingx = (DeviceUtils.getDisplayWidth(context) - DeviceUtils.getPhysicalWidth(context))/2;
		int paddingy = (DeviceUtils.getDisplayHeight(context) - DeviceUtils.getPhysicalHeight(context))/2;
		float scale = (float) DeviceUtils.getDisplayWidth(context) / DeviceUtils.getPhysicalWidth(context);
		if(scale > 1 && view.findViewById(android.R.id.content) != null && IS_NEW_SCALE) {
			view.findViewById(android.R.id.content).setScaleY(scale);
			view.findViewById(android.R.id.content).setScaleX(scale);
			view.findViewById(android.R.id.content).setPadding(paddingx, paddingy, paddingx, paddingy);
		}
	}

	public static void launchApp(Context context,String packageName){
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// NEW_TASK lets a non-Activity context start the app. RESET_TASK_IF_NEEDED lets the system
		// reset that app's existing task when bringing it forward.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(intent);
	}

}
