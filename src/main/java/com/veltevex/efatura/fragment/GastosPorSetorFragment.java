/*
 * Loads one year's spending grouped by sector from FacturasDB, orders it with Utilities and shows
 * it twice: as a bar chart and as clickable rows in a LinearLayout. The year starts as the current
 * calendar year and can be changed through the "ano" argument or setAno. Each year's list is
 * cached in yearMap, so returning to a year does not query the database again. updateUI needs the
 * inflated view, so it runs from onViewCreated and from setAno only once that view exists. Tapping
 * a row loads that sector's facturas by id list and shows them in a dialog whose items open
 * FaturaDetailActivity.
 */
package com.veltevex.efatura.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.veltevex.efatura.FaturaDetailActivity;
import com.veltevex.efatura.R;
import com.veltevex.efatura.adapter.SimpleFacturaAdapter;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.GastosSector;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.service.UpdateCategoriasService;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the expenses of a year grouped by sector, as a bar chart and as a list.
 * Activities have to implement the OnFragmentInteractionListener interface
 * to handle interaction events.
 */
public class GastosPorSetorFragment extends Fragment {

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
    /**
     * Root view of the fragment, null until onCreateView; setAno uses it to tell whether the UI
     * can be rebuilt yet.
     */
    private View viewHolder = null;
    protected BarChart mChart;
    /**
     * Keyed by String.valueOf(ano), for example "2016"; this class only ever adds entries and
     * never replaces or removes them.
     */
    private HashMap<String, List<GastosSector>> yearMap = new HashMap<String, List<GastosSector>>();
    private String mParam1;
    private String mParam2;
    private int ano = 0;

    /**
     * Sets ano from the system clock in the default time zone, so a fragment created without
     * arguments shows the current year.
     */
    public GastosPorSetorFragment() {
        Calendar c = new GregorianCalendar();
        c.setTime(new Date(System.currentTimeMillis()));
        ano = c.get(Calendar.YEAR);
    }

    @Override
    public void setArguments(Bundle b) {
        super.setArguments(b);
        // Expects a non-null bundle; when the year key is present it goes through setAno, which
        // only stores it if the view is not built yet.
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
        Log.d(GastosPorSetorFragment.class.getName(), "Update ano :" + ano);
        this.ano = ano;
        // Before the view exists only the field changes, and onViewCreated later draws the stored
        // year.
        if (viewHolder != null) {
            updateUI();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewHolder = inflater.inflate(R.layout.fragment_gastos_por_setor, container, false);
        return viewHolder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Makes sure updateUI works on the view actually attached, which is the one returned by
        // onCreateView.
        viewHolder = view;
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    private List<GastosSector> getYearList() {
        // Queries the database only on the first request for a year; later calls return the
        // cached, already ordered list.
        if (!yearMap.containsKey(String.valueOf(ano)) && yearMap.get(String.valueOf(ano)) == null) {
            yearMap.put(String.valueOf(ano), Utilities.getOrderedGastosPorSector(FacturasDB.getInstance(GastosPorSetorFragment.this.getActivity()).getAllSectoresPorAno(ano)));
        }
        return yearMap.get(String.valueOf(ano));
    }

    private void updateUI() {
        Log.d(GastosPorSetorFragment.class.getName(), "viewHolder1:" + viewHolder);
        LinearLayout itemsListContainer = (LinearLayout) viewHolder.findViewById(R.id.itemslist);
        // Clears the rows of the previously shown year so a setAno call does not stack two years'
        // rows.
        itemsListContainer.removeAllViews();
        List<GastosSector> listaGastosSector = getYearList();
        // i advances for skipped sectors too, so each bar's x index is the sector's position in
        // the ordered list. yVals, colors and xVals are always appended together and so stay
        // aligned one to one.
        int i = 0;
        ArrayList<BarEntry> yVals = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        for (final GastosSector gastosSector : listaGastosSector) {
            Log.d(GastosPorSetorFragment.class.getName(), "gastosSector:" + gastosSector.getIdList());
            // Null sectors and sectors without facturas get neither a bar nor a row.
            if(gastosSector == null || gastosSector.getNumFacturas() <= 0) {
                i++;
                continue;
            }

            // The stored value is divided by 100, the same scale as the euro text in
            // getViewForSector, so 12345 plots as 123.45. The double is turned into a float
            // through its string form.
            BarEntry entry = new BarEntry(Float.valueOf(String.valueOf(gastosSector.getValor() / 100.0)), i);
            // The sector object travels with the bar entry as its data.
            entry.setData(gastosSector);
            yVals.add(entry);
            xVals.add(gastosSector.getNome());
            // Bar color comes from the sector's NIF and CAE.
            colors.add(UpdateCategoriasService.getColorByCae(gastosSector.getNif(), gastosSector.getCae(), getActivity()));
            View item = getViewForSector(getActivity(), gastosSector);
            Log.d(GastosPorSetorFragment.class.getName(), "---->" + gastosSector.getNome() + " - " + gastosSector.getValor() + " - " + gastosSector.getNumFacturas());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final loop variable is captured, so each row queries the facturas of its
                    // own sector when it is clicked.
                    List<Factura> listaFacturas = FacturasDB.getInstance(GastosPorSetorFragment.this.getActivity()).getFacturasByIdList(gastosSector.getIdList());
                    showFacturas(listaFacturas, gastosSector.getNome());
                }
            });
            itemsListContainer.addView(item);
            i++;
        }

