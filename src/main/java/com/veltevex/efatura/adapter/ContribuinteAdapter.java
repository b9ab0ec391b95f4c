/*
 * Shows each Contribuinte as a row with its name and NIF, inflating a new row for every position.
 * getItem and getItemId return the list entry and its index.
 */
package com.veltevex.efatura.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Contribuinte;

import java.util.List;

public class ContribuinteAdapter extends BaseAdapter {

	List<Contribuinte> arrayList;
	LayoutInflater inflater;
	private boolean checkItems = false;
	private Context context = null;

	public ContribuinteAdapter(Context context, List<Contribuinte> contribs) {
		this.arrayList = contribs;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		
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
		View vi = view;
		final Contribuinte result = arrayList.get(pos);
		// Because the row is always new, a null name leaves the layout's default text in place
		// rather than another taxpayer's name.
		vi = inflater.inflate(R.layout.contribuinterow, null);
		TextView title = (TextView) vi.findViewById(R.id.nome);
		if(result.getNome() != null){
			title.setText(result.getNome());
		}
		((TextView) vi.findViewById(R.id.nif)).setText(result.getNif());
			
		
		return vi;
	}
}
