/*
 * Shows a list of Factura rows in which the user picks, per invoice, one of two radio buttons and
 * types a value, and writes those choices straight into the Factura objects of the list passed in.
 * getView binds each row: it reuses views through ViewHolderItem, fills issuer, signed amount,
 * date and fix status, sets the buttons and text field from the invoice's receita status and
 * value, and attaches listeners tied to that row's position. Callers change rows through
 * updateStatusById and removeItemById, both matching on document id.
 */
package com.veltevex.efatura.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CorrigirFaturasFarmaciaAdapter extends BaseAdapter  {
	
	private List<Factura> lista = null;
 
	private List<Float> valores = null;
	private List<Boolean> status = null;
	
	private int defaultColor = Color.WHITE;
	private int checkedAt = 0;
	
	private boolean checkItems= false;
    private ViewHolderItem viewHolder;
	
	private Context context;
	
	/**
	 * Normal text colour, read once from the first bound row's amount field while still WHITE,
	 * then used to undo the light grey that a recycled row may carry from an earlier invoice.
	 */
	private int currentColor=Color.WHITE;
    private int currentBackGroundColor=Color.WHITE;
    
	public CorrigirFaturasFarmaciaAdapter(Context context, List<Factura> lista){
		Log.d("BaseAdapter","starting adapter with adapter "+lista.size());
		
		this.lista = lista;
		this.context = context;
		this.checkItems = this.checkItems;
		
		this.valores = new ArrayList<Float>();
		this.status = new ArrayList<Boolean>();
	
	}
	
	
	public int getCount() {
		return lista.size();
	}

	public Object getItem(int arg0) {

		// An empty list gives null here; with items, an index outside the list throws from
		// List.get.
		if(lista!=null && lista.size()>0)			
			return lista.get(arg0);
		
		return null;
	}
	/**
	 * Sets the fix status on every invoice with this id, not just the first, and does not notify
	 * the list, so the new status appears at the next redraw of that row. A null id does nothing.
	 */
	public void updateStatusById(String idDoc,String status){
		
		if(idDoc==null)return;
		int i=0;
		for (Factura factura : lista) {
			if(idDoc.equals(factura.getIdDocumento())){
				factura.setFixStatus(status);
				lista.set(i, factura);
				Log.d("BaseAdapter","set iddoc: "+idDoc+" status:"+status+" i:"+i+" "+factura.getValorReceita());
			}
			i++;
		}
		
	}
	/**
	 * Removes only the first invoice with this id from the caller's list and redraws; the loop
	 * stops right after the removal, so the shifted indices are never read.
	 */
	public void removeItemById(String idDoc){
		
		if(idDoc==null)return;
		
		for (int i=0;i< lista.size();i++) {
			
			if(idDoc.equals(lista.get(i).getIdDocumento())){
				lista.remove(i);
				this.notifyDataSetChanged();
				break;
			}
		}
		
	}
	public long getItemId(int position) {
		
		return position;
	}

	/**
	 * No row is enabled as a list item, so rows take no clicks or selection themselves, while the
	 * radio buttons and the field inside them still receive input.
	 */
	public boolean isEnabled(int position) {
	    return false;
	}

	public View getView(final int position, View convertView, ViewGroup arg2) {
		
		
		Log.d("BaseAdapter","position "+position+" checked at: "+checkedAt+" check:"+this.checkItems);
		
		
		Factura factura = lista.get(position);

		if(convertView==null){
	
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listafacturafarmaciaparacorrigiritem, null);
			 
			viewHolder = new ViewHolderItem();
			viewHolder.comerciante = (TextView) convertView.findViewById(R.id.comerciante);
			viewHolder.valor = (TextView) convertView.findViewById(R.id.valor);
			viewHolder.data = (TextView) convertView.findViewById(R.id.data);
			viewHolder.account = (TextView) convertView.findViewById(R.id.account);
			viewHolder.imgCategoria = (ImageView) convertView.findViewById(R.id.tipoempresa);
			viewHolder.status = (TextView) convertView.findViewById(R.id.status);
			viewHolder.valorReceita = (EditText) convertView.findViewById(R.id.valorreceita);
			viewHolder.temteceita = (RadioButton) convertView.findViewById(R.id.temfatura);
			viewHolder.naotemreceita = (RadioButton) convertView.findViewById(R.id.naotemfatura);
			
			convertView.setTag(viewHolder);
			
		}else{
			viewHolder = (ViewHolderItem) convertView.getTag();
		}
		viewHolder.ref = position;
		viewHolder.comerciante.setText(factura.getNomeEmitente());
		
		if(currentColor==Color.WHITE)currentColor = viewHolder.valor.getCurrentTextColor();
	    
			// Documents of type NC and those with benefit state O or A get a leading minus here
			// and light grey text further down; for example a total of 12.5 shows as "- 12.5 €".
			if("NC".equals(factura.getTipoDocumento()) 
					|| "O".equals(factura.getEstadoBeneficio()) 
					|| "A".equals(factura.getEstadoBeneficio())
				){
				
				viewHolder.valor.setText("- "+factura.getValorTotalEmEuros()+" €");
			}else{
				
				viewHolder.valor.setText(factura.getValorTotalEmEuros()+" €");	
			}
			
	    Log.d("BaseAdapter","fixstatus:"+factura.getFixStatus()+" "+factura.getValorReceita()+" "+factura.getReceitaStatus());
	    // The status line is hidden with GONE when no fix status is set, so a recycled row does
	    // not keep the previous invoice's status.
	    if(factura.getFixStatus()!=null){
	    	viewHolder.status.setVisibility(View.VISIBLE);
	    	viewHolder.status.setText(factura.getFixStatus());
	    }else{
	    	viewHolder.status.setVisibility(View.GONE);
	    }
	    
	    // The buttons and the field follow the stored receita status; with NAODEFENEDIDO both
	    // buttons are cleared and the field stays disabled until the first button is clicked.
	    if(factura.getReceitaStatus()==Factura.TEMRECEITA){
	    	viewHolder.valorReceita.setEnabled(true);
	    	viewHolder.temteceita.setChecked(true);
	    }else if(factura.getReceitaStatus()==Factura.NAOTEMRECEITA){
	    	viewHolder.valorReceita.setEnabled(false);
	    	viewHolder.naotemreceita.setChecked(true);
	    }else if(factura.getReceitaStatus()==Factura.NAODEFENEDIDO){
	    	viewHolder.valorReceita.setEnabled(false);
	    	viewHolder.naotemreceita.setChecked(false);
	    	viewHolder.temteceita.setChecked(false);
	    }
	    
	    // Kept in a final local because the click listeners need this row's field, while the
	    // viewHolder field is reassigned by every later getView call.
	    final EditText valred = viewHolder.valorReceita;
	    
	    // The listeners are replaced on each bind, so a recycled row writes to the invoice at its
	    // current position.
	    viewHolder.temteceita.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				lista.get(position).setReceitaStatus(Factura.TEMRECEITA);
				// the value shown in the field again replaces the 0 that "no receipt" stored
				lista.get(position).setValorReceita(parseValor(valred.getText()));
				valred.setEnabled(true);
				Log.d("BaseAdapter","viewHolder.valorReceita "+viewHolder.valorReceita.isEnabled());
				
			}
		});
	    viewHolder.naotemreceita.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				lista.get(position).setReceitaStatus(Factura.NAOTEMRECEITA);
				// Choosing no receita stores 0, not the -1 of an empty field, and disables typing.
				lista.get(position).setValorReceita(0.0F);
				valred.setEnabled(false);
				Log.d("BaseAdapter","nao receita enavled "+viewHolder.temteceita.isChecked());
				
			}
		});
	    
	    // a recycled row still carries the watcher of its previous position
	    if(viewHolder.valorReceitaWatcher!=null)viewHolder.valorReceita.removeTextChangedListener(viewHolder.valorReceitaWatcher);
	    // and the text typed for that invoice: the field shows this invoice's value (empty while unset)
	    if(parseValor(viewHolder.valorReceita.getText())!=factura.getValorReceita())
	    	viewHolder.valorReceita.setText(factura.getValorReceita()<0?"":String.valueOf(factura.getValorReceita()));
	    // Each keystroke is parsed into the Factura, a comma taken as the decimal point. Text that
	    // fails to parse, or an empty field, stores -1, which the caller rejects as no value chosen.
	    // For example, typing "1", "12", "12,5" stores 1, then 12, then 12.5.
	    viewHolder.valorReceitaWatcher = new  TextWatcher() {

			// Looks the invoice up by the position captured at bind time; the watcher is detached
			// before the row is rebound, so it does not write into an invoice the row no longer
			// shows.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				((Factura) getItem(position)).setValorReceita(parseValor(s));
			}
			
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
		};
	    // The watcher is attached only after the text is set, so filling the field does not write
	    // back into the invoice; when the text already parses to the stored value, as "12,5" for
	    // 12.5 or an empty field for -1, the text is left as typed.
	    viewHolder.valorReceita.addTextChangedListener(viewHolder.valorReceitaWatcher);
	    
	    viewHolder.data.setText(""+factura.getDataEmissaoDocumento());
	    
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
		Utilities.setAccountIndicator(context, factura.getNifAdquirente(), factura.getNomeAdquirente(), viewHolder.account);
		
		return convertView;
	}
	
	
	/** The typed value, a comma read as the decimal point; -1 when the text is no number. */
	private static float parseValor(CharSequence s){
		// A null or empty text throws inside the try and yields -1; "12,5" becomes 12.5, while
		// "1.234,5" turns into "1.234.5", which also fails and gives -1.
		try{
			return Float.parseFloat(s.toString().replace(',', '.'));
		}catch(Exception e){
			return -1;
		}
	}

	/**
	 * Row views plus the watcher now on the field, kept so a recycled row can detach it before
	 * rebinding; ref holds the bound position.
	 */
	static class ViewHolderItem {
		TextView comerciante;
		TextView data;
		TextView valor;
		TextView account;
		ImageView imgCategoria;
		TextView status;
		EditText valorReceita;
		TextWatcher valorReceitaWatcher;
		RadioButton temteceita,naotemreceita;
		int ref;
    }
	

}
