package com.veltevex.efatura;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.utils.Log;

/**
 * An activity representing a single Emitente detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link EmitenteDetailFragment}.
 */
public class EmitenteDetailActivity extends AppCompatActivity implements EmitenteDetailFragment.EmitenteUpdatedCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emitente_detail);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.iconbar);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity.
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The intent extras are passed to the fragment as arguments under the same keys.
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            arguments.putString("fsqareid", getIntent().getStringExtra("fsqareid"));
            EmitenteDetailFragment fragment = new EmitenteDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.emitente_detail_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up always goes to EmitenteListActivity, whichever screen opened this one.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            NavUtils.navigateUpTo(this, new Intent(this, EmitenteListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemUpdated(String id) {
        // Only logs the update. The activity changes no state here.
        Log.d(EmitenteListActivity.class.getName(), "Contribuinte updated: " + id);
    }

    @Override
    public void updateEmitente(Emitente emitente) {
        // The title and subtitle come from the fragment once it has loaded the Emitente.
        getSupportActionBar().setTitle(emitente.getNomeParse());
        getSupportActionBar().setSubtitle(emitente.getNif());
    }
}
