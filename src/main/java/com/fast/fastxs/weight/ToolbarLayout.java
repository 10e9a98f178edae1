/*
 * RelativeLayout that arranges views as a toolbar: left views chain rightwards from the left edge,
 * right views chain leftwards from the right edge, and a single middle view is centered, all of
 * them vertically centered. Each added view is recorded in slots and given an id equal to the slot
 * count so far, which later views use as their anchor.
 */
package com.fast.fastxs.weight;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ToolbarLayout extends RelativeLayout {
	private int sideMargin;
	/**
	 * Every view ever added, in order; a replaced middle view stays listed, so ids keep counting
	 * it.
	 */
	private ArrayList<Slot> slots = new ArrayList<Slot>();

	public enum SlotPosition {
		LEFT, MIDDLE, RIGHT
	}

	private static class Slot {
		public SlotPosition position = SlotPosition.LEFT;
		public View view;

		public Slot(View view, SlotPosition position) {
			this.view = view;
			this.position = position;
		}
	}

	private View addSlotView(View view, SlotPosition position) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int rule = RelativeLayout.ALIGN_PARENT_LEFT;
		switch (position) {
			case LEFT:
				rule = RelativeLayout.ALIGN_PARENT_LEFT;
				break;
			case RIGHT:
				rule = RelativeLayout.ALIGN_PARENT_RIGHT;
				break;
			case MIDDLE:
				rule = RelativeLayout.CENTER_IN_PARENT;
				break;
		}

		// The last view added at the same position becomes the anchor, so the new view goes next
		// to the most recent one.
		View anchorView = null;
		for (Slot s : this.slots) {
			if (s.position == position) {
				anchorView = s.view;
			}
		}

		// A second middle view replaces the first instead of stacking beside it.
		if (position == SlotPosition.MIDDLE && anchorView != null) {
			removeView(anchorView);
			anchorView = null;
		}

		if (anchorView == null) {
			params.addRule(rule);
		} else {
			switch (position) {
				case LEFT:
					params.leftMargin = this.sideMargin;
					params.addRule(RelativeLayout.RIGHT_OF, anchorView.getId());
					break;
				case MIDDLE:
					break;
				case RIGHT:
					params.rightMargin = this.sideMargin;
					params.addRule(RelativeLayout.LEFT_OF, anchorView.getId());
					break;
			}
		}
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(view, params);
		this.slots.add(new Slot(view, position));
		// Ids run 1, 2, 3 in add order: left views A then B get ids 1 and 2, with B placed
		// RIGHT_OF 1. Those rules are resolved at layout time, after this id is set.
		view.setId(this.slots.size());
		return view;
	}

	public View addMiddleView(View view) {
		return addSlotView(view, SlotPosition.MIDDLE);
	}

	public TextView createTextView(final String txt, int color, float size) {
		TextView titleText = new TextView(getContext());
		// -1 keeps the TextView's default color; -1 is also Color.WHITE, so passing white leaves
		// the default as well.
		if (color != -1) {
			titleText.setTextColor(color);
		}
		// TextView.setTextSize(float) takes the size in sp.
		titleText.setTextSize(size);
		titleText.setSingleLine();
		titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// The marquee only scrolls while the view is single-line and selected; the view returned
		// here is not yet added to the layout.
		titleText.setSelected(true);
		titleText.setFocusable(true);
		titleText.setFocusableInTouchMode(true);
		titleText.setText(txt);
		return titleText;
	}

	public ToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
