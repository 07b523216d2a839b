package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for Audience Network 4.x's NativeAd: no ad network here. loadAd reports, on the main thread, a loaded plain
 * ad whose texts say it is a stand-in; it has no images, no rating and no social context. A click on the registered
 * view reports onAdClicked.
 */
public class NativeAd implements Ad {

    /** Never handed out: the stand-in ad has no images. */
    public static class Image {
    }

    /** Never handed out: the stand-in ad has no rating. */
    public static class Rating {

        private final double value;
        private final double scale;

        public Rating(double value, double scale) {
            this.value = value;
            this.scale = scale;
        }

        public double getValue() {
            return value;
        }

        public double getScale() {
            return scale;
        }
    }

    private AdListener adListener;
    private boolean adLoaded;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            adLoaded = true;
            adListener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public String getAdTitle() {
        return "Stand-in ad";
    }

    public String getAdBody() {
        return "A stand-in ad: no ad network is used here.";
    }

    public String getAdCallToAction() {
        return "Stand-in";
    }

    public String getAdSocialContext() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }

    /** Nothing to download: the stand-in ad has no images. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
        view.setOnClickListener(v -> adListener.onAdClicked(this));
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    /** Nothing to release: the stand-in ad holds no resources. */
    public void destroy() {
    }
}
