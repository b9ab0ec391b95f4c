package com.veltevex.efatura.fragment;

/**
 * Implemented by fragments that can redraw on demand, such as SorteioFragment.
 */
public interface UpdateableFragment {

    /**
     * Forces a fragment to update its content.
     */
    void updateYourself();


}
