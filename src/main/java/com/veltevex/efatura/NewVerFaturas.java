/*
 * Shows invoice lists in a swipeable pager with four action-bar tabs: one for all years, then the
 * current or requested year and the two years before it. onCreate settles currentYear first,
 * because both createtabs and the adapter's getItem derive their years from it. Tab clicks and
 * page swipes drive each other, so the tab index and the page index stay equal. A list fragment
 * reports a picked invoice through onItemSelected, which either puts a detail fragment into the
 * side container or opens a separate detail activity, depending on whether the layout has that
 * container.
 */
package com.veltevex.efatura;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class NewVerFaturas extends AppCompatActivity implements ActionBar.TabListener,
        FaturaDetailFragment.FaturaChangedCallback, NewFaturaListFragment.Callbacks{
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private boolean mTwoPane = false;
    private List<String> itemList = new ArrayList<String>();

    /**
     * Zero only until onCreate runs; after that it holds the newest year shown, and the adapter
     * reads it lazily whenever it builds a page.
     */
    private int currentYear = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_activity_fatura_list);
        getSupportActionBar().setIcon(R.drawable.iconbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // createtabs switches the bar to tab mode straight away, so this list mode does not last.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(System.currentTimeMillis()));
        currentYear = calendar.get(Calendar.YEAR);

        // An "ano" extra replaces the clock's year. If the extra is present but is not an int,
        // getIntExtra returns 0 and the year tabs become 0, -1, -2.
        if (getIntent() != null && getIntent().hasExtra("ano")) {
            currentYear = getIntent().getIntExtra("ano", 0);
            Log.d(NewVerFaturas.class.getName(), "currentYear intent:" + currentYear);
        }
        createtabs(currentYear);

        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey(FaturaDetailActivity.IDDOCUMENTO)) {
            Log.d(FaturaListActivity.class.getName(), "2 pane on create:" + getIntent().getExtras().getString(FaturaDetailActivity.IDDOCUMENTO));
            getIntent().getExtras().getString(FaturaDetailActivity.IDDOCUMENTO);
        }

        // Two-pane mode is detected only after the tabs are built, but before any list can report
        // a selection, so onItemSelected always sees the final value.
        if (findViewById(R.id.fatura_detail_container) != null) {
            // If the detail container view is present, the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }
    }

    /**
     * The "todas" tab is added before the year tabs so that tab index 0 matches adapter position
     * 0, the all-years page. The loop then adds exactly three tabs: year, year-1 and year-2. That
     * gives four tabs, which must stay equal to getCount.
     */
    private void createtabs(int year) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        FragmentManager fragmentManager = getSupportFragmentManager();

        mSectionsPagerAdapter = new SectionsPagerAdapter(fragmentManager);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping updates the selected tab. Selecting a tab calls onTabSelected, which moves the
        // pager. Together they keep both in step.
        mViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

        final ActionBar.Tab mostlistadas = actionBar.newTab().setText(R.string.todas).setTabListener(this);
        actionBar.addTab(mostlistadas);

        for (int i = year; i > year - 3; --i) {
            ActionBar.Tab yearTab = actionBar.newTab().setText(String.valueOf(i)).setTabListener(this);
            actionBar.addTab(yearTab);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up always goes to NewMainActivity explicitly, whatever activity launched this
                // one.
                NavUtils.navigateUpTo(this, new Intent(this, NewMainActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // This relies on tab positions matching pager positions, which holds because createtabs
        // adds the tabs in page order.
        mViewPager.setCurrentItem(tab.getPosition());

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onItemSelected(String id, String emitente, String numeroFatura) {
        Log.d(FaturaListActivity.class.getName(), "onItemSelected idfatura:" +id+ " Emitente:" + emitente+ " numeroFatura:" + numeroFatura + " two pane:" + mTwoPane);
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id", id);
            FaturaDetailFragment fragment = new FaturaDetailFragment();
            fragment.setArguments(arguments);
            // replace rather than add, so each selection swaps out the previous detail fragment
            // instead of stacking them in the container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fatura_detail_container, fragment).commit();
        } else {
            Intent detailIntent = new Intent(this, FaturaDetailActivity.class);
            detailIntent.putExtra("item_id", id);
            startActivity(detailIntent);
        }
    }

    @Override
    public void onListUpdated() {

    }

    @Override
    public void updateHeader(Emitente emitente) {

    }

    @Override
    public void onChangeNeedsUpdateOnServer(String idDocumento, String newCategory) {

    }

    @Override
    public void onFaturaApagada() {

    }

    @Override
    public void onFaturaCorrigida() {

    }

    @Override
    public void onFaturaDivergente() {

    }

    @Override
    public void onItemOpened(Factura fatura) {

    }

    @Override
    public void onEmitenteUpdated(boolean b) {

    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Gets one entry each time getItem builds a page. FragmentPagerAdapter calls getItem only
         * when the FragmentManager does not already hold a fragment for that position.
         */
        private List<Fragment> fragmentList = new ArrayList<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final NewFaturaListFragment newFaturaListFragment;
            Bundle bundle = new Bundle();

            // Position 0 gets ano 0 for the all-years list. Any other position p gets currentYear
            // + 1 - p, so with currentYear Y, positions 1, 2 and 3 get Y, Y-1 and Y-2, matching
            // the labels createtabs put on the tabs.
            bundle.putInt("ano", position == 0 ? 0 : currentYear + 1 - position);

            switch (position) {
                case 0:
                    newFaturaListFragment = new NewFaturaListFragment();
                    newFaturaListFragment.setArguments(bundle);
                    fragmentList.add(newFaturaListFragment);
                    return newFaturaListFragment;
                case 1:
                    newFaturaListFragment = new NewFaturaListFragment();
                    newFaturaListFragment.setArguments(bundle);
                    fragmentList.add(newFaturaListFragment);
                    return newFaturaListFragment;
                case 2:
                    newFaturaListFragment = new NewFaturaListFragment();
                    newFaturaListFragment.setArguments(bundle);
                    fragmentList.add(newFaturaListFragment);
                    return newFaturaListFragment;
                case 3:
                    newFaturaListFragment = new NewFaturaListFragment();
                    newFaturaListFragment.setArguments(bundle);
                    fragmentList.add(newFaturaListFragment);
                    return newFaturaListFragment;
            }
            // Only positions 0 to 3 build a fragment; getCount keeps the pager from asking for any
            // other position.
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale, so letter casing follows
            // the user's language rules.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.gastosporsector).toUpperCase(l);
                case 1:
                    return getString(R.string.gastosporentidade).toUpperCase(l);
                case 2:
                    return getString(R.string.gastospormes).toUpperCase(l);
                case 3:
                    return getString(R.string.faturaspormes).toUpperCase(l);
            }
            return null;
        }
    }
}
