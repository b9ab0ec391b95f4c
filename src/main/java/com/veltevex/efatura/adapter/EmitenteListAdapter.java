/*
 * Shows a fixed list of Emitente records, one freshly inflated row each with picture, display
 * name, address or NIF, and a total with its invoice count. checkItemAtPosition moves the
 * highlighted row and redraws; whether rows are highlighted and whether the total shows depend on
 * flags given to the constructor.
 */
package com.veltevex.efatura.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

public  class EmitenteListAdapter extends BaseAdapter{
	
	private boolean checkItems = false;
	private boolean showValue = false;
	private Context context = null;
	private int checkedAt = 0;
	LayoutInflater inflater;
    List<Emitente> arrayList;
	
	public EmitenteListAdapter(Context ctx,List<Emitente> lista,boolean showValue,boolean checkItems) {
		
		this.arrayList = lista;
		this.inflater = LayoutInflater.from(ctx);
		this.showValue = showValue;
		this.context = ctx;
		this.checkItems = checkItems;
	}
	
	/* interface methods */
	@Override
	public int getCount() { return arrayList.size(); }
	@Override
    public Object getItem(int position) { return arrayList.get(position); }
    @Override
    public long getItemId(int position) { return position; }
	
	public void checkItemAtPosition(int position){
		checkedAt = position;
		notifyDataSetChanged();
	}
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	Emitente emitente = arrayList.get(position);
    	// Every call inflates a new row, so rows that are not checked need no background reset.
    	View v = inflater.inflate(R.layout.emitenteitemrow, null);
		Utilities.setFaturaPicture(emitente.getNif(),emitente.getCae(), emitente.getActividade(),null, false,(ImageView) v.findViewById(R.id.imagemactividade),context);
		
		TextView nome = (TextView)v.findViewById(R.id.nome);
		if( !(emitente.getNomeParse()==null) && (!"null".equals(emitente.getNomeParse()))){
			nome.setText(emitente.getNomeParse());
			
		
		}
		nome.setTextColor(Color.BLACK);
		
		TextView nif = (TextView)v.findViewById(R.id.nif);
		// The second line shows the address when present and not the text "null", else the NIF.
		if( !(emitente.getAddress()==null) && (!"null".equals(emitente.getAddress()))){
			nif.setText(emitente.getAddress());
			
		
		}else{
			nif.setText(emitente.getNif());
		}
		
		v.setTag(nif);
		/*when items are checkable, highlight the checked one*/
    	if(checkItems && checkedAt==position)
    		v.setBackgroundColor(Color.parseColor("#ffffff")); 
    	
    	// The total is divided by 100 for display: 1250 with 3 invoices shows "12.5€ (3)", while
    	// zero or below shows "0.0€ (3)".
    	if(emitente.getValorTotal()>0.0){
    		((TextView) v.findViewById(R.id.valor)).setText(emitente.getValorTotal()/100.0 + "€ ("+emitente.getNumFaturas()+")");
    	}else{
    		((TextView) v.findViewById(R.id.valor)).setText("0.0€" + " ("+emitente.getNumFaturas()+")");
    		
    	}
    	// With showValue false the total keeps whatever visibility the layout gives it.
    	if(showValue){
    		v.findViewById(R.id.valor).setVisibility(View.VISIBLE);
    	}
		
		return v;
	}

    
    
  
}
