package com.veltevex.efatura;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.veltevex.efatura.adapter.CategoriaAdapter;
import com.veltevex.efatura.dao.Categoria;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Utilities;

import java.util.List;

/**
 * Spending per category of the year given in the "ano" extra (0 or none means all years),
 * highest total first.
 */
public class CategoriaListActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emitente_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.iconbar);

		int ano = getIntent().getIntExtra("ano", 0);
		getSupportActionBar().setSubtitle(ano > 0 ? String.valueOf(ano) : getString(R.string.todas));

		List<Categoria> categorias = Utilities.getOrderedCategoria(FacturasDB.getInstance(this).getFaturasPorCategoria(ano));
		((ListView) findViewById(android.R.id.list)).setAdapter(new CategoriaAdapter(this, categorias, true, false));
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
