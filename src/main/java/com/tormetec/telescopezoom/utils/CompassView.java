/*
 * Draws a horizontal compass band with the current heading at the centre and rangeDegrees of
 * bearings across the full width. It puts a short tick every 15 degrees and a longer tick with a
 * compass point label every 45 degrees. Each setter stores its value and calls invalidate, so the
 * next onDraw repaints from degrees, rangeDegrees and the two paints. An optional triangle marks
 * the centre.
 */
package com.tormetec.telescopezoom.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

// Horizontal heading strip: ticks across rangeDegrees centred on the current heading
public class CompassView extends View {

    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final int TICK_STEP = 15;
    private static final int LABEL_STEP = 45;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path marker = new Path();
    private float degrees;
    private float rangeDegrees = 180;
    private boolean showMarker = true;

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are scaled by density, giving 1 dp lines and 12 dp labels.
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        invalidate();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setShowMarker(boolean showMarker) {
        this.showMarker = showMarker;
        invalidate();
    }

    public void setRangeDegrees(float rangeDegrees) {
        this.rangeDegrees = rangeDegrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        // With a 360 px view and the default 180 degree range, each degree is 2 px.
        float pxPerDegree = w / rangeDegrees;
        // Labels sit on the bottom edge, with the baseline raised by the font's descent so letters
        // below the line stay inside the view.
        float textBase = h - textPaint.descent();

        // Every tick whose angle falls inside the visible range, left to right
        int first = (int) Math.ceil((degrees - rangeDegrees / 2) / TICK_STEP) * TICK_STEP;
        // first is the lowest multiple of 15 at or above the left edge. A heading of 100 with a
        // 180 range has its left edge at 10, so first = ceil(10/15)*15 = 15, and the loop runs up
        // to 190.
        for (int d = first; d <= degrees + rangeDegrees / 2; d += TICK_STEP) {
            // With heading 100 and 2 px per degree, the tick at 15 lands 170 px left of centre.
            float x = cx + (d - degrees) * pxPerDegree;
            if (d % LABEL_STEP == 0) {
                canvas.drawLine(x, 0, x, h * 0.4f, linePaint);
                // floorMod keeps negative bearings in the table: d = -45 gives -1, which maps to 7
                // (NW), and 405 gives 9 % 8 = 1 (NE).
                int point = Math.floorMod(d / LABEL_STEP, POINTS.length);
                canvas.drawText(POINTS[point], x, textBase, textPaint);
            } else {
                canvas.drawLine(x, 0, x, h * 0.2f, linePaint);
            }
        }

        if (showMarker) {
            // Small downward triangle at the top centre
            float s = h * 0.15f;
            marker.reset();
            marker.moveTo(cx - s, 0);
            marker.lineTo(cx + s, 0);
            marker.lineTo(cx, s * 1.5f);
            marker.close();
            // The marker is drawn with textPaint, so it takes the label colour.
            canvas.drawPath(marker, textPaint);
        }
    }
}
