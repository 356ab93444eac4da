/*
 * A RecyclerView that drops its adapter whenever it leaves the window. Rows are then neither held
 * by an adapter nor by this view after detaching.
 */
package turtle.soca.onlinemusic.in;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This method ensures that detaching the recycler view removes all adapter references to Views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final boolean removeAndRecycleViews = true;
        // Passing true removes and recycles the current child views. Passing null leaves no
        // adapter attached.
        swapAdapter(null, removeAndRecycleViews);
    }
}
