/*
 * Shows a card about the draws (concursos) stored in the database. It shows either the latest
 * drawn one with its result and prize, or the next undrawn one with a relative time. onCreate
 * loads the list, onCreateView inflates the layout and calls updateView, and updateYourself
 * reloads the list and calls updateView again on the same view. Which draw is shown depends on
 * today's date and weekday.
 */
package com.veltevex.efatura.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltevex.efatura.ConcursoListActivity;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SorteioFragment extends Fragment implements
		UpdateableFragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;
	/**
	 * Holds all draws from FacturasDB; updateYourself replaces it as a whole.
	 */
	private List<Concurso> listaConcursos;
	/**
	 * Root view kept between updates; it is null until onCreateView runs.
	 */
	private View viewHolder = null;

	public SorteioFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		FacturasDB db = FacturasDB.getInstance(getActivity());
		listaConcursos = db.getAllConcursos();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		viewHolder = inflater.inflate(R.layout.fragment_sorteio,
				container, false);
		updateView();
		return viewHolder;
	}
	
	private void updateView(){
		// Before the view exists, updateYourself only refreshes the list and nothing is drawn.
		if(viewHolder != null){
			Log.i(SorteioFragment.class.getName(), "Concursos:"+listaConcursos.size());
			 // The whole card is hidden unless there are at least two draws, so a single stored
			 // draw also hides it.
			 if(listaConcursos.size() > 1){
	        		viewHolder.setVisibility(View.VISIBLE);
	          Concurso concursoAnterior = null;
	          Concurso proximoConcurso = null;
	          long maiorData = 0;
	          // The start value lies above any realistic draw time, so the first undrawn draw
	          // replaces it.
	          long menorDataProximo = 32533488000000L;// ano 3000
	          // For example, drawn draws at times 100 and 200 plus undrawn draws at 300 and 250
	          // give concursoAnterior = the one at 200 and proximoConcurso = the one at 250.
	          for(Concurso c : listaConcursos){
	        	
	        	//Prioridade ao mais recente
	            if(c.getNumCupaoVencedor() != null && !"".equals(c.getNumCupaoVencedor())){
	            	// Keeps the latest drawn draw. Because the comparison is strict, ties keep the
	            	// draw earlier in the list, and a time of zero or less never beats the start
	            	// value.
	            	if(maiorData < c.getDataRealizacaoMillis()){
	            		maiorData = c.getDataRealizacaoMillis();
	            		concursoAnterior = c;
	            	}
	            } 
	            
	            //Proximo com data menor que menorData calculada e sem numero de cupao de vencedor
	            if(c.getNumCupaoVencedor() == null || "".equals(c.getNumCupaoVencedor()))
	          	  if(menorDataProximo > c.getDataRealizacaoMillis()){
	            	  menorDataProximo = c.getDataRealizacaoMillis();
	            	  proximoConcurso = c;
	            	  
	              }
	            
	          }

	          Log.i(SorteioFragment.class.getName(), "aadasdasdnteriorConcurso:"+concursoAnterior);
	          Log.i(SorteioFragment.class.getName(), "aadasdasproximoConcurso:"+proximoConcurso);
	          
	          //Verificar se hoje é dia de sorteio: terça, quarta ou quinta feira
	        	GregorianCalendar calendar = new GregorianCalendar();
  		    	calendar.setTime(new Date(System.currentTimeMillis())); // Current Date
  		    	// Today's date in the device's default time zone as yyyy-MM-dd; the check below
  		    	// matches only when getDataRealizacao returns the same pattern.
  		    	String hojeData = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
  		    	
	    		// Three cases follow: today is the last draw's date, today is Tuesday to Thursday,
	    		// or it is any other day.
	    		if(concursoAnterior != null && hojeData.equals(concursoAnterior.getDataRealizacao())){
	    			//se hoje é dia de sorteio então mostrar o resultado do concurso
	    			((TextView) viewHolder.findViewById(R.id.title)).setText(getString(R.string.anterior));
	    			
	    			// Text and prize views not set in a branch keep whatever an earlier updateView
	    			// call wrote, because the same view is reused.
	    			if(concursoAnterior.getNumCupaoVencedor() != null && !"".equals(concursoAnterior.getNumCupaoVencedor())){
	    				((TextView) viewHolder.findViewById(R.id.campo1)).setText(concursoAnterior.isVencedor() ? getString(R.string.ganhou) : getString(R.string.naoganhou));
	    			}
	    			
			    	if(concursoAnterior.getPremio() != null && concursoAnterior.getPremio().length() > 0 ){
			    		viewHolder.findViewById(R.id.premio).setVisibility(View.VISIBLE);
			    		((TextView) viewHolder.findViewById(R.id.premio)).setText(concursoAnterior.getPremio());
			    	}else{
			    		viewHolder.findViewById(R.id.premio).setVisibility(View.GONE);
			    	}
	    		}
	    		//Se não hoje é terça, quarta ou quinta e hoje != dia do sorteio
	    		else if(calendar.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.TUESDAY 
	    				|| calendar.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.WEDNESDAY
	    				|| calendar.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.THURSDAY){
	    			//Mostrar o proximo sorteio
	    			((TextView) viewHolder.findViewById(R.id.title)).setText(getString(R.string.proximo));
	    			// With no undrawn draw, the Tuesday-to-Thursday case falls back to the last
	    			// draw and shows its prize with no emptiness check.
	    			if(proximoConcurso != null){
	    				((TextView) viewHolder.findViewById(R.id.campo1)).setText(Utilities.getRelativeTime(proximoConcurso.getDataRealizacaoMillis() + 79200000, this.getActivity()));
	    				
	    				if(proximoConcurso.getPremio() != null && proximoConcurso.getPremio().length() > 0 ){
	    					viewHolder.findViewById(R.id.premio).setVisibility(View.VISIBLE);
	    					((TextView) viewHolder.findViewById(R.id.premio)).setText(proximoConcurso.getPremio());
				    	}else{
				    		viewHolder.findViewById(R.id.premio).setVisibility(View.GONE);
				    	}
			    	
			    	//Ultimo Sorteio
			    	}else if(concursoAnterior != null){
			    		// Both relative-time labels add the same 79200000 ms to the draw time
			    		// before formatting.
			    		viewHolder.findViewById(R.id.premio).setVisibility(View.VISIBLE);
			    		((TextView) viewHolder.findViewById(R.id.title)).setText(getString(R.string.anterior));
			    		((TextView) viewHolder.findViewById(R.id.premio)).setText(concursoAnterior.getPremio());
			    		((TextView) viewHolder.findViewById(R.id.campo1)).setText(Utilities.getRelativeTime(concursoAnterior.getDataRealizacaoMillis() + 79200000, this.getActivity()));
			    		Log.i(SorteioFragment.class.getName(), "aadasdasproximoConcurso:123 "+concursoAnterior.getDataRealizacao() + " - "+concursoAnterior.getPremio());
					}
	    		}else{
	    			//nas outras alturas mostrar o anterior
	    			((TextView) viewHolder.findViewById(R.id.title)).setText(getString(R.string.anterior));
	    			// On other days the last draw's result is shown. When there is no last draw,
	    			// only the prize row is hidden and the result text is left as it was.
	    			if(concursoAnterior != null){
	    				if(concursoAnterior.getNumCupaoVencedor() != null && !"".equals(concursoAnterior.getNumCupaoVencedor())){
	    					((TextView) viewHolder.findViewById(R.id.campo1)).setText(concursoAnterior.isVencedor() ? getString(R.string.ganhou) : getString(R.string.naoganhou));
	    				}
	    			
	    				// An empty prize here leaves the prize row's visibility unchanged.
	    				if(concursoAnterior.getPremio() != null && concursoAnterior.getPremio().length() > 0 ){
	    					viewHolder.findViewById(R.id.premio).setVisibility(View.VISIBLE);
	    					((TextView) viewHolder.findViewById(R.id.premio)).setText(concursoAnterior.getPremio());
	    				}
	    			}else{
	    				viewHolder.findViewById(R.id.premio).setVisibility(View.GONE);
	    			}
	    		}
	    	

	    	//ver mais concursos
	    	TextView vermais = (TextView) viewHolder.findViewById(R.id.vermais);
	    	// The link text is parsed as HTML, and the listener is set again on every update; it
	    	// opens ConcursoListActivity.
	    	vermais.setText(Html.fromHtml(getString(R.string.verconcursos)));
	    	vermais.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(), ConcursoListActivity.class);
					startActivity(intent);
					
				}
			});
	  }else{
  		// Zero or one draw hides the card; a later updateYourself with more draws makes it visible
  		// again.
  		viewHolder.setVisibility(View.GONE);
		}
	  }
	}

	@Override
	public void updateYourself() {
		// Reloads from the database before redrawing, so callers get fresh data without recreating
		// the fragment.
		listaConcursos = FacturasDB.getInstance(getActivity()).getAllConcursos();
		updateView();	
	}

}
