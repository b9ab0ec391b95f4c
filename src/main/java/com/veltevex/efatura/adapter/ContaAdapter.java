/*
 * Lists taxpayer accounts. Each row shows the name, the NIF with its invoice count, an account
 * indicator, a remove button and an enabled checkbox. The adapter never changes the list itself:
 * remove, enable and disable clicks are handed to the AccountChangedListener with the row's
 * Contribuinte, and the list owner decides what follows.
 */
package com.veltevex.efatura.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.events.AccountChangedListener;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

public class ContaAdapter extends BaseAdapter {

	List<Contribuinte> arrayList;
	LayoutInflater inflater;
	private boolean checkItems = false;
	private Context context = null;
	private AccountChangedListener listener;

	public ContaAdapter(Context context, List<Contribuinte> contribs, AccountChangedListener listener) {
		this.arrayList = contribs;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.listener = listener;
		
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int i) {
		return arrayList.get(i);
		
	}

	@Override
	public long getItemId(int i) {
		return i;
		
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewgroup) {
		final Contribuinte result = arrayList.get(pos);
		View vi = view;
		// A fresh row is inflated on each call, so when getNome returns null the name keeps the
		// layout's default text.
		vi = inflater.inflate(R.layout.accountslayout, null);
		TextView title = (TextView) vi.findViewById(R.id.nome);
		if(result.getNome() != null){
			title.setText(result.getNome());
		}
		((TextView) vi.findViewById(R.id.nif)).setText(result.getNif()+" - ( "+result.getNumFaturas()+" "+context.getString(R.string.faturas)+" )");
		Utilities.setAccountIndicator(context,result.getNif(),result.getNome(),(TextView) vi.findViewById(R.id.accountindicator));
		// The first account can't be removed: its button is disabled, which also keeps the click
		// listener below from firing.
		if(pos==0){	
			vi.findViewById(R.id.removeaccountbutton).setEnabled(false);
		}else{
			vi.findViewById(R.id.removeaccountbutton).setEnabled(true);
		}
		vi.findViewById(R.id.removeaccountbutton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				listener.deleteAccount(result);
				
			}
		});
		
		final CheckBox box = (CheckBox) vi.findViewById(R.id.enabled);
		box.setChecked(result.isEnabled());
		box.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				// A CheckBox toggles before its click listener runs, so isChecked already holds
				// the new state.
				if(box.isChecked()){
					listener.enableAccount(result);
				}else{
					listener.disableAccount(result);
				}			
			}
		});
		
		return vi;
	}
}
