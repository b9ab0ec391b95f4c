/*
 * Robolectric tests that drive the venue picker from two screens, a merchant's detail and an
 * invoice's detail. Before each test, the JUnit rule from App.server() runs and the app logs in.
 * The search helper types a name and an address, runs the search and reads back the listed names.
 * Each test then picks one result and checks that the screen it returns to shows that venue's name
 * and address.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.veltevex.efatura.db.FacturasDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VenuePickerTest {

    /**
     * ExternalResource is a JUnit rule, so App.server()'s resource runs its before step ahead of
     * each test and its after step once the test ends.
     */
    @Rule
    public final ExternalResource server = App.server();

    private App app;

    @Before
    public void setUp() throws Exception {
        // Every test starts from this login, so the lists and screens opened below show this
        // account's data.
        app = App.loginAs("123456789", "ana2024");
    }

    /** Searches the venue picker and gives the names it lists. */
    private List<String> search(String nome, String morada) {
        app.type("nome", nome).type("morada", morada).click("pesquisar");
        // Checking the button after the click fails the test here, before the list is read, if the
        // picker left search disabled.
        assertTrue(app.view("pesquisar").isEnabled());
        ListView list = (ListView) app.current().findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Each row is built through the adapter's getView with no recycled view, and its R.id.nome
        // text is taken, so names come back in list order; no results give an empty list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nome)).getText().toString());
        }
        return names;
    }

    @Test
    public void venueChosenForAMerchantBecomesItsNameAddressAndMap() {
        // the supermarket of the server's data, with four invoices; its venue is in Porto
        String nif = "506112390";
        app.click("comerciantes");
        ListView merchants = (ListView) app.current().findViewById(android.R.id.list);
        // The row is found by NIF rather than fixed, so the test does not depend on the order of
        // the merchant list.
        int row = 0;
        while (!nif.equals(((com.veltevex.efatura.dao.Emitente) merchants.getAdapter().getItem(row)).getNif())) row++;
        // Opens that merchant, taps its address and answers the dialog with the neutral button,
        // which must lead to the venue picker.
        app.choose("android:list", row).click("moradaempresa").press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(app.current() instanceof VenuesActivity);

        // a city the server does not know finds nothing
        assertEquals(Arrays.asList(), search("Boa Compra", "Faro"));
        // Only the city differs from the search above, so the empty result there comes from the
        // address alone.
        assertEquals(Arrays.asList("Hipermercado Boa Compra"), search("Boa Compra", "Porto"));
        // The single result is chosen, which must return to the merchant's detail screen.
        app.choose("android:list", 0);

        assertTrue(app.current() instanceof EmitenteDetailActivity);
        assertEquals("Hipermercado Boa Compra", ((EmitenteDetailActivity) app.current()).getSupportActionBar().getTitle());
        assertEquals("Avenida da Boavista 1800", ((TextView) app.view("moradaempresa")).getText().toString());
        // The merchant keeps all four of its invoices under the same NIF after the pick, so
        // choosing a venue renames it without moving its invoices.
        assertEquals(4, FacturasDB.getInstance(app.current()).getAllFacturasFromEmitente(nif, "4e7c3b2a1d0f9e8d7c6b5a49", 0).size());
        app.view("picturemap").performClick();
        // The map tap must start a geo: intent in the form q=latitude,longitude(label), using the
        // venue's coordinates and name.
        assertEquals("geo:0,0?q=41.1579,-8.6291(Hipermercado Boa Compra)",
                shadowOf(app.current()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void venueChosenFromAnInvoiceBecomesItsMerchant() {
        // an invoice of the restaurant of the server's data, in Lisbon
        app.current().startActivity(new Intent(app.current(), FaturaDetailActivity.class).putExtra("item_id", "1000001"));
        app.settle().click("localizarempresa").press(DialogInterface.BUTTON_NEUTRAL);

        // Two venues match, in this order, so index 1 below picks the second one.
        assertEquals(Arrays.asList("Cantinho do Avillez", "Restaurante O Cantinho"), search("Cantinho", "Lisboa"));
        app.choose("android:list", 1);
        // Choosing goes back to the invoice screen, and its merchant fields now show the chosen
        // venue.
        assertTrue(app.current() instanceof FaturaDetailActivity);
        assertEquals("Restaurante O Cantinho", ((TextView) app.view("nomecomercial")).getText().toString());
        assertEquals("Rua da Madalena 112", ((TextView) app.view("moradaempresa")).getText().toString());
    }
}
