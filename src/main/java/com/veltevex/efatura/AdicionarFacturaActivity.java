/*
 * Android screen for entering an invoice by hand. The user gives the issuer tax number, a document
 * number, an optional four-character control code, a type and a date no later than today, and adds
 * value/VAT lines through ValorLinhaFragment. Each line arrives in onValorIvaActualizado, which
 * adds it to listaLinhasFactura and redraws all rows and the total. The menu action checks the
 * form, builds a Factura and runs AdicionarFacturaTask, which submits it through EFacturaFactory
 * for the account in nifInserir. On success that task starts AdicionarFacturaToDBTask, which
 * fetches the issuer's invoices for that date, stores them locally and then offers to scan a copy.
 * Both tasks share the progress field: each onPreExecute replaces it and each onPostExecute
 * dismisses it.
 */
package com.veltevex.efatura;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.efatura.adapter.ContribuinteAdapter;
import com.veltevex.efatura.adapter.EmitenteAdapter;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.LinhaFactura;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.dao.RespostaFaturas;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.fragment.ValorLinhaFragment;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements NoticeDialogListener so the line dialog can hand back its value and VAT strings
 * through onValorIvaActualizado.
 */
public class AdicionarFacturaActivity extends AppCompatActivity implements
		ValorLinhaFragment.NoticeDialogListener {
	public static String TAG = "AdicionarFacturaActivity";

	/**
	 * Lines entered so far, in display order. The remove buttons delete by index into this list,
	 * and the same list object is given to the Factura on submit.
	 */
	private List<LinhaFactura> listaLinhasFactura = new ArrayList<LinhaFactura>();
	private EmitenteAdapter adapter = null;
	/**
	 * Set only when an autocomplete suggestion is clicked and never cleared by this class. It
	 * supplies the fsquare id for the submitted invoice and for the copies stored afterwards.
	 */
	private Emitente emitenteSelected = null;

	private int position = -1;
	String fsqareid = null;
	/**
	 * Account NIF chosen in the accounts spinner, passed to EFacturaFactory.getInstance. It is
	 * assigned only when more than one account exists; otherwise it stays null.
	 */
	private String nifInserir = null;
	/**
	 * Document number previously stored for the typed issuer, shown as a hint in the document
	 * number field.
	 */
	private String ftNumExample = null;

	/**
	 * Up to two decimals with no forced trailing zeros, so 12.5 prints as "12.5" and 3.456 as
	 * "3.46".
	 */
	private DecimalFormat df = new DecimalFormat("##.##");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addfactura);
		getSupportActionBar().setTitle(R.string.novafatura);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Data
		final GregorianCalendar cal = new GregorianCalendar();
		// Gives the picker's starting date. It is never updated after a pick, so reopening the
		// picker starts at today again.
		cal.setTime(new Date(System.currentTimeMillis()));

		final Button button = (Button) findViewById(R.id.data);
		// The button text is the date itself. It is read back as the issue date on submit, so
		// after a pick it carries the yyyy-MM-dd string built below.
		button.setText(Utilities.formatDate(new Date()));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog datePick = new DatePickerDialog(
						AdicionarFacturaActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
								com.veltevex.efatura.utils.Log.d(
										LoginActivity.class.getName(), "year:"
												+ year + " monthOfYear:"
												+ monthOfYear + " dayOfMonth:"
												+ dayOfMonth);
								// DatePicker months are zero-based, hence the +1. Month and day
								// are zero-padded to two digits, so monthOfYear 2 and dayOfMonth 5
								// give "-03-05".
								String month = String
										.valueOf(monthOfYear + 1);
								if (month != null && month.length() == 1)
									month = "0" + month;

								String day = String.valueOf(dayOfMonth);
								if (day != null && day.length() == 1)
									day = "0" + day;
								onDataActualizada(year + "-" + month + "-" + day);
							}
						}, cal.get(GregorianCalendar.YEAR),
						cal.get(GregorianCalendar.MONTH),
						cal.get(GregorianCalendar.DAY_OF_MONTH));
				// getDatePicker and setMaxDate need API 11, so they are applied only above
				// Gingerbread MR1 (API 10). They stop future dates from being picked.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
					datePick.getDatePicker().setMaxDate(
							System.currentTimeMillis());
				datePick.show();
			}
		});

		final TextView numdoc = (TextView) findViewById(R.id.numerodocumento);
		final AutoCompleteTextView contribuinte = (AutoCompleteTextView) findViewById(R.id.contribuinte);
		contribuinte.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus with an invalid number, only a toast is shown. In every other
				// case, including gaining focus, the local database is asked for an earlier
				// document number from that issuer to use as the hint.
				if (!hasFocus
						&& !Utilities.isContribuinteValido(contribuinte
								.getText().toString()))
					showToast(getString(R.string.numcontnaovalido));
				else {
					ftNumExample = FacturasDB.getInstance(
							AdicionarFacturaActivity.this)
							.getNumerodocumentoFromFacturaFromComerciante(
									contribuinte.getText().toString());
					if (ftNumExample != null)
						numdoc.setHint("eg. "
								+ Html.fromHtml(ftNumExample).toString());
				}
			}
		});
		contribuinte
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {
						Log.d(TAG, "setOnItemSelectedListener");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Log.d(TAG, "onNothingSelected");

					}
				});

		TextView addlinha = (TextView) findViewById(R.id.adicionarlinha);
		addlinha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ValorLinhaFragment valorLinhaDialog = new ValorLinhaFragment();
				// The dialog reports its entry back through onValorIvaActualizado.
				valorLinhaDialog.show(getSupportFragmentManager(), "missiles");
			}
		});

		Spinner spinnerTipo = (Spinner) findViewById(R.id.spinnertipofactura);
		// Preselects position 1 of the type list.
		spinnerTipo.setSelection(1);

		final AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.contribuinte);
		List<Emitente> suggestionsList = FacturasDB.getInstance(
				AdicionarFacturaActivity.this).getEmitentesForInsert();
		// Suggestions are issuers already known to the local database.
		adapter = new EmitenteAdapter(this, suggestionsList);
		actv.setAdapter(adapter);

		actv.requestFocus();
		actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
				// Remembers the Emitente behind the clicked suggestion so its fsquare id can be
				// attached to the invoice.
				if (adapter != null && adapter.getCount() >= index)
					emitenteSelected = adapter.getEmitente(index);
			}
		});

		// With more than one account, the account spinner is shown. Choosing an entry sets
		// nifInserir, which picks the account the invoice is submitted for.
		if (FacturasDB.getInstance(this).getNumAccounts() > 1) {
			RelativeLayout rlTemp = (RelativeLayout) findViewById(R.id.contslayout);
			rlTemp.setVisibility(View.VISIBLE);

			final Spinner spinnerContribuintes = (Spinner) findViewById(R.id.contribuintes);
			final ContribuinteAdapter adapter = new ContribuinteAdapter(this,
					FacturasDB.getInstance(this).getContas(false));
			spinnerContribuintes.setAdapter(adapter);
			((Spinner) findViewById(R.id.contribuintes))
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parentView,
								View selectedItemView, int position, long id) {
							Contribuinte cont = (Contribuinte) adapter.getItem(position);
							nifInserir = cont.getNif();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView) {
						}
					});

		} else {
			Spinner tempSpinner = (Spinner) findViewById(R.id.contribuintes);
			tempSpinner.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setTitle(R.string.novafatura);

		// Single menu item with id 0, handled by case 0 in onOptionsItemSelected.
		MenuItem mi = menu.add(0, 0, 0, this.getString(R.string.adicionarfatura));
		MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case 0:
				final AutoCompleteTextView contri = (AutoCompleteTextView) findViewById(R.id.contribuinte);
				if (emitenteSelected != null) {
					Log.d(TAG, "selected textview:" + emitenteSelected.getNif());
					Log.d(TAG,
							"selected textview:" + emitenteSelected.getFsquareid());
				}
				final EditText number = (EditText) findViewById(R.id.numerodocumento);
				final EditText codigoControlo = (EditText) findViewById(R.id.codigocontrolo);
				final Spinner tipoFactura = (Spinner) findViewById(R.id.spinnertipofactura);
				final Button dataFactura = (Button) findViewById(R.id.data);

				// Checks run in this order: issuer text of exactly 9 characters, a non-empty
				// document number, at least one line, a control code that is empty or exactly 4
				// characters, and an issuer that is not one of the user's own accounts. The first
				// failing check flags its field and shows a toast, and nothing is submitted.
				if (contri.getText().toString().length() != 9) {
					contri.setError(getString(R.string.numcontnaovalido));
					showToast(getString(R.string.numcontnaovalido));
				} else if (number.getText().toString().length() == 0) {
					number.setError(getString(R.string.numfacturaninserido));
					showToast(getString(R.string.numfacturaninserido));
				} else if (this.listaLinhasFactura.size() == 0) {
					showToast(getString(R.string.linhasnaoinseridas));
				} else if ((codigoControlo.getText().toString().length() != 0)
						&& (codigoControlo.getText().toString().length() != 4)) {
					codigoControlo.setError(getString(R.string.codigocontroloinvalido));
					showToast(getString(R.string.codigocontroloinvalido));
				} else if (FacturasDB.getInstance(AdicionarFacturaActivity.this)
						.isAccountNif(contri.getText().toString())) {
					contri.setError(getString(R.string.ninfconteoseu));
					showToast(getString(R.string.ninfconteoseu));
				} else {
					Factura ft = new Factura();
					ft.setNifEmitente(contri.getText().toString());
					ft.setNumeroDocumento(number.getText().toString());
					ft.setHashDocumento(codigoControlo.getText().toString());
					// The type id is taken by spinner position from a parallel array.
					// array_tipo_factura_ids must therefore list ids in the same order as the
					// spinner entries.
					String[] tipos = getResources().getStringArray(
							R.array.array_tipo_factura_ids);
					ft.setTipoDocumento(tipos[tipoFactura
							.getSelectedItemPosition()]);
					ft.setDataEmissaoDocumento(dataFactura.getText()
							.toString());
					ft.setLinhasFactura(listaLinhasFactura);
					// The fsquare id is attached only when a suggestion was clicked.
					if (emitenteSelected != null)
						ft.setFsqareId(emitenteSelected.getFsquareid());
					AdicionarFacturaTask adicionar = new AdicionarFacturaTask();
					adicionar.execute(ft);
				}
				break;

			case android.R.id.home:
				// Goes up to the home screen, which starts this activity.
				Intent upIntent = new Intent(this,
						NewMainActivity.class);
				// Up navigation returns to NewMainActivity.
				NavUtils.navigateUpTo(this, upIntent);
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Progress dialog shared by both tasks. Each task's onPreExecute replaces it with a new one.
	 */
	ProgressDialog progress;

	/**
	 * Runs after the server accepted the invoice. It reads back the issuer's invoices for the
	 * issue date, stores each one locally and copies a document id onto the submitted Factura. Any
	 * exception makes it return null.
	 */
	private class AdicionarFacturaToDBTask extends
			AsyncTask<Factura, Void, Factura> {
		@Override
		protected Factura doInBackground(Factura... facturas) {
			try {
				Factura ft = facturas[0];
				Log.d(TAG, "A procurar factura no servidor "
						+ ft.getNifEmitente() + " de "
						+ ft.getDataEmissaoDocumento() + " a "
						+ ft.getDataEmissaoDocumento());
				EFacturaFactory fCtrl = EFacturaFactory.getInstance(
						AdicionarFacturaActivity.this, nifInserir);
				// The date range starts and ends on the issue date, so only that single day is
				// queried for this issuer.
				RespostaFaturas temp = fCtrl.getFacturas(ft.getNifEmitente(),
						"TODOS", null, ft.getDataEmissaoDocumento(),
						ft.getDataEmissaoDocumento());
				Log.d(TAG, "A encontradas " + temp.getList().size());
				for (Factura ftTemp : temp.getList()) {
					if (emitenteSelected != null)
						ftTemp.setFsqareId(emitenteSelected.getFsquareid());
					// Each returned invoice is saved with addOrUpdateFactura, with the selected
					// issuer's fsquare id applied first when there is one.
					FacturasDB.getInstance(AdicionarFacturaActivity.this)
							.addOrUpdateFactura(ftTemp, true);
					// Overwritten on every pass, so with several matches the last one's id wins.
					// With no matches, ft keeps the id taken from the server's Resposta.
					ft.setIdDocumento(ftTemp.getIdDocumento());
				}

				return ft;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(final Factura ft) {
			if (progress != null)
				progress.dismiss();
			final AlertDialog.Builder sucessBuilder = new AlertDialog.Builder(
					AdicionarFacturaActivity.this);
			// With an id present, the dialog offers to scan a paper copy. Otherwise a warning is
			// shown and OK closes the screen.
			if (ft != null && ft.getIdDocumento() != null) {
				String message = getString(R.string.facturainseridacomsucessodesejaguardarcopia);
				sucessBuilder.setMessage(message).setTitle(R.string.factura)
						.setCancelable(false);

				sucessBuilder.setPositiveButton(R.string.sim,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								Log.d(ScanFatura.class.getName(),
										"Scanning fatura with id:"
												+ ft.getIdDocumento());
								Log.d(ScanFatura.class.getName(), "Comerciante:"
										+ ft.getNifEmitente());
								Log.d(ScanFatura.class.getName(),
										"Numero fatura:"
												+ ft.getNumeroDocumento());
								// ScanFatura receives the id, issuer NIF and document number under
								// the FaturaDetailActivity keys. This screen then finishes.
								Intent intent = new Intent(
										AdicionarFacturaActivity.this,
										ScanFatura.class);
								intent.putExtra(FaturaDetailActivity.IDDOCUMENTO,
										ft.getIdDocumento());
								intent.putExtra(FaturaDetailActivity.CONTRIBUINTE,
										ft.getNifEmitente());
								intent.putExtra(FaturaDetailActivity.NUMERODOCUMENTO,
										ft.getNumeroDocumento());
								startActivity(intent);
								finish();
							}
						});

				sucessBuilder.setNegativeButton(R.string.agoranao,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								finish();
							}
						});
			} else {
				Log.d(AdicionarFacturaActivity.class.getName(),
						"Factura adicionada, mas não válida");
				String message = getString(R.string.warninginserirfactura);
				sucessBuilder.setMessage(message).setTitle(R.string.factura)
						.setCancelable(false);

				sucessBuilder.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								finish();
							}
						});
			}
			AlertDialog sucessAlert = sucessBuilder.create();
			sucessAlert.show();

		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(AdicionarFacturaActivity.this,
					getString(R.string.averificar),
					getString(R.string.aguarde), true);
		}
	};

	/**
	 * Submits the invoice. ft is kept in a field so onPostExecute can pass it on to the database
	 * task.
	 */
	private class AdicionarFacturaTask extends
			AsyncTask<Factura, Void, Resposta> {
		private Factura ft = null;

		@Override
		protected Resposta doInBackground(Factura... facturas) {
			try {
				ft = facturas[0];
				Log.d(TAG, "A adicionar factura");
				EFacturaFactory fCtrl = EFacturaFactory.getInstance(
						AdicionarFacturaActivity.this, nifInserir);
				// Any exception returns null, which onPostExecute treats as a failure with the
				// generic message and no extra buttons.
				Resposta statusMessage = fCtrl.adicionarFactura(facturas[0]);
				return statusMessage;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(final Resposta result) {
			progress.dismiss();
			Log.d(TAG, "result != null:" + (result != null));

			if (result != null && result.isSuccess()) {
				Log.d(TAG, "result.isSuccess():" + result.isSuccess());
				Log.d(TAG, "result.getIdDocumento():" + result.getIdDocumento());
				Log.d(TAG, "result.getWarningsList():"
						+ result.getWarningsList());
				// The server's id is copied before the database task runs, so the Factura has an
				// id even if the later lookup finds nothing.
				ft.setIdDocumento(result.getIdDocumento());

				AdicionarFacturaToDBTask adiona = new AdicionarFacturaToDBTask();
				adiona.execute(ft);
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						AdicionarFacturaActivity.this);
				builder.setTitle(R.string.factura);
				String message = getString(R.string.erroinserirfactura);

				// OK only closes the dialog, leaving the form as it was so it can be corrected.
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
							}
						});

				// The message starts generic. An ambitoAquisicao warning replaces it. When
				// messageType is 0, the error checks replace it again with one of three messages:
				// the already-exists text, the first error verbatim if it contains "erro de
				// sistema" (compared in lower case), or the wrong-NIF text when the errors list
				// contains nifEmitente. Only the wrong-NIF case hides the send-error button.
				boolean showErrorButton = true;
				if (result != null) {
					Log.d(AdicionarFacturaActivity.class.getName(), " - "
							+ result.getErrorsList());
					if (result.getWarningsList().contains("ambitoAquisicao")) {
						message = getString(R.string.warninginserirfacturaambitoaquisicao);
					}

					if (result.getMessageType() == 0) {
						if (result.isDocumentoJaExiste())
							message = getString(R.string.erroinserirfacturajaexiste);
						else {
							message = getString(R.string.erroinserirfactura);
							if (result.getErrorsList() != null
									&& result.getErrorsList().size() > 0) {
								String erroTemp = result.getErrorsList().get(0);
								if (erroTemp != null
										&& erroTemp.toLowerCase().contains(
												"erro de sistema")) {
									message = erroTemp;
								} else if (result.getErrorsList().contains(
										"nifEmitente")) {
									message = getString(R.string.ninfconterrado);
									showErrorButton = false;
								}
							}
						}
					}

					// Opens an email chooser carrying the response's log text and JSON status so
					// the failure can be reported.
					if (showErrorButton)
						builder.setNeutralButton(
								getString(R.string.enviarerro),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										startActivity(Intent.createChooser(
												Utilities.getEmailIntent(
														AdicionarFacturaActivity.this,
														result
																.getMessageToLog(),
														result.getJsonStatusMessage()),
												getString(R.string.erro)));
									}
								});

					// Shown only with the ambitoAquisicao warning. It closes the screen, whereas
					// OK keeps it.
					if (result.getWarningsList().contains("ambitoAquisicao")) {
						builder.setNegativeButton("Cancelar",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										finish();
									}
								});
					}
				}

				builder.setMessage(message).setCancelable(false);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress text names the target account when nifInserir is set.
			progress = ProgressDialog
					.show(AdicionarFacturaActivity.this,
							getString(R.string.aadicionar),
							nifInserir == null ? getString(R.string.aguarde)
									: getString(R.string.adicionarfaturafor)
											+ " " + nifInserir, true);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	};

	@Override
	public void onValorIvaActualizado(String valor, String iva) {
		Log.d(TAG, "actualizdo valor:" + valor + " iva:" + iva);
		if (valor != null && iva != null && valor.length() > 0
				&& iva.length() > 0) {
			LinhaFactura temp = new LinhaFactura();
			temp.setValoresLinha(valor, iva);
			this.listaLinhasFactura.add(temp);
		}
		LinearLayout lLayoutPrincipal = (LinearLayout) findViewById(R.id.listalinhafacturas);
		// Rows are rebuilt from scratch on every call and the total is summed again from
		// getValorTotal of each line. Two lines of 10 and 5.5 show "15.5€".
		lLayoutPrincipal.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		double soma = 0;
		int i = 0;
		for (final LinhaFactura linha : this.listaLinhasFactura) {
			View view = inflater.inflate(R.layout.linhaitem, null);
			soma += linha.getValorTotal();
			TextView valorText = (TextView) view.findViewById(R.id.valorfactura);

			i++;
			// Labels are 1-based, so the first row reads "1 - ...".
			valorText.setText(i + " - " + df.format(linha.getValorTotal()) + " €");
			TextView valorIva = (TextView) view.findViewById(R.id.valoriva);
			valorIva.setText(df.format(linha.getValorIva()) + " €");
			lLayoutPrincipal.addView(view);

			// Captures the zero-based list index when the row is built. It stays correct because
			// every removal redraws all rows and renumbers them.
			final int k = i - 1;

			ImageButton removelinha = (ImageButton) view
					.findViewById(R.id.removelinbutton);
			removelinha.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listaLinhasFactura.remove(k);
					onValorIvaActualizado(null, null);
				}
			});

		}

		TextView total = (TextView) findViewById(R.id.total);
		total.setText(df.format(soma) + "€");

		// Asks for the options menu to be rebuilt after the line list changes.
		this.supportInvalidateOptionsMenu();
	}

	/**
	 * Stores the picked date as the button text, which the submit path reads back.
	 */
	public void onDataActualizada(String data) {
		final Button button = (Button) findViewById(R.id.data);
		button.setText(data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showToast(String msg) {
		Context cont = this;
		Toast toast = Toast.makeText(cont, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
}
