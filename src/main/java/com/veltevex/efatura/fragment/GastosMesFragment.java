/*
 * Draws a line chart of spending per month for a chosen year. The year starts as the current year
 * in the constructor and can be changed through an "ano" argument or setAno, which redraws at once
 * if the view exists. updateUI loads the year's invoice stats from FacturasDB, groups them by
 * month through Utilities, and plots twelve points from Jan to Dez. It clears the chart, so the
 * no-data text shows, when the year is not positive or the plotted values sum to zero.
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

public class GastosMesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object> {

    private OnFragmentInteractionListener mListener;

    /**
     * Month totals keyed as "month-year" with an unpadded month, e.g. "3-2015"; values are divided
     * by 100 before plotting.
     */
    private HashMap<String, Integer> totais;
    private View viewHolder = null;

    /**
     * Replaced by the current year in the constructor.
     */
    private int ano = 2013;
    public GastosMesFragment() {
        Calendar c = new GregorianCalendar();
        c.setTime(new Date(System.currentTimeMillis()));
        ano = c.get(Calendar.YEAR);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reading the year here applies it as soon as arguments are set, and setAno redraws if the
        // view already exists.
        if(args.containsKey("ano")){
            int novoano = args.getInt("ano");
            setAno(novoano);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setAno(int novoano){
        Log.d(GastosPorSetorFragment.class.getName(), "Update ano :" + novoano);
        ano = novoano;
        // Before onCreateView only the year is stored; onViewCreated draws it later.
        if(viewHolder != null)
            updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewHolder = inflater.inflate(R.layout.fragment_gastos_mes, container, false);
        return viewHolder;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // updateUI reads viewHolder, so it must be set before the call below.
        viewHolder = view;
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    private void updateUI(){

        //Get controlos
        LineChart mChart = (LineChart) viewHolder.findViewById(R.id.chart);
        // These texts appear whenever the chart holds no data, including after the clear calls
        // below.
        mChart.setNoDataText(getString(R.string.invalidoparaoano));
        mChart.setNoDataTextDescription(getString(R.string.escolhaoutroano));
        if(ano > 0) {


            //Get data
            totais = Utilities.getValorFacturasByMonth(FacturasDB.getInstance(getActivity()).getAllFacturasStats(ano, null), String.valueOf(ano));
            Log.d(GastosMesFragment.class.getName(), "Total de facturas:" + totais.size());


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
            // Holds the sum of the plotted values, used only to detect a year with nothing to
            // show.
            float averageGastos = 0.0f;
            // Months without a key get 0, so the chart always has twelve points with x indexes 0
            // to 11.
            for (int cont = 1; cont < 13; cont++) {
                Entry bardata = null;
                if (totais.containsKey(cont + "-" + ano)) {
                    Log.d(GastosMesFragment.class.getName(), cont + "-" + ano + " item :" + String.valueOf(totais.get(cont + "-" + ano)));
                    // Integer division truncates, e.g. a stored 12345 is plotted as 123.
                    bardata = new Entry(totais.get(cont + "-" + ano) / 100, cont - 1);
                    averageGastos += (totais.get(cont + "-" + ano) / 100);
                } else
                    bardata = new Entry(0, cont - 1);

                yVals.add(bardata);
            }

            LineDataSet set1 = new LineDataSet(yVals, getString(R.string.gastospormes));

            set1.setLineWidth(3f);
            set1.setCircleSize(5f);
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setColor(ColorTemplate.COLORFUL_COLORS[2]);
            set1.setCircleColor(ColorTemplate.COLORFUL_COLORS[2]);

            data.addDataSet(set1);

            mChart.setData(data);
            Log.d(GastosPorSetorFragment.class.getName(), ano + " averageGastos:" + averageGastos);
            // A zero sum clears the chart, e.g. when every month's total is below 100 and
            // truncates to 0.
            if (averageGastos == 0.0f)
                mChart.clear();
        }else
            mChart.clear();

        // Redraws after either setData or clear.
        mChart.invalidate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface, or attaching fails with this
            // ClassCastException.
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


    public interface OnFragmentInteractionListener {

    }

    @Override
    public Loader<Object> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object o) {

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }


}
