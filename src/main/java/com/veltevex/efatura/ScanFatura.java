package com.veltevex.efatura;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.veltevex.efatura.service.SyncCopiasService;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes or picks the photo of one fatura (extras FaturaDetailActivity.IDDOCUMENTO, CONTRIBUINTE
 * and NUMERODOCUMENTO), stores it at Utilities.getCopiaFaturaFile and starts SyncCopiasService.
 */
public class ScanFatura extends AppCompatActivity {

	private static final int TIRAR_FOTO = 1;
	private static final int ESCOLHER_IMAGEM = 2;

	private File copiaFatura;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(ScanFatura.class.getName(), "Scanning fatura with id:" + getIntent().getStringExtra(FaturaDetailActivity.IDDOCUMENTO));
		copiaFatura = Utilities.getCopiaFaturaFile(getIntent().getStringExtra(FaturaDetailActivity.CONTRIBUINTE),
				getIntent().getStringExtra(FaturaDetailActivity.NUMERODOCUMENTO));
		// When recreated, the camera or picker is already open and its result comes back here.
		if (savedInstanceState != null) {
			return;
		}
		if (Utilities.isAcceptedScanPhotos(this)) {
			escolherOrigem();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.fotofatura).setMessage(R.string.aceitarfotos)
			.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Utilities.setAcceptedScanPhotos(ScanFatura.this);
					escolherOrigem();
				}
			})
			.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).show();
		}
	}

	private void escolherOrigem() {
		String[] opcoes = { getString(R.string.tirarfoto), getString(R.string.escolherimagem) };
		new AlertDialog.Builder(this).setTitle(R.string.fotofatura)
		.setItems(opcoes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					copiaFatura.getParentFile().mkdirs();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							FileProvider.getUriForFile(ScanFatura.this, getPackageName() + ".fileprovider", copiaFatura));
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivityForResult(intent, TIRAR_FOTO);
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, ESCOLHER_IMAGEM);
				}
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			try {
				// The camera wrote the file through EXTRA_OUTPUT; a picked image is copied there.
				if (requestCode == ESCOLHER_IMAGEM) {
					copiaFatura.getParentFile().mkdirs();
					InputStream in = getContentResolver().openInputStream(data.getData());
					OutputStream out = new FileOutputStream(copiaFatura);
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
				}
				startService(new Intent(this, SyncCopiasService.class));
				setResult(RESULT_OK);
			} catch (IOException e) {
				Log.e(ScanFatura.class.getName(), "Error saving fatura photo", e);
			}
		}
		finish();
	}
}
