/*
 * Shows a bar chart of eleven randomly generated values, each bar labelled with its own value in
 * euros. Nothing is read from the database, and the chart is built once in onCreateView.
 */
package com.veltevex.efatura.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.veltevex.efatura.R;
import com.veltevex.efatura.utils.Log;

import java.util.ArrayList;

public class GastosPorSetorPorMesFragment extends Fragment {


    public GastosPorSetorPorMesFragment() {
        Log.d(GastosPorSetorPorMesFragment.class.getName()," instance:");
    }

    private BarChart mChart;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_simple_bar, container, false);
        Log.d(GastosPorSetorPorMesFragment.class.getName(), " instance:onCreateView");

        mChart = (BarChart) rootView.findViewById(R.id.chart);

        ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();

        // Each value is Math.random() times 3 plus 1, a number from 1 up to but not including 4,
        // truncated to an int. So every bar is 1, 2 or 3; for example a random value of 0.7 gives
        // 3.1, which becomes 3.
        for (int i = 0; i < 11; i++) {
            float mult = 3f;
            float val = (float) (Math.random() * mult) + 1;
            yVals.add(new BarEntry((int) (val), i));
        }



        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < 11; i++) {
            // The label repeats the bar's value, for example "3 €".
            xVals.add(((int) yVals.get(i).getVal()) + " \u20ac");
        }

        // create a dataset and give it a type
        BarDataSet set1 = new BarDataSet(yVals, "Data Set");
        // Colors come from a ColorTemplate palette in the charting library.
        set1.setColors(ColorTemplate.VORDIPLOM_COLORS);

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1); // add the datasets

        mChart.setData(new BarData(xVals, dataSets));
        mChart.invalidate();

        return rootView;
    }

}
