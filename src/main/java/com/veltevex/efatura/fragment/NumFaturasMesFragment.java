/*
 * Draws a line chart of the number of invoices in each month of one year. The constructor sets the
 * year to the current year, setArguments can replace it from an "ano" argument, and setAno can
 * change it later. updateUI counts the invoices per month through Utilities.getFacturasByMonth,
 * places the twelve counts on the chart, and clears the chart when every month is zero. It runs
 * from onViewCreated, and from setAno once a view exists. The loader callbacks and the listener
 * interface carry no behaviour.
 */
package com.veltevex.efatura.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.veltevex.efatura.R;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link NumFaturasMesFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class NumFaturasMesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * Set in onAttach, cleared in onDetach, and not called anywhere else here.
     */
    private OnFragmentInteractionListener mListener;
    private View viewHolder = null;
    /**
     * Year whose months are charted; the constructor sets it to the current calendar year.
     */
    private int ano = 0;
    /**
     * Counts keyed by month number, a dash and the year, rebuilt on every updateUI.
     */
    private HashMap<String, Integer> totais;


    public NumFaturasMesFragment() {
        final Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(System.currentTimeMillis()));
        this.ano = cal.get(Calendar.YEAR);
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // The year is applied only when the "ano" key is present; otherwise the constructor's
        // current year stays.
        if (arguments.containsKey("ano")) {
            setAno(arguments.getInt("ano"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void setAno(int ano) {
        Log.d(GastosPorSetorFragment.class.getName(), "GastosPorSetorFragmentUpdate ano :" + ano);
        this.ano = ano;
        // Before onCreateView or onViewCreated has set viewHolder, only the year is stored, and
        // onViewCreated draws it later.
        if (viewHolder != null) {
            updateUI();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        viewHolder = inflater.inflate(R.layout.fragment_gastos_mes, container, false);
        return viewHolder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewHolder = view;
        super.onViewCreated(view, savedInstanceState);

        updateUI();
    }

    private void updateUI() {

        // Passes the year and null to getAllFacturasStats, then groups the result into per-month
        // counts.
        totais = Utilities.getFacturasByMonth(FacturasDB.getInstance(getActivity()).getAllFacturasStats(ano, null));


        LineChart chart = (LineChart) viewHolder.findViewById(R.id.chart);
        // Twelve fixed Portuguese month abbreviations; list index 0 is January, matching the x
        // index i - 1 below.
        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add("Jan");
        xVals.add("Fev");
        xVals.add("Mar");
        xVals.add("Abr");
        xVals.add("Mai");
        xVals.add("Jun");
        xVals.add("Jul");
        xVals.add("Ago");
        xVals.add("Set");
        xVals.add("Out");
        xVals.add("Nov");
        xVals.add("Dez");


        LineData data = new LineData(xVals);

        ArrayList<Entry> yVals = new ArrayList<Entry>();
        float averageGastos = 0;
        // Months run from 1 to 12, and each becomes an Entry at x index i - 1. For example, the
        // key "4-" + ano becomes x index 3, and a month with no key is plotted as 0.
        for (int i = 1; i < 13; i++) {

            Entry value;
            if (totais.containsKey(i + "-" + ano)) {
                Log.d(NumFaturasMesFragment.class.getName(), i + " OnClick :" + String.valueOf(totais.get(i + "-" + ano)));
                value = new Entry(totais.get(i + "-" + ano), i - 1);
                // Despite its name, this holds the sum of all monthly counts and serves only to
                // detect a year with no invoices.
                averageGastos += totais.get(i + "-" + ano);
            } else {
                value = new Entry(0, i - 1);
            }
            yVals.add(value);


        }
        LineDataSet set1 = new LineDataSet(yVals, getString(R.string.faturaspormes));
        set1.setLineWidth(3f);
        set1.setCircleSize(5f);
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setColor(ColorTemplate.COLORFUL_COLORS[2]);
        set1.setCircleColor(ColorTemplate.COLORFUL_COLORS[2]);

        data.addDataSet(set1);
        chart.setData(data);
        Log.d(GastosPorSetorFragment.class.getName(), ano + " averageGastos:" + averageGastos);

        // A sum of zero means every month is zero. Clearing the chart shows its empty state
        // instead of a flat line at zero.
        if (averageGastos == 0) {
            chart.clear();
        }
        chart.invalidate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that is not an OnFragmentInteractionListener fails attachment with a
        // ClassCastException naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The loader callbacks have no effect: onCreateLoader returns null and the other two are
     * empty.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
    }
}
