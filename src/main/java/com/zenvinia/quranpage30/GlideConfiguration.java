/*
 * A Glide module that only sets the builder's preferred decode format. registerComponents adds
 * nothing, so Glide keeps its default components.
 */
package com.zenvinia.quranpage30;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// decodes images as ARGB_8888
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefers full-colour bitmaps with alpha over lower-memory formats.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
