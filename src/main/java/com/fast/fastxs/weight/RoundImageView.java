/*
 * ImageView that, when a circle or corner radius is configured, paints its drawable itself: the
 * drawable becomes a Bitmap, is wrapped in a BitmapShader scaled to the area inside the border,
 * and is drawn as a circle or rounded rectangle with a stroked border and optional centered text
 * on top. Single corners can be made square by painting filled squares over them with the same
 * shader. With neither shape set it draws like a plain ImageView. Attributes are read once in the
 * two-argument constructor, and most setters request a redraw.
 */
package com.fast.fastxs.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.ui.R;

/**
 * 圆形or圆角ImageView
 *
 */
public class RoundImageView extends ImageView {

    //================================常量值============================//

    /**
     * 普通
     */
    private static final int SHAPE_NORMAL = 0;
    /**
     * 圆形
     */
    private static final int SHAPE_CIRCLE = 1;
    /**
     * 圆角
     */
    private static final int SHAPE_ROUND = 2;

    //================================成员变量============================//
    /**
     * 背景形状类型
     */
    private int shapeType = SHAPE_NORMAL;

    /**
     * 圆角弧度
     */
    private int cornerRadius;

    /**
     * 边框颜色
     */
    private int borderColor;
    /**
     * 边框宽度
     */
    private int borderWidth;
    /**
     * 字体颜色
     */
    private int textColor;
    /**
     * 字体大小
     */
    private float textSize;
    /**
     * 显示文字
     */
    private String text;
    /**
     * 背景图片滤镜效果（RGB偏移量）
     */
    private int saturation;

    /**
     * 四个角上右左下弧度 (-1 while not given: the corner follows cornerRadius)
     */
    private int topRightRadius = -1, topLeftRadius = -1, bottomLeftRadius = -1, bottomRightRadius = -1;

    /**
     * 用来画背景图片的画笔
     */
    private Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 用来画边框的画笔
     */
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 画字体的画笔
     */
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 边框的矩形
     */
    private RectF borderRect = new RectF();

    /**
     * 内部图片的矩形
     */
    private RectF innerRect = new RectF();

    /**
     * 图片的缩放矩阵
     */
    private Matrix shaderMatrix = new Matrix();

