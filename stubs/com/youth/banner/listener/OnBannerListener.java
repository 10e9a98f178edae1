// Stands in for com.youth.banner.listener.OnBannerListener of the banner library 1.x
// (not on Maven Central): the click on the banner's image at a position.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
