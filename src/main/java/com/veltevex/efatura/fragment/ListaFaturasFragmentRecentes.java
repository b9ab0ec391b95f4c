/*
 * Feeds the base list fragment with recently created invoices, fetched through
 * getAllFaturasByDataCriacao with the argument 5. They appear under the factrecentes title, the
 * single vermais action opens FaturaListActivity, and the display limit is 10.
 */
package com.veltevex.efatura.fragment;

import android.content.Intent;

import com.veltevex.efatura.FaturaListActivity;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;

import java.util.ArrayList;
import java.util.List;

public class ListaFaturasFragmentRecentes extends ListaFaturasFragment {

    @Override
    public List<Factura> getFacturas() {

        return FacturasDB.getInstance(getActivity()).getAllFaturasByDataCriacao(5);
    }

    @Override
    public String getTitle() {
        return getString(R.string.factrecentes);
    }

    @Override
    public List<ActionToIntent> getActionsList() {
        List<ActionToIntent> list = new ArrayList<ActionToIntent>();
        // Opens the full invoice list without extras.
        list.add(new ActionToIntent(getString(R.string.vermais), new Intent(getActivity(), FaturaListActivity.class)));

        return list;
    }

    @Override
    public int getLimitFacturasToShow() {
        return 10;
    }
}
