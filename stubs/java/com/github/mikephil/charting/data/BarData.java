// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The x labels of a bar chart and its sets of bars. */
public class BarData {

    private List<String> xVals;
    private List<IBarDataSet> dataSets;
    private float valueTextSize;
    private boolean drawValues = true;

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public BarData(String[] xVals) {
        this(Arrays.asList(xVals), new ArrayList<IBarDataSet>());
    }

    public List<String> getXVals() {
        return xVals;
    }

    public void setXVals(List<String> xVals) {
        this.xVals = xVals;
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    public IBarDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public void addDataSet(IBarDataSet dataSet) {
        dataSets.add(dataSet);
    }

    /** Nothing is cached from the sets, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
