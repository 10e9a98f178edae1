/*
 * Answers whether scrollable views (AbsListView, RecyclerView, ScrollView, WebView and
 * ScrollContainerLayout) are at their top or bottom edge, and scrolls lists, recyclers and scroll
 * views to their end. The bottom checks for list views and linear recyclers first look for the
 * nearest ScrollContainerLayout ancestor. When one exists, the last item's on-screen bottom is
 * compared with the ancestor's, so an item still hidden below the container does not count as
 * reached. A null view gives false from every edge check. The scroll methods post their work so it
 * runs after pending layout.
 */
package com.bririvan.appstore.util;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bririvan.appstore.view.ScrollContainerLayout;

import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;

public class ScrollUtils {
    public static boolean isListAtTop(AbsListView listView) {
        if (listView == null) {
            return false;
        } else {
            // 判断第一个视图
            int padding = 0;
            int childCount = listView.getChildCount();
            // 仅在存在子视图时进行顶相边距判断，否则默认为贴近顶部
            if (childCount > 0) {
                // Takes the first child's offset from the padded top, where 0 means flush. With no
                // children the offset stays 0, so an empty list counts as at top when the first
                // visible position is 0.
                padding = listView.getChildAt(0).getTop() - listView.getPaddingTop();
            }
            return listView.getFirstVisiblePosition() == 0 && padding == 0;
        }
    }

