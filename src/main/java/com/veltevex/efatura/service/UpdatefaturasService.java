/*
 * Refreshes the locally stored invoices on a worker thread, either for the taxpayer number given
 * in the "nif" extra or for every enabled one, fetching each account's list from the remote
 * service and saving it in FacturasDB. After the fetch it recalculates yearly benefits, flags
 * duplicate records, broadcasts refresh events, and may post a notification when the intent
 * carries "background". It then re-arms the SyncReceiver alarm, refreshes contests and pending
 * health invoices, and starts the follow-up services. Progress reaches listeners through the
 * PROGRESSO broadcasts sent by updateStatus. The preferences file "any_prefnameefactura" holds the
 * first-update marker, the pending-notification timestamp and the sync settings.
 */
package com.veltevex.efatura.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.veltevex.efatura.NewMainActivity;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.dao.Concursos.FaturaSorteDAOFactory;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.NotLoggedInException;
import com.veltevex.efatura.dao.RespostaFaturas;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.receiver.SyncReceiver;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.TrackerUtil;
import com.veltevex.efatura.utils.Utilities;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class UpdatefaturasService extends IntentService {

	private static boolean enableAutoMatching = true;
	/**
	 * Created in onCreate, which runs on the main thread, so showToast can post Toasts to the main
	 * looper from the worker thread that runs onHandleIntent.
	 */
	private Handler mHandler = null;
	private boolean allowSoftRefresh = false;
	/**
	 * Holds 2014 only until onHandleIntent reloads it from Utilities.getYearToStartFrom; it sets
	 * the default request start date and is passed to addListaFacturas.
	 */
	private int anoRefreshFrom = 2014;

	private int treshhold=2;
	/**
	 * Formats request date bounds as yyyy-MM-dd here and in updateConcursos; both calls happen on
	 * the single worker thread.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	public UpdatefaturasService() {
		// The name given to the super constructor names the IntentService worker thread.
		super("UpdatefaturasService");

	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.mHandler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Start of the whole run, used only by the final "Update process took" log.
		long startTime = System.currentTimeMillis();

		// Total stored invoice count before any fetch; compared with the count after the loop to
		// decide the notification title.
		int facturasBeforeNumber = 0;
		// last invoice count read from the db
		int facturasOnDbNumber = 0;
		// After the loop this holds only the last processed account's response, and that list's
		// size is what goes into the "numfaturas" extra.
		List<com.veltevex.efatura.dao.Factura> lastResponseFromServer = new ArrayList<com.veltevex.efatura.dao.Factura>();

		try {
			this.anoRefreshFrom = Utilities.getYearToStartFrom();
			this.treshhold = Utilities.getTreshold(this);

			Log.d(UpdatefaturasService.class.getName(), "Current treshhold:" + treshhold);

			// Pending migration is detected by count; the count is read again right before
			// migrateDatas runs.
			int numDbFacturasNotMigrated = FacturasDB.getInstance(this).getNotMigratedFacturaCount();
			facturasOnDbNumber = numDbFacturasNotMigrated;

			if (numDbFacturasNotMigrated > 0) {
				if (FacturasDB.getInstance(this).getNotMigratedFacturaCount() > 0) {
					FacturasDB.getInstance(this).migrateDatas();
				}
			}


			Log.d(UpdatefaturasService.class.getName(), "Not Migrated on db:" + numDbFacturasNotMigrated);



			// Default lower bound is January 1 of the configured year, for example 2015 gives
			// "2015-01-01"; it widens to 2013-01-01 when the database is empty or holds no 2016
			// invoices.
			String dataDe = this.anoRefreshFrom + "-01-01";
			Log.d(UpdatefaturasService.class.getName(), "1Loading date from :" + dataDe);
			
			if (FacturasDB.getInstance(this).getFacturaCount() == 0) {
				dataDe = "2013-01-01";
				Log.d(UpdatefaturasService.class.getName(), "Loading date from :" + dataDe + " because there are no invoices");

			} else if (FacturasDB.getInstance(this).getFacturaCount(2016) == 0) {
				// no invoices in 2016, load everything
				dataDe = "2013-01-01";
				Log.d(UpdatefaturasService.class.getName(), "Loading date from :" + dataDe + " because there are no invoices in 2016");
			}
			Log.d(UpdatefaturasService.class.getName(), "2Loading date from :" + dataDe);


			Log.d(UpdatefaturasService.class.getName(), "Iniciar update de faturas");
			long ini = System.currentTimeMillis();


			// Accounts whose last update is 0 are put at the front, so never-fetched accounts go
			// first. Example: A (updated), B (never), C (updated) gives [A], then [B, A], then [B,
			// A, C].
			LinkedList<String> accountsToRefresh = new LinkedList<>();



			// get nifs of faturas to update
			if (intent != null && intent.getExtras() != null && intent.hasExtra("nif")) {
				accountsToRefresh.add(intent.getStringExtra("nif"));
			} else {

				for(String nif : FacturasDB.getInstance(this).getAllEnabledNifs()){

					Log.e(FacturasDB.class.getName(), "enabled nif1: " +nif);

					if(Utilities.getLastUpdate(this,nif) == 0){
						accountsToRefresh.addFirst(nif);
					} else {
						accountsToRefresh.addLast(nif);
					}
				}
			}

			FacturasDB facturasDB = FacturasDB.getInstance(this);
			// Counted across the whole database, not per account.
			facturasBeforeNumber = facturasDB.getFacturaCount();

			// Each account has its own try block, so a failure for one taxpayer number reports an
			// error status and the loop moves on to the next.
			for (String nifToBeProcessed : accountsToRefresh) {
				facturasDB = FacturasDB.getInstance(this);

				//get number of invoices on the db for this nif
				int nrFacturasParaEsteNif = facturasDB.getFacturaCount(nifToBeProcessed);
				facturasOnDbNumber = nrFacturasParaEsteNif;

				Contribuinte conta = facturasDB.getContaStartsWith(nifToBeProcessed);

				// dataDe is shared across iterations, so once an account with no stored invoices
				// sets it to 2013-01-01, the accounts processed after it in the same run also
				// request from that date.
				if (nrFacturasParaEsteNif == 0) {
					dataDe = "2013-01-01";
				}

				Log.d(UpdatefaturasService.class.getName(),
						"--nif " + nifToBeProcessed + " has " + nrFacturasParaEsteNif + " so from date is " + dataDe);


					Log.d(UpdatefaturasService.class.getName(),
							"Items on db   for " + nifToBeProcessed + " :" + nrFacturasParaEsteNif + " updated "
									+ (conta != null ? System.currentTimeMillis() - conta.getLastUpdate() : "?") + " ms ago");



				try {

					long beginnig = System.currentTimeMillis();

					// Requests invoices from dataDe through today, passing the count already
					// stored for this account.
					RespostaFaturas respostaFacturas = EFacturaFactory.getInstance(UpdatefaturasService.this,
							nifToBeProcessed).getFacturas(null, "TODOS", null, dataDe,
							formatter.format(new Date(System.currentTimeMillis())), FacturasDB.getInstance(this).getNumFacturasByNif(nifToBeProcessed));
					long fetchTime = System.currentTimeMillis() - beginnig;
					// Network fetch duration goes to the tracker as a timed event.
					TrackerUtil.logEventWithTime(this, "Network", "refreshfaturas", fetchTime);

					Log.d(UpdatefaturasService.class.getName(), "Update-ft " + nifToBeProcessed + " :  e:"
							+ respostaFacturas.getExpectedToLoad() + " l:" + respostaFacturas.getLoaded() + " "
							+ respostaFacturas.hasNewItems());

					if (respostaFacturas != null) {
						lastResponseFromServer = respostaFacturas.getList();
					}

					if (lastResponseFromServer != null) {

						if (lastResponseFromServer.size() > 0) {

							// if we have the name of the last element, then update the name on the BD
							if (lastResponseFromServer.get(lastResponseFromServer.size() - 1).getNifAdquirente() != null
									&& lastResponseFromServer.get(lastResponseFromServer.size() - 1).getNifAdquirente().length() > 0
									&& lastResponseFromServer.get(lastResponseFromServer.size() - 1).getNomeAdquirente() != null
									&& lastResponseFromServer.get(lastResponseFromServer.size() - 1).getNomeAdquirente().length() > 0)
								 {
								FacturasDB.getInstance(this).setNomeByNif(nifToBeProcessed,
										lastResponseFromServer.get(lastResponseFromServer.size() - 1).getNomeAdquirente());
								conta.setNome(lastResponseFromServer.get(lastResponseFromServer.size() - 1).getNomeAdquirente());
							}
							// The last-update time is stamped only when the response held at least
							// one invoice, so an empty reply keeps a never-updated account at the
							// front of later runs.
							Utilities.setLastUpdate(this, nifToBeProcessed);
						}
					}

					String log = "Items on remote server ";
					log += (lastResponseFromServer != null ? lastResponseFromServer.size() : "error");
					Log.d(UpdatefaturasService.class.getName(), log);
					Log.d(UpdatefaturasService.class.getName(), "Get facturas from network for " + nifToBeProcessed + " :"
							+ (System.currentTimeMillis() - beginnig));

					// reorder by creation and date before saving
					lastResponseFromServer = Utilities.getReverseOrderedFacturasByCriacaoAndDate(lastResponseFromServer);


					beginnig = System.currentTimeMillis();
					Log.d(UpdatefaturasService.class.getName(),
							"Update-ft on db:" + nrFacturasParaEsteNif + " on server:" + lastResponseFromServer.size()
									+ " not loadedd:" + respostaFacturas.hasNewItems());

					// An empty response leaves the stored invoices untouched instead of passing an
					// empty list to the database.
					if (lastResponseFromServer != null && lastResponseFromServer.size() > 0) {
						FacturasDB.getInstance(this).addListaFacturas(lastResponseFromServer, false,
								anoRefreshFrom, true, false, nifToBeProcessed);
					} else {
						Log.d(UpdatefaturasService.class.getName(), "NOT UPDATING DB, RESPONSE WAS EMPTY");
					}

					// More invoices returned than stored means new ones. For example, 12 returned
					// and 10 stored tells listeners to refresh the account and reports "A
					// adicionar 2 facturas". Within the else branch only equal counts report "no
					// new invoices"; fewer returned sends no status.
					if (lastResponseFromServer != null && lastResponseFromServer.size() > nrFacturasParaEsteNif) {
						Intent i = new Intent();
						i.setAction("com.veltevex.efatura.UPDATEONEACCOUNT");

						i.addCategory(Intent.CATEGORY_DEFAULT);
						sendBroadcast(i);
						updateStatus(this, "A adicionar " + (lastResponseFromServer.size() - nrFacturasParaEsteNif)
								+ " facturas para " + nifToBeProcessed);
					} else {
						if (lastResponseFromServer.size() >= nrFacturasParaEsteNif) {
							updateStatus(this, "N\u00e3o existem faturas novas para " + nifToBeProcessed);
						}
					}
					Log.d(UpdatefaturasService.class.getName(),
							"Time taken to save on db:" + (System.currentTimeMillis() - beginnig));

					// Persists the account, including any name set above.
					if (conta != null)
						FacturasDB.getInstance(this).updateConta(conta);

				} catch (JSONException e) {
					// Parse, session and generic failures all send the same generic error status
					// and are logged.
					TrackerUtil.logError(this, "JSONException", e);
					updateStatus(this, getString(R.string.errolerfacturas));
					Log.e(UpdatefaturasService.class.getName(), "Error JSONException: ", e);
				} catch (NotLoggedInException e) {
					TrackerUtil.logError(this, "NotLoggedInException", e);

					updateStatus(this, getString(R.string.errolerfacturas));
					Log.e(UpdatefaturasService.class.getName(), "Error NotLoggedInException: ", e);
				} catch (IOException e) {
					// IOExceptions go to the tracker only while online, so offline failures are
					// not tracked; the status is still sent.
					if (Utilities.isOnline(this)) {
						TrackerUtil.logError(this, "IOException", e);
					}
					updateStatus(this, getString(R.string.errolerfacturas), e);
					Log.e(UpdatefaturasService.class.getName(), "Error IOException: ", e);
				} catch (Exception e) {
					TrackerUtil.logError(this, "Exception", e);

					updateStatus(this, getString(R.string.errolerfacturas));

					Log.e(UpdatefaturasService.class.getName(), "Error Exception: ", e);

				}
			}


		} catch (Exception e) {
			// Failures outside the per-account block, such as during migration or account listing,
			// show a Toast through the main-thread handler; the steps after the loop still run.
			TrackerUtil.logError(this, "Exception2", e);
			showToast(getString(R.string.errolerfacturas));
			Log.d(UpdatefaturasService.class.getName(), "Error Exception: ", e);
		}

		// Runs for every stored account, enabled or not. For each one the loop stores benefits for
		// 2015, 2014 and 2013 as strings.
		List<String> nifs = FacturasDB.getInstance(this).getAllNifs();

		for (String nif : nifs) {

			for (int i = 2015; i >  2012; i--) {
				Utilities.setBeneficioForAno(this,
						String.valueOf(FacturasDB.getInstance(this).getBeneficioCategoria(i, null, nif)),
						String.valueOf(i),nif);
			}
		}

		// update settings that first update has been made
		setFirstUpdateDone(this, 1);

		// Runs after benefits are stored and the first-update marker is set.
		FacturasDB.getInstance(this).calculateValues();

		// Tells listeners the fetch finished, with "update" always true.
		Intent i = new Intent();

		Log.d(UpdatefaturasService.class.getName(), "sending com.veltevex.efatura.FATUTASACTUALIZADAS");

		i.setAction("com.veltevex.efatura.FATUTASACTUALIZADAS");

		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (lastResponseFromServer != null) {
			i.putExtra("numfaturas", lastResponseFromServer.size());
		}
		i.putExtra("update", true);
		sendBroadcast(i);

		Log.d(UpdatefaturasService.class.getName(), "faturas on this new Request:" + facturasOnDbNumber);

		// Compared with facturasBeforeNumber, which counts the same whole database before the
		// fetch.
		int dbAfter = FacturasDB.getInstance(this).getFacturaCount();

		Log.d(UpdatefaturasService.class.getName(), "DB before:" + facturasOnDbNumber + " DbAfter:" + dbAfter);

		//show notifications
		if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("background")) {

			// Only intents with "background" set to true reach here; all notifications use id 1,
			// so each one replaces the previous.
			Log.d(UpdatefaturasService.class.getName(), "notification: will notify");

			Intent resultIntent = new Intent(this, NewMainActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
			// NewMainActivity.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_icon_not)
					.setContentIntent(resultPendingIntent);

			boolean showNotification = false;

			if(Utilities.showNotifications(this)) {

				if (dbAfter != facturasBeforeNumber && intent.getExtras() != null) {

					// The count difference picks the message. Before 40 and after 43 puts "3" into
					// the "new" text; before 43 and after 40 puts "3" into the "deleted" text,
					// replacing the "%1s" marker.
					String title = dbAfter > facturasBeforeNumber
							? getString(R.string.temxfacturasnovas).replace("%1s", String.valueOf(dbAfter - facturasBeforeNumber))
							: getString(R.string.temxfacturasapagadas).replace("%1s", String.valueOf(facturasBeforeNumber - dbAfter));

					mBuilder.setContentTitle(title);

					Log.d(SyncReceiver.class.getName(),"notification will show:" +  String.valueOf(dbAfter - facturasBeforeNumber) );
					showNotification = true;

				} else {

					Log.d(SyncReceiver.class.getName(),"notification: will not notify :DB before:" + facturasBeforeNumber+" DbAfter:" + dbAfter);
					// With no count change, pending invalid invoices since the start year are
					// announced, but at most once per interval from showLastNofiticationOfPending.
					int pendingInvoicesCount =FacturasDB.getInstance(this).getFacturaInvalidasCount(
							Utilities.getYearToStartFrom());

					boolean showLastNofiticationOfPending = showLastNofiticationOfPending(this);

					if (showLastNofiticationOfPending && pendingInvoicesCount > 0) {


						// Stamps the time before building the notification, which starts the next
						// waiting interval.
						updatePendingInvoicesNotification(this);

						Log.d(SyncReceiver.class.getName(),
								"notification: will notify  for pending invoices");
						mBuilder.setContentTitle(
								getString(R.string.temxfacturaspendentes).replace("%1s", String.valueOf(pendingInvoicesCount)));
						showNotification = true;

					} else {
						Log.d(SyncReceiver.class.getName(),
								"Not notifying for pendings to soon... or " + pendingInvoicesCount );
					}




				}

				if(showNotification){
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Cancels id 1 before notifying, so the new notification replaces any earlier
					// one with a fresh alert and sound.
					mNotificationManager.cancel(1);

					mNotificationManager.notify(1, mBuilder.build());
				}

			} else {
				Log.d(SyncReceiver.class.getName(), "notification: will not show, not background");
			}
		}



		// detect duplicadas fast
		Log.d(UpdatefaturasService.class.getName(), "Start checking for duplicadas");
		// Duplicate check: invoices with origin "A" and "E" are keyed by CRC in separate maps, and
		// a repeated CRC within one map keeps the last one.
		List<Factura> lista = FacturasDB.getInstance(this).getAllFacturas();
		HashMap<String, Factura> mapefatura = new HashMap<String, Factura>();
		HashMap<String, Factura> mapeelectronica = new HashMap<String, Factura>();

		for (Factura faturaTmp : lista) {

			if ("A".equals(faturaTmp.getOrigemRegisto())) {
				mapefatura.put(faturaTmp.getCRC(), faturaTmp);
			}

			if ("E".equals(faturaTmp.getOrigemRegisto())) {
				mapeelectronica.put(faturaTmp.getCRC(), faturaTmp);
			}

		}

		List<Factura> listStatusToUpdate = new ArrayList<Factura>();
		boolean somethingupdated = false;

		// When an "E" record shares its CRC with an "A" record, the "A" record is set to status 1,
		// unless it already has status 1 or 2.
		for (String strEletronica : mapeelectronica.keySet()) {
			if (mapefatura.containsKey(strEletronica)) {
				Factura faturaTmp = mapefatura.get(strEletronica);

				if (faturaTmp.getDuplicadaStatus() != 2
						&& faturaTmp.getDuplicadaStatus() != 1) {
					faturaTmp.setDuplicadaStatus(1);

					listStatusToUpdate.add(faturaTmp);
					somethingupdated = true;

				}
			}
		}
		// Saved even when nothing was flagged, so this call can receive an empty list.
		FacturasDB.getInstance(this).addListaFacturas(listStatusToUpdate, false, 2013, false, true,null);
		Log.d(FacturasDB.class.getName(), "Done checking for duplicadas");

		// Second refresh broadcast, where "update" reflects only whether duplicates were flagged.
		updateUIOnFacturas(somethingupdated);

		Log.d(UpdatefaturasService.class.getName(), "Something updated = : " + somethingupdated);
		Log.d(FacturasDB.class.getName(), "Update process took  " + (System.currentTimeMillis() - startTime));

		SharedPreferences sharedPreferences = getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
		// Sync settings are stored as strings, so the flag must equal the exact text "true".
		boolean syncEnabled  = "true".equals(sharedPreferences.getString("android.syncenabled", "false"));
		if(syncEnabled) {

			try {

				// Interval in milliseconds, stored as text; the default is 86,400,000, one day.
				String syncInterval = sharedPreferences.getString("android.syncinterval", String.valueOf(1000l*60l*60l*24l));
				long newInterval = Long.valueOf(syncInterval);

				Intent syncIntent = new Intent(this, SyncReceiver.class);

				// FLAG_CANCEL_CURRENT replaces any earlier SyncReceiver PendingIntent, so each run
				// re-arms the alarm rather than adding another.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, syncIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(System.currentTimeMillis() + newInterval));

				// Only the first trigger uses the stored interval; the repeat is fixed at one day.
				// Example: "3600000" fires in about an hour, then roughly daily. A value that does
				// not parse as a long ends in the catch.
				mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000l*60*60*24, pendingIntent);

				Log.d(SyncReceiver.class.getName(), "Start new alarm done with interval : " + newInterval);
			} catch (Exception e) {
				Log.e(SyncReceiver.class.getName(), "Error Starting new alarm");
			}


		} else {
			Log.d(SyncReceiver.class.getName(), "Synchronization is off");
		}

        // Venue sync runs in its own service; the contest and health steps below run synchronously
        // on this worker thread.
        boolean syncVenuesEnabled = Utilities.getSyncComerciantes(this);
        if(syncVenuesEnabled){
			Log.d("synccomerciantes", "Sync comerciantes starting after load faturas");
			Intent syncCommerciantesIntent = new Intent(this, UpdateVenuesService.class);
			startService(syncCommerciantesIntent);
		} else {
			Log.d("synccomerciantes", "Sync comerciantes disabled after load faturas");
		}

		updateConcursos();

		updateFaturasSaudePendentes();

		Intent updateCaesIntent = new Intent(this, UpdateCaesService.class);
		startService(updateCaesIntent);
	}

	/**
	 * Sends the same action as the end-of-fetch broadcast, with the given flag and without
	 * "numfaturas".
	 */
	private void updateUIOnFacturas(boolean updated) {

		Intent i = new Intent();
		Log.i(UpdatefaturasService.class.getName(), "sending com.veltevex.efatura.FATUTASACTUALIZADAS");

		i.setAction("com.veltevex.efatura.FATUTASACTUALIZADAS");

		i.putExtra("update", updated); // is data updated?
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	/**
	 * Refreshes the stored contest list and finds the latest stored contest that has a non-empty
	 * winning coupon number.
	 */
	private void updateConcursos() {

		List<Concurso> concursos = FacturasDB.getInstance(this).getAllConcursos();

		// get the last concurso with a winning coupon
		Concurso ultimoConcurso = null;

		long ultimoConcursoInMillis = 0;
		for (Concurso concurso : concursos) {

			if (concurso.getNumCupaoVencedor() != null && !"".equals(concurso.getNumCupaoVencedor())
					&& ultimoConcursoInMillis < concurso.getDataRealizacaoMillis()) {

				ultimoConcursoInMillis = concurso.getDataRealizacaoMillis();
				ultimoConcurso = concurso;
			}
		}

		GregorianCalendar now = new GregorianCalendar();
		now.setTime(new Date(System.currentTimeMillis()));
		// The end date is eight days from now.
		now.add(Calendar.DAY_OF_YEAR, 8);
		String dataFim = formatter.format(now.getTime());

		if (ultimoConcurso != null) {

			Log.d(UpdatefaturasService.class.getName(), "Concurso anterior:" + ultimoConcurso.getDataRealizacao());
			// Starts the day after the latest contest with a winner; for example, a contest held
			// on 2016-03-10 gives 2016-03-11.
			now.setTime(new Date(ultimoConcurso.getDataRealizacaoMillis()));
			now.add(Calendar.DAY_OF_YEAR, 1);
			String dataInicio = formatter.format(now.getTime());

			Log.d(UpdatefaturasService.class.getName(), "DataInicio :" + dataInicio);

			Log.d(UpdatefaturasService.class.getName(), "Datafim :" + dataFim);

			List<String> allNifs = FacturasDB.getInstance(this).getAllNifs();

			// The contest request does not depend on the account; it runs once, for the first
			// account without "/". If every account has "/" or none exist, concursos still holds
			// the stored list, and that list is written back.
			for (String nif : allNifs) {

				if (!nif.contains("/")) {
					Log.d(UpdatefaturasService.class.getName(), "Updating concursos for  :" + nif);

					concursos = FaturaSorteDAOFactory.getFaturaSorteDAO(this).getConcursos(dataInicio, dataFim);
					break;
				} else {
					Log.d(UpdatefaturasService.class.getName(), "NOT Updating concursos for  :" + nif);
				}
			}

		} else {

			Log.d(UpdatefaturasService.class.getName(), "Datafim :" + dataFim);
			// With no contest that has a winner, the whole range from 2014-01-01 is requested.
			concursos = FaturaSorteDAOFactory.getFaturaSorteDAO(this).getConcursos("2014-01-01", dataFim);
		}

		// A null result skips both the save and the UI refresh broadcast.
		if (concursos != null) {
			for (Concurso concurso : concursos) {
				Log.d(UpdatefaturasService.class.getName(),
						"Concurso :" + concurso.getDataRealizacao() + " " + concurso.getNumCupaoVencedor() + " "
								+ concurso.getMinhaGamaCupoes() + " " + concurso.getNumConcurso());
			}

			FacturasDB.getInstance(this).addListaConcursos(concursos);
			updateUIOnFacturas(true);
		}
	}

	/**
	 * Collects, across all accounts, the health invoices the service returns from the configured
	 * year onward, with the current year as the default.
	 */
	private void updateFaturasSaudePendentes() {

		GregorianCalendar gregCalendar = new GregorianCalendar();
		gregCalendar.setTimeInMillis(System.currentTimeMillis());

		int yearToStartReceitas = UpdatePropertiesService.getInt(this, "faturas.saude.editavel", gregCalendar.get(Calendar.YEAR));

		//get the nifs
		List<String> allNifs = FacturasDB.getInstance(this).getAllNifs();

		List lListaFaturasSaudePendentes = new ArrayList();

		for (String nif : allNifs) {

			Log.d(UpdatefaturasService.class.getName(), "Analizar faturas sem receita para " + nif + " from " + yearToStartReceitas);

			// A failure for one account is logged and skipped, so the saved list holds only the
			// accounts that succeeded.
			try {
				List facturasSaudeEmFalta = EFacturaFactory.getInstance(this, nif).getFacturasSaude(yearToStartReceitas);
				Log.d(UpdatefaturasService.class.getName(), "Facturas sem receita para  :" + nif + " = " + facturasSaudeEmFalta);
				Log.d(UpdatefaturasService.class.getName(), "Facturas a precisar de receita:" + facturasSaudeEmFalta.size());

				lListaFaturasSaudePendentes.addAll(facturasSaudeEmFalta);

			} catch (Exception e) {
				Log.e(UpdatefaturasService.class.getName(), "Error updating facturas invalidas", e);
			}

		}

		// Stored even when the list is empty.
		Utilities.setIdsFacturasConfirmarReceita(this, lListaFaturasSaudePendentes);
	}

	/**
	 * Does nothing when mHandler is null, which is the case before onCreate.
	 */
	private void showToast(final String message) {

		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(UpdatefaturasService.this, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	/**
	 * True once more than the configured interval has passed since the last pending notification.
	 * The interval defaults to seven days, 604,800,000 ms, stored as text that must parse as a
	 * long; the stored time defaults to 0, so the first check passes.
	 */
	public static boolean showLastNofiticationOfPending(Context context) {

		SharedPreferences sharedPreferences = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);

		long pendingInvoiceNotificationMillis =
				sharedPreferences.getLong("pendinginvoicesnotification", 0);

		String timeToNotify = sharedPreferences.getString("android.timetopendingnotification", String.valueOf(1000l * 60l * 60l * 24l * 7l));

		long timeToNotifyInMillis = Long.valueOf(timeToNotify);

		return System.currentTimeMillis() - pendingInvoiceNotificationMillis > timeToNotifyInMillis;

	}

	/**
	 * Mark this call as last executed
	 * @param context
	 */
	public static void updatePendingInvoicesNotification(Context context) {
		// update last time
		SharedPreferences sharedPreferences = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPefs = sharedPreferences.edit();

		// Stored as epoch milliseconds so showLastNofiticationOfPending can subtract it from the
		// current time; commit writes synchronously.
		sharedPefs.putLong("pendinginvoicesnotification", System.currentTimeMillis());
		sharedPefs.commit();
	}

	/**
	 * Only the key's presence is checked; the stored value is ignored.
	 */
	public static boolean isFirstUpdateDone(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
		return sharedPreferences.contains("firstupdatefaturas");
	}

	/**
	 * onHandleIntent passes 1; any value marks the first update as done.
	 */
	public static void setFirstUpdateDone(Context context, int time) {
		Log.d(UpdatefaturasService.class.getName(), "setLastUpdateTime:" + time);
		SharedPreferences sharedPreferences = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPefs = sharedPreferences.edit();
		sharedPefs.putInt("firstupdatefaturas", time);
		sharedPefs.commit();
	}

	public static void updateStatus(Context context, String message) {
		// Same broadcast, without an exception.
		updateStatus(context, message, null);
	}

	/**
	 * Broadcasts the message in the "status" extra under PROGRESSO; the exception argument is not
	 * put in the intent. Being static, it can be called with any Context.
	 */
	public static void updateStatus(Context context, String message, Exception e) {

		Log.d(UpdatefaturasService.class.getName(), "com.veltevex.efatura.PROGRESSO update status:" + message);

		Intent i = new Intent();
		i.setAction("com.veltevex.efatura.PROGRESSO");

		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("status", message);
		context.sendBroadcast(i);
	}

}
