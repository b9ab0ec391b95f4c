/*
 * Tests the home screen after a sync: the benefit, invalid, recent, lottery, pharmacy and message
 * cards, the menu and the taxpayer page. home() stores accounts in FacturasDB as a login would and
 * launches the app, so the sync runs against the server that App.server() provides. The cards are
 * then driven with App's helpers, and where the screen reacts to the sync service the test sends
 * those broadcasts itself. Preferences under "any_prefnameefactura" are written before launch to
 * pick the card's year or to bring the PRO offer forward.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/** The home screen after the sync of the server's taxpayers (stubs/server/data.json, "_casos"). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final ExternalResource server = App.server();

    /**
     * Nifs of the two server accounts; their passwords are passed next to them.
     */
    private static final String ANA = "123456789", CARLOS = "218734654";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Stores the accounts (nif, password, ...) as a login does, then starts the app: home screen and sync. */
    private App home(String... contas) {
        Utilities.setAcceptedPrivacy(ctx);
        // Accounts arrive as nif, password pairs, so i steps by 2 and an odd-length list throws on
        // contas[i + 1]; only the first pair becomes the principal account.
        for (int i = 0; i < contas.length; i += 2) {
            Contribuinte c = new Contribuinte();
            c.setNif(contas[i]);
            c.setPass(contas[i + 1]);
            c.setPrincipal(i == 0);
            FacturasDB.getInstance(ctx).addConta(c);
        }
        App app = App.launch();
        assertTrue(app.current() instanceof NewMainActivity);
        return app;
    }

    private void broadcast(App app, String action, String status) {
        // The action is the app's package prefix plus the given name; settle lets the receivers
        // run before the test asserts.
        ctx.sendBroadcast(new Intent("com.veltevex.efatura." + action).putExtra("status", status));
        app.settle();
    }

    private static float euros(String text) {
        // Only the euro sign is removed: "12.34€" gives 12.34, while a comma decimal would throw
        // NumberFormatException.
        return Float.parseFloat(text.replace("\u20ac", ""));
    }

    /** The year's benefit from the stored invoices: those awaiting a prescription left out, no negative general part. */
    private double beneficio(int ano) {
        Map<String, String> receita = Utilities.getIdsFacturasConfirmarReceitaasMap(ctx);
        double total = 0;
        for (Factura f : FacturasDB.getInstance(ctx).getAllFacturas()) {
            if (f.getAno() == ano && !receita.containsKey(f.getIdDocumento()))
                total += f.getBeneficioCalculado() + Math.max(0, f.getBeneficioGeraisCalculado());
        }
        return total;
    }

    @Test
    public void benefitCardShowsTheYearsBenefitOpensACategoryPerAccountAndChangesYear() {
        // a year with invoices of both accounts on any day (the server's dates are relative to today)
        Calendar dia = Calendar.getInstance();
        // Going 90 days back picks a year that holds invoices of both accounts even early in
        // January, when the current year may hold none.
        dia.add(Calendar.DAY_OF_YEAR, -90);
        int ano = dia.get(Calendar.YEAR);
        // The card's year is stored before launch so the card opens on it.
        ctx.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE).edit().putInt("selectedcardyear", ano).commit();
        App app = home(ANA, "ana2024", CARLOS, "carlos.99");
        // the first sync sums its benefits before it learns which invoices await a prescription
        app.menu(ctx.getString(R.string.actualizar));

        assertEquals(String.valueOf(ano), app.text("cardbeneficio", "title"));
        assertEquals(beneficio(ano), euros(app.text("cardbeneficio", "total")), 0.01);
        float gerais = euros(app.text("cardbeneficio", "benefgerais"));
        assertTrue(gerais > 0);

        app.click("cardbeneficio", "gerais");
        // The general-expenses dialog has one slider per account; their benefits must add up to
        // the card's figure within 0.02, since each value is rounded on its own.
        ViewGroup contas = (ViewGroup) app.view("slidersLayour");
        assertEquals(2, contas.getChildCount());
        float soma = 0;
        for (int i = 0; i < contas.getChildCount(); i++) {
            soma += euros(((TextView) contas.getChildAt(i).findViewById(R.id.benefit)).getText().toString());
        }
        assertEquals(gerais, soma, 0.02);
        // The expected text uses Float's toString, so 12.5 is looked for as "12.5€".
        assertTrue(((TextView) app.view("valuetotaldesc")).getText().toString().contains(gerais + "\u20ac"));
        app.dialog().dismiss();

        // Stepping back a year and forward again must redraw the card's title and total each time.
        app.click("cardbeneficio", "previousyear");
        assertEquals(String.valueOf(ano - 1), app.text("cardbeneficio", "title"));
        assertEquals(beneficio(ano - 1), euros(app.text("cardbeneficio", "total")), 0.01);
        app.click("cardbeneficio", "nextyear");
        assertEquals(String.valueOf(ano), app.text("cardbeneficio", "title"));
    }

    @Test
    public void invoiceCardsListTheirInvoicesAndOpenThem() {
        App app = home(ANA, "ana2024");
        // 1000010 pending and 1000011 divergent
        assertEquals(ctx.getString(R.string.factinvalidas) + " (2)", app.text("cardinvalidas", "title"));
        String comerciante = app.text("cardinvalidas", "comerciante");
        app.click("cardinvalidas", "itemlayout");
        assertTrue(app.current() instanceof FaturaDetailActivity);
        // The detail screen receives the invoice id as "item_id"; loading that invoice checks the
        // card opened the very one it listed.
        Factura aberta = FacturasDB.getInstance(ctx).getFactura(app.current().getIntent().getStringExtra("item_id"));
        assertTrue(aberta.isInvalida());
        assertEquals(comerciante, aberta.getNomeEmitente());
        app.back();

        app.click("cardinvalidas", "vermais");
        assertTrue(app.current() instanceof CorrigirFaturasActivity);
        app.back();
        app.click("cardrecentes", "vermais");
        assertTrue(app.current() instanceof FaturaListActivity);
    }

    @Test
    public void lotteryCardShowsTheSyncedDrawsAndTodaysResult() {
        App app = home(ANA, "ana2024");
        assertTrue(app.view("cardsorteio", "title").isShown());

        // Draw 305 dated today, which the account won, is stored directly; the broadcast then
        // makes the card switch to the previous-draw layout showing the win and the prize.
        Concurso hoje = new Concurso();
        hoje.setNumConcurso(305);
        hoje.setDataRealizacao(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        hoje.setNumCupaoVencedor("0070200510");
        hoje.setVencedor(true);
        hoje.setPremio("1.000 \u20ac");
        FacturasDB.getInstance(ctx).addListaConcursos(Collections.singletonList(hoje));
        broadcast(app, "FATUTASACTUALIZADAS", null);
        assertEquals(ctx.getString(R.string.anterior), app.text("cardsorteio", "title"));
        assertEquals(ctx.getString(R.string.ganhou), app.text("cardsorteio", "campo1"));
        assertEquals("1.000 \u20ac", app.text("cardsorteio", "premio"));

        app.click("cardsorteio", "vermais");
        assertTrue(app.current() instanceof ConcursoListActivity);
    }

    @Test
    public void pharmacyCardShowsTheInvoicesAwaitingAPrescription() {
        App app = home(ANA, "ana2024");
        // 1000002
        assertTrue(app.view("cardfarmacia", "numberinvoices").isShown());
        assertEquals("1", app.text("cardfarmacia", "numberinvoices"));
        app.click("cardfarmacia", "vermais");
        assertTrue(app.current() instanceof CorrigirFaturasFarmacia);
    }

    @Test
    public void broadcastsShowTheSyncStatusAndRedrawTheCards() {
        App app = home(ANA, "ana2024");
        broadcast(app, "PROGRESSO", "A adicionar 3 facturas");
        // A progress broadcast puts its status in the subtitle; the completion broadcast below
        // clears it again.
        assertEquals("A adicionar 3 facturas", ((AppCompatActivity) app.current()).getSupportActionBar().getSubtitle());

        // Deleting locally and broadcasting UPDATEONEACCOUNT must redraw the invalid count from 2
        // to 1 without a new sync.
        FacturasDB.getInstance(ctx).deleteFactura("1000010");
        broadcast(app, "UPDATEONEACCOUNT", null);
        assertEquals(ctx.getString(R.string.factinvalidas) + " (1)", app.text("cardinvalidas", "title"));
        broadcast(app, "FATUTASACTUALIZADAS", null);
        assertNull(((AppCompatActivity) app.current()).getSupportActionBar().getSubtitle());
    }

    @Test
    public void proOfferOfTheMessageCardAndOfTheMenuEndUnpaid() {
        // a returning user whose opens reach the PRO offer on this one
        Utilities.setViewInitialExp(ctx);
        ctx.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE).edit()
                .putInt("purchaseappopens", Utilities.showbuyproeveryNversions(ctx) - 1).commit();
        App app = home(ANA, "ana2024");
        assertEquals(ctx.getString(R.string.beneficiopro), app.text("cardmessage", "title"));

        app.click("cardmessage", "vermais");
        // No purchase completes in the test, so both entry points end with the "purchase not
        // completed" toast and the user stays free.
        assertEquals(ctx.getString(R.string.compranaoconcluida), ShadowToast.getTextOfLatestToast());
        assertFalse(Utilities.isPro(ctx));

        // The toast is reset so the assertion below matches the menu's own toast, not the card's.
        ShadowToast.reset();
        app.menu(ctx.getString(R.string.efaturapro));
        assertEquals(ctx.getString(R.string.compranaoconcluida), ShadowToast.getTextOfLatestToast());
        assertFalse(Utilities.isPro(ctx));
    }

    @Test
    public void menuOpensItsScreensAndAnAddedAccountIsSynced() {
        App app = home(ANA, "ana2024");
        // Each entry pairs a menu label with the screen it must open; every screen but account
        // management is left with back, so the loop ends there.
        Object[][] itens = {{R.string.novafatura, AdicionarFacturaActivity.class},
                {R.string.exportar, ExporterActivity.class},
                {R.string.backupnodropbox, com.veltevex.efatura.dropbox.RemoteStorageAuthorizationActivity.class},
                {R.string.recuperarpro, RecoverProActivity.class},
                {R.string.accountmanangement, AccountManagementActivity.class}};
        for (Object[] item : itens) {
            app.menu(ctx.getString((Integer) item[0]));
            assertEquals(item[1], app.current().getClass());
            if (item[1] != AccountManagementActivity.class) app.back();
        }

        Contribuinte carlos = new Contribuinte();
        carlos.setNif(CARLOS);
        carlos.setPass("carlos.99");
        FacturasDB.getInstance(ctx).addConta(carlos);
        // Finishing account management with update=true and the new nif returns home and syncs
        // that account, which stores its four invoices.
        app.finish(Activity.RESULT_OK, new Intent().putExtra("update", true).putExtra("nif", CARLOS));
        assertTrue(app.current() instanceof NewMainActivity);
        assertEquals(4, FacturasDB.getInstance(ctx).getFacturaCount(CARLOS));

        // The log is cleared so only the refresh's service start is matched.
        app.log.setLength(0);
        app.menu(ctx.getString(R.string.actualizar));
        assertTrue(app.log.toString().contains("service: UpdatefaturasService"));
    }

    @Test
    public void taxpayerPageShowsTheNameAndKeepsTheNifOnRotation() {
        App app = App.loginAs(ANA, "ana2024");
        assertTrue(app.view("nome").isShown());
        assertEquals("Ana Sofia Martins", ((TextView) app.view("nome")).getText().toString());
        // recreate() stands for a rotation; the nif must still be shown, grouped in threes with
        // double spaces.
        app.current().recreate();
        app.settle();
        assertEquals("123  456  789", ((TextView) app.view("contribuinte")).getText().toString());
    }

    @Test
    public void generalExpensesOfAYearBefore2015OpenNoDialog() {
        // A card year before 2015 makes the general-expenses tap open no dialog.
        ctx.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE).edit().putInt("selectedcardyear", 2014).commit();
        App app = home(ANA, "ana2024");
        app.click("cardbeneficio", "gerais");
        assertNull(app.dialog());
    }

    @Test
    public void aDismissedWelcomeCardShowsTheProOfferOnRefresh() {
        // The opens counter is set one below the PRO-offer interval, so this launch reaches the
        // offer while the welcome card is still showing.
        ctx.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE).edit()
                .putInt("purchaseappopens", Utilities.showbuyproeveryNversions(ctx) - 1).commit();
        App app = home(ANA, "ana2024");
        app.click("cardmessage", "vermais");
        // Tapping "vermais" dismisses the welcome card; the refresh broadcast must bring the card
        // back as the PRO offer.
        assertFalse(app.view("cardmessage", "title").isShown());
        broadcast(app, "FATUTASACTUALIZADAS", null);
        assertTrue(app.view("cardmessage", "title").isShown());
        assertEquals(ctx.getString(R.string.beneficiopro), app.text("cardmessage", "title"));
    }
}
