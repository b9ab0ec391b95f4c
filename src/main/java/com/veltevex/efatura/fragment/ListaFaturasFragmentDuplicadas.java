/*
 * Lists facturas flagged as possible duplicates, from the year given by
 * Utilities.getYearToStartFrom onward. They are ordered by creation and date, capped at five rows
 * and shown with no footer action.
 */
package com.veltevex.efatura.fragment;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

public class ListaFaturasFragmentDuplicadas extends ListaFaturasFragment {
    @Override
    public List<Factura> getFacturas() {
        return Utilities.getOrderedFacturasByCriacaoAndDate(FacturasDB.getInstance(getActivity()).getAllFacturasPossivelmenteDuplicadas(Utilities.getYearToStartFrom()));
    }

    @Override
    public String getTitle() {
        return getString(R.string.possivelmenteduplicadas);
    }

    @Override
    public List<ActionToIntent> getActionsList() {
        // Returning null makes the base class hide the footer.
        return null;
    }

    @Override
    public int getLimitFacturasToShow() {
        return 5;
    }
}