        // The chart is looked up and configured again on every updateUI call.
        mChart = (BarChart) viewHolder.findViewById(R.id.chart);

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        mChart.setDescription("");

        // if more than 5 entries are displayed in the chart, no values will be
        // drawn
        mChart.setMaxVisibleValueCount(5);

        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);

        mChart.setDrawGridBackground(false);

        XAxis xAxis = mChart.getXAxis();
        // X labels are hidden; sector names appear in the rows below instead.
        xAxis.setDrawLabels(false);

        YAxis yAxis = mChart.getAxisLeft();
        yAxis.setLabelCount(8, false);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setSpaceTop(15f);
        // Both axes start at zero so every bar grows from a zero baseline.
        yAxis.setAxisMinValue(0f); // this replaces setStartAtZero(true)

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setLabelCount(8, false);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinValue(0f); // this replaces setStartAtZero(true)

        Legend l = mChart.getLegend();
        // The legend is off because the chart has a single dataset colored bar by bar.
        l.setEnabled(false);

        setData(xVals, yVals, colors);
    }

    /**
     * Wraps the entries in one BarDataSet with per-bar colors and gives it to the chart. It then
     * sets the entries and labels on the chart's data and notifies both the data and the chart
     * before invalidate redraws. Empty lists give a chart with no bars.
     */
    private void setData(ArrayList<String> xVals, ArrayList<BarEntry> yVals, List<Integer> colors) {
        BarDataSet set1 = new BarDataSet(yVals, "DataSet2");
        // Leaves 35 percent of each bar slot as space between bars.
        set1.setBarSpacePercent(35f);
        set1.setColors(colors);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(5f);
        Log.d("asd", "xVals    :"+xVals);
        Log.d("asd", "dataSets :" + dataSets);
        mChart.setData(data);
        ((BarDataSet) mChart.getData().getDataSetByIndex(0)).setYVals(yVals);
        mChart.getData().setXVals(xVals);
        mChart.getData().notifyDataChanged();
        mChart.notifyDataSetChanged();
        mChart.invalidate();
    }

    /**
     * Builds a dialog titled with the sector name that lists the given facturas through
     * SimpleFacturaAdapter.
     */
    private void showFacturas(final List<Factura> listaFacturas,String title) {
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog supplies the container through setView.
        View view = inflater.inflate(R.layout.faturasestatisticalayout, null);


        ListView listaView = (ListView)   view.findViewById(R.id.listView);
        listaView.setAdapter(new SimpleFacturaAdapter(getActivity(), listaFacturas, false));
        listaView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Log.d("asd", "clickedtgfdsa");
                Bundle arguments = new Bundle();
                // Indexes listaFacturas by list position, which relies on the adapter showing the
                // facturas in the order given.
                Factura f = listaFacturas.get(position);
                Intent detailIntent =
                        new Intent(getActivity(), FaturaDetailActivity.class);
                // The detail screen gets the document id under "item_id" and again, with the
                // issuer NIF, under its own keys.
                arguments.putString("item_id", f.getIdDocumento());
                arguments.putString(FaturaDetailActivity.CONTRIBUINTE,f.getNifEmitente());
                arguments.putString(FaturaDetailActivity.IDDOCUMENTO, f.getIdDocumento());
                detailIntent.putExtras(arguments);
                getActivity().startActivity(detailIntent);
            }
        });

        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setTitle(title);

        builder.create().show();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with the activity's description so a host that lacks the interface fails as
            // soon as it attaches.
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
     * Reuses the invoice row layout for a sector: name, amount and count, with the date and status
     * views hidden. For example, a valor of 12345 with 4 facturas shows 123.45 rounded to two
     * places followed by " € (4)". The icon is chosen from NIF, CAE and activity, with no status
     * and the duplicate flag false.
     */
    private View getViewForSector(Context ctx, GastosSector gastosSector) {
        LayoutInflater inflator = LayoutInflater.from(ctx);
        View item = inflator.inflate(R.layout.faturasinvalidasitem, null);
        TextView t = (TextView) item.findViewById(R.id.comerciante);
        t.setText(gastosSector.getNome());

        t = (TextView) item.findViewById(R.id.valor);
        t.setText(Utilities.round(gastosSector.getValor() / 100.0,2) + " \u20ac (" + gastosSector.getNumFacturas()+")");

        t = (TextView) item.findViewById(R.id.data);
        t.setVisibility(View.GONE);

        t = (TextView) item.findViewById(R.id.estado);
        t.setVisibility(View.GONE);

        ImageView estadoBeneficio = (ImageView) item.findViewById(R.id.tipoempresa);
        Utilities.setFaturaPicture(gastosSector.getNif(), gastosSector.getCae(), gastosSector.getActividade(), null, false, estadoBeneficio, getActivity());

        return item;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

}
