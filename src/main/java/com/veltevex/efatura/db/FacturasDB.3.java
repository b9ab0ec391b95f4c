package com.veltevex.efatura.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Stores synced invoices (facturas) and issuers (emitentes) in SQLite; lookup methods return null
 * rather than throwing when a query fails.
 */
public class FacturasDB extends SQLiteOpenHelper {

    private String GET_FACTURAS_TABLE_WHERE_ID = " WHERE facturas.idDocumento = ";
    private String GET_FACTURAS_TABLE_WHERE_NIF = " WHERE facturas.nifemitente = ";
    private String AND_FACTURAS_COM_ACTIVIDADE_NOT_NULL = " AND facturas.actividadeemitente is not null  ";
    private String GET_IDSFACTURAS_TABLE = "select  idDocumento from facturas";

    public void addListaFacturas(List<Factura> facturasList, boolean firstSync, int qtdeFacturas, boolean updateAviailable, boolean updateAviailablePartial, String nifAdquirente) {

        HashMap<String, String> nifList = getNifMap();
        String numeroDeContribuinteSemTipo = Utilities.getNumeroDeContribuinteSemBarra(nifAdquirente);
        long start = System.currentTimeMillis();
        boolean doCommit = false;
        Cursor cr = null;
        Log.d(FacturasDB.class.getName(), "addListaFacturas:" + facturasList.size());
        try {
            getConnection().beginTransaction();
            // This is set only after beginTransaction returns, so endTransaction is never called
            // without an open transaction.
            doCommit = true;

            // The maps are used as sets keyed by idDocumento.
            HashMap<String, String> existingDocs = new HashMap<String, String>();
            String whereMaster = "";
            String[] whereArgs = null;
            // With no acquirer NIF, the existing-id lookup and the deletion check cover every row
            // in facturas, not just one acquirer's rows.
            if (numeroDeContribuinteSemTipo != null) {
                whereMaster = " where nifadquirente=?";
                whereArgs = new String[]{numeroDeContribuinteSemTipo};
            }
            cr = getConnection().rawQuery(GET_IDSFACTURAS_TABLE + whereMaster, whereArgs);
            if (cr.moveToFirst()) {
                do {
                    existingDocs.put(cr.getString(0), cr.getString(0));
                } while (cr.moveToNext());
            }

            HashMap<String, String> uploadFromServer = new HashMap<String, String>();
            for (Factura factura : facturasList) {
                // Invoices whose acquirer NIF is not in getNifMap are neither written nor recorded
                // in uploadFromServer.
                if (nifList.containsKey(factura.getNifAdquirente())) {
                    uploadFromServer.put(factura.getIdDocumento(), factura.getIdDocumento());
                    if (!existingDocs.containsKey(factura.getIdDocumento())) {
                        getConnection().insert("facturas", null, getValuesFromFactura(factura, true, false, firstSync, updateAviailablePartial));
                    } else {
                        getConnection().update("facturas", getValuesFromFactura(factura, false, true, firstSync, updateAviailablePartial)
                                , "idDocumento = ?",
                                new String[]{factura.getIdDocumento()});
                    }
                }
            }

            closeConnectionToDB(cr);

            Log.d("DELETINGFATURAS", "addListaFacturas :allowDeletes:" + updateAviailable);
            if (updateAviailable) {
                HashMap<String, String> holdDBValues = new HashMap<String, String>();
                Log.d("DELETINGFATURAS", "A ler facturas depois de " + qtdeFacturas);

                // The ids are read again after the inserts, so new rows are included too; they are
                // all in uploadFromServer and so never count as missing.
                cr = getConnection().rawQuery(GET_IDSFACTURAS_TABLE + whereMaster, whereArgs);
                if (cr.moveToFirst()) {
                    do {
                        holdDBValues.put(cr.getString(0), cr.getString(0));
                    } while (cr.moveToNext());
                }
                Log.d("DELETINGFATURAS", "Items na db depois de " + qtdeFacturas + " : " + holdDBValues.size());
                int itemsToDelete = 0;
                for (Iterator<String> keyIt = holdDBValues.keySet().iterator(); keyIt.hasNext(); ) {
                    String idDocumento = keyIt.next();
                    if (!uploadFromServer.containsKey(idDocumento)) {
                        Log.d("DELETINGFATURAS", idDocumento + " NÃO esta no servidr, conta para remover");
                        itemsToDelete++;
                    }
                }
                // Local invoices missing from the server are only removed when just a few are missing
                if (itemsToDelete < 10 && itemsToDelete > 0) {
                    Log.d("DELETINGFATURAS", " Deleting " + itemsToDelete + " items from server");
                    for (Iterator<String> keyIt = holdDBValues.keySet().iterator(); keyIt.hasNext(); ) {
                        String idDocumento = keyIt.next();
                        if (!uploadFromServer.containsKey(idDocumento)) {
                            Log.d("DELETINGFATURAS", idDocumento + " NÃO esta no servidr, apagar on DB");
                            getConnection().delete("facturas", "idDocumento = ?", new String[]{idDocumento});
                        }
                    }
                } else {
                    Log.d("DELETINGFATURAS", "NOT Deleting " + itemsToDelete + " items from server");
                }
            }
            // This is reached only when no exception was thrown; otherwise endTransaction rolls
            // back every insert, update and delete made in this call.
            getConnection().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error adding list of fatuas", e);
        } finally {
            if (doCommit) {
                try {
                    getConnection().endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            closeConnectionToDB(cr);
        }
        long time = System.currentTimeMillis() - start;
        Log.d(FacturasDB.class.getName(), "Adding " + facturasList.size() + " took " + time + "ms");
    }


    public void addListaEmitentes(List<Emitente> emitentesList) {
        Log.d(FacturasDB.class.getName(), "Adding emitentes List.." + ((emitentesList != null) ? emitentesList.size() : "null"));
        long start = System.currentTimeMillis();
        try {
            // A null list throws inside the transaction, so nothing is committed and only the
            // error is logged.
            getConnection().beginTransaction();
            for (Emitente emitente : emitentesList) {
                // Deleting by fsquareid before inserting makes each emitente a replacement; if the
                // list repeats an id, the last entry wins.
                getConnection().delete("emitentes", "fsquareid = ?", new String[]{emitente.getFsquareid()});
                getConnection().insert("emitentes", null, getValuesFromEmitente(emitente));
            }
            getConnection().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error inserting list of emitentes", e);
        } finally {
            getConnection().endTransaction();
        }
        long time = System.currentTimeMillis() - start;
        Log.d(FacturasDB.class.getName(), "Add emitentes took :" + time);
    }

    public Factura getFactura(String idDocumetno) {
        Log.d(FacturasDB.class.getName(), "getFactura for  " + idDocumetno);
        Factura res = null;
        Cursor cr = null;
        try {
            cr = getConnection().rawQuery(GET_FACTURAS_TABLE + GET_FACTURAS_TABLE_WHERE_ID + "?", new String[]{idDocumetno});
            if (cr != null && cr.moveToFirst()) {
                res = getFacturaFromCursor(cr);
            }
        } catch (Exception ex) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", ex);
        } finally {
            closeConnectionToDB(cr);
        }

        return res;
    }

    public Factura getFacturaFromEmitente(String nifEmitente, String date, Double valor) {
        Log.d(FacturasDB.class.getName(), "getFactura for  " + nifEmitente + "-" + date + "-" + valor);
        Factura res = null;
        Cursor cr = null;
        try {
            String FACTURA_NIF_DATA_VALOR = GET_FACTURAS_TABLE +
                    GET_FACTURAS_TABLE_WHERE_NIF + "?" +
                    " AND facturas.dataemissaodocumento = " + "?" +
                    " AND facturas.valortotal = " + valor  +
                    " AND facturas.origemregisto='E'";
            cr = getConnection().rawQuery(FACTURA_NIF_DATA_VALOR, new String[]{nifEmitente, date});
            // Only the first matching row is returned; null means no match or a logged error.
            if (cr != null && cr.moveToFirst()) {
                res = getFacturaFromCursor(cr);
            }
        } catch (Exception ex) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", ex);
        } finally {
            closeConnectionToDB(cr);
        }

        return res;
    }

