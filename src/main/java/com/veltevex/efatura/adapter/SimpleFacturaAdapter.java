/*
 * Shows a list of Factura records as rows with issuer, amount, date, category picture and account
 * indicator, finding the row's views again on every bind instead of caching them. Each row's tag
 * is set to its document id, and when checkItems is on, the row at checkedAt gets a white
 * background while the rest are transparent.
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
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

public class SimpleFacturaAdapter extends BaseAdapter  {
	
	
	private List<Factura> lista = null;
	
	private int defaultColor = Color.WHITE;
	private int checkedAt = 0;
	private boolean checkItems= false;
	private boolean showCamera= true;

	
	private Context context;
	
	/**
	 * Normal text colour, read from the first bound row's amount field while still WHITE, then
	 * used to undo the light grey left on recycled rows.
	 */
	private int currentColor=Color.WHITE;
    
	public SimpleFacturaAdapter(Context context, List<Factura> lista,boolean checkItems	){
		Log.d("BaseAdapter","starting adapter with adapter "+lista.size());
		
		this.lista = lista;
		this.context = context;
		this.checkItems = checkItems;
		
	}
	
	public int getCount() {
		return lista.size();
	}

	public Object getItem(int arg0) {

		// Null for an empty list; otherwise List.get throws for a position outside it.
		if(lista!=null && lista.size()>0)			
			return lista.get(arg0);
		
		return null;
	}

	public View getView(int position, View convertView, ViewGroup arg2) {
		
	
		Log.d("BaseAdapter","position "+position+" checked at: "+checkedAt+" check:"+this.checkItems);
		
		Factura factura = lista.get(position);

		if(convertView == null){
				
				 LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 convertView = vi.inflate(R.layout.simplelistafacturaitem, null);
		}
		
		
		TextView comerciante = (TextView) convertView.findViewById(R.id.comerciante);
	    comerciante.setText(factura.getNomeEmitente());
	    Log.d("BaseAdapter",factura.getNomeEmitente()+" - "+factura.getActividadeEmitente()+" - "+factura.getEstadoBeneficio());
	    TextView valor = (TextView) convertView.findViewById(R.id.valor);
	    // The amount is first written unsigned; the check below overwrites it with a leading minus
	    // for type NC or benefit state O or A, so 3.1 becomes "- 3.1 €".
	    valor.setText(factura.getValorTotalEmEuros()+" €");
	    TextView data = (TextView) convertView.findViewById(R.id.data);
	    
	    data.setText(""+factura.getDataEmissaoDocumento());
	    
	      if(currentColor==Color.WHITE)currentColor = valor.getCurrentTextColor();
	      
	      if("NC".equals(factura.getTipoDocumento()) 
					|| "O".equals(factura.getEstadoBeneficio()) 
					|| "A".equals(factura.getEstadoBeneficio())
				){
			    valor.setText("- "+factura.getValorTotalEmEuros()+" €");
			    
			    
			  
			}
	        
	     // The same test picks light grey or the normal colour; both branches set it because a
	     // recycled row may keep the grey of an earlier invoice.
	     if("NC".equals(factura.getTipoDocumento()) 
	    		 || "O".equals(factura.getEstadoBeneficio()) 
	    		 || "A".equals(factura.getEstadoBeneficio())
	    		 ){
			    comerciante.setTextColor(Color.LTGRAY);
			    valor.setTextColor(Color.LTGRAY);
			    data.setTextColor(Color.LTGRAY);
			    
		    }
		    else{
		    	
		    	comerciante.setTextColor(currentColor);
			    valor.setTextColor(currentColor);
			    data.setTextColor(currentColor);
			    
		    }
	      ImageView imgCategoria = (ImageView) convertView.findViewById(R.id.tipoempresa);
	      Utilities.setFaturaPicture(factura.getNifEmitente(), factura.getCae(), factura.getActividadeEmitente(), factura.getEstadoBeneficio(),factura.isDuplicadapossivel(), imgCategoria,context);
	      Log.d("BaseAdapter","att.getNifAdquirente() "+factura.getNifAdquirente());
	      TextView account = (TextView) convertView.findViewById(R.id.account);
	      Utilities.setAccountIndicator(context, factura.getNifAdquirente(), factura.getNomeAdquirente(), account);
	  
	      Log.d("BaseAdapter","adding done adapter "+position);
		  // The tag holds the document id string, not a view holder, so code reading a row's tag
		  // gets the id of the invoice shown.
		  convertView.setTag(factura.getIdDocumento());
		  
		  // The transparent branch clears a highlight that a recycled row may carry from an
		  // earlier position.
		  if(checkItems){
				
				if(checkedAt == position)
					convertView.setBackgroundColor(Color.parseColor("#ffffff"));
				else
					convertView.setBackgroundColor(Color.TRANSPARENT);
			}
	      
	   
	      
		return convertView;
	}

	
	
	public long getItemId(int position) {
		
		return position;
	}

	
	
}
