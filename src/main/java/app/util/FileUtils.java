package app.util;

import java.io.File;

public class FileUtils {

	/**
	 * Returns false when the file does not exist or cannot be deleted.
	 */
	public static boolean deleteFile(File file) {
		return file != null && file.exists() && file.delete();
	}
}
