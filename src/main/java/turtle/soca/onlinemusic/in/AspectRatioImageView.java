/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio within the space it is
 * offered. The constructor reads attributes once. They set which dimension is derived from the
 * drawable and, optionally, the id of an ancestor view whose size, scaled by per-axis ratios, caps
 * that space. onMeasure takes the content box from the incoming specs and shrinks it by that
 * ancestor. It then passes EXACTLY specs built from the drawable's proportions to ImageView's own
 * measuring.
 */
package turtle.soca.onlinemusic.in;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private static final int IMAGE_SIZE_ADJUST_WIDTH  = 1;
    private static final int IMAGE_SIZE_ADJUST_HEIGHT = 2;

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Holds -1 when no parentId attribute is set, which turns off the ancestor limit in onMeasure.
     */
    private final int parentId;
    /**
     * Both ratios default to 1.0, and when both stay at 1.0 the ancestor is never looked up, even
     * if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once all reads are done, so every attribute is read
        // before the recycle call below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjustImageSize is a bit set: 1 adjusts width, 2 adjusts height, 3 sets both flags.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustImageSize, 0) & IMAGE_SIZE_ADJUST_WIDTH) == IMAGE_SIZE_ADJUST_WIDTH;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustImageSize, 0) & IMAGE_SIZE_ADJUST_HEIGHT) == IMAGE_SIZE_ADJUST_HEIGHT;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding   = getPaddingTop()  + getPaddingBottom();
        // These hold the content box: the offered size minus padding on each axis, kept as doubles
        // so ratio arithmetic does not truncate early.
        double rootWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double rootHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if ((parentId != -1) && ((widthRatio != 1.0f) || (heightRatio != 1.0f))) {
            ViewParent p = getParent();

            // Walk up the view hierarchy to the ancestor whose size limits this view.
            while (p instanceof View) {
                View     v = (View)p;
                double w;
                double h;

                // The walk stops at the first ancestor with a matching id; if none matches, the
                // loop ends at the first parent that is not a View and the limits stay unchanged.
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();

                    if (lp != null) {
                        // A positive layout width is preferred, while MATCH_PARENT and
                        // WRAP_CONTENT (both negative) fall back to the measured width. For
                        // example, lp.width 600, widthRatio 0.5 and 20 px of padding give w = 280.
                        w = ((lp.width > 0) ? lp.width : v.getMeasuredWidth());
                        w *= widthRatio;
                        w -= horizontalPadding;

                        if (lp.height > 0) {
                            h = (lp.height * heightRatio) - verticalPadding;
                        } else {
                            h = (v.getMeasuredHeight() * heightRatio) - verticalPadding;
                        }

                        // The ancestor can only shrink the available space, never enlarge it, and
                        // a non-positive result is ignored.
                        if ((w > 0) && (rootWidth > w)) {
                            rootWidth = w;
                        }

                        if ((h > 0) && (rootHeight > h)) {
                            rootHeight = h;
                        }
                    }

                    break;
                }

                p = p.getParent();
            }
        }

        Drawable d = this.getDrawable();

        if (d != null) {
            if ((adjustWidth) && (adjustHeight)) {
                double   intrinsicWidth  = d.getIntrinsicWidth();
                double   intrinsicHeight = d.getIntrinsicHeight();

                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // The smaller scale fits both axes. For example, a 300x400 content box and a
                    // 100x200 drawable give scales 3 and 2, so the content becomes 200x400. Adding
                    // 0.5 before the int cast rounds to the nearest pixel, and abs keeps the scale
                    // non-negative when padding exceeds the offered size.
                    double ratio = Math.min(Math.abs(rootWidth / intrinsicWidth),
                                          Math.abs(rootHeight / intrinsicHeight));

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((ratio * intrinsicWidth) + 0.5) + horizontalPadding,
                                                                MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)((ratio * intrinsicHeight) + 0.5) + verticalPadding,
                                                                MeasureSpec.EXACTLY));
                } else {
                    // Drawable reports -1 when it has no intrinsic size, so such drawables get
                    // ImageView's default measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsicWidth  = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    // Width drives height here: the width spec passes through unchanged and height
                    // = rootWidth × intrinsicHeight / intrinsicWidth. For example, 300 px of width
                    // and a 200x100 drawable give 150 px plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec((int)((rootWidth * d.getIntrinsicHeight() / intrinsicWidth) + 0.5) + verticalPadding,
                                                                MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // This mirrors the width case: height passes through and width = rootHeight ×
                    // intrinsicWidth / intrinsicHeight, plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((rootHeight * d.getIntrinsicWidth() / intrinsicHeight) + 0.5) + horizontalPadding,
                                                                MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
