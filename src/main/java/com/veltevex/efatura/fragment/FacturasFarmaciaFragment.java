/*
 * Shows a card with the number of pharmacy invoices whose prescription still needs confirming and
 * a link that opens CorrigirFaturasFarmacia. The count comes from
 * Utilities.getNumeroFacturasConfirmarReceita, and the whole card is hidden when it is zero. When
 * registered as a preference listener, it refreshes the count and visibility on changes to the
 * NumeroFacturasConfirmarReceita key, once onCreateView has run.
 */
package com.veltevex.efatura.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltevex.efatura.CorrigirFaturasFarmacia;
import com.veltevex.efatura.R;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

public class FacturasFarmaciaFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,UpdateableFragment {

    private String mParam1;
    private String mParam2;

    /**
     * Null until onCreateView sets it, which lets onSharedPreferenceChanged skip updates that
     * arrive before the view exists.
     */
    private TextView numberInvoices = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vfaturacorrigir = inflater.inflate(R.layout.cardfaturassaudefragment, container, false);


        numberInvoices = (TextView) vfaturacorrigir.findViewById(R.id.numberinvoices);
        int numero = Utilities.getNumeroFacturasConfirmarReceita(getActivity());
        numberInvoices.setText(String.valueOf(numero));


        TextView vermais = (TextView) vfaturacorrigir.findViewById(R.id.vermais);
        // The string resource is parsed as HTML so it can carry markup.
        vermais.setText(Html.fromHtml(getString(R.string.corrigirtodas)));
        vermais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), CorrigirFaturasFarmacia.class));
            }
        });

        // The card root itself is hidden, so a count of 0 leaves no empty space.
        if (numero > 0) {
            vfaturacorrigir.setVisibility(View.VISIBLE);
        } else {
            vfaturacorrigir.setVisibility(View.GONE);
        }

        return vfaturacorrigir;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(FacturasFarmaciaFragment.class.getName(),"onSharedPreferenceChanged:" + key);
        if("NumeroFacturasConfirmarReceita".equals(key)){
            if(numberInvoices != null) {
                int numero = Utilities.getNumeroFacturasConfirmarReceita(getActivity());
                numberInvoices.setText(String.valueOf(numero));
                // getView() returns the card root from onCreateView, so the same visibility rule
                // as at creation is applied.
                getView().setVisibility(numero > 0 ? View.VISIBLE : View.GONE);
            }
        }

    }

    @Override
    public void updateYourself() {

    }
}
