package com.veltevex.efatura.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.veltevex.efatura.R;
import com.veltevex.efatura.utils.Log;

/**
 * Dialog asking for a line value and an IVA rate. The host activity must implement
 * NoticeDialogListener, or the cast on OK throws ClassCastException.
 */
public class ValorLinhaFragment extends DialogFragment {
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface NoticeDialogListener {
	   public void onValorIvaActualizado(String valor, String iva);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
  
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Null parent, because the AlertDialog hosts the view through setView.
        View dialogView = inflater.inflate(R.layout.inserirlinhafactura, null);

        final EditText valor = ((EditText) dialogView.findViewById(R.id.valor));
        // The spinner position indexes array_iva_number on OK, so both must list the rates in the
        // same order.
        final Spinner iva = ((Spinner) dialogView.findViewById(R.id.iva));

        builder.setTitle(R.string.inserirvalor);
        builder.setView(dialogView)
		       .setPositiveButton("ok", new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int id) {
		              String valorFactura1 = valor.getText().toString();
		              Log.d(ValorLinhaFragment.class.getName(), "Valor1:"+valorFactura1);
		              
		              // Zeros are stripped only for the check: "0.00" becomes "." and "000"
		              // becomes "", and both are rejected. "10" becomes "1" and passes. The
		              // listener gets the untouched text.
		              valorFactura1 = valorFactura1.replaceAll("0", "");
		              Log.d(ValorLinhaFragment.class.getName(), "Valor2:"+valorFactura1);
		              
		              //Verificar de a linha a inserir é valido não pode estar a zero
		              if("".equals(valorFactura1) || ".".equals(valorFactura1)){
		            	  Toast.makeText(getActivity(), getString(R.string.linhaszero), Toast.LENGTH_LONG).show();
		              }else{
			               // Send the positive button event back to the host activity
		            	  ((NoticeDialogListener) getActivity()).onValorIvaActualizado(valor.getText().toString(), getResources().getStringArray(R.array.array_iva_number)[iva.getSelectedItemPosition()]);
		              }
		           }
		       })
		       .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User cancelled the dialog
		           }
		       });
        
        // Both buttons dismiss the dialog. A rejected zero value only shows a toast and sends
        // nothing.
        return builder.create();
    }
}
