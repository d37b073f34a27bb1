/*
 * Draws a red, 4-px outlined rectangle. onSizeChanged works out its geometry and onDraw reads it
 * back. The public fields let other code map the border into view pixels.
 */
package com.lanlarix.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the border a shot is lined up under: a rectangle centred in the view, half as wide and
 * three quarters as tall. Its place and size, in view pixels, are kept in mX, mY, mWidth and
 * mHeight as soon as the view has a size.
 */
public class BorderOverlay extends View {

    public float mX, mY, mWidth, mHeight;
    private final Paint paint = new Paint();

    public BorderOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.RED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a 1080 x 1920 view this gives width 540, height 1440, left (1080 - 540) / 2 = 270
        // and top (1920 - 1440) / 2 = 240.
        mWidth = w / 2f;
        mHeight = h * 3 / 4f;
        mX = (w - mWidth) / 2;
        mY = (h - mHeight) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fields hold their default 0 until the first size change, so a draw before then shows
        // nothing.
        canvas.drawRect(mX, mY, mX + mWidth, mY + mHeight, paint);
    }
}
