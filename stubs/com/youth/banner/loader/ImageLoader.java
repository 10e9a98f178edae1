// Stands in for com.youth.banner.loader.ImageLoader of the banner library 1.x
// (not on Maven Central): makes the view for one banner image and fills it.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    /**
     * The view that shows the image at path; null lets the banner use a plain ImageView.
     */
    public ImageView createImageView(Context context, Object path) {
        return null;
    }

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
