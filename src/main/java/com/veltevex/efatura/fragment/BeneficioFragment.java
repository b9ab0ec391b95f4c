/*
 * Shows the tax benefit for one selected year, split by expense category and as a total, and lets
 * the user move between years. From there the user can open the invoice, statistics, category and
 * issuer screens, or a per-category summary dialog. The selected year is kept in the selectedYear
 * field and also saved in shared preferences under "selectedcardyear", so a newly created view
 * opens on the same year. onCreateView wires the year arrows and calls showPieChart, which
 * repaints every figure and reinstalls every click listener for the year it is given.
 * updateYourself repeats that repaint on the view kept in viewHolder. showResumoCategoria builds a
 * dialog for one category with per-taxpayer progress bars, an aggregate bar and the category's
 * sorted invoice list.
 */
package com.veltevex.efatura.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltevex.efatura.CategoriaListActivity;
import com.veltevex.efatura.EmitenteListActivity;
import com.veltevex.efatura.FaturaDetailActivity;
import com.veltevex.efatura.FaturaListActivity;
import com.veltevex.efatura.NewEstatistica;
import com.veltevex.efatura.R;
import com.veltevex.efatura.adapter.FacturaAdapter;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.service.UpdatefaturasService;
import com.veltevex.efatura.utils.BeneficioLocalDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.Calendar;
import java.util.List;

/**
 * Fragment whose displayed year and invoice flag are held in fields, so that the arrow handlers,
 * the repaint and the click listeners all see the same state.
 */
