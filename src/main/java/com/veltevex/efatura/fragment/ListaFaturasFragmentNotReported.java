/*
 * Lists invoices whose issue date is 60 to 399 days before now, and falls back to possibly
 * duplicated invoices when the query finds nothing. getFacturas picks a start year, queries
 * FacturasDB and filters the result by age. getTextViewStatus then replaces each row's status with
 * that age in days, shown in red, and getTextViewDate hides the date. No actions are offered and
 * at most 5 rows are shown.
 */
package com.veltevex.efatura.fragment;

import android.view.View;
import android.widget.TextView;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.graphics.Color;

public class ListaFaturasFragmentNotReported extends ListaFaturasFragment {

    public static int MAX_OLD_FATURA = 60;

    /**
     * Used only by getTextViewStatus; getFacturas builds its own local formatter with the same
     * pattern.
     */
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Age in days of the last row rendered by getTextViewStatus; it starts at 61 and each
     * successful parse overwrites it.
     */
    private long old = MAX_OLD_FATURA + 1;

    @Override
    public List<Factura> getFacturas() {

        Calendar gc = new GregorianCalendar();
        gc.setTime(new Date(System.currentTimeMillis()));
        Log.d(ListaFaturasFragmentNotReported.class.getName(), "getfatura:" + gc.get(Calendar.MONTH));
        int anoinicio = Utilities.getYearToStartFrom();
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. From April on, the query starts
        // one year after getYearToStartFrom.
        if (gc.get(Calendar.MONTH) + 1 > 3) {
            anoinicio = anoinicio + 1;
        }
        Log.d(ListaFaturasFragmentNotReported.class.getName(), "getfatura:" + anoinicio);

        List<Factura> fats = FacturasDB.getInstance(getActivity()).getAllFacturas(anoinicio, null, null, null, true);
        Log.d(ListaFaturasFragmentNotReported.class.getName(), "getfatura:" + fats.size());
        if (fats.size() > 0) {

            fats = Utilities.getOrderedFacturasByCriacaoAndDateINverted(fats);
            long days = 61;
            List<Factura> factutar = new ArrayList<Factura>();
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
            // The loop stops at the first non-duplicate invoice aged 60 days or less. For ages 75,
            // 450 and 45 in that order, 75 is added, 450 is skipped and 45 ends the loop. A parse
            // failure keeps the previous age, and possible duplicates never change it.
            for (int i = 0; i < fats.size() && days > 60; i++) {

                if (!fats.get(i).isDuplicadapossivel()) {
                    try {
                        Date date = sf.parse(fats.get(i).getDataEmissaoDocumento());

                        days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // An age of exactly 60 is still added, and the loop condition then ends the
                    // scan.
                    if (days >= 60 && days < 400) {
                        Log.d(ListaFaturasFragmentNotReported.class.getName(), "days:" + days);
                        factutar.add(fats.get(i));
                    }
                }
            }
            return factutar;
        } else {
            // Reached only when the query returned no invoices at all. This fallback list is
            // ordered but not filtered by age.
            fats = FacturasDB.getInstance(getActivity()).getAllFacturasPossivelmenteDuplicadas(Utilities.getYearToStartFrom());
            return Utilities.getOrderedFacturasByCriacaoAndDate(fats);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.maisdendias).replace("%1s", String.valueOf(60));
    }


    @Override
    public void getTextViewStatus(TextView status, String estado, String estadoDesc, String dataForEditTextInView) {
        if (status != null) {
            try {
                Date date = sf.parse(dataForEditTextInView);
                // Whole days between now and the parsed date, as in getFacturas. If parsing fails,
                // the status view keeps its previous text and colour.
                old = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime());
                status.setText(old + " " + getString(R.string.dias));
                status.setTextColor(Color.RED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void getTextViewDate(TextView date, String dataForEditTextInView) {
        // The age shown in the status line takes the place of the date, so the date view is
        // removed from the layout.
        date.setVisibility(View.GONE);
    }

    @Override
    public List<ActionToIntent> getActionsList() {
        return null;
    }

    @Override
    public int getLimitFacturasToShow() {
        return 5;
    }
}
