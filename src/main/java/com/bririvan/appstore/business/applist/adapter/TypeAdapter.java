/*
 * Shows category rows by their categoryName, with the row at selectIndex showing its selection
 * marker. setSelect moves the marker and rebinds every row.
 */
package com.bririvan.appstore.business.applist.adapter;

import android.content.Context;
import android.view.View;

import com.bririvan.appstore.R;

import app.ui.recycler.AdapterCallbacks;
import app.ui.recycler.RecyclerItem;

import java.util.ArrayList;
import java.util.HashMap;

public class TypeAdapter extends AdapterCallbacks<TypeAdapter.TypeItem> {

    /**
     * The first row is selected at start. An index outside the list range shows no marker on any
     * row.
     */
    public int selectIndex = 0;

    public TypeAdapter(ArrayList<TypeItem> mList, Context context) {
        super(mList);
    }

    public void setSelect(int position){
        this.selectIndex = position;
        notifyDataSetChanged();
    }

    @Override
    protected void bindViewHolder(ItemViewHolder holder, TypeItem baseBean, int position) {
        holder.setText(R.id.title, baseBean.getData().get("categoryName"));
        // INVISIBLE keeps the marker's space, so rows don't shift when the selection moves.
        holder.getView(R.id.select).setVisibility(selectIndex == position ? View.VISIBLE : View.INVISIBLE);
    }

    public static class TypeItem extends RecyclerItem<HashMap<String, String>> {

        public TypeItem(HashMap<String, String> value) {
            super(value);
            this.layoutId = R.layout.type_item_layout;
        }
    }

}
