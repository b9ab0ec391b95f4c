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

/**
 * Takes the photo of one fatura (extras FaturaDetailActivity.IDDOCUMENTO, CONTRIBUINTE
 * and NUMERODOCUMENTO), stores it at Utilities.getCopiaFaturaFile and starts SyncCopiasService.
 */
public class ScanFatura extends AppCompatActivity {

	private static final int TIRAR_FOTO = 1;

	private File copiaFatura;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(ScanFatura.class.getName(), "Scanning fatura with id:" + getIntent().getStringExtra(FaturaDetailActivity.IDDOCUMENTO));
		copiaFatura = Utilities.getCopiaFaturaFile(getIntent().getStringExtra(FaturaDetailActivity.CONTRIBUINTE),
				getIntent().getStringExtra(FaturaDetailActivity.NUMERODOCUMENTO));
		// When recreated, the camera is already open and its result comes back here.
		if (savedInstanceState != null) {
			return;
		}
		if (Utilities.isAcceptedScanPhotos(this)) {
			tirarFoto();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.fotofatura).setMessage(R.string.aceitarfotos)
			.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Utilities.setAcceptedScanPhotos(ScanFatura.this);
					tirarFoto();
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

	private void tirarFoto() {
		copiaFatura.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", copiaFatura));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, TIRAR_FOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera wrote the file through EXTRA_OUTPUT.
		if (resultCode == RESULT_OK) {
			startService(new Intent(this, SyncCopiasService.class));
			setResult(RESULT_OK);
		}
		finish();
	}
}
