package com.mivorio.dev706653.app1030015;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    public GlideConfiguration() {
    }

    /**
     * Only the decode format is set here; other builder settings are left untouched.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Force Glide to use 32-bit colors (i.e., 'ARGB_8888' not 'RGB_565').
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
