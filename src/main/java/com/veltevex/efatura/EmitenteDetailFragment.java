/*
 * Shows one issuer's invoices, a header and a per-year chart of monthly spending, and lets the
 * user rename and locate the issuer. updateContent loads the invoices for nif and fsqareId and
 * builds one row per invoice. It also sums the total and leaves the last invoice's issuer fields
 * in the shared fields, then calls updateHeader. updateHeader reads those fields to find or build
 * the issuer, so it depends on updateContent having run first. chooseVenue saves edits and redraws
 * the header, while the venue picker's answer in onActivityResult reloads everything. The host
 * activity must implement EmitenteUpdatedCallback.
 */
package com.veltevex.efatura;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.mobfox.sdk.banner.Banner;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.FragmentWithAd;
import com.veltevex.efatura.utils.GeoPoint;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EmitenteDetailFragment extends FragmentWithAd {

	/**
	 * No-op callbacks used while no activity is attached, so calls through mCallbacks after
	 * onDetach do nothing instead of failing.
	 */
	private static EmitenteUpdatedCallback sDummyCallbacks = new EmitenteUpdatedCallback() {

		@Override
		public void onItemUpdated(String id) {
		}

		@Override
		public void updateEmitente(Emitente emitente) {
		}
	};

	private FacturasDB database;
	private LayoutInflater inflater;
	private Emitente mItem;

	private int selectedItemDialog = 0;
	/**
	 * Color.WHITE marks "not yet captured"; the first row replaces it with the layout's own text
	 * colour, used for normal rows.
	 */
	int currentColor = Color.WHITE;
	private List<Factura> listaFaturasOrdered = null;
	/**
	 * Map width in pixels, used for the map URL; stays 400 if reading the display size fails.
	 */
	int width = 400;
	private View viewholder = null;

	/**
	 * Sum in cents, rebuilt by updateContent and divided by 100 only for display in the header.
	 */
	private double total = 0;
	private int numfacturas = 0;
	private String nif = null;
	/**
	 * Optional venue id; it is replaced by any non-null id on an invoice, by the venue picker
	 * result and by the rename dialog.
	 */
	private String fsqareId = null;

	/**
	 * -1 marks "not yet captured"; as an int it equals Color.WHITE, so a white status colour would
	 * simply be captured again on each row.
	 */
	private int defaultColor = -1;

	/**
	 * Activity code used for the fallback issuer when no invoice carries one.
	 */
	private String currentActiviade = "C03";
	private String currentNome = "";

	private EmitenteUpdatedCallback mCallbacks = sDummyCallbacks;
	/**
	 * Set by the "all years" checkbox; false limits the chart to two years.
	 */
	private boolean allyears = false;

		@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof EmitenteUpdatedCallback)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (EmitenteUpdatedCallback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mCallbacks = sDummyCallbacks;
	}

	/**
	 * updateEmitente gets the issuer after every header build and after a rename; onItemUpdated
	 * gets the new venue id after the venue picker returns.
	 */
	public interface EmitenteUpdatedCallback {
		public void updateEmitente(Emitente mItem);
		public void onItemUpdated(String fsqareId);
	}

	public EmitenteDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = FacturasDB.getInstance(getActivity());

		// The fragment must be created with an arguments bundle, or getArguments() is null and
		// this throws; either key may be absent, leaving nif or fsqareId null.
		if (getArguments().containsKey("item_id")) {
			nif = getArguments().getString("item_id");
		}
		if (getArguments().containsKey("fsqareid")) {
			fsqareId = getArguments().getString("fsqareid");
		}

		Log.d(EmitenteDetailFragment.class.getName(), " 1 Loading faturas for "
				+ nif + " - " + fsqareId);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_emitente_detail,
				container, false);
		// Kept so updateContent, updateHeader and the click listeners can find views later,
		// including after onActivityResult.
		viewholder = rootView;
		this.inflater = inflater;

		// Must come after viewholder and inflater are set, since updateContent uses both.
		updateContent();
		return rootView;

	}

	/**
	 * Rebuilds the invoice list and totals from the database, then the header; called on view
	 * creation and after the venue picker returns.
	 */
	private void updateContent() {
		
		LinearLayout ll = (LinearLayout) viewholder
				.findViewById(R.id.listafaturaslayout);
		int i = 0;
		Log.d(EmitenteDetailFragment.class.getName(), "Loading faturas for "
				+ nif + " - " + fsqareId);
		// Invoices come back sorted by date; the list is kept for the row click handlers and for
		// the chart in updateHeader.
		listaFaturasOrdered = Utilities.getOrderedFacturasByDate(database
				.getAllFacturasFromEmitente(nif, fsqareId, 0));
		
		CheckBox allbox = (CheckBox) viewholder
				.findViewById(R.id.allyears);
		// The checkbox only redraws the header and chart from the already loaded list; it does not
		// reload invoices.
		allbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				allyears = isChecked;
				updateHeader();
			}
		});


		

		Log.d(EmitenteDetailFragment.class.getName(), "Faturas para este nif:"
				+ listaFaturasOrdered.size());

		// Clears old rows so a reload after the venue picker does not duplicate them.
		ll.removeAllViews();

		numfacturas = listaFaturasOrdered.size();
		total = 0;

		// Each invoice overwrites the name, NIF, activity and venue id (the last two only when
		// non-null), so after the loop they hold the last invoice's values for the fallback
		// issuer.
		for (i = 0; i < numfacturas; i++) {
			Factura tempFact = listaFaturasOrdered.get(i);
			if (tempFact.getActividadeEmitente() != null) {
				currentActiviade = tempFact.getActividadeEmitente();
			}
			if (tempFact.getFsqareId() != null) {
				fsqareId = tempFact.getFsqareId();
			}

			currentNome = tempFact.getNomeEmitente();
			nif = tempFact.getNifEmitente();
			View child = inflater.inflate(R.layout.faturasinvalidasitem, null);

			// A credit note subtracts from the total in cents; cancelled documents ("O", "A")
			// add nothing, as in the merchant list.
			if ("NC".equals(tempFact.getTipoDocumento()))
				total -= tempFact.getValorTotal();
			else if (!"O".equals(tempFact.getEstadoBeneficio()) && !"A".equals(tempFact.getEstadoBeneficio()))
				total += tempFact.getValorTotal();

			// Final copy of the index for the listener; the click reads the list at click time,
			// which stays aligned because rows and list are rebuilt together.
			final int itemValue = i;
			LinearLayout itemLayout = ((LinearLayout) child
					.findViewById(R.id.itemlayout));
			itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("asd", "clicked");
					Intent detailIntent = new Intent(getActivity(),
							FaturaDetailActivity.class);
					Factura fatView = listaFaturasOrdered.get(itemValue);
					Bundle bundle = new Bundle();
					// The detail screen is keyed by the document id, not the document number shown
					// in the row.
					bundle.putString(
							"item_id",
							fatView.getIdDocumento());
					detailIntent.putExtras(bundle);
					getActivity().startActivity(detailIntent);

				}
			});

			TextView temp = (TextView) child.findViewById(R.id.comerciante);

			temp.setText(Html.fromHtml(listaFaturasOrdered.get(i)
					.getNumeroDocumento()));
			temp = (TextView) child.findViewById(R.id.valor);
			temp.setText(listaFaturasOrdered.get(i).getValorTotalEmEuros() + " €");
			temp = (TextView) child.findViewById(R.id.data);
			temp.setText("" + listaFaturasOrdered.get(i).getDataEmissaoDocumento());
			TextView tv = ((TextView) child.findViewById(R.id.comerciante));
			// The first row captures the layout's own text colour here.
			if (currentColor == Color.WHITE) {
				currentColor = tv.getCurrentTextColor();
			}

			// credit notes and cancelled documents are shown as negative values
			if (("NC".equals(listaFaturasOrdered.get(i).getTipoDocumento()))
					|| "O".equals(listaFaturasOrdered.get(i)
							.getEstadoBeneficio())
					|| "A".equals(listaFaturasOrdered.get(i)
							.getEstadoBeneficio())) {

				((TextView) child.findViewById(R.id.valor))
						.setText("- "
								+ listaFaturasOrdered.get(i).getValorTotalEmEuros() + " €");

			} else {
				temp = (TextView) child.findViewById(R.id.valor);
				temp.setText(listaFaturasOrdered.get(i).getValorTotalEmEuros() + " €");

			}

			// Credit notes and states "O" and "A" are greyed out; every other row is set to the
			// captured layout colour.
			if (("NC".equals(listaFaturasOrdered.get(i).getTipoDocumento()))
					|| "O".equals(listaFaturasOrdered.get(i)
							.getEstadoBeneficio())
					|| "A".equals(listaFaturasOrdered.get(i)
							.getEstadoBeneficio())) {

				((TextView) child.findViewById(R.id.comerciante))
						.setTextColor(Color.LTGRAY);
				((TextView) child.findViewById(R.id.valor))
						.setTextColor(Color.LTGRAY);
				((TextView) child.findViewById(R.id.data))
						.setTextColor(Color.LTGRAY);

			} else {
				((TextView) child.findViewById(R.id.comerciante))
						.setTextColor(currentColor);
				((TextView) child.findViewById(R.id.valor))
						.setTextColor(currentColor);
				((TextView) child.findViewById(R.id.data))
						.setTextColor(currentColor);

			}

			TextView temState = ((TextView) child.findViewById(R.id.estado));
			if (defaultColor == -1) {
				defaultColor = temState.getCurrentTextColor();
			}
			// Status text is red for states "N", "D" and "P" and uses the captured default colour
			// otherwise.
			if ("N".equals(listaFaturasOrdered.get(i).getEstadoBeneficio())
					|| "D".equals(listaFaturasOrdered.get(i)
							.getEstadoBeneficio())
					|| "P".equals(listaFaturasOrdered.get(i)
							.getEstadoBeneficio())) {
				((TextView) child.findViewById(R.id.estado))
						.setTextColor(Color.RED);

			} else {
				((TextView) child.findViewById(R.id.estado))
						.setTextColor(defaultColor);
			}

			((TextView) child.findViewById(R.id.estado))
					.setText(listaFaturasOrdered.get(i)
							.getEstadoBeneficioDesc());

			// The issuer icon is chosen by Utilities from the issuer's NIF and CAE.
			Utilities.setFaturaPicture(listaFaturasOrdered.get(i)
					.getNifEmitente(), listaFaturasOrdered.get(i).getCae(),
					null, null, false,
					(ImageView) child.findViewById(R.id.tipoempresa),
					getActivity());
			// Marks the row with the acquirer's NIF and name.
			Utilities.setAccountIndicator(getActivity(), listaFaturasOrdered
					.get(i).getNifAdquirente(), listaFaturasOrdered.get(i)
					.getNomeAdquirente(),
					((TextView) child.findViewById(R.id.account)));

			ll.addView(child);

		}

		// Needs listaFaturasOrdered, total and the issuer fields filled by the loop above.
		updateHeader();

	}

	/**
	 * Reads the issuer by venue id and NIF, then fills the icon, map, address, chart, total and
	 * tabs; runs after each reload, checkbox change and rename.
	 */
	private void updateHeader() {
		mItem = database.getEmitenteFromFsquareId(fsqareId, nif);

		if (mItem == null) {
			// No stored issuer: a fallback is built in memory from the last invoice's values and
			// is not saved.
			mItem = new Emitente();
			mItem.setNif(nif);
			mItem.setActividade(currentActiviade);
			mItem.setNomeFinancas(currentNome);
			mItem.setNomeParse(currentNome);
		}

		Utilities.setFaturaPicture(mItem.getNif(), mItem.getCae(), null, null,
				false,
				(ImageView) viewholder.findViewById(R.id.categoria),
				getActivity());

		try {
			// Display.getSize only exists from HONEYCOMB_MR2 on; older devices use the deprecated
			// getWidth.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				Display display = getActivity()
						.getWindowManager().getDefaultDisplay();
				width = display.getWidth(); // deprecated
			} else {
				Display display = getActivity()
						.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			}
		} catch (Exception e) {
			Log.d(EmitenteDetailFragment.class.getName(),
					"Error getting width ", e);
		}

		Log.d(EmitenteDetailFragment.class.getName(),
				"Loading map:" + Utilities.getMapUrl(mItem, width));
		// The map image is requested at the screen width, with a static placeholder shown until it
		// loads.
		Picasso.with(getActivity())
				.load(Utilities.getMapUrl(mItem, width))
				.placeholder(R.drawable.staticmap)
				.into((ImageView) viewholder.findViewById(R.id.picturemap));

		final Emitente mItemF = mItem;

		// Without a location the map gets no click handler, since the geo query needs latitude and
		// longitude.
		if (mItem.getLocation() != null) {

			viewholder.findViewById(R.id.picturemap)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A geo URI whose query holds "lat,lng(label)" lets a maps app drop a
							// labelled pin at the issuer.
							String uri = "geo:0,0?q="
									+ mItemF.getLocation().getLatitude() + ","
									+ mItemF.getLocation().getLongitude()
									+ "(" + mItemF.getNomeParse() + ")";


							Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
									Uri.parse(uri));
							startActivity(intent);
						}
					});
		}

		TextView moradaempresa = (TextView) viewholder
				.findViewById(R.id.moradaempresa);

		// With no address the text invites the user to locate the issuer and opens chooseVenue.
		if ((mItem == null) || (mItem.getAddress() == null)
				|| (mItem.getAddress().length() == 0)) {
			moradaempresa.setText(getString(R.string.localizar)+"...");
			moradaempresa.setTextColor(Color.parseColor("#ffffff"));
			moradaempresa.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					chooseVenue();
				}
			});
		} else {
			moradaempresa.setText(mItem.getAddress());
			moradaempresa.setTextColor(Color.parseColor("#ffffff"));
			// The empty listener replaces any chooseVenue listener set while the address was still
			// missing.
			moradaempresa.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		}

		// X axis holds the twelve month labels, so each data set's entry index is its month slot.
		LineChart chart = (LineChart) viewholder.findViewById(R.id.chart);
		ArrayList<String> xVals = new ArrayList<String>();
		xVals.add("Jan");
		xVals.add("Fev");
		xVals.add("Mar");
		xVals.add("Abr");
		xVals.add("Mai");
		xVals.add("Jun");
		xVals.add("Jul");
		xVals.add("Ago");
		xVals.add("Set");
		xVals.add("Out");
		xVals.add("Nov");
		xVals.add("Dez");

		LineData data = new LineData(xVals);
		GregorianCalendar cal = new GregorianCalendar();
		Date now = new Date(System.currentTimeMillis());
		cal.setTime(now);
		HashMap<String, List<Factura>> facturasByYear = new HashMap<String, List<Factura>>();

		// Groups invoices by year in a HashMap, whose key order is unspecified, so the charted
		// years do not follow date order.
		for (Factura factura: listaFaturasOrdered) {
			String year = String.valueOf(factura.getAno());
			List<Factura> list = facturasByYear.get(year);
			if (list == null) {
				list = new ArrayList<Factura>();
			}
			list.add(factura);

			facturasByYear.put(year, list);
		}
		int count = 0;
		int colorchart = 0;
		// unless all years are requested, only the first two years are charted
		for (String year: facturasByYear.keySet()) {
			Log.d(EmitenteDetailFragment.class.getName(), "allyears:"+allyears +" ST:"+year+" count:"+count);
			// count grows for skipped years too, so without allyears only the first two keys
			// (count 0 and 1) get a line.
			if (allyears || (count <=1)) {
				count++;
				Log.d(EmitenteDetailFragment.class.getName(), "adding year to chart :"+year);
				// Month values come back in cents, and entries take x positions in the map's
				// iteration order.
				HashMap<String, Integer> mapvalues = Utilities.getValorFacturasByMonth(
						facturasByYear.get(year), year);

				ArrayList<Entry> valsComp1 = new ArrayList<Entry>();

				Entry c1e1;
				int mes = 0;
				for (String u : mapvalues.keySet()) {
					int tem = mapvalues.get(u);
					// Integer division drops the cents: 1999 becomes 19.
					c1e1 = new Entry(mapvalues.get(u) / 100, mes++);
					valsComp1.add(c1e1);
				}
				LineDataSet set1;
				set1 = new LineDataSet(valsComp1, year);
				set1.setLineWidth(3f);
				set1.setCircleSize(5f);
				set1.setHighLightColor(Color.rgb(244, 117, 117));

				// Cycles through five colours, so the sixth year reuses the first colour.
				if (colorchart > 4) {
					colorchart = 0;
				}
				set1.setColor(ColorTemplate.COLORFUL_COLORS[colorchart]);
				set1.setCircleColor(ColorTemplate.COLORFUL_COLORS[colorchart]);

				data.addDataSet(set1);

				colorchart++;
			} else {
				Log.d(EmitenteDetailFragment.class.getName(), "ST: skip:"+year);
				count++;
			}
		}

		chart.setData(data);
		// Draws the lines left to right over 500 ms.
		chart.animateX(500);
		final RelativeLayout chart_view = (RelativeLayout) viewholder.findViewById(R.id.chart_view);

		// The total label divides cents by 100: invoices of 1250 and an NC of 300 give 950, shown
		// as 9.5 after Utilities.round to two places, with the invoice count.
		if (mItem != null) {
			final LinearLayout listafaturaslayout = (LinearLayout) viewholder
					.findViewById(R.id.listafaturaslayout);
			((TextView) viewholder.findViewById(R.id.valortotal))
					.setText("Total: "
							+ Utilities.round(total / 100, 2) + " € ("
							+ numfacturas + " " + getString(R.string.facturas)
							+ ")");

			// The contactos tab shows the chart, hides the invoice list and moves the grey
			// underline to the first tab.
			viewholder.findViewById(R.id.contactos)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							chart_view.setVisibility(RelativeLayout.VISIBLE);
							listafaturaslayout
									.setVisibility(LinearLayout.GONE);

							viewholder
									.findViewById(R.id.bellow_tab1)
									.setBackgroundColor(Color
											.parseColor("#E8E8E8"));
							viewholder
									.findViewById(R.id.bellow_tab2)
									.setBackgroundColor(Color.TRANSPARENT);

						}
					});

			viewholder.findViewById(R.id.contactos)
					.setVisibility(TextView.VISIBLE);

			// The faturas tab does the reverse, showing the list and underlining the second tab.
			viewholder.findViewById(R.id.faturas)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							chart_view.setVisibility(RelativeLayout.GONE);

							listafaturaslayout
									.setVisibility(LinearLayout.VISIBLE);

							viewholder
									.findViewById(R.id.bellow_tab1)
									.setBackgroundColor(Color.TRANSPARENT);
							viewholder
									.findViewById(R.id.bellow_tab2)
									.setBackgroundColor(Color
											.parseColor("#E8E8E8"));

						}
					});

		}

		// The banner is registered with FragmentWithAd on every header build.
		super.setAd((Banner) viewholder.findViewById(R.id.banner));

		// The activity may receive the unsaved fallback issuer here.
		mCallbacks.updateEmitente(mItem);

	}

	/**
	 * Only the venue picker's request 1000 with RESULT_OK is handled; other results are only
	 * logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(EmitenteDetailFragment.class.getName(), "Refresh  emitente");
		if ((requestCode == 1000) && (resultCode == Activity.RESULT_OK)) {
			Log.d(EmitenteDetailFragment.class.getName(), "Refresh  emitente");
			// The extra key is "fsquareid", unlike the "fsqareid" argument key; if it is missing
			// the old id is kept.
			if (intent.getStringExtra("fsquareid") != null) {
				fsqareId = intent.getStringExtra("fsquareid");
			}
			Log.d(FaturaDetailFragment.class.getName(), "new fsqare key:"+fsqareId);
			// The reload runs before the activity is told the new id, so the header and callbacks
			// already reflect it.
			updateContent();
			mCallbacks.onItemUpdated(fsqareId);
		}
	}

	/**
	 * Reads mItem, so updateHeader must have run first; the dialog is pre-filled with the issuer's
	 * name, activity and any saved address.
	 */
	public void chooseVenue() {

		

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		final View dialogView = inflater.inflate(R.layout.activity_venues,
				null);
		
		((TextView) dialogView.findViewById(R.id.oldname)).setText(mItem.getNomeParse());
		((TextView) dialogView.findViewById(R.id.data)).setText(mItem.getActividadeDesc());

		((TextView) dialogView.findViewById(R.id.valor)).setText("");

		final EditText novoEndereco = (EditText) dialogView.findViewById(R.id.novoEndereco);
		if ( (mItem.getAddress() !=null) && (mItem.getAddress().length()>0)) {
			novoEndereco.setText(mItem.getAddress());
		}

		final EditText editText = (EditText) dialogView.findViewById(R.id.novoNome);

		builder.setTitle(getString(R.string.renomear_comercante))
				.setView(dialogView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// A fresh issuer record is saved; its venue id is set to the NIF
								// itself.
								Emitente emitente = new Emitente();
								emitente.setNomeParse(editText.getText()
										.toString());
								emitente.setNif(nif);
								emitente.setFsquareid(nif);

								// The lookup asks for at most one match. On IOException, addresses
								// stays null and the issuer is saved without an address or
								// location.
								Geocoder coder = new Geocoder(getActivity(),
										Locale.getDefault());
								List<Address> addresses = null;
								try {
									addresses = coder.getFromLocationName(
											novoEndereco.getText().toString(), 1);
								} catch (IOException e) {
									e.printStackTrace();
								}

								// Address and location are set only when geocoding found a match;
								// otherwise they stay unset and are copied into mItem below as
								// such.
								if ((addresses != null) && (addresses.size() > 0)) {
									emitente.setAddress(novoEndereco.getText().toString());
									Address location = addresses.get(0);
									Log.d(FaturaDetailFragment.class.getName(),location.getLongitude()+" - "+location.getLatitude());
									emitente.setLocation(new GeoPoint(location
											.getLatitude(), location
											.getLongitude()));
								}

								Log.d(FaturaDetailFragment.class.getName(),
										"Updating Emitente in fatura "
												+ emitente.getNif()
												+ " "
												+ emitente.getFsquareid());
								// Saves the issuer first, then gives this NIF's invoices the same
								// venue id, so later lookups by NIF and venue id find both.
								FacturasDB.getInstance(
										EmitenteDetailFragment.this
												.getActivity())
										.addOrUpdateEmitente(emitente);
								Log.d(FaturaDetailFragment.class.getName(),
										"Updating fsqareid in fatura ");
								FacturasDB.getInstance(
										EmitenteDetailFragment.this
												.getActivity())
										.updateFsquareIdInFatura(
												emitente.getNif(),
												emitente.getFsquareid());

								// Copies the saved values into mItem so the callback and the
								// redrawn header show them.
								mItem.setAddress(emitente.getAddress());
								mItem.setLocation(emitente.getLocation());
								mItem.setNomeParse(emitente.getNomeParse());
								mItem.setFsquareid(emitente.getFsquareid());
								// Set before updateHeader, which looks the issuer up again by this
								// id and the NIF.
								fsqareId = emitente.getFsquareid();

								mCallbacks.updateEmitente(mItem);

								updateHeader();

							}
						})
				.setNegativeButton(R.string.cancelar,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setNeutralButton(R.string.localizar,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The venue picker answers in onActivityResult (request code 1000).
								startActivityForResult(new Intent(getActivity(), VenuesActivity.class).putExtra("nif", nif)
										.putExtra("name", mItem.getNomeParse()).putExtra("address", novoEndereco.getText().toString()), 1000);
							}
						});

		// The dialog returns at once; the buttons do the work later.
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
