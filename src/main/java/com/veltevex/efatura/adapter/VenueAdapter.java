package com.veltevex.efatura.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.FoursquareVenue;

import java.util.List;

/**
 * Foursquare venues found for a merchant: name, address and the first category's icon. The row
 * is the merchant row (emitenteitemrow), whose value column stays hidden.
 */
public class VenueAdapter extends BaseAdapter {

	List<FoursquareVenue> arrayList;
	LayoutInflater inflater;
	private Context context;

	public VenueAdapter(Context context, List<FoursquareVenue> venues) {
		this.arrayList = venues;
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
		FoursquareVenue venue = arrayList.get(pos);
		View vi = inflater.inflate(R.layout.emitenteitemrow, null);
		((TextView) vi.findViewById(R.id.nome)).setText(venue.getNome());
		((TextView) vi.findViewById(R.id.nif)).setText(venue.getMorada());
		if (venue.getUrl() != null) {
			Picasso.with(context).load(venue.getUrl()).into((ImageView) vi.findViewById(R.id.imagemactividade));
		}
		return vi;
	}
}
