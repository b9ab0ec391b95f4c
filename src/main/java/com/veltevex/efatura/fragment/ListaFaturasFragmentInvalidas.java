/*
 * Supplies the base list fragment with the invoices that FacturasDB flags as invalid, counted from
 * the year Utilities.getYearToStartFrom returns. It shows them under the factinvalidas title,
 * offers one action that opens CorrigirFaturasActivity, and caps the list at 5 rows.
 */
package com.veltevex.efatura.fragment;

import android.content.Intent;

import com.veltevex.efatura.CorrigirFaturasActivity;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ListaFaturasFragmentInvalidas extends ListaFaturasFragment {

    @Override
    public List<Factura> getFacturas() {

        return FacturasDB.getInstance(getActivity()).getAllFacturasInvalidas(Utilities.getYearToStartFrom());
    }

    @Override
    public String getTitle() {
        return getString(R.string.factinvalidas);
    }

    @Override
    public List<ActionToIntent> getActionsList() {

        List<ActionToIntent> list = new ArrayList<ActionToIntent>();
        // The single action carries no extras, so the correction screen receives only the activity
        // as its context.
        list.add(new ActionToIntent(getString(R.string.corrigirtodas), new Intent(getActivity(), CorrigirFaturasActivity.class)));

        return list;
    }

    @Override
    public int getLimitFacturasToShow() {
        return 5;
    }
}
