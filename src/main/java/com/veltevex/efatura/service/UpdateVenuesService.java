package com.veltevex.efatura.service;

import android.app.IntentService;
import android.content.Intent;

import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.services.ServicesDAOFactory;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the merchants (venues) known to the remote service for the NIFs of the stored faturas
 * and stores them in the emitentes table.
 */
public class UpdateVenuesService extends IntentService {

	public UpdateVenuesService(){
		super("UpdateVenuesService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(UpdateVenuesService.class.getName(),"Start updating venues");

		// The merchants' NIFs are the keys of the nif to actividade map.
		List<String> nifs=new ArrayList<String>(FacturasDB.getInstance(UpdateVenuesService.this).getAllNifsFromAllFaturas().keySet());

		Log.i(UpdateVenuesService.class.getName(),"Nifs emitentes :"+nifs);

		if (nifs.size()>0){
			try {
				List<Emitente> emitentes= ServicesDAOFactory.getServicesDAO().getVenues(nifs, 0);
				Log.i(UpdateVenuesService.class.getName(),"Venues found :"+emitentes.size());

				FacturasDB.getInstance(UpdateVenuesService.this).addListaEmitentes(emitentes);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}else {

			Log.i(UpdateVenuesService.class.getName(),"no venues to search");
		}
	}

}
