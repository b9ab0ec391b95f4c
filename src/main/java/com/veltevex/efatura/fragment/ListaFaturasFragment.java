/*
 * Base card that lists facturas supplied by a subclass. The subclass also gives the title, footer
 * actions and a row limit. The root view is inflated once and reused on later onCreateView calls.
 * updateUI rebuilds up to the limit of rows, shows the full count in the title and hides the whole
 * card when the list is empty. updateYourself, from UpdateableFragment, reruns updateUI so a host
 * can refresh the card.
 */
package com.veltevex.efatura.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltevex.efatura.FaturaDetailActivity;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

/**
 * Fragment that shows a list of facturas given by the subclass.
 * It adds the facturas in the order given by the getFacturas method
 */
abstract public class ListaFaturasFragment extends Fragment implements UpdateableFragment {

    /**
     * Last list returned by getFacturas; row click handlers read it at click time.
     */
    protected List<Factura> facturas = null;
    /**
     * getTextViewStatus replaces this color with the TextView's own color only while it equals
     * Color.WHITE, so a subclass that sets WHITE gets the row's native color.
     */
    protected int defaultColor = Color.RED;
    /**
     * Inflated once and kept across onCreateView calls.
     */
    private View v = null;
    /**
     * Saved in onCreateView so updateUI can inflate rows later, including from updateYourself.
     */
    private LayoutInflater inflater = null;


    public ListaFaturasFragment() {
    }

    /**
     * Called on every updateUI; the result's size is read directly, so it must not be null.
     */
    abstract public List<Factura> getFacturas();

    abstract public String getTitle();

    abstract public List<ListaFaturasFragment.ActionToIntent> getActionsList();

