/*
 * Shows one invoice (Factura), loaded from the local FacturasDB by the "item_id" argument, in a
 * detail layout, and offers actions that depend on its benefit state: choosing a category,
 * deleting it, reviewing a divergence, renaming or locating its issuer, and viewing or scanning a
 * photo copy. Work that talks to the server runs in four AsyncTask inner classes that call
 * EFacturaFactory in doInBackground and handle the answer on the UI thread in onPostExecute. All
 * four share one ProgressDialog field, write results back to FacturasDB, and report to the hosting
 * activity through FaturaChangedCallback. Dialogs write the shared fields ft, currentEmitente,
 * novaCategoria and facturaUpdated, and UpateFacturaTask later reads them. Android calls onAttach
 * before onCreate, so onItemOpened reaches the activity rather than the empty callbacks.
 */
package com.veltevex.efatura;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mobfox.sdk.banner.Banner;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.LinhaFactura;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.service.SyncCopiasService;
import com.veltevex.efatura.service.UpdateBenficioService;
import com.veltevex.efatura.utils.FragmentWithAd;
import com.veltevex.efatura.utils.GeoPoint;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FragmentWithAd, which receives the banner view through setAd at the end of onCreateView.
 * The LoaderManager callbacks below create no loader.
 */
public class FaturaDetailFragment extends FragmentWithAd implements LoaderManager.LoaderCallbacks {

	/**
	 * Starts as the empty implementation, so callbacks fired before onAttach or after onDetach do
	 * nothing instead of failing on a null reference.
	 */
	private FaturaChangedCallback mCallbacks = sDummyCallbacks;
	/**
	 * A single static, stateless instance whose methods all have empty bodies. It stands in
	 * whenever no activity is attached.
	 */
	private static FaturaChangedCallback sDummyCallbacks = new FaturaChangedCallback() {
		@Override
		public void onItemOpened(Factura f) {
		}

		@Override
		public void onChangeNeedsUpdateOnServer(String iddocumento, String categoria) {
		}

		@Override
		public void onFaturaDivergente() {
		}

		@Override
		public void onFaturaCorrigida() {
		}

		@Override
		public void onFaturaApagada() {
		}

		@Override
		public void updateHeader(Emitente currentEmitente) {
		}

		@Override
		public void onEmitenteUpdated(boolean hasAddress) {
		}
	};

	/**
	 * Root view of the layout inflated in onCreateView. updateHeader, setIconActividade,
	 * apagarFatura and UpateFacturaTask reach widgets through it, so they need the view to exist.
	 */
	private View viewHolder = null;
	/**
	 * Category code picked in the category dialog. setNovaCategoria writes it, the dialog's OK
	 * sends it with onChangeNeedsUpdateOnServer, and a successful UpateFacturaTask clears it to
	 * null.
	 */
	private String novaCategoria = null;
	/**
	 * One dialog shared by every task. Each onPreExecute replaces it and each onPostExecute
	 * dismisses whichever dialog it holds at that moment.
	 */
	private ProgressDialog progress;
	/**
	 * The invoice shown. It is null when the argument is missing. Every method except the
	 * lifecycle ones dereferences it without a check.
	 */
	private Factura ft;
	private int selectedItemDialog = 0;

	/**
	 * Screen width in pixels, used as the static map width. updateHeader refreshes it. It stays at
	 * 400, or at its last value, when reading the display fails.
	 */
	int width=400;
	/**
	 * Selects the path in UpateFacturaTask.doInBackground. True sends only the category and scope
	 * through resolverPendencia. False resends the whole invoice with its lines through
	 * adicionarFactura. The category dialog's OK sets it true and the divergence dialog's Yes sets
	 * it false.
	 */
	boolean facturaUpdated = true;

	/**
	 * Set to true when the opened invoice has benefit state "D".
	 */
	boolean divergente = false;

	/**
	 * Issuer shown in the header. updateHeader loads it by fsqareId or builds it from the invoice
	 * fields, and chooseVenue edits its name, address and location in place.
	 */
	private Emitente currentEmitente = null;

	int selectedCategoria = 0;

	/**
	 * The hosting activity must implement this, and onAttach enforces it. The fragment only
	 * notifies. Refreshing lists, sending changes and closing the screen are left to the
	 * implementer.
	 */
	public interface FaturaChangedCallback {
		public void onItemOpened( Factura f );
		public void onChangeNeedsUpdateOnServer(String iddocumento,
				String categoria);
		public void onFaturaDivergente();
		public void onFaturaCorrigida();
		public void onFaturaApagada();
		public void updateHeader( Emitente currentEmitente);
		public void onEmitenteUpdated(boolean hasAddress);
	}

