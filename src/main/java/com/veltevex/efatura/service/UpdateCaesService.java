/*
 * Keeps a process-wide NIF-to-CAE map backed by FacturasDB and fills in CAEs for NIFs that lack
 * one. Each intent loads the stored pairs into the map first. It then asks the services DAO about
 * every NIF without a CAE and saves the results. Misses and the run time are stamped in shared
 * preferences before the map is reloaded. All map access holds the class lock.
 */
package com.veltevex.efatura.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.veltevex.efatura.dao.services.ServicesDAOFactory;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Cae;
import com.veltevex.efatura.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateCaesService   extends IntentService{

	public UpdateCaesService(){
		super("UpdateCaesService");
	}

	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	/**
	 * Keyed by NIF; replaced whole by seMapaCaes, or grown one entry at a time by getCaeByNif.
	 */
	private static HashMap<String, String> mapaCaes=new HashMap<String, String>();
	private static boolean loaded=false;

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(UpdateCaesService.class.getName(),"Start updating caes");
		seMapaCaes(FacturasDB.getInstance(UpdateCaesService.this).getNifsComCae());
		
			
			
			updateCaes();
			
			
			return;
			
		}

	
	
	
	
	/**
	 * On first use, loads every CAE from the database. On a miss, it queries that one NIF and
	 * caches the result only when both NIF and CAE are non-null. Misses are not cached, so a NIF
	 * with no CAE reaches the database and returns null on each call.
	 */
	public static String getCaeByNif(Context context,String nif) {
		
		synchronized (UpdateCaesService.class) {
			
			if (!loaded){
				Log.i(UpdateCaesService.class.getName(),"Loading caes from DB..");
				mapaCaes=FacturasDB.getInstance(context).getAllCaes();
				loaded=true;
			}
			
			if (mapaCaes.get(nif)!=null){
				return mapaCaes.get(nif);
			}else{
				Log.i(UpdateCaesService.class.getName(),"Loading one more cae from DB..");

				Cae cae=FacturasDB.getInstance(context).getCae(nif);
				if (cae!=null && cae.getNif()!=null && cae.getCae()!=null){
					mapaCaes.put(cae.getNif(),cae.getCae());
					return cae.getCae();
				}
			
			}

		

		return null;
		}

	}
	
	
	
	

	/**
	 * A null or empty map is ignored and the previous map and loaded flag are kept, so an empty
	 * database read cannot clear the cache.
	 */
	public static void seMapaCaes(HashMap<String, String> newmapaCaes) {
		synchronized (UpdateCaesService.class) {
			
			if (newmapaCaes!=null &&newmapaCaes.size()>0){
			loaded=true;
			mapaCaes=newmapaCaes;
			}
		}
		
	}




	private  void updateCaes() {
		
		
		List<String> nifs =FacturasDB.getInstance(UpdateCaesService.this).getNifsSemCae();

		List<String> noLimiteList=new ArrayList<String>();
		
		Log.i(UpdateCaesService.class.getName(),"Nifs sem cae unfiltered :"+nifs);

		// Every NIF is copied as it is; the copy is later trimmed to the NIFs the lookup did not
		// resolve.
		for (String nif : nifs){
			
			noLimiteList.add(nif);
			
		}
		
		
		Log.i(UpdateCaesService.class.getName(),"Nifs sem cae filtered :"+noLimiteList);
		
		if (noLimiteList.size()>0){
		try {
			// An IOException here skips saving and failure stamps, but the map reload and the run
			// timestamp below still happen.
			Map<String,String>found= ServicesDAOFactory.getServicesDAO().getCaesFromNifList(noLimiteList);
			Set<String> set=found.keySet();
					
						List<Cae> caes=new ArrayList<Cae>();
						for (String nifkey: set){
							caes.add(new Cae(nifkey, found.get(nifkey)));
							// Removing found NIFs leaves only misses; for example, sending A, B, C
							// with only A found leaves B and C to be stamped as failed.
							noLimiteList.remove(nifkey);
						}
						
						
						FacturasDB.getInstance(UpdateCaesService.this).addListaCaes(caes);
						
						for (String failed :noLimiteList){
							setLastFailedCaeSearch(UpdateCaesService.this, failed);
						}
						
						
						Log.i(UpdateCaesService.class.getName(),"Nifs sem cae not found :"+noLimiteList);
						
						// Listeners are told to refresh only when at least one CAE was found.
						if (caes!=null && caes.size()>0){
						updateUIOnFacturas(true);
						}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		}else {
			
			Log.i(UpdateCaesService.class.getName(),"no caes to search");
		}
		
		//carrega a lista
		seMapaCaes(FacturasDB.getInstance(UpdateCaesService.this).getNifsComCae());
		
		setLastUpdateCaes(UpdateCaesService.this, System.currentTimeMillis());
	
		}




	public static void setLastUpdateCaes(Context context,long lastupdate) {
		Log.i(UpdatefaturasService.class.getName(),"setGetLastUpdateCaes:"+lastupdate);
		SharedPreferences preferences = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong("parselastupdatecaes", lastupdate);
		edit.commit();
		
	}
	
	public static boolean isCaeCheckDone(Context context) {

		SharedPreferences preferences = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
		
		// True once setLastUpdateCaes has stored any timestamp.
		return preferences.contains("parselastupdatecaes");
		
	}
	
	
	public static void setLastFailedCaeSearch(Context context,String nif) {
		Log.i(UpdatefaturasService.class.getName(),"setGetLastUpdateCae");
		SharedPreferences preferences = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		
		// One key per NIF, holding the time in milliseconds of its latest failed lookup.
		String keyNotfoundLookup="LastFailedCaeSearch"+nif;
		
		edit.putLong(keyNotfoundLookup, System.currentTimeMillis());
		edit.commit();
		
	}
	
	

	private void updateUIOnFacturas(boolean updated) {
		Intent i = new Intent();
		Log.i(UpdatefaturasService.class.getName(),"sending com.veltevex.efatura.FATUTASACTUALIZADAS");
		i.setAction("com.veltevex.efatura.FATUTASACTUALIZADAS");
		i.putExtra("update", updated);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
		
	}




}
