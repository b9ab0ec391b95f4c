/*
 * Binds a list of Categoria items to rows that show an icon, the name in black and a line with the
 * amount and invoice count, which is shown only when showValue is set. When checkItems is on, the
 * row at checkedAt is painted white and the rest transparent, and checkItemAtPosition moves that
 * mark and redraws the list.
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
import com.veltevex.efatura.dao.Categoria;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

public class CategoriaAdapter extends BaseAdapter {

	List<Categoria> arrayList;
	LayoutInflater inflater;
	private boolean checkItems = false;
	private boolean showValue = false;
	private int checkedAt = 0;
	private Context context;

	public CategoriaAdapter(Context context, List<Categoria> categorias, boolean showVaue, boolean checkItems) {
		this.arrayList = categorias;
		inflater = LayoutInflater.from(context);
		this.showValue = showVaue;
		this.context = context;
		this.checkItems = checkItems;
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int i) {
		return arrayList.get(i);
	}

	/**
	 * Stores the index and calls notifyDataSetChanged, so getView repaints every visible row with
	 * the new mark; an index outside the list simply matches no row.
	 */
	public void checkItemAtPosition(int pos) {
		checkedAt = pos;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup viewgroup) {
		Categoria result = arrayList.get(pos);
		View vi = view;
		Log.d(CategoriaAdapter.class.getName(), "Categoria  url:" + result.getIconUrl());
		// A new row is inflated on every call and the recycled view passed in is not reused, so
		// nothing carries over from an earlier row.
		vi = inflater.inflate(R.layout.categoriaitemrow, null);
		Utilities.setFaturaPicture(result, (ImageView) vi.findViewById(R.id.imagemactividade), context);
		TextView title = (TextView) vi.findViewById(R.id.nome);
		title.setText(result.getName());
		title.setTextColor(Color.BLACK);
		if (checkItems && checkedAt == pos) {
			vi.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		// value is stored in cents
		((TextView) vi.findViewById(R.id.valor)).setText((result.getValor() / 100.0) + "€ ("
				+ result.getNumFacturas() + ")");
		// For example, a valor of 1250 with 3 invoices reads "12.5€ (3)" above. The view is only
		// switched to visible here, so with showValue off it keeps the layout's own visibility.
		if (showValue) {
			vi.findViewById(R.id.valor).setVisibility(View.VISIBLE);
		}
		// This sets the final background, replacing any colour set above; only with checkItems on
		// is the checked row white.
		if (checkItems && pos == checkedAt) {
			vi.setBackgroundColor(Color.WHITE);
		} else {
			vi.setBackgroundColor(Color.TRANSPARENT);
		}

		return vi;
	}
}
