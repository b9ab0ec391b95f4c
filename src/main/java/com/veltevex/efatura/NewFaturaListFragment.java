/*
 * Shows the invoices of one year in a list loaded from FacturasDB and sorted by date, optionally
 * filtered by a state code. It reports list reloads and item selections to the host activity
 * through Callbacks. The year comes from the constructor (the current year) or from an "ano"
 * argument, and onAttach loads the list for that year before onCreate runs. While the fragment is
 * resumed, a broadcast receiver reloads the list with the last year and state passed to
 * updateList. Before attach and after detach, a no-op Callbacks object stands in for the activity.
 */
package com.veltevex.efatura;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.efatura.adapter.FacturaAdapter;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A ListFragment representing a list of Facturas.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class NewFaturaListFragment extends ListFragment{


    /**
     * No-op callbacks used before attach and after detach, so mCallbacks is never null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id, String nif, String texto) {
        }

        @Override
        public void onListUpdated() {
        }
    };

    private View emptyView;

    /**
     * Each updateList call replaces this list rather than changing it; onCreate builds its adapter
     * over whatever list the field holds at that point.
     */
    private List<Factura> facturas = new ArrayList<Factura>();

    /**
     * Holds the receiver registered in the latest onResume, so onPause unregisters that same
     * instance.
     */
    private UpdateFatutasReceiver receiver = null;

    private int selectedIndex = 0;

    public NewFaturaListFragment() {

        // Field initializers run before this constructor body whatever their place in the source,
        // so currentYear ends as the current calendar year, not 0.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(System.currentTimeMillis()));

        currentYear = calendar.get(Calendar.YEAR);
    }

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = NewFaturaListFragment.sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Passed to every FacturaAdapter this fragment creates.
     */
    private boolean checkItems = false;

    private int currentYear = 0;

    /**
     * The state filter and its display name from the last updateList call, reused by the receiver
     * refresh and by the empty-view text.
     */
    private String estado = null;

    private String estadoNome = null;



    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String idDocumento,String nif, String texto);
        /**
         * Callback for when a new list is loaded.
         */
        public void onListUpdated();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Log.d(NewFaturaListFragment.class.getName(), "onCreate");






        // onAttach has already run updateList by this point, so facturas holds the loaded list and
        // this adapter wraps it with the application context.
        setListAdapter(new FacturaAdapter(getActivity().getApplicationContext(), facturas,checkItems));
    }

    /**
     * Copies the "ano" argument into currentYear as soon as arguments are set, before attach, so
     * the first updateList in onAttach loads that year; a bundle without the key leaves the year
     * unchanged.
     */
    public void setArguments(Bundle args) {
        if (args != null && args.containsKey("ano")){
            currentYear = args.getInt("ano",0);
        }
        super.setArguments(args);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(NewFaturaListFragment.class.getName(), "onresume");


        // Listens for the invoices-updated action with the default category, only between onResume
        // and onPause.
        IntentFilter intentFilter = new IntentFilter("com.veltevex.efatura.FATUTASACTUALIZADAS");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // A new receiver is created on each resume and onPause unregisters it, so each
        // registration is matched by one unregistration.
        receiver = new UpdateFatutasReceiver();

        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(NewFaturaListFragment.class.getName(), "onDestroy");
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Reloads the invoices for ano and estado, sorts them by date, installs a new adapter and
     * notifies the host; txt is used only in the log. The year and state are stored first so the
     * broadcast receiver and the empty view can reuse them.
     */
    public void updateList(int ano,String txt,String estado,String estadoNome) {


        currentYear = ano;
        this.estado = estado;
        this.estadoNome = estadoNome;

        Log.d(NewFaturaListFragment.class.getName(), "updateList:" + ano + " from:" + txt + " " + estadoNome);

        long now = System.currentTimeMillis();
        Log.d(NewFaturaListFragment.class.getName(), "Loading facturas:");
        facturas = FacturasDB.getInstance(getActivity()).getAllFacturas(ano,estado);

        Log.d(NewFaturaListFragment.class.getName(), "Loading facturas 1:" + (System.currentTimeMillis() - now));

        long now2 = System.currentTimeMillis();
        facturas = Utilities.getOrderedFacturasByDate(facturas);
        Log.d(NewFaturaListFragment.class.getName(), "Loading facturas 2:" + (System.currentTimeMillis() - now2));


        // A new adapter is set rather than the old one being notified, because facturas now points
        // to a different list object.
        setListAdapter(new FacturaAdapter(getActivity(), facturas,checkItems));

        mCallbacks.onListUpdated();

        // The toast appears only when both a non-empty state code and its name are given; the load
        // from onAttach passes null and shows nothing.
        if (estado != null && estadoNome != null && !"".equals(estado)) {
            Toast.makeText(getActivity(), getString(R.string.faturascomestado) + " " + estadoNome, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }

        // Inflated without a parent, then added to the list's parent so the ListView can switch
        // between the list and this view when the adapter is empty.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.emptyfaturas, null);

        TextView textView = (TextView) emptyView.findViewById(R.id.estadofaturas);

        // The message uses estadoNome and currentYear as they are when the view is created.
        if (estadoNome != null) {
            textView.setText(getString(R.string.naoexistemfaturas) + " " + getString(R.string.comestado) + " \"" + estadoNome + "\" " + getString(R.string.paraoano) + " " + currentYear);
        }else{
            textView.setText(getString(R.string.naoexistemfaturas) + " " + getString(R.string.paraoano) + " " + currentYear);
        }

        ViewGroup rootview = (ViewGroup) getListView().getParent();
        rootview.removeView(emptyView);
        rootview.addView(emptyView);


        getListView().setEmptyView(emptyView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast with IllegalStateException when the host activity does not implement
        // Callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        Log.d(NewFaturaListFragment.class.getName(), "Attaching:");


        mCallbacks = (Callbacks) activity;



        // Loads the current year with no state filter, which clears any estado kept from before.
        updateList(currentYear,null,null,null);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);

        Log.d(NewFaturaListFragment.class.getName(), "onListItemClick:" + position + " id:" + id);

        setItemByIndex(position);

    }

    public void setItemByIndex(final int i) {

        selectedIndex = i;



        Log.d(NewFaturaListFragment.class.getName(), "setItemByIndex :" + i);
        // Skips the call when there is no adapter or the item is null; the adapter marks the row
        // checked before the host receives the document id, the issuer NIF and the document
        // number.
        if (getListAdapter() != null && getListAdapter().getItem(i) != null) {
            Log.d(NewFaturaListFragment.class.getName(), "selectFirstItem item :" + ((Factura) getListAdapter().getItem(i)).getIdDocumento());
            ((FacturaAdapter) getListAdapter()).checkItemAtPosition(i);
            mCallbacks.onItemSelected(((Factura) getListAdapter().getItem(i)).getIdDocumento(), ((Factura) getListAdapter().getItem(i)).getNifEmitente(), ((Factura) getListAdapter().getItem(i)).getNumeroDocumento());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no position is activated, so onViewCreated then skips the
        // restore.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Marks the given position as checked in the list, or unchecks the
     * previous one when the position is invalid, and remembers it.
     */
    private void setActivatedPosition(int position) {
        Log.d(NewFaturaListFragment.class.getName(), "setActivatedPosition:" + position);
        if (position == ListView.INVALID_POSITION) {
            // For INVALID_POSITION it unchecks the row stored earlier instead.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }


    /**
     * Reloads using the year, state and state name from the last updateList call; the "receiver"
     * text only tags the log line.
     */
    public class UpdateFatutasReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(UpdateFatutasReceiver.class.getName(), "Facturas Actualizadas");

            updateList(currentYear, "receiver",estado,estadoNome);

        }
    }
}
