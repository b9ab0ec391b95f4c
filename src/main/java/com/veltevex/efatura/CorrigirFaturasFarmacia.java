/*
 * Lists the invoices whose ids are stored as awaiting prescription confirmation and sends their
 * corrected prescription values to the service in one batch. onCreate loads those invoices from
 * the database in order and binds them to the adapter. The menu action copies the adapter's rows
 * and starts CorrigirFaturasTask. The task works through them on a background thread and reports
 * each outcome through publishProgress. onProgressUpdate, on the UI thread, then removes rows that
 * succeeded, writes an error into rows that failed and moves the progress bar. onPostExecute shows
 * either the empty state or the remaining rows.
 */
package com.veltevex.efatura;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobfox.sdk.interstitial.Interstitial;
import com.veltevex.efatura.adapter.CorrigirFaturasFarmaciaAdapter;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CorrigirFaturasFarmacia extends AppCompatActivity {

	private ListView listView;
	private ProgressBar mProgress;
	private TextView statusText;
	private List<Factura> facturas;
	private CorrigirFaturasFarmaciaAdapter adapterFaturas;
	private Interstitial interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(CorrigirFaturasFarmacia.class.getName(), "faturas invalidas from:");
		setContentView(R.layout.activity_corrigir_faturas_farmacia);

		mProgress = (ProgressBar) findViewById(R.id.progressstatus);
		statusText = (TextView) findViewById(R.id.status);
		// year is only read by the final log line of onCreate.
		int year = Utilities.getYearToStartFrom();
		interstitial = new Interstitial(this, "YOUR_MOBFOX_INVENTORY_HASH");
		requestNewInterstitial();

		Log.d(CorrigirFaturasFarmacia.class.getName(),
				"Facturas:" + Utilities.getIdsFacturasConfirmarReceita(CorrigirFaturasFarmacia.this));

		// The stored pending ids pick the rows from the database before the ordering helper runs;
		// this list is the one handed to the adapter.
		facturas = Utilities.getOrderedFacturasByCriacaoAndDate(FacturasDB.getInstance(CorrigirFaturasFarmacia.this)
				.getAllFaturasByIds(Utilities.getIdsFacturasConfirmarReceita(CorrigirFaturasFarmacia.this)));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.list);
		Log.d(CorrigirFaturasFarmacia.class.getName(), "--->facturas:" + facturas.size());
		adapterFaturas = new CorrigirFaturasFarmaciaAdapter(CorrigirFaturasFarmacia.this, facturas);
		Log.d(CorrigirFaturasFarmacia.class.getName(), "--->0003+" + listView);
		listView.setAdapter(adapterFaturas);

		// With nothing pending, the status text and the nothingtofix view are shown, and tapping
		// that view closes the screen.
		if (facturas.size() == 0) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(R.string.naotemfaturaspendentes);
			findViewById(R.id.nothingtofix).setVisibility(View.VISIBLE);
			findViewById(R.id.nothingtofix).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		Log.d(CorrigirFaturasFarmacia.class.getName(), "--->333" + year);
	}

	private void requestNewInterstitial() {
		// Pro users never load an interstitial, here or in onProgressUpdate.
		if (!Utilities.isPro(CorrigirFaturasFarmacia.this)) {
			interstitial.load();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item gets id 0, which is what case 0 in onOptionsItemSelected matches.
		MenuItem corrigirItem = menu.add(0, 0, 0, getString(R.string.corrigir));
		MenuItemCompat.setShowAsAction(corrigirItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(CorrigirFaturasFarmacia.this, NewMainActivity.class));
				return true;
			case 0:
				// The task iterates this separate list, so rows removed from the adapter as
				// invoices succeed do not change what is sent.
				List<Factura> faturas = new ArrayList<>();
				for (int i = 0; i < listView.getAdapter().getCount(); i++) {
					Factura f = (Factura) listView.getAdapter().getItem(i);
					faturas.add(f);
					Log.d(CorrigirFaturasFarmacia.class.getName(),
							"buildfromadapter: " + i + " " + f.getValorReceita() + " " + f.getReceitaStatus());
				}

				// Positions are published starting at 0, so with 5 invoices the bar goes up to 4
				// of 5 while the batch runs.
				mProgress.setMax(faturas.size());
				CorrigirFaturasTask task = new CorrigirFaturasTask();
				task.execute(faturas);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Progress values are strings: [0] is the position, [1] is the message, [2] is the success
	 * flag and [3] is the invoice id; the per-invoice start update sends only [0] and [1].
	 */
	private class CorrigirFaturasTask extends AsyncTask<List<Factura>, String, Void> {

		@Override
		protected Void doInBackground(List<Factura>... facturas) {
			int position = 0;

			// Only the first list passed to execute is processed.
			for (Factura factura : facturas[0]) {
				try {
					// For position 2 of 7, the text is "3/7 " plus the issuer name; with no flag,
					// this only moves the bar and sets the text.
					publishProgress(String.valueOf(position),
							(position + 1) + "/" + facturas[0].size() + " " + factura.getNomeEmitente());
					Log.d(CorrigirFaturasFarmacia.class.getName(),
							"enableCategoria " + factura.getValorReceita());

					if (factura.getReceitaStatus() == Factura.TEMRECEITA
							|| factura.getReceitaStatus() == Factura.NAOTEMRECEITA) {
						// The value must lie between 0 and the invoice total: with a total of
						// 20.00, a value of 25 or -1 is rejected locally and never sent.
						if (!(factura.getValorReceita() >= 0
								&& factura.getValorReceita() <= factura.getValorTotalEmEuros()))
							publishProgress(String.valueOf(position),
									getString(R.string.valorreceitanaoseleccionado),
									String.valueOf(false), factura.getIdDocumento());
						else {
							Resposta resposta = EFacturaFactory.getInstance(CorrigirFaturasFarmacia.this,
									factura.getNifAdquirente()).corrigirFaturaFarmacia(factura.getIdDocumento(),
									factura.getValorReceita());

							if (resposta.isSuccess()) {

								publishProgress(String.valueOf(position), "progress: save on db: ",
										String.valueOf(true), factura.getIdDocumento());
								// On success, the id leaves the stored pending list, so the
								// invoice is not loaded here again.
								Utilities.removeFaturaConfirmarReceita(CorrigirFaturasFarmacia.this, factura.getIdDocumento());
							} else {
								publishProgress(String.valueOf(position), resposta.getMessage(),
										String.valueOf(false), factura.getIdDocumento());
							}
						}
					} else {
						publishProgress(String.valueOf(position),
								getString(R.string.estadofaturanaoseleccioando),
								String.valueOf(false), factura.getIdDocumento());
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(String.valueOf(position), getString(R.string.erroCorrigirfaturafarmacia),
							String.valueOf(false), factura.getIdDocumento());
				}
				position++;
			}
			// Runs once after the whole batch, even if every invoice failed.
			FacturasDB.getInstance(CorrigirFaturasFarmacia.this).calculateValues();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgress.setVisibility(View.GONE);
			// A count of 0 means every row was removed by a successful correction; otherwise the
			// failed rows stay visible with their messages.
			if (adapterFaturas.getCount() == 0) {
				statusText.setText(R.string.naotemfaturaspendentes);
				findViewById(R.id.nothingtofix).setVisibility(View.VISIBLE);
				findViewById(R.id.nothingtofix).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
			} else {
				findViewById(R.id.hideframe).setVisibility(View.GONE);
				statusText.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.hideframe).setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(String... status) {
			Log.d(CorrigirFaturasFarmacia.class.getName(), "size: ----" + status.length);

			int position = 1;
			for (String b : status) {
				Log.d(CorrigirFaturasFarmacia.class.getName(), (position++) + " ----" + b);
			}
			// Updates with 3 or more values whose flag is true drop the row with that id.
			if (status.length > 2 && Boolean.parseBoolean(status[2])) {
				adapterFaturas.removeItemById(status[3]);
			}
			// Failures carry 4 values; the message is stored on the row with that id.
			if (status.length > 3 && !Boolean.parseBoolean(status[2])) {
				// Any message containing "cae", in any case, is replaced with the localized
				// invalid-sector text.
				if (status[1].toLowerCase().contains("cae")) {
					status[1] = getString(R.string.sectorbeneficioinvalido);
				}
				Log.d(CorrigirFaturasFarmacia.class.getName(), status[1] + " -->" + status[3]);
				adapterFaturas.updateStatusById(status[3], status[1]);
				adapterFaturas.notifyDataSetChanged();
			}
			int pos = Integer.valueOf(status[0]);

			Log.d(CorrigirFaturasFarmacia.class.getName(), "Ststus: " + status[1] + " pos:" + pos);
			mProgress.setProgress(pos);
			statusText.setText(status[1]);
			// Once the position passes the configured threshold, a non-pro user gets an
			// interstitial load on every later update.
			if (!Utilities.isPro(CorrigirFaturasFarmacia.this) && pos > Utilities.getShowAdAFterHowManyRefresh(CorrigirFaturasFarmacia.this)) {
				interstitial.load();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
