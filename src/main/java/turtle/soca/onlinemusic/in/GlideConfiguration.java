package turtle.soca.onlinemusic.in;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * Requests 32-bit ARGB_8888 decoding, trading memory for full colour and alpha.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
