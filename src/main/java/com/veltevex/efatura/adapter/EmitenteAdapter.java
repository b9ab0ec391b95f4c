/*
 * Lists Emitente records, one freshly inflated row per position with picture, display name and
 * NIF, and narrows them by a typed text. The first filtering copies the shown list into
 * mOriginalValues, and every later filtering searches that copy, so both narrowing and widening
 * the text start from the full list. publishResults then swaps arrayList for the result and
 * redraws, and getCount, getItem and getView all read arrayList, so they follow the latest result.
 */
package com.veltevex.efatura.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public  class EmitenteAdapter extends BaseAdapter implements Filterable{
	
	
	List<Emitente> mOriginalValues;
	private boolean checkItems = false;
	private Context context = null;
	private int checkedAt = 0;
	LayoutInflater inflater;
    List<Emitente> arrayList;
	
	public EmitenteAdapter(Context ctx,List<Emitente> lista) {
		
		this.arrayList = lista;
		this.inflater = LayoutInflater.from(ctx);
		this.context = ctx;
		
	}
	/* interface methods */
	@Override
	public int getCount() { return arrayList.size(); }
	@Override
    public Object getItem(int position) { return arrayList.get(position); }
	/**
	 * Same as getItem but typed; it returns null only when the shown list itself is null.
	 */
	public Emitente getEmitente(int position){
		if(arrayList!=null){
			return arrayList.get(position);
		}
		return null;
		
	}
    @Override
    public long getItemId(int position) { return position; }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	Emitente emitente = arrayList.get(position);
    	// A new row is inflated on every call and convertView is ignored, so nothing shown for
    	// another position carries over.
    	View v = inflater.inflate(R.layout.emitenteitemrow, null);
		Utilities.setFaturaPicture(emitente.getNif(),emitente.getCae(), emitente.getActividade(),null, false,(ImageView) v.findViewById(R.id.imagemactividade),context);
		
		TextView nome = (TextView)v.findViewById(R.id.nome);
		// The name is set only when getNomeParse, the text shown, is present and not the text "null".
		if( !(emitente.getNomeParse()==null) && (! "null".equals(emitente.getNomeParse()))){
			nome.setText(emitente.getNomeParse());
			
		
		}
		TextView nif = (TextView)v.findViewById(R.id.nif);
		nif.setText(emitente.getNif());
		v.setTag(nif);
		/*when items are checkable, highlight the checked one*/
    	if(checkItems && checkedAt==position)
    		v.setBackgroundColor(Color.parseColor("#ffffff")); 
		
		return v;
	}
	
    
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            

			// Android calls this on the UI thread after performFiltering; with an empty text the
			// list it installs is the saved copy itself.
			@SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            	
            	Log.d(EmitenteAdapter.class.getName(),"publishResults");
                arrayList = (List<Emitente>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }
 
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
            	Log.d(EmitenteAdapter.class.getName(),"performFiltering");
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                List<Emitente> FilteredArrList = new ArrayList<Emitente>();
                // The copy is taken once, from whatever arrayList holds at the first filtering,
                // and later filters never refresh it.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<Emitente>(arrayList); // saves the original data in mOriginalValues
                }
 
                /********
                 * 
                 *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered) 
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {
 
                    // set the Original result to return  
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } 
                else {
                    // The text is lower-cased here and again in the comparison below, so matching
                    // ignores case.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                    	Emitente data = mOriginalValues.get(i);
                        if(data!=null){
                        	// The NIF, finance name, activity description and parse name are
                        	// joined into one string, each null part replaced by fixed filler
                        	// text; for example "farm" keeps an issuer whose finance name is
                        	// "FARMACIA SOL", since the joined text lower-cased contains "farm".
                        	StringBuilder builder = new
                        	  StringBuilder(
                        			  data.getNif()!=null?data.getNif():"oqwiuf")
                        			  .append(data.getNomeFinancas()!=null?data.getNomeFinancas():"wevsd")
                        			  .append(data.getActividadeDesc()!=null?data.getActividadeDesc():"234sdf")
                        			  .append(data.getNomeParse()!=null?data.getNomeParse():"fsd33");
                        
                        	// Issuers without a NIF are left out of any non-empty search, even
                        	// when their name matches.
                        	if(data.getNif()!=null && builder.toString().toLowerCase().contains(constraint.toString().toLowerCase())) 
                        		FilteredArrList.add(data);
                        }
                        
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
        return filter;
    }
    
    
}
