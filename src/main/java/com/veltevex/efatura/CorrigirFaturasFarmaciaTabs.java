/*
 * Shows the invoices awaiting prescription confirmation as swipeable pages, one fragment per
 * invoice. A fragment reports a correction through onCorrigirFatura, which starts
 * CorrigirFaturaFarmaciaTask to send that invoice's prescription value to the service behind a
 * blocking progress dialog. When the task ends, the invoice's page is removed and a toast reports
 * the result. Back moves to the previous page before leaving the screen.
 */
package com.veltevex.efatura;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.fragment.FacturaFarmaciaInvalidaFragmentNew;
import com.veltevex.efatura.service.UpdatefaturasService;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CorrigirFaturasFarmaciaTabs extends AppCompatActivity implements FacturaFarmaciaInvalidaFragmentNew.OnFacturaSLiderFragmentInteraction {

	ProgressDialog progress;
	private ViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.faturasfarmacia);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_corrigir_faturas_farmacia_tabs);
		mPager = (ViewPager) findViewById(R.id.pager);
		// Uses the same source and ordering as the list screen: pending ids, then database rows,
		// then ordering.
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), Utilities.getOrderedFacturasByCriacaoAndDate(FacturasDB.getInstance(CorrigirFaturasFarmaciaTabs.this)
				.getAllFaturasByIds(Utilities.getIdsFacturasConfirmarReceita(CorrigirFaturasFarmaciaTabs.this))));
		mPager.setAdapter(mPagerAdapter);
	}

	@Override
	public void onBackPressed() {

		// Leaves only from the first page; from any other page, back moves one page left.
		if (mPager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}

	@Override
	public void onCorrigirFatura(Factura factura, int index) {
		new CorrigirFaturaFarmaciaTask().execute(factura);
	}

	/**
	 * The page of the invoice is looked up when the task finishes, as earlier pages may be gone.
	 */
	private class CorrigirFaturaFarmaciaTask extends AsyncTask<Factura, Void, Resposta> {
		/**
		 * Set in doInBackground and read in onPostExecute to find which page to remove.
		 */
		private Factura factura = null;

		@Override
		protected Resposta doInBackground(Factura... fatura) {

			try {
				this.factura = fatura[0];

				Log.d(CorrigirFaturasFarmaciaTabs.class.getName(), "A Corrogir factura de farmacia " + factura.getIdDocumento() + " " + factura.getValorReceita());
				Resposta resposta = EFacturaFactory.getInstance(CorrigirFaturasFarmaciaTabs.this, factura.getNifAdquirente()).corrigirFaturaFarmacia(factura.getIdDocumento(), factura.getValorReceita());
				return resposta;
			} catch (Exception e) {
				e.printStackTrace();
				// A null result tells onPostExecute to show the generic correction error.
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(CorrigirFaturasFarmaciaTabs.this, getString(R.string.aguarde), getString(R.string.aactualizarfatura), true);
		}

		@Override
		protected void onPostExecute(Resposta result) {
			if (progress!=null) {
				progress.dismiss();
			}
			// The page is removed whatever the outcome, including failures. It is found by the
			// invoice's id, as a page the system recreated holds its own copy of the invoice.
			for (int i = 0; i < mPagerAdapter.facturas.size(); i++) {
				if (mPagerAdapter.facturas.get(i).getIdDocumento().equals(factura.getIdDocumento())) {
					mPagerAdapter.deletePage(i);
					break;
				}
			}

			if (result != null) {
				if (result.isSuccess()) {
					Toast.makeText(CorrigirFaturasFarmaciaTabs.this, R.string.faturacorrida, Toast.LENGTH_LONG).show();
				} else {
					// The service's own message is shown only when a JSON status message exists;
					// otherwise the generic error is used.
					if (result.getJsonStatusMessage() != null) {
						Toast.makeText(CorrigirFaturasFarmaciaTabs.this, result.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(CorrigirFaturasFarmaciaTabs.this, R.string.erroCorrigirfaturafarmacia, Toast.LENGTH_LONG).show();
					}

				}
			} else {
				Toast.makeText(CorrigirFaturasFarmaciaTabs.this, R.string.erroCorrigirfaturafarmacia, Toast.LENGTH_LONG).show();

			}
		}
	}

	/**
	 * Holds the invoice list and the fragment list in parallel: index i of each belongs to the
	 * same invoice.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		private List<Fragment> fragments;
		private List<Factura> facturas;

		public ScreenSlidePagerAdapter(FragmentManager fm, List<Factura> facturas) {
			super(fm);
			this.facturas = facturas;
			Log.d(UpdatefaturasService.class.getName(), "Displaying faturas::" + facturas.size());
			fragments = new ArrayList<>();
			// Every fragment is created up front and given its index and the total at creation
			// time.
			for (int i = 0; i < facturas.size(); i++) {
				fragments.add(FacturaFarmaciaInvalidaFragmentNew.newInstance(facturas.get(i), i, facturas.size()));
			}
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(UpdatefaturasService.class.getName(), "Displaying position::" + position);
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return facturas.size();
		}

		public void deletePage(int position) {
			// Removing from both lists at the same position keeps them aligned, so getItem stays
			// in step with getCount.
			facturas.remove(facturas.get(position));
			fragments.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager rebuild every page after
			// notifyDataSetChanged, so a deleted page disappears and the later pages shift left.
			return POSITION_NONE;
		}
	}
}
