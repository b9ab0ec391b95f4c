/*
 * Shows the invoice list for a chosen year and state filter, and in two-pane layouts shows the
 * selected invoice's details beside it. onCreate settles the year from the launching intent or
 * from the value saved earlier, stores it in SharedPreferences and builds the year choices.
 * onResume and each filter or year change then reload FaturaListFragment from that stored year and
 * the current estado. Callbacks from the detail fragment set flags or faturaActual and invalidate
 * the options menu, and onCreateOptionsMenu rebuilds the menu from them. onOptionsItemSelected
 * sends each menu id to a dialog or to a method on the detail fragment.
 */
package com.veltevex.efatura;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * An activity representing a list of Faturas. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link FaturaDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link FaturaListFragment} and the item details (if present) is a
 * {@link FaturaDetailFragment}.
 * <p>
 * This activity also implements the required {@link FaturaListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class FaturaListActivity extends AppCompatActivity implements ActionBar.OnNavigationListener,FaturaDetailFragment.FaturaChangedCallback, FaturaListFragment.Callbacks {

	/**
	 * Set by onFaturaDivergente. In two-pane mode it makes the menu offer the
	 * divergence-correction item, id 6.
	 */
	boolean divergente=false;
    /**
     * Labels for the year dialog. Index 0 holds the localized "todas" label, which fails integer
     * parsing and so selects year 0, meaning all years. It is followed by each year from 2013 to
     * the current year.
     */
    private List<String> itemList = new ArrayList<String>();

    private boolean loading=false;
    /**
     * Set by onChangeNeedsUpdateOnServer. In two-pane mode it adds the save item, id 4, which
     * calls actualizarFatura on the detail fragment.
     */
    private boolean facturaUpdated=false;
    /**
     * Invoice last opened in the detail pane. It picks the photo item's icon, decides whether
     * delete is offered and is passed to apagarFatura. It is null until onItemOpened runs.
     */
    private Factura faturaActual=null;

    /**
     * State filter id sent to updateList and pesquisaFatura. Null unless the intent carried a
     * non-empty "estado" or the user picked one in the state dialog.
     */
    private String estado=null;

    /**
     * Display name of the chosen state, taken from the same index as estado in the parallel
     * resource array.
     */
    private String estadoNome=null;

    /**
     * Radio button checked when the state dialog opens, updated to the last choice.
     */
    private int filterIndexSelected=0;


	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;

	
	/**
	 * Set by onEmitenteUpdated. In two-pane mode it adds the merchant-change item, id 7.
	 */
	boolean showEditEmitente=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Year resolution below: an "ano" extra wins and may arrive as an Integer or as a String.
		// Without it the saved year is reused, and 0 stands for all years.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fatura_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.iconbar);

        // An empty "estado" extra is ignored, so estado stays null and the list is not filtered by
        // state.
        if(getIntent() != null && getIntent().getStringExtra("estado")!=null && !"".equals(getIntent().getStringExtra("estado"))){
            estado = getIntent().getStringExtra("estado");
        }

		 Calendar cal = new GregorianCalendar();
		 cal.setTime(new Date(System.currentTimeMillis()));
		 int currentYear=0;
		 
		 if(getIntent() != null && getIntent().hasExtra("ano")){
			 try{
			  // A String extra makes this cast throw, so the fallback parses the text. If that
			  // also fails, the year becomes 0.
			  currentYear = (Integer) getIntent().getExtras().get("ano");			 
			 }catch(Exception intEx){
				 try {
					 currentYear= Integer.valueOf(getIntent().getStringExtra("ano"));
				} catch (Exception e) {
					intEx.printStackTrace();
					currentYear=0;
				}
			 }
		 }else{
			 // Only a positive saved year is kept, so a missing or non-positive value falls back
			 // to 0 (all years).
			 if(getSelectedYear(this)>0){
				 currentYear=getSelectedYear(this);
			 }else{
					currentYear=0; 
			 }
		 }
		
		 
		 // The year is written back so onResume, search and the menu subtitle all read the same
		 // value later through getSelectedYear.
		 saveSelectedYear(this, currentYear);
		 itemList.add(getString(R.string.todas));
		 // The bound is the current year plus one, so the current year is included. With a current
		 // year of 2025 this gives 2013 through 2025 at indexes 1 to 13.
		 for(int i=2013; i<(cal.get(Calendar.YEAR)+1);i++){
			 itemList.add(String.valueOf(i));
		 }
		 
		 
		
		Log.d(FaturaListActivity.class.getName(),"currentYear:"+currentYear);
		
		String itemId=null;
		
		// A document id in the extras makes the two-pane list preselect that invoice instead of
		// the first row.
		if(getIntent()!=null && getIntent().getExtras() != null && 
				getIntent().getExtras().containsKey(FaturaDetailActivity.IDDOCUMENTO)){
			 Log.d(FaturaListActivity.class.getName(),"2 pane on create:"+getIntent().getExtras().getString(FaturaDetailActivity.IDDOCUMENTO));
			 itemId=getIntent().getExtras().getString(FaturaDetailActivity.IDDOCUMENTO);
		}

		// Only in two-pane mode are list rows made to stay activated and to show check items.
		if (findViewById( R.id.fatura_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;
			((FaturaListFragment) getSupportFragmentManager().findFragmentById(
					R.id.fatura_list)).setActivateOnItemClick(true);
			((FaturaListFragment) getSupportFragmentManager().findFragmentById(
					R.id.fatura_list)).setShowCheckItems(true);			
			
			
			 if(itemId==null){
				 ((FaturaListFragment) getSupportFragmentManager().findFragmentById(
							R.id.fatura_list)).setItemByIndex(0);	 
				 Log.d(FaturaListActivity.class.getName(),"Id is null");
			 }else{
				 Log.d(FaturaListActivity.class.getName(),"Id is not null");
				 ((FaturaListFragment) getSupportFragmentManager().findFragmentById(
							R.id.fatura_list)).selectItemBasedOnId(itemId);
			 }		
		}
		Log.d(FaturaListActivity.class.getName(),"2 pane on create:"+mTwoPane);
		Log.d(FaturaListActivity.class.getName(),"2 pane on create:"+itemId);
		
	
		Log.d(FaturaListActivity.class.getName(),"endoncreate:");
	}
	
	@Override
	public void onResume(){
		// Runs on every return to the activity, for example after a single-pane detail activity
		// closes, so edits and deletions show up in the list.
		super.onResume();
		
		
		Log.d(FaturaListFragment.class.getName(), "onresume");
		
		Log.d(FaturaListActivity.class.getName(),"updating list on not 2 pane");
		((FaturaListFragment) getSupportFragmentManager().findFragmentById(
				R.id.fatura_list)).updateList(getSelectedYear(this),"onresumelist",this.estado,this.estadoNome);
		
	}	

	/**
	 * Method that is called when a list item is selected.
	 */
	@Override
	public void onItemSelected(String id,String emitente,String numeroFactura) {
		Log.d(FaturaListActivity.class.getName(),"onItemSelected idfatura:"+id+" Emitente:"+emitente+" numeroFatura:"+numeroFactura+" two pane:"+mTwoPane);
		
		// Each selection builds a new detail fragment. In both modes the id travels under the
		// "item_id" key.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("item_id", id);
			
			
			FaturaDetailFragment fragment = new FaturaDetailFragment();
			fragment.setArguments(arguments);					
			
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fatura_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, FaturaDetailActivity.class);
			detailIntent.putExtra("item_id", id);
			
			startActivity(detailIntent);
		}
	}
	
	
	/**
	 * Método que é chamado quando a lista é actualizada para efeitos 
	 * de selecção do primeiro ite em two pane 
	 */
	@Override
	public void onListUpdated() {
		// In two-pane mode the first row is selected after every reload, so the detail pane always
		// shows an invoice from the current result.
		Log.d(FaturaListActivity.class.getName(),"onListUpdated :"+mTwoPane);
		if(mTwoPane){
			 ((FaturaListFragment) getSupportFragmentManager().findFragmentById(
						R.id.fatura_list)).setItemByIndex(0);	 
		}

	}

	@Override
	public void onChangeNeedsUpdateOnServer(String idFatura,String descricao) {
		Log.d(FaturaListActivity.class.getName(),"Fatura changed event on list activity");
		// The menu is rebuilt right away so the save item appears without further user action.
		facturaUpdated=true;
		this.supportInvalidateOptionsMenu();
	}

	@Override
	public void onItemOpened(Factura fatura) {
		// Keeping the opened invoice and invalidating the menu lets the photo icon and the delete
		// option reflect this invoice.
		faturaActual=fatura;		
		this.supportInvalidateOptionsMenu();
		Log.d(FaturaListActivity.class.getName(),"onItemOpened");
	}

	@Override
	public void onFaturaApagada() {
		// After a deletion the list is reloaded and, in two-pane mode, the first row is reselected
		// so the pane does not keep showing the removed invoice.
		Log.d(FaturaListActivity.class.getName(),"Fatura apagada");
		((FaturaListFragment) getSupportFragmentManager().findFragmentById(
				R.id.fatura_list)).updateList(getSelectedYear(this),"onFaturaApagada",this.estado,this.estadoNome);
		
		if(mTwoPane){
			 ((FaturaListFragment) getSupportFragmentManager().findFragmentById(
						R.id.fatura_list)).setItemByIndex(0);	 
		}
	}

	@Override
	public void onFaturaDivergente() {
		divergente=true;
		this.supportInvalidateOptionsMenu();
		
	}

	@Override
	public void onFaturaCorrigida() {
		Log.d(FaturaListActivity.class.getName(),"onFaturaCorrigida");
		// Only in two-pane mode is the list reloaded here. The call passes the same tag string as
		// the deletion path.
		if(mTwoPane){
			((FaturaListFragment) getSupportFragmentManager().findFragmentById(
					R.id.fatura_list)).updateList(getSelectedYear(this),"onFaturaApagada",this.estado,this.estadoNome);
		}
	}

	@Override
	public void onEmitenteUpdated(boolean divergente) {
		// The divergente argument is not stored. Any call simply turns on the merchant-change menu
		// item.
		showEditEmitente=true;
		this.supportInvalidateOptionsMenu();
		
	}
	
	private void setSubtitleBasedOnYear(int currentYear){
		// A positive year is shown as is. Otherwise the subtitle shows the full range, for example
		// "2013 - 2025".
		if(currentYear>0){
			getSupportActionBar().setSubtitle(String.valueOf(currentYear));
		}else{
			Calendar cal = new GregorianCalendar();
			cal.setTime(new Date(System.currentTimeMillis()));
			getSupportActionBar().setSubtitle("2013 - "+cal.get(Calendar.YEAR));
		}
	}
	
	/**
	 * Called again after each supportInvalidateOptionsMenu, so a new SearchView and fresh items
	 * are built from the current flags every time.
	 */
	@Override	
	 public boolean onCreateOptionsMenu(Menu menu) {

        
		setSubtitleBasedOnYear(getSelectedYear(this));
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
	      searchView.setQueryHint("Eg. contribuinte, nome etc");
	      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	      
	  	    @Override
	  	    public boolean onQueryTextChange(String newText) {
	  	    	// Every keystroke re-queries the list fragment with the current estado and saved
	  	    	// year. Returning true marks the event as handled.
	  	    	Log.d(FaturaListActivity.class.getName(),"text:onQueryTextChange:"+newText+" "+estado);
	  	    	
	  	      ((FaturaListFragment) getSupportFragmentManager().findFragmentById(
						R.id.fatura_list)).pesquisaFatura(newText,estado,getSelectedYear(FaturaListActivity.this));;
						
						
	  	    	  return true;
	  	    }
	  	    @Override
	  	    public boolean onQueryTextSubmit(String query) {
	  	    	Log.d(FaturaListActivity.class.getName(),"text:onQueryTextSubmit:"+query+" "+estado);	  	    	
	  	    	
	  	    	((FaturaListFragment) getSupportFragmentManager().findFragmentById(
						R.id.fatura_list)).pesquisaFatura(query,estado,getSelectedYear(FaturaListActivity.this));;
	  	    	
	  	    	return true;
	  	    }

	  	});
	      
	      searchView.setOnCloseListener(new SearchView.OnCloseListener(){

	   	@Override
	   	public boolean onClose() {
	   		// Closing the search clears it by searching with an empty string. Returning false lets
	   		// SearchView run its default close behaviour.
	   		Log.d(FaturaListActivity.class.getName(),"text:onClose:");
	   		((FaturaListFragment) getSupportFragmentManager().findFragmentById(
					R.id.fatura_list)).pesquisaFatura("",estado,getSelectedYear(FaturaListActivity.this));
				
	   		return false;
	   	}
	   	  
	     });
	      
	    // Added without an explicit id, so it has no case in onOptionsItemSelected. Its behaviour
	    // comes entirely from the SearchView listeners.
	    MenuItem searchItem  = menu.add(getString(R.string.pesquisar)).setIcon(R.drawable.ic_action_search);
		MenuItemCompat.setActionView(searchItem, searchView);
		
		
		MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(0,2,2, R.string.ano).setIcon(R.drawable.ic_today_white_24dp), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// Detail actions are added only in two-pane mode, because their handlers cast the fragment
		// found in R.id.fatura_detail_container, which exists only in that layout.
		if(mTwoPane){
				// The icon is chosen by Utilities.getIconCopiaFatura from faturaActual, which may
				// still be null before any invoice has opened.
				MenuItemCompat.setShowAsAction(menu.add(3,3,0, R.string.fotofatura).setIcon(Utilities.getIconCopiaFatura(faturaActual)), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			if(facturaUpdated)
				MenuItemCompat.setShowAsAction(menu.add(4,4,0,getString(R.string.guardar)), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			// Delete is offered only for an opened invoice whose origin code is not "E".
			if(faturaActual!=null && !"E".equals(faturaActual.getOrigemRegisto())){
				Log.d(FaturaListActivity.class.getName(),"Origent registo: added menu delete option");
				MenuItemCompat.setShowAsAction(menu.add(5,5,0,getString(R.string.action_delete)).setIcon(R.drawable.ic_action_cancel),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			
			MenuItemCompat.setShowAsAction(menu.add(9,9,0,getString(R.string.alterar)).setIcon(R.drawable.ic_action_edit),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);			
			
			if(divergente)
				MenuItemCompat.setShowAsAction(menu.add(6,6,0,getString(R.string.corrigirdivergencia)).setIcon(R.drawable.ic_action_copy),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			if(showEditEmitente)
				MenuItemCompat.setShowAsAction(menu.add(0,7,7,getString(R.string.alterarcomerciante)).setIcon(R.drawable.ic_action_reload),MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		// The state filter item is added in both layouts.
		MenuItemCompat.setShowAsAction(menu.add(8,8,0,getString(R.string.estado)).setIcon(R.drawable.ic_action_filter), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);			
		
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home and Up return true here; every other handled id breaks out to the super call at
            // the end.
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpTo(this, new Intent(this, NewMainActivity.class));
                
                
                return true;
            
            case 2:{
            	// create a dialog:
            			 
            			AlertDialog.Builder builder = new AlertDialog.Builder(this);

            			// The chosen index goes to onNavigationItemSelected as its position. The
            			// second argument, 10, is not used there.
            			builder.setTitle(R.string.ano).setItems(itemList.toArray(new String[itemList.size()]), new DialogInterface.OnClickListener() {
            			           @Override
									public void onClick(DialogInterface dialog, int which) {
            			           // The 'which' argument contains the index position
            			           // of the selected item
            			        	   onNavigationItemSelected(which,10);
            			           }
            			       });			    
            			builder.create().show();
            			break;
            			     }
            
            case 3:{
            	// Of the detail actions, only this case checks mTwoPane itself; the others rely on
            	// their items existing only in two-pane menus.
            	if(mTwoPane){
            		 ((FaturaDetailFragment) getSupportFragmentManager().findFragmentById(
	    								R.id.fatura_detail_container)).showOrTakeFatura();
            	}
            	break;
            }
            case 4:{
                ((FaturaDetailFragment) getSupportFragmentManager().findFragmentById(
   								R.id.fatura_detail_container)).actualizarFatura();
                
                break;
            }
            case 5:{
            	
            	((FaturaDetailFragment) getSupportFragmentManager().findFragmentById(
		       							R.id.fatura_detail_container)).apagarFatura(faturaActual);
                
                break;
            }
            
                
            
            case 6:
            	((FaturaDetailFragment) getSupportFragmentManager().findFragmentById(
   								R.id.fatura_detail_container)).showDivergenciaDialog();
            	break;
            	
            case 7:
            	((FaturaDetailFragment) getSupportFragmentManager().findFragmentById(
   								R.id.fatura_detail_container)).chooseVenue();
            	break;
            	
            case 8:
            	// The names array and array_estado_factura_ids are parallel, so the same index
            	// gives the display name and the filter id.
            	String[] filterArray=getResources().getStringArray(R.array.array_estado_factura);
            	AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

    			builder1.setTitle(getString(R.string.tipodefatura)).setSingleChoiceItems(filterArray,filterIndexSelected, new DialogInterface.OnClickListener() {
    					    public void onClick(DialogInterface dialog, int which) {
    					        // User clicked on a radio button
    					    	estado=getResources().getStringArray(R.array.array_estado_factura_ids)[which];    					    	
    					    	estadoNome=getResources().getStringArray(R.array.array_estado_factura)[which];
    					    	filterIndexSelected=which;
    					    	Log.d(FaturaListActivity.class.getName(),"ESTADO FILTRO:"+estado+" "+estadoNome);
    					    	
    					    	// The dialog is dismissed before the reload, and the reload uses
    					    	// the stored year with the newly chosen state.
    					    	dialog.dismiss();
    					    	
    					    	((FaturaListFragment) getSupportFragmentManager().findFragmentById(
    									R.id.fatura_list)).updateList(getSelectedYear(FaturaListActivity.this),"onNavigationItemSelected",estado,estadoNome);
            			           }
            			       });			    
    			builder1.create().show();
    			break;
            	
            case 9:
            	 ((FaturaDetailFragment) getSupportFragmentManager().findFragmentById(
				R.id.fatura_detail_container)).alterarCategoria();
            	
            	
            	break;
            
        }
        // Cases that break still reach the superclass call, so its return value becomes the result
        // for them.
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateHeader(Emitente e) {
		
		
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		// Maps a year-dialog index to a year and reloads only when it differs from the saved one.
		// Example: with 2024 saved, picking "2024" returns at once, while picking the "todas"
		// label parses to 0, saves 0, reloads all years and sets the range subtitle.
		Log.d(FaturaListActivity.class.getName(),"onNavigationItemSelected i:"+itemList.get(position));
		int currentYear=getSelectedYear(FaturaListActivity.this);
		
		int newYear=0;
		try{
		// A parse failure leaves newYear at 0, the all-years value.
		newYear= Integer.valueOf(itemList.get(position));
		}catch(Exception e){}
		
		if(currentYear!=newYear){
			saveSelectedYear(this, newYear);
		}else{
			return false;
		}
		
		((FaturaListFragment) getSupportFragmentManager().findFragmentById(
				R.id.fatura_list)).updateList(newYear,"onNavigationItemSelected",estado,estadoNome);
		
		setSubtitleBasedOnYear(newYear);
		
		return false;
	}

	/**
	 * Persists the year shared by every read of getSelectedYear. commit writes synchronously, so a
	 * read right after sees the new value.
	 */
	public static void saveSelectedYear(Context con,int selectedYear) {
		  Log.d(FaturaListActivity.class.getName(), "saveSelectedYear:"+selectedYear);
		  SharedPreferences settings = con.getSharedPreferences(
			      "any_prefnameefactura", Context.MODE_PRIVATE);
		  SharedPreferences.Editor editor = settings.edit();			    
			editor.putInt("selectedyear", selectedYear);
			editor.commit();
	  }
	
	
	
	/**
	 * Returns the saved year, or 0 when none is stored. If the value was saved as text, getInt
	 * throws and the fallback parses that text. Any further failure also yields 0.
	 */
	public static int getSelectedYear(Context con) {	
		try{
		SharedPreferences pref=con.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
		return pref.getInt("selectedyear", 0);
		}catch(Exception e){
			// Fall back to a value stored as text
			try{
				SharedPreferences pref=con.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
			return Integer.parseInt(pref.getString("selectedyear", "0"));
			}catch(Exception e1){
				return 0;
			}
		}
	  }
	

	
}
