package com.taldatec.wassalny_benha_driver.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * A null or blank url loads no image (Picasso rejects an empty path).
     */
    public static void loadImageFromUrl(Context context, String url, ImageView imageView) {
        String path = (url == null || url.trim().isEmpty()) ? null : url;
        Picasso.with(context).load(path).into(imageView);
    }
}
