/*
 * Binds app rows in a list. Each row shows a name, a description, an icon and a download button
 * whose state comes from that row's AppData status. Button clicks are passed, with that row's
 * AppData and button, to the single listener given by setDownloadButtonListener. The icon size is
 * fixed once in the constructor and reused for each bind. AppItem picks its row layout from the
 * product locale and the device type.
 */
package com.bririvan.appstore.business.applist.adapter;

import android.content.Context;
import android.os.SystemProperties;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fast.fastxs.weight.DownloadProgressButton;
import com.fast.fastxs.weight.RoundImageView;
import com.bririvan.appstore.R;
import com.bririvan.appstore.business.applist.obj.AppData;
import com.bririvan.appstore.util.PngImageUrl;

import app.ui.recycler.AdapterCallbacks;
import app.ui.recycler.RecyclerItem;
import app.http.param.TaggedValue;
import app.util.DeviceUtils;

import java.util.ArrayList;

public class AppItemAdapter extends AdapterCallbacks<AppItemAdapter.AppItem> {
    private OnDownLoadClickListener mDownloadButtonListener;
    private final int iconWitdh;
    private final int iconHeight;
    /**
     * Share of the screen width used for the icon, also used as Glide's thumbnail size multiplier.
     * On iOS-style devices it is replaced by the ios_list_app_icon_size dimension divided by the
     * screen width, so iconWitdh comes out at about that dimension, e.g. 180 px on a 1080 px
     * screen gives a share of about 0.167.
     */
    private float ICONSIZE = 0.4f;

    public AppItemAdapter(ArrayList<AppItem> mList,Context context) {
        super(mList);
        if(DeviceUtils.isIosDevice()){
            ICONSIZE = context.getResources().getDimensionPixelSize(R.dimen.ios_list_app_icon_size)/(float)DeviceUtils.getScreenWidth(context);
        }
        iconWitdh  = (int) (ICONSIZE *DeviceUtils.getScreenWidth(context));
        // Icons are square.
        iconHeight = iconWitdh;
    }

    /**
     * 设置下载的监听事件
     */
    public void setDownloadButtonListener(OnDownLoadClickListener listener) {
        this.mDownloadButtonListener = listener;
    }

    @Override
    protected void bindViewHolder(ItemViewHolder holder, AppItem baseBean, int position) {
        holder.setText(R.id.title, baseBean.getData().value.appName);
        holder.setText(R.id.msg, baseBean.getData().value.appDesc);
        ImageView imageView = holder.getImageView(R.id.icon);
        // Minimum sizes are set only when they differ from the computed size, so recycled views
        // are not changed again.
        if(imageView.getMinimumWidth() != iconWitdh){
            imageView.setMinimumWidth(iconWitdh);
        }
        if(imageView.getMinimumHeight() != iconHeight){
            imageView.setMinimumHeight(iconHeight);
        }
        // RoundImageView icons get no Glide transformation and no disk cache; other image views
        // get default options. Both are resized to the icon size.
        RequestOptions requestOptions = (imageView instanceof RoundImageView) ? RequestOptions.noTransformation().override(iconWitdh, iconHeight).diskCacheStrategy(DiskCacheStrategy.NONE) : new RequestOptions().override(iconWitdh, iconHeight);
        // thumbnail(ICONSIZE) first loads a copy scaled by that share, and disk caching is off for
        // the full request as well.
        Glide.with(context).load(new PngImageUrl(baseBean.getData().value.logo)).thumbnail(ICONSIZE).diskCacheStrategy(DiskCacheStrategy.NONE).apply(requestOptions)
                .into(holder.getImageView(R.id.icon));
        DownloadProgressButton dpb = (DownloadProgressButton) holder.getView(R.id.status);
        // Same status-to-state mapping as the detail dialog; a negative progress is shown as 0.
        switch (baseBean.getData().value.status) {
            case NORMAL:
            case CANNLE:
                dpb.setState(1);
                break;
            case OPEN:
                dpb.setState(5);
                break;
            case UPDATE:
                dpb.setState(6);
                break;
            case DOWNLOADING:
                dpb.setState(2);
                if(baseBean.getData().value.progress>=0){
                    dpb.updateProgress(baseBean.getData().value.progress, true);
                }else{
                    dpb.updateProgress(0, true);
                }
                break;
            case DOWNLOAD_FINISH:
                dpb.changeState(4,true);
                break;
        }
        // A new handler is made on each bind, holding this row's data and button, and it passes
        // dpb rather than the callback's own argument.
        dpb.setOnDownLoadClickListener(new DownloadProgressButton.DownloadClickListener() {
            @Override
            public void clickDownload(DownloadProgressButton downloadProgressButton) {
                if (mDownloadButtonListener != null) {
                    mDownloadButtonListener.clickDownload(baseBean.getData().value, dpb);
                }
            }

            @Override
            public void clickFinish(DownloadProgressButton downloadProgressButton) {
                if (mDownloadButtonListener != null) {
                    mDownloadButtonListener.clickFinish(baseBean.getData().value, dpb);
                }
            }

            @Override
            public void clickOpenApp(DownloadProgressButton downloadProgressButton) {
                if (mDownloadButtonListener != null) {
                    mDownloadButtonListener.clickOpenApp(baseBean.getData().value, dpb);
                }
            }

            @Override
            public void clickPause(DownloadProgressButton downloadProgressButton) {
                if (mDownloadButtonListener != null) {
                    mDownloadButtonListener.clickPause(baseBean.getData().value, dpb);
                }
            }

            @Override
            public void clickResume(DownloadProgressButton downloadProgressButton) {
                if (mDownloadButtonListener != null) {
                    mDownloadButtonListener.clickResume(baseBean.getData().value, dpb);
                }
            }
        });

    }

    /**
     * Implemented by the caller. The detail dialog uses the same callbacks, so one implementation
     * can serve both the list and the dialog.
     */
    public interface OnDownLoadClickListener {
        void clickDownload(AppData appData, DownloadProgressButton view);

        void clickFinish(AppData appData, DownloadProgressButton view);

        void clickOpenApp(AppData appData, DownloadProgressButton view);

        void clickPause(AppData appData, DownloadProgressButton view);

        void clickResume(AppData appData, DownloadProgressButton view);
    }

    public static class AppItem extends RecyclerItem<TaggedValue<AppData>> {

        public AppItem(TaggedValue<AppData> data) {
            super(data);
            // Any product locale other than "zh-cn" gets the English layouts, with a separate
            // layout for non-standard devices. The iOS-style layout replaces the others only in
            // the "zh-cn" branch.
            if(!"zh-cn".equals(SystemProperties.get("ro.product.locale").toLowerCase())){
                layoutId = DeviceUtils.isNonStandardDevice() ? R.layout.en_c_app_item_layout:R.layout.en_app_item_layout;
            }else {
                layoutId = DeviceUtils.isNonStandardDevice() ? R.layout.c_app_item_layout:R.layout.app_item_layout;
                if(DeviceUtils.isIosDevice()){
                    layoutId = R.layout.i_app_item_layout;
                }
            }
        }
    }

}
