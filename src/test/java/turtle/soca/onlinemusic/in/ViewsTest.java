/*
 * Measures AspectRatioImageView under each adjustImageSize setting and widthRatio, with a fixed
 * image, space and ancestor. Also checks the decode format Glide is set to.
 */
package turtle.soca.onlinemusic.in;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Measures a 100x200 image in a 300x400 space; the ancestor named by parentId is 600 wide.
     */
    private int[] measure(String adjust, String widthRatio) {
        // parentId names the id given to the FrameLayout below, which makes that 600-wide parent
        // the ancestor widthRatio is applied to.
        AttributeSetBuilder builder = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.widthRatio, widthRatio)
            .addAttribute(R.attr.parentId, "@+id/toolbar");
        // A null adjust leaves the attribute out altogether, rather than setting it empty.
        AttributeSet attrs = ((adjust == null) ? builder : builder.addAttribute(R.attr.adjustImageSize, adjust)).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ShapeDrawable drawable = new ShapeDrawable();

        parent.setId(R.id.toolbar);
        parent.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
        parent.addView(view);
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        // Both specs are EXACTLY, so any other measured size comes from the view's own flags.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void aspectRatioImageViewSizesItselfByItsFlags() {
        // The image is 1:2. With width|height it fits inside 300x400: the height of 400 sets the
        // width to 200. With width only, the width stays 300 and the height grows to 600. With
        // height only, 400 gives 200. With no flag, the exact 300x400 stands.
        assertEquals("[200, 400]", java.util.Arrays.toString(measure("width|height", "1.0")));
        assertEquals("[300, 600]", java.util.Arrays.toString(measure("width", "1.0")));
        assertEquals("[200, 400]", java.util.Arrays.toString(measure("height", "1.0")));
        assertEquals("[300, 400]", java.util.Arrays.toString(measure(null, "1.0")));
        // The ancestor caps the width at 600 x 0.25 = 150.
        assertEquals("[150, 300]", java.util.Arrays.toString(measure("width|height", "0.25")));
    }

    @Test
    public void glideDecodesArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // The method is called by name through ReflectionHelpers, so if Glide renames it the test
        // fails at run time, not at compile time.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
