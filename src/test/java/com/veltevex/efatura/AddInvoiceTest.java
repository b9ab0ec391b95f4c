/*
 * End-to-end tests of the hand-entered invoice form. Each test fills the fields, adds amount lines
 * through their dialog, picks a document type and submits with the Adicionar menu item. The
 * submission goes to the stub portal, and the resulting invoice is then looked up in FacturasDB by
 * its document number. Local validation errors show as toasts, while portal answers show as
 * dialogs, so the helpers read each one differently.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddInvoiceTest {

    @Rule
    public final ExternalResource server = App.server();

    private static final int OK = DialogInterface.BUTTON_POSITIVE;

    /**
     * Returns the latest toast's text; a step that shows no new toast would return the previous
     * toast's text.
     */
    private static String toastAfterAdding(App app) {
        app.menu("Adicionar");
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads the message of the dialog on top, which is where portal answers appear.
     */
    private static String message(App app) {
        return ((TextView) app.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Adds one amount line and confirms its dialog; it returns the App so calls can be chained.
     */
    private static App line(App app, String valor) {
        return app.click("adicionarlinha").type("valor", valor).press(OK);
    }

    /**
     * Keeps the last stored invoice with this number, or null if there is none, so a missing
     * invoice fails at the first getter call.
     */
    private static Factura stored(App app, String numero) {
        Factura stored = null;
        for (Factura f : FacturasDB.getInstance(app.current()).getAllFacturas()) {
            if (numero.equals(f.getNumeroDocumento())) stored = f;
        }
        return stored;
    }

    @Test
    public void invoiceAddedByHandIsRegisteredOnThePortalThenStored() {
        App app = App.loginAs("123456789", "ana2024").menu("Nova fatura");
        app.type("contribuinte", "507654323").type("numerodocumento", "FR 2026/777").type("codigocontrolo", "AB12");
        line(app, "12.30").clickText("Fatura-recibo").menu("Adicionar");
        assertEquals("Fatura adicionada com sucesso. Deseja guardar uma foto da fatura?", message(app));
        // Declining the photo goes back to the home screen.
        app.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.current() instanceof NewMainActivity);

        Factura stored = stored(app, "FR 2026/777");
        // stored as the portal lists it back
        assertEquals("FR", stored.getTipoDocumento());
        // Amounts are kept in cents, so 12.30 as typed becomes 1230.
        assertEquals(1230, stored.getValorTotal(), 0);
        assertEquals("AB12", stored.getHashDocumento());
        assertEquals("C05", stored.getActividadeEmitente());
    }

    @Test
    public void largeAmountIsSentWholeAndThePhotoGoesToTheNewInvoice() {
        App app = App.loginAs("123456789", "ana2024").menu("Nova fatura");
        app.type("contribuinte", "507654323").type("numerodocumento", "FR 2026/779");
        line(app, "150000.00").clickText("Fatura-recibo").menu("Adicionar");
        assertEquals("Fatura adicionada com sucesso. Deseja guardar uma foto da fatura?", message(app));
        // 150000.00 is stored whole as 15000000 cents.
        assertEquals(15000000, stored(app, "FR 2026/779").getValorTotal(), 0);
        // the merchant's older invoices on the portal are not taken for this one
        app.press(OK);
        // Accepting the photo leaves a screen whose intent carries the new invoice's id under
        // IDDOCUMENTO.
        assertEquals(stored(app, "FR 2026/779").getIdDocumento(),
                app.current().getIntent().getStringExtra(FaturaDetailActivity.IDDOCUMENTO));
    }

    @Test
    public void mistakesAreToldToTheUser() {
        // Each step fixes the previous mistake, so every toast names the next check in the order
        // the form applies them.
        App app = App.loginAs("123456789", "ana2024").menu("Nova fatura");
        assertEquals("Número de contribuinte inválido.", toastAfterAdding(app));
        app.type("contribuinte", "507654323");
        assertEquals("Insira o número da fatura.", toastAfterAdding(app));
        app.type("numerodocumento", "FR 2026/778");
        assertEquals("Insira pelo menos um valor.", toastAfterAdding(app));
        // A zero amount is refused inside the line dialog itself, so the toast is read directly
        // instead of after Adicionar.
        line(app, "0.00");
        assertEquals("O valor não pode ser zero.", ShadowToast.getTextOfLatestToast());
        line(app, "8.50").type("codigocontrolo", "AB");
        assertEquals("O código de controlo tem de ter 4 caracteres.", toastAfterAdding(app));
        // Once emptied, the control code passes the length check, so the user's own NIF,
        // 123456789, triggers the last check.
        app.type("codigocontrolo", "").type("contribuinte", "123456789");
        assertEquals("O NIF do comerciante não pode ser o seu.", toastAfterAdding(app));

        // the date picker offers no day after today
        app.click("data");
        assertTrue(((DatePickerDialog) app.dialog()).getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // Cancelling closes the picker, so later typing reaches the form.
        app.press(DialogInterface.BUTTON_NEGATIVE);

        // the portal refuses a merchant it does not know
        app.type("contribuinte", "500000000").menu("Adicionar");
        // 500000000 passes every local check, so the refusal comes from the portal as a dialog,
        // not as a toast.
        assertEquals("O NIF do comerciante está errado.", message(app));
    }
}
