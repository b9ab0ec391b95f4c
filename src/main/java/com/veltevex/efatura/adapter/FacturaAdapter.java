/*
 * Shows a list of Factura records as read-only rows with issuer, signed amount, date, account
 * indicator and category picture, reusing row views through ViewHolderItem. When checkItems is on,
 * the row chosen with checkItemAtPosition gets a white background and the others are made
 * transparent. setCheckItems changes the flag without redrawing, so it takes effect at the next
 * redraw.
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

public class FacturaAdapter extends BaseAdapter  {
	
	
	private List<Factura> lista = null;
	
	private int defaultColor = Color.WHITE;
	private int checkedAt = 0;
	private boolean checkItems= false;
    /**
     * Holder of the row bound last; getView reassigns it on every call.
     */
    private ViewHolderItem viewHolder;
	
	private Context context;
	
	/**
	 * Normal text colour, taken once from the first bound row's amount field and used to restore
	 * rows that a greyed invoice left light grey.
	 */
	private int currentColor=Color.WHITE;
    private int currentBackGroundColor=Color.WHITE;
    
	public FacturaAdapter(Context context, List<Factura> lista,boolean checkItems	){
		Log.d("BaseAdapter","starting adapter with adapter "+lista.size());
		
		this.lista = lista;
		this.context = context;
		this.checkItems = checkItems;
		
	}

	public int getCount() {
	
		
		return lista.size();
	}

	public Object getItem(int arg0) {

		// Null for an empty list; otherwise List.get, which throws for a position outside it.
		if(lista!=null && lista.size()>0)			
			return lista.get(arg0);
		
		return null;
	}
	
	
	public void checkItemAtPosition(int position){
		checkedAt = position;
		Log.d("BaseAdapter","checkItemAtPosition "+position);
		notifyDataSetChanged();
	}
	public void setCheckItems(boolean flag){
		checkItems=flag;
	}
	
	public long getItemId(int arg0) {
		
		return arg0;
	}

	public View getView(int position, View convertView, ViewGroup arg2) {
		
		
		Log.d("BaseAdapter","position "+position+" checked at: "+checkedAt+" check:"+this.checkItems);
		
		
		Factura factura = lista.get(position);

		if(convertView==null){
	
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listafacturaitem, null);
			 
			viewHolder = new ViewHolderItem();
			viewHolder.comerciante = (TextView) convertView.findViewById(R.id.comerciante);
			viewHolder.valor = (TextView) convertView.findViewById(R.id.valor);
			viewHolder.data = (TextView) convertView.findViewById(R.id.data);
			viewHolder.account = (TextView) convertView.findViewById(R.id.account);
			viewHolder.imgCategoria = (ImageView) convertView.findViewById(R.id.tipoempresa);
	
			convertView.setTag(viewHolder);
			
		}else{
			viewHolder = (ViewHolderItem) convertView.getTag();
		}
		
		
		if(factura!=null){
		    
			viewHolder.comerciante.setText(factura.getNomeEmitente());
			
			
			// Type NC or benefit state O or A gives a leading minus, so a total of 8.2 shows as "-
			// 8.2 €", and light grey text below.
			if("NC".equals(factura.getTipoDocumento()) 
					|| "O".equals(factura.getEstadoBeneficio()) 
					|| "A".equals(factura.getEstadoBeneficio())
				){
				
				viewHolder.valor.setText("- "+factura.getValorTotalEmEuros()+" €");
			}else{
				
				viewHolder.valor.setText(factura.getValorTotalEmEuros()+" €");	
			}
			
			if(currentColor==Color.WHITE)currentColor = viewHolder.valor.getCurrentTextColor();
			
			viewHolder.data.setText(""+factura.getDataEmissaoDocumento());
      
		    Utilities.setAccountIndicator(context, factura.getNifAdquirente(), factura.getNomeAdquirente(), viewHolder.account);
		    
		    
		    if("NC".equals(factura.getTipoDocumento()) 
					|| "O".equals(factura.getEstadoBeneficio()) 
					|| "A".equals(factura.getEstadoBeneficio())
				){
		    	viewHolder.comerciante.setTextColor(Color.LTGRAY);
		    	viewHolder.valor.setTextColor(Color.LTGRAY);
		    	viewHolder.data.setTextColor(Color.LTGRAY);
		    }
		    else{
		    	viewHolder.comerciante.setTextColor(currentColor);
		    	viewHolder.valor.setTextColor(currentColor);
		    	viewHolder.data.setTextColor(currentColor);
		    }
			
		
		    Utilities.setFaturaPicture(factura.getNifEmitente(), factura.getCae(), factura.getActividadeEmitente(), factura.getEstadoBeneficio(), factura.isDuplicadapossivel(),viewHolder.imgCategoria,context);
			
		    // Both branches set a colour, since a recycled row may still carry the highlight of
		    // the position it showed before.
		    if(checkItems){
				if(checkedAt == position){
					convertView.setBackgroundColor(Color.parseColor("#ffffff"));
				}else{
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		    
		}
		
		return convertView;
	}
	
	
	/**
	 * Caches the row's views in its tag, so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolderItem {
		TextView comerciante;
		TextView data;
		TextView valor;
		TextView account;
		ImageView imgCategoria;
		
    }
	

}
