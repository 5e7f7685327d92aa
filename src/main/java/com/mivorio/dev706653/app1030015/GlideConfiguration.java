/*
 * Glide module that changes only the default decode format and adds no components of its own.
 */
package com.mivorio.dev706653.app1030015;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    public GlideConfiguration() {
    }

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Force Glide to use 32-bit colors (i.e., 'ARGB_8888' not 'RGB_565').
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default set of loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
