/*
 * Binds each AppItem, a wrapper around a PackageInfo, to a row with an icon, a title and action
 * buttons. The DatabaseHelper decides whether the row stands for a store download: when it holds
 * an app name for the package, that name becomes the title and a delete button appears. Whether
 * the package is installed right now selects the uninstall or the install button. Taps are passed
 * on by row position to the registered OnClickListener, which the activity implements.
 */
package com.bririvan.appstore.business.apps;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.bririvan.appstore.App;
import com.bririvan.appstore.R;
import com.bririvan.appstore.db.DatabaseHelper;

import app.ui.recycler.AdapterCallbacks;
import app.ui.recycler.RecyclerItem;
import app.util.DeviceUtils;

import java.util.ArrayList;

public class AppManagerAdapter extends AdapterCallbacks<AppManagerAdapter.AppItem> {

    public static class AppItem extends RecyclerItem<PackageInfo> {

        public AppItem(PackageInfo data) {
            super(data);
            // The layout is fixed per item when it is built, with a separate layout on
            // non-standard devices.
            layoutId = DeviceUtils.isNonStandardDevice() ? R.layout.c_appitem_layout : R.layout.appitem_layout;
        }
    }

    private DatabaseHelper dbHelper;

    public AppManagerAdapter(ArrayList<AppItem> list, DatabaseHelper dbHelper) {
        super(list);
        this.dbHelper = dbHelper;
    }

    /**
     * Null until setOnClickListener is called; each tap handler checks it, so taps before then do
     * nothing.
     */
    private OnClickListener mOnClickListener;

    /**
     * Each callback gets the position the row had when it was bound; the implementer looks it up
     * in the same list passed to the constructor.
     */
    public interface OnClickListener {
        void uninstall(int position);
        void install(int position);
        void delete(int position);
    }

    /**
     * Draws any drawable into an ARGB_8888 bitmap of its intrinsic size, e.g. a 96x96 icon gives a
     * 96x96 bitmap drawn in full. A drawable with no intrinsic size reports -1, createBitmap
     * throws, and null is returned, so the icon view is left empty.
     */
    private BitmapDrawable getIconBitmap(Drawable drawable) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return new BitmapDrawable(bitmap);
        }
        catch (Exception e) {
            return null;
        }
    }

    public void setOnClickListener(OnClickListener mClickListener) {
        mOnClickListener = mClickListener;
    }

    @Override
    protected void bindViewHolder(ItemViewHolder holder, final AppItem item, int position) {
        Drawable drawable = item.getData().applicationInfo.loadIcon(context.getPackageManager());
        // Bitmap icons are shown as they are; any other drawable type is converted first.
        if ((drawable instanceof BitmapDrawable)) {
            holder.getImageView(R.id.icon).setImageDrawable(drawable);
        } else {
            holder.getImageView(R.id.icon).setImageDrawable(getIconBitmap(drawable));
        }

        Button uninstall = (Button)holder.getView(R.id.uninstall);
        Button install = (Button)holder.getView(R.id.install);
        Button del = (Button)holder.getView(R.id.del);
        String appName = dbHelper.getAppName(item.getData().applicationInfo.packageName);
        // A non-empty recorded name marks a package downloaded through the store, and only those
        // rows can delete their saved APK.
        if (!TextUtils.isEmpty(appName)) {
            holder.setText(R.id.title, appName);
            del.setVisibility(View.VISIBLE);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnClickListener != null && mOnClickListener != null) {
                        mOnClickListener.delete(position);
                    }
                }
            });
        } else {
            del.setVisibility(View.GONE);
            holder.setText(R.id.title, "" + item.getData().applicationInfo.loadLabel(this.context.getPackageManager()));
        }
        // The same installed check as in the activity: an installed package offers uninstall,
        // otherwise the row offers install of the saved APK.
        if (DeviceUtils.getPackageInfo(App.getAppContext(), item.getData().applicationInfo.packageName) != null) {
            uninstall.setVisibility(View.VISIBLE);
            install.setVisibility(View.GONE);
            uninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnClickListener != null) {
                        mOnClickListener.uninstall(position);
                    }
                }
            });
        } else {
            install.setVisibility(View.VISIBLE);
            uninstall.setVisibility(View.GONE);
            install.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnClickListener != null && mOnClickListener != null) {
                        mOnClickListener.install(position);
                    }
                }
            });
        }
    }
}
