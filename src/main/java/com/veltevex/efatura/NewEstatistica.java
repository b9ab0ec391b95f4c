/*
 * Shows spending statistics for a chosen year in an action bar whose tabs are bound to a
 * ViewPager. It does this only once UpdateCaesService reports its check as done; otherwise it
 * shows a message and closes. The year starts as the current calendar year or the "ano" intent
 * extra, and 0 means all years from 2013 onward. A year picked in the menu dialog goes through
 * onNavigationItemSelected to the subtitle and to setNewYear, which stores it in currentYear for
 * fragments the pager builds later and pushes it into the arguments of fragments already built.
 * Tab and page selection follow each other through the two listeners set in createtabs.
 */
package com.veltevex.efatura;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.veltevex.efatura.fragment.GastosMesFragment;
import com.veltevex.efatura.fragment.GastosPorEntidadeFragment;
import com.veltevex.efatura.fragment.GastosPorSetorFragment;
import com.veltevex.efatura.fragment.GastosPorUserPorSetorFragment;
import com.veltevex.efatura.fragment.NumFaturasMesFragment;
import com.veltevex.efatura.service.UpdateCaesService;
import com.veltevex.efatura.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class NewEstatistica extends AppCompatActivity implements ActionBar.TabListener,
        GastosMesFragment.OnFragmentInteractionListener,
        GastosPorEntidadeFragment.OnFragmentInteractionListener,
        GastosPorSetorFragment.OnFragmentInteractionListener,
        GastosPorUserPorSetorFragment.OnFragmentInteractionListener,
        NumFaturasMesFragment.OnFragmentInteractionListener,
        ActionBar.OnNavigationListener{


    /**
     * Year choices for the menu dialog: index 0 is the all-years label and index k holds the year
     * 2012 + k, up to the current year.
     */
    private List<String> itemList = new ArrayList<>();
    /**
     * The selected year, where 0 means all years; getItem reads it for each fragment it builds.
     */
    private int currentYear = 0;


    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //validar se a verificacao dos CAEs ja foi feita
        if (UpdateCaesService.isCaeCheckDone(NewEstatistica.this)) {
            // When the check is not done, no layout is set and no pager adapter exists, so the
            // else branch only shows a dialog whose OK button finishes the activity.
            setContentView(R.layout.activity_new_estatistica);



            getSupportActionBar().setIcon(R.drawable.iconbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // List mode is set before the list navigation callbacks are registered, but createtabs
            // then switches the bar to tab mode, so year choices reach onNavigationItemSelected
            // through the menu dialog.
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);


            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date(System.currentTimeMillis()));

            currentYear = calendar.get(Calendar.YEAR);

            // An "ano" extra replaces the current year; a missing int value gives 0, which the
            // code treats as all years.
            if (getIntent() != null && getIntent().hasExtra("ano")){
                currentYear = getIntent().getIntExtra("ano",0);
                Log.d(NewEstatistica.class.getName(),"currentYear intent:" + currentYear);
            }

            itemList.add(getString(R.string.todas));

            // Adds 2013 through the current year inclusive, so the list holds (current year -
            // 2012) year entries after the label.
            for(int i = 2013; i < calendar.get(Calendar.YEAR) + 1;i++){
                itemList.add(String.valueOf(i));
            }

            Log.d(NewEstatistica.class.getName(),"currentYear:" + currentYear);

            getSupportActionBar().setListNavigationCallbacks(new ArrayAdapter<>(
                            this,
                            android.R.layout.simple_list_item_1,
                            android.R.id.text1,
                            itemList),this);

            // createtabs must run before setNewYear, because it builds the mSectionsPagerAdapter
            // that setNewYear dereferences.
            createtabs(currentYear);

            setNewYear(currentYear);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(NewEstatistica.this);
            builder.setMessage(R.string.estatisticaaexecutar).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Switches the bar to tab mode, sets the subtitle, attaches a new pager adapter and adds one
     * tab per page from getCount, so positions 0 to 3 get tabs titled by getPageTitle.
     */
    private void createtabs(int ano){
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        setSubtitleBasedOnYear(ano);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping the pager selects the matching tab and onTabSelected does the reverse, so both
        // stay on the same position.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a menu item with id 2 and order 2, always shown in the bar with its text;
        // onOptionsItemSelected matches on that id.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE,2,2,R.string.ano).setIcon(R.drawable.ic_today_white_24dp),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);


        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case 2:{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Picking entry which in the dialog is handled exactly like a navigation selection
                // at the same index; the item id 10 passed along is not read.
                builder.setTitle(R.string.ano).setItems(itemList.toArray(new String[itemList.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNavigationItemSelected(which,10);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }
            case android.R.id.home: {
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                Intent parentActivityIntent = new Intent(this, NewMainActivity.class);
                // Up navigation targets the home screen, whose benefit card opens this one.
                NavUtils.navigateUpTo(this, parentActivityIntent);
                return true;
            }

            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab positions equal pager positions because the tabs were added in page order.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }


    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Log.d(NewEstatistica.class.getName(),"onNavigationItemSelected i:" + (itemList.get(itemPosition)) + " . i:"+itemPosition);
        // Stays 0 when the entry is not a number; for index 0, the all-years label,
        // Integer.valueOf throws and the exception is swallowed, while index 1 parses to 2013.
        int ano = 0;

        try {
            ano = Integer.valueOf(itemList.get(itemPosition));
        }catch (Exception ex){}

        setSubtitleBasedOnYear(ano);

        setNewYear(ano);
        return true;
    }

    private void setSubtitleBasedOnYear(int ano){
        // A positive year gives a single-year subtitle; 0 or less shows the range from 2013 to the
        // current calendar year.
        if (ano >  0){
            getSupportActionBar().setSubtitle(getString(R.string.facturasdoano) + " " + ano);
        }else{
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date(System.currentTimeMillis()));

            getSupportActionBar().setSubtitle(getString(R.string.facturasdoano) + " 2013 - " + calendar.get(Calendar.YEAR));
        }
    }

    /**
     * Records the year for fragments that getItem builds later and hands it to the adapter for the
     * fragments already built.
     */
    public void setNewYear(int currentYear) {
        Log.d(NewEstatistica.class.getName(), "setNewYear" + currentYear);
        this.currentYear = currentYear;
        mSectionsPagerAdapter.updateAno(currentYear);
    }


    /**
     * Builds the statistics fragments on demand and keeps every fragment it returns in
     * fragmentList, so later year changes can reach them.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {



        private List<Fragment> fragmentList = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position. Each
         * new fragment gets a fresh bundle with the value of currentYear at that moment, so pages
         * built after a year change start with that year.
         */
        @Override
        public Fragment getItem(int position) {



            Bundle bundle = new Bundle();
            bundle.putInt("ano",currentYear);


            switch (position) {
                case 0: {
                    Fragment fragment = new GastosPorSetorFragment();
                    fragment.setArguments(bundle);
                    fragmentList.add(fragment);
                    return fragment;
                }
                case 1: {
                    Fragment fragment = new GastosPorEntidadeFragment();
                    fragment.setArguments(bundle);
                    fragmentList.add(fragment);
                    return fragment;
                }
                case 2: {
                    Fragment fragment = new GastosMesFragment();
                    fragment.setArguments(bundle);
                    fragmentList.add(fragment);
                    return fragment;
                }
                case 3: {
                    Fragment fragment = new NumFaturasMesFragment();
                    fragment.setArguments(bundle);
                    fragmentList.add(fragment);
                    return fragment;
                }
                case 4: {
                    Fragment fragment = new GastosPorUserPorSetorFragment();
                    fragment.setArguments(bundle);
                    fragmentList.add(fragment);
                    return fragment;
                }
                default:{
                    Fragment fragment = null;
                    fragment.setArguments(bundle);
                    fragmentList.add(fragment);
                    return fragment;
                }
            }
        }

        /**
         * Passes the new year to every fragment created so far.
         */
        public void updateAno(int ano) {

            Log.d(NewEstatistica.class.getName(),"Notifying :" + fragmentList.size() + " ano: " + ano);

            // One shared bundle is set as the arguments of every tracked fragment; whether a
            // fragment reloads on the new value depends on how it reads its arguments.
            Bundle bundle = new Bundle();
            bundle.putInt("ano", ano);

            for (Fragment fragment : fragmentList) {
                fragment.setArguments(bundle);
            }

        }

        @Override
        public int getCount() {
            // Four pages, so the pager requests only positions 0 to 3 and only those get tabs.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale.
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
                case 4:
                    return getString(R.string.faturaspormes).toUpperCase(l);
            }
            return null;
        }
    }

}
