/*
 * Runs the store against the stub server and prints and captures what it shows. The screen system
 * property chooses between the list screen and the detail screen. For the detail screen, the
 * launch extra is built from one catalog entry. The test waits in stages for the adapter's rows,
 * then their views, then a loaded icon. It then prints row texts and draws the decor view into a
 * PNG under target. The server is stopped in every case.
 */
package com.bririvan.appstore;

import static com.bririvan.appstore.StoreTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.business.app.AppActivity;
import com.bririvan.appstore.business.applist.AppListActivity;
import com.bririvan.appstore.business.applist.obj.AppData;
import com.fast.fastxs.weight.DownloadProgressButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.Catalog;
import server.StoreServer;

/**
 * Starts the store as its host would: the stub server, then AppListActivity (or, with
 * -Dscreen=app -Dapp=ID, AppActivity for that catalog app), lets it load, prints the rows it shows
 * and saves a screenshot of the window into target/. Run with `mvn -B test -Dtest=StoreLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreLauncher {

    @Test
    public void launch() throws Exception {
        // Stopped in finally, even when a wait times out.
        StoreServer.start();
        try {
            Activity activity;
            if ("app".equals(System.getProperty("screen"))) {
                // The extra as another app fills it from the catalog (AppView shows its name and logo).
                Catalog.App a = StoreServer.catalog().byId(Long.parseLong(System.getProperty("app", "101")));
                // Copies the catalog entry's id, name, package, file id and version. The logo URL
                // is built from the id.
                AppData data = new AppData();
                data.appid = a.id;
                data.appName = a.name;
                data.logo = "http://appstore.example:8081/img/icon/" + a.id + ".png";
                data.pkgName = a.pkgName;
                data.appInstallPackage = a.fileUuid;
                data.versionCode = a.versionCode;
                Intent intent = new Intent().putExtra("data", data);
                activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
            } else {
                activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
            }
            RecyclerView list = activity.findViewById(R.id.recyclerview);
            // The adapter gets rows first, and views are laid out afterwards, so the two waits are
            // separate.
            waitUntil("the screen's rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            waitUntil("the rows' views", () -> list.getChildCount() > 0);
            // The detail screen's icon is above its list (whose first row is the banner).
            View iconRow = activity instanceof AppActivity ? activity.findViewById(android.R.id.content) : null;
            // The detail screen's icon is looked up in the content view, and the list's icon in
            // the first row. The wait ends once a drawable is set.
            waitUntil("the icons", () -> ((ImageView) (iconRow != null ? iconRow : list.getChildAt(0)).findViewById(R.id.icon)).getDrawable() != null);
            if (iconRow != null) System.out.println("app: " + text(iconRow, R.id.title) + " | " + text(iconRow, R.id.donwloadDail));
            // Prints only rows the list has laid out, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("row " + i + ": " + text(row, R.id.title) + " | " + text(row, R.id.msg)
                        + text(row, R.id.value) + " | " + text(row, R.id.status));
            }
            // Draws the decor view at its laid-out size into a bitmap. NATIVE graphics mode makes
            // the drawing produce real pixels.
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The same file is overwritten on every run.
            File out = new File("target", "store-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
        } finally {
            StoreServer.stop();
        }
    }

    /**
     * A DownloadProgressButton is read as a TextView, plus its state. Any other TextView gives its
     * text, and a missing or non-text view gives an empty string.
     */
    private static String text(View row, int id) {
        View view = row.findViewById(id);
        if (view instanceof DownloadProgressButton) return "button state " + ((DownloadProgressButton) view).getState() + " (" + ((TextView) view).getText() + ")";
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
