/*
 * Drives the invoice list screens after logging in, using the server's data. Each test reads its
 * expected row counts back from the invoice store that the login sync filled, so per-year counts
 * follow whatever dates the server gives its invoices. The first test chains year, text and state
 * filters on one list, then checks that a sync broadcast redraws it. The second walks the year
 * tabs and a year passed in an intent extra.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.service.UpdatefaturasService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvoiceListTest {

    @Rule
    public final ExternalResource server = App.server();

    /**
     * Counts the adapter rows of android.R.id.list, so it works only while the current activity
     * holds such a list.
     */
    private static int rows(App app) {
        return ((ListView) app.current().findViewById(android.R.id.list)).getAdapter().getCount();
    }

    /** The year of a stored invoice (the server dates its invoices relative to today), and how many it holds. */
    private static String yearOf(App app, String id) {
        return String.valueOf(FacturasDB.getInstance(app.current()).getFactura(id).getAno());
    }

    /**
     * Counts stored invoices whose year, as text, equals the given year, taken from the whole
     * store rather than the rows on screen.
     */
    private static int invoicesOf(App app, String year) {
        int n = 0;
        for (Factura f : FacturasDB.getInstance(app.current()).getAllFacturas()) {
            if (year.equals(String.valueOf(f.getAno()))) n++;
        }
        return n;
    }

    @Test
    public void listOfAYearIsFilteredSearchedRefreshedAndOpensAnInvoice() throws Exception {
        App app = App.loginAs("123456789", "ana2024").clickText("Ver mais");
        assertTrue(app.current() instanceof FaturaListActivity);
        // 18 is every synced invoice, because no filter is applied yet.
        assertEquals(18, rows(app));

        String year = yearOf(app, "1000003");
        app.menu("Ano").clickText(year);
        assertEquals(invoicesOf(app, year), rows(app));
        app.search("Farm");
        assertEquals(1, rows(app));
        // An empty search clears the text filter, so the next year filter counts from the whole
        // set.
        app.search("");
        app.menu("Ano").clickText(yearOf(app, "1000010")).menu("Estado").clickText("Pendentes");
        assertEquals(1, rows(app));

        // the pending invoice is resolved on the portal; the next sync's broadcast refreshes the list
        EFacturaFactory.getInstance(app.current(), "123456789").resolverPendencia("1000010", "C99", 1);
        app.current().startService(new Intent(app.current(), UpdatefaturasService.class));
        // settle lets the service run and its broadcast arrive before the count is read; without
        // it the list would still show the pending row.
        app.settle();
        assertEquals(0, rows(app));

        // Switching back to Todas brings the resolved invoice back, and tapping its merchant opens
        // the detail carrying that invoice's id.
        app.menu("Estado").clickText("Todas").clickText("Papelaria e Café Avenida, Lda");
        assertTrue(app.current() instanceof FaturaDetailActivity);
        assertEquals("1000010", app.current().getIntent().getStringExtra("item_id"));
    }

    @Test
    public void yearTabsListTheirOwnYear() {
        App app = App.loginAs("123456789", "ana2024");
        // The tab screen is started directly, and app now refers to it instead of the home screen.
        app = App.start(new Intent(app.current(), NewVerFaturas.class));
        List<Fragment> tabs = ((AppCompatActivity) app.current()).getSupportFragmentManager().getFragments();
        // Fragment 0 is the tab with every invoice, hence the full 18.
        assertEquals(18, ((ListFragment) tabs.get(0)).getListAdapter().getCount());
        // the first year tab is this year's
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(year, ((AppCompatActivity) app.current()).getSupportActionBar().getTabAt(1).getText());
        assertEquals(invoicesOf(app, year), ((ListFragment) tabs.get(1)).getListAdapter().getCount());

        app.clickText("Hipermercado Boa Compra, SA");
        assertTrue(app.current() instanceof FaturaDetailActivity);

        // a year handed on as text lists that year
        year = yearOf(app, "1000008");
        // The year goes in as a string extra named ano, not as an int.
        app = App.start(new Intent(app.current(), FaturaListActivity.class).putExtra("ano", year));
        assertEquals(invoicesOf(app, year), rows(app));
    }
}
