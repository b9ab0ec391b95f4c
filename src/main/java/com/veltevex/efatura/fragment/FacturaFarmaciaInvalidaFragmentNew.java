/*
 * Shows one pharmacy invoice from a sequence and lets the user state whether it has a prescription
 * part and its value, then passes the corrected invoice to the host activity. newInstance sets the
 * invoice, index and total directly and copies the document id, index and total into the
 * arguments, which onCreate uses to reload them from FacturasDB after the system recreates the
 * fragment. The two checkboxes act as exclusive choices through their click listeners, which
 * enable or disable the value field and the fill-with-total button. The corrigir button validates
 * the choice and value and calls onCorrigirFatura on the listener taken from the host in onAttach.
 */
package com.veltevex.efatura.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;

public class FacturaFarmaciaInvalidaFragmentNew extends Fragment {

    /**
     * Set from the host context in onAttach and cleared in onDetach; the corrigir click uses it
     * directly, so it expects the fragment to be attached when the button is pressed.
     */
    private OnFacturaSLiderFragmentInteraction mListener;
    private Factura fatura;
    /**
     * Zero-based position of this invoice in the sequence; it is shown as index + 1, e.g. index 2
     * with total 5 displays "3 / 5", and is passed back unchanged in onCorrigirFatura.
     */
    private int index = 0;
    private int total = 0;

    private View viewHolder = null;

    /**
     * newInstance sets these fields and keeps the invoice's id, index and size in the arguments,
     * from which onCreate reloads them when the system recreates the fragment.
     */
    private void setFatura(Factura fatura, int i, int size) {
        this.fatura = fatura;
        this.index = i;
        total = size;
    }

    public FacturaFarmaciaInvalidaFragmentNew() {
    }

