/*
 * Checks the statistics pages for sectors, merchants, monthly spending and monthly counts against
 * tallies of the synced invoices, read straight from the store. Tests start from a home screen
 * whose benefit card is turned to ANO, pick pages with tab() and years through the Ano dialog, and
 * read chart entries and list rows into maps keyed by sector, merchant name or month. tally,
 * sector, month, cents and count are package-level so that MerchantTest reuses them. Values are
 * compared in cents, and in whole euros only where the chart draws euros.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.fragment.GastosMesFragment;
import com.veltevex.efatura.fragment.GastosPorEntidadeFragment;
import com.veltevex.efatura.fragment.GastosPorSetorFragment;
import com.veltevex.efatura.fragment.NumFaturasMesFragment;
import com.veltevex.efatura.service.UpdateCategoriasService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Rule
    public final ExternalResource server = App.server();

    /** A year with invoices whatever the date: the server dates them relative to today. */
    static final int ANO = ano();
    private App app;

    /**
     * Steps back 60 days and takes that date's year, so in roughly the first two months of a year
     * ANO is the previous year.
     */
    private static int ano() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -60);
        return c.get(Calendar.YEAR);
    }

    /** Logs in and turns the benefit card to ANO, the year of the screens it opens. */
    static App home() {
        App app = App.loginAs("123456789", "ana2024");
        while (!String.valueOf(ANO).equals(app.text("cardbeneficio", "title"))) app.click("cardbeneficio", "previousyear");
        return app;
    }

    @Before
    public void setUp() throws Exception {
        app = home();
    }

    /** Per key, the synced invoices of a year (0: all) in cents, credit notes negative, or their count; a null key skips one. */
    static Map<String, Long> tally(int ano, Function<Factura, String> key, boolean count) {
        Map<String, Long> out = new HashMap<>();
        for (Factura f : FacturasDB.getInstance(RuntimeEnvironment.getApplication()).getAllFacturas(ano, null)) {
            // A count adds 1 per invoice, while a sum adds the total in cents, negated for credit
            // notes (NC). Example: 5000 and 2000 cents plus a 1000-cent credit note under one key
            // give 6000, or 3 as a count.
            long v = count ? 1 : "NC".equals(f.getTipoDocumento()) ? -(long) f.getValorTotal() : (long) f.getValorTotal();
            // The key function runs twice, once to test for null and once to merge, so it must
            // return the same key each time.
            if (key.apply(f) != null) out.merge(key.apply(f), v, Long::sum);
        }
        return out;
    }

    static String sector(Factura f) {
        // Looks the sector up by the merchant's NIF through UpdateCategoriasService; the tests
        // require these names to equal the sector chart's labels.
        return UpdateCategoriasService.getCategoriaByCae(RuntimeEnvironment.getApplication(), null, f.getNifEmitente()).getName();
    }

    static String month(Factura f) {
        // Parses the two characters after the year and hyphen of the issue date, so "03" becomes
        // "3", the same form months() builds from the chart index.
        return String.valueOf(Integer.parseInt(f.getDataEmissaoDocumento().substring(5, 7)));
    }

    /** The amount before "€" in a row's text, in cents. */
    static long cents(String text) {
        // Example: "25.5 € (3)" gives 2550; rounding keeps a product such as 25.5 * 100 from
        // landing just below a whole cent.
        return Math.round(Double.parseDouble(text.substring(0, text.indexOf('€')).trim()) * 100);
    }

    /** The count in parentheses in a row's text. */
    static long count(String text) {
        // Example: "25.5 € (3)" gives 3; the text between the parentheses must be digits only.
        return Long.parseLong(text.substring(text.indexOf('(') + 1, text.indexOf(')')));
    }

    private Map<String, Long> bars() {
        BarChart chart = app.fragment(GastosPorSetorFragment.class).getView().findViewById(R.id.chart);
        List<BarEntry> entries = chart.getData().getDataSetByIndex(0).getYVals();
        Map<String, Long> out = new HashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            // Each bar takes its label from the x values at the same index, and its euro height is
            // turned back into rounded cents to compare with tally.
            out.put(chart.getData().getXVals().get(i), (long) Math.round(entries.get(i).getVal() * 100));
        }
        return out;
    }

    /** Month (1-12) -> value of the line chart of this page; months at 0 are left out. */
    private Map<String, Long> months(Class<? extends android.support.v4.app.Fragment> page) {
        LineChart chart = app.fragment(page).getView().findViewById(R.id.chart);
        Map<String, Long> out = new HashMap<>();
        for (Entry e : chart.getData().getDataSets().get(0).getYVals()) {
            // Zero months are dropped so the map can equal a tally, which has no key for months
            // without invoices.
            if (e.getVal() != 0) out.put(String.valueOf(e.getXIndex() + 1), (long) e.getVal());
        }
        return out;
    }

    /** The spending chart shows whole euros: each month's cents divided by 100. */
    private static Map<String, Long> euros(Map<String, Long> cents) {
        Map<String, Long> out = new HashMap<>();
        for (Map.Entry<String, Long> e : cents.entrySet()) {
            // Integer division truncates, so 12399 cents gives 123, and a month under one euro is
            // dropped just as a zero point is.
            if (e.getValue() / 100 != 0) out.put(e.getKey(), e.getValue() / 100);
        }
        return out;
    }

    /** Name -> text of the amount column of the rows under this page's list. */
    private Map<String, String> rows(Class<? extends android.support.v4.app.Fragment> page) {
        // Reads the rows under the chart, keyed by the comerciante text, which on the sector page
        // holds the sector name.
        ViewGroup list = app.fragment(page).getView().findViewById(R.id.itemslist);
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.put(((TextView) list.getChildAt(i).findViewById(R.id.comerciante)).getText().toString(),
                    ((TextView) list.getChildAt(i).findViewById(R.id.valor)).getText().toString());
        }
        return out;
    }

    @Test
    public void eachTabShowsWhatTheYearsSyncedInvoicesAddUpTo() {
        app.click("estatistica");
        assertTrue(app.current() instanceof NewEstatistica);

        Map<String, Long> sectors = tally(ANO, StatisticsTest::sector, false);
        Map<String, Long> sectorCounts = tally(ANO, StatisticsTest::sector, true);
        // The bars must equal the sums exactly: one bar for each sector with invoices, and no
        // others.
        assertEquals(sectors, bars());
        Map<String, String> sectorRows = rows(GastosPorSetorFragment.class);
        assertEquals(sectors.keySet(), sectorRows.keySet());
        for (String name : sectorRows.keySet()) {
            // Sector rows are compared by count here, while merchant rows on tab 1 are compared by
            // amount.
            assertEquals(name, sectorCounts.get(name).longValue(), count(sectorRows.get(name)));
        }

        app.tab(1);
        Map<String, Long> merchants = tally(ANO, Factura::getNomeEmitente, false);
        Map<String, String> merchantRows = rows(GastosPorEntidadeFragment.class);
        assertEquals(merchants.keySet(), merchantRows.keySet());
        for (String name : merchantRows.keySet()) {
            assertEquals(name, merchants.get(name).longValue(), cents(merchantRows.get(name)));
        }

        app.tab(2);
        assertEquals(euros(tally(ANO, StatisticsTest::month, false)), months(GastosMesFragment.class));
        app.tab(3);
        assertEquals(tally(ANO, StatisticsTest::month, true), months(NumFaturasMesFragment.class));
    }

    @Test
    public void theYearDialogRedrawsThePagesForTheChosenYear() {
        // The year chosen in the dialog applies to every page, which is checked here on tab 2 and
        // then on tab 0.
        app.click("estatistica").tab(2).menu("Ano").choose(null, ANO - 1 - 2012);
        assertEquals(euros(tally(ANO - 1, StatisticsTest::month, false)), months(GastosMesFragment.class));
        app.tab(0);
        assertEquals(tally(ANO - 1, StatisticsTest::sector, false), bars());

        // "Todas": sectors of every year; the monthly charts have no year to show
        app.menu("Ano").choose(null, 0);
        assertEquals(tally(0, StatisticsTest::sector, false), bars());
        app.tab(2);
        LineChart chart = app.fragment(GastosMesFragment.class).getView().findViewById(R.id.chart);
        // No data at all, rather than an empty line.
        assertNull(chart.getData());
    }

    @Test
    public void thePagesKeepTheChosenYearOnRotation() {
        app.click("estatistica").tab(3).menu("Ano").choose(null, ANO - 1 - 2012);
        // recreate() rebuilds the activity as a rotation would; after settle, every page must
        // still show the previous year.
        app.current().recreate();
        app.settle();
        assertEquals(tally(ANO - 1, StatisticsTest::sector, false), bars());
        app.tab(1);
        assertEquals(tally(ANO - 1, Factura::getNomeEmitente, false).keySet(), rows(GastosPorEntidadeFragment.class).keySet());
        app.tab(2);
        assertEquals(euros(tally(ANO - 1, StatisticsTest::month, false)), months(GastosMesFragment.class));
        app.tab(3);
        assertEquals(tally(ANO - 1, StatisticsTest::month, true), months(NumFaturasMesFragment.class));
    }

    @Test
    public void rowsOpenTheSectorsInvoicesAndTheMerchant() {
        app.click("estatistica");
        ViewGroup sectors = app.fragment(GastosPorSetorFragment.class).getView().findViewById(R.id.itemslist);
        String name = ((TextView) sectors.getChildAt(0).findViewById(R.id.comerciante)).getText().toString();
        sectors.getChildAt(0).performClick();
        // settle runs the click so the dialog exists before its title is read.
        app.settle();
        assertEquals(name, shadowOf(app.dialog()).getTitle());
        // Opens the dialog's first invoice, whose detail must belong to the tapped sector.
        app.choose("listView", 0);
        assertTrue(app.current() instanceof FaturaDetailActivity);
        Factura f = FacturasDB.getInstance(app.current()).getFactura(app.current().getIntent().getStringExtra("item_id"));
        assertEquals(name, sector(f));

        app.back();
        // Back returns to statistics with the sector dialog still open, so the dialog is dismissed
        // before changing tab.
        app.dialog().dismiss();
        app.tab(1);
        ViewGroup merchants = app.fragment(GastosPorEntidadeFragment.class).getView().findViewById(R.id.itemslist);
        merchants.getChildAt(0).performClick();
        app.settle();
        assertTrue(app.current() instanceof EmitenteDetailActivity);
        assertEquals(((TextView) merchants.getChildAt(0).findViewById(R.id.comerciante)).getText().toString(),
                ((EmitenteDetailActivity) app.current()).getSupportActionBar().getTitle());

        // the older pager of the same pages is registered and shows the sectors of this year
        Intent older = new Intent(app.current(), MainActivity.class);
        // resolveActivity confirms the manifest declares MainActivity before it is started.
        assertNotNull(app.current().getPackageManager().resolveActivity(older, 0));
        app.current().startActivity(older);
        app.settle();
        // Compared with the calendar year, not ANO.
        assertEquals(tally(Calendar.getInstance().get(Calendar.YEAR), StatisticsTest::sector, false).keySet(),
                rows(GastosPorSetorFragment.class).keySet());
    }
}
