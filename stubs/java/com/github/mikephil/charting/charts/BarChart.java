// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls; draws the data plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Draws one slot per x index, the sets' bars side by side in each slot, scaled to the largest
 * value. The styling setters only keep their values.
 */
public class BarChart extends View {

    private BarData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String description;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar;
    private int maxVisibleValueCount;
    private boolean pinchZoom;
    private boolean drawGridBackground;

    /** Set by HorizontalBarChart: bars grow from the left edge instead of the bottom. */
    boolean horizontal;

    public BarChart(Context context) {
        super(context);
    }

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

    /**
     * Only redraws here, whereas MPAndroidChart also recomputes the data's minimum and maximum and
     * the axis ranges, which this stub does not have.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawBarShadow(boolean drawBarShadow) {
        this.drawBarShadow = drawBarShadow;
    }

    public void setDrawValueAboveBar(boolean drawValueAboveBar) {
        this.drawValueAboveBar = drawValueAboveBar;
    }

    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleValueCount = count;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    /**
     * Unlike MPAndroidChart, no axes, grid lines, labels, value texts, legend or description are
     * drawn, and bars always grow from zero, so a negative value gives a zero-length bar rather
     * than one below a zero line.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSets().isEmpty()) {
            return;
        }
        List<IBarDataSet> sets = data.getDataSets();
        int slots = data.getXVals() == null ? 0 : data.getXVals().size();
        float max = 0f;
        for (IBarDataSet set : sets) {
            for (BarEntry e : set.getYVals()) {
                slots = Math.max(slots, e.getXIndex() + 1);
                max = Math.max(max, e.getVal());
            }
        }
        if (slots == 0) {
            return;
        }
        if (max <= 0f) {
            max = 1f;
        }
        float length = horizontal ? getHeight() : getWidth();
        float depth = horizontal ? getWidth() : getHeight();
        float slot = length / slots;
        float bar = slot * 0.7f / sets.size();
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            List<BarEntry> entries = set.getYVals();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float start = e.getXIndex() * slot + slot * 0.15f + s * bar;
                float size = Math.max(e.getVal(), 0f) / max * depth;
                paint.setColor(set.getColor(i));
                if (horizontal) {
                    canvas.drawRect(0f, start, size, start + bar, paint);
                } else {
                    canvas.drawRect(start, depth - size, start + bar, depth, paint);
                }
            }
        }
    }
}
