package com.bririvan.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.appstore.util.ScrollUtils;

/**
 * Wraps a list. When the user scrolls its RecyclerView to the end, the holder's loading view is
 * shown at the bottom and the delegate asked to load more; this happens once until finishRefresh().
 */
public class RefreshLayout extends FrameLayout {
    private RefreshViewHolder mRefreshViewHolder;
    private RefreshDelegate mDelegate;
    private View mLoadMoreFooterView;
    private RecyclerView mRecyclerView;
    private boolean mPullDownRefreshEnable = true;
    private boolean mIsLoadingMore;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // A drag that ends at the bottom counts even when the list cannot scroll any further.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && ScrollUtils.isRecyclerAtBottom(recyclerView)) {
                beginLoadingMore();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only scrolling down counts; layout passes report 0.
            if (dy > 0 && ScrollUtils.isRecyclerAtBottom(recyclerView)) {
                beginLoadingMore();
            }
        }
    };

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first RecyclerView added, directly or inside an added view, is the one watched.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (mRecyclerView == null) {
            mRecyclerView = findRecyclerView(child);
            if (mRecyclerView != null) {
                mRecyclerView.addOnScrollListener(mScrollListener);
            }
        }
    }

    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setRefreshViewHolder(RefreshViewHolder refreshViewHolder) {
        if (mLoadMoreFooterView != null) {
            removeView(mLoadMoreFooterView);
        }
        mRefreshViewHolder = refreshViewHolder;
        mLoadMoreFooterView = refreshViewHolder == null ? null : refreshViewHolder.getLoadMoreFooterView();
        if (mLoadMoreFooterView != null) {
            mLoadMoreFooterView.setVisibility(View.GONE);
            addView(mLoadMoreFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void setDelegate(RefreshDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Only the flag is kept: the one caller turns pull-down refresh off, and this layout offers
     * load-more alone.
     */
    public void setPullDownRefreshEnable(boolean pullDownRefreshEnable) {
        mPullDownRefreshEnable = pullDownRefreshEnable;
    }

    /**
     * A delegate that returns false has nothing to load, and the loading view is hidden again.
     */
    private void beginLoadingMore() {
        if (mIsLoadingMore || mDelegate == null || (mRefreshViewHolder != null && !mRefreshViewHolder.isLoadingMoreEnabled())) {
            return;
        }
        mIsLoadingMore = true;
        if (mLoadMoreFooterView != null) {
            mLoadMoreFooterView.setVisibility(View.VISIBLE);
            mLoadMoreFooterView.bringToFront();
            mRefreshViewHolder.changeToLoadingMore();
        }
        if (!mDelegate.onBGARefreshLayoutBeginLoadingMore(this)) {
            finishRefresh();
        }
    }

    /**
     * Ends a load-more; the next one can then start.
     */
    public void finishRefresh() {
        if (mIsLoadingMore) {
            mIsLoadingMore = false;
            if (mLoadMoreFooterView != null) {
                mRefreshViewHolder.onEndLoadingMore();
                mLoadMoreFooterView.setVisibility(View.GONE);
            }
        }
    }

    public interface RefreshDelegate {
        /**
         * The user pulled the list down to refresh it.
         */
        void onBGARefreshLayoutBeginRefreshing(RefreshLayout refreshLayout);

        /**
         * The list reached its end. Returns false when there is nothing more to load.
         */
        boolean onBGARefreshLayoutBeginLoadingMore(RefreshLayout refreshLayout);
    }
}
