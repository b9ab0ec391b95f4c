package com.veltevex.efatura;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.veltevex.efatura.adapter.ConcursoAdapter;
import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

/**
 * A list fragment representing a list of Concursoes. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link ConcursoDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ConcursoListFragment extends ListFragment {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Click positions index straight into this list, so it must be the same list, in the same
	 * order, as the one given to the adapter.
	 */
	private List<Concurso> listaConcursos;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ConcursoListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the adapter to the list view
		listaConcursos = FacturasDB.getInstance(getActivity()).getAllConcursos();
		// The sorted list is the one handed to the adapter and later indexed by position. Sorting
		// after setListAdapter would make positions point at the wrong concurso.
		listaConcursos = Utilities.getOrderedConcursos(listaConcursos);
		setListAdapter(new ConcursoAdapter(getActivity(), listaConcursos));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Failing at attach makes a host without Callbacks fail at once, not at the first
			// click.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		// After detach, clicks and setSelectedItem reach the no-op callbacks instead of the old
		// activity.
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * The selected ID is getNumConcurso() as a String, which ConcursoDetailFragment passes to
	 * FacturasDB.getConcurso.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		Log.d(ConcursoListFragment.class.getName(), "position:" + position);
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(String.valueOf(listaConcursos.get(position).getNumConcurso()));
		((ConcursoAdapter) getListAdapter()).setSelectedIndex(position);
	}

	/**
	 * Does nothing when the list is null or empty. Otherwise position must be below the list size,
	 * or List.get throws IndexOutOfBoundsException.
	 */
	public void setSelectedItem(int position) {
		if (listaConcursos != null && listaConcursos.size() > 0) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			mCallbacks.onItemSelected(String.valueOf(listaConcursos.get(position).getNumConcurso()));
			((ConcursoAdapter) getListAdapter()).setSelectedIndex(position);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A position is written only when one was activated. mActivatedPosition changes only
		// through setActivatedPosition.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
		((ConcursoAdapter) getListAdapter()).setChecked(true);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row. Any other value checks the new row.
	 * The value is stored either way.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
}
