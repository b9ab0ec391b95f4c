/*
 * Shows a list of invoices for one year, optionally filtered by a state, in a FacturaAdapter.
 * updateList and pesquisaFatura both load rows from the FacturasDB singleton, sort them by date
 * through Utilities, and build a new adapter over the result. The hosting activity hears about
 * selections and reloads through Callbacks; a no-op instance stands in while the fragment is
 * detached. While resumed, a broadcast receiver reloads the list with the last year and state
 * given to updateList. onCreate must run before updateList, because it inflates the empty-state
 * view that updateList fills in and attaches.
 */
package com.veltevex.efatura;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.efatura.adapter.FacturaAdapter;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A list fragment representing a list of Facturas. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class FaturaListFragment extends ListFragment {

	/**
	 * updateList and pesquisaFatura replace this list rather than change it, and give each new
	 * adapter the same list. That is why an index found here in selectItemBasedOnId is also the
	 * row's adapter position.
	 */
	private List<Factura> facturas = new ArrayList<Factura>();
	/**
	 * Created and registered in onResume and unregistered in onPause, so broadcasts only refresh
	 * the list while the fragment is in the foreground.
	 */
	private UpdateFatutasReceiver receiver = null;
	private int selectedIndex = 0;

	public static interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id, String nifEmitente,
				String numeroUnico);

		public void onListUpdated();
	}

	/**
	 * Null object: mCallbacks can be called without a null check before onAttach and after
	 * onDetach.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id, String nifEmitente,
				String numeroUnico) {
		}

		public void onListUpdated() {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * Stays INVALID_POSITION until setActivatedPosition runs; onSaveInstanceState only writes it
	 * when it is a real row.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Passed to each adapter when that adapter is built, so setShowCheckItems only affects
	 * adapters created afterwards by onCreate, updateList or pesquisaFatura.
	 */
	private boolean checkItems = false;

	/**
	 * Field initializers run before this body, including currentYear = 0 declared further down, so
	 * the current calendar year set here is the value that remains until updateList changes it.
	 */
	public FaturaListFragment() {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date(System.currentTimeMillis()));
		currentYear = calendar.get(Calendar.YEAR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(FaturaListFragment.class.getName(), "onCreate");

		// The starting adapter wraps the still-empty list, so the ListFragment has an adapter
		// before any data is loaded.
		setListAdapter(new FacturaAdapter(getActivity()
				.getApplicationContext(), facturas, checkItems));
		// Inflated with no parent; updateList puts it into the list's parent and registers it as
		// the empty view.
		emptyView = getActivity().getLayoutInflater().inflate(
				R.layout.emptyfaturas, null);

	}

	public void setShowCheckItems(boolean show) {
		checkItems = show;
	}

	public void onResume() {
		super.onResume();
		Log.d(FaturaListFragment.class.getName(), "onresume");
		// Matches broadcasts with this action and the default category, sent to the activity's
		// context.
		IntentFilter filter = new IntentFilter(
				"com.veltevex.efatura.FATUTASACTUALIZADAS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new UpdateFatutasReceiver();
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(FaturaListFragment.class.getName(), "onDestroy");
		// Guarded because receiver is only assigned once onResume has run.
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
	}

	private int currentYear = 0;
	private View emptyView;
	private String estado = null;
	private String estadoNome = null;

	/**
	 * The from argument is only logged. estado and estadoNome are stored so the broadcast receiver
	 * can repeat the same query later. A null estadoNome gives the shorter "no invoices for the
	 * year" text. A non-null one adds the quoted state name before the year.
	 */
	public void updateList(int currentYear, String from, String estado,
			String estadoNome) {
		this.estado = estado;
		this.estadoNome = estadoNome;
		Log.d(FaturaListFragment.class.getName(), "updateList:" + currentYear
				+ " from:" + from + " " + estadoNome);
		this.currentYear = currentYear;
		// Measures the database query and the sort separately; both durations only go to the log.
		long now = System.currentTimeMillis();
		Log.d(FaturaListFragment.class.getName(), "Loading facturas:");
		facturas = FacturasDB.getInstance(getActivity().getApplicationContext())
				.getAllFacturas(currentYear, estado);
		Log.d(FaturaListFragment.class.getName(),
				"Loading facturas 1:" + (System.currentTimeMillis() - now));
		long now2 = System.currentTimeMillis();
		facturas = Utilities.getOrderedFacturasByDate(facturas);
		Log.d(FaturaListFragment.class.getName(),
				"Loading facturas 2:" + (System.currentTimeMillis() - now2));

		// A fresh adapter means positions start over, and no row is checked again here; callers
		// reselect with selectItemBasedOnId or setItemByIndex.
		setListAdapter(new FacturaAdapter(getActivity()
				.getApplicationContext(), facturas, checkItems));
		mCallbacks.onListUpdated();
		TextView tv = (TextView) emptyView.findViewById(R.id.estadofaturas);
		if (estadoNome != null)
			tv.setText(getString(R.string.naoexistemfaturas) + " "
					+ getString(R.string.comestado) + " \"" + estadoNome
					+ "\" " + getString(R.string.paraoano) + " "
					+ this.currentYear);
		else
			tv.setText(getString(R.string.naoexistemfaturas) + " "
					+ getString(R.string.paraoano) + " " + this.currentYear);
		// Removing before adding keeps exactly one copy of emptyView in the list's parent across
		// repeated calls; removeView does nothing when the view is not yet a child.
		ViewGroup vp = ((ViewGroup) getListView().getParent());
		vp.removeView(emptyView);
		vp.addView(emptyView);
		getListView().setEmptyView(emptyView);
		// The toast appears only when a non-empty state code and its display name were both given.
		if (estado != null && estadoNome != null && !"".equals(estado))
			Toast.makeText(getActivity(),
					getString(R.string.faturascomestado) + " " + estadoNome,
					Toast.LENGTH_SHORT).show();

	}

	/**
	 * Reloads with the fields stored by the last updateList call, so a broadcast keeps the current
	 * year and state filter. It also notifies onListUpdated again.
	 */
	public class UpdateFatutasReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(UpdateFatutasReceiver.class.getName(), "Facturas Actualizadas");
			updateList(currentYear, "receiver", estado, estadoNome);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("activated_position")) {
			setActivatedPosition(savedInstanceState.getInt("activated_position"));
		}
	}

	/**
	 * Linear search by document id that stops at the first match. If nothing matches, neither the
	 * adapter nor the activated position changes. A null id selects row 0 instead.
	 */
	public void selectItemBasedOnId(String id) {
		Log.d(FaturaListFragment.class.getName(), "selectItemBasedOnId:" + id);

		if (id != null) {
			int index = 0;
			for (Factura fatura : facturas) {
				if (id.equals(fatura.getIdDocumento())) {
					Log.d(FaturaListFragment.class.getName(),
							"selectItemBasedOnIdsetActivatedPosition:" + index);
					((FacturaAdapter) getListAdapter()).checkItemAtPosition(index);
					setActivatedPosition(index);
					break;
				}
				index++;

			}
		} else {
			// The adapter row is checked only when rows exist, but the ListView position is still
			// set to 0 either way.
			if (getListAdapter().getCount() > 0)
				((FacturaAdapter) getListAdapter()).checkItemAtPosition(0);
			setActivatedPosition(0);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		Log.d(FaturaListFragment.class.getName(), "onListItemClick:" + position
				+ " id:" + id);
		// A tap goes through the same path as programmatic selection, so the activity always gets
		// onItemSelected with the row's id, emitter NIF and document number.
		setItemByIndex(position);

	}

	public void setItemByIndex(int position) {
		selectedIndex = position;
		Log.d(FaturaListFragment.class.getName(), "setItemByIndex :" + position);
		// No callback fires when there is no adapter or the adapter returns null for that
		// position.
		if (getListAdapter() != null && getListAdapter().getItem(position) != null) {
			Log.d(FaturaListFragment.class.getName(), "selectFirstItem item :"
					+ ((Factura) getListAdapter().getItem(position))
							.getIdDocumento());
			((FacturaAdapter) getListAdapter()).checkItemAtPosition(position);
			mCallbacks
					.onItemSelected(
							((Factura) getListAdapter().getItem(position))
									.getIdDocumento(),
							((Factura) getListAdapter().getItem(position))
									.getNifEmitente(),
							((Factura) getListAdapter().getItem(position))
									.getNumeroDocumento());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt("activated_position", mActivatedPosition);
		}
	}

	/**
	 * Unlike updateList, this does not store the year or state, update the empty-view text or call
	 * onListUpdated. A later broadcast therefore goes back to the filters from the last updateList
	 * call.
	 */
	public void pesquisaFatura(String nomeFactura, String estado, int ano) {
		facturas = FacturasDB.getInstance(getActivity().getApplicationContext())
				.pesquisaFacturas(nomeFactura, estado, ano);
		facturas = Utilities.getOrderedFacturasByDate(facturas);
		setListAdapter(new FacturaAdapter(getActivity()
				.getApplicationContext(), facturas, checkItems));

	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Needs an adapter, which onCreate sets. It changes both the adapter's check marks and the
		// ListView choice mode together.
		Log.d(FaturaListFragment.class.getName(), "setActivateOnItemClick :"
				+ activateOnItemClick);
		((FacturaAdapter) getListAdapter()).setCheckItems(activateOnItemClick);
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the row stored before. Any other value checks the new row; in
	 * single-choice mode the ListView unchecks the old one, and in CHOICE_MODE_NONE setItemChecked
	 * has no effect.
	 */
	private void setActivatedPosition(int position) {
		Log.d(FaturaListFragment.class.getName(), "setActivatedPosition:"
				+ position);
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
}
