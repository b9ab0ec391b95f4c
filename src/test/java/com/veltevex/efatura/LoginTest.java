/*
 * Exercises the login form after the privacy policy has been accepted, checking each attempt's
 * outcome both on screen and in the account store. The login helper returns null on success and
 * otherwise reads and dismisses the error dialog, so several attempts can run in a row within one
 * test.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.db.FacturasDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final ExternalResource server = App.server();

    private App app;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the login form: the policy box is ticked and continuar pressed.
        app = App.launch().click("acceptedbox").click("continuar");
    }

    /** Logs in from the form; returns the error dialog's message (the dialog is closed), or null. */
    private String login(String nif, String password) {
        app.type("nif", nif).type("password", password).click("loginbutton");
        // Leaving LoginActivity counts as success; only a failed attempt leaves a dialog to read.
        if (!(app.current() instanceof LoginActivity)) return null;
        String message = ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString();
        // Closing the dialog returns to the form, so the next call can type again.
        app.press(DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    private static FacturasDB db() {
        return FacturasDB.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void rightNifAndPasswordStoreTheAccountAndOpenTheHomeScreen() {
        assertNull(login("123456789", "ana2024"));
        assertTrue(app.current() instanceof NewMainActivity);

        Contribuinte conta = db().getContribuinteByNif("123456789");
        assertEquals("Ana Sofia Martins", conta.getNome());
        assertTrue(conta.isPrincipal());
        assertEquals("ana2024", conta.getPass());
        // Reads the raw column to show that the store keeps something other than the typed
        // password, even though getPass gives the typed one back.
        Cursor c = db().getReadableDatabase().rawQuery("select contapass from accounts", null);
        c.moveToFirst();
        assertNotEquals("ana2024", c.getString(0));
        c.close();
    }

    @Test
    public void wrongPasswordsCountDownTheTriesUntilTheAccountIsBlocked() {
        // Five wrong tries count 4, 3, 2, 1 and then 0 left; a sixth try, with the right password,
        // is still refused with 0.
        assertEquals("Senha errada. Tentativas restantes: 4.", login("207463182", "errada"));
        for (int left = 3; left > 0; left--) {
            assertEquals("Senha errada. Tentativas restantes: " + left + ".", login("207463182", "errada"));
        }
        assertEquals("Senha errada. Tentativas restantes: 0.", login("207463182", "errada"));
        // blocked: the right password is refused too
        assertEquals("Senha errada. Tentativas restantes: 0.", login("207463182", "rui12345"));
        // Neither a failed nor a blocked attempt stores an account.
        assertEquals(0, db().getNumAccounts());
    }

    @Test
    public void invalidNifEmptyFieldsAndExpiredPasswordShowTheirOwnMessage() {
        assertEquals("Número de contribuinte inválido.", login("123456780", "ana2024"));
        // An empty NIF gets the same message as an invalid one, while an empty password gets the
        // portal's generic refusal.
        assertEquals("Número de contribuinte inválido.", login("", "ana2024"));
        assertEquals("Não foi possível entrar no Portal das Finanças.", login("123456789", ""));
        assertEquals("A sua senha expirou. Altere-a no Portal das Finanças e tente de novo.",
                login("192837460", "joana-exp"));
        assertTrue(app.current() instanceof LoginActivity);
        assertEquals(0, db().getNumAccounts());
    }
}
