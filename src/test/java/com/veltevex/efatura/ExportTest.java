/*
 * Exports through the menu and reads the produced workbook with jxl. The file faturas/faturas.xls
 * in the external cache must hold one sheet per year from 2013 up to the current year. Each sheet
 * has a header row, then one row per stored invoice of that year in getAllFacturas' order, with
 * the issuer name in column 0 and the issue date in column 3; the years hold 18 invoices in all.
 * Answering the share chooser brings the app back home.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Rule
    public final ExternalResource server = App.server();

    @Test
    public void xlsHoldsTheStoredInvoicesOneSheetPerYear() throws Exception {
        App app = App.loginAs("123456789", "ana2024")
                .menu("Exportar faturas");
        assertTrue(app.current() instanceof ExporterActivity);
        // The export hands the file to a share chooser, whose start appears in the log.
        assertTrue(app.log.toString().contains("android.intent.action.CHOOSER"));

        FacturasDB db = FacturasDB.getInstance(app.current());
        Workbook xls = Workbook.getWorkbook(new File(app.current().getExternalCacheDir(), "faturas/faturas.xls"));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // One sheet for each year from 2013 through the current year, so year - 2012 sheets.
        assertEquals(year - 2012, xls.getNumberOfSheets());
        int rows = 0;
        for (int ano = year; ano > 2012; ano--) {
            Sheet sheet = xls.getSheet("Facturas de " + ano);
            List<Factura> facturas = db.getAllFacturas(ano, null);
            // One extra row for the header, which is why invoice i is read from row i + 1.
            assertEquals(facturas.size() + 1, sheet.getRows());
            for (int i = 0; i < facturas.size(); i++) {
                assertEquals(facturas.get(i).getNomeEmitente(), sheet.getCell(0, i + 1).getContents());
                assertEquals(facturas.get(i).getDataEmissaoDocumento(), sheet.getCell(3, i + 1).getContents());
            }
            rows += facturas.size();
        }
        assertEquals(18, rows);
        xls.close();

        // Answering the chooser with RESULT_OK finishes the exporter and returns to the home
        // screen.
        app.answer(Activity.RESULT_OK, null);
        assertTrue(app.current() instanceof NewMainActivity);
    }
}
