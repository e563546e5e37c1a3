package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Images are decoded as ARGB_8888 instead of a lower-precision format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
