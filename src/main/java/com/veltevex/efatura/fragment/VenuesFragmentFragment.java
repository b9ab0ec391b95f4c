/*
 * Lets the user search for venues by address and name, lists the results, and hands a tapped venue
 * to the host activity. The host must implement OnFragmentInteractionListener, which onAttach
 * checks, and the fragment must be created with arguments, which onCreateView reads. The search
 * button runs VenueUpdateTask, which locks the form and fetches venues through FourSquareDAO off
 * the main thread. On a non-empty result it swaps venueList and rebuilds the adapter.
 */
package com.veltevex.efatura.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.veltevex.efatura.R;
import com.veltevex.efatura.adapter.VenueAdapter;
import com.veltevex.efatura.dao.FourSquareDAO;
import com.veltevex.efatura.dao.FoursquareVenue;
import com.veltevex.efatura.service.UpdateCaesService;
import com.veltevex.efatura.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class VenuesFragmentFragment extends Fragment implements AdapterView.OnItemClickListener  {
	 
	/**
	 * Host activity set in onAttach; it is null after onDetach, and item clicks are then ignored.
	 */
	private OnFragmentInteractionListener mListener;
	private AbsListView mListView;
	/**
	 * Current results; onItemClick indexes into this list, so it must be the list the adapter was
	 * last built from.
	 */
	private List<FoursquareVenue> venueList = new ArrayList<FoursquareVenue>();
	private ListAdapter mAdapter;
	/**
	 * Root view kept so that updateList can find the list view after a search finishes.
	 */
	private View holderView = null;
	private String address;
	private String name;
	private String nif;
	private String categoria;
	private String cae;
	private Button pesquisar;
	private ProgressBar progressBar;
	private EditText nomeText;
	private EditText moradaText;


	public VenuesFragmentFragment() { 
		Log.d(VenuesFragmentFragment.class.getName(),"Inst");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new VenueAdapter(this.getActivity(), venueList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_venuesfragment,
				container, false);
		Log.d(VenuesFragmentFragment.class.getName(),"onCreateView");

		// getArguments must be non-null here; "address" prefills the address field.
		address = getArguments().getString("address");
		name = getArguments().getString("name");
		nif = getArguments().getString("nif");
		cae = UpdateCaesService.getCaeByNif(getActivity(), nif);
		categoria = getArguments().getString("categoria");

		nomeText = (EditText) view.findViewById(R.id.nome);
		moradaText = (EditText) view.findViewById(R.id.morada);
		moradaText.setText(address);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		
		mListView = (AbsListView) view.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);

		pesquisar = (Button) view.findViewById(R.id.pesquisar);
		pesquisar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Fechar o teclado
				try{
					// Hiding the keyboard is best effort: any failure is logged and the search
					// still starts.
					InputMethodManager imm = (InputMethodManager) getActivity()
				    .getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
				}catch(Exception e){
					Log.d(VenuesFragmentFragment.class.getName(), "Error closing keyboard ", e);
				}
				
	        	// The argument order is address, name, nif, which doInBackground reads as data[0],
	        	// data[1] and data[2].
	        	new VenueUpdateTask().execute(moradaText.getText().toString(),nomeText.getText().toString(), nif);
	        
			}
		});
		mListView.setOnItemClickListener(this);
		
		holderView  = view;
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a host without the interface fails
			// at attach time rather than on the first click.
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (null != mListener) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			mListener.onFragmentInteraction(venueList.get(position));
		}
	}

	public  void updateList(){
		mAdapter = new ArrayAdapter<FoursquareVenue>(getActivity(),
				android.R.layout.simple_list_item_1,
				android.R.id.text1, venueList);
		
		// Looks up the list view again and gives it a new VenueAdapter built from the
		// just-assigned venueList, so the rows come from the same list that onItemClick indexes.
		mListView = (AbsListView) holderView.findViewById(android.R.id.list);
		mAdapter = new VenueAdapter(this.getActivity(), venueList);
		mListView.setAdapter(mAdapter);
	}
	
	 public  interface OnFragmentInteractionListener {
		public void onFragmentInteraction(FoursquareVenue venue);
	}
	
	private class VenueUpdateTask extends AsyncTask<String, Void, List<FoursquareVenue>>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			// Locks the form before the background call starts, so a second search cannot be
			// launched from it while one runs.
			setLoadingData(true);
		}
		
		protected List<FoursquareVenue> doInBackground(String... data) {
			Log.d(VenuesFragmentFragment.class.getName(), "Update venues...");
			try {
				// IO and JSON errors are printed and turn into a null result.
				return FourSquareDAO.getVenues(data[0], data[1], data[2]);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		protected void onPostExecute(List<FoursquareVenue> result) {
			setLoadingData(false);
			
			Log.d(VenuesFragmentFragment.class.getName(), "onPostExecute...result:");
			// A null or empty result leaves the previous list on screen unchanged.
			if(result!= null && result.size() > 0){
				venueList = result;
				
				updateList();
			}
			
		}
	}
	
	private void setLoadingData(boolean loading){
		if(loading){
			progressBar.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the list's space in the layout while the progress
			// bar shows.
			mListView.setVisibility(View.INVISIBLE);
			pesquisar.setEnabled(false);
			nomeText.setEnabled(false);
			moradaText.setEnabled(false);
		}else{
			progressBar.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.VISIBLE);
			pesquisar.setEnabled(true);
			nomeText.setEnabled(true);
			moradaText.setEnabled(true);
		}
	}
}
