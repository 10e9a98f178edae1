/*
 * Fills the rows of the app detail list, picking how to bind each row from the runtime class of
 * its item: a dial image, a blank spacer, an icon with a name, an image banner, a formatted size
 * row or a plain title and value row. Each item class sets its layout id when built, often
 * switching on DeviceUtils.isNonStandardDevice(). bindViewHolder must look up the views that match
 * that layout. The constructor works out the banner image size once, and the banner's image loader
 * reuses it on every bind.
 */
package com.bririvan.appstore.business.app.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.fast.fastxs.weight.RoundImageView;
import com.bririvan.appstore.App;
import com.bririvan.appstore.R;
import com.bririvan.appstore.util.AppUtils;
import com.bririvan.appstore.util.PngImageUrl;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import app.ui.recycler.AdapterCallbacks;
import app.ui.recycler.RecyclerItem;
import app.util.DeviceUtils;

import java.util.ArrayList;

public class AppAdapter extends AdapterCallbacks<AppAdapter.AppItem> {
    private int width;
    private int height;
    /**
     * Banner image height in pixels, read from the banner_height dimension and made equal to
     * banner_width on non-standard devices.
     */
    private int banner_height;
    /**
     * Banner image width in pixels, scaled from banner_height by the screen's width-to-height
     * ratio.
     */
    private int banner_width;

