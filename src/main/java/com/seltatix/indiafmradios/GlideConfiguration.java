package com.seltatix.indiafmradios;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses 4 bytes per pixel, twice RGB_565, and keeps alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
