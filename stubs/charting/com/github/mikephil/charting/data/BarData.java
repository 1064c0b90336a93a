// Stand-in for MPAndroidChart 2.x (not served by any registry here): the month labels and the data sets of a bar chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {
    private final List<String> xVals;
    private final List<DataSet<BarEntry>> dataSets;

    public BarData(List<String> xVals, List<DataSet<BarEntry>> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<DataSet<BarEntry>> getDataSets() {
        return dataSets;
    }
}