    public Factura getActivdadeFromEmitente(String nifEmitente) {
        Log.d(FacturasDB.class.getName(), "getActivdadeFromEmitente for  " + nifEmitente + " " +
                GET_FACTURAS_TABLE_NO_MATCH +
                GET_FACTURAS_TABLE_WHERE_NIF + "'" + nifEmitente + "'" +
                AND_FACTURAS_COM_ACTIVIDADE_NOT_NULL);
        Factura res = null;
        Cursor cr = null;
        try {
            String FACTURA_NIF_DATA_VALOR = GET_FACTURAS_TABLE_NO_MATCH +
                    GET_FACTURAS_TABLE_WHERE_NIF + "?" +
                    AND_FACTURAS_COM_ACTIVIDADE_NOT_NULL;
            // The NIF is bound as a parameter, while the debug log above builds the same query
            // with the NIF quoted inline.
            cr = getConnection().rawQuery(FACTURA_NIF_DATA_VALOR, new String[]{nifEmitente});
            // Returns the first invoice from this emitente whose actividadeemitente is set, or
            // null.
            if (cr != null && cr.moveToFirst()) {
                res = getFacturaFromCursor(cr);
            }
        } catch (Exception ex) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", ex);
        } finally {
            closeConnectionToDB(cr);
        }

        return res;
    }

    public String getNumerodocumentoFromFacturaFromComerciante(String nif) {
        Log.d(FacturasDB.class.getName(), "getUmaFacturaFromComerciante for  " + nif);
        String numeroDocumento = null;
        Cursor cr = null;
        try {
            // Only rows with origemregisto 'E' are considered, and only the first row's
            // numerodocumento is returned.
            String nifQuery = "select numerodocumento from facturas  where nifemitente=? and origemregisto='E'";
            cr = getConnection().rawQuery(nifQuery, new String[]{nif});
            if (cr != null && cr.moveToFirst()) {
                numeroDocumento = cr.getString(0);
            }
        } catch (Exception ex) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", ex);
        } finally {
            closeConnectionToDB(cr);
        }

        return numeroDocumento;
    }
}
