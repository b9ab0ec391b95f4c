package com.veltevex.efatura;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltevex.efatura.adapter.EmitenteListAdapter;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists the merchants of the year saved by Utilities.saveSelectedYearForEmitentes (0 means all
 * years) with their totals. A tap opens EmitenteDetailActivity for that merchant.
 */
public class EmitenteListActivity extends AppCompatActivity {

	private List<String> itemList = new ArrayList<String>();
	private List<Emitente> emitentes = new ArrayList<Emitente>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emitente_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.iconbar);

		// Index 0 is "all years", then every year from 2013 to the current one, as in FaturaListActivity.
		itemList.add(getString(R.string.todas));
		for (int i = 2013; i < (Calendar.getInstance().get(Calendar.YEAR) + 1); i++) {
			itemList.add(String.valueOf(i));
		}

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Emitente emitente = emitentes.get(position);
				Intent detailIntent = new Intent(EmitenteListActivity.this, EmitenteDetailActivity.class);
				detailIntent.putExtra("item_id", emitente.getNif());
				detailIntent.putExtra("fsqareid", emitente.getFsquareid());
				startActivity(detailIntent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	private void updateList() {
		int ano = Utilities.getSelectedYearForEmitentes(this);
		Log.d(EmitenteListActivity.class.getName(), "updateList ano:" + ano);
		getSupportActionBar().setSubtitle(ano > 0 ? String.valueOf(ano) : getString(R.string.todas));
		emitentes = FacturasDB.getInstance(this).getEmitentesWithValor(ano, null);
		listView.setAdapter(new EmitenteListAdapter(this, emitentes, true, false));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 2, R.string.ano).setIcon(R.drawable.ic_today_white_24dp), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ano).setItems(itemList.toArray(new String[itemList.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The "all" entry does not parse, so it is saved as 0.
					int newYear = 0;
					try {
						newYear = Integer.valueOf(itemList.get(which));
					} catch (Exception e) {
					}
					Utilities.saveSelectedYearForEmitentes(EmitenteListActivity.this, String.valueOf(newYear));
					updateList();
				}
			});
			builder.create().show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
