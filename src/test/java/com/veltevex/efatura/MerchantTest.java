/*
 * Checks the merchant list and merchant detail screens against totals computed from the synced
 * invoices with StatisticsTest's helpers. Rows are keyed by merchant NIF, and listed() also
 * records each row's position so open() can tap a merchant by NIF. Amounts are compared in cents
 * with credit notes subtracted, and counts are taken from the row text. The detail check adds up
 * one merchant across all years.
 */
package com.veltevex.efatura;

import static com.veltevex.efatura.StatisticsTest.ANO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.veltevex.efatura.dao.Factura;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MerchantTest {

    @Rule
    public final ExternalResource server = App.server();

    // merchants of the server's data: a pharmacy with invoices in two years, a clinic with one
    static final String FARMACIA = "507654323";
    static final String CLINICA = "504567896";
    // a supermarket with a credit note
    static final String HIPERMERCADO = "506112390";
    private App app;

    @Before
    public void setUp() throws Exception {
        app = App.loginAs("123456789", "ana2024")
                .click("comerciantes");
    }

    /** Column R.id.nif (or id) -> the texts of each row of the merchant list. */
    private Map<String, String[]> listed() {
        ListView list = (ListView) app.current().findViewById(android.R.id.list);
        Map<String, String[]> out = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.put(((TextView) row.findViewById(R.id.nif)).getText().toString(), new String[]{
                    ((TextView) row.findViewById(R.id.nome)).getText().toString(),
                    ((TextView) row.findViewById(R.id.valor)).getText().toString(), String.valueOf(i)});
        }
        return out;
    }

    private void assertListShowsTheTotalsOf(int ano) {
        // Year 0 tallies every year. The key sets must match exactly, so a listed merchant without
        // invoices, or a merchant missing from the list, fails.
        Map<String, Long> totals = StatisticsTest.tally(ano, Factura::getNifEmitente, false);
        Map<String, Long> counts = StatisticsTest.tally(ano, Factura::getNifEmitente, true);
        Map<String, String[]> rows = listed();
        assertEquals(totals.keySet(), rows.keySet());
        for (String nif : rows.keySet()) {
            // The NIF is the assertion message, naming the merchant whose total or count differs.
            assertEquals(nif, totals.get(nif).longValue(), StatisticsTest.cents(rows.get(nif)[1]));
            assertEquals(nif, counts.get(nif).longValue(), StatisticsTest.count(rows.get(nif)[1]));
        }
    }

    private App open(String nif) {
        // Selects the list item at the position listed() recorded for this NIF.
        return app.choose("android:list", Integer.parseInt(listed().get(nif)[2]));
    }

    private void assertDetailShowsTheTotalsOf(String nif) {
        // A key of "" for this merchant's invoices and null for all others collapses the tally
        // into one sum over all years. For 3 invoices adding up to 2550 cents, the expected text
        // is "Total: 25.5 € (3 faturas)", because the total is printed as a double of euros with
        // Locale.ROOT.
        long total = StatisticsTest.tally(0, f -> nif.equals(f.getNifEmitente()) ? "" : null, false).get("");
        long count = StatisticsTest.tally(0, f -> nif.equals(f.getNifEmitente()) ? "" : null, true).get("");
        // The detail list has one child view per invoice.
        assertEquals(count, ((ViewGroup) app.view("listafaturaslayout")).getChildCount());
        assertEquals(String.format(Locale.ROOT, "Total: %s € (%d faturas)", total / 100.0, count),
                ((TextView) app.view("valortotal")).getText().toString());
    }

    @Test
    public void listShowsEachMerchantsTotalsAndOpensItsInvoicesAndMonthlyChart() {
        assertListShowsTheTotalsOf(0);

        open(FARMACIA);
        assertTrue(app.current() instanceof EmitenteDetailActivity);
        assertDetailShowsTheTotalsOf(FARMACIA);
        // one line per year, January to December, in whole euros
        LineChart chart = (LineChart) app.click("contactos").view("chart");
        // There are two lines because the pharmacy has invoices in two years; each line's label is
        // its year.
        assertEquals(2, chart.getData().getDataSets().size());
        for (LineDataSet line : chart.getData().getDataSets()) {
            final int ano = Integer.parseInt(line.getLabel());
            Map<String, Long> months = StatisticsTest.tally(ano, f -> FARMACIA.equals(f.getNifEmitente()) ? StatisticsTest.month(f) : null, false);
            for (Entry e : line.getYVals()) {
                // X index 0 is January, so the month key is index plus 1. A month without invoices
                // is expected at 0, and 12345 cents expects 123, since both sides drop the
                // fraction.
                Long cents = months.get(String.valueOf(e.getXIndex() + 1));
                assertEquals(line.getLabel() + "/" + (e.getXIndex() + 1), cents == null ? 0 : cents / 100, (long) e.getVal());
            }
        }

        // a credit note counts against the merchant's total
        app.back();
        open(HIPERMERCADO);
        assertDetailShowsTheTotalsOf(HIPERMERCADO);

        // The year dialog is chosen by position, ANO - 2012; the subtitle then shows that year.
        app.back().menu("Ano").choose(null, ANO - 2012);
        assertEquals(String.valueOf(ANO), ((EmitenteListActivity) app.current()).getSupportActionBar().getSubtitle());
        assertListShowsTheTotalsOf(ANO);
    }

    @Test
    public void renamedMerchantShowsItsNewNameHereAndInTheList() {
        // Element 0 of a listed row is the merchant name.
        String name = listed().get(CLINICA)[0];
        open(CLINICA);
        assertEquals(name, ((EmitenteDetailActivity) app.current()).getSupportActionBar().getTitle());

        // The address button opens a dialog showing the current name. Confirming a new name and
        // address retitles the detail screen and, after going back, the list row.
        app.click("moradaempresa");
        assertEquals(name, ((TextView) app.view("oldname")).getText().toString());
        app.type("novoNome", "Clínica do Parque").type("novoEndereco", "Rua do Parque 3, Lisboa")
                .press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Clínica do Parque", ((EmitenteDetailActivity) app.current()).getSupportActionBar().getTitle());
        app.back();
        assertEquals("Clínica do Parque", listed().get(CLINICA)[0]);
    }
}
