/*
 * Base RecyclerView adapter over a list of RecyclerItems. Each item's getLayoutId() is both its
 * view type and the layout inflated for it, so items sharing a layout share recycled rows. On each
 * bind it wires the optional row click, long-click and child-view click listeners, which read the
 * holder's current adapter position when clicked, then calls the subclass's bindViewHolder.
 * ItemViewHolder caches child views by id.
 */
package app.ui.recycler;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A RecyclerView adapter over RecyclerItems. Each item's layoutId is its view type, and rows are
 * inflated from it. Listeners report the row's current adapter position.
 */
public abstract class AdapterCallbacks<T extends RecyclerItem> extends RecyclerView.Adapter<AdapterCallbacks.ItemViewHolder> {
    /**
     * Not copied; the caller must notify the adapter after changing it, as RecyclerView requires.
     */
    protected List<T> mList;
    /**
     * Null until the first row is created; taken from the RecyclerView.
     */
    protected Context context;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Maps a child view id to its click listener, filled by addChildItemClickListener.
     */
    private SparseArray<OnChildItemClickListener> mChildListeners = new SparseArray<>();

    public AdapterCallbacks(List<T> list) {
        this.mList = list;
    }

    public List<T> getList() {
        return mList;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, so onCreateViewHolder can inflate from
        // viewType alone.
        return mList.get(position).getLayoutId();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Refreshed from the parent on every row creation, so subclasses can use it in
        // bindViewHolder.
        context = parent.getContext();
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies layout params.
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Listeners are wired on every bind, so those set after the rows were created still apply.
     * The subclass binds afterwards and may replace them on its own views.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than bind time, so later inserts and removals
                    // don't shift the reported position. NO_POSITION, which is returned during a
                    // pending layout or after removal, is ignored.
                    int pos = holder.getAdapterPosition();
                    // The field is read again here, so clearing the listener after binding stops
                    // clicks.
                    if (pos != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(pos, v);
                    }
                }
            });
        }
        if (mOnItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && mOnItemLongClickListener != null) {
                        mOnItemLongClickListener.onLongItemClick(pos, v);
                        // Returning true consumes the long press, so no click follows; false lets
                        // the press through.
                        return true;
                    }
                    return false;
                }
            });
        }
        // Each registered id is looked up in this row, and rows whose layout lacks that id are
        // skipped.
        for (int i = 0; i < mChildListeners.size(); i++) {
            final OnChildItemClickListener listener = mChildListeners.valueAt(i);
            View child = holder.findView(mChildListeners.keyAt(i));
            if (child != null) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onItemClick(pos, v);
                        }
                    }
                });
            }
        }
        bindViewHolder(holder, mList.get(position), position);
    }

    /**
     * Subclass hook that fills the row's views for this item.
     */
    protected abstract void bindViewHolder(ItemViewHolder holder, T item, int position);

    public void setOnItemClickListener(OnItemClickListener listener) {
        // Rows bound while this was null get no click handler until they are bound again.
        this.mOnItemClickListener = listener;
    }

    public void setOnLongItemClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    /**
     * One listener per view id; a later one for the same id replaces the earlier.
     */
    public void addChildItemClickListener(int viewId, OnChildItemClickListener listener) {
        mChildListeners.put(viewId, listener);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    public interface OnItemLongClickListener {
        void onLongItemClick(int position, View view);
    }

    public interface OnChildItemClickListener {
        void onItemClick(int position, View view);
    }

    /**
     * Holder with a per-row cache of child views found by id.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private SparseArray<View> views = new SparseArray<>();

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Finds a view in the row, caching it by id. Returns null when the row has no such view.
         */
        public View findView(int id) {
            // A stored null reads as a miss, so an id absent from the row is searched again on
            // every call.
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }

        public View getView(int id) {
            return findView(id);
        }

        public ImageView getImageView(int id) {
            // Returns null for a missing view, and throws ClassCastException when the view is not
            // an ImageView.
            return (ImageView) findView(id);
        }

        /**
         * Throws NullPointerException when the row has no view with this id, and
         * ClassCastException when the view is not a TextView.
         */
        public void setText(int id, CharSequence text) {
            ((TextView) findView(id)).setText(text);
        }
    }
}
