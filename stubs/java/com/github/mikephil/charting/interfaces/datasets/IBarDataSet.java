// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/** What a BarChart reads from a set of bars. */
public interface IBarDataSet {

    List<BarEntry> getYVals();

    /** Colour of the i-th bar; the colours repeat when there are fewer than bars. */
    int getColor(int i);
}
