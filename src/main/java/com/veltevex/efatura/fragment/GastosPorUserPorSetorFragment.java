/*
 * Draws a horizontal bar chart for one year with one dataset per account from
 * FacturasDB.getContas(true) and one bar per category. The values come from BeneficioLocalDB. The
 * year handling follows the sector fragment: it defaults to the current year, can be set through
 * the "ano" argument or setAno, and updateUI runs only once the view exists. Each updateUI call
 * configures the axis and then rebuilds the chart data in setData.
 */
package com.veltevex.efatura.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.GastosSector;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.BeneficioLocalDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Shows, for each account, the expenses of each category as a horizontal bar chart.
 * Activities have to implement the OnFragmentInteractionListener interface
 * to handle interaction events.
 */
public class GastosPorUserPorSetorFragment extends Fragment {

    /**
     * Fragment argument with the year whose information is loaded
     */
    private static final String ARG_YEAR = "ano";

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set in onAttach and cleared in onDetach; the interface declares no methods.
     */
    public OnFragmentInteractionListener mListener;
    private View viewHolder = null;
    protected HorizontalBarChart mChart;
    /**
     * Cache of sector lists keyed by String.valueOf(ano), filled by getYearList.
     */
    private HashMap<String, List<GastosSector>> yearMap = new HashMap<String, List<GastosSector>>();
    private String mParam1;
    private String mParam2;
    private int ano = 0;

    public GastosPorUserPorSetorFragment() {
        Calendar c = new GregorianCalendar();
        c.setTime(new Date(System.currentTimeMillis()));
        ano = c.get(Calendar.YEAR);
    }

    @Override
    public void setArguments(Bundle b) {
        super.setArguments(b);
        // Expects a non-null bundle; a year found there is applied through setAno.
        if(b.containsKey(ARG_YEAR)) setAno(b.getInt(ARG_YEAR));
    }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public void setAno(int ano) {
        Log.d(GastosPorUserPorSetorFragment.class.getName(), "Update ano :" + ano);
        this.ano = ano;
        // Before the view exists only the year is stored, and onViewCreated draws it later.
        if (viewHolder != null) {
            updateUI();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewHolder = inflater.inflate(R.layout.fragment_gastos_por_setor_user, container, false);
        return viewHolder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewHolder = view;
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    private List<GastosSector> getYearList() {
        // Queries the database only the first time a year is requested.
        if (!yearMap.containsKey(String.valueOf(ano)) && yearMap.get(String.valueOf(ano)) == null) {
            yearMap.put(String.valueOf(ano), Utilities.getOrderedGastosPorSector(FacturasDB.getInstance(GastosPorUserPorSetorFragment.this.getActivity()).getAllSectoresPorAno(ano)));
        }
        return yearMap.get(String.valueOf(ano));
    }

    private void updateUI() {
        Log.d(GastosPorUserPorSetorFragment.class.getName(), "viewHolder1:" + viewHolder);
        LinearLayout itemsListContainer = (LinearLayout) viewHolder.findViewById(R.id.itemslist);
        // Empties the itemslist container; the chart is the only content this class builds.
        itemsListContainer.removeAllViews();
        // Loads the year's sector list into yearMap.
        getYearList();

        mChart = (HorizontalBarChart) viewHolder.findViewById(R.id.chart);


        mChart.setDescription("");

        XAxis xl = mChart.getXAxis();
        // Category labels sit on the X axis at the BOTTOM position, with no vertical grid lines.
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);


        setData();
    }


    /**
     * Builds a grouped chart: x labels come from the array_categoria_nomes resource, and each
     * account adds a dataset of nine entries. Entry i reads BeneficioLocalDB for the account's
     * NIF, the year as a string and Factura.CATEGORIAS.get(i). Both the resource array and
     * CATEGORIAS must line up with indices 0 to 8. For example, two accounts give eighteen bars,
     * two per category. With no accounts the chart gets labels but no datasets.
     */
    public void setData() {
        List<Contribuinte> contribuintes = FacturasDB.getInstance(getActivity()).getContas(true);

        BarData data = new BarData(getActivity().getResources().getStringArray(R.array.array_categoria_nomes));
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        for (Contribuinte cont: contribuintes){
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            for (int i = 0; i < 9; i++ ){
                entries.add(new BarEntry(BeneficioLocalDB.getValor(cont.getNif(), String.valueOf(ano),Factura.CATEGORIAS.get(i), getActivity()), i));
            }
            // The placeholder label is replaced by the account name just below; the account color
            // keeps the datasets apart.
            BarDataSet ds1 = new BarDataSet(entries, "Set 1");
            ds1.setColor(cont.getColor());
            ds1.setLabel(cont.getNome());
            data.addDataSet(ds1);
        }
        data.setValueTextSize(8f);
        // Values are drawn on the bars at text size 8.
        data.setDrawValues(true);
        mChart.setData(data);
        mChart.invalidate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with the activity's description so a host that lacks the interface fails
            // when it attaches.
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
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

}
