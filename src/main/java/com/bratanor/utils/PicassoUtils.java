/*
 * Wraps Picasso so image views load with one set of defaults: rounded corners unless another
 * transformation is given, a transparent placeholder unless a resource id is given, and a fixed
 * error image. The URL loader also sizes the request to the view, and the profile helper fetches a
 * square bitmap synchronously.
 */
package com.bratanor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bratanor.socialreminder.R;
import com.bratanor.transformations.CircleTransformation;
import com.bratanor.transformations.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.IOException;

public class PicassoUtils {

    private static final String TAG = "PicassoUtils";

    public static final Transformation TRANSFORMATION_CIRCLE = new CircleTransformation();
    /**
     * Built once and shared by every load that passes a null transformation.
     */
    public static final Transformation TRANSFORMATION_ROUNDED = new RoundedTransformation(Utils.convertDpToPixel(3), 0);

    /**
     * placeholderAlpha is unboxed, so it must not be null; false turns off the fade-in. Tagging
     * with the context lets Picasso pause or cancel all of that context's requests together.
     */
    public static void load(Context context, String imageUrl, ImageView imageView, Transformation transformation, int placeHolderResId, Boolean placeholderAlpha) {
        RequestCreator creator = Picasso.get()
                .load(imageUrl);
        if (transformation != null)
            creator.transform(transformation);
        else
            creator.transform(TRANSFORMATION_ROUNDED);

        if (placeHolderResId > 0)
            creator.placeholder(placeHolderResId);
        else
            creator.placeholder(android.R.color.transparent);

        creator.error(R.drawable.no_fb_img);

        if (!placeholderAlpha)
            creator.noFade();

        creator.tag(context);

        // Before layout a view reports 0 width or height. Measuring with an unspecified spec gives
        // its wanted size, so resize gets a real target. A view that still has no size (no
        // content yet) is fitted once it has been laid out.
        int w = imageView.getWidth();
        int h = imageView.getHeight();
        if (w < 1 || h < 1) {
            imageView.measure(0,0);
            w = imageView.getMeasuredWidth();
            h = imageView.getMeasuredHeight();
        }

        // With a zero on one side, Picasso keeps the aspect ratio from the other side; if both are
        // zero, fit is used instead.
        if (w > 0 || h > 0)
            creator.resize(w, h);
        else
            creator.fit();

        creator.centerInside()
                .into(imageView);
    }

    /**
     * Uses the same transformation, placeholder and error defaults as the URL loader, with no
     * sizing step and the default fade.
     */
    public static void load(Context context, int imageResecId, ImageView imageView, Transformation transformation, int placeHolderResId) {
        RequestCreator creator = Picasso.get()
                .load(imageResecId);
        if (transformation != null)
            creator.transform(transformation);
        else
            creator.transform(TRANSFORMATION_ROUNDED);

        if (placeHolderResId > 0)
            creator.placeholder(placeHolderResId);
        else
            creator.placeholder(android.R.color.transparent);

        creator.error(R.drawable.no_fb_img);
        creator.tag(context);
        creator.into(imageView);
    }

    public static void cancelLoading(Context context, ImageView imageView) {
        // Cancels whatever request Picasso holds for this view.
        Picasso.get().cancelRequest(imageView);
    }

    /**
     * Gets a profile pic and scales it to 100x100
     *
     * @return null if error.
     */
    public static Bitmap getFacebookProfilePicture100x100dp(String userId) {
        // get() loads synchronously and Picasso rejects it on the main thread, so call this from a
        // worker thread. The picture is center-cropped to 100 dp square in pixels; an IOException
        // is logged and gives null.
        Bitmap bitmap = null;
        try {
            int size = Utils.convertDpToPixel(100);
            bitmap = Picasso.get()
                    .load(FacebookUtils.getImageUrl(userId))
                    .resize(size, size)
                    .centerCrop()
                    .get();
        } catch (IOException e) {
            LogUtils.e(TAG, "load image", e);
        }

        return bitmap;
    }
}