    /**
     * Caps the rows drawn; the title still shows the total count.
     */
    abstract public int getLimitFacturasToShow();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        this.inflater = inflater;
        if (v == null)
            v = inflater.inflate(R.layout.fragment_lista_faturas, container, false);
        Log.i(ListaFaturasFragment.class.getName(), "On create view");
        updateUI();
        return v;
    }

    private void updateUI() {
        Log.i(ListaFaturasFragment.class.getName(), "updateUI");
        // Refreshes the list and puts its total in the title, for example "Title (12)".
        facturas = getFacturas();
        ((TextView) v.findViewById(R.id.title)).setText(getTitle() + " (" + facturas.size() + ")");
        LinearLayout lin = ((LinearLayout) v.findViewById(R.id.container));
        // Removes the previous rows before rebuilding.
        lin.removeAllViews();
        // Stops at the smaller of the list size and the limit; 12 facturas with a limit of 5 give
        // 5 rows.
        for (int i = 0; i < facturas.size() && i < getLimitFacturasToShow(); i++) {
            // Copies the loop index into a final variable so the click handler can capture it.
            final int index=i;
            View factura = this.inflater.inflate(R.layout.faturasinvalidasitem, null);
            factura.findViewById(R.id.itemlayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d("asd","clicked");
                    Bundle arguments = new Bundle();
                    Factura f = facturas.get(index);
                    Intent detailIntent =
                            new Intent(getActivity(), FaturaDetailActivity.class);
                    // Only the document id is passed to the detail activity.
                    arguments.putString("item_id", f.getIdDocumento());
                    detailIntent.putExtras(arguments);
                    getActivity().startActivity(detailIntent);
                }
            });

            TextView tv = (TextView) factura.findViewById(R.id.comerciante);
            tv.setText(facturas.get(i).getNomeEmitente());

            tv = (TextView) factura.findViewById(R.id.valor);
            tv.setText(facturas.get(i).getValorTotalEmEuros() + " \u20ac");

            // Documents of type "NC" and rows whose benefit state is "O" or "A" are greyed out and
            // shown with a leading minus; every other row keeps the plain amount.
            if ("NC".equals(facturas.get(i).getTipoDocumento())) {
                ((TextView) factura.findViewById(R.id.comerciante)).setTextColor(Color.LTGRAY);
                tv.setTextColor(Color.LTGRAY);
                tv.setText("-" + facturas.get(i).getValorTotalEmEuros() + " \u20ac");
            }   else if ("O".equals(facturas.get(i).getEstadoBeneficio()) || "A".equals(facturas.get(i).getEstadoBeneficio())) {
                ((TextView) factura.findViewById(R.id.comerciante)).setTextColor(Color.LTGRAY);
                tv.setTextColor(Color.LTGRAY);
                tv.setText("-" + facturas.get(i).getValorTotalEmEuros() + " \u20ac");
            }   else {
                tv.setText(facturas.get(i).getValorTotalEmEuros() + " \u20ac");
            }

            tv = (TextView) factura.findViewById(R.id.data);
            getTextViewDate(tv, facturas.get(i).getDataEmissaoDocumento());

            tv = (TextView) factura.findViewById(R.id.estado);
            // Sets the status text and color, but getTextViewStatus then hides the view.
            getTextViewStatus(tv, facturas.get(i).getEstadoBeneficio(), facturas.get(i).getEstadoBeneficioDesc(), facturas.get(i).getDataEmissaoDocumento());

            ImageView estadoBeneficio = (ImageView) factura.findViewById(R.id.tipoempresa);
            Utilities.setFaturaPicture(facturas.get(i).getNifEmitente(), facturas.get(i).getCae(), facturas.get(i).getActividadeEmitente(), facturas.get(i).getEstadoBeneficio(), facturas.get(i).isDuplicadapossivel(), estadoBeneficio, getActivity());

            // Marks the row with the acquirer account it belongs to.
            Utilities.setAccountIndicator(getActivity(), facturas.get(i).getNifAdquirente(), facturas.get(i).getNomeAdquirente(), ((TextView) factura.findViewById(R.id.account)));

            //Populate menu and invoke the clicks
            if (getActionsList() != null && getActionsList().size() > 0) {
                // Only the first action is used, as the footer link. It is wired again on each row
                // with the same result. With no actions the footer is hidden if the layout has
                // one.
                final ActionToIntent actionToIntent = getActionsList().get(0);
                TextView verTodas = (TextView) v.findViewById(R.id.vermais);
                verTodas.setText(Html.fromHtml(actionToIntent.getName()));
                verTodas.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(actionToIntent.getIntent());
                    }
                });
            } else {
                if ( v.findViewById(R.id.footermess) != null ) v.findViewById(R.id.footermess).setVisibility(View.GONE);
            }
            lin.addView(factura);
        }
        // An empty list hides the whole card; with rows it is shown again.
        if (facturas.size() == 0) {
            v.setVisibility(View.GONE);
        } else v.setVisibility(View.VISIBLE);
    }

    /**
     * Pairs an HTML label with the intent started from the footer link. As an inner class, it
     * needs a fragment instance to be created.
     */
    public class ActionToIntent {
        private String name;
        private Intent intent;

        public ActionToIntent(String name, Intent intent) {
            setName(name);
            setIntent(intent);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Intent getIntent() {
            return intent;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }
    }

    @Override
    public void updateYourself() {
        updateUI();
    }

    /**
     * States "N", "D" and "P" turn red; any other state uses defaultColor. The view is then hidden
     * either way.
     */
    public void getTextViewStatus(TextView t, String estado, String estadoDesc, String timestamp) {
        if (t != null) {
            if (defaultColor == Color.WHITE) defaultColor = t.getCurrentTextColor();
            if ("N".equals(estado) || "D".equals(estado) || "P".equals(estado)) {
                t.setTextColor(Color.RED);
            } else t.setTextColor(defaultColor);
            t.setText(estadoDesc);
            t.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the timestamp string exactly as stored, with no formatting.
     */
    public void getTextViewDate(TextView t, String timestamp) {
        t.setText(timestamp);
    }

}
