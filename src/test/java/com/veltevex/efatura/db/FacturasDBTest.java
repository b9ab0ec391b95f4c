/*
 * Robolectric tests of the FacturasDB singleton and of two Utilities helpers. Each test resets the
 * app before taking the database instance. The conta and factura helpers build accounts and
 * invoices, and tests change fields after building when they need something else. The tests cover
 * accounts and the principal flag, moving a disabled account's invoices to facturas2 and back,
 * in-place updates, the year, state and issuer filters, invalid invoices, the benefit cap,
 * comparing issuers, monthly totals and ordering by creation.
 */
package com.veltevex.efatura.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veltevex.efatura.App;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacturasDBTest {

    private FacturasDB db;

    @Before
    public void setUp() throws Exception {
        // Called before getInstance, so the instance each test uses is taken after the reset.
        App.reset();
        db = FacturasDB.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Contribuinte conta(String nif, String pass) {
        Contribuinte c = new Contribuinte();
        c.setNif(nif);
        c.setNome("Nome " + nif);
        c.setPass(pass);
        // Every account built here asks to be principal, so the first test can check which one the
        // database keeps as principal.
        c.setPrincipal(true);
        return c;
    }

    /**
     * Every invoice from here has issuer 500000000, type FT and estado R; tests set another issuer
     * or state after building when they need one.
     */
    static Factura factura(String id, String nifAdquirente, String data, double valor) {
        Factura f = new Factura();
        f.setIdDocumento(id);
        f.setNifAdquirente(nifAdquirente);
        f.setNifEmitente("500000000");
        f.setNomeEmitente("Loja");
        f.setTipoDocumento("FT");
        f.setDataEmissaoDocumento(data);
        f.setValorTotal(valor);
        f.setEstadoBeneficio("R");
        return f;
    }

    @Test
    public void accountsKeepOnePrincipalAndTheirDecryptedPassword() {
        // Both accounts are added as principal, but only the first may stay principal.
        db.addConta(conta("111111111", "segredo"));
        db.addConta(conta("222222222", "outro"));

        Contribuinte first = db.getContribuinteByNif("111111111");
        assertTrue(first.isPrincipal());
        // The password read back equals the one given, whatever form it is stored in.
        assertEquals("segredo", first.getPass());
        assertFalse(db.getContribuinteByNif("222222222").isPrincipal());
        assertEquals("111111111", db.getContas(false).get(0).getNif());

        first.setNome("Outro nome");
        // updateConta must keep the principal flag and the password of the row it rewrites, not
        // only the changed name.
        db.updateConta(first);
        Contribuinte updated = db.getContribuinteByNif("111111111");
        assertTrue(updated.isPrincipal());
        assertEquals("Outro nome", updated.getNome());
        assertEquals("segredo", updated.getPass());
        // An unknown NIF gives null rather than an empty account.
        assertNull(db.getContribuinteByNif("333333333"));
    }

    @Test
    public void disablingAnAccountMovesItsInvoicesAsideAndEnablingBringsThemBack() {
        db.addConta(conta("111111111", "segredo"));
        db.addConta(conta("222222222", "outro"));
        db.addOrUpdateFactura(factura("a1", "111111111", "2016-03-15", 1000), true);
        db.addOrUpdateFactura(factura("b1", "222222222", "2016-04-01", 500), true);

        // Disabling moves that account's invoice from the main count into facturas2 and leaves the
        // other account's invoice where it was.
        db.disableAccount("222222222");
        assertFalse(db.getContribuinteByNif("222222222").isEnabled());
        assertEquals(0, db.getFacturaCount("222222222"));
        assertEquals(1, db.getFacturaCount("222222222", "facturas2"));
        assertEquals(1, db.getFacturaCount("111111111"));
        // Only the first account is still enabled, so one NIF is left.
        assertEquals(1, db.getAllEnabledNifs().size());

        // Enabling reverses the move: the invoice is counted in the main table again and facturas2
        // is empty for that NIF.
        db.enableAccount("222222222");
        assertTrue(db.getContribuinteByNif("222222222").isEnabled());
        assertEquals(1, db.getFacturaCount("222222222"));
        assertEquals(0, db.getFacturaCount("222222222", "facturas2"));
    }

    @Test
    public void invoicesAreUpdatedInPlaceAndQueriedByYear() {
        db.addOrUpdateFactura(factura("a1", "111111111", "2016-03-15", 1000), true);
        db.addOrUpdateFactura(factura("a2", "111111111", "2017-01-20", 2000), true);
        // Uses the same id a1 with another value and state, so addOrUpdateFactura must replace
        // that row rather than add a third.
        Factura changed = factura("a1", "111111111", "2016-03-15", 1500);
        changed.setEstadoBeneficio("P");
        db.addOrUpdateFactura(changed, true);

        assertEquals(2, db.getFacturaCount());
        assertEquals(1500, db.getFactura("a1").getValorTotal(), 0);
        // Year counts follow the emission date: 2016-03-15 counts in 2016, 2017-01-20 in 2017, and
        // no row is from 2015.
        assertEquals(1, db.getFacturaCount(2016));
        assertEquals(1, db.getFacturaCount(2017));
        assertEquals(0, db.getFacturaCount(2015));
        List<Factura> of2017 = db.getAllFacturas(2017, null);
        assertEquals(1, of2017.size());
        assertEquals("a2", of2017.get(0).getIdDocumento());
        // The state filter sees the updated state P, so a1's original R no longer matches.
        assertEquals(1, db.getAllFacturas(2016, "P").size());
        assertEquals(0, db.getAllFacturas(2016, "R").size());

        db.deleteFactura("a1");
        assertFalse(db.faturaExists("a1"));
    }

    @Test
    public void filtersHoldWithoutAYearOrWithAnEmptyEmitente() {
        db.addOrUpdateFactura(factura("a1", "111111111", "2016-03-15", 1000), true);
        Factura outro = factura("a2", "111111111", "2016-04-15", 2000);
        outro.setNifEmitente("500000001");
        db.addOrUpdateFactura(outro, true);

        // Year 2016 together with issuer 500000001 matches only a2.
        assertEquals(1, db.getAllFacturas(2016, null, "500000001").size());
        // Year 0 drops the year filter, and a2 is still the only row of that issuer.
        assertEquals(1, db.getAllFacturas(0, null, "500000001", null).size());
        // An empty issuer acts as no issuer filter, so both rows come back.
        assertEquals(2, db.getAllFacturas(0, null, "", null).size());
        assertEquals(1, db.getAllFacturasStats(0, "500000001").size());
        // rows without actividade belong to the general expenses
        assertEquals(2, db.getAllFacturas(2016, "R", null, "C77").size());
    }

    @Test
    public void invalidInvoicesAreThoseFromTheYearOn() {
        // The year is read from the clock so the invoice always falls in the year before the
        // current one.
        int ano = Calendar.getInstance().get(Calendar.YEAR);
        Factura f = factura("a1", "111111111", (ano - 1) + "-12-15", 1000);
        f.setEstadoBeneficio("P");
        db.addOrUpdateFactura(f, true);
        // getAllFacturasInvalidas counts this state-P invoice for ano - 1 but not for ano, since
        // it is dated before ano.
        assertEquals(1, db.getAllFacturasInvalidas(ano - 1).size());
        assertEquals(0, db.getAllFacturasInvalidas(ano).size());
    }

    @Test
    public void yearlyBenefitCapsEachCategoryOnItsOwn() {
        // The value is far above the expected 600, so the result checks the category cap rather
        // than a share of the value.
        Factura f = factura("a1", "111111111", "2016-03-15", 200000);
        f.setActividadeEmitente("C06");
        f.setActividadeProf("1");
        db.addOrUpdateFactura(f, true);
        assertEquals(600, db.getBeneficioCategoria(2016, null, "111111111"), 0.01);
    }

    @Test
    public void emitentesWithEqualTotalsCompareEqual() {
        Emitente a = new Emitente(), b = new Emitente();
        a.setValorTotal(100);
        b.setValorTotal(100);
        // ValorEmitenteComparator is an inner class, so it is built through db.new; equal totals
        // must give 0 rather than an order.
        assertEquals(0, db.new ValorEmitenteComparator().compare(a, b));
    }

    @Test
    public void monthlyTotalsSkipInvoicesOfAnotherYear() {
        // Only a1 is from 2016, so the key 3-2016 holds its 10 and the 2015 invoice's 5 is left
        // out; the keys are month-year without a leading zero.
        assertEquals(Integer.valueOf(10), Utilities.getValorFacturasByMonth(Arrays.asList(
                factura("a1", "1", "2016-03-15", 10), factura("a2", "1", "2015-03-15", 5)), "2016").get("3-2016"));
    }

    @Test
    public void invoicesCreatedOnOneWeekdayWeeksApartKeepTheirCreationOrder() {
        Factura first = factura("a1", "1", "2016-05-10", 10), second = factura("a2", "1", "2016-05-01", 10);
        // Adding 7 * 86400000 ms puts second's creation exactly one week after first's, on the
        // same weekday.
        first.setDataCriacao(1462147200000L);
        second.setDataCriacao(1462147200000L + 7 * 86400000L);
        // second is passed first, yet a1 must come out first, although a1's emission date
        // 2016-05-10 is later than a2's 2016-05-01 and a2 was created a week after it.
        assertEquals("a1", Utilities.getReverseOrderedFacturasByCriacaoAndDate(
                Arrays.asList(second, first)).get(0).getIdDocumento());
    }
}
