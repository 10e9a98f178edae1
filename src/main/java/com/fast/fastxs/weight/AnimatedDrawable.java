/*
 * Base Drawable whose frames come from ValueAnimator objects that a subclass builds in
 * createAnimators and paints in drawShape, using one shared white, filled, anti-aliased Paint. The
 * animators are created on the first start() and kept. Listeners registered through
 * putUpdateListener are attached on each start() and all listeners are stripped by stop(), so a
 * listener has to be registered before the start it should take part in. Bounds given to the
 * drawable are copied for subclasses to read.
 */
package com.fast.fastxs.weight;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 由一组ValueAnimator驱动的Drawable基类
 */
public abstract class AnimatedDrawable extends Drawable implements Animatable {
	/**
	 * Shared empty default for bounds until onBoundsChange runs; setBoundsValues assigns a new
	 * Rect instead of writing into the current one, so this instance is left as it is.
	 */
	private static final Rect EMPTY_BOUNDS = new Rect();
	protected Rect bounds;

	private Paint paint;
	private boolean initialized;
	private int alpha;

	public abstract ArrayList<ValueAnimator> createAnimators();

	private ArrayList<ValueAnimator> animators;
	/**
	 * Listeners keyed by the animator they belong to; because stopAnimators calls
	 * removeAllUpdateListeners, this map is what puts them back on the next start.
	 */
	private HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener> updateListeners;

	public abstract void drawShape(Canvas canvas, Paint paint);

	public AnimatedDrawable() {
		this.updateListeners = new HashMap<>();
		this.alpha = 255;
		this.bounds = EMPTY_BOUNDS;
		this.paint = new Paint();

		this.paint.setColor(Color.WHITE);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setAntiAlias(true);
	}

	/**
	 * createAnimators is called at most once; a null result still marks the drawable initialized,
	 * so later start() calls return early without asking again.
	 */
	private void ensureAnimators() {
		if (!this.initialized) {
			this.animators = this.createAnimators();
			this.initialized = true;
		}
	}

	/**
	 * Only the first animator decides the answer, since the loop returns on its first element; an
	 * empty list gives false.
	 */
	private boolean hasStartedAnimator() {
		for (ValueAnimator animator : this.animators) {
			return animator.isStarted();
		}
		return false;
	}

	private void startAnimators() {
		for (int i = 0; i < this.animators.size(); ++i) {
			ValueAnimator animator = this.animators.get(i);
			ValueAnimator.AnimatorUpdateListener update = this.updateListeners.get(animator);
			if (update != null) {
				animator.addUpdateListener(update);
			}
			animator.start();
		}
	}

	/**
	 * There is no list before the first start; end() moves each started animator to its final
	 * value.
	 */
	private void stopAnimators() {
		if (this.animators == null) {
			return;
		}
		for (ValueAnimator animator : this.animators) {
			if (animator != null && animator.isStarted()) {
				animator.removeAllUpdateListeners();
				animator.end();
			}
		}
	}

	public void putUpdateListener(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener update) {
		this.updateListeners.put(animator, update);
	}

	public int getBoundsHeight() {
		return this.bounds.height();
	}

	public void draw(Canvas canvas) {
		this.drawShape(canvas, this.paint);
	}

	public int getBoundsWidth() {
		return this.bounds.width();
	}

	public int getAlpha() {
		return this.alpha;
	}

	public void refresh() {
		this.invalidateSelf();
	}

	public void setPaintColor(int color) {
		this.paint.setColor(color);
	}

	/**
	 * Like hasStartedAnimator, this reports the state of the first animator only.
	 */
	public boolean isRunning() {
		if (this.animators == null) {
			return false;
		}
		for (ValueAnimator animator : this.animators) {
			return animator.isRunning();
		}
		return false;
	}

	public void setBoundsValues(int left, int top, int right, int bottom) {
		this.bounds = new Rect(left, top, right, bottom);
	}

	public void updateBounds(Rect bounds) {
		this.setBoundsValues(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		this.updateBounds(bounds);
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void setColorFilter(ColorFilter cf) {
	}

	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * While the first animator is started, repeated calls do nothing; otherwise every animator
	 * starts and a redraw is requested.
	 */
	public void start() {
		this.ensureAnimators();
		if (this.animators == null) {
			return;
		}
		if (this.hasStartedAnimator()) {
			return;
		}
		this.startAnimators();
		this.invalidateSelf();
	}

	public void stop() {
		this.stopAnimators();
	}
}