public class BeneficioFragment extends Fragment implements UpdateableFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Both year fields get real values only in the constructor, which overwrites these initial
     * numbers with the calendar's current year.
     */
    private int selectedYear=2015;
    private int currentYear=2015;
    /**
     * Set on every showPieChart call from the invoice count for that year, and read later by the
     * invoice button's listener when it is clicked.
     */
    private boolean temFaturas = true;
    /**
     * Holds the last inflated root view so that updateYourself can repaint it; it stays null until
     * onCreateView has run, and updateYourself does nothing before then.
     */
    private View viewHolder=null;
    private boolean initLoad = false;


    private OnBeneficioInteractionListener mListener;

    public BeneficioFragment() {
        // selectedYear starts at the current year too, but onCreateView replaces it with the saved
        // preference value before the first draw.
        selectedYear =  Calendar.getInstance().get(Calendar.YEAR);
        currentYear =  Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_beneficio3, container, false);

        Log.d(BeneficioFragment.class.getName(),"selectedYear:"+selectedYear);
        Log.d(BeneficioFragment.class.getName(),"selectedYearcurrentYear:"+currentYear);

        // Going back one year repaints first and then saves the new year, so a recreated fragment
        // restores it through getSelectedYear.
        v.findViewById(R.id.previousyear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(BeneficioFragment.class.getName(),"current:"+selectedYear);
                selectedYear --;
                Log.d(BeneficioFragment.class.getName(),"current: after "+selectedYear);
                showPieChart(v, selectedYear);
                setSelectedYear(selectedYear);
            }
        });

        // Going forward mirrors the previous-year handler. There is no upper check here because
        // showPieChart hides this button once the current year is shown.
        v.findViewById(R.id.nextyear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(BeneficioFragment.class.getName(),"current:"+selectedYear);
                selectedYear ++;
                Log.d(BeneficioFragment.class.getName(),"current: after "+selectedYear);
                showPieChart(v,selectedYear);
                setSelectedYear(selectedYear);
            }
        });

        // Restores the saved year before the first paint; when nothing has been saved yet, the
        // default is currentYear.
        selectedYear = getSelectedYear();
        showPieChart(v, selectedYear);
        viewHolder = v;
        return v;
    }

    public int getSelectedYear(){
        // This file name and key must match the ones written in setSelectedYear, or the saved year
        // is never found and currentYear is returned each time.
        SharedPreferences pref = getActivity().getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        return pref.getInt("selectedcardyear", currentYear);
    }

    /**
     * Repaints the whole card for year ano. This covers the title, the arrow visibility, the
     * loading indicator, the per-category and total benefit texts and the icons. It also replaces
     * every click listener, so each listener captures this ano and is never stale.
     */
    private void showPieChart(View v, final int ano){
        Log.d(BeneficioFragment.class.getName(), "showPieChart:"+ano);
        ((TextView)v.findViewById(R.id.title)).setText(String.valueOf(ano));
        ((TextView)v.findViewById(R.id.title)).setTextColor(Color.BLUE);

        // The previous arrow hides only when the year equals 2013 exactly. For example, stepping
        // back from 2014 to 2013 hides it, so 2013 is the lowest year reachable by tapping.
        if(ano==2013){
            v.findViewById(R.id.previousyear).setVisibility(View.INVISIBLE);
        }else{
            v.findViewById(R.id.previousyear).setVisibility(View.VISIBLE);
        }
        // The next arrow hides only on an exact match. With currentYear 2016 and a shown year of
        // 2016 it is invisible, while for 2015 it is visible.
        if(ano==currentYear){
            v.findViewById(R.id.nextyear).setVisibility(View.INVISIBLE);
        }else{
            v.findViewById(R.id.nextyear).setVisibility(View.VISIBLE);
        }
        int numFaturas = FacturasDB.getInstance(getActivity()).getFacturaCount(ano);

        // For example, a count of 0 sets temFaturas to false, so the invoice button then opens the
        // no-invoices dialog instead of the list.
        temFaturas = numFaturas>0;
        Log.d(BeneficioFragment.class.getName(), "temFaturas:"+temFaturas);
        Log.d(BeneficioFragment.class.getName(), "isFirstUpdateDone:"+UpdatefaturasService.isFirstUpdateDone(getActivity()));

        // The loading indicator shows only when the year has no invoices and the first update has
        // not yet been done. Once either condition changes, the next repaint hides it.
        if(!temFaturas && !UpdatefaturasService.isFirstUpdateDone(getActivity())){
            v.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }else {
            v.findViewById(R.id.loading).setVisibility(View.GONE);
        }

        FacturasDB.getInstance(getActivity()).getContas(false);

        ((TextView)v.findViewById(R.id.benefrestaurante)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C03", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.benefautomovies)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C01", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.benefbikes)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C02", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.benefestetica)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C04", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.benefsaude)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C05", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.benefeducacao)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C06", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.benefimoveis)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C07", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.beneflares)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C08", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.benefgerais)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C99", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.benefveterinario)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C09", getActivity()) + "\u20ac");
        ((TextView)v.findViewById(R.id.benefpasses)).setText(BeneficioLocalDB.getBeneficio(null, ano, "C10", getActivity()) + "\u20ac");

        ((TextView)v.findViewById(R.id.total)).setText(BeneficioLocalDB.getBeneficio(null, ano, null, getActivity())+ "\u20ac");

        Log.d(BeneficioFragment.class.getName(), "======================================");
        // Recomputes the same total that the total text shows, with null taxpayer and null
        // category, only for the log.
        Log.d(BeneficioFragment.class.getName(), "totalbenef:"+ BeneficioLocalDB.getBeneficio(null, ano, null, getActivity()));
        Log.d(BeneficioFragment.class.getName(), "======================================");

        initLoad=true;

        // temFaturas is read at click time rather than captured. Because this listener is
        // reinstalled on each repaint, it matches the year shown.
        v.findViewById(R.id.faturas).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(temFaturas) {
                    Intent intent = new Intent(getActivity(), FaturaListActivity.class);
                    intent.putExtra("ano", ano);
                    startActivity(intent);
                }else{
                    showNaoTemFaturasDialog(getActivity(), ano);
                }
            }
        });

        // The statistics, category and invoice screens all receive the year through the "ano"
        // extra.
        v.findViewById(R.id.estatistica).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewEstatistica.class);
                intent.putExtra("ano", ano);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.categorias).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CategoriaListActivity.class);
                intent.putExtra("ano", ano);
                startActivity(intent);
            }
        });


        // The last argument is true for the first four icons. From the next block onward it is
        // ano>2014, so for 2013 and 2014 those later icons get false.
        Utilities.setCategoriaFinancas("C03", (ImageView)v.findViewById(R.id.restaurante),getActivity(),true);
        v.findViewById(R.id.restaurante).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C03", ano);
            }
        });

        Utilities.setCategoriaFinancas("C04", (ImageView)v.findViewById(R.id.estetica),getActivity(),true);
        v.findViewById(R.id.estetica).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C04", ano);
            }
        });

        Utilities.setCategoriaFinancas("C01", (ImageView)v.findViewById(R.id.automoveis),getActivity(),true);
        v.findViewById(R.id.automoveis).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C01", ano);
            }
        });

        Utilities.setCategoriaFinancas("C02", (ImageView)v.findViewById(R.id.bikes),getActivity(),true);
        v.findViewById(R.id.bikes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C02", ano);
            }
        });

        // For ano 2014, ano>2014 is false here, and showResumoCategoria also returns without a
        // dialog for C05 before 2015.
        Utilities.setCategoriaFinancas("C05", (ImageView)v.findViewById(R.id.saude),getActivity(),ano>2014);
        v.findViewById(R.id.saude).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C05", ano);
            }
        });


        Utilities.setCategoriaFinancas("C08", (ImageView)v.findViewById(R.id.lares), getActivity(), ano > 2014);
        v.findViewById(R.id.lares).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C08", ano);
            }
        });

        Utilities.setCategoriaFinancas("C07", (ImageView)v.findViewById(R.id.imoveis), getActivity(), ano > 2014);
        v.findViewById(R.id.imoveis).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C07", ano);
            }
        });

        Utilities.setCategoriaFinancas("C06", (ImageView)v.findViewById(R.id.educacao), getActivity(), ano > 2014);
        v.findViewById(R.id.educacao).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C06", ano);
            }
        });

        // The icon is set from "C77" while the tap opens the summary for "C99", the same code the
        // general benefit text uses.
        Utilities.setCategoriaFinancas("C77", (ImageView)v.findViewById(R.id.gerais), getActivity(), ano >2014);
        v.findViewById(R.id.gerais).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C99", ano);
            }
        });

        Utilities.setCategoriaFinancas("C10", (ImageView)v.findViewById(R.id.passes), getActivity(), ano>2014);
        v.findViewById(R.id.passes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C10", ano);
            }
        });

        Utilities.setCategoriaFinancas("C09", (ImageView)v.findViewById(R.id.veterinario), getActivity(),ano>2014);
        v.findViewById(R.id.veterinario).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumoCategoria(getActivity(), "C09", ano);
            }
        });

        // The issuer list is opened without a year extra, unlike the other screens.
        v.findViewById(R.id.comerciantes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EmitenteListActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * For years before 2015 the codes C08, C06, C07, C05 and C77 (the general expenses, whose icon
     * asks for C99) return here without showing any dialog, so tapping those icons then does nothing.
     */
    private void showResumoCategoria(final Context ctx,String cat,int ano){

        // For example, with ano 2014 and cat "C03" no listed code matches, so the dialog is still
        // built; the same code in 2015 passes as well.
        if(ano<2015 && (  "C08".equals(cat)
                       || "C06".equals(cat)
                       || "C07".equals(cat)
                       || "C05".equals(cat)
                       || "C77".equals(cat)
                       || "C99".equals(cat)) ){
            return;
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(ctx);
        final LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated with no parent, because the view is handed to the dialog builder, which
        // attaches it.
        final View mView=inflater.inflate(R.layout.detalhebeneficiocategoria, null);

        final LinearLayout slidersLayour = (LinearLayout) mView.findViewById(R.id.slidersLayour);
        // This list drives both the per-taxpayer sliders and the count passed to the aggregate
        // maximum below.
        List<Contribuinte> contribuintes = FacturasDB.getInstance(getActivity()).getContas(false);
        final ListView listView = (ListView)mView.findViewById(R.id.listfaturas);

        TextView myhideshowfaturas=(TextView)mView.findViewById(R.id.showhidefaturas);
        // Toggles between the invoice list and the slider panel, which are never both shown by
        // this handler. The label switches between the hide and show strings to match.
        myhideshowfaturas.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listView.getVisibility()==View.GONE) {
                    ((TextView)v.findViewById(R.id.showhidefaturas)).setText(getString(R.string.esconderfaturas));
                    listView.setVisibility(View.VISIBLE);
                    slidersLayour.setVisibility(View.GONE);
                }else{
                    ((TextView)v.findViewById(R.id.showhidefaturas)).setText(getString(R.string.mostrarfaturas));
                    listView.setVisibility(View.GONE);
                    slidersLayour.setVisibility(View.VISIBLE);
                }
            }
        });

        // Per-taxpayer bars are added only when there are at least two taxpayers. With a single
        // one, only the aggregate bar and totals appear.
        if(contribuintes.size()>1) {
            for (Contribuinte contribuinte : contribuintes) {
                View sliderItem = inflater.inflate(R.layout.iconprogressvalue, null);
                TextView benefit = (TextView) sliderItem.findViewById(R.id.benefit);
                TextView spent = (TextView) sliderItem.findViewById(R.id.spent);
                TextView account = (TextView) sliderItem.findViewById(R.id.account);
                Utilities.setAccountIndicator(getActivity(), contribuinte.getCleanNif(), contribuinte.getNome(), account);

                final ProgressBar pbMukhiya = (ProgressBar) sliderItem.findViewById(R.id.progress);
                // The casts to int drop the fraction. For example, a maximum of 250.7 becomes 250,
                // so the bar can read as full slightly early.
                pbMukhiya.setMax((int) BeneficioLocalDB.getMaxBeneficioPorNif(ano, cat));
                pbMukhiya.setProgress((int) BeneficioLocalDB.getBeneficio(contribuinte.getCleanNif(), String.valueOf(ano), cat, ctx));
                benefit.setText(BeneficioLocalDB.getBeneficio(contribuinte.getCleanNif(), String.valueOf(ano), cat, ctx) + "\u20ac");
                // The benefit and spent texts come from getBeneficio and getValor for this
                // taxpayer's NIF, year and category.
                spent.setText(BeneficioLocalDB.getValor(contribuinte.getCleanNif(), String.valueOf(ano), cat, ctx) + "\u20ac");
                slidersLayour.addView(sliderItem);
            }
        }

        final ProgressBar progressTotal = (ProgressBar) mView.findViewById(R.id.progressTotal);
        // The aggregate maximum depends on the number of taxpayers, and the same value, cast to
        // int, appears after the slash in the description text.
        progressTotal.setMax((int) BeneficioLocalDB.getMaxBeneficioPorAgregado(ano, cat, contribuintes.size()));
        progressTotal.setProgress((int) BeneficioLocalDB.getBeneficio(null, ano, cat, ctx));
        ((TextView)mView.findViewById(R.id.valuetotaldesc)).setText(getString(R.string.beneficio) + " "
                + BeneficioLocalDB.getBeneficio(null, ano, cat, ctx)
                + "\u20ac"
                + " / "
                + (int)BeneficioLocalDB.getMaxBeneficioPorAgregado(ano, cat, contribuintes.size())
                + "\u20ac");


        Utilities.setCategoriaFinancas(cat, (ImageView)mView.findViewById(R.id.cat),ctx,ano>2014);
        // Loads this year's invoices for the category, with the "R" and null filters passed as
        // shown, and then replaces the list with its date-ordered version.
        List<Factura> faturasFiltradas =  FacturasDB.getInstance(ctx).getAllFacturas(ano, "R", null, cat);

        faturasFiltradas = Utilities.getOrderedFacturasByDate(faturasFiltradas);
        ((TextView)mView.findViewById(R.id.textactividade)).setText(Utilities.getCategoriaBeneficio(ctx, cat, ano));

        Log.d(BeneficioFragment.class.getName(), "totalsemlimites:"+cat);
        ((TextView)mView.findViewById(R.id.totaldepoiscortes)).setText(BeneficioLocalDB.getValor(null, String.valueOf(ano), cat, getActivity())  + "\u20ac");

        // The adapter gets the application context, not the dialog's, and false as its third
        // argument.
        FacturaAdapter mAdapter = new FacturaAdapter(ctx.getApplicationContext(), faturasFiltradas, false);
        listView.setAdapter(mAdapter);
        // Tapping an invoice opens its detail screen. The issuer NIF and document id are passed
        // under the screen's own keys, and the document id is passed again as "item_id".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Factura item = (Factura) listView.getItemAtPosition(position);
                Log.d(BeneficioFragment.class.getName(), "showPieChart:"+item.getNifEmitente()+" "+item.getIdDocumento());
                Intent intent = new Intent(ctx, FaturaDetailActivity.class);
                Bundle b=new Bundle();
                b.putString(FaturaDetailActivity.CONTRIBUINTE, item.getNifEmitente());
                b.putString(FaturaDetailActivity.IDDOCUMENTO, item.getIdDocumento());
                b.putString("item_id", item.getIdDocumento());
                intent.putExtras(b);
                ctx.startActivity(intent);
            }
        });

        // The OK button has an empty handler. AlertDialog dismisses the dialog on a button press
        // by itself, so no code is needed there.
        mBuilder.setView(mView)
                .setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }

        });
        AlertDialog mDialog=mBuilder.create();

        mDialog.show();
    }



    /**
     * Informs the user that the year has no invoices to list, with the year inserted into the
     * message.
     */
    private void showNaoTemFaturasDialog(Context ctx, int ano){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // String.replace swaps every literal "${ano}" in the resource text for the year, with no
        // regex or format parsing.
        String txt = ctx.getString(R.string.naotemfaturas).replace("${ano}",String.valueOf(ano));
        builder.setMessage(txt);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Saves the year that getSelectedYear later reads. commit writes synchronously, and its
     * boolean result is ignored here.
     */
    public void setSelectedYear(int selectedcardyear) {
        SharedPreferences settings = getActivity().getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("selectedcardyear",selectedcardyear);
        editor.commit();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener interface, otherwise attaching fails
        // immediately with a RuntimeException.
        if (activity instanceof OnBeneficioInteractionListener) {
            mListener = (OnBeneficioInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so it is not held after detaching.
        mListener = null;
    }

    @Override
    public void updateYourself() {
        // Repaints the kept view with the in-memory selectedYear, not the saved preference, and
        // does nothing until a view exists.
        if(viewHolder!=null)
        showPieChart(viewHolder, selectedYear);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnBeneficioInteractionListener {
    }

}
