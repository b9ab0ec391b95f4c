/*
 * Checks the category list screen against totals computed separately from the year's synced
 * invoices. Each row with at least one invoice is parsed into cents and an invoice count, keyed by
 * the row's name. Both maps must equal what StatisticsTest.tally gives when it groups the year's
 * invoices by sector, once summing amounts and once counting them.
 */
package com.veltevex.efatura;

import static com.veltevex.efatura.StatisticsTest.ANO;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Rule
    public final ExternalResource server = App.server();

    @Test
    public void eachCategoryShowsWhatTheYearsSyncedInvoicesAddUpTo() {
        App app = StatisticsTest.home().click("categorias");
        // The subtitle names the year the screen summarises, which must be the same ANO the
        // expected tallies are built for.
        assertEquals(String.valueOf(ANO), ((CategoriaListActivity) app.current()).getSupportActionBar().getSubtitle());

        ListView list = (ListView) app.current().findViewById(android.R.id.list);
        Map<String, Long> values = new HashMap<>();
        Map<String, Long> counts = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, not read from laid-out children, so rows
            // that would be off screen are checked too.
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.nome)).getText().toString();
            String valor = ((TextView) row.findViewById(R.id.valor)).getText().toString();
            // "Others" is listed even when no invoice of the year falls in it
            if (StatisticsTest.count(valor) == 0) continue;
            values.put(name, StatisticsTest.cents(valor));
            counts.put(name, StatisticsTest.count(valor));
        }
        // tally's last argument picks amounts (false) or counts (true); a category missing from
        // either map, or extra in it, fails the map equality.
        assertEquals(StatisticsTest.tally(ANO, StatisticsTest::sector, false), values);
        assertEquals(StatisticsTest.tally(ANO, StatisticsTest::sector, true), counts);
    }
}
