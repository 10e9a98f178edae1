// Stands in for the store's apk files: builds real minimal packages with Debian's aapt (a manifest
// with the package name and versionCode, plus an asset of padding so downloads take several reads),
// so PackageManager.getPackageArchiveInfo reads them. Built once and kept in a folder.
package server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

public class ApkBuilder {

    /** aapt to run: -Dstub.aapt, default "aapt" on the PATH. */
    static String aapt() {
        return System.getProperty("stub.aapt", "aapt");
    }

    /** Framework resources aapt links against: -Dstub.frameworkRes. */
    static String frameworkRes() {
        return System.getProperty("stub.frameworkRes", "/usr/share/android-framework-res/framework-res.apk");
    }

    /**
     * The folder of built apks: -Dstub.apkDir, else "stub-apks" beside the classes folder (the
     * build's target folder), else one in the temp folder.
     */
    static File apkDir() {
        String prop = System.getProperty("stub.apkDir");
        if (prop != null && !prop.isEmpty()) {
            return new File(prop);
        }
        File classes = Catalog.codeSource();
        if (classes != null && classes.isDirectory() && classes.getParentFile() != null) {
            return new File(classes.getParentFile(), "stub-apks");
        }
        return new File(System.getProperty("java.io.tmpdir"), "store-stub-apks");
    }

    /** The apk of that package and version, built unless already there. */
    public static synchronized File build(String pkgName, int versionCode, String versionName, String label,
                                          int payloadBytes) throws IOException {
        File dir = apkDir();
        Files.createDirectories(dir.toPath());
        File apk = new File(dir, pkgName + "-" + versionCode + "-" + payloadBytes + ".apk");
        if (apk.isFile() && apk.length() > 0) {
            return apk;
        }
        File work = Files.createTempDirectory(dir.toPath(), "build").toFile();
        try {
            File manifest = new File(work, "AndroidManifest.xml");
            Files.write(manifest.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                    + "    package=\"" + pkgName + "\" android:versionCode=\"" + versionCode + "\"\n"
                    + "    android:versionName=\"" + xml(versionName) + "\">\n"
                    + "  <uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"28\"/>\n"
                    + "  <application android:label=\"" + xml(label) + "\" android:hasCode=\"false\"/>\n"
                    + "</manifest>\n").getBytes(StandardCharsets.UTF_8));
            File assets = new File(work, "assets");
            Files.createDirectories(assets.toPath());
            byte[] padding = new byte[Math.max(payloadBytes, 0)];
            new Random(pkgName.hashCode() * 31L + versionCode).nextBytes(padding);
            Files.write(new File(assets, "payload.bin").toPath(), padding);
            File out = new File(work, "out.apk");
            Process p = new ProcessBuilder(aapt(), "package", "-f", "-M", manifest.getPath(),
                    "-A", assets.getPath(), "-I", frameworkRes(), "-F", out.getPath())
                    .redirectErrorStream(true).start();
            String log;
            try (InputStream in = p.getInputStream()) {
                log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int rc;
            try {
                rc = p.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while building " + apk, e);
            }
            if (rc != 0 || !out.isFile()) {
                throw new IOException("aapt failed (" + rc + ") for " + pkgName + ": " + log);
            }
            Files.move(out.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return apk;
        } finally {
            delete(work);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
