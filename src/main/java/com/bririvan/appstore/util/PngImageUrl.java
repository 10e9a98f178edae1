/*
 * A Glide URL whose cache key drops the query after ".png", so one image requested with different
 * query strings shares one cache entry.
 */
package com.bririvan.appstore.util;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * 移除png链接关联参数
 */
public class PngImageUrl extends GlideUrl {
    private String url;

    public PngImageUrl(String url) {
        super(url);
        this.url = url;
    }

    public static String stripPngQuery(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String newUrl = url;
        if (url.contains(".png?")) {
            // The +4 keeps ".png", so "a/b.png?t=1" becomes "a/b.png".
            newUrl = url.substring(0, url.indexOf(".png?") + 4);
        }
        return newUrl;
    }

    @Override
    public String getCacheKey() {
        return stripPngQuery(url);
    }
}
