package com.bririvan.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.util.ScrollUtils;

/**
 * A container whose first child is a scrolling list or view; ScrollUtils measures against it.
 */
public class ScrollContainerLayout extends FrameLayout {

    public ScrollContainerLayout(Context context) {
        super(context);
    }

    public ScrollContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the first child shows its top, or when there is no child.
     */
    public boolean isChildAtTop() {
        View child = getChildAt(0);
        if (child instanceof RecyclerView) {
            return ScrollUtils.isRecyclerAtTop((RecyclerView) child);
        } else if (child instanceof AbsListView) {
            return ScrollUtils.isListAtTop((AbsListView) child);
        }
        return child == null || ScrollUtils.isViewAtTop(child);
    }
}
