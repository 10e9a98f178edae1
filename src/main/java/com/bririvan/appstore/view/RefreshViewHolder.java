package com.bririvan.appstore.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Makes the loading view that RefreshLayout shows at the bottom of the list while more items load:
 * a spinning image and a "Loading…" text.
 */
public class RefreshViewHolder {
    private Context mContext;
    private boolean mLoadingMoreEnabled;
    private int mLoadingDrawableRes;
    private int mLoadingColorRes;
    private View mLoadMoreFooterView;
    private ImageView mLoadingImage;
    private TextView mLoadingText;

    public RefreshViewHolder(Context context, boolean loadingMoreEnabled) {
        this.mContext = context;
        this.mLoadingMoreEnabled = loadingMoreEnabled;
    }

    public boolean isLoadingMoreEnabled() {
        return mLoadingMoreEnabled;
    }

    public void setLoadingDrawableRes(int resId) {
        this.mLoadingDrawableRes = resId;
        if (mLoadingImage != null) {
            mLoadingImage.setImageResource(resId);
        }
    }

    public void setLoadingColorRes(int colorRes) {
        this.mLoadingColorRes = colorRes;
        if (mLoadingText != null) {
            mLoadingText.setTextColor(mContext.getResources().getColor(colorRes));
        }
    }

    /**
     * Null when loading more is disabled. The view is made once and then reused.
     */
    public View getLoadMoreFooterView() {
        if (!mLoadingMoreEnabled) {
            return null;
        }
        if (mLoadMoreFooterView == null) {
            int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            int size = (int) (20 * mContext.getResources().getDisplayMetrics().density);
            LinearLayout footer = new LinearLayout(mContext);
            footer.setOrientation(LinearLayout.HORIZONTAL);
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(padding, padding, padding, padding);
            mLoadingImage = new ImageView(mContext);
            if (mLoadingDrawableRes != 0) {
                mLoadingImage.setImageResource(mLoadingDrawableRes);
            }
            footer.addView(mLoadingImage, new LinearLayout.LayoutParams(size, size));
            mLoadingText = new TextView(mContext);
            mLoadingText.setText("Loading…");
            mLoadingText.setPadding(padding, 0, 0, 0);
            if (mLoadingColorRes != 0) {
                mLoadingText.setTextColor(mContext.getResources().getColor(mLoadingColorRes));
            }
            footer.addView(mLoadingText);
            mLoadMoreFooterView = footer;
        }
        return mLoadMoreFooterView;
    }

    public void changeToLoadingMore() {
        if (mLoadingImage != null) {
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            mLoadingImage.startAnimation(rotate);
        }
    }

    public void onEndLoadingMore() {
        if (mLoadingImage != null) {
            mLoadingImage.clearAnimation();
        }
    }
}
