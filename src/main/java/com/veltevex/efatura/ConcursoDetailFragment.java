package com.veltevex.efatura;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobfox.sdk.banner.Banner;
import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.FragmentWithAd;

/**
 * A fragment representing a single Concurso detail screen.
 * This fragment is either contained in a {@link ConcursoListActivity}
 * in two-pane mode (on tablets) or a {@link ConcursoDetailActivity}
 * on handsets.
 */
public class ConcursoDetailFragment extends FragmentWithAd {

	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The concurso this fragment is presenting.
	 */
	private Concurso mItem;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ConcursoDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this key mItem stays null, and onCreateView then returns the layout without
		// filling any field.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Load the concurso specified by the fragment arguments.
			mItem = FacturasDB.getInstance(getActivity()).getConcurso(getArguments().getString(ARG_ITEM_ID));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// If no item was loaded, the inflated layout is returned as is and no banner is passed to
		// FragmentWithAd.
		View rootView = inflater.inflate(R.layout.fragment_concurso_detail, container, false);

		// Show the concurso details in the TextViews.
		if (mItem != null) {
			((TextView) rootView.findViewById(R.id.data)).setText(mItem.getDataRealizacao());
			((TextView) rootView.findViewById(R.id.meuscupoes)).setText(mItem.getTotalMeusCupoesConcurso() == 0 ? getString(R.string.porapurar) : mItem
					.getTotalMeusCupoesConcurso() + "");
			((TextView) rootView.findViewById(R.id.gamacupoes)).setText(mItem.getMinhaGamaCupoes() != null && mItem.getMinhaGamaCupoes().length() != 0 ? mItem
					.getMinhaGamaCupoes() : getString(R.string.porapurar));
			// The winner row is set only once a winning coupon number exists. Elsewhere, a coupon
			// count of 0, an empty range, an empty prize or an empty municipality shows the "por
			// apurar" string instead.
			if (mItem.getNumCupaoVencedor() != null && !"".equals(mItem.getNumCupaoVencedor()))
				((TextView) rootView.findViewById(R.id.cupaovencedor)).setText(getString(mItem.isVencedor() ? R.string.sim : R.string.nao));

			((TextView) rootView.findViewById(R.id.tipoconcurso)).setText(mItem.getTipoConcursoDesc());
			if (mItem.getPremio() != null && !"".equals(mItem.getPremio()))
				((TextView) rootView.findViewById(R.id.premio)).setText(mItem.getPremio());
			else
				((TextView) rootView.findViewById(R.id.premio)).setText(getString(R.string.porapurar));

			if (mItem.getConcelho() != null && !"".equals(mItem.getConcelho()))
				((TextView) rootView.findViewById(R.id.concelhopremiado)).setText(mItem.getConcelho());
			else
				((TextView) rootView.findViewById(R.id.concelhopremiado)).setText(getString(R.string.porapurar));

			// The banner is registered only when an item was loaded.
			super.setAd((Banner) rootView.findViewById(R.id.banner));
		}

		return rootView;
	}
}
