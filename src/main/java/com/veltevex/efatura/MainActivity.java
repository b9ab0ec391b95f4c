/*
 * Shows four chart fragments as swipeable pages in a ViewPager. The activity implements each
 * fragment's interaction listener so the fragments can attach to it. MyPagerAdapter takes page
 * titles from TITLES and builds the fragment for each position in getItem.
 */
package com.veltevex.efatura;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

import com.veltevex.efatura.fragment.GastosMesFragment;
import com.veltevex.efatura.fragment.GastosPorEntidadeFragment;
import com.veltevex.efatura.fragment.GastosPorSetorFragment;
import com.veltevex.efatura.fragment.NumFaturasMesFragment;

public class MainActivity extends AppCompatActivity implements GastosMesFragment.OnFragmentInteractionListener,
        GastosPorEntidadeFragment.OnFragmentInteractionListener,
        GastosPorSetorFragment.OnFragmentInteractionListener,
        NumFaturasMesFragment.OnFragmentInteractionListener {

    private MyPagerAdapter adapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Turns 4 dp into pixels for the current screen, for example 8 px at density 2.0.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);


    }

    /**
     * TITLES calls the activity's getString while the adapter is being built, so the adapter can
     * only be created once resources are available, as in onCreate. getCount returns its length,
     * 4, so the pager asks only for positions 0–3.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = {getString(R.string.factrecentes), getString(R.string.factinvalidas), getString(R.string.faturaduplicada), getString(R.string.faturadasorte)};

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets an empty Bundle; none of the fragments receive arguments from here.
            final Bundle args = new Bundle();
            // FragmentPagerAdapter keeps created fragments in the FragmentManager and calls
            // getItem only for a position that has no fragment yet.
            switch (position) {
                case 0:
                    final Fragment recentFragment = new GastosPorSetorFragment();
                    recentFragment.setArguments(args);
                    return recentFragment;
                case 1:
                    final Fragment invalidFragment = new GastosPorEntidadeFragment();
                    invalidFragment.setArguments(args);
                    return invalidFragment;
                case 2:
                    final Fragment doubleFragment = new GastosMesFragment();
                    doubleFragment.setArguments(args);
                    return doubleFragment;
                case 3:
                    final Fragment luckFragment = new NumFaturasMesFragment();
                    luckFragment.setArguments(args);
                    return luckFragment;
                default:
                    final Fragment defaultFragment = null;
                    defaultFragment.setArguments(args);
                    return defaultFragment;

            }
        }
    }
}