	/**
	 * Going back to the empty callbacks drops the reference to the departing activity, so tasks
	 * that finish later cannot call into it.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Loads the invoice synchronously from the local database before any view exists. onItemOpened
	 * receives whatever getFactura returns for that id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(FaturaDetailFragment.class.getName(), "onCreate:"+getArguments().getString("item_id"));
		super.onCreate(savedInstanceState);

		if (getArguments().containsKey("item_id")) {			
			ft = FacturasDB.getInstance(getActivity().getApplicationContext()).getFactura(getArguments().getString("item_id"));
			mCallbacks.onItemOpened(ft);
		}
	}

	/**
	 * Fails at attach time with IllegalStateException when the activity lacks the callback
	 * interface, instead of failing later with a ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.d(FaturaDetailFragment.class.getName(), "onAttach:"+activity);
		super.onAttach(activity);
		Log.d(FaturaDetailFragment.class.getName(), "Activity:"+activity);
		if (!(activity instanceof FaturaChangedCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (FaturaChangedCallback) activity;
	}


	/**
	 * The whole layout is filled only when ft was found. Otherwise the empty layout is returned,
	 * with just the banner attached.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(FaturaDetailFragment.class.getName(), "onCreateView:"+ft);
		View rootView = inflater.inflate(R.layout.vereditarfactura, container, false);
		// Assigned before updateHeader runs, because updateHeader finds its widgets through
		// viewHolder rather than through rootView.
		viewHolder=rootView;
		if (ft != null) {
			// Runs first, and the lines below then overwrite the nif and nomecomercial fields that
			// updateHeader set from the issuer record.
			updateHeader();
			//set icon
			Utilities.setFaturaPicture(ft.getNifEmitente(), ft.getCae(), ft.getActividadeEmitente(), "R",false, ((ImageView)rootView.findViewById(R.id.categoria)),getActivity());
			//set account icon
			Utilities.setAccountIndicator(getActivity(), ft.getNifAdquirente(), ft.getNomeAdquirente(), (TextView)rootView.findViewById(R.id.account));

			//header
			((TextView) rootView.findViewById(R.id.nif)).setText(ft.getNifEmitente());
			((TextView) rootView.findViewById(R.id.nomecomercial)).setText(ft.getNomeEmitente());
			// The official name appears in parentheses only when it exists and differs from the
			// trading name. For example, "Cafe" against "Cafe Lda" shows "(Cafe Lda)", while
			// identical names hide the row.
			if (ft.getNomeFinancas()!=null&&!ft.getNomeFinancas().equals(ft.getNomeEmitente())) {
				rootView.findViewById(R.id.nomefinancas).setVisibility(View.VISIBLE);
				((TextView) rootView.findViewById(R.id.nomefinancas)).setText("("+ft.getNomeFinancas()+")");
			}else
				rootView.findViewById(R.id.nomefinancas).setVisibility(View.GONE);

			((TextView) rootView.findViewById(R.id.dataemissao)).setText(ft.getDataEmissaoDocumento());
			((TextView) rootView.findViewById(R.id.registadapor)).setText(ft.getOrigemRegistoDesc());
			((TextView) rootView.findViewById(R.id.tipofactura)).setText(ft.getTipoDocumentoDesc());
			((TextView) rootView.findViewById(R.id.valortotal)).setText(ft.getValorTotalEmEuros()+" €");
			((TextView) rootView.findViewById(R.id.valoriva)).setText(ft.getValorTotalIvaEmEuros()+" €");

			//ambito
			if(!"A".equals(ft.getActividadeProf())){
				// The scope row is hidden for "A". Otherwise "1" shows ambitos[1], "0" shows
				// ambitos[0], and any other value, null included, shows the "porapurar" text.
				rootView.findViewById(R.id.rowambito).setVisibility(View.VISIBLE);
				// The string array needs at least two entries for the indexes below.
				String[] ambitos = getActivity().getResources().getStringArray(R.array.ambito_aquisicao);
				if("1".equals(ft.getActividadeProf())){
					((TextView)rootView.findViewById(R.id.ambitoaquisicao)).setText(ambitos[1]);
				}else if("0".equals(ft.getActividadeProf())){
					((TextView)rootView.findViewById(R.id.ambitoaquisicao)).setText(ambitos[0]);
				}else{
					((TextView)rootView.findViewById(R.id.ambitoaquisicao)).setText(R.string.porapurar);
				}			
			}else{
				rootView.findViewById(R.id.rowambito).setVisibility(View.GONE);
			}
			//Adquirente apenas quando existe mais de uma conta
			if(FacturasDB.getInstance(getActivity()).getNumAccounts()>1){
				// The buyer name is shown only when more than one account is stored. Html.fromHtml
				// turns HTML entities in the stored name into plain characters.
				rootView.findViewById(R.id.rownome).setVisibility(View.VISIBLE);
				((TextView)rootView.findViewById(R.id.adquirente)).setText(Html.fromHtml(ft.getNomeAdquirente()).toString());			
			}else{
				rootView.findViewById(R.id.rownome).setVisibility(View.GONE);
			}

			//beneficio atual
			((TextView)rootView.findViewById(R.id.valorbeneficio)).setText(
					Utilities.getBeneficioByCategoriaeAno(ft.getActividadeEmitente(),ft.getAno(),ft.getValorTotal(), ft.getValorTotalIva())
					+ " € " +Utilities.getStringCalculoBeneficioByCategoriaeAno(ft.getActividadeEmitente(),ft.getAno()));

			//estado
			((TextView)rootView.findViewById(R.id.estado)).setText(ft.getEstadoBeneficioDesc());
			// Shows the document hash when it is non-null and non-empty. Otherwise it shows the
			// "indisponivel" text.
			TextView codigocontrolo = (TextView)rootView.findViewById(R.id.codigocontrolo);
			if(ft.getHashDocumento()!=null&&ft.getHashDocumento().length()>0){
				codigocontrolo.setText(ft.getHashDocumento());
			}else{
				codigocontrolo.setText(getString(R.string.indisponivel));
			}

			//Sector
			((TextView)rootView.findViewById(R.id.textactividade)).setText(Utilities.getCategoriaBeneficio(getActivity(), ft.getActividadeEmitente(),ft.getAno()));
			// Draws the same picture as the setFaturaPicture call above, using the issuer's
			// current activity code.
			setIconActividade();
			Log.d(FaturaDetailFragment.class.getName(),"Sector:"+ft.getActividadeEmitente()+" - "+ft.getEstadoBeneficio()+" isnull:"+(ft.getActividadeEmitente()==null));
			Log.d(FaturaDetailFragment.class.getName()," getEstadoBeneficio: "+ft.getEstadoBeneficio());
			Log.d(FaturaDetailFragment.class.getName()," getActividadeEmitente: "+ft.getActividadeEmitente());
			Log.d(FaturaDetailFragment.class.getName()," getActividadeProf: "+ft.getActividadeProf());

			//icon financas
			Utilities.setCategoriaFinancas(ft.getActividadeEmitente(), (ImageView)rootView.findViewById(R.id.catbeneficio),getActivity(),true,ft.getAno());			
			// The first matching branch wins. "P" offers the category change. "D" shows a toast,
			// sets divergente and notifies the activity. "O", or a possible duplicate, offers
			// deletion. A consumer-reported invoice older than 60 days explains why it is pending.
			// Because the state checks come first, a pending invoice that is also a possible
			// duplicate gets the category button, not the delete button.
			if("P".equals(ft.getEstadoBeneficio())){
				// Pendente precisa atualizar sector
				viewHolder.findViewById(R.id.alteraractividadelayout).setVisibility(View.VISIBLE);
				// Once tapped, the category dialog writes the user's choice straight into ft.
				rootView.findViewById(R.id.alteraractividade).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						alterarCategoria();				
					}
				});
			}else 	if("D".equals(ft.getEstadoBeneficio())){
				//divergente
				showToast(getActivity().getString(R.string.divergenteporfavorcorrija));
				// Recorded so the rest of the fragment can tell that this invoice is in the
				// divergent state.
				divergente = true;
				mCallbacks.onFaturaDivergente();
			}else 	if("O".equals(ft.getEstadoBeneficio())){
				//Outro: permitir apagar a fatura
				rootView.findViewById(R.id.apagaractividadelayout).setVisibility(View.VISIBLE);
				// apagarFatura chooses the duplicate flow or the plain delete confirmation by
				// reading the flag on the invoice itself.
				rootView.findViewById(R.id.apagaractividade).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						apagarFatura(ft);
					}
				});
			}else if(ft.isDuplicadapossivel()){
				//possivelmente duplicada
				rootView.findViewById(R.id.apagaractividadelayout).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.apagaractividade).setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						apagarFatura(ft);
					}
				});
			}else if(!ft.isComunicacaoComerciante()&&ft.isComunicacaoConsumidor()
					&&Utilities.getInvoiceDays(ft.getDataEmissaoDocumento())>60) {
				//enviada pelo "utilizador" e com mais de 60 dias
				rootView.findViewById(R.id.alteraractividadelayout).setVisibility(View.VISIBLE);
				// Keeps the pending layout visible but hides its button, so only the reason text
				// shows. The text's "%1s" placeholder is replaced with the day count; for example,
				// 75 days gives "75".
				rootView.findViewById(R.id.alteraractividade).setVisibility(View.GONE);
				((TextView)rootView.findViewById(R.id.pendingreason)).setText(getString(R.string.reportadaporsi).replaceAll("%1s", String.valueOf(Utilities.getInvoiceDays(ft.getDataEmissaoDocumento()))));				
			}

			((TextView) rootView.findViewById(R.id.numeroDocumento)).setText(Html.fromHtml(ft.getNumeroDocumento()).toString());
			((TextView) rootView.findViewById(R.id.nif)).setText(ft.getNifEmitente());	
		}

		// Set again with the same view, so callers that run after onCreateView see the inflated
		// root even when ft was null.
		viewHolder = rootView;
		// The banner is passed on even when no invoice was loaded, so the ad area works in both
		// cases.
		super.setAd((Banner)viewHolder.findViewById(R.id.banner));
		return rootView;
	}

	/**
	 * Builds the pending-invoice dialog with eleven category buttons and, when the scope is
	 * unknown, three scope buttons. Each click writes straight into ft, so a choice stays on ft
	 * even if the user then presses Cancel.
	 */
	public void alterarCategoria(){
		final View view = getActivity().getLayoutInflater().inflate(R.layout.editarfaturalayout,null); 			
		Log.d(FaturaDetailFragment.class.getName(),"getActividadeEmitente 1:"+ft.getActividadeEmitente());
		view.findViewById(R.id.actividade).setVisibility(View.VISIBLE);

		// Preselects a button before the dialog shows. This also sets novaCategoria, so OK always
		// sends a code.
		guessCategoria(view);

		// Each icon is drawn for a fixed category code in the invoice's year. The button order
		// used by guessCategoria runs C01 to C09 for indexes 0 to 8, then C99 at 9 and C10 at 10.
		Utilities.setCategoriaFinancas("C01", ((ImageView)view.findViewById(R.id.automoveis)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C02", ((ImageView)view.findViewById(R.id.bikes)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C03", ((ImageView)view.findViewById(R.id.restaurante)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C04", ((ImageView)view.findViewById(R.id.estetica)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C05", ((ImageView)view.findViewById(R.id.saude)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C08", ((ImageView)view.findViewById(R.id.lares)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C07", ((ImageView)view.findViewById(R.id.imoveis)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C06", ((ImageView)view.findViewById(R.id.educacao)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C09", ((ImageView)view.findViewById(R.id.veterinario)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C99", ((ImageView)view.findViewById(R.id.outros)),getActivity(),true,ft.getAno());
		Utilities.setCategoriaFinancas("C10", ((ImageView)view.findViewById(R.id.passes)),getActivity(),true,ft.getAno());
		// Labels come from the same array that setNovaCategoria reads, which must have at least
		// eleven entries or the lookups below throw.
		String[] nomesCategoria = getResources().getStringArray(R.array.array_categoria_nomes);
		((RadioButton)view.findViewById(R.id.radioButton1)).setText(nomesCategoria[0]);	
		((RadioButton)view.findViewById(R.id.radioButton2)).setText(nomesCategoria[1]);		
		((RadioButton)view.findViewById(R.id.radioButton3)).setText(nomesCategoria[2]);
		((RadioButton)view.findViewById(R.id.radioButton4)).setText(nomesCategoria[3]);
		((RadioButton)view.findViewById(R.id.radioButton5)).setText(nomesCategoria[4]);
		((RadioButton)view.findViewById(R.id.radioButton6)).setText(nomesCategoria[5]);	
		((RadioButton)view.findViewById(R.id.radioButton7)).setText(nomesCategoria[6]);	
		((RadioButton)view.findViewById(R.id.radioButton8)).setText(nomesCategoria[7]);	
		((RadioButton)view.findViewById(R.id.radioButton9)).setText(nomesCategoria[8]);	
		((RadioButton)view.findViewById(R.id.radioButton10)).setText(nomesCategoria[9]);	
		((RadioButton)view.findViewById(R.id.radioButton11)).setText(nomesCategoria[10]);	

		// setNovaCategoria checks exactly one button and clears the others. The explicit
		// setChecked afterwards keeps the tapped button checked, so the eleven buttons behave as
		// one exclusive group.
		view.findViewById(R.id.radioButton1).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 0);
				((RadioButton)view.findViewById(R.id.radioButton1)).setChecked(true);
			}
		});

		view.findViewById(R.id.radioButton2).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 1);
				((RadioButton)view.findViewById(R.id.radioButton2)).setChecked(true);	
			}
		});

		view.findViewById(R.id.radioButton3).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 2);
				((RadioButton)view.findViewById(R.id.radioButton3)).setChecked(true);
			}
		});
		view.findViewById(R.id.radioButton4).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 3);
				((RadioButton)view.findViewById(R.id.radioButton4)).setChecked(true);
			}
		});		

		view.findViewById(R.id.radioButton5).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 4);
				((RadioButton)view.findViewById(R.id.radioButton5)).setChecked(true);
			}
		});


		view.findViewById(R.id.radioButton6).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 5);
				((RadioButton)view.findViewById(R.id.radioButton6)).setChecked(true);
			}
		});

		view.findViewById(R.id.radioButton7).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 6);
				((RadioButton)view.findViewById(R.id.radioButton7)).setChecked(true);
			}
		});		

		view.findViewById(R.id.radioButton8).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 7);
				((RadioButton)view.findViewById(R.id.radioButton8)).setChecked(true);
			}
		});		
		view.findViewById(R.id.radioButton9).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 8);
				((RadioButton)view.findViewById(R.id.radioButton9)).setChecked(true);
			}
		});

		view.findViewById(R.id.radioButton10).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 9);
				((RadioButton)view.findViewById(R.id.radioButton10)).setChecked(true);
			}
		});	
		view.findViewById(R.id.radioButton11).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNovaCategoria(view, 10);
				((RadioButton)view.findViewById(R.id.radioButton11)).setChecked(true);
			}
		});		
		Log.d(FaturaDetailFragment.class.getName(),"getActividadeProf 1:"+ft.getActividadeProf());
		// The scope buttons are shown only when actividadeProf is null or the literal text "null".
		// In that case scope 1 is preselected and written into ft before the user touches
		// anything.
		if(ft.getActividadeProf()==null||"null".equals(ft.getActividadeProf())){
			setAmbitoAquisicao(view, 1);	
			view.findViewById(R.id.ambitoaquisicao).setVisibility(View.VISIBLE);
			// The three labels come from the ambito_aquisicao array, which needs three entries.
			String[] ambitos = getResources().getStringArray(R.array.ambito_aquisicao);
			((RadioButton)view.findViewById(R.id.radioButton26)).setText(ambitos[0]);
			((RadioButton)view.findViewById(R.id.radioButton27)).setText(ambitos[1]);
			((RadioButton)view.findViewById(R.id.parcial)).setText(ambitos[2]);
			// Each scope button maps to a fixed value: 0, 1, or 2 for the partial option.
			// setAmbitoAquisicao stores that value in ft.
			view.findViewById(R.id.radioButton26).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					setAmbitoAquisicao(view,0);						
				}
			});
			view.findViewById(R.id.radioButton27).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					setAmbitoAquisicao(view,1);						
				}
			});
			view.findViewById(R.id.parcial).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					setAmbitoAquisicao(view,2);						
				}
			});
		}	
		
		// The dialog is not cancelled when focus changes, and the chosen values already sit in ft
		// and novaCategoria when OK is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle( R.string.faturapendente );
		builder.setView(view)			
		.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Makes a later UpateFacturaTask take the category-only resolverPendencia path.
				// The activity receives the document id with the chosen code, which can be null
				// only if no category was set.
				facturaUpdated=true;
				mCallbacks.onChangeNeedsUpdateOnServer(ft.getIdDocumento(),novaCategoria);
			}
		})
		.setNegativeButton( R.string.cancelar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.create().show();	

	}

	/**
	 * Checks the button at index actividade and stores the matching code and name from the two
	 * parallel arrays. For example, index 2 checks radioButton3 and sets ft's activity code, and
	 * novaCategoria, to codigosCategoria[2]. An index past the end of the arrays throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setNovaCategoria(View view,int actividade){
		Log.d(FaturaDetailFragment.class.getName(),"actividade 1 set nova:"+actividade);
		((RadioButton)view.findViewById(R.id.radioButton1)).setChecked(actividade==0);
		((RadioButton)view.findViewById(R.id.radioButton2)).setChecked(actividade==1);
		((RadioButton)view.findViewById(R.id.radioButton3)).setChecked(actividade==2);
		((RadioButton)view.findViewById(R.id.radioButton4)).setChecked(actividade==3);
		((RadioButton)view.findViewById(R.id.radioButton5)).setChecked(actividade==4);
		((RadioButton)view.findViewById(R.id.radioButton6)).setChecked(actividade==5);
		((RadioButton)view.findViewById(R.id.radioButton7)).setChecked(actividade==6);
		((RadioButton)view.findViewById(R.id.radioButton8)).setChecked(actividade==7);
		((RadioButton)view.findViewById(R.id.radioButton9)).setChecked(actividade==8);
		((RadioButton)view.findViewById(R.id.radioButton10)).setChecked(actividade==9);
		((RadioButton)view.findViewById(R.id.radioButton11)).setChecked(actividade==10);

		// Both arrays are indexed by the same button position, so their orders must match.
		String[] codigosCategoria = getResources().getStringArray(R.array.array_categoria_nomes_ids);
		String[] nomesCategoria = getResources().getStringArray(R.array.array_categoria_nomes);
		// ft itself is changed here, so the header icon and any later update use this code even
		// before the server confirms it.
		ft.setActividadeEmitente(codigosCategoria[actividade]);
		ft.setActividadeEmitenteDesc(nomesCategoria[actividade]);
		novaCategoria = codigosCategoria[actividade];	
	}

	/**
	 * Picks the button to preselect from ft's activity code. When that code is null or the literal
	 * "null", it borrows the code of another stored invoice from the same issuer NIF. For example,
	 * a null code with an earlier C05 invoice selects index 4.
	 */
	public void guessCategoria(View view) {
		String cat = ft.getActividadeEmitente();
		Log.d(FaturaDetailFragment.class.getName(),"actividade 1:"+ft.getActividadeEmitente());
		// The string "null" is treated like a missing value, since stored fields can hold that
		// text.
		if (ft.getActividadeEmitente() == null||"null".equals(ft.getActividadeEmitente())) {
			Factura f = FacturasDB.getInstance(getActivity()).getActivdadeFromEmitente(ft.getNifEmitente());
			// The borrowed value is used only when that invoice exists and its code is also real.
			// Otherwise cat stays null and index 0 is chosen below.
			if (f != null && f.getActividadeEmitente() != null&&!"null".equals(f.getActividadeEmitente()))  {
				cat = f.getActividadeEmitente();
				Log.d(FaturaDetailFragment.class.getName(),"actividade 2:"+cat);
			}else{
				Log.d(FaturaDetailFragment.class.getName(),"actividade 3: from db"+f);
			}
		}
		// Any code not listed, and a null code, falls back to index 0, the first category.
		if (cat != null) {
			if ("C03".equals(cat)) {
				setNovaCategoria(view, 2);					
			} else if ("C04".equals(cat)) {
				setNovaCategoria(view, 3);
			} else if ("C02".equals(cat)) {
				setNovaCategoria(view, 1);
			}else if ("C01".equals(cat)) {
				setNovaCategoria(view, 0);
			}else if ("C99".equals(cat)) {
				setNovaCategoria(view, 9);
			}else if ("C05".equals(cat)) {
				setNovaCategoria(view, 4);
			}else if ("C06".equals(cat)) {
				setNovaCategoria(view, 5);
			}else if ("C07".equals(cat)) {
				setNovaCategoria(view, 6);
			}else if ("C08".equals(cat)) {
				setNovaCategoria(view, 7);
			}else if ("C09".equals(cat)) {
				setNovaCategoria(view, 8);
			}else if ("C99".equals(cat)) {
				setNovaCategoria(view, 9);
			}else if ("C10".equals(cat)) {
				setNovaCategoria(view, 10);
			}else {
				setNovaCategoria(view, 0);
			}

		} else {
			setNovaCategoria(view, 0);
		}
	}
	/**
	 * Checks the scope button for ambito (0, 1 or 2) and stores it in ft. The log prints the value
	 * ft held before this call.
	 */
	public void setAmbitoAquisicao(View view,int ambito){
		Log.d(FaturaDetailFragment.class.getName(),"Nova ambito is :"+ft.getAmbitoAquisicao());

		((RadioButton)view.findViewById(R.id.radioButton26)).setChecked(ambito==0);		
		((RadioButton)view.findViewById(R.id.radioButton27)).setChecked(ambito==1);
		((RadioButton)view.findViewById(R.id.parcial)).setChecked(ambito==2);

		ft.setAmbitoAquisicao(ambito);
	}

	/**
	 * Works out which issuer to show, tells the activity through updateHeader, and fills the
	 * address, the map and the click handlers. onCreateView calls it, as do chooseVenue's OK and
	 * onActivityResult, so it must handle being run more than once on the same views.
	 */
	private void updateHeader() {
		// definir header
		if (ft != null && ft.getFsqareId() != null) {
			// When the invoice carries an fsqareId, the issuer record is reloaded from the
			// database on every call, replacing any earlier currentEmitente.
			Log.d("FaturaDetailFragment", "Emitente is from Parse...getFsqareId:"+ft.getFsqareId());
			currentEmitente = FacturasDB.getInstance(getActivity().getApplicationContext()).getEmitenteFromFsquareId(ft.getFsqareId(),null);
			Log.d("FaturaDetailFragment", "Emitente is from Parse...");
		}
		// currentEmitente is not reset first. When ft has no fsqareId, the object from an earlier
		// call is kept along with chooseVenue's edits, and a new one built from the invoice's name
		// and NIF is made only the first time.
		if (currentEmitente == null) {
			currentEmitente = new Emitente();
			currentEmitente.setNomeFinancas(ft.getNomeEmitente());
			currentEmitente.setNif(ft.getNifEmitente());
			Log.d("FaturaDetailFragment", "Emitente is from Fatura...");
		}		

		Log.d("FaturaDetailFragment", "currentEmitent4:"+currentEmitente);
		Log.d("FaturaDetailFragment", "name : " + currentEmitente.getNomeParse() + " address:" + currentEmitente.getAddress());
		try{
			// Before API 13 the older Display.getWidth is used. Later versions read the size into
			// a Point. Any exception leaves width unchanged.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				width = getActivity().getWindowManager().getDefaultDisplay().getWidth(); 
			}
			else
			{
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size); 
				width = size.x; 
			} 
		}catch(Exception ex){
			Log.d("FaturaDetailFragment", "Error getting width ",ex);
		}


		// The activity gets the issuer before the address views are filled, so it sees the same
		// object the fragment then displays.
		mCallbacks.updateHeader(currentEmitente);
		Log.d("FaturaDetailFragment", "Address:: " + currentEmitente.getAddress());
		//update location text
		viewHolder.findViewById(R.id.alterar).setOnClickListener( new OnClickListener() {		
			@Override
			public void onClick(View v) {	
				chooseVenue();
			}
		});

		((TextView) viewHolder.findViewById(R.id.nif)).setText(currentEmitente.getNif());
		((TextView) viewHolder.findViewById(R.id.nomecomercial)).setText(currentEmitente.getNomeParse());
		TextView morada = (TextView)viewHolder.findViewById(R.id.moradaempresa);

		// A non-empty address is shown, the "localizar" control is hidden, and an empty listener
		// replaces any chooseVenue listener left from an earlier call. With no address, the
		// placeholder text and both controls open chooseVenue.
		if (currentEmitente != null && currentEmitente.getAddress() != null && currentEmitente.getAddress().length() != 0){
			morada.setText(currentEmitente.getAddress());	
			morada.setOnClickListener( new OnClickListener() {		
				@Override
				public void onClick(View v) {	
				}
			});	
			viewHolder.findViewById(R.id.localizarempresa).setVisibility(View.GONE);
		}else{	
			viewHolder.findViewById(R.id.localizarempresa).setVisibility(View.VISIBLE);
			viewHolder.findViewById(R.id.localizarempresa).setOnClickListener( new OnClickListener() {		
				@Override
				public void onClick(View v) {	
					chooseVenue();
				}
			});
			morada.setText(getString(R.string.moradanaodefinida)+"...");
			morada.setOnClickListener( new OnClickListener() {		
				@Override
				public void onClick(View v) {	
					chooseVenue();
				}
			});
		}

		// Loads a map image whose URL is built from the issuer and the screen width, showing the
		// bundled static map until it arrives.
		Picasso.with(getActivity())
		.load(Utilities.getMapUrl(currentEmitente, width))
		.placeholder(R.drawable.staticmap)   // optional
		.into(((ImageView) viewHolder.findViewById(R.id.picturemap)));


		// Counts any non-null address as present, even an empty string, while the display check
		// above also needs a non-zero length.
		mCallbacks.onEmitenteUpdated((currentEmitente.getAddress()!=null?true:false));
	}

	/**
	 * Opens a dialog to rename the issuer and type an address. OK geocodes and stores the result.
	 * The neutral button opens VenuesActivity instead, prefilled with the NIF, the name and the
	 * typed address.
	 */
	public void chooseVenue(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.activity_venues,null); 				


		((TextView)view.findViewById(R.id.oldname)).setText(ft.getNomeEmitente());
		((TextView)view.findViewById(R.id.data)).setText(ft.getDataEmissaoDocumento());
		((TextView)view.findViewById(R.id.valor)).setText(ft.getValorTotalEmEuros()+"€");
		final EditText novoEndereco = (EditText)view.findViewById(R.id.novoEndereco);
		// The field is prefilled only when the issuer already has a non-empty address.
		if(currentEmitente.getAddress()!=null&&currentEmitente.getAddress().length()>0)
			novoEndereco.setText(currentEmitente.getAddress());
		final EditText editText = (EditText)view.findViewById(R.id.novoNome);
		builder.setTitle(getString(R.string.renomear_comercante))
		.setView(view)
		.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// A new Emitente is built each time. The NIF doubles as its fsquareid, so
				// updateFsquareIdInFatura links this NIF's faturas to the NIF itself.
				Emitente emitente = new Emitente();
				emitente.setNomeParse(editText.getText().toString());
				emitente.setNif(ft.getNifEmitente());
				emitente.setFsquareid(ft.getNifEmitente());
				// Asks for at most one match. An IOException leaves the list null, so neither
				// address nor location is set.
				Geocoder coder = new Geocoder(getActivity(), Locale.getDefault());
				List<Address> adresses = null;
				try {
					adresses = coder.getFromLocationName(novoEndereco.getText().toString(), 1);
				} catch (IOException e) {
					e.printStackTrace();
				}   
				// The typed address is kept only when geocoding found it, together with that
				// match's latitude and longitude. With no match the new Emitente has no address,
				// and the copy below clears currentEmitente's address.
				if(adresses!=null&&adresses.size()>0){
					emitente.setAddress( novoEndereco.getText().toString());
					Address location = adresses.get(0);   
					Log.d(FaturaDetailFragment.class.getName(),location.getLongitude()+" - "+location.getLatitude());
					emitente.setLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));    	
				}

				Log.d(FaturaDetailFragment.class.getName(),"Updating Emitente in fatura "+emitente.getNif()+" "+emitente.getFsquareid());
				// The issuer is saved before its id is written into the invoices, so the linked
				// record exists first.
				FacturasDB.getInstance(getActivity()).addOrUpdateEmitente(emitente);

				Log.d(FaturaDetailFragment.class.getName(),"Updating fsqareid in fatura ");
				FacturasDB.getInstance(getActivity()).updateFsquareIdInFatura(emitente.getNif(),emitente.getFsquareid());

				// currentEmitente takes the new values in place, so updateHeader shows them
				// whenever it keeps the existing object.
				currentEmitente.setAddress(emitente.getAddress());
				currentEmitente.setLocation(emitente.getLocation());
				currentEmitente.setNomeParse(editText.getText().toString());
				// Redraws the header with the edited values and reports hasAddress to the activity
				// again.
				updateHeader();

			}
		})
		.setNegativeButton( R.string.cancelar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setNeutralButton( R.string.localizar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The venue picker answers in onActivityResult (request code 1000).
				startActivityForResult(new Intent(getActivity(), VenuesActivity.class).putExtra("nif", ft.getNifEmitente())
						.putExtra("name", ft.getNomeEmitente()).putExtra("address", novoEndereco.getText().toString()), 1000);
			}
		});

		builder.create().show();	

	}

	/**
	 * Redraws the activity picture from the current code in ft. It runs after a successful update,
	 * so the icon follows a newly chosen category.
	 */
	private void setIconActividade(){
		Log.d(FaturaDetailFragment.class.getName(),"emitente: "+ft.getNifEmitente()+
				" ft.getActividadeEmitente():"+ft.getActividadeEmitente());
		// icon actividade...		
		Utilities.setFaturaPicture(ft.getNifEmitente(), ft.getCae(), ft.getActividadeEmitente(),"R",false,
				(ImageView)viewHolder.findViewById(R.id.categoria),getActivity());
	}


	/**
	 * Uses LENGTH_LONG, which is used for messages such as the divergence warning.
	 */
	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
		.show();
	}

	/**
	 * When a photo copy exists, shows it with options to keep it or replace it. Replacing, or
	 * having no copy, starts ScanFatura with the document id, the issuer NIF and the document
	 * number.
	 */
	public void showOrTakeFatura(){
		if(Utilities.copiaFaturaExists(ft)){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view = getActivity().getLayoutInflater().inflate(R.layout.showfaturadialog,null); 				

			final ImageView imagemFatura = (ImageView)view.findViewById( R.id.fatura );
			builder.setTitle( getString(R.string.factura)+" "+Html.fromHtml(ft.getNumeroDocumento()).toString());
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Leaves a 15-pixel margin on each axis. For example, a 1080x1920 display gives
			// largura 1065 and altura 1905.
			final int altura = metrics.heightPixels-15;
			final int largura = metrics.widthPixels-15;			

			// The copy's file path is derived from the issuer NIF and the document number, the
			// same pair copiaFaturaExists checks.
			File file = Utilities.getCopiaFaturaFile(ft.getNifEmitente(), ft.getNumeroDocumento());
			Log.d(FaturaListActivity.class.getName(),"File Exists:"+file);
			Log.d(FaturaListActivity.class.getName(),"File path:"+file.getAbsolutePath());
			Log.d(FaturaListActivity.class.getName(),"File path:"+Utilities.getCameraPhotoOrientation(getActivity(), file.getAbsolutePath()));
			Log.d(FaturaListActivity.class.getName(),"File this:"+this);

			// Scales the photo to fit inside the display, rotated by the angle
			// getCameraPhotoOrientation reports. skipMemoryCache makes Picasso read the file
			// again, so a photo rewritten at the same path shows its new content.
			Picasso.with(getActivity())
			.load(file)
			.placeholder(R.drawable.ic_launcher)   // optional
			.resize(largura, altura)
			.skipMemoryCache()
			.centerInside()
			.rotate(Utilities.getCameraPhotoOrientation(getActivity(), file.getAbsolutePath()))
			.into(imagemFatura);


			builder.setView(view)			
			.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.setNeutralButton( R.string.alterar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.d(ScanFatura.class.getName(),"Scanning fatura with id:"+ ft.getIdDocumento());
					Log.d(ScanFatura.class.getName(),"Comerciante:"+ ft.getNifEmitente());
					Log.d(ScanFatura.class.getName(),"Numero fatura:"+ ft.getNumeroDocumento());

					// The extra keys are constants from FaturaDetailActivity, so ScanFatura reads
					// them under the same names.
					Intent intent = new Intent(getActivity(), ScanFatura.class);
					intent.putExtra(FaturaDetailActivity.IDDOCUMENTO, ft.getIdDocumento());
					intent.putExtra(FaturaDetailActivity.CONTRIBUINTE, ft.getNifEmitente());
					intent.putExtra(FaturaDetailActivity.NUMERODOCUMENTO, ft.getNumeroDocumento());

					startActivity(intent);
				}
			});

			builder.create().show();			

		}else{
			Log.d(ScanFatura.class.getName(),"Scanning fatura with id:"+ ft.getIdDocumento());
			Log.d(ScanFatura.class.getName(),"Comerciante:"+ ft.getNifEmitente());
			Log.d(ScanFatura.class.getName(),"Numero fatura:"+ ft.getNumeroDocumento());
			Intent intent = new Intent(getActivity(), ScanFatura.class);
			intent.putExtra(FaturaDetailActivity.IDDOCUMENTO, ft.getIdDocumento());
			intent.putExtra(FaturaDetailActivity.CONTRIBUINTE, ft.getNifEmitente());
			intent.putExtra(FaturaDetailActivity.NUMERODOCUMENTO, ft.getNumeroDocumento());

			startActivity(intent);
		}
	}
	

	/**
	 * Runs the divergence lookup for ft in the background. The dialog it may show comes from that
	 * task's onPostExecute.
	 */
	public void showDivergenciaDialog(){			
		new GetInformacaoDivergencia().execute(ft);
	}	
	
	/**
	 * Starts UpdateBenficioService to refresh benefit states. It runs after a successful update
	 * and after a duplicate has been resolved.
	 */
	public void triggerUpdateBeneficio(){
		//atualizar pendentes
		Intent intent = new Intent(getActivity(), UpdateBenficioService.class);		
		getActivity().startService(intent);
	}
	
	/**
	 * Asks the user for free-text details. OK opens an email chooser whose body holds those
	 * details followed by the server information passed in.
	 */
	private void showAskErrorInfo(final String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.erro);
		builder.setMessage(R.string.detalheserro);
		// Set up the input
		final EditText input = new EditText(getActivity());		
		input.setLines(5);
		builder.setView(input);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String details = input.getText().toString();
				startActivity(Intent.createChooser(
						Utilities.getEmailIntent(getActivity(),
								details + "\n\nError no servidor:\n"+info,"sem detalhes"),
								getString(R.string.sugestoes)));
			}
		});
		builder.setNegativeButton(R.string.cancelar,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}	

	/**
	 * Deletes f on the server and then locally. A possible duplicate first shows both invoices
	 * side by side, looked up by issuer NIF, emission date and total. Delete runs
	 * CorrigirFacturaDuplicadaTask, Ignore marks it status 2, and other invoices get a plain
	 * yes/no confirmation.
	 */
	public void apagarFatura(final Factura f){
		//apagar localmente e remotamente
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(f.isDuplicadapossivel()){
			final Factura outrafatura = FacturasDB.getInstance(getActivity()).getFacturaFromEmitente(f.getNifEmitente(), f.getDataEmissaoDocumento(), f.getValorTotal());
			View view = getActivity().getLayoutInflater().inflate(R.layout.showfaturasduplicadas,null);

			((TextView) view.findViewById(R.id.nome)).setText(Html.fromHtml(outrafatura.getNomeEmitente()));
			((TextView) view.findViewById(R.id.data)).setText(Html.fromHtml(outrafatura.getDataEmissaoDocumento()));
			((TextView) view.findViewById(R.id.valor)).setText(outrafatura.getValorTotalEmEuros()+" €");
			((TextView) view.findViewById(R.id.numeroDocumentoemitente)).setText(Html.fromHtml(outrafatura.getNumeroDocumento()));
			((TextView) view.findViewById(R.id.numeroDocumentoadquirente)).setText(Html.fromHtml(f.getNumeroDocumento()));  
			((TextView) view.findViewById(R.id.tipofaturaadquirente)).setText(f.getTipoDocumentoDesc());
			((TextView) view.findViewById(R.id.tipofaturaemitente)).setText(outrafatura.getTipoDocumentoDesc());
			((TextView) view.findViewById(R.id.codigocontroloadquirente)).setText(f.getHashDocumento());
			((TextView) view.findViewById(R.id.codigocontroloemitente)).setText(outrafatura.getHashDocumento());

			// A green camera icon marks each side that already has a photo copy, so the user can
			// see which photo the duplicate fix will move.
			if(Utilities.copiaFaturaExists(outrafatura))
				((ImageView)view.findViewById(R.id.haspictureemitente)).setImageResource(R.drawable.ic_action_camera_green);						
			if(Utilities.copiaFaturaExists(f))
				((ImageView)view.findViewById(R.id.haspictureadquirente)).setImageResource(R.drawable.ic_action_camera_green);
			builder.setTitle(R.string.faturaduplicada);
			builder.setView(view)			
			.setPositiveButton( R.string.action_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//copiar a foto para a fatura do emitente e apagar a fatura do adquirente
					new CorrigirFacturaDuplicadaTask().execute(f,outrafatura);
				}
			}).setNeutralButton(R.string.ignorar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Status 2 is written only to the local database, and the delete button is
					// hidden in this view only.
					FacturasDB.getInstance(getActivity()).setDuplicadaStatus(f.getIdDocumento(), 2);
					viewHolder.findViewById(R.id.apagaractividadelayout).setVisibility(View.GONE);
				}
			})
			.setNegativeButton( R.string.cancelar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.create();	
			builder.show();
		}else{
			builder.setMessage(R.string.desejaapagarfatura)
			.setTitle(R.string.warning)
			.setPositiveButton(R.string.sim,
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					// The task deletes on the server first and removes the local row only after a
					// successful answer.
					new ApagarFacturaTask().execute(f);
				}
			}
					)
					.setNegativeButton( R.string.nao, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			builder.show();
		}		
	}

	/**
	 * Starts UpateFacturaTask with ft. The path it takes depends on facturaUpdated when
	 * doInBackground runs.
	 */
	public void actualizarFatura(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		Log.d("FaturaDetailFragment", "Updating only categoria:"+ ft.getIdDocumento() + " - "+ ft.getActividadeEmitente()+" - "+ft.getAmbitoAquisicao());
		new UpateFacturaTask().execute(ft);
	}

	/**
	 * Handles the answer from VenuesActivity started by chooseVenue. Only request 1000 with
	 * RESULT_OK is handled, and ft's fsqareId is replaced only when the result carries a
	 * "fsquareid" extra.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(FaturaDetailFragment.class.getName(), "Refresh  onActivityResult resultcode:"+resultCode+" requestcode:"+requestCode);	
		if (requestCode == 1000
				&& resultCode == Activity.RESULT_OK) {	
			Log.d(FaturaDetailFragment.class.getName(), "Refresh  emitente1");
			if( ft != null && data != null && data.getStringExtra("fsquareid") != null )
			{
				// The new id is set on the in-memory ft only. updateHeader then reloads the issuer
				// by this id.
				ft.setFsqareId(data.getStringExtra("fsquareid"));
			}
			Log.d(FaturaDetailFragment.class.getName(), "new fsqare key1:"+ft.getFsqareId());
			// This lookup only feeds the log line below. updateHeader repeats it to get the issuer
			// it shows.
			Emitente emitent = FacturasDB.getInstance(getActivity().getApplicationContext()).getEmitenteFromFsquareId(ft.getFsqareId(),null);
			Log.d(FaturaDetailFragment.class.getName(), "new fsqare keyemit144:"+(emitent != null ? emitent.getNomeParse() : null));

			updateHeader();
			Log.d(FaturaDetailFragment.class.getName(), "new fsqare key:updated header1");
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Fetches the invoice lines and divergence details from the server. When the answer names a
	 * total or base divergence, it shows the buyer and issuer values side by side and lets the
	 * user replace ft's lines with the issuer's figures.
	 */
	private class GetInformacaoDivergencia extends AsyncTask<Factura, Void, Resposta> {
		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(getActivity(),
					getString(R.string.averidicardivergencia),
					getString(R.string.aguarde), true);
		}

		@Override
		protected Resposta doInBackground(Factura... params) {
			// A default answer, so an exception in the call still returns a non-null Resposta to
			// onPostExecute.
			Resposta resposta = new Resposta("get informação divergente");
			try {
				Factura f = params[0];
				Log.d("FaturaDetailFragment", "GetInformacaoDivergencia factura:" + f.getIdDocumento());
				// The task is started with ft, so f and ft are the same invoice here. f supplies
				// the account NIF and ft the document id.
				resposta = EFacturaFactory.getInstance(getActivity(), f.getNifAdquirente())
						.getLinhasFactura(ft.getIdDocumento());
				Log.d("FaturaDetailFragment", "RESP:" + resposta.getErrorsList());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resposta;
		}

		@Override
		protected void onPostExecute(Resposta result) {
			if (progress != null) {
				progress.dismiss();
			}
			// Only these four error keys open the dialog. Any other answer, including one with no
			// error list, shows the "divergenteirparasite" toast.
			if (result.getErrorsList() != null && (result.getErrorsList().contains("totalAdquirenteDivergente")
					|| result.getErrorsList().contains("totalEmitenteDivergente")
					|| result.getErrorsList().contains("baseAdquirenteDivergente")
					|| result.getErrorsList().contains("baseEmitenteDivergente"))) {
				String taxa;
				String total;
				String base;
				String iva;
				try {
					Log.d("FaturaDetailFragment", "linhasfactura consumidor:" + result.getJsonLinhasFactura());
					// Removes every square bracket, so a single-line array like [{"taxaIva":...}]
					// parses as one JSONObject. Any failure in this block sets all four values to
					// "-1".
					String linhas = result.getJsonLinhasFactura().replaceAll("\\[|\\]", "");
					Log.d("FaturaDetailFragment", "linhasfactura:" + linhas);
					Log.d("FaturaDetailFragment", "taxaiva:" + new JSONObject(linhas).getString("taxaIva"));
					// a taxa vem do servidor multiplicada por 10000
					taxa = String.valueOf(Float.valueOf(new JSONObject(linhas).getString("taxaIva")).floatValue() / 10000.0F);
					Log.d("FaturaDetailFragment", "taxaIva:" + taxa);
					Log.d("FaturaDetailFragment", "valortotal mapa:" + result.getMapaDivergencia().get("totalEmitenteDivergente"));
					Log.d("FaturaDetailFragment", "valorbt mapa:" + result.getMapaDivergencia().get("baseEmitenteDivergente"));
					Log.d("FaturaDetailFragment", "valoriva mapa:" + result.getMapaDivergencia().get("ivaEmitenteDivergente"));
					String totalMapa = result.getMapaDivergencia().get("totalEmitenteDivergente");
					// Strips the euro sign and swaps the decimal comma. For example, "12,30 €"
					// becomes "12.30", and a missing entry becomes "-1".
					total = totalMapa != null ? totalMapa.replace("€", "").replace(",", ".").trim() : "-1";
					String baseMapa = result.getMapaDivergencia().get("baseEmitenteDivergente");
					base = baseMapa != null ? baseMapa.replace("€", "").replace(",", ".").trim() : "-1";
					String ivaMapa = result.getMapaDivergencia().get("ivaEmitenteDivergente");
					iva = ivaMapa != null ? ivaMapa.replace("€", "").replace(",", ".").trim() : "-1";
				} catch (Exception e) {
					e.printStackTrace();
					taxa = "-1";
					total = "-1";
					base = "-1";
					iva = "-1";
				}
				// Copied into final locals because the Yes listener below is an anonymous class
				// that reads them.
				final String taxaIva = taxa;
				final String valorTotal = total;
				final String valorIva = iva;
				final String valorBaseTributavel = base;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View view = getActivity().getLayoutInflater().inflate(R.layout.divergenciadialog, null);
				builder.setTitle("Fatura divergente");

				TextView dataAdquirente = (TextView) view.findViewById(R.id.dataadquirente);
				dataAdquirente.setText(result.getMapaDivergencia().get("dataEmissaoAdquirenteDivergente"));
				TextView dataEmitente = (TextView) view.findViewById(R.id.dataemitente);
				dataEmitente.setText(result.getMapaDivergencia().get("dataEmissaoEmitenteDivergente"));
				// A pair turns red only when the buyer value exists and differs from the issuer
				// value. The same check is repeated for hash, total, VAT and base.
				if (result.getMapaDivergencia().get("dataEmissaoAdquirenteDivergente") != null
						&& !result.getMapaDivergencia().get("dataEmissaoAdquirenteDivergente")
						.equals(result.getMapaDivergencia().get("dataEmissaoEmitenteDivergente"))) {
					dataAdquirente.setTextColor(Color.RED);
					dataEmitente.setTextColor(Color.RED);
				}

				TextView hashAdquirente = (TextView) view.findViewById(R.id.hashadquirente);
				hashAdquirente.setText(result.getMapaDivergencia().get("hashAdquirenteDivergente"));
				TextView hashEmitente = (TextView) view.findViewById(R.id.hashemitente);
				hashEmitente.setText(result.getMapaDivergencia().get("hashEmitenteDivergente"));
				if (result.getMapaDivergencia().get("hashAdquirenteDivergente") != null
						&& !result.getMapaDivergencia().get("hashAdquirenteDivergente")
						.equals(result.getMapaDivergencia().get("hashEmitenteDivergente"))) {
					hashAdquirente.setTextColor(Color.RED);
					hashEmitente.setTextColor(Color.RED);
				}

				TextView totalAdquirente = (TextView) view.findViewById(R.id.totaladquirente);
				totalAdquirente.setText(result.getMapaDivergencia().get("totalAdquirenteDivergente"));
				TextView totalEmitente = (TextView) view.findViewById(R.id.totalemitente);
				totalEmitente.setText(result.getMapaDivergencia().get("totalEmitenteDivergente"));
				if (result.getMapaDivergencia().get("totalAdquirenteDivergente") != null
						&& !result.getMapaDivergencia().get("totalAdquirenteDivergente")
						.equals(result.getMapaDivergencia().get("totalEmitenteDivergente"))) {
					totalAdquirente.setTextColor(Color.RED);
					totalEmitente.setTextColor(Color.RED);
				}

				TextView ivaAdquirente = (TextView) view.findViewById(R.id.ivaadquirente);
				ivaAdquirente.setText(result.getMapaDivergencia().get("ivaAdquirenteDivergente"));
				TextView ivaEmitente = (TextView) view.findViewById(R.id.ivaemitente);
				ivaEmitente.setText(result.getMapaDivergencia().get("ivaEmitenteDivergente"));
				if (result.getMapaDivergencia().get("ivaAdquirenteDivergente") != null
						&& !result.getMapaDivergencia().get("ivaAdquirenteDivergente")
						.equals(result.getMapaDivergencia().get("ivaEmitenteDivergente"))) {
					ivaAdquirente.setTextColor(Color.RED);
					ivaEmitente.setTextColor(Color.RED);
				}

				TextView baseAdquirente = (TextView) view.findViewById(R.id.baseadquirente);
				baseAdquirente.setText(result.getMapaDivergencia().get("baseAdquirenteDivergente"));
				TextView baseEmitente = (TextView) view.findViewById(R.id.baseemitente);
				baseEmitente.setText(result.getMapaDivergencia().get("baseEmitenteDivergente"));
				if (result.getMapaDivergencia().get("baseAdquirenteDivergente") != null
						&& !result.getMapaDivergencia().get("baseAdquirenteDivergente")
						.equals(result.getMapaDivergencia().get("baseEmitenteDivergente"))) {
					baseAdquirente.setTextColor(Color.RED);
					baseEmitente.setTextColor(Color.RED);
				}

				// Yes replaces every line of ft with one line carrying the issuer-side total,
				// rate, base and VAT. UpateFacturaTask then resends the whole of ft.
				builder.setPositiveButton(getString(R.string.sim),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The old lines are discarded before the single issuer-side line is added,
						// so ft ends up with exactly one line.
						ft.setLinhasFactura(new ArrayList<LinhaFactura>());
						LinhaFactura linha = new LinhaFactura();
						linha.setValoresLinha(valorTotal, taxaIva, valorBaseTributavel, valorIva);
						ft.addLinhaFactura(linha);
						try {
							Log.d("FaturaDetailFragment", "linhajson:" + ft.getLinhasFacturaAsJson());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Makes UpateFacturaTask send the whole invoice through adicionarFactura
						// instead of the category-only call.
						facturaUpdated = false;
						new UpateFacturaTask().execute(ft);
					}
				}).setNegativeButton(getString(R.string.nao),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.setView(view);
				builder.show();
			} else {
				showToast(getString(R.string.divergenteirparasite));
			}
		}
	}

	/**
	 * Deletes the invoice on the server and, after a successful answer, from the local database.
	 * It then reports the outcome in a dialog that cannot be dismissed by tapping outside.
	 */
	private class ApagarFacturaTask extends AsyncTask<Factura, Void, Resposta> {
		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(getActivity(),
					getString(R.string.aapagar),
					getString(R.string.aguarde), true);
		}

		@Override
		protected void onPostExecute(final Resposta result) {
			// The local row is removed by the id the server returned, not by the id of the invoice
			// sent.
			if (result != null && result.isSuccess()) {
				Log.d("FaturaDetailFragment", "deleting from db :"+result.getIdDocumento());

				//remover da base de dados
				FacturasDB.getInstance(getActivity()).deleteFactura(
						result.getIdDocumento());

				Log.d("FaturaDetailFragment", "Delete from db DONE!");

				if (progress != null) {
					progress.dismiss();
				}
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(getString(R.string.sucessapagarfatura))
				.setTitle(R.string.factura)
				.setCancelable(false);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The activity is told about the deletion only when the user confirms, so
						// it closes or refreshes after the message has been read.
						mCallbacks.onFaturaApagada();
						
					}
				});
				builder.create().show();

			} else {
				if (progress != null) {
					progress.dismiss();
				}
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				String msg = getString(R.string.errorapagarfatura);
				// A server message replaces the generic text. The button for sending an error
				// report appears only when no server message is available.
				if (result != null && result.getErrorsList().size() > 0) {
					Log.d(FaturaDetailFragment.class.getName()," Error:"+result.getErrorsList().get(0));

					msg = result.getErrorsList().get(0);
				}else{
					builder.setNeutralButton(getString(R.string.enviarerro),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sends the raw JSON status, or "resposta invalida" when no answer
							// came back.
							showAskErrorInfo(result!=null?result.getJsonStatusMessage():"resposta invalida");
						}
					});
				}
				builder.setMessage(msg)
				.setTitle(R.string.factura)
				.setCancelable(false);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});

				builder.create().show();
			}
		}

		@Override
		protected Resposta doInBackground(Factura... params) {
			// Stays null when the call throws, which takes onPostExecute into the error branch.
			Resposta resposta = null;
			try {
				Factura f = params[0];
				Log.d("FaturaDetailFragment", "deleting from server :"+f.getIdDocumento());

				resposta = EFacturaFactory.getInstance(
						getActivity(), f.getNifAdquirente())
						.apagarFactura(f);
				Log.d("FaturaDetailFragment", "Resposta apagar : "+resposta.isSuccess());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return resposta;
		}
	}

	/**
	 * Resolves a duplicate: it copies the buyer-side photo to the issuer-side invoice's file path,
	 * deletes the buyer-side invoice on the server and locally, and then starts photo sync and a
	 * benefit refresh.
	 */
	private class CorrigirFacturaDuplicadaTask extends AsyncTask<Factura, Void, Resposta> {
		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(getActivity(),
					getString(R.string.aapagar),
					getString(R.string.aguarde), true);
		}

		@Override
		protected void onPostExecute(final Resposta result) {
			// Dismissed here up front. The later dismiss calls in both branches act on the same
			// dialog again.
			if (progress != null) {
				progress.dismiss();
			}

			if (result != null && result.isSuccess()) {
				Log.d("FaturaDetailFragment", "deleting from db :"+result.getIdDocumento());

				//remover da base de dados
				FacturasDB.getInstance(getActivity()).deleteFactura(
						result.getIdDocumento());

				Log.d("FaturaDetailFragment", "Delete from db DONE!");

				if (progress != null) {
					progress.dismiss();
				}
				// sincronizar copias
				Intent intent = new Intent(getActivity(), SyncCopiasService.class);
				getActivity().startService(intent);
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(getString(R.string.sucessapagarfatura))
				.setTitle(R.string.factura)
				.setCancelable(false);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The activity is notified and the benefit refresh starts only when the
						// user confirms the success message.
						mCallbacks.onFaturaApagada();
						triggerUpdateBeneficio();
					}
				});
				builder.create().show();

			} else {
				if (progress != null) {
					progress.dismiss();
				}
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				String msg = getString(R.string.errorapagarfatura);
				if (result != null && result.getErrorsList().size() > 0) {
					Log.d(FaturaDetailFragment.class.getName()," Error:"+result.getErrorsList().get(0));
					msg = result.getErrorsList().get(0);
				}else{
					builder.setNeutralButton(getString(R.string.enviarerro),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showAskErrorInfo(result!=null?result.getJsonStatusMessage():"resposta invalida");
						}
					});
				}
				builder.setMessage(msg)
				.setTitle(R.string.factura)
				.setCancelable(false);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});

				builder.create().show();
			}
		}

		@Override
		protected Resposta doInBackground(Factura... params) {
			Factura fAdquirente,fEmitente;			
			// The order is fixed by apagarFatura: the first argument is the invoice being viewed,
			// the second the matching issuer-side invoice.
			fAdquirente = params[0];
			fEmitente = params[1];
			Log.d(FaturaDetailFragment.class.getName(), "Faturas exists on disk:"+Utilities.copiaFaturaExists(ft));
			try{
				Log.d(FaturaDetailFragment.class.getName(), "Renaming factura on disk ");
				
				// The photo is copied only when the efatura folder on external storage exists and
				// the buyer-side file exists. Otherwise the server delete goes ahead with no copy.
				File folder = new File( Environment.getExternalStorageDirectory() + "/efatura/");
				// Built from ft, which is the same object as fAdquirente, since apagarFatura is
				// called with ft.
				File facturaAdquirenteFile =  Utilities.getCopiaFaturaFile(ft.getNifEmitente(), ft.getNumeroDocumento());
				File facturaEmitenteFile = Utilities.getCopiaFaturaFile(fEmitente.getNifEmitente(), fEmitente.getNumeroDocumento());
				Log.d(FaturaDetailFragment.class.getName(),"facturaAdquirenteFile exists: "+facturaAdquirenteFile.exists());

				Log.d(FaturaDetailFragment.class.getName(),folder.getPath() + " dir exists: " + folder.exists());
				if (folder.exists()) {
					Log.d("FaturaDetailFragment","Dir das faturas existe");
					Log.d(FaturaDetailFragment.class.getName(),facturaAdquirenteFile.getPath() + "  file exists: " + facturaAdquirenteFile.exists());
					if (facturaAdquirenteFile.exists()){
						Log.d("FaturaDetailFragment","Fatura do adquirente existe");
						Log.d(FaturaDetailFragment.class.getName(),"renaming " +facturaAdquirenteFile.getName() + " to "+ facturaEmitenteFile.getName());
						// Copies rather than moves, so the buyer-side file stays on disk. The
						// length check below then guards against a partial copy.
						Utilities.copy(facturaAdquirenteFile, facturaEmitenteFile);
						Log.d(FaturaDetailFragment.class.getName(),
								"size ofter renaming  " + facturaAdquirenteFile.length() + " to "
										+ facturaEmitenteFile.length());
						// copia incompleta: nao apagar
						if (facturaAdquirenteFile.length() != facturaEmitenteFile.length()) {
							// A failed Resposta with no server delete leads onPostExecute to its
							// error dialog.
							Resposta r = new Resposta("Renomear fatura");
							r.setSuccess(false);
							return r;
						}
					}
				}

				//Apagar
				Log.d("FaturaDetailFragment", "deleting from server factura do client :"+fAdquirente.getIdDocumento());

				Resposta resposta = EFacturaFactory.getInstance(
						getActivity(), fAdquirente.getNifAdquirente())
						.apagarFactura(fAdquirente);
				Log.d("FaturaDetailFragment", "Resposta apagar : "+resposta.isSuccess());				
				return resposta;

			}catch (Exception ex) {
				Log.e(FaturaDetailFragment.class.getName(),"Error renaming factura  on disk",ex);
				// Any exception, from file handling or from the server call, returns null, so
				// onPostExecute shows the generic error with the send-report option.
				return null;
			}
		}
	}

	/**
	 * Sends a corrected invoice to the server. Afterwards it reloads the server's copy into the
	 * local database, then updates the screen or shows an error whose text depends on known server
	 * messages.
	 */
	private class UpateFacturaTask extends
	AsyncTask<Factura, Void, Resposta> {

		@Override
		protected void onPostExecute(final Resposta result) {
			if (progress != null) {
				progress.dismiss();
			}

			// Cleared for three known server messages, since those get a specific explanation and
			// offer no error report.
			boolean podeEnviarErro = true;
			if (result != null && result.isSuccess()) {
				Log.d("FaturaDetailFragment",
						"Resposta:" + result.isSuccess());

				// The pending-category area is hidden, because the invoice is no longer waiting
				// for a category.
				viewHolder.findViewById(R.id.alteraractividadelayout).setVisibility(View.GONE);
				setIconActividade();
				Intent data = new Intent();
				data.putExtra("iddocumentoactualizado",
						result.getIdDocumento());
				// Cleared so a later dialog does not resend an old choice.
				novaCategoria = null;
				Toast toast = Toast.makeText(
						getActivity(),
						getActivity().getString(
								R.string.facturaatualizadacomsucesso),
								Toast.LENGTH_LONG);
				toast.show();
				// The activity is notified before the benefit refresh service is started.
				mCallbacks.onFaturaCorrigida();
				triggerUpdateBeneficio();
			} else {

				String msg = getString(R.string.erroactualizarfacturadivergente);
				Log.d("FaturaDetailFragment", "Error mesage:"+msg);				
				// The first server error replaces the generic divergence text.
				if(result.getErrorsList()!=null&&!result.getErrorsList().isEmpty()){
					msg = result.getErrorsList().get(0);
				}
				// The server message is kept and a note is appended saying that invoices from this
				// year cannot be corrected yet.
				if (msg!=null&&msg.contains("Funcionalidade temporariamente indisponivel")){
					msg += " Ainda não é possível corrigir faturas deste ano.";
					podeEnviarErro=false;
				}
				// The server text is replaced with a message saying the chosen activity is not
				// valid for this issuer.
				if (msg!=null&&msg.contains("emitente não tem CAE")){
					msg = "A atividade selecionada não é válida para este comerciante";
					podeEnviarErro=false;
				}
				if (msg!=null&&msg.contains("âmbito de outro setor")){
					podeEnviarErro=false;
				}
				
				Log.d("FaturaDetailFragment", "Error mesage:"+msg);
				final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
				builder.setMessage( msg )
				.setTitle(R.string.erro)				
				.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				if (podeEnviarErro)
					builder.setNeutralButton(getString(R.string.enviarerro),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The report combines the error list, the log message and the JSON
							// status, or "NO RESPONSE FROM SERVER" when there is no answer.
							showAskErrorInfo(result!=null?(result.getErrorsList()
									+ " - " + result.getMessageToLog() + " - "
									+ result.getJsonStatusMessage()+"\n\n"
									 ): "NO RESPONSE FROM SERVER");
						}
					});
				builder.create().show();	

			}

		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(getActivity(),
					getString(R.string.aactualizar),
					getString(R.string.aguarde), true);
		}

		@Override
		protected Resposta doInBackground(Factura... params) {
			// A default answer, so exceptions below still return a non-null Resposta.
			Resposta resposta =new Resposta("update fatura task");

			try {
				Factura f = params[0];
				// Read on the background thread. The dialogs that set it finish before the task is
				// started.
				if (facturaUpdated) {
					Log.d("FaturaDetailFragment",
							"Updating only categoria:"
									+ f.getNifAdquirente()
									+ " "
									+ f.getIdDocumento()
									+ " - "
									+ f.getActividadeEmitente()
									+ " - "
									+ f.getAmbitoAquisicao());
					// Sends only the document id, ft's activity code and ft's scope. The invoice's
					// lines are not sent on this path.
					resposta = EFacturaFactory
							.getInstance(getActivity(),
									f.getNifAdquirente())
									.resolverPendencia(f.getIdDocumento(),
											f.getActividadeEmitente(), ft.getAmbitoAquisicao());
				} else {

					Log.d("FaturaDetailFragment", "Updating factura:"
							+ f.getIdDocumento());

					Log.d("FaturaDetailFragment", "linhas desta factura fr:" + ft.getLinhasFacturaAsJson());

					// Lines are fetched from the server only when ft has none locally, and the
					// server's JSON is converted by setLinhasFacturaFromWrongJsonServer.
					if (ft.getLinhasFacturaAsJson() == null) {
						//get linhas from the server
						Log.d("FaturaDetailFragment","Loading linhas from server");

						resposta = EFacturaFactory.getInstance(
								getActivity(), f.getNifAdquirente())
								.getLinhasFactura(ft.getIdDocumento());
						Log.d("FaturaDetailFragment","Loading linhas from server:" + resposta.getJsonLinhasFactura());

						f.setLinhasFacturaFromWrongJsonServer(resposta.getJsonLinhasFactura());
					}else Log.d("FaturaDetailFragment","Loading linhas from local");

					// With still no lines, the task returns the lines response as it stands and
					// sends nothing.
					if (f.getLinhasFacturaAsJson() == null)
						return resposta;

					Log.d("FaturaDetailFragment","linhas desta factura:" + f.getLinhasFacturaAsJson());
					Log.d("FaturaDetailFragment","updating...");
					resposta = EFacturaFactory.getInstance(getActivity(), f.getNifAdquirente()).adicionarFactura(f);
				}

				if (resposta != null)
					resposta.setJsonLinhasFactura(resposta.getJsonLinhasFactura());

				// After a success with an id, the invoice is fetched again by id, emission date
				// and issuer NIF and stored locally, so the database reflects the server's new
				// state.
				if( resposta != null &&  resposta.isSuccess() && resposta.getIdDocumento() != null )
				{
					Factura fatual = EFacturaFactory.getInstance(
							getActivity(), f.getNifAdquirente())
							.getFactura( f.getIdDocumento(), f.getDataEmissaoDocumento(), f.getNifEmitente());
					if(fatual!=null){
						Log.d("FaturaDetailFragment","Factura encontrada no servidor, update na db,sector:"+fatual.getActividadeEmitente()+" estado:"+fatual.getEstadoBeneficio());
						FacturasDB.getInstance(getActivity()).addOrUpdateFactura(fatual, false);
					}else{
						Log.d("FaturaDetailFragment","Factura não encontrada no servidor, n sei o que se passa :|");
					}
				}
			} catch (Exception e) {
				// Exceptions are only printed, and whatever resposta held at that point is
				// returned.
				e.printStackTrace();
			}

			return resposta;
		}

	}

}
