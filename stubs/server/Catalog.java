// Stands in for the store's app database: the apps that StoreServer serves, read from
// stubs/server/catalog.json, with the paging, keyword and category filters of the list endpoints.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Catalog {

    /** One app of the catalog. */
    public static class App {
        public long id;
        public String name;
        public String desc;
        public String pkgName;
        public String fileUuid;
        public int versionCode;
        public String versionName;
        public String categoryId;
        public String updatedAt;
        public int banners;
        public String color;
        public int payloadBytes;

        /** Icon colour as 0xRRGGBB. */
        public int rgb() {
            return Integer.parseInt(color.substring(1), 16);
        }
    }

    public final List<App> apps;

    public Catalog(List<App> apps) {
        this.apps = Collections.unmodifiableList(apps);
    }

    /**
     * Reads the catalog: the file named by -Dstub.catalog, else the class path resource
     * server/catalog.json, else stubs/server/catalog.json found from the working directory or
     * from the folder the classes were loaded from, walking up.
     */
    public static Catalog load() throws IOException {
        String prop = System.getProperty("stub.catalog");
        if (prop != null && !prop.isEmpty()) {
            return parse(Files.readString(new File(prop).toPath()));
        }
        try (InputStream in = Catalog.class.getResourceAsStream("/server/catalog.json")) {
            if (in != null) {
                return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        File found = find(new File("").getAbsoluteFile());
        if (found == null) {
            found = find(codeSource());
        }
        if (found == null) {
            throw new IOException("stubs/server/catalog.json not found (set -Dstub.catalog=<file>)");
        }
        return parse(Files.readString(found.toPath()));
    }

    static File codeSource() {
        try {
            return new File(Catalog.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    private static File find(File dir) {
        for (File d = dir; d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/catalog.json");
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    static Catalog parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray array = root.getAsJsonArray("apps");
        Gson gson = new Gson();
        List<App> apps = new ArrayList<>();
        for (JsonElement e : array) {
            apps.add(gson.fromJson(e, App.class));
        }
        return new Catalog(apps);
    }

    public App byId(long id) {
        for (App a : apps) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** By fileUuid (the app's appInstallPackage), ignoring case. */
    public App byFileUuid(String fileUuid) {
        for (App a : apps) {
            if (a.fileUuid.equalsIgnoreCase(fileUuid)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Apps whose name or package name contains the keyword (ignoring case; an empty or missing
     * keyword keeps all) and, when categoryId is not empty, of that category.
     */
    public List<App> filter(String keyword, String categoryId) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<App> out = new ArrayList<>();
        for (App a : apps) {
            if (categoryId != null && !categoryId.isEmpty() && !categoryId.equals(a.categoryId)) {
                continue;
            }
            if (!k.isEmpty() && !a.name.toLowerCase(Locale.ROOT).contains(k)
                    && !a.pkgName.toLowerCase(Locale.ROOT).contains(k)) {
                continue;
            }
            out.add(a);
        }
        return out;
    }

    /** Page number page (from 1) of pageSize apps; past the end an empty list. */
    public static List<App> page(List<App> list, int page, int pageSize) {
        int from = (Math.max(page, 1) - 1) * pageSize;
        if (pageSize <= 0 || from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(from + pageSize, list.size())));
    }
}
