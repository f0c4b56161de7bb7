/*
 * Draws a rounded rectangle that fills its bounds in one colour and outlines it with a 2-pixel
 * stroke in another, both with the given corner radius.
 */
package com.tortaza.sdk.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedRectDrawable extends Drawable {

    private RectF rectf;
    private final Paint paint;
    private final Paint strokePaint;
    private final float radius;

    public RoundedRectDrawable(int stroke, int fill, float radius) {

        paint = new Paint();
        rectf = new RectF();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rectangle's edge, so half its width lies outside the
        // rectangle.
        strokePaint.setStrokeWidth(2F);
        strokePaint.setAntiAlias(true);
        paint.setColor(fill);
        strokePaint.setColor(stroke);
        this.radius = radius;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public int getOpacity() {
        // Reported translucent, so the drawable is not treated as opaque when the fill colour
        // carries alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Until bounds are set rectf is empty and draw shows nothing.
        rectf = new RectF(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // Fill first and outline second, so the outline sits on top.
        canvas.drawRoundRect(rectf, radius, radius, paint);
        canvas.drawRoundRect(rectf, radius, radius, strokePaint);
    }
}
