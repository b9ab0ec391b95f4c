package com.veltevex.efatura;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.FoursquareVenue;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.fragment.VenuesFragmentFragment;
import com.veltevex.efatura.utils.GeoPoint;
import com.veltevex.efatura.utils.Log;

/**
 * Hosts VenuesFragmentFragment for the merchant in the extras "nif", "name" and "address" (passed
 * on as its arguments). The picked venue is stored as the merchant's Emitente and returned as
 * RESULT_OK with the extra "fsquareid" (request code 1000 in FaturaDetailFragment and
 * EmitenteDetailFragment).
 */
public class VenuesActivity extends AppCompatActivity implements VenuesFragmentFragment.OnFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			VenuesFragmentFragment fragment = new VenuesFragmentFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onFragmentInteraction(FoursquareVenue venue) {
		// The callers look the Emitente up by the returned fsquareid, so it is stored first.
		Emitente emitente = new Emitente();
		emitente.setNif(getIntent().getStringExtra("nif"));
		emitente.setNomeFinancas(getIntent().getStringExtra("name"));
		emitente.setNomeParse(venue.getNome());
		emitente.setAddress(venue.getMorada());
		emitente.setLocation(new GeoPoint(venue.getLat(), venue.getLng()));
		emitente.setFsquareid(venue.getFoursqareid());
		Log.d(VenuesActivity.class.getName(), "venue chosen:" + emitente.getNif() + " " + emitente.getFsquareid());
		FacturasDB.getInstance(this).addOrUpdateEmitente(emitente);
		FacturasDB.getInstance(this).updateFsquareIdInFatura(emitente.getNif(), emitente.getFsquareid());

		setResult(RESULT_OK, new Intent().putExtra("fsquareid", venue.getFoursqareid()));
		finish();
	}
}
