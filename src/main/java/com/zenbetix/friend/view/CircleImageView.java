/*
 * Image view that draws its bitmap inside a circle when type is 0 or a rounded rectangle when type
 * is 1. A border circleSize pixels wide can be painted with the background color around the image.
 * onMeasure caches the size and radius. onDraw turns the drawable into a bitmap, fills the shape
 * with a BitmapShader scaled to cover the view, and centers the image. Other type values, a null
 * drawable, and drawables that are neither bitmaps nor adaptive icons use normal ImageView
 * drawing.
 */
package com.zenbetix.friend.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenbetix.friend.R;

public class CircleImageView extends AppCompatImageView {

    /**
     * Measured view size, cached in onMeasure and used by onDraw for centers and rectangles.
     */
    private float width, height;

    /**
     * 圆的半径
     */
    private float radius;

    private Paint paint;

    private Paint bgPaint;
    private Matrix matrix;

    /**
     * Border thickness in pixels; 0 means no border is drawn.
     */
    private int circleSize;

    /**
     * 0 draws a circle, 1 draws a rounded rectangle, and any other value draws like a plain
     * ImageView.
     */
    private int type;

    /**
     * Corner radius used for both rectangles when type is 1.
     */
    private float roundSize;


    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        // Attributes are read by their position in the R.styleable.CircleImageView array: 0 is the
        // background color, 1 the border size, 2 the corner size and 3 the type.
        int bgColor = typedArray.getColor(0, 0);
        circleSize = (int) typedArray.getDimension(1, 0);
        type = typedArray.getInt(3, 0);
        roundSize = typedArray.getDimension(2, 0);
        paint = new Paint();
        paint.setAntiAlias(true);
        matrix = new Matrix();
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        // A color of 0 leaves bgPaint at its default color rather than making it transparent.
        if (bgColor != 0) {
            bgPaint.setColor(bgColor);
        }
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Radius of the image circle inside the border. A 100x80 view with circleSize 4 gives 40-4
        // = 36, while the border circle is drawn at 40.
        radius = Math.min(width, height) / 2 - circleSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
            // 自适应图标先绘制到位图上
            AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) drawable;
            // The adaptive icon is rendered into a new ARGB bitmap at its intrinsic size on every
            // draw.
            bitmap = Bitmap.createBitmap(adaptiveIcon.getIntrinsicWidth(), adaptiveIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas iconCanvas = new Canvas(bitmap);
            adaptiveIcon.setBounds(0, 0, iconCanvas.getWidth(), iconCanvas.getHeight());
            adaptiveIcon.draw(iconCanvas);

        }
        // Drawables that are neither bitmap nor adaptive icons fall back to plain ImageView
        // drawing.
        if (bitmap == null) {
            super.onDraw(canvas);
            return;

        }
        // The shader is rebuilt on each draw so that it follows the current view size and
        // drawable.
        paint.setShader(initBitmapShader(bitmap));

        float cx = width / 2f;
        float cy = height / 2f;

        if (type == 0) {
            if (circleSize != 0) {
                // The border circle has radius + circleSize, which is half the smaller side. The
                // image circle drawn after it covers all but a ring circleSize wide.
                canvas.drawCircle(width / 2, height / 2, radius + circleSize, bgPaint);
            }
            canvas.drawCircle(cx, cy, radius, paint);
        } else if (type == 1) {
            if (circleSize != 0) {
                // The border fills the whole view, and the image is inset by circleSize on each
                // side with the same corner radius.
                RectF rectF = new RectF(0, 0, width, height);
                canvas.drawRoundRect(rectF, roundSize, roundSize, bgPaint);
                RectF innerRect = new RectF(circleSize, circleSize, width - circleSize, height - circleSize);
                canvas.drawRoundRect(innerRect, roundSize, roundSize, paint);
            } else {
                RectF rectF = new RectF(0, 0, width, height);
                canvas.drawRoundRect(rectF, roundSize, roundSize, paint);
            }

        } else {
            super.onDraw(canvas);
        }

    }

    /**
     * Neither setter calls invalidate, so the change appears on the next draw.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setRoundSize(float roundSize) {
        this.roundSize = roundSize;
    }

    /**
     * 初始化 BitmapShader
     */
    private BitmapShader initBitmapShader(Bitmap bitmap) {
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // 缩放比例
        float scale = 1.0f;

        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        // 加漂移变量
        float dx = 0, dy = 0;

        int viewHeight = getHeight();
        int viewWidth = getWidth();
        // Compares aspect ratios by cross-multiplying. A 200x100 bitmap in a 100x100 view gives
        // 20000 > 10000, so scale = 100/100 = 1 and dx = (100-200)*0.5 = -50, which centers the
        // image horizontally.
        if (bWidth * viewHeight > viewWidth * bHeight) {
            // 图片的宽高比大于控件的宽高比，按高度缩放并水平居中
            scale = viewHeight / (float) bHeight;
            dx = (viewWidth - scale * bWidth) * 0.5f;
        } else {
            scale = viewWidth / (float) bWidth;
            dy = (viewHeight - scale * bHeight) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // The scale is applied first and then a translation rounded to whole pixels.
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        // 设置变换矩阵
        bitmapShader.setLocalMatrix(matrix);
        return bitmapShader;
    }
}
