// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

/** Styling only: the values are kept, the plain drawing does not use them. */
public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
