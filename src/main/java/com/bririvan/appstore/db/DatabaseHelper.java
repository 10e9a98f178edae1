/*
 * Keeps the single ORMLite SQLite helper for the DownloadAppData table, one row per store download
 * with its package name, app id, app name and saved APK path. Each lookup by package name loads
 * every row through queryAll and returns the first row whose pkgName matches. deleteData first
 * resolves the package name to its appid and then deletes by that id. Registered listeners hear
 * only about inserts.
 */
package com.bririvan.appstore.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bririvan.appstore.business.applist.obj.DownloadAppData;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatabaseHelper extends com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper {

    /**
     * Only ADD is sent by this class, from insertData.
     */
    public enum ChangeType {
        ADD, DEL, UPDATE
    }

    public interface DataListener {
        void onDataChanged(ChangeType type, Object data);

    }

    private static DatabaseHelper instance;

    /**
     * Called after each successful insert with ChangeType.ADD and the inserted object.
     */
    private ArrayList<DataListener> listeners = new ArrayList<>(0);

    /**
     * One instance per process, built with the context from the first call; later contexts are
     * ignored, and the callers shown pass the application context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized(DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "hsciot.db", null, 9);
    }

    /**
     * Inserts the object and then notifies every listener; when the insert throws SQLException the
     * error is printed and no listener is called.
     */
    public void insertData( Class class_name, Object data) {
        try {
            Dao dao = super.getDao(class_name);
            dao.create(data);

            if(this.listeners.size() > 0) {
                Iterator<DataListener> iterator = this.listeners.iterator();
                while(iterator.hasNext()) {
                    DataListener listener = iterator.next();
                    listener.onDataChanged(ChangeType.ADD, data);
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * data must be a package-name String. Returns the number of rows deleted, or 0 when no record
     * has that package or the delete fails.
     */
    public int deleteData(Class class_name, Object data) {
        int state=0;
        try {
            Dao dao = super.getDao(class_name);
            if (getAppId((String)data)!=-1){
                state=dao.deleteById(getAppId((String)data));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Returns the appid of the first record with this package, or -1 when there is none, which
     * deleteData uses to skip the delete.
     */
    public long getAppId(String pkgName) {
        List<DownloadAppData> downloadAppDataList=queryAll(DownloadAppData.class);
        if (downloadAppDataList.size()>0){
            for (int i = 0; i <downloadAppDataList.size() ; i++) {
                DownloadAppData appData=downloadAppDataList.get(i);
                if (appData.pkgName.equals(pkgName)){
                    return appData.appid;
                }
            }
        }
        return -1;
    }

    /**
     * Returns an empty string when no record has this package; the adapter and activity use that
     * to treat the package as not downloaded.
     */
    public String getAppName(String pkgName) {
        List<DownloadAppData> downloadAppDataList=queryAll(DownloadAppData.class);
        if (downloadAppDataList.size()>0){
            for (int i = 0; i <downloadAppDataList.size() ; i++) {
                DownloadAppData appData=downloadAppDataList.get(i);
                if (appData.pkgName.equals(pkgName)){
                    return appData.appName;
                }
            }
        }
        return "";
    }

    /**
     * Returns an empty list when the query fails.
     */
    public List<DownloadAppData> queryAll(Class class_name) {
        try {
            Dao dao = super.getDao(class_name);
            return dao.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Creates the DownloadAppData table when the database is first created; a failure is only
     * printed.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            com.j256.ormlite.table.TableUtils.createTable( connectionSource, DownloadAppData.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when no record matches, which install treats as nothing to install.
     */
    public String getSavePath(String pkgName) {
        List<DownloadAppData> downloadAppDataList=queryAll(DownloadAppData.class);
        if (downloadAppDataList.size()>0){
            for (int i = 0; i <downloadAppDataList.size() ; i++) {
                DownloadAppData appData=downloadAppDataList.get(i);
                if (appData.pkgName.equals(pkgName)){
                    return appData.savePath;
                }
            }
        }
        return "";
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
         try {
            com.j256.ormlite.table.TableUtils.dropTable(connectionSource, DownloadAppData.class,true);
             this.onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