    public static FacturaFarmaciaInvalidaFragmentNew newInstance(Factura fatura,int i,int size) {
        FacturaFarmaciaInvalidaFragmentNew fragment = new FacturaFarmaciaInvalidaFragmentNew();
        fragment.setFatura(fatura,i,size);
        Bundle args = new Bundle();
        args.putString("idDocumento", fatura.getIdDocumento());
        args.putInt("index", i);
        args.putInt("total", size);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When built by newInstance the invoice is already set and the database lookup is skipped;
        // after recreation only the empty constructor ran, so the fields are rebuilt from the
        // arguments.
        if (fatura == null && getArguments() != null)
            setFatura(FacturasDB.getInstance(getActivity()).getFactura(getArguments().getString("idDocumento")),
                    getArguments().getInt("index"), getArguments().getInt("total"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(FacturasFarmaciaFragment.class.getName(), "onCreateView1:" + viewHolder);
        // A new view is inflated on every call and replaces the previous viewHolder, which is why
        // the two logs can show different views.
        viewHolder = inflater.inflate(R.layout.fragment_factura_farmacia_invalida, container, false);
        Log.d(FacturasFarmaciaFragment.class.getName(),"onCreateView2:" + viewHolder);
        ((CheckBox) viewHolder.findViewById(R.id.naotemreceita)).setChecked(false);
        ((CheckBox) viewHolder.findViewById(R.id.temreceita)).setChecked(false);
        // Starts from a neutral state: both boxes unchecked and the value field and fill button
        // disabled, so the user must pick one box before corrigir accepts anything.
        viewHolder.findViewById(R.id.valueReceita).setEnabled(false);
        ((EditText) viewHolder.findViewById(R.id.valueReceita)).setText("");
        viewHolder.findViewById(R.id.valortotalopt).setEnabled(false);

        ((TextView) viewHolder.findViewById(R.id.nome)).setText(fatura.getNomeEmitente());
        ((TextView) viewHolder.findViewById(R.id.valueTotal)).setText(fatura.getValorTotalEmEuros() + " €");
        ((TextView) viewHolder.findViewById(R.id.data)).setText(fatura.getDataEmissaoDocumento() + "");
        ((TextView) viewHolder.findViewById(R.id.index)).setText((index + 1) + " / " + total);

        ((TextView) viewHolder.findViewById(R.id.adquirente)).setText(fatura.getNomeAdquirente() + "");



        viewHolder.findViewById(R.id.corrigir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(FacturasFarmaciaFragment.class.getName(), "Checking button : " + ((EditText) viewHolder.findViewById(R.id.valueReceita)).getText());
                // With neither box checked only a toast asking to state the prescription is shown
                // and nothing is changed.
                if (!((CheckBox) viewHolder.findViewById(R.id.temreceita)).isChecked() && !((CheckBox) viewHolder.findViewById(R.id.naotemreceita)).isChecked()) {
                    Toast.makeText(getActivity(), R.string.definirsereceita, Toast.LENGTH_LONG).show();
                } else {
                    // The -1 start value survives a failed parse, so empty or non-numeric text
                    // such as "12,5" falls into the negative check below and is rejected.
                    float valueConfirmado = -1;
                    if (((CheckBox) viewHolder.findViewById(R.id.naotemreceita)).isChecked())
                        valueConfirmado = 0;
                    // Otherwise any parseable text in the field is the value; the text left in the
                    // disabled field does not replace the 0 set above.
                    else try {
                        valueConfirmado = Float.parseFloat(((EditText) viewHolder.findViewById(R.id.valueReceita)).getText().toString());
                    } catch (Exception ex) {

                    }

                    // The accepted range is 0 to the invoice total inclusive, e.g. with a total of
                    // 12.5, "12.5" is accepted and "13" shows the toast with the total.
                    if (valueConfirmado < 0 || valueConfirmado > fatura.getValorTotalEmEuros()) {
                        Toast.makeText(getActivity(), getString(R.string.valoereceitainvalido) + " " + fatura.getValorTotalEmEuros() + "€", Toast.LENGTH_LONG).show();
                    } else {
                        // The value is written into the in-memory invoice before it is handed with
                        // its index to the host.
                        fatura.setValorReceita(valueConfirmado);
                        mListener.onCorrigirFatura(fatura,index);
                    }
                }
            }
        });

        // A CheckBox toggles itself before its click listener runs, so this listener always
        // unchecks the other box and enables entry, even when the click has just unchecked this
        // box.
        viewHolder.findViewById(R.id.temreceita).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(FacturasFarmaciaFragment.class.getName(), "Checking");
                ((CheckBox) viewHolder.findViewById(R.id.naotemreceita)).setChecked(false);
                viewHolder.findViewById(R.id.valueReceita).setEnabled(true);
                viewHolder.findViewById(R.id.valortotalopt).setEnabled(true);
            }
        });
        // Disabling the field leaves its text in place; corrigir ignores that text and uses 0
        // whenever this box is checked.
        viewHolder.findViewById(R.id.naotemreceita).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(FacturasFarmaciaFragment.class.getName(), "Checking");
                ((CheckBox) viewHolder.findViewById(R.id.temreceita)).setChecked(false);
                viewHolder.findViewById(R.id.valueReceita).setEnabled(false);
                viewHolder.findViewById(R.id.valortotalopt).setEnabled(false);

            }
        });

        // Copies the full invoice total into the field, e.g. "12.5", which then passes the range
        // check because it equals the total.
        viewHolder.findViewById(R.id.valortotalopt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) viewHolder.findViewById(R.id.valueReceita)).setText(String.valueOf(fatura.getValorTotalEmEuros()));
            }
        });

        if(((CheckBox) viewHolder.findViewById(R.id.temreceita)).isChecked()) {
            ((CheckBox) viewHolder.findViewById(R.id.naotemreceita)).setChecked(false);
            viewHolder.findViewById(R.id.valueReceita).setEnabled(true);
            viewHolder.findViewById(R.id.valortotalopt).setEnabled(true);

        }
        return viewHolder;
    }
    @Override
    public void onResume() {


        // Checkbox state can be restored by the framework after onCreateView has reset it, so this
        // reapplies the enable rule for a restored temreceita check before the screen is shown.
        if(viewHolder.findViewById(R.id.temreceita) != null) {
            if (((CheckBox) viewHolder.findViewById(R.id.temreceita)).isChecked()) {
                ((CheckBox) viewHolder.findViewById(R.id.naotemreceita)).setChecked(false);
                viewHolder.findViewById(R.id.valueReceita).setEnabled(true);
                viewHolder.findViewById(R.id.valortotalopt).setEnabled(true);
            }
        }

        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnFacturaSLiderFragmentInteraction) {
            mListener = (OnFacturaSLiderFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * The host receives the invoice with its prescription value set and the index it was shown at.
     */
    public interface OnFacturaSLiderFragmentInteraction {

        public void onCorrigirFatura(Factura factura, int index);
    }

}
