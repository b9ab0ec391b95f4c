package com.veltevex.efatura;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.Utilities;

/**
 * Single-pane host of {@link FaturaDetailFragment}, opened with the extra "item_id". It carries
 * the detail menu that FaturaListActivity shows only in two-pane mode.
 */
public class FaturaDetailActivity extends AppCompatActivity implements FaturaDetailFragment.FaturaChangedCallback {

	public static final String IDDOCUMENTO = "iddocumento";
	public static final String CONTRIBUINTE = "contribuinte";
	public static final String NUMERODOCUMENTO = "numerodocumento";

	private boolean divergente = false;
	private boolean facturaUpdated = false;
	private boolean showEditEmitente = false;
	private Factura faturaActual = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fatura_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.iconbar);

		// After a configuration change the fragment is restored into the container by itself.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putString("item_id", getIntent().getStringExtra("item_id"));
			FaturaDetailFragment fragment = new FaturaDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fatura_detail_container, fragment).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The photo icon turns green once ScanFatura has stored the copy.
		supportInvalidateOptionsMenu();
	}

	private FaturaDetailFragment getDetailFragment() {
		return (FaturaDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fatura_detail_container);
	}

	/**
	 * Same items, ids and conditions as the two-pane menu of FaturaListActivity: 3 photo, 4 save,
	 * 5 delete, 6 divergence, 7 merchant, 9 change category.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(3,3,0, R.string.fotofatura).setIcon(Utilities.getIconCopiaFatura(faturaActual)), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		if(facturaUpdated)
			MenuItemCompat.setShowAsAction(menu.add(4,4,0,getString(R.string.guardar)), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		if(faturaActual!=null && !"E".equals(faturaActual.getOrigemRegisto()))
			MenuItemCompat.setShowAsAction(menu.add(5,5,0,getString(R.string.action_delete)).setIcon(R.drawable.ic_action_cancel),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItemCompat.setShowAsAction(menu.add(9,9,0,getString(R.string.alterar)).setIcon(R.drawable.ic_action_edit),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		if(divergente)
			MenuItemCompat.setShowAsAction(menu.add(6,6,0,getString(R.string.corrigirdivergencia)).setIcon(R.drawable.ic_action_copy),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		if(showEditEmitente)
			MenuItemCompat.setShowAsAction(menu.add(0,7,7,getString(R.string.alterarcomerciante)).setIcon(R.drawable.ic_action_reload),MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case 3:
			getDetailFragment().showOrTakeFatura();
			break;
		case 4:
			getDetailFragment().actualizarFatura();
			break;
		case 5:
			getDetailFragment().apagarFatura(faturaActual);
			break;
		case 6:
			getDetailFragment().showDivergenciaDialog();
			break;
		case 7:
			getDetailFragment().chooseVenue();
			break;
		case 9:
			getDetailFragment().alterarCategoria();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemOpened(Factura f) {
		faturaActual = f;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onChangeNeedsUpdateOnServer(String iddocumento, String categoria) {
		facturaUpdated = true;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onFaturaDivergente() {
		divergente = true;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onFaturaCorrigida() {
		// Saved on the portal: nothing is left to save.
		facturaUpdated = false;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onFaturaApagada() {
		finish();
	}

	@Override
	public void updateHeader(Emitente currentEmitente) {
	}

	@Override
	public void onEmitenteUpdated(boolean hasAddress) {
		showEditEmitente = true;
		supportInvalidateOptionsMenu();
	}
}
