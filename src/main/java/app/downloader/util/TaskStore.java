/*
 * Static helpers for download files. The id is the hash of url, directory and file name joined by
 * the path separator. The temp path is "<dir>/<fileName>.temp". Temp-file deletion logs a warning
 * when an existing file cannot be removed.
 */
package app.downloader.util;

import app.util.LogUtils;

import java.io.File;

public class TaskStore {

    private TaskStore() {
    }

    public static int getUniqueId(String url, String fileName, String dir) {
        return (url + File.separator + dir + File.separator + fileName).hashCode();
    }

    // the partial file lives beside the final one until the download completes
    public static String getTempPath(String fileName, String dir) {
        return dir + File.separator + fileName + ".temp";
    }

    public static void deleteTempFile(String path, int id) {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            LogUtils.logWarning("TaskStore", "task %d: could not delete %s", id, path);
        }
    }
}
