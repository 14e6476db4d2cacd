package com.zenvinia.quranpage30;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// decodes images as ARGB_8888
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Four bytes per pixel: a 100x100 image takes 40,000 bytes of bitmap memory.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
