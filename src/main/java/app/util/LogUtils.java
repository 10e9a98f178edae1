/*
 * Thin wrappers over android.util.Log. The methods that take a format apply String.format only
 * when arguments are given, so logInfo(t, "50%") logs "50%" instead of failing.
 */
package app.util;

import android.util.Log;

/**
 * 日志管理类
 */
public class LogUtils {

	/**
	 * Used by logException, and by logWarningWithThrowable with "/" and tagAppend appended. In the
	 * other methods the tag parameter hides this field.
	 */
	private static final String tag = "fastxs";


	/*------------------basic-----------------------*/
	public static void logDebug(final String tag,final String message, final Object... args) {
		Log.d(tag, (args != null && args.length != 0 ? String.format(message, args) : message));
	}



	public static void logException(String message, Exception e) {
		Log.e(tag, message, e);
	}

	public static void logError(final String tag,final String format, final Object... args) {
		Log.e(tag, (args != null && args.length != 0 ? String.format(format, args) : format));
	}

	public static void logInfo(final String tag,final String format, final Object... args) {
		Log.i(tag, (args != null && args.length != 0 ? String.format(format, args) : format));
	}

	public static void logWarningWithThrowable(String tagAppend, String message, Exception e) {
		Log.w(tag + "/" + tagAppend, message, e);
	}

	public static void logWarning(final String tag,final String format, final Object... args) {
		Log.w(tag, (args != null && args.length != 0  ? String.format(format, args) : format));
	}

}
