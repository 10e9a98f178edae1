package app.ui.recycler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds spacing around items of a LinearLayoutManager list and, when given a color, paints the
 * vertical gaps between visible items.
 */
public class ListSpacingDecoration extends RecyclerView.ItemDecoration {

    private int horizontalSpacing; // Spacing for left and right
    private int verticalSpacing;   // Spacing for top and bottom
    private int bottomSpacing;
    private int firstTopSpacing;
    private Paint mDividerPaint;

    /**
     * Constructor to define spacing for left, right, top and bottom.
     *
     * @param horizontalSpacing Spacing for left and right of the items.
     * @param verticalSpacing   Spacing for top and bottom of the items.
     * @param topSpacing        Spacing for the top of the first item and the bottom of the last item.
     * @param dividerColor      Color for item divider, or -1 for none.
     */
    public ListSpacingDecoration(int horizontalSpacing, int verticalSpacing, int topSpacing , int dividerColor) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;

        // The single value is used both above the first item and below the last one.
        this.bottomSpacing = topSpacing;
        this.firstTopSpacing = topSpacing;

        // -1 means "no divider": the paint stays null and onDraw draws nothing. As an ARGB int, -1
        // is also opaque white, so white cannot be chosen.
        if(dividerColor != -1) {
            mDividerPaint = new Paint();
            mDividerPaint.setAntiAlias(true);
            mDividerPaint.setColor(dividerColor);
        }
    }

    public ListSpacingDecoration(int horizontalSpacing, int verticalSpacing, int bottomSpacing, int firstTopSpacing , int dividerColor) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;

        this.bottomSpacing = bottomSpacing;
        this.firstTopSpacing = firstTopSpacing;

        if(dividerColor != -1) {
            mDividerPaint = new Paint();
            mDividerPaint.setAntiAlias(true);
            mDividerPaint.setColor(dividerColor);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Other layout managers get no offsets.
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

            if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
                // Padding for vertical lists
                if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1)
                    outRect.bottom = bottomSpacing;

                // Example with verticalSpacing 8 and topSpacing 16 over three items: the tops are
                // 16, 8, 8, and only the last item gets a bottom of 16.
                if (parent.getChildAdapterPosition(view) == 0)
                    outRect.top = firstTopSpacing;

                else
                    outRect.top = verticalSpacing;


                // Add spacing to the left and right of each item
                outRect.left = horizontalSpacing;
                outRect.right = horizontalSpacing;
            } else {
                // Padding for horizontal lists
                outRect.top = verticalSpacing;
                // Every item except the first gets a left gap. Right is never set above 0, so the
                // space between items comes from the left gap alone.
                outRect.left = horizontalSpacing;
                outRect.bottom = bottomSpacing;

                // No outer spacing at the ends of the list
                if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1)
                    outRect.right = 0;

                if (parent.getChildAdapterPosition(view) == 0)
                    outRect.left = 0;
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (mDividerPaint == null) return;

        int childCount = parent.getChildCount();
        // Starts at 1 so no divider is drawn above the first visible child. The index counts
        // visible children, not adapter positions.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // The divider fills the gap above the child. For example, a top of 120 with
            // verticalSpacing 8 paints y from 112 to 120.
            float dividerTop = child.getTop() - verticalSpacing;
            c.drawRect(parent.getPaddingLeft(), dividerTop, parent.getWidth() - parent.getPaddingRight(), child.getTop(), mDividerPaint);
        }
    }
}
