/*
 * Checks what the sync started by logging in leaves on the device, and how the alarm-driven sync
 * behaves when the portal cannot be reached. setUp turns background sync on in preferences and
 * logs in. Both tests then read results from the invoice store, the local benefit store and
 * preferences.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.receiver.SyncReceiver;
import com.veltevex.efatura.utils.BeneficioLocalDB;
import com.veltevex.efatura.utils.Utilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public final ExternalResource server = App.server();

    private static final String ANA = "123456789";
    private Context ctx;
    private FacturasDB db;
    private App app;

    /**
     * Logs in as Ana from the form; the home screen then runs the whole sync. The background sync is
     * switched on by hand: UpdatePropertiesService keeps none of the server's sync properties.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Written before loginAs, so the setting is already on when the home screen's sync runs.
        ctx.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE).edit().putString("android.syncenabled", "true").commit();
        app = App.loginAs(ANA, "ana2024");
        db = FacturasDB.getInstance(ctx);
    }

    @Test
    public void loginSyncsInvoicesBenefitsDuplicatesDrawsAndCaes() {
        assertEquals(18, db.getFacturaCount(ANA));
        Factura f = db.getFactura("1000009");
        assertEquals("Hipermercado Boa Compra, SA", f.getNomeEmitente());
        assertEquals(11854, f.getValorTotal(), 0);
        assertEquals("R", f.getEstadoBeneficioEmitente());
        // the same invoice with its merchant's sector unknown (the portal's "null"): 35% as general expenses
        f.setActividadeEmitente("null");
        assertEquals(0, f.getBeneficioCalculado(), 0);
        // With no sector benefit, the general share is 35% of 118.54 €, or 41.489, which is within
        // 0.001 of 41.49.
        assertEquals(41.49, f.getBeneficioGeraisCalculado(), 0.001);
        // education: 30% of the one C06 invoice, 320 €
        int ano = db.getFactura("1000007").getAno();
        assertEquals(96, BeneficioLocalDB.getBeneficio(ANA, ano, "C06", ctx), 0.001);
        assertEquals(0, BeneficioLocalDB.getBeneficio(ANA, ano, "C08", ctx), 0);
        // 1000013, registered by Ana, repeats 1000012 that the merchant sent
        assertEquals(1, db.getFactura("1000013").getDuplicadaStatus());
        assertEquals(0, db.getFactura("1000012").getDuplicadaStatus());
        assertEquals(4, db.getAllConcursos().size());
        assertTrue(db.getConcurso("301").isVencedor());
        assertFalse(db.getConcurso("302").isVencedor());
        assertEquals(Arrays.asList("1000002"), Utilities.getIdsFacturasConfirmarReceita(ctx));
        assertEquals("56101", db.getCae("503128457").getCae());
        // The sync also stores the server's new-version address in preferences.
        assertEquals("https://news.example/app/",
                ctx.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE).getString("android.newversionurl", null));
    }

    @Test
    public void alarmSyncWithThePortalDownReportsTheErrorAndKeepsTheInvoices() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // Takes the PendingIntent of the next scheduled alarm and recovers the intent it would
        // fire.
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SyncReceiver.class.getName(), alarm.getComponent().getClassName());

        App.stopServer();
        // Sends the sync's next requests to a local port where no server answers.
        System.setProperty("efatura.server", "127.0.0.1:1");
        // Earlier broadcasts are cleared so that only this sync's status messages are examined.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // the alarm goes off (the test host does not register the manifest's receivers)
        new SyncReceiver().onReceive(ctx, alarm);
        app.settle();

        boolean erro = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // One broadcast with the error status is enough, since the sync may send several.
            erro |= "Erro ao ler as faturas do portal e-fatura.".equals(i.getStringExtra("status"));
        }
        assertTrue(erro);
        // The failed sync leaves all 18 stored invoices in place.
        assertEquals(18, db.getFacturaCount(ANA));
    }
}
