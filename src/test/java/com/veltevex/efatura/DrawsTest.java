/*
 * Opens the draws list from the home screen's lottery card and checks its order and one draw's
 * detail screen. Four draws are listed newest first, so position 3 is the oldest. Its detail must
 * show the date 66 days before today in yyyy-MM-dd, a winning coupon, the coupon count and the
 * ordinary draw type.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DrawsTest {

    @Rule
    public final ExternalResource server = App.server();

    private static String text(App app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    @Test
    public void drawsOfTheSyncAreListedNewestFirstAndOneOpens() {
        App.loginAs("123456789", "ana2024");
        // the draws card reads the stored draws when the home screen opens: open the app again
        App app = App.launch().click("cardsorteio", 0, "vermais");
        assertTrue(app.current() instanceof ConcursoListActivity);
        // The "android:" prefix looks up the platform's list id rather than one of the app's ids.
        ListView list = (ListView) app.view("android:list");
        assertEquals(4, list.getCount());

        // the oldest draw (301, 66 days ago) is the one Ana won
        app.choose("android:list", 3);
        assertTrue(app.current() instanceof ConcursoDetailActivity);
        // The expected date is computed from today because the server's draw dates are relative to
        // the day the test runs.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -66);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), text(app, "data"));
        assertEquals("Sim", text(app, "cupaovencedor"));
        assertEquals("91", text(app, "meuscupoes"));
        assertEquals("Sorteio ordinário", text(app, "tipoconcurso"));
    }
}
