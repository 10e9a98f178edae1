/*
 * Shows a list of choices in a themed dialog, configured through the public fields of a Builder
 * that is read only when onCreate runs. onCreate sizes and places the window, fills in the
 * optional title, button bar, background and animation, and then calls bindAdapter. bindAdapter
 * attaches click listeners that match config.checkMode: they flip or move each OptionItem's
 * checked flag and redraw rows. Results reach ChoiceListener.onSelected as the adapter's checked
 * positions, with -1 as the position when the user cancels.
 */
package app.ui.choice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fast.fastxs.weight.DividerTextView;

import app.ui.StringIds;
import app.ui.ViewIds;
import app.ui.recycler.AdapterCallbacks;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ChoiceDialog extends Dialog {
  private ViewGroup dialogContent;
  protected Context context;
  private Window window;
  protected Builder config;
  private RecyclerView recyclerView;

  public static class Builder {
    /**
     * Unless setGravity changes it, the dialog sits at the bottom of the window.
     */
    public int gravity = Gravity.BOTTOM;
    public Drawable background;
    public int width;
    public int height;
    /**
     * -1 means unset; onCreate then leaves the theme's dim amount in place.
     */
    public float dimAmount = -1;
    public String title;
    public DialogInterface.OnDismissListener dismissListener;
    public DialogInterface.OnShowListener showListener;
    public boolean cancelable = true;
    public int animation;
    public boolean showButtons = false;

    public AdapterCallbacks adapter;
    public ChoiceAdapter.CheckMode checkMode;
    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;
    public ChoiceListener listener;

    /**
     * Replaces any adapter set earlier with a ChoiceAdapter that holds a single HeaderItem showing
     * the text.
     */
    public Builder setMessage(String string) {
      ArrayList<ChoiceAdapter.Item> list  = new ArrayList<ChoiceAdapter.Item>(0);
      ChoiceAdapter.ItemData data = new ChoiceAdapter.ItemData();
      data.text = string;
      list.add(new ChoiceAdapter.HeaderItem(data));
      this.setAdapter(new ChoiceAdapter(list));
      return this;
    }

    /**
     * The Builder is passed by reference, so field changes made after build and before the dialog
     * is first shown still take effect in onCreate.
     */
    public ChoiceDialog build(Context context) {
      return new ChoiceDialog(context, this, StringIds.dialogTheme);
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable= cancelable;
      return this;
    }

    public Builder setAdapter(AdapterCallbacks adapter) {
      this.adapter = adapter;
      return this;
    }

    public Builder setGravity(int gravity) {
      this.gravity = gravity;
      return this;
    }
  }

  public ChoiceDialog(Context context, Builder config, int themeId) {
    super(context, themeId);

    this.context = context;
    this.config = config;
  }

  private void bindAdapter(final AdapterCallbacks adapter) {
    final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    // The adapter is attached before the null check, so a null adapter still clears the list, and
    // none of the listeners below are added.
    recyclerView.setAdapter(adapter);

    if (adapter == null) {
      return;
    }

    final List<ChoiceAdapter.Item> items = adapter.getList();
    int start = 0;

    if (adapter instanceof ChoiceAdapter) {
      if (items.size() > 0) {
        ChoiceAdapter.Item headerItem = items.get(0);
      }
    }
    // Dismisses first and then reports -1 with the adapter's checked positions, so the listener
    // runs after the dialog is closed.
    adapter.addChildItemClickListener(ViewIds.cancelButton, new AdapterCallbacks.OnChildItemClickListener() {
      @Override
      public void onItemClick(int index, View view) {
        ChoiceDialog.this.dismiss();
        if (config.listener != null && config.adapter instanceof ChoiceAdapter) {
          config.listener.onSelected(((ChoiceAdapter) config.adapter).getCheckedPositions(), -1, null, ChoiceDialog.this);
        }
      }
    });

    adapter.addChildItemClickListener(ViewIds.confirmButton, new AdapterCallbacks.OnChildItemClickListener() {
      @Override
      public void onItemClick(int index, View view) {
        if(config.listener != null && adapter instanceof ChoiceAdapter) {
          // Looks up the clicked item to pass its text as the tag; unlike cancel, confirm leaves
          // the dialog open.
          final ChoiceAdapter.Item item = items.get(index - start);
          config.listener.onSelected(((ChoiceAdapter) adapter).getCheckedPositions(), index - start, item.getData().text, ChoiceDialog.this);
        }
      }
    });

    // A null checkMode adds no row click listener, so tapping a row changes nothing.
    if (config.checkMode != null) {
      switch (config.checkMode) {
        case NO: {
          adapter.setOnItemClickListener(new AdapterCallbacks.OnItemClickListener() {
            @Override
            public void onItemClick(int index, View view) {
              if (config.listener != null) {
                ChoiceAdapter.Item item = items.get(index);
                if (adapter instanceof ChoiceAdapter) {
                  config.listener.onSelected(((ChoiceAdapter) adapter).getCheckedPositions(), index - 0, null, ChoiceDialog.this);
                }
              }
            }
          });
          break;
        }
        // Checkbox mode toggles only OptionItems; header rows ignore clicks.
        case CHECKBOX: {
          adapter.addChildItemClickListener(ViewIds.checkBox, new AdapterCallbacks.OnChildItemClickListener() {
            @Override
            public void onItemClick(int index, View view) {
              if (items.get(index) instanceof ChoiceAdapter.OptionItem) {
                (((ChoiceAdapter.OptionItem) items.get(index)).getData()).checked = !((ChoiceAdapter.OptionItem) items.get(index)).getData().checked;
              }
            }
          });

          adapter.setOnItemClickListener(new AdapterCallbacks.OnItemClickListener() {
            @Override
            public void onItemClick(int index, View view) {
              if (items.get(index) instanceof ChoiceAdapter.OptionItem) {
                (((ChoiceAdapter.OptionItem) items.get(index)).getData()).checked = !((ChoiceAdapter.OptionItem) items.get(index)).getData().checked;
              }
              // Redraws just the tapped row, so its CheckBox shows the new flag through
              // ChoiceAdapter.bindViewHolder.
              adapter.notifyItemChanged(index);
            }
          });
          break;
        }

        case RADIO: {
          final AdapterCallbacks.OnItemClickListener radioListener = new AdapterCallbacks.OnItemClickListener() {
            @Override
            public void onItemClick(int index, View view) {
              if (index < 0) {
                return;
              }

              // Single choice: the tapped OptionItem becomes checked and every other OptionItem
              // becomes unchecked; for example, tapping index 2 clears a check that was at index
              // 1.
              for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof ChoiceAdapter.OptionItem) {
                  (((ChoiceAdapter.OptionItem) items.get(i)).getData()).checked = index == i;
                }
              }

              // Every row redraws, because clearing the old choice can change any row, not only
              // the tapped one.
              adapter.notifyDataSetChanged();
            }
          };
          adapter.addChildItemClickListener(ViewIds.radioButton, new AdapterCallbacks.OnChildItemClickListener() {
            @Override
            public void onItemClick(int index, View view) {
              radioListener.onItemClick(index, view);
            }
          });

          // Tapping a row and tapping its radio button share one handler, so both give the same
          // result.
          adapter.setOnItemClickListener(radioListener);
          break;
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(app.ui.LayoutIds.mainLayoutId);
    dialogContent = findViewById(ViewIds.dialogContent);
    recyclerView = findViewById(ViewIds.recyclerView);

    DeviceUtils.adjustScreenScale(getContext(), getWindow().getDecorView());

    window = getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();

    // A width of 0 means unset and fills the parent; any other value is used as given.
    if (config.width == 0) {
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    }
    else {
      lp.width = config.width;
    }

    // A height of 0 means unset and wraps the content.
    if (config.height == 0) {
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
    else {
      lp.height = config.height;
    }
    window.setGravity(config.gravity);

    if (config.dimAmount != -1) {
      window.setDimAmount(config.dimAmount);
    }

    // The flag covers both the back key and outside touches.
    setCancelable(config.cancelable);
    setCanceledOnTouchOutside(config.cancelable);
    dialogContent.setPadding(config.paddingLeft, config.paddingTop, config.paddingRight, config.paddingBottom);
    // The attributes are applied only after width and height are set on lp, so those sizes take
    // effect here.
    window.setAttributes(lp);

    if (config.title != null) {
      DividerTextView titleTextView = dialogContent.findViewById(ViewIds.title);
      titleTextView.setText(config.title);
      titleTextView.setVisibility(View.VISIBLE);
    }

    // The button bar is shown only when buttons are requested and a listener exists, so the click
    // handlers below can call the listener without a null check.
    if (config.showButtons && config.listener != null) {
      dialogContent.findViewById(ViewIds.buttonBar).setVisibility(View.VISIBLE);

      dialogContent.findViewById(ViewIds.confirmButton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (config.adapter instanceof ChoiceAdapter) {
            // The confirm button reports position 1 with the checked positions and keeps the
            // dialog open.
            config.listener.onSelected(((ChoiceAdapter) config.adapter).getCheckedPositions(), 1, null, ChoiceDialog.this);
          }
        }
      });

      dialogContent.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Cancel dismisses first and then reports -1.
          ChoiceDialog.this.dismiss();
          if (config.adapter instanceof ChoiceAdapter) {
            config.listener.onSelected(((ChoiceAdapter) config.adapter).getCheckedPositions(), -1, null, ChoiceDialog.this);
          }
        }
      });
    }

    // Binding happens after the button handlers are set and needs recyclerView, which was found at
    // the start of onCreate.
    bindAdapter(config.adapter);

    if (config.background != null) {
      dialogContent.setBackgroundDrawable(config.background);
    }

    setOnDismissListener(config.dismissListener);
    setOnShowListener(config.showListener);

    // 0 means unset and keeps the theme's window animation.
    if (config.animation != 0) {
      window.setWindowAnimations(config.animation);
    }
  }

  /**
   * The interface Choice listener.
   */
  public interface ChoiceListener {
    /**
     * On selected.
     *
     * @param selectedPositions the selected positions
     * @param position the position
     * @param tag the tag
     * @param dialog the dialog
     */
    public void onSelected(ArrayList<Integer> selectedPositions, int position, String tag, ChoiceDialog dialog);
  }

  /**
   * The type Item list mode style.
   */
  public enum ListMode {
    /**
     * No item list mode style.
     */
    NO,
    /**
     * Horizontal item list mode style.
     */
    HORIZONTAL,
    /**
     * Vertical item list mode style.
     */
    VERTICAL,
    /**
     * Single item list mode style.
     */
    SINGLE,
  }

}
