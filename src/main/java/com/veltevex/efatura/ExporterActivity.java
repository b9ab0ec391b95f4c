package com.veltevex.efatura;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;

import java.io.File;

/**
 * Builds faturas.xls with FacturasDB.getExpertedAs, shares it through a chooser, and on return
 * asks FacturasDB to delete it.
 */
public class ExporterActivity extends AppCompatActivity {

	private static final int SHARE_REQUEST = 1;

	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on the first start: after a configuration change the chooser is already open.
		if (savedInstanceState == null) {
			new ExportTask().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SHARE_REQUEST) {
			FacturasDB.getInstance(this).deleteExporttedFile();
			finish();
		}
	}

	private class ExportTask extends AsyncTask<Void, Void, File> {
		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(ExporterActivity.this, getString(R.string.faturas), getString(R.string.aguarde), true);
		}

		@Override
		protected File doInBackground(Void... params) {
			return FacturasDB.getInstance(ExporterActivity.this).getExpertedAs();
		}

		@Override
		protected void onPostExecute(File file) {
			progress.dismiss();
			Log.d(ExporterActivity.class.getName(), "exported:" + file.getAbsolutePath());
			// A file:// Uri may not leave the app from Android 7 on, so the file goes out through
			// the FileProvider declared in the manifest (res/xml/file_paths.xml).
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("application/vnd.ms-excel");
			share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ExporterActivity.this, "com.veltevex.efatura.fileprovider", file));
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(Intent.createChooser(share, getString(R.string.faturas)), SHARE_REQUEST);
		}
	}
}
