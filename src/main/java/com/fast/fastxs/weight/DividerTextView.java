package com.fast.fastxs.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The choice dialog's title text.
 */
public class DividerTextView extends TextView {

	public DividerTextView(Context context) {
		super(context);
	}

	public DividerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
