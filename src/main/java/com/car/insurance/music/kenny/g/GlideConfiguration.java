package com.car.insurance.music.kenny.g;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Request 32-bit ARGB_8888 bitmaps whenever Glide decodes images.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
