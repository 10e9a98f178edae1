package com.bririvan.appstore.business.applist.obj;

import e.d.a.d.e_2;

public class DownloadAppData {
    @e_2(generatedId = true)
    public long appid;
    @e_2(columnName = "appName")
    public String appName;
    @e_2(columnName = "versionCode")
    public long versionCode;
    @e_2(columnName = "fileSize")
    public long fileSize;
    @e_2(columnName = "pkgName")
    public String pkgName;
    @e_2(columnName = "appInstallPackage")
    public String appInstallPackage;
    @e_2(columnName = "savePath")
    public String savePath;

}
