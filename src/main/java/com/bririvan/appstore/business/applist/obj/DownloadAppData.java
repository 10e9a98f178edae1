/*
 * ORMLite-mapped row for a downloaded app holding its name, version, size, package names and saved
 * file path; appid is generated by the database on insert rather than set from the server.
 */
package com.bririvan.appstore.business.applist.obj;

import com.j256.ormlite.field.DatabaseField;

public class DownloadAppData {
    @DatabaseField(generatedId = true)
    public long appid;
    @DatabaseField(columnName = "appName")
    public String appName;
    @DatabaseField(columnName = "versionCode")
    public long versionCode;
    @DatabaseField(columnName = "fileSize")
    public long fileSize;
    @DatabaseField(columnName = "pkgName")
    public String pkgName;
    @DatabaseField(columnName = "appInstallPackage")
    public String appInstallPackage;
    @DatabaseField(columnName = "savePath")
    public String savePath;

}
