package app.ui.choice;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ui.LayoutIds;
import app.ui.ViewIds;
import app.ui.recycler.AdapterCallbacks;
import app.ui.recycler.RecyclerItem;
import app.util.DeviceUtils;

import java.util.ArrayList;

/**
 * The type Choice adapter.
 */
public class ChoiceAdapter extends AdapterCallbacks<ChoiceAdapter.Item> {
    /**
     * The list is handed to the base class; items are read back by position through mList and
     * getItemCount().
     */
    public ChoiceAdapter(ArrayList<Item> list) {
        super(list);
    }

    @Override
    protected void bindViewHolder(ItemViewHolder holder, Item item, int index) {
        if (item instanceof OptionItem) {
            // 0 hides the extra view; any other value shows it, whatever an earlier binding of
            // this holder set.
            holder.getView(ViewIds.optionExtraView).setVisibility((item.getData()).visibility == 0 ? View.GONE : View.VISIBLE);

            // Every branch sets both controls, so neither the checkbox nor the radio button keeps
            // a visibility from an earlier binding of this holder.
            switch ((item.getData()).type) {
                case NO:
                    holder.getView(ViewIds.checkBox).setVisibility(View.GONE);
                    holder.getView(ViewIds.radioButton).setVisibility(View.GONE);
                    break;

                case RADIO: {
                    holder.getView(ViewIds.checkBox).setVisibility(View.GONE);

                    RadioButton radioButton = (RadioButton) holder.getView(ViewIds.radioButton);
                    radioButton.setVisibility(View.VISIBLE);
                    radioButton.setChecked((item.getData()).checked);
                    break;
                }

                case CHECKBOX: {
                    holder.getView(ViewIds.radioButton).setVisibility(View.GONE);

                    CheckBox checkBox = (CheckBox) holder.getView(ViewIds.checkBox);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked((item.getData()).checked);
                    break;
                }
            }

            applyTextStyle((TextView) holder.getView(ViewIds.optionText), item.getData());
        }

        else if (item instanceof HeaderItem) {
            // On this device check, a header row is at least one full screen high and wide.
            if (DeviceUtils.isIosDevice()) {
                holder.itemView.setMinimumHeight(DeviceUtils.getScreenHeight(holder.itemView.getContext()));
                holder.itemView.setMinimumWidth(DeviceUtils.getScreenWidth(holder.itemView.getContext()));
            }
            // An empty header text skips styling entirely, so hint, colour, size and gravity are
            // not applied either.
            if (!TextUtils.isEmpty((item.getData()).text)) {
                applyTextStyle((TextView) holder.getView(ViewIds.headerText), item.getData());
            }
        }
    }

    /**
     * Apply text style.
     *
     * @param textView the text view
     * @param data     the style
     */
    private void applyTextStyle(TextView textView, ItemData data) {
        // Each attribute is applied only when set. Empty strings and zero or negative numbers
        // leave the view's current value.
        if (!TextUtils.isEmpty(data.text)) {
            textView.setText(data.text);
        }

        if (!TextUtils.isEmpty(data.hint)) {
            textView.setHint(data.hint);
        }

        // 0 means unset. An opaque colour such as 0xFFFF0000 is negative as an int and is applied.
        if (data.textColor != 0) {
            textView.setTextColor(data.textColor);
        }

        if (data.textSize > 0) {
            // TextView.setTextSize(float) takes the value in sp.
            textView.setTextSize(data.textSize);
        }

        if (data.gravity > 0) {
            textView.setGravity(data.gravity);
        }
    }


    /**
     * Gets checked inputs.
     *
     * @return the checked inputs
     */
    public ArrayList<Integer> getCheckedPositions() {
        // Indices count every row, headers included, because start is 0. An empty adapter returns
        // null, not an empty list.
        int start = 0;
        int end = getItemCount();
        if (end > 0) {
            Item headerItem = mList.get(0);
            Item footerItem = mList.get(end - 1);
            ArrayList<Integer> inputs = new ArrayList<>(end + start - start);
            for (int i = start; i < end + start; i++) {
                Item item = mList.get(i);
                if ((item.getData()).checked) {
                    inputs.add(i + start);
                }
            }
            return inputs;
        }
        return null;
    }

    /**
     * The type Item adapter style.
     */
    public enum CheckMode {
        /**
         * No item adapter style.
         */
        NO,
        /**
         * Checkbox item adapter style.
         */
        CHECKBOX,
        /**
         * Radio item adapter style.
         */

        RADIO,

    }

    /**
     * The type Item.
     */
    public static class HeaderItem extends Item {
        /**
         * Instantiates a new Item.
         *
         * @param data the style
         */
        public HeaderItem(ItemData data) {
            // The layout is fixed here, so the device check in effect at construction decides it.
            super(data);

            if (DeviceUtils.isIosDevice()) {
                layoutId = LayoutIds.settingsLayoutId;
            }
            else {
                layoutId = LayoutIds.itemLayoutId;
            }
        }
    }

    /**
     * The type Option item.
     */
    public static class OptionItem extends Item {
        /**
         * Instantiates a new Option item.
         */
        protected OptionItem() {
            // Data starts as null. bindViewHolder and getCheckedPositions dereference getData(),
            // so data must be non-null before the item is bound or counted.
            super(null);
        }
    }

    /**
     * The type Data.
     */
    public static class ItemData {
        /**
         * The Checked.
         */
        public boolean checked;

        /**
         * When 0, the option's extra view is hidden.
         */
        public int visibility;

        /**
         * @see CheckMode
         */
        public CheckMode type = CheckMode.NO;

        /**
         * The Text.
         */
        public String text;

        /**
         * The Hint.
         */
        public String hint;

        /**
         * The Gravity.
         *
         * @see Gravity
         */
        public int gravity;

        /**
         * The Text size.
         */
        public int textSize;

        /**
         * The Text color.
         */
        public int textColor;
    }

    /**
     * The type Item.
     */
    public static class Item extends RecyclerItem<ItemData> {
        /**
         * Instantiates a new Item.
         *
         * @param data the data
         */
        public Item(ItemData data) {
            super(data);
        }


    }
}
