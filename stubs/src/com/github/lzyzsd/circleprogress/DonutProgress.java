// Stands in for circleprogress's DonutProgress (com.github.lzyzsd.circleprogress, library not
// served here): a View drawing a ring filled to progress/max with the progress number inside.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a grey ring with a green arc from the top, sweeping progress/max of a full turn (none when
 * max is 0), and the progress truncated to a whole number in the centre; no styling attributes are
 * read from attrs.
 */
public class DonutProgress extends View {

    private int max = 100;
    private float progress = 0f;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
        donePaint.setStyle(Paint.Style.STROKE);
        donePaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        ringPaint.setStrokeWidth(stroke);
        donePaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 4f);
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float topEdge = (getHeight() - size) / 2f + stroke / 2f;
        ring.set(left, topEdge, left + size - stroke, topEdge + size - stroke);
        canvas.drawOval(ring, ringPaint);
        canvas.drawArc(ring, -90f, max > 0 ? 360f * progress / max : 0f, false, donePaint);
        canvas.drawText(String.valueOf((int) progress), getWidth() / 2f,
                getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
