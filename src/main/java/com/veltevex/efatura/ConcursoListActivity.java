package com.veltevex.efatura;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * An activity representing a list of Concursoes. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link ConcursoDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link ConcursoListFragment} and the item details (if present) is a
 * {@link ConcursoDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link ConcursoListFragment.Callbacks} interface to listen for item
 * selections.
 */
public class ConcursoListActivity extends AppCompatActivity implements ConcursoListFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concurso_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// mTwoPane must be true before setSelectedItem(0) runs. That call reaches onItemSelected,
		// which branches on mTwoPane to fill the detail pane on open.
		if (findViewById(R.id.concurso_detail_container) != null) {
			// The detail container view is present only in the two-pane
			// layouts. If this view is present, then the activity should be
			// in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((ConcursoListFragment) getSupportFragmentManager().findFragmentById(R.id.concurso_list)).setActivateOnItemClick(true);
			((ConcursoListFragment) getSupportFragmentManager().findFragmentById(R.id.concurso_list)).setSelectedItem(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns to the home screen, whose draws card opens this list.
			NavUtils.navigateUpTo(this, new Intent(this, NewMainActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callback method from {@link ConcursoListFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		// Both paths use the same ARG_ITEM_ID key, once as a fragment argument and once as an
		// Intent extra, so the ID reaches the detail screen under one name.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString(ConcursoDetailFragment.ARG_ITEM_ID, id);
			ConcursoDetailFragment fragment = new ConcursoDetailFragment();
			fragment.setArguments(arguments);
			// replace keeps one detail fragment in the container, and each selection swaps it for
			// a new one.
			getSupportFragmentManager().beginTransaction().replace(R.id.concurso_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, ConcursoDetailActivity.class);
			detailIntent.putExtra(ConcursoDetailFragment.ARG_ITEM_ID, id);
			startActivity(detailIntent);
		}
	}
}
