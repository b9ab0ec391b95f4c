package com.veltevex.efatura.utils;

import android.support.v4.app.Fragment;
import android.view.View;

import com.mobfox.sdk.banner.Banner;

/**
 * A fragment whose layout holds an ad banner: PRO users and the free period see none, the others see it loaded.
 */
public class FragmentWithAd extends Fragment {

	protected void setAd(Banner banner) {
		if (Utilities.isPro(getActivity()) || Utilities.isFreeNow(getActivity())) {
			banner.setVisibility(View.GONE);
		} else {
			banner.setVisibility(View.VISIBLE);
			banner.load();
		}
	}
}
