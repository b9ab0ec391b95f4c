/*
 * Shows a taxpayer number as grouped text and as a scannable code, plus the taxpayer's name when
 * the database has a record for it. setArguments stores the number before onCreateView runs.
 * onCreateView then looks up the name, trims a suffixed number, fills the views and draws the code
 * through encodeAsBitmap. Tapping the image flips the shared type field and redraws the same
 * number in the other format.
 */
package com.veltevex.efatura.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.db.FacturasDB;

import java.util.EnumMap;
import java.util.Map;

public class ScreenSlideFragment extends Fragment {
	private String nif;
	private String nome;
	/**
	 * Format of the image on screen; it starts as CODE_128 to match the first drawing and is
	 * flipped by each tap.
	 */
	private BarcodeFormat type = BarcodeFormat.CODE_128;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Without the "nif" key, nif stays null and onCreateView fills nothing beyond the inflated
		// layout.
		if (args.containsKey("nif")) {
			nif = args.getString("nif");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.showcontribuinte, container, false);

		// Obter o nome do contribuinte na base de dados
		Contribuinte c = FacturasDB.getInstance(this.getActivity())
				.getContribuinteByNif(nif);
		if (c != null) {
			nome = c.getNome();
		}

		// NIF com sufixo: manter apenas os 9 primeiros digitos
		if (nif != null && nif.length() > 0 && nif != null
				&& nif.contains("/") && nif.length() == 11) {
			// For example, "123456789/1" (eleven characters with a slash) becomes "123456789".
			nif = nif.substring(0, 9);
		}

		// Only a nine-character number is shown; "123456789" is displayed as "123  456  789".
		if (nif != null && nif.length() == 9) {
			final String formatedNif = nif.substring(0, 3) + "  "
					+ nif.substring(3, 6) + "  " + nif.substring(6, 9);
			((TextView) rootView.findViewById(R.id.contribuinte))
					.setText(formatedNif);
			((TextView) rootView.findViewById(R.id.smallnif))
					.setText(formatedNif);
			final ImageView img = (ImageView) rootView
					.findViewById(R.id.barcode);
			Bitmap bitmap;
			try {
				// Captured by the click listener so that every redraw encodes the same trimmed
				// number.
				final String contents = nif;
				bitmap = encodeAsBitmap(contents, BarcodeFormat.CODE_128, 600,
						300);
				img.setImageBitmap(bitmap);
				
				// Alternar entre codigo de barras e QR code ao tocar na imagem
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Toggles between the two formats; the requested size stays 600 by 300 in
						// both.
						if(BarcodeFormat.CODE_128 == type){
							type = BarcodeFormat.QR_CODE;
						}else{
							type = BarcodeFormat.CODE_128;	
						}
						try {
							img.setImageBitmap(encodeAsBitmap(contents, type, 600, 300));
						} catch (WriterException e) {
							e.printStackTrace();
						}
					}
				});
				
				
			} catch (WriterException e) {
				e.printStackTrace();
			}

			// The name row is only made visible when the lookup found a non-empty name.
			if (nif != null && nif.length() > 0 && nome != null
					&& nome.length() > 0) {
				((TextView) rootView.findViewById(R.id.nome)).setText(nome);
				rootView.findViewById(R.id.nome)
						.setVisibility(View.VISIBLE);
			}
		}
		return rootView;
	}

	private Bitmap encodeAsBitmap(final String contents, BarcodeFormat type,
			int img_width, int img_height) throws WriterException {
		// A null contents and an IllegalArgumentException from the writer both yield a null bitmap
		// instead of an exception.
		if (contents == null) {
			return null;
		}

		Map<EncodeHintType, Object> hints = null;
		// A charset hint is passed only when some character exceeds 0xFF, so a digit-only number
		// sends no hints.
		String encoding = guessAppropriateEncoding(contents);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;

		try {
			result = writer.encode(contents, type, img_width, img_height, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}

		// The dimensions come from the matrix, not from the requested width and height.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Pixels are laid out row by row: pixel (x, y) sits at y * width + x, which matches
			// setPixels with a stride of width.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK
						: Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static String guessAppropriateEncoding(CharSequence contents) {
		// Very crude at the moment
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}
}
