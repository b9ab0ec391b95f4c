/*
 * When Utilities.showValuesFromHtml allows it, refreshes the stored expenses for every NIF known
 * to FacturasDB. Each NIF's despesas come from EFacturaFactory. One UPDATEONEACCOUNT broadcast is
 * sent at the end.
 */
package com.veltevex.efatura.service;

import android.app.IntentService;
import android.content.Intent;

import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

public class UpdateBenficioService  extends IntentService{


	public UpdateBenficioService(){
		 super("UpdateBenficioService");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// When this is false, nothing is fetched and no broadcast is sent.
		if (Utilities.showValuesFromHtml(UpdateBenficioService.this)){
	
		com.veltevex.efatura.utils.Log.d(UpdateBenficioService.class.getName(),"Start updating UpdateBenficioService");
		
		com.veltevex.efatura.utils.Log.d(UpdateBenficioService.class.getName(),"FATURA CORRIGIDA SERVICE");
						
			List<String> nifs = FacturasDB.getInstance(this).getAllNifs();


			// Accounts are handled one after another; the milliseconds spent on each one are only
			// logged.
			for (String account : nifs){
				
				long inicial=System.currentTimeMillis();
				
				Utilities.addDespesas(UpdateBenficioService.this,account,EFacturaFactory.getInstance(UpdateBenficioService.this, account).getDespesas());

				
				long fim=System.currentTimeMillis();
				
				com.veltevex.efatura.utils.Log.d(UpdateBenficioService.class.getName(),"Update  despesas para "+account
						+" :"+(fim-inicial));
				
			}

			// Sent once after the loop, even when the NIF list is empty.
			Intent i = new Intent();
			i.setAction("com.veltevex.efatura.UPDATEONEACCOUNT");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(i);
			}else{
				com.veltevex.efatura.utils.Log.d(UpdateBenficioService.class.getName(),"Update beneficio via html disabled");
			}
	}

}
