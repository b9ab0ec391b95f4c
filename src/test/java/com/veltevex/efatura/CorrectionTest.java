/*
 * Exercises the screens that fix invoices flagged on the portal: the batch correction list for
 * pending and divergent invoices, and the pharmacy screens that ask for a prescription value. Each
 * test logs in or launches through App and drives the views. It then checks both the local side
 * (FacturasDB, or the ids Utilities keeps of invoices awaiting a prescription) and the portal
 * through EFacturaFactory, so a correction that reaches only one side fails. The adapter test
 * builds CorrigirFaturasFarmaciaAdapter directly, to check that a recycled row writes only to the
 * invoice it currently shows.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltevex.efatura.adapter.CorrigirFaturasFarmaciaAdapter;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.LinhaFactura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.service.UpdatefaturasService;
import com.veltevex.efatura.utils.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CorrectionTest {

    @Rule
    public final ExternalResource server = App.server();

    /** Ana's invoices the portal still asks a prescription value for. */
    private static List<String> portalAsksPrescription(App app) throws Exception {
        return EFacturaFactory.getInstance(app.current(), "123456789").getFacturasSaude(2013);
    }

    @Test
    public void invalidInvoicesAreCorrectedInABatch() {
        App app = App.loginAs("123456789", "ana2024").clickText("Corrigir todas");
        assertTrue(app.current() instanceof CorrigirFaturasActivity);
        // Two invoices start out invalid: the pending one and the divergent one.
        assertEquals(2, ((ListView) app.view("list")).getAdapter().getCount());

        // the pending invoice gets "general expenses"; the divergent one cannot be resolved so
        ListView list = (ListView) app.view("list");
        // Only rows laid out as children are searched; with two items both rows are present.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Papelaria e Café Avenida, Lda".equals(((TextView) row.findViewById(R.id.comerciante)).getText().toString())) {
                // Clicking "outros" on the pending invoice's row assigns it to general expenses
                // before the batch is sent.
                row.findViewById(R.id.outros).performClick();
            }
        }
        app.menu("Corrigir");
        // After the batch only the divergent invoice is left; app.screen() is the failure message,
        // so a failure shows what was on screen.
        assertEquals(app.screen(), 1, list.getAdapter().getCount());
        // The item that could not be fixed keeps the portal's error as its fix status, so the list
        // can show why it stayed.
        assertEquals("Erro temporário no portal. Tente mais tarde.", ((Factura) list.getAdapter().getItem(0)).getFixStatus());
        Factura stored = FacturasDB.getInstance(app.current()).getFactura("1000010");
        // The corrected invoice is stored with the same benefit state and activity code as a
        // correction made from the detail screen.
        assertEquals("R", stored.getEstadoBeneficio());
        assertEquals("C99", stored.getActividadeEmitente());
        // free users are offered PRO afterwards
        assertEquals("Obter a versão PRO",
                ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void pharmacyInvoiceGetsItsPrescriptionValue() throws Exception {
        App.loginAs("123456789", "ana2024");
        App app = App.launch();
        app.view("cardfarmacia").findViewById(R.id.vermais).performClick();
        // settle lets the activity started by the card's button come up before its class is
        // checked.
        app.settle();
        assertTrue(app.current() instanceof CorrigirFaturasFarmacia);

        // Choosing "has invoice" and entering 12.30 before sending must remove invoice 1000002
        // from the list, from the locally kept ids and from the portal's list.
        app.click("temfatura").type("valorreceita", "12.30").menu("Corrigir");
        assertEquals(0, ((ListView) app.view("list")).getAdapter().getCount());
        assertFalse(Utilities.getIdsFacturasConfirmarReceita(app.current()).contains("1000002"));
        assertFalse(portalAsksPrescription(app).contains("1000002"));
    }

    @Test
    public void eachPharmacyPageCorrectsItsOwnInvoice() throws Exception {
        App app = App.loginAs("123456789", "ana2024");
        // a second pharmacy invoice, registered on the portal, needs a prescription value after the next sync
        Factura f = new Factura();
        // The invoice is added on the portal only, with one 12.30 line at the 0.23 rate, so only
        // the sync started below brings it into the app.
        f.setNifEmitente("507654323");
        f.setTipoDocumento("FR");
        f.setNumeroDocumento("FR 2026/790");
        f.setDataEmissaoDocumento(Utilities.formatDate(new Date()));
        f.setHashDocumento("");
        LinhaFactura linha = new LinhaFactura();
        linha.setValoresLinha("12.30", "0.23");
        f.addLinhaFactura(linha);
        EFacturaFactory.getInstance(app.current(), "123456789").adicionarFactura(f);
        // Starting UpdatefaturasService and settling runs a full sync, after which the portal asks
        // a prescription value for two invoices.
        app.current().startService(new Intent(app.current(), UpdatefaturasService.class));
        app.settle();
        assertEquals(2, portalAsksPrescription(app).size());

        // The tabs screen holds one page per invoice; each "corrigir" sends the shown page's
        // answer, first "no prescription", then a value of 10, and a sent page leaves the pager
        // until none remain.
        app = App.start(new Intent(app.current(), CorrigirFaturasFarmaciaTabs.class));
        app.click("naotemreceita").click("corrigir");
        app.click("temreceita").type("valueReceita", "10").click("corrigir");
        assertEquals(0, ((ViewPager) app.view("pager")).getAdapter().getCount());
        assertTrue(portalAsksPrescription(app).isEmpty());
    }

    @Test
    public void aPrescriptionRowShowsAndStoresTheValueOfItsOwnInvoice() {
        Factura a = new Factura(), b = new Factura();
        // Two fresh invoices, with no login or server state, are enough to test the row binding.
        CorrigirFaturasFarmaciaAdapter adapter = new CorrigirFaturasFarmaciaAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(a, b));
        View row = adapter.getView(0, null, null);
        EditText valor = row.findViewById(R.id.valorreceita);
        // A comma decimal is accepted: "12,30" is stored as 12.3.
        valor.setText("12,30");
        assertEquals(12.3f, a.getValorReceita(), 0.001);
        valor.setText("");
        // An empty field stores -1, distinct from the 0 that "no receipt" stores.
        assertEquals(-1, a.getValorReceita(), 0);
        valor.setText("12.30");

        // scrolled: the row now shows b
        adapter.getView(1, row, null);
        // Passing the same row back as convertView recycles it: it must rebind to b, show b's
        // empty value and stop writing into a.
        assertEquals("", valor.getText().toString());
        valor.setText("5");
        // a still holds 12.3 after the field was edited for b; a listener left bound to a would
        // have overwritten it with 5.
        assertEquals(12.3f, a.getValorReceita(), 0.001);
        assertEquals(5, b.getValorReceita(), 0);
        // "no receipt" stores 0; back to "receipt", the 5 still shown counts again
        row.findViewById(R.id.naotemfatura).performClick();
        row.findViewById(R.id.temfatura).performClick();
        assertEquals(5, b.getValorReceita(), 0);
    }

    @Test
    public void aPharmacyPageOutlivesARotationAndNoPrescriptionSendsNoValue() throws Exception {
        App app = App.loginAs("123456789", "ana2024");
        app = App.start(new Intent(app.current(), CorrigirFaturasFarmaciaTabs.class));
        // recreate() stands for a rotation; the page must still show the first pharmacy invoice's
        // merchant afterwards.
        app.current().recreate();
        app.settle();
        assertEquals("Farmácia Central, Lda", ((TextView) app.view("nome")).getText().toString());

        // The value typed under "temreceita" before switching to "naotemreceita" must not be sent
        // with the correction.
        app.click("temreceita").type("valueReceita", "5").click("naotemreceita").click("corrigir");
        Factura f = FacturasDB.getInstance(app.current()).getFactura("1000002");
        // with no prescription its whole 23% line, 12.30, is a general expense
        f = EFacturaFactory.getInstance(app.current(), "123456789").getFactura("1000002", f.getDataEmissaoDocumento(), f.getNifEmitente());
        // The general expense is compared in cents: 12.30 euros is 1230.
        assertEquals(1230, f.getValorTotalDespesasGerais(), 0);
    }
}
