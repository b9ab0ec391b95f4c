/*
 * Lists the invoices that the local database marks invalid from a starting year on, and pre-fills
 * each one's emitter sector with a guess looked up by issuer NIF. The user can then send
 * corrections to the server. The Corrigir menu item passes every adapter row to
 * CorrigirFaturasTask. For each invoice, the task asks the server to resolve the pending entry,
 * fetches the invoice again, saves it locally, and reports the outcome as progress strings. The UI
 * thread uses those strings to remove or annotate rows. When Utilities.isPro and isFreeNow are
 * both false, at most ten invoices are processed, interstitials load and a purchase dialog
 * appears.
 */
package com.veltevex.efatura;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobfox.sdk.interstitial.Interstitial;
import com.veltevex.efatura.adapter.CorrigirFaturasAdapter;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CorrigirFaturasActivity extends BaseActivity {

	private ListView listView;
	private ProgressBar mProgress;
	private TextView statusText;
	private List<Factura> facturas;
	private CorrigirFaturasAdapter adapterFaturas;
	private Interstitial interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_corrigir_faturas);
		mProgress = (ProgressBar) findViewById(R.id.progressstatus);
		statusText = (TextView) findViewById(R.id.status);

		interstitial = new Interstitial(this, "YOUR_MOBFOX_INVENTORY_HASH");

		// fetch invalid facturas from db
		showFacturas(true);
	}

	/**
	 * Rebuilds the list and a new adapter each time it is called. With true, a sector already set
	 * on an invoice is kept and only null ones are filled from the guess map, so a NIF missing
	 * from the map stays null. With false, every sector is cleared, which is how the
	 * remove-selection item undoes all choices.
	 */
	private void showFacturas(boolean fetchSectorByFactura) {

		int year = Utilities.getYearToStartFrom();
		Log.d(CorrigirFaturasActivity.class.getName(), "faturas invalidas from:" + year);
		facturas = FacturasDB.getInstance(this).getAllFacturasInvalidas(year);

		facturas = Utilities.getOrderedFacturasByCriacaoAndDate(facturas);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// One entry per invoice, in list order, duplicates included; the guess map is keyed by
		// these NIFs.
		List<String> nifs = new ArrayList<String>();
		for (Factura factura : facturas) {
			nifs.add(factura.getNifEmitente());
		}

		listView = (ListView) findViewById(R.id.list);
		if (fetchSectorByFactura) {
			HashMap<String, String> actividadeEmiteFaturas = FacturasDB.getInstance(this).getGuessSectorFatura(nifs);
			for (Factura factura : facturas) {
				Log.d(CorrigirFaturasActivity.class.getName(), factura.getNifEmitente() + ":---->" + actividadeEmiteFaturas.get(factura.getNifEmitente()));
				if (factura.getActividadeEmitente() == null)
					factura.setActividadeEmitente(actividadeEmiteFaturas.get(factura.getNifEmitente()));
			}
		} else {
			for (Factura factura : facturas) {
				factura.setActividadeEmitente(null);
			}
		}
		adapterFaturas = new CorrigirFaturasAdapter(this, facturas, false);
		listView.setAdapter(adapterFaturas);

		// With nothing to correct, the status text and a button that closes the activity are shown
		// instead of an empty list.
		if (facturas.size() == 0) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(R.string.naotemfaturaspendentes);
			findViewById(R.id.nothingtofix).setVisibility(View.VISIBLE);
			findViewById(R.id.nothingtofix).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}

		// For example, 11 invoices trigger the dialog on load, while 10 do not; the task applies
		// the same threshold.
		if (facturas.size() > 10) {
			// offer the PRO upgrade when over the free limit
			showPurchaseOption();
		}
	}

	/**
	 * Loads an interstitial only when both isPro and isFreeNow are false, matching the gating used
	 * elsewhere here.
	 */
	private void requestNewInterstitial() {
		if (!Utilities.isPro(this) && !Utilities.isFreeNow(this))
			interstitial.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items exist only while invoices were loaded: id 0 is Corrigir, shown in the action
		// bar when room allows, and id 1 is the remove-selection item; onOptionsItemSelected
		// switches on these ids.
		if (facturas != null && facturas.size() > 0) {
			menu.add(1, 1, 1, "Remover seleção");
			MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, getString(R.string.corrigir)), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case 0:
			// Every row currently in the adapter is sent, whether or not a sector was chosen; rows
			// without one are reported as failures by the task rather than skipped here.
			List<Factura> faturas = new ArrayList<>();
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				Factura factura = (Factura) listView.getAdapter().getItem(i);
				faturas.add(factura);
				Log.d(CorrigirFaturasFarmacia.class.getName(), "enableCategoria " + i + " " + factura.getActividadeEmitente() + " ambito:" + factura.getActividadeProf()
						+ " - " + factura.getNifAdquirente());
			}
			mProgress.setMax(faturas.size());
			new CorrigirFaturasTask().execute(faturas);
			return true;
		case 1:
			showFacturas(false);
			return true;
		case android.R.id.home:
			NavUtils.navigateUpTo(this, new Intent(this, NewMainActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class CorrigirFaturasTask extends AsyncTask<List<Factura>, String, Void> {

		@Override
		protected void onPreExecute() {
			// show the progress overlay
			findViewById(R.id.hideframe).setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.VISIBLE);
			requestNewInterstitial();
		}

		@Override
		protected Void doInBackground(List<Factura>... argfComercalList) {

			Resposta resposta;
			List<Factura> fComercalList = argfComercalList[0];
			// subList keeps the first ten in display order. For example, 25 invoices for a non-PRO
			// user means only positions 0 to 9 are sent.
			if (!Utilities.isPro(CorrigirFaturasActivity.this) && !Utilities.isFreeNow(CorrigirFaturasActivity.this) && fComercalList != null && fComercalList.size() > 10) {
				// this is not a PRO/Premium user
				// sub-set to 10
				fComercalList = fComercalList.subList(0, 10);
			}

			int counterComercial = 0;
			for (Factura factura : fComercalList) {
				try {
					// The in-memory invoice gets scope 1 whenever its acquisition scope is -1.
					if (factura.getAmbitoAquisicao() == -1) {
						factura.setAmbitoAquisicao(1);
					}
					// This first report carries only index and text, so onProgressUpdate just
					// moves the bar and status line for it.
					publishProgress(String.valueOf(counterComercial), (counterComercial + 1) + "/" + fComercalList.size() + " " + factura.getNomeEmitente());
					// The professional-activity code maps "0" to 0, "2" to 2 and "A" to -1, and
					// any other value, null included, maps to 1.
					int ambitoProf = -1;
					if (factura.getActividadeEmitente() != null) {
						if ("0".equals(factura.getActividadeProf()))
							ambitoProf = 0;
						else if ("2".equals(factura.getActividadeProf()))
							ambitoProf = 2;
						else if ("A".equals(factura.getActividadeProf()))
							// not selected beneficio
							ambitoProf = -1;
						else
							ambitoProf = 1;

						Log.d(CorrigirFaturasActivity.class.getName(), "progress: nif: " + factura.getNifAdquirente() + " " + factura.getActividadeEmitente() + " ambitoProf:"
								+ ambitoProf + " nome:" + factura.getNomeEmitente());
						// After asking the server to resolve the pending entry, the invoice is
						// fetched again. The local database is updated only when the response
						// reports success and that fetch returned an invoice. Any other result
						// marks the row failed with the response's status message.
						resposta = EFacturaFactory.getInstance(CorrigirFaturasActivity.this, factura.getNifAdquirente()).resolverPendencia(factura.getIdDocumento(),
								factura.getActividadeEmitente(), ambitoProf);
						Log.d(CorrigirFaturasActivity.class.getName(), "progress: CORRIIDA NO SERVIDOR success:" + resposta.isSuccess() + " mess:"
								+ resposta.getMessageToLog());
						// get this factura again from the server
						Factura fatauraFromServer = EFacturaFactory.getInstance(CorrigirFaturasActivity.this, factura.getNifAdquirente()).getFactura(factura.getIdDocumento(),
								factura.getDataEmissaoDocumento(), factura.getNifEmitente());
						if (fatauraFromServer != null)
							Log.d(CorrigirFaturasActivity.class.getName(),
								"progress: ESTACORRIGIDADNOSERVIDRO? " + fatauraFromServer.getActividadeEmitente() + " isnull:" + (fatauraFromServer.getActividadeEmitente() == null)
										+ " isnull:" + "null".equals(fatauraFromServer.getActividadeEmitente()));

						if (resposta.isSuccess() && fatauraFromServer != null) {
							// update on the db
							FacturasDB.getInstance(CorrigirFaturasActivity.this).addOrUpdateFactura(fatauraFromServer, false);
							publishProgress(String.valueOf(counterComercial), "progress: save on db: ", "true", factura.getIdDocumento());
						} else
							// show failure for this factura
							publishProgress(String.valueOf(counterComercial), resposta.getJsonStatusMessage(), "false", factura.getIdDocumento());

					} else// no beneficio selected for this factura
						publishProgress(String.valueOf(counterComercial), getString(R.string.beneficionaoseleccionado), "false", factura.getIdDocumento());

				} catch (Exception e) {
					// An exception ends work on this invoice only and marks its row failed. The
					// counter still advances, so later progress indexes stay aligned.
					e.printStackTrace();
					// Progress reports share one layout: [0] zero-based index, [1] message, [2]
					// "true" or "false" for success, [3] document id.
					publishProgress(String.valueOf(counterComercial), getString(R.string.erroactualizarfacturadivergente), "false", factura.getIdDocumento());
				}
				counterComercial++;
			}

			// Runs once after the loop, on the background thread, so the recalculation includes
			// every invoice just saved.
			FacturasDB.getInstance(CorrigirFaturasActivity.this).calculateValues();
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("PROGRESS", "----------------------------------------------------------------------");
			// Display logs
			if (progress.length > 2) {
				int counter = 1;
				for (String message : progress) {
					Log.d("PROGRESS", counter + " ----" + message);
					counter++;
				}
			}
			// A "true" flag removes the row whose document id is in [3], so successfully corrected
			// invoices leave the list.
			if (progress.length > 2 && Boolean.parseBoolean(progress[2])) {
				// Factura rectificada: remove from list
				// get factura from the adapter and remove it
				Log.d("PROGRESS", "Removing from item id  " + progress[3]);
				adapterFaturas.removeItemById(progress[3]);
			}

			// A failure message that contains "cae", in any letter case, is replaced by the
			// localized invalid-sector text before it is shown on that row.
			if (progress.length > 3 && !Boolean.parseBoolean(progress[2])) {
				if (progress[1].toLowerCase().contains("cae"))
					progress[1] = getString(R.string.sectorbeneficioinvalido);

				// Show the failure status on the item
				Log.d("PROGRESS", progress[1] + " -->" + progress[3]);
				adapterFaturas.updateStatusById(progress[3], progress[1]);
				adapterFaturas.notifyDataSetChanged();
			}
			// The bar follows the zero-based index in [0], against the maximum set from the full
			// row count before the task started.
			int index = Integer.valueOf(progress[0]);
			if (progress.length > 2)
				Log.d("PROGRESS", "Ststus: " + progress[1] + " pos:" + index);
			// Update the Progress Bar
			mProgress.setProgress(index);
			statusText.setText(progress[1]);

			// load an ad once past the configured number of refreshes
			if (!Utilities.isPro(CorrigirFaturasActivity.this) && index > Utilities.getShowAdAFterHowManyRefresh(CorrigirFaturasActivity.this)
					&& !Utilities.isFreeNow(CorrigirFaturasActivity.this))
				interstitial.load();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Set the progress bar back to hidden
			mProgress.setVisibility(View.GONE);
			// If every row was removed, the overlay stays up and the close button appears.
			// Otherwise the overlay and status line are hidden so the remaining failed rows and
			// their messages can be seen.
			if (adapterFaturas.getCount() == 0) {
				statusText.setText(R.string.naotemfaturaspendentes);
				findViewById(R.id.nothingtofix).setVisibility(View.VISIBLE);
				findViewById(R.id.nothingtofix).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
			} else {
				// Remove the progress overlay
				findViewById(R.id.hideframe).setVisibility(View.GONE);
				statusText.setVisibility(View.GONE);
			}
			// Rebuilding the menu lets onCreateOptionsMenu re-check the invoice list; the purchase
			// offer then appears after every run that isPro and isFreeNow allow.
			invalidateOptionsMenu();
			showPurchaseOption();
		}
	}

	/**
	 * Shows the upgrade dialog only when isPro and isFreeNow are both false. Its positive button
	 * starts the purchase flow and its negative button just closes it.
	 */
	private void showPurchaseOption() {
		if (!Utilities.isPro(this) && !Utilities.isFreeNow(this)) {
			// offer the PRO upgrade

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.limitefaturaspro).setTitle(R.string.upgradetopro)
					.setPositiveButton(R.string.efaturapro, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startPurchase();
						}
					}).setNegativeButton(R.string.agoranao, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});
			// Create the AlertDialog
			try {
				AlertDialog dialog = builder.create();
				dialog.show();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void updatePurchaseStatus() {
	}
}
