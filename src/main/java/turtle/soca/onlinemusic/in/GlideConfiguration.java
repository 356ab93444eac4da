/*
 * A Glide module that makes image decoding prefer 32-bit ARGB_8888 bitmaps and adds no components
 * of its own.
 */
package turtle.soca.onlinemusic.in;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only its built-in loaders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
