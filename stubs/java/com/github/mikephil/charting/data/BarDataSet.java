// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {

    private List<BarEntry> yVals;
    private String label;
    private List<Integer> colors = new ArrayList<Integer>();
    private float barSpacePercent;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
        colors.add(0xFF5C8DC9);
    }

    @Override
    public List<BarEntry> getYVals() {
        return yVals;
    }

    public void setYVals(List<BarEntry> yVals) {
        this.yVals = yVals;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int getColor(int i) {
        return colors.get(i % colors.size());
    }

    public void setColor(int color) {
        colors = new ArrayList<Integer>();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColors(int[] colors) {
        this.colors = new ArrayList<Integer>();
        for (int c : colors) {
            this.colors.add(c);
        }
    }

    /**
     * Only stored: this stub's BarChart always gives the bars 70% of a slot, whereas in
     * MPAndroidChart this value sets the gap between bars.
     */
    public void setBarSpacePercent(float barSpacePercent) {
        this.barSpacePercent = barSpacePercent;
    }
}
