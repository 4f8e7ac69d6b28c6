/*
 * Image view that paints its drawable's bitmap inside a circle, with a ring drawn in borderPaint
 * behind it and an optional drop shadow. The constructor reads the border and shadow style
 * attributes. onMeasure subtracts the border twice from the measured size to get contentWidth and
 * contentHeight. onDraw takes both the center and the radius from contentWidth, so it relies on a
 * measure pass having run, and the circle's x and y are the same value.
 */
package com.evtetia.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.evtetia.countrycity.R;

public class CircularImageView extends ImageView
{
    private int contentWidth, contentHeight;

    private Bitmap bitmap;
    private BitmapShader shader;

    private int borderWidth;
    private Paint imagePaint = new Paint();
    private Paint borderPaint;

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularImageViewStyleX);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        imagePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        // The styled attributes are resolved against defStyle, the theme attribute passed by the
        // two-argument constructor.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyle, 0);
        // The border is on when the attribute is absent. The shadow is off by default.
        if (a.getBoolean(R.styleable.CircularImageView_border, true))
        {
            // Without the attribute, the border width is 4, which matches the 4 px inset used in
            // onDraw.
            setBorderWidth(a.getColor(R.styleable.CircularImageView_border_width, 4));
            setBorderColor(a.getInt(R.styleable.CircularImageView_border_color, Color.WHITE));
        }
        if (a.getBoolean(R.styleable.CircularImageView_shadow, false))
        {
            enableShadow();
        }

        // The TypedArray has to be recycled once every value has been read from it.
        a.recycle();
    }

    /**
     * use software rendering in order to draw the shadow
     */
    public void enableShadow()
    {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, this.borderPaint);
        // Only the border circle is drawn with borderPaint, so only the ring casts the shadow:
        // blur 4, offset one pixel right and one pixel down.
        borderPaint.setShadowLayer(4.0f, 1.0f, 1.0f, Color.BLACK);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        final BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        // When the drawable becomes null, the bitmap cached from an earlier draw keeps being
        // painted. The cast expects a BitmapDrawable.
        if (drawable != null)
            this.bitmap = drawable.getBitmap();

        if (this.bitmap != null)
        {
            // The bitmap is stretched to the full canvas so the shader maps the whole image over
            // the view, and CLAMP repeats edge pixels outside it.
            shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false),
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(shader);

            // For example, a 100 px wide view with borderWidth 4 gives contentWidth 92, centerX 50
            // and radius 46.
            final int centerX = contentWidth / 2 + borderWidth;

            final int radius = contentWidth / 2;

            // With those numbers the border circle has radius 46 + 4 - 4 = 46 and the image circle
            // 42, so a ring exactly borderWidth wide shows around the image.
            canvas.drawCircle(centerX, centerX, radius + this.borderWidth - 4.0f, borderPaint);
            canvas.drawCircle(centerX, centerX, radius - 4.0f, imagePaint);
        }
    }

    private int measureHeight(int heightMeasureSpec, int widthMeasureSpec)
    {
        final int specMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specSize = MeasureSpec.getSize(heightMeasureSpec);

        // The height gets 2 extra px beyond the spec or contentHeight. An exact 100 px spec
        // therefore measures 102.
        return (specMode == MeasureSpec.EXACTLY ? specSize : contentHeight) + 2;
    }

    private int measureWidth(int widthMeasureSpec)
    {
        final int specMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specSize = MeasureSpec.getSize(widthMeasureSpec);

        // Outside EXACTLY mode the width falls back to contentWidth from the previous measure
        // pass, which is 0 before the first one.
        return specMode == MeasureSpec.EXACTLY ? specSize : contentWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int measuredWidth = measureWidth(widthMeasureSpec);
        final int measuredHeight = measureHeight(heightMeasureSpec, widthMeasureSpec);

        // Both content sizes are stored here for onDraw to use, computed with the borderWidth in
        // effect at this measure.
        this.contentWidth = measuredWidth - 2 * this.borderWidth;
        this.contentHeight = measuredHeight - 2 * this.borderWidth;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setBorderColor(int borderColor)
    {
        if (borderPaint != null)
        {
            borderPaint.setColor(borderColor);
        }
        invalidate();
    }

    public void setBorderWidth(int borderWidth)
    {
        this.borderWidth = borderWidth;
        // invalidate() only redraws. contentWidth keeps the old border until the next onMeasure.
        invalidate();
    }
}
