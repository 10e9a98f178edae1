/*
 * Pairs one data value with a layout resource id for a list row. The one-argument constructor
 * leaves layoutId at 0; both fields can be changed later through the setters.
 */
package app.ui.recycler;

public class RecyclerItem<T> {
    private T data;
    protected int layoutId;


    public RecyclerItem(T data) {
        this.data = data;
    }

    public RecyclerItem(int layoutId, T data) {
        this.layoutId = layoutId;
        this.data = data;
    }

    public T getData() {
        return data;
    }


    public int getLayoutId() {
        return layoutId;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
