package app.ui.recycler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Same spacing rules as ListSpacingDecoration. The divider fills the vertical gap between
 * consecutive visible children.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private int horizontalSpacing; // Spacing for left and right
    private int verticalSpacing;   // Spacing for top and bottom
    private int bottomSpacing;
    private int firstTopSpacing;
    private Paint dividerPaint;

    /**
     * Constructor to define spacing for left, right, top and bottom.
     *
     * @param horizontalSpacing Spacing for left and right of the items.
     * @param verticalSpacing   Spacing for top and bottom of the items.
     * @param dividerColor      Color for item divider.
     * */
    public ListDividerDecoration(int horizontalSpacing, int verticalSpacing, int dividerColor) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        // firstTopSpacing stays 0 here, so the first item has no top gap and the last gets
        // verticalSpacing below it.
        this.bottomSpacing = verticalSpacing;

        // A color of -1 leaves the paint null and disables drawing. As an ARGB int, that value is
        // also opaque white.
        if(dividerColor != -1) {
            dividerPaint = new Paint();
            dividerPaint.setAntiAlias(true);
            dividerPaint.setColor(dividerColor);
        }
    }


    /**
     * Constructor to define spacing for left, right, top and bottom.
     *
     * @param horizontalSpacing Spacing for left and right of the items.
     * @param verticalSpacing   Spacing for top and bottom of the items.
     * @param bottomSpacing Spacing for bottom of the item
     * @param firstTopSpacing Spacing for the first top item
     * @param dividerColor      Color for item divider.
     * */
    public ListDividerDecoration(int horizontalSpacing, int verticalSpacing,int bottomSpacing, int firstTopSpacing  , int dividerColor) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.bottomSpacing = bottomSpacing;
        this.firstTopSpacing = firstTopSpacing;

        if(dividerColor != -1) {
            dividerPaint = new Paint();
            dividerPaint.setAntiAlias(true);
            dividerPaint.setColor(dividerColor);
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

                // Example with verticalSpacing 8, firstTopSpacing 0 and bottomSpacing 8: the tops
                // are 0, 8, 8, and the last item has a bottom of 8.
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
                // Only the first item has no left gap. Right is never set above 0, so the gap
                // between items comes from left.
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

        if (dividerPaint == null) return;

        int childCount = parent.getChildCount();
        // Skips the first visible child so no divider appears above it. Indices are visible
        // children, not adapter positions.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // For example, a child top of 200 with verticalSpacing 8 paints y from 192 to 200,
            // across the parent's width inside its padding.
            float dividerTop = child.getTop() - verticalSpacing;
            c.drawRect(parent.getPaddingLeft(), dividerTop, parent.getWidth() - parent.getPaddingRight(), child.getTop(), dividerPaint);
        }
    }
}
