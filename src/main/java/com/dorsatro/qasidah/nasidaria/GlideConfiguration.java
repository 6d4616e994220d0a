package com.dorsatro.qasidah.nasidaria;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets Glide's preferred decode format to ARGB_8888.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 keeps alpha and full color at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