    /**
     * 背景图片渲染器
     */
    private BitmapShader shader;
    /**
     * 用来设置背景图片的bitmap对象
     */
    private Bitmap bitmap;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public RoundImageView(Context context) {
        // No attributes are read here, so the view starts in the normal shape with no border or
        // text and draws like a plain ImageView until setCornerRadius gets a positive value.
        super(context);
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param attrs   自定义属性值集合
     */
    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * 画背景左下角的正方形圆角
     */
    private void drawBottomLeftCorner(Canvas canvas, Paint paint, int round, int width, int height) {
        // Fills a round-by-round square in the bottom-left of the inner image area with the image
        // paint, covering the curve so the corner shows square; for an inner area of 100 by 80 and
        // round 10 it spans x 0 to 10 and y 70 to 80.
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = height - round;
        rect.right = round;
        rect.bottom = height;
        canvas.drawRect(rect, paint);
    }

    /**
     * 画背景右下角的正方形圆角
     */
    private void drawBottomRightCorner(Canvas canvas, Paint paint, int round, int width, int height) {
        // Same at the right edge: for 100 by 80 and round 10 the square spans x 90 to 100 and y 70
        // to 80.
        Rect rect = new Rect();
        rect.left = width - round;
        rect.top = height - round;
        rect.right = width;
        rect.bottom = height;
        canvas.drawRect(rect, paint);
    }

    /**
     * 画背景左上角的正方形圆角
     */
    private void drawTopLeftCorner(Canvas canvas, Paint paint, int round, int width, int height) {
        // Always the square from 0,0 to round,round; width and height do not affect it.
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = round;
        rect.bottom = round;
        canvas.drawRect(rect, paint);
    }

    /**
     * 画背景右上角的正方形圆角
     */
    private void drawTopRightCorner(Canvas canvas, Paint paint, int round, int width, int height) {
        // For width 100 and round 10 the square spans x 90 to 100 and y 0 to 10.
        Rect rect = new Rect();
        rect.left = width - round;
        rect.top = 0;
        rect.right = width;
        rect.bottom = round;
        canvas.drawRect(rect, paint);
    }

    /**
     * Drawable转Bitmap
     *
     * @param drawable
     */
    private Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable hands over its own bitmap, so the same object comes back on every draw
        // and the shader is built only once.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof ColorDrawable) {
            // A ColorDrawable gets a new bitmap of its bounds' size on each call, so onDraw
            // rebuilds the shader every frame for it; Bitmap.createBitmap rejects a zero width or
            // height, which empty bounds would give.
            Bitmap bitmap = null;
            Rect bounds = drawable.getBounds();
            int width = bounds.right - bounds.left;
            int height = bounds.bottom - bounds.top;
            int color = ((ColorDrawable) drawable).getColor();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));

            return bitmap;
        }
        // Any other drawable type, or no drawable, yields null, and onDraw then paints nothing at
        // all, text included.
        return null;
    }

    /**
     * 初始化自定义样式
     *
     * @param context 上下文
     * @param attrs   属性值
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        boolean isCircle = typedArray.getBoolean(R.styleable.RoundImageView_circle, false);
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_border_width, 0);
        borderColor = typedArray.getColor(R.styleable.RoundImageView_border_color, Color.TRANSPARENT);
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_corner_radius, 0);
        if (cornerRadius > 0) {
            shapeType = SHAPE_ROUND;
        }
        // The per-corner values only matter as zero or non-zero. A zero value makes onDraw paint
        // that corner square, and the rounding amount always comes from cornerRadius. A corner
        // whose attribute is absent stays rounded.
        topLeftRadius = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_corner_radius_top_left, topLeftRadius);
        topRightRadius = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_corner_radius_top_right, topRightRadius);
        // Both bottom corners read the same attribute, so they are squared or rounded together.
        bottomLeftRadius = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_corner_radius_bottom, bottomLeftRadius);
        bottomRightRadius = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_corner_radius_bottom, bottomRightRadius);
        // The fallback is the field's value of 0, which leaves the image paint without a color
        // filter.
        saturation = typedArray.getInt(R.styleable.RoundImageView_saturation, saturation);
        text = typedArray.getString(R.styleable.RoundImageView_text);
        textColor = typedArray.getColor(R.styleable.RoundImageView_text_color, Color.BLACK);
        // The fallback is 14sp, the platform's default text size, scaled by the font scale.
        textSize = typedArray.getDimension(R.styleable.RoundImageView_text_size, 14 * context.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        // Applied after corner_radius, so the circle flag wins over a positive radius.
        if (isCircle) {
            shapeType = SHAPE_CIRCLE;
        }
        if (saturation != 0) {
            ColorMatrix colorMatrix = new ColorMatrix();
            // Each of the first three rows adds saturation as an offset to red, green or blue, and
            // alpha is kept; with saturation 40 a red value of 100 becomes 140, and results are
            // clamped to the 0 to 255 range.
            colorMatrix.set(new float[]{1, 0, 0, 0, saturation, 0, 1, 0, 0, saturation, 0, 0, 1, 0, saturation, 0, 0, 0, 1, 0});
            imagePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
        // The TypedArray must be recycled once every value has been read; nothing is taken from it
        // after this.
        typedArray.recycle();
    }

    /**
     * onDraw方法
     *
     * @param canvas Canvas对象
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (shapeType == SHAPE_NORMAL) {
            super.onDraw(canvas);
        } else {
            Bitmap tempBitmap = toBitmap(getDrawable());
            if (tempBitmap != null) {
                int width = getWidth();
                int height = getHeight();
                // A circle is fitted into the smaller side, anchored at the top-left; a rounded
                // rectangle uses the full width and height.
                int size = Math.min(width, height);
                float drawableWidth = shapeType == SHAPE_CIRCLE ? size : width;
                float drawableHeight = shapeType == SHAPE_CIRCLE ? size : height;
                // A stroke is centered on its path, so the border path is inset by half the width
                // to keep the whole stroke inside the view; the image area loses a full border
                // width on each side, hence twice borderWidth.
                float halfBorder = borderWidth / 2f;
                float adjustedSize = borderWidth * 2;
                // The shader is rebuilt when the bitmap changes; its scale is set on every draw, so
                // size and border changes take effect.
                if (shader == null || tempBitmap != bitmap) {
                    bitmap = tempBitmap;
                    shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    imagePaint.setShader(shader);
                }
                // Stretches the bitmap to the image area, each axis on its own: for a 200 by 200
                // circle view, border 4 and a 100 by 100 bitmap the scale is (200 - 8) / 100 =
                // 1.92 on both axes. The matrix works in the translated canvas, where the image
                // area starts at 0,0.
                shaderMatrix.setScale((drawableWidth - adjustedSize) / bitmap.getWidth(), (drawableHeight - adjustedSize) / bitmap.getHeight());
                shader.setLocalMatrix(shaderMatrix);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(borderWidth);
                borderPaint.setColor(borderWidth > 0 ? borderColor : Color.TRANSPARENT);
                if (shapeType == SHAPE_CIRCLE) {
                    // With size 200 and border 4, the border circle has radius 98 at 100,100, so
                    // its stroke covers 96 to 100 from the center; after the translation the image
                    // circle sits at 96,96 with radius 96, which is view pixels 4 to 196, just
                    // inside the stroke.
                    canvas.drawCircle(size / 2f, size / 2f, (size / 2f) - halfBorder, borderPaint);
                    canvas.translate(borderWidth, borderWidth);
                    canvas.drawCircle((size / 2f) - borderWidth, (size / 2f) - borderWidth, (size / 2f) - borderWidth, imagePaint);
                } else if (shapeType == SHAPE_ROUND) {
                    borderRect.set(halfBorder, halfBorder, drawableWidth - halfBorder, drawableHeight - halfBorder);
                    innerRect.set(0, 0, drawableWidth - adjustedSize, drawableHeight - adjustedSize);
                    // The border path lies halfBorder inside, so its radius drops by halfBorder
                    // and the stroke's outer edge stays on cornerRadius; the image curve drops by
                    // the full border to meet the stroke's inner edge. With cornerRadius 20 and
                    // border 4 they are 18 and 16, and both are floored at 0.
                    float borderRadius = Math.max(cornerRadius - halfBorder, 0);
                    float imageRadius = cornerRadius - borderWidth > 0 ? cornerRadius - borderWidth : 0;
                    // With no border, neither the border nor the translation happens, and the
                    // image starts at the view's top-left.
                    if (borderWidth > 0) {
                        canvas.drawRoundRect(borderRect, borderRadius, borderRadius, borderPaint);
                        canvas.translate(borderWidth, borderWidth);
                    }
                    canvas.drawRoundRect(innerRect, imageRadius, imageRadius, imagePaint);
                    // Only a value of exactly 0 squares a corner; -1 or any other value keeps it
                    // rounded. The squares use imageRadius truncated to int.
                    if (topLeftRadius == 0) {
                        drawTopLeftCorner(canvas, imagePaint, (int) imageRadius, (int) innerRect.width(), (int) innerRect.height());
                    }
                    if (topRightRadius == 0) {
                        drawTopRightCorner(canvas, imagePaint, (int) imageRadius, (int) innerRect.width(), (int) innerRect.height());
                    }
                    if (bottomLeftRadius == 0) {
                        drawBottomLeftCorner(canvas, imagePaint, (int) imageRadius, (int) innerRect.width(), (int) innerRect.height());
                    }
                    if (bottomRightRadius == 0) {
                        drawBottomRightCorner(canvas, imagePaint, (int) imageRadius, (int) innerRect.width(), (int) innerRect.height());
                    }
                }
                if (!TextUtils.isEmpty(text)) {
                    Rect textRect = new Rect();
                    textPaint.getTextBounds(text, 0, text.length(), textRect);
                    // drawText takes a baseline, so the bounds height is added to the centered
                    // top; with a 200 by 200 view and text bounds of 60 by 20, x is 70 and the
                    // baseline y is 110, both from integer division.
                    canvas.drawText(text, (width - textRect.width()) / 2, (height - textRect.height()) / 2 + textRect.height(), textPaint);
                }
            }
        }

    }

    /**
     * 设置边框颜色
     *
     * @param borderColor 边框颜色
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    /**
     * 设置边框宽度
     *
     * @param borderWidth 边框宽度
     */
    public void setBorderWidth(int borderWidth) {
        // A width of 0 makes the border paint transparent and, for rounded rectangles, skips the
        // border and the canvas translation.
        this.borderWidth = borderWidth;
        invalidate();
    }

    /**
     * 设置圆角弧度
     *
     * @param cornerRadius 圆角弧度
     */
    public void setCornerRadius(int cornerRadius) {
        // A positive radius switches the shape to rounded, even from a circle; zero or a negative
        // value keeps the current shape, and a negative radius then gives 0 for both the border
        // and image radii.
        if (cornerRadius > 0) {
            shapeType = SHAPE_ROUND;
        }
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    /**
     * 设置圆角弧度（不重绘）
     *
     * @param cornerRadius 圆角弧度
     */
    public void setCornerRadiusNotUpdate(int cornerRadius) {
        // Same shape rule as setCornerRadius, but no redraw is requested; the new radius shows on
        // the next draw that something else triggers.
        if (cornerRadius > 0) {
            shapeType = SHAPE_ROUND;
        }
        this.cornerRadius = cornerRadius;
    }

    public void setText(String text) {
        // No redraw is requested, and the text is drawn only in the circle or rounded shapes.
        this.text = text;
    }
}
