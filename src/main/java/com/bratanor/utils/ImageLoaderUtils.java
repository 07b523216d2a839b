/*
 * getDefaultLoader returns null for any context, so callers receive no Picasso instance.
 */
package com.bratanor.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class ImageLoaderUtils {

    public static Picasso getDefaultLoader(Context context) {
        return null;
    }
}
