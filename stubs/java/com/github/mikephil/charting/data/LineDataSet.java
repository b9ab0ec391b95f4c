// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {

    private List<Entry> yVals;
    private String label;
    private int color = 0xFF5C8DC9;
    private int circleColor = 0xFF5C8DC9;
    private float lineWidth = 1f;
    private float circleSize = 4f;
    private int highLightColor;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getCircleSize() {
        return circleSize;
    }

    public void setCircleSize(float circleSize) {
        this.circleSize = circleSize;
    }

    /**
     * Only stored: this stub draws no highlight, whereas MPAndroidChart draws its highlight
     * indicator lines in this colour.
     */
    public void setHighLightColor(int highLightColor) {
        this.highLightColor = highLightColor;
    }
}
