package com.fast.fastxs.weight;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A button that shows a download's state and, while downloading, its progress as a filled bar.
 * States: 1 download, 2 downloading, 3 paused, 4 downloaded, 5 installed, 6 update. A tap reports
 * the action for the current state to the listener; the listener decides the next state.
 */
public class DownloadProgressButton extends TextView {
	private static final int STATE_DOWNLOAD = 1;
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_PAUSE = 3;
	private static final int STATE_FINISH = 4;
	private static final int STATE_INSTALLED = 5;
	private static final int STATE_UPDATE = 6;

	private int state = STATE_DOWNLOAD;
	/**
	 * Percent, 0 to 100.
	 */
	private float progress;
	private DownloadClickListener listener;
	private ValueAnimator progressAnimator;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();
	/**
	 * Fill colour for each state (index = state): download and downloading blue, paused amber,
	 * install green, open grey, update orange.
	 */
	private static final int[] STATE_COLORS = {0xFF3385FF, 0xFF3385FF, 0xFF3385FF, 0xFFB8860B, 0xFF2E9D4F, 0xFF5F6368, 0xFFE8710A};
	private int trackColor = 0xFF4A4A4A;

	public DownloadProgressButton(Context context) {
		this(context, null);
	}

	public DownloadProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					return;
				}
				switch (state) {
					case STATE_DOWNLOAD:
					case STATE_UPDATE:
						listener.clickDownload(DownloadProgressButton.this);
						break;
					case STATE_DOWNLOADING:
						listener.clickPause(DownloadProgressButton.this);
						break;
					case STATE_PAUSE:
						listener.clickResume(DownloadProgressButton.this);
						break;
					case STATE_FINISH:
						listener.clickFinish(DownloadProgressButton.this);
						break;
					case STATE_INSTALLED:
						listener.clickOpenApp(DownloadProgressButton.this);
						break;
				}
			}
		});
		updateText();
	}

	public void setOnDownLoadClickListener(DownloadClickListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	/**
	 * State 1 (download) also clears the progress.
	 */
	public void setState(int state) {
		cancelAnimator();
		this.state = state;
		if (state == STATE_DOWNLOAD) {
			progress = 0;
		}
		updateText();
		invalidate();
	}

	public void resetState() {
		setState(STATE_DOWNLOAD);
	}

	public void reset() {
		resetState();
	}

	/**
	 * With anim, the button fades in to its new state.
	 */
	public void setStateWithAnim(int state, boolean anim) {
		setState(state);
		if (anim) {
			setAlpha(0.3f);
			animate().alpha(1f).setDuration(300).start();
		}
	}

	/**
	 * Like setStateWithAnim, but only when the state differs.
	 */
	public void changeState(int state, boolean anim) {
		if (this.state != state) {
			setStateWithAnim(state, anim);
		}
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * Reaching 100 while downloading turns the button to the downloaded state.
	 */
	public void setProgress(float progress) {
		cancelAnimator();
		applyProgress(progress);
	}

	public void updateProgress(float progress, boolean anim) {
		setProgressWithAnim(progress, anim);
	}

	public void setProgressWithAnim(float progress, boolean anim) {
		if (!anim) {
			setProgress(progress);
			return;
		}
		cancelAnimator();
		progressAnimator = ValueAnimator.ofFloat(this.progress, progress);
		progressAnimator.setDuration(300);
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyProgress((Float) animation.getAnimatedValue());
			}
		});
		progressAnimator.start();
	}

	private void applyProgress(float progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		if (state == STATE_DOWNLOADING && this.progress >= 100) {
			state = STATE_FINISH;
		}
		updateText();
		invalidate();
	}

	private void cancelAnimator() {
		if (progressAnimator != null) {
			progressAnimator.cancel();
			progressAnimator = null;
		}
	}

	private void updateText() {
		switch (state) {
			case STATE_DOWNLOAD:
				setText("Download");
				break;
			case STATE_DOWNLOADING:
				setText((int) progress + "%");
				break;
			case STATE_PAUSE:
				setText("Resume");
				break;
			case STATE_FINISH:
				setText("Install");
				break;
			case STATE_INSTALLED:
				setText("Open");
				break;
			case STATE_UPDATE:
				setText("Update");
				break;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 2f;
		rect.set(0, 0, getWidth(), getHeight());
		paint.setStyle(Paint.Style.FILL);
		if (state == STATE_DOWNLOADING || state == STATE_PAUSE) {
			paint.setColor(trackColor);
			canvas.drawRoundRect(rect, radius, radius, paint);
			canvas.save();
			canvas.clipRect(0, 0, getWidth() * progress / 100f, getHeight());
			paint.setColor(STATE_COLORS[state]);
			canvas.drawRoundRect(rect, radius, radius, paint);
			canvas.restore();
		} else {
			paint.setColor(STATE_COLORS[state]);
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
		super.onDraw(canvas);
	}

	public interface DownloadClickListener {
		void clickDownload(DownloadProgressButton button);

		void clickFinish(DownloadProgressButton button);

		void clickOpenApp(DownloadProgressButton button);

		void clickPause(DownloadProgressButton button);

		void clickResume(DownloadProgressButton button);
	}
}
