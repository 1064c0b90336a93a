// Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members the app calls.
// A view that keeps the bar data it is given and draws one plain bar per entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;

/**
 * Draws the description, then one bar per entry scaled against the largest value, at least 1.
 */
public class BarChart extends View {
    private final Paint paint = new Paint();
    private BarData data;
    private String description = "";

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /**
     * Only redraws at once, unlike MPAndroidChart, which animates the bars over the duration.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        canvas.drawText(description, 0, paint.getTextSize(), paint);
        if (data == null) return;
        float top = paint.getTextSize() + paint.descent();
        float max = 1;
        int bars = 0;
        for (DataSet<BarEntry> set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) max = Math.max(max, entry.getVal());
            bars += set.getEntries().size();
        }
        float width = getWidth() / (float) Math.max(bars, 1);
        int bar = 0;
        for (DataSet<BarEntry> set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                paint.setColor(set.getColors()[bar % set.getColors().length]);
                canvas.drawRect(bar * width, getHeight() - (getHeight() - top) * entry.getVal() / max, (bar + 1) * width, getHeight(), paint);
                bar++;
            }
        }
    }
}
