/*
 * End-to-end Robolectric tests of account management. Each test logs in as the main taxpayer,
 * opens the accounts screen and drives its dialogs and list rows through App. The stub portal runs
 * as a separate process, one per test. The results are checked in the FacturasDB singleton, which
 * the tests read directly instead of through the screens.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.veltevex.efatura.db.FacturasDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Rule
    public final ExternalResource server = App.server();

    private static final String CARLOS = "218734654";
    private FacturasDB db;

    @Before
    public void setUp() throws Exception {
        // This is fetched after the rule's reset, through the same getInstance the app calls.
        db = FacturasDB.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Logs in, which waits for the first sync, then opens the accounts screen from the options
     * menu.
     */
    private static App accounts() {
        return App.loginAs("123456789", "ana2024")
                .menu("Gestão de contas");
    }

    @Test
    public void addedAccountIsSyncedThenDisabledEnabledAndDeleted() {
        App app = accounts().click("fab").type("nif", CARLOS).type("password", "carlos.99")
                .press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.screen().contains("A conta de Carlos Manuel Pereira foi adicionada com sucesso."));
        // Dismisses the success dialog; otherwise view() and press() would keep acting on it
        // instead of on the screen.
        app.press(DialogInterface.BUTTON_POSITIVE);

        // Up goes home with the added NIF, and the home screen syncs it
        app.current().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Calling onOptionsItemSelected directly skips menu(), which finds items by title, so
        // settle must be called here to run the started home screen and its sync service.
        app.settle();
        assertTrue(app.current() instanceof NewMainActivity);
        assertTrue(app.log.toString().contains("service: UpdatefaturasService"));
        int invoices = db.getFacturaCount(CARLOS);
        // The stub portal returns four invoices for this NIF; the later counts are compared
        // against this value.
        assertEquals(4, invoices);

        // Position 1 is the second row; the final count of 1 shows the list held two accounts.
        app.menu("Gestão de contas").click("listacontas", 1, "enabled");
        assertFalse(db.getContribuinteByNif(CARLOS).isEnabled());
        // Disabling moves the invoices instead of deleting them: none are left in the default
        // table and all of them are in facturas2.
        assertEquals(0, db.getFacturaCount(CARLOS));
        assertEquals(invoices, db.getFacturaCount(CARLOS, "facturas2"));

        // Enabling the account again moves every invoice back, so the two counts swap.
        app.click("listacontas", 1, "enabled");
        assertTrue(db.getContribuinteByNif(CARLOS).isEnabled());
        assertEquals(invoices, db.getFacturaCount(CARLOS));
        assertEquals(0, db.getFacturaCount(CARLOS, "facturas2"));

        // Deleting needs the confirmation dialog; after it, both the account and its invoices are
        // gone.
        app.click("listacontas", 1, "removeaccountbutton").press(DialogInterface.BUTTON_POSITIVE);
        assertNull(db.getContribuinteByNif(CARLOS));
        assertEquals(0, db.getFacturaCount(CARLOS));
        assertEquals(1, ((ListView) app.view("listacontas")).getCount());
    }

    @Test
    public void wrongPasswordIsRefusedKeepingTheNifAndNothingIsSynced() {
        App app = accounts().click("fab").type("nif", CARLOS).type("password", "errada123")
                .press(DialogInterface.BUTTON_POSITIVE);
        // The refused password keeps the dialog open with the remaining attempts, and the typed
        // NIF stays in place.
        assertEquals("Senha errada. Tentativas restantes: 4.", ((TextView) app.view("errormessage")).getText().toString());
        assertEquals(CARLOS, ((TextView) app.view("nif")).getText().toString());
        assertNull(db.getContribuinteByNif(CARLOS));

        app.press(DialogInterface.BUTTON_NEGATIVE);
        // Clears the log so that an earlier entry for the sync service cannot satisfy the check
        // below.
        app.log.setLength(0);
        app.back();
        assertTrue(app.current() instanceof NewMainActivity);
        assertFalse(app.log.toString().contains("UpdatefaturasService"));
    }
}