    public AppAdapter(ArrayList<AppItem> mList, int width, int height) {
        super(mList);
        this.width = width;
        this.height = height;
        this.banner_height = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.banner_height);
        // The float cast keeps the division from truncating to 0. For example, height 300 on a
        // 1080x1920 screen gives 300 / 1920 * 1080 = 168.75, stored as 168.
        this.banner_width = (int) ((float) this.banner_height / DeviceUtils.getScreenHeight(App.getAppContext()) * DeviceUtils.getScreenWidth(App.getAppContext()));
        if (DeviceUtils.isNonStandardDevice()) {
            // Non-standard devices get a square banner image whose sides equal the scaled width.
            this.banner_height = this.banner_width;
        }
    }

    @Override
    protected void bindViewHolder(ItemViewHolder h, AppItem appItem, int position) {

        // Every item class extends AppItem, so the subclass checks must come before the final
        // AppItem branch, or they would never match.
        if (appItem instanceof DialItem) {
            // The dial item's value is the Glide load source, decoded at half the width and height
            // passed to the constructor.
            RequestOptions options = new RequestOptions().override(width / 2, height / 2);
            Glide.with(context)
                    .load(appItem.getData().value)
                    .apply(options)
                    .into(((ImageView) h.itemView));
        }else if (appItem instanceof BlankItem){
            // 空白项无需绑定
        }else if (appItem instanceof AppInfoItem) {
            AppInfoItem item = (AppInfoItem) appItem;
            ((TextView) h.getView(R.id.title)).setText(item.appName);
            RoundImageView imageView = (RoundImageView) h.getView(R.id.icon);
            // The icon is decoded as a square whose side is the item's iconWitdh.
            RequestOptions options = new RequestOptions().override(item.iconWitdh, item.iconWitdh);
            Glide.with(App.getAppContext())
                    .load(item.url)
                    .apply(options)
                    .into(imageView);
        }else if(appItem instanceof BannerItem){
            ArrayList<String> values = null;
            // Only an ArrayList value feeds the banner. Any other value leaves values null, and no
            // images are set.
            if(appItem.getData().value instanceof ArrayList){
                values = (ArrayList<String>) appItem.getData().value;
            }
            Banner b;
            // On non-standard devices the banner sits inside the layout under the id recycler.
            // Otherwise the row's root view is itself the banner.
            if (DeviceUtils.isNonStandardDevice()){
                b = (Banner) h.getView(R.id.recycler);
            }else{
                b = (Banner) h.itemView;
            }
            b.setIndicatorGravity(6);
            b.setImageLoader(new ImageLoader() {
                @Override
                public ImageView createImageView(Context context, Object path) {
                    // Each banner page is a rounded image view whose corner radius and border
                    // width come from dimension resources.
                    RoundImageView roundImageView = new RoundImageView(context);
                    roundImageView.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.rbanner));
                    roundImageView.setBorderWidth(context.getResources().getDimensionPixelSize(R.dimen.borderwidth));
                    return roundImageView;
                }

                @Override
                public void displayImage(Context context, Object path, ImageView imageView) {
                    int radius = context.getResources().getDimensionPixelSize(R.dimen.rbanner);
                    RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(radius));
                    // The path is turned into a string for PngImageUrl. Disk caching is turned
                    // off, and every image is decoded at the banner size worked out in the
                    // constructor.
                    Glide.with(context).load(new PngImageUrl("" + path)).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .override(banner_width, banner_height) // 构造方法中计算的宽高
                            .apply(options)
                            .into(imageView);
                }
            });

            b.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(int position) {
                }
            });
            // An empty or missing list keeps whatever images the banner already had, but start is
            // still called.
            if (values != null && values.size() > 0) {
                b.setImages(values);
            }
            b.start();
        }else if (appItem instanceof SizeItem) {
            h.setText(R.id.title, appItem.getData().title);
            // The value is concatenated into a string before formatting, so a null value reaches
            // formatSize as "null".
            h.setText(R.id.value, AppUtils.formatSize(appItem.getData().value + ""));
        }else if (appItem instanceof AppItem) {
            h.setText(R.id.title, appItem.getData().title);
            h.setText(R.id.value, appItem.getData().value + "");
        }
    }

    /**
     * Base row type: it wraps a title and value pair, and its layout depends on the device type.
     * Subclasses replace layoutId after calling this constructor.
     */
    public static class AppItem extends RecyclerItem<AppAttryItem> {

        public AppItem(AppAttryItem v) {
            super(v);
            if(DeviceUtils.isNonStandardDevice()){
                this.layoutId = R.layout.c_appinfo_attributes_layout;
            }else{
                this.layoutId = R.layout.appinfo_attributes_layout;
            }
        }
    }

    public static class AppInfoItem extends AppItem {
        public String appName;
        public String url;
        public int iconWitdh;

        public AppInfoItem(String appName, String url, int iconWitdh) {
            // Passing null leaves getData() null for this item, so binding reads only its own
            // name, url and iconWitdh fields.
            super(null);
            this.appName = appName;
            this.url = url;
            this.iconWitdh = iconWitdh;
            this.layoutId = R.layout.appinfo_icon_title;
        }
    }

    public static class SizeItem extends AppItem {

        public SizeItem(AppAttryItem v) {
            super(v);
            if (DeviceUtils.isNonStandardDevice()) {
                this.layoutId = R.layout.c_appinfo_attributes_layout;
            } else {
                this.layoutId = R.layout.appinfo_attributes_layout;
            }
        }
    }

    public static class BlankItem extends AppItem {

        public BlankItem(AppAttryItem v) {
            super(v);
            this.layoutId = R.layout.blank;
        }
    }

    public static class BannerItem extends AppItem {

        public BannerItem(AppAttryItem v) {
            super(v);
            if (DeviceUtils.isNonStandardDevice()) {
                this.layoutId = R.layout.c_banneritem;
            } else {
                this.layoutId = R.layout.banneritem;
            }
        }
    }

    public static class DialItem extends AppItem {

        public DialItem(AppAttryItem v) {
            super(v);
            this.layoutId = R.layout.appinfo_dial_full;
        }
    }

    /**
     * A title and value pair whose value type depends on the row: a load source for a dial, a list
     * of image paths for a banner, a size for a SizeItem, or any object printed as text.
     */
    public static class AppAttryItem {

        public String title;
        public Object value;

        public AppAttryItem(String title, Object value) {
            this.title = title;
            this.value = value;
        }
    }
}
