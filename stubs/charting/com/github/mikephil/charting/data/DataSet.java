// Stand-in for MPAndroidChart 2.x (not served by any registry here): a labelled list of entries and their colours.
package com.github.mikephil.charting.data;

import java.util.List;

public class DataSet<T> {
    private final List<T> entries;
    private final String label;
    private int[] colors = {0xFF000000};

    public DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public int[] getColors() {
        return colors;
    }

    public List<T> getEntries() {
        return entries;
    }
}
