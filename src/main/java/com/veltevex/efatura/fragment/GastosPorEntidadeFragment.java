/*
 * Lists the issuers the user spent money with in a chosen year, each with its yearly total, and
 * opens EmitenteDetailActivity for a tapped issuer's nif. The year starts as the current year and
 * can be set by an "ano" argument or setAno, which rebuilds the list if the view exists.
 * getYearList loads each year's issuers from FacturasDB once and keeps them in yearMap, so
 * switching back to a year reuses the first result and does not see later database changes while
 * the fragment lives. updateUI clears the list container and inflates one row per issuer.
 */
package com.veltevex.efatura.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltevex.efatura.EmitenteDetailActivity;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class GastosPorEntidadeFragment extends Fragment {

    private String mParam1;
    private String mParam2;

    /**
     * Cache keyed by the year as a string, e.g. "2015"; getYearList fills it lazily, and nothing
     * in this class removes entries.
     */
    private HashMap<String,List<Emitente>> yearMap = new HashMap<String, List<Emitente>>();
    /**
     * Replaced by the current year in the constructor.
     */
    private int ano = 2014;
    private View viewHolder= null;


    public GastosPorEntidadeFragment() {
        Calendar c = new GregorianCalendar();
        c.setTime(new Date(System.currentTimeMillis()));
        ano = c.get(Calendar.YEAR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The year is applied as soon as arguments are set; setAno rebuilds the list only if the
        // view already exists.
        if(args.containsKey("ano")){
            int novoano = args.getInt("ano");
            setAno(novoano);
        }
    }

    public void setAno(int novoano){
        Log.d(GastosPorSetorFragment.class.getName(), "Update ano :"+novoano);
        ano = novoano;
        // Before onCreateView only the year is stored; onViewCreated builds the list.
        if(viewHolder != null)
            updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewHolder = inflater.inflate(R.layout.fragment_gastos_por_entidade, container, false);
        return viewHolder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewHolder = view;
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    private void updateUI(){
        Log.d(GastosPorSetorFragment.class.getName(), "viewHolder2:"+viewHolder);
        List<Emitente> emitents = getYearList();
        Log.d(GastosPorEntidadeFragment.class.getName(), "updateUI :"+emitents.size());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Rows are built from a copy of the cached list.
        List<Emitente> items = new ArrayList<Emitente>();
        for (Emitente item:emitents){
            items.add(item);
        }
        final LinearLayout itemslist = (LinearLayout) viewHolder.findViewById(R.id.itemslist);
        // Clearing first makes a repeated call, such as after a year change, replace the rows
        // instead of adding to them.
        itemslist.removeAllViews();

        // An empty year shows the nodata text followed by the year, and no rows are added.
        if(items.size() <1){
            viewHolder.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
            ((TextView)viewHolder.findViewById(R.id.nodata)).setText(getString(R.string.naofaturasparaano) + " " + ano);
        }else
            viewHolder.findViewById(R.id.nodata).setVisibility(View.GONE);

        for(int cont=0;cont<items.size();cont++) {
            // Inflated without a parent and attached to itemslist at the end of the loop.
            View view = inflater.inflate(R.layout.faturasinvalidasitem, null);
            Log.d(GastosPorEntidadeFragment.class.getName(), "adding cont:Size-->" + items.get(cont).getNomeParse());

            LinearLayout linearLayout = ((LinearLayout) view.findViewById(R.id.itemlayout));
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                }
            });

            // Date and state are hidden because each row is an issuer total; the value below is
            // divided by 100.0 and rounded to two places, e.g. 12345 shows "123.45 €".
            view.findViewById(R.id.estado).setVisibility(View.GONE);
            view.findViewById(R.id.data).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.comerciante)).setText(items.get(cont).getNomeParse());
            ((TextView) view.findViewById(R.id.valor)).setText(Utilities.round(items.get(cont).getValorTotal() / 100.0, 2) + " €");

            //Setting the picture
            Utilities.setFaturaPicture(items.get(cont).getNif(),items.get(cont).getCae(),items.get(cont).getActividade(),null,false,((ImageView) view.findViewById(R.id.tipoempresa)),getActivity());

            // Copied into a final local so each row's click listener opens its own issuer.
            final String nif = items.get(cont).getNif();
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(GastosPorEntidadeFragment.class.getName(), "clicked");
                        // Launch detail host activity.
                        Intent fullDetailIntent = new Intent(getActivity(), EmitenteDetailActivity.class);
                        // The issuer is identified to the detail activity by its nif under the
                        // "item_id" key.
                        fullDetailIntent.putExtra("item_id", nif);
                        startActivity(fullDetailIntent);
                    }
                });

            itemslist.addView(view);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    public OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {

    }

    private List<Emitente> getYearList() {
        Log.d(GastosPorEntidadeFragment.class.getName(), "getYearList :" + ano);

        // The first request for a year queries the database; later requests for that year return
        // the cached list.
        if(!yearMap.containsKey(String.valueOf(ano))) {
            yearMap.put(String.valueOf(ano), FacturasDB.getInstance(getActivity()).getEmitentesWithValor(ano, null));
        }

        return yearMap.get(String.valueOf(ano));
    }
}