    /**
     * Reads RecyclerView's private mDecorInsets, the offsets added by item decorations, through
     * reflection. Any failure logs and returns 0, which treats the decoration as absent.
     */
    private static int getRectTop(RecyclerView.LayoutParams holder) {
        try {
            // 通过反射读取LayoutParams中的Rect
            Field lp = RecyclerView.LayoutParams.class.getDeclaredField("mDecorInsets");
            lp.setAccessible(true);
            return ((Rect) lp.get(holder)).top;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static ScrollContainerLayout findScrollParent(View view) {
        // Walks up the parent chain and returns the nearest ScrollContainerLayout, or null when
        // none is found before the root.
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof ScrollContainerLayout) {
                return (ScrollContainerLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static boolean isListAtBottom(AbsListView listView) {
        boolean ret = false;
        // Needs a non-null adapter and at least one attached child; otherwise the result is false.
        if (listView != null && listView.getAdapter() != null && listView.getChildCount() > 0) {
            // 判断最后一个视图
            if (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1) {
                // The last attached child is the view for the last visible position.
                View last = listView.getChildAt(listView.getChildCount() - 1);
                ScrollContainerLayout parentView = findScrollParent(listView);
                if (parentView != null) {
                    // 存在可控父层，使用窗体Y坐标进行相对计算
                    int[] pos = new int[2];
                    // Screen coordinates put the item and the container in one frame, whatever
                    // views lie between them.
                    last.getLocationOnScreen(pos);
                    // 底部坐标
                    int viewBottom = pos[1] + last.getMeasuredHeight();
                    // 获取父布局底部坐标
                    parentView.getLocationOnScreen(pos);
                    int parentBottom = pos[1] + parentView.getMeasuredHeight();
                    // Example: an item at screen y 1500 with height 200 and 20 bottom padding
                    // gives 1720. Inside a parent at y 0 with height 1800, the result is true.
                    ret = viewBottom + listView.getPaddingBottom() <= parentBottom;
                } else {
                    // 无父层控制，直接判断列表底部边距
                    // getBottom为最底部坐标，getMeasuredHeight为高度
                    int padding = last.getBottom() - listView.getMeasuredHeight();
                    // A bottom at or above the list's height means the last item shows completely.
                    ret = padding <= 0;
                }
            }
        }
        return ret;
    }

    public static boolean isRecyclerAtTop(RecyclerView view) {
        boolean ret = false;
        if (view != null) {
            RecyclerView.LayoutManager lm = view.getLayoutManager();
            if (lm != null) {
                // An empty adapter counts as at top, as a missing layout manager does.
                if (lm.getItemCount() == 0) {
                    return true;
                }
                if (lm instanceof LinearLayoutManager) {
                    // 判断第一个视图
                    // 查询是否存在子子视图，存在的话，判断是否在子子视图的第一章节
                    int padding = 0;
                    int childCount = view.getChildCount();
                    if (childCount > 0) {
                        View first = view.getChildAt(0);
                        // When the first child is at least as tall as the RecyclerView, its top
                        // offset cannot show the position. The result comes from canScrollVertically(view, -1)
                        // instead, and on releases before ICE_CREAM_SANDWICH also from
                        // getScrollY().
                        if (first != null && first.getMeasuredHeight() >= view.getMeasuredHeight()) {
                            // 高度超出的时候
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                ret = !ViewCompat.canScrollVertically(view, -1) && view.getScrollY() <= 0;
                            } else {
                                ret = !ViewCompat.canScrollVertically(view, -1);
                            }
                            return ret;
                        }
                        first = view.getChildAt(0);
                        RecyclerView.LayoutParams mLayoutParams = (RecyclerView.LayoutParams) first.getLayoutParams();
                        // Subtracts the top margin, the decoration inset and the padding from the
                        // first child's top. A result of 0 means the child sits flush at the
                        // start.
                        padding = first.getTop() - mLayoutParams.topMargin - getRectTop(mLayoutParams) - view.getPaddingTop();
                    }
                    // The test < 1 accepts position 0, and also -1, which is returned when no item
                    // is completely visible.
                    ret = ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition() < 1 && padding == 0;
                } else if (lm instanceof StaggeredGridLayoutManager) {
                    // Staggered判断仅支持瀑布流第一章节
                    int index = ((StaggeredGridLayoutManager) lm).findFirstCompletelyVisibleItemPositions(null)[0];
                    // Only the first span's entry is read. A value of -1 there also counts as top.
                    ret = index < 1;
                }
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 判断是否位于底部
     */
    public static boolean isRecyclerAtBottom(RecyclerView view) {
        boolean ret = false;
        if (view != null) {
            RecyclerView.LayoutManager lm = view.getLayoutManager();
            // Unlike isRecyclerAtTop, an lm.getItemCount() of 0 or a missing layout manager gives false here.
            if (lm != null && lm.getItemCount() != 0) {
                if (lm instanceof LinearLayoutManager) {
                    // 判断最后一个视图
                    View last = view.getChildAt(view.getChildCount() - 1);
                    if (last != null && last.getMeasuredHeight() >= view.getMeasuredHeight()) {
                        // 高度超出的时候
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            ret = !ViewCompat.canScrollVertically(view, 1) && view.getScrollY() >= 0;
                        } else {
                            ret = !ViewCompat.canScrollVertically(view, 1);
                        }
                        return ret;
                    }
                    LinearLayoutManager llm = (LinearLayoutManager) lm;
                    // The last adapter item must be completely visible before the position check
                    // runs.
                    if (llm.findLastCompletelyVisibleItemPosition() == llm.getItemCount() - 1) {
                        // 最后一个视图，且视图高度未超出上级时，判断上级位置
                        ScrollContainerLayout parentView = findScrollParent(view);
                        if (parentView != null) {
                            // 存在可控父层，使用窗体Y坐标进行相对计算
                            last = llm.findViewByPosition(llm.findLastCompletelyVisibleItemPosition());
                            if (last == null) {
                                ret = true;
                            } else {
                                int[] pos = new int[2];
                                last.getLocationOnScreen(pos);
                                // 底部坐标
                                int viewBottom = pos[1] + last.getMeasuredHeight();
                                // 获取父布局底部坐标
                                parentView.getLocationOnScreen(pos);
                                int parentBottom = pos[1] + parentView.getMeasuredHeight();
                                // Unlike isListAtBottom, the recycler's bottom padding is not
                                // added here.
                                ret = viewBottom <= parentBottom;
                            }
                        } else {
                            // Without a ScrollContainerLayout ancestor, the findLastCompletelyVisibleItemPosition() position matching
                            // the last index is enough.
                            ret = true;
                        }
                    }
                } else if (lm instanceof StaggeredGridLayoutManager) {
                    // Staggered底部仅判断最后一章节即可
                    StaggeredGridLayoutManager llm = (StaggeredGridLayoutManager) lm;
                    // Holds one entry per span, each the last completely visible position in that
                    // span.
                    int[] last = llm.findLastCompletelyVisibleItemPositions(null);
                    int itemCount = llm.getItemCount();
                    // At bottom when any entry returned by findLastCompletelyVisibleItemPositions(null) equals the last index.
                    for (int l : last) {
                        if (l == itemCount - 1) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 滚动容器自身及其子内容均位于顶部时返回true
     */
    public static boolean isScrollerAtTop(ScrollContainerLayout scroller) {
        return isViewAtTop(scroller) && scroller.isChildAtTop();
    }

    public static boolean isScrollViewAtBottom(ScrollView scrollView) {
        boolean ret = false;
        // 高度值 Y滚动相对值 + 控件高度值 - 控件顶相边距 - 控件底相边距
        if (scrollView != null) {
            // Only an exact match counts: scrollY 1200 plus height 800 with no padding equals a
            // 2000px child. Any overscroll past that gives false.
            ret = scrollView.getScrollY() + scrollView.getMeasuredHeight()
                    - scrollView.getPaddingTop() - scrollView.getPaddingBottom()
                    == scrollView.getChildAt(0).getMeasuredHeight();
        }
        return ret;
    }

    public static boolean isViewAtTop(View view) {
        // Any nonzero scrollY, including a negative overscroll, counts as not at top.
        return view != null && view.getScrollY() == 0;
    }

    public static boolean isWebViewAtBottom(WebView webView) {
        boolean ret = false;
        if (webView != null) {
            // Content height is scaled by getScale() to compare it with view pixels: 500 at scale
            // 2.0 equals scrollY 400 plus height 600. A fractional scaled height counts within 1px.
            return Math.abs(webView.getContentHeight() * webView.getScale() - (webView.getScrollY() + webView.getMeasuredHeight())) < 1;
        }
        return ret;
    }

    public static void scrollListToBottom(final AbsListView list) {
        if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
            // Posted so the selection happens after pending layout. The count is read again when
            // the runnable runs.
            list.post(new Runnable() {
                @Override
                public void run() {
                    // setSelection jumps without animation, unlike the smooth scroll used for
                    // RecyclerView.
                    list.setSelection(list.getAdapter().getCount() - 1);
                }
            });
        }
    }

    /**
     * 实现底部滚动
     */
    public static void scrollRecyclerToBottom(final RecyclerView recyclerView) {
        if (recyclerView != null && recyclerView.getAdapter() != null
                && recyclerView.getAdapter().getItemCount() > 0) {
            // The last index is computed when the runnable runs, so items added before then are
            // included.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                }
            });
        }
    }

    public static void scrollViewToBottom(final ScrollView scrollView) {
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // fullScroll with FOCUS_DOWN scrolls to the bottom of the child. Posting lets
                    // it run after the child has been laid out.
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }
}
