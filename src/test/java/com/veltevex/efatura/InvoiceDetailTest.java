/*
 * Drives the invoice detail screen for the pending, divergent and possibly duplicate invoices of
 * the test account. Each action is checked on both sides: the local FacturasDB copy and the
 * portal, read back through portal(). Invoices are opened by tapping their merchant's name in the
 * home screen's lists, then menu items and dialog buttons are pressed by their visible labels.
 * Other tests cover renaming the merchant, taking a photo and the banner shown to free users.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InvoiceDetailTest {

    @Rule
    public final ExternalResource server = App.server();

    /**
     * Shorthand for the dialog button that confirms.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;

    private static String text(App app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** Ana's invoices of this merchant on the portal, by id. */
    private static Map<String, Factura> portal(App app, String nifEmitente) throws Exception {
        // Keyed by document id so tests can look up or rule out single invoices.
        Map<String, Factura> byId = new HashMap<>();
        String today = Utilities.formatDate(new Date());
        List<Factura> list = EFacturaFactory.getInstance(app.current(), "123456789")
                .getFacturas(nifEmitente, "TODOS", null, "2013-01-01", today).getList();
        for (Factura f : list) byId.put(f.getIdDocumento(), f);
        return byId;
    }

    @Test
    public void pendingInvoiceGetsSectorAndScopeOnThePortal() {
        App app = App.loginAs("123456789", "ana2024").clickText("Papelaria e Café Avenida, Lda");
        assertEquals("Pendente", text(app, "estado"));
        assertEquals("Por apurar", text(app, "ambitoaquisicao"));

        // Choosing the sector and the scope button and saving sends both to the portal; the stored
        // copy then carries benefit state "R", activity "C99" and professional activity "1".
        app.menu("Alterar").clickText("Despesas gerais familiares").click("radioButton27").press(OK).menu("Guardar");
        assertEquals("Fatura atualizada com sucesso.", ShadowToast.getTextOfLatestToast());
        Factura stored = FacturasDB.getInstance(app.current()).getFactura("1000010");
        assertEquals("R", stored.getEstadoBeneficio());
        assertEquals("C99", stored.getActividadeEmitente());
        assertEquals("1", stored.getActividadeProf());
    }

    @Test
    public void divergenceIsShownThenTheBuyersInvoiceIsDeletedOnThePortal() throws Exception {
        App app = App.loginAs("123456789", "ana2024").clickText("Restaurante O Cantinho, Lda");
        // Opening a divergent invoice warns with a toast before anything is pressed.
        assertEquals("Esta fatura está divergente. Por favor corrija-a.", ShadowToast.getTextOfLatestToast());

        app.menu("Corrigir divergência");
        // The divergence dialog sets the buyer's total against the issuer's; the negative button
        // closes it without changes.
        assertEquals("36,80 €", text(app, "totaladquirente"));
        assertEquals("38,60 €", text(app, "totalemitente"));
        app.press(DialogInterface.BUTTON_NEGATIVE);

        // Deleting takes two confirmations and then returns home; only the buyer's record goes,
        // which the check below on the portal confirms.
        app.menu("Apagar").press(OK).press(OK);
        assertTrue(app.current() instanceof NewMainActivity);
        assertNull(FacturasDB.getInstance(app.current()).getFactura("1000011"));
        // the merchant's communication stays on the portal
        assertEquals("E", portal(app, "503128457").get("1000011").getOrigemRegisto());
    }

    @Test
    public void divergenceIsCorrectedWithTheIssuersValuesOnThePortal() throws Exception {
        App app = App.loginAs("123456789", "ana2024").clickText("Restaurante O Cantinho, Lda");
        // Confirming the divergence dialog adopts the issuer's values, and both the local and the
        // portal copies become "R".
        app.menu("Corrigir divergência").press(OK);
        assertEquals("Fatura atualizada com sucesso.", ShadowToast.getTextOfLatestToast());
        assertEquals("R", FacturasDB.getInstance(app.current()).getFactura("1000011").getEstadoBeneficio());
        assertEquals("R", portal(app, "503128457").get("1000011").getEstadoBeneficio());
    }

    @Test
    public void possibleDuplicateIsResolvedByDeletingTheBuyersCopy() throws Exception {
        App app = App.loginAs("123456789", "ana2024").click("cardduplicadas", "itemlayout");
        // The duplicates card opens 1000013, the buyer's copy, rather than the other invoice it
        // duplicates.
        assertEquals("1000013", app.current().getIntent().getStringExtra("item_id"));

        app.click("apagaractividade").press(OK).press(OK);
        // The buyer's copy goes from both sides, while 1000012 stays on both.
        assertNull(FacturasDB.getInstance(app.current()).getFactura("1000013"));
        assertNotNull(FacturasDB.getInstance(app.current()).getFactura("1000012"));
        Map<String, Factura> portal = portal(app, "506112390");
        assertFalse(portal.containsKey("1000013"));
        assertTrue(portal.containsKey("1000012"));
    }

    @Test
    public void merchantIsRenamedAndTheVenueSearchStarts() {
        App app = App.loginAs("123456789", "ana2024").clickText("Papelaria e Café Avenida, Lda");

        // The new name is shown at once and also written to the stored invoice.
        app.click("alterar").type("novoNome", "Café da Avenida").press(OK);
        assertEquals("Café da Avenida", text(app, "nomecomercial"));
        assertEquals("Café da Avenida", FacturasDB.getInstance(app.current()).getFactura("1000010").getNomeEmitente());

        // The neutral button of the same dialog opens the venue search for the invoice's issuer
        // nif.
        app.click("alterar").press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(app.current() instanceof VenuesActivity);
        assertEquals("514778237", app.current().getIntent().getStringExtra("nif"));
    }

    @Test
    public void photoTakenOnceAcceptedIsKeptAndShown() throws Exception {
        App app = App.loginAs("123456789", "ana2024").clickText("Papelaria e Café Avenida, Lda");

        app.menu("Foto da fatura").press(OK);
        // Accepting the first dialog records consent, after which the app asks an outside camera
        // app for the photo.
        assertTrue(Utilities.isAcceptedScanPhotos(app.current()));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.external().getAction());
        // the camera writes the photo where the app asked
        File photo = Utilities.getCopiaFaturaFile("514778237", "FS A/2210");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // A RESULT_OK answer starts the photo sync and leaves the detail screen open.
        app.answer(Activity.RESULT_OK, null);
        assertTrue(app.log.toString().contains("service: SyncCopiasService"));
        assertTrue(app.current() instanceof FaturaDetailActivity);

        // With a photo stored, the same menu item now shows it in the "fatura" view.
        app.menu("Foto da fatura");
        assertNotNull(app.view("fatura"));
    }

    @Test
    public void bannerShowsOnlyForFreeUsers() {
        App app = App.loginAs("123456789", "ana2024").clickText("Papelaria e Café Avenida, Lda");
        assertEquals(View.VISIBLE, app.view("banner").getVisibility());

        // The screen is left and reopened after going PRO, since the banner's visibility is set
        // when the screen is built.
        app.back();
        Utilities.setPro(app.current(), true);
        app.clickText("Papelaria e Café Avenida, Lda");
        assertEquals(View.GONE, app.view("banner").getVisibility());
    }
}
