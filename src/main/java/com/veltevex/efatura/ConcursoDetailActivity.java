package com.veltevex.efatura;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * An activity representing a single Concurso detail screen on handsets. It only hosts a
 * {@link ConcursoDetailFragment}.
 */
public class ConcursoDetailActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concurso_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On a configuration change the fragment manager re-adds the fragment itself.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putString(ConcursoDetailFragment.ARG_ITEM_ID, getIntent().getStringExtra(ConcursoDetailFragment.ARG_ITEM_ID));
			ConcursoDetailFragment fragment = new ConcursoDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.concurso_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
