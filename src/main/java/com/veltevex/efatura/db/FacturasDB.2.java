package com.veltevex.efatura.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import com.veltevex.efatura.dao.Categoria;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.service.UpdateCategoriasService;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacturasDB extends SQLiteOpenHelper {


    private Context ctx;

    private String GET_FATURAS_WITH_VALOR = "select  caes.cae  , facturas.valortotal  , facturas.nifemitente  , facturas.tipodocumento,facturas.estadobeneficio,facturas.idDocumento from  facturas left JOIN caes on facturas.nifemitente=caes.nifemitente ";

    private String GET_IDSFACTURAS_TABLE_COM_DATAS = "select  idDocumento , dataemissaodocumento from facturas";



    /**
     * Reads every id and date into a map first, then updates the same table, so no open cursor is
     * walked while its rows change.
     */
    public void migrateDatas() {
        Log.d(FacturasDB.class.getName(), "Start migrating datas");

        // Dates are read as "yyyy-MM-dd"; "2016-03-15" gives ano 2016 and dataemissaolong as local
        // midnight of that day in millis.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        long starT = System.currentTimeMillis();

        try {
            // A failed row is only counted, and the batch still commits; an exception outside the
            // loop skips setTransactionSuccessful, so endTransaction rolls back every update.
            getConnection().beginTransaction();
            HashMap<String, String> mapaDatas = new HashMap<String, String>();

            Cursor cursor = getConnection()
                    .rawQuery(GET_IDSFACTURAS_TABLE_COM_DATAS, null);
            if (cursor.moveToFirst()) {
                do {
                    Log.d(FacturasDB.class.getName(), "mapaDatas put:" + cursor);
                    // A repeated idDocumento keeps only the last date read, and the update below
                    // hits every row with that id.
                    mapaDatas.put(cursor.getString(0), cursor.getString(1));
                    Log.d(FacturasDB.class.getName(), "mapaDatas put:" + cursor.getString(0) + " - " + cursor.getString(1));
                } while (cursor.moveToNext());
            }

            Set<String> keys = mapaDatas.keySet();
            Log.d(FacturasDB.class.getName(), "mapaDatas has:" + mapaDatas.size());

            int fails = 0;
            int sucess = 0;
            for (String key : keys) {
                try {
                    ContentValues cv = new ContentValues();
                    // Parsing fills the formatter's calendar, which is read below
                    df.parse(mapaDatas.get(key));
                    cv.put("idDocumento", key);
                    cv.put("ano", df.getCalendar().get(Calendar.YEAR));
                    cv.put("dataemissaolong", df.getCalendar().getTimeInMillis());
                    Log.d(FacturasDB.class.getName(), "Migrating : " + key + " from:" + mapaDatas.get(key) + " year:" + df.getCalendar().get(Calendar.YEAR));
                    getConnection().update("facturas", cv, "idDocumento = ?", new String[]{key});
                    sucess++;
                } catch (Exception ex) {
                    fails++;
                    // After a failed parse the calendar still holds the last successfully parsed
                    // date, so the year logged here can belong to another invoice.
                    Log.d(FacturasDB.class.getName(), "Failed Migrating : " + key + " from:" + mapaDatas.get(key) + " year:" + df.getCalendar().get(Calendar.YEAR) + " ex:" + ex.getMessage());
                }
            }
            getConnection().setTransactionSuccessful();
            Log.d(FacturasDB.class.getName(), "Migrate data:" + mapaDatas.size() + " failures:" + fails + " success:" + sucess + " took:" + (System.currentTimeMillis() - starT));


        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error migrateDatas datas", ex);
        } finally {
            getConnection().endTransaction();

        }
    }


    /**
     * Counts rows whose ano was never filled, the ones migrateDatas fills in. Returns 0 on any
     * error as well as when nothing is left.
     */
    public int getNotMigratedFacturaCount() {
        Log.d(FacturasDB.class.getName(), "getNotMigratedFacturaCount ");
        Cursor cursor = null;
        try {
            String queryString = "SELECT COUNT(idDocumento) FROM facturas where ano is null or ano = 0";
            cursor = getConnection().rawQuery(queryString, null);

            if (cursor.moveToFirst()) {

                return cursor.getInt(0);

            } else {
                return 0;
            }

        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error getNotMigratedFacturaCount ", ex);
        } finally {
            closeConnectionToDB(cursor);
        }
        return 0;
    }


    public int getNumFacturasByNif(String nif) {
        return getNumFacturasByNif(nif, 0);
    }


    /**
     * An ano of 0 or less counts all years. The nif is normalized before it is bound, so both
     * accepted spellings match the stored value.
     */
    public int getNumFacturasByNif(String nif, int ano) {

        nif = Utilities.getNumeroDeContribuinteSemBarra(nif);
        Log.d(FacturasDB.class.getName(), "getNumFacturasByNif " + nif);
        Cursor cursor = null;
        try {
            String queryString = "SELECT COUNT(idDocumento) FROM facturas where nifadquirente = ? "
                    + ((ano > 0) ? " and ano=" + ano : "");

            cursor = getConnection().rawQuery(queryString, new String[]{nif});

            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count;
            } else {
                return 0;
            }

        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error getNumFacturasByNif ", ex);
        } finally {
            closeConnectionToDB(cursor);
        }
        return 0;
    }

    /**
     * Keys left out of the values are untouched by an update and get the column default on insert.
     * fsquareid goes in only when update is true, and duplicadaposs only when updateDuplicada is
     * true.
     */
    private ContentValues getValuesFromFactura(Factura item, boolean isToCreate, boolean isFromSyncToServer, boolean update, boolean updateDuplicada) {
        ContentValues cv = new ContentValues();
        cv.put("idDocumento", item.getIdDocumento());
        cv.put("nifemitente", item.getNifEmitente());
        cv.put("tipodocumento", item.getTipoDocumento());
        cv.put("numerodocumento", item.getNumeroDocumento());
        cv.put("hashdocumento", item.getHashDocumento());
        cv.put("origemregisto", item.getOrigemRegisto());
        cv.put("origemregistodes", item.getOrigemRegistoDesc());
        cv.put("nomeemitente", item.getNomeEmitente());
        cv.put("nifadquirente", item.getNifAdquirente());
        cv.put("nomeadquirente", item.getNomeAdquirente());
        cv.put("tipodicomentodes", item.getTipoDocumentoDesc());

        cv.put("dataemissaodocumento", item.getDataEmissaoDocumento());
        cv.put("valortotal", item.getValorTotal());
        cv.put("valortotaliva", item.getValorTotalIva());
        cv.put("estadobeneficio", item.getEstadoBeneficio());
        cv.put("estadobeneficiodesc", item.getEstadoBeneficioDesc());
        cv.put("actividadeemitente", item.getActividadeEmitente());
        cv.put("actividadeemitentedes", item.getActividadeEmitenteDesc());
        cv.put("actividadeProf", item.getActividadeProf());
        if (update) {
            cv.put("fsquareid", item.getFsqareId());
        }

        if (isToCreate) {
            cv.put("datacriacaodb", System.currentTimeMillis());
            cv.put("dataatualizacaodbdb", System.currentTimeMillis());
        }

        // On sync the update time is refreshed even for existing rows, while the creation time is
        // written only on create.
        if (isToCreate || isFromSyncToServer) {
            cv.put("dataatualizacaodbdb", System.currentTimeMillis());
        }

        if (updateDuplicada) {
            cv.put("duplicadaposs", item.getDuplicadaStatus());
        }

        cv.put("ano", item.getAno());
        cv.put("dataemissaolong", item.getDateLong());
        cv.put("comunicacaoComerciante", item.isComunicacaoComerciante() ? 1 : 0);
        cv.put("comunicacaoConsumidor", item.isComunicacaoConsumidor() ? 1 : 0);
        cv.put("valorTotalDespesasGerais", item.getValorTotalDespesasGerais());
        cv.put("valorTotalSetorBeneficio", item.getValorTotalSectorBeneficio());
        cv.put("estadoBeneficioEmitente", item.getEstadoBeneficioEmitente());
        cv.put("estadoBeneficioDescEmitente", item.getEstadoBeneficioEmitenteDesc());
        cv.put("existeTaxaNormal", item.isExisteTaxaNormal() ? 1 : 0);


        return cv;
    }

    public void setDuplicadaStatus(String idDocumento, int duplicadaStatus) {
        ContentValues cv = new ContentValues();
        cv.put("duplicadaposs", duplicadaStatus);
        try {
            getConnection().update("facturas", cv, "idDocumento = ?", new String[]{idDocumento});
        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error setDuplicadaPossivel item");
        }
    }


    /**
     * Sums invoice totals per category for ano, or for all years when ano is 0 or less. Returns an
     * empty list when no row matches or on error.
     */
    public List<Categoria> getFaturasPorCategoria(int ano) {
        Cursor cursor = null;
        Map<String, Categoria> map = new HashMap<String, Categoria>();
        List<Categoria> results = new ArrayList<Categoria>();
        Map<String, Categoria> caes = new HashMap<String, Categoria>();

        List<String> idCategorias = UpdateCategoriasService.getAllValues(ctx, "categoria.id");

        for (String key : idCategorias) {
            Categoria cat = UpdateCategoriasService.getCategoriaById(ctx, key);
            if (cat == null) continue;
            Log.d(FacturasDB.class.getName(), "Categoria com chave :" + key + " is: " + cat.getCaeList() + " cat:" + cat.getName());
            List<String> caesList = cat.getCaeList();
            for (String cae : caesList) {
                // When one CAE is listed by several categories, the category loaded last wins.
                caes.put(cae, cat);
            }
        }

        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append(GET_FATURAS_WITH_VALOR);
            if (ano > 0) {
                queryBuilder.append(" where ").append("ano").append(" = ").append(ano);
            }
            // Columns are 0 cae, 1 valortotal, 2 nifemitente, 3 tipodocumento, 4 estadobeneficio.
            // The left join yields a null cae for issuers with no caes row, and those end up in
            // "Others".
            cursor = getConnection().rawQuery(queryBuilder.toString(), null);

            Log.d(FacturasDB.class.getName(), "getFaturasPorCategoria query :" + queryBuilder.toString());

            Categoria categoriaOutra = new Categoria("others", new ArrayList<String>(), "https://ss1.4sqi.net/img/categories_v2/arts_entertainment/default_64.png", UpdateCategoriasService.DEFAULT_COR, "Others", "Outros");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Categoria catItem = null;
                    String key = cursor.getString(0);

                    // The full CAE code wins, then ever shorter prefixes of it
                    if (key != null) {
                        if (caes.get(key) != null) {
                            catItem = caes.get(key);
                        } else if (caes.get(key.substring(0, 4)) != null) {
                            catItem = caes.get(key.substring(0, 4));
                        } else if (caes.get(key.substring(0, 3)) != null) {
                            catItem = caes.get(key.substring(0, 3));
                        } else if (caes.get(key.substring(0, 2)) != null) {
                            catItem = caes.get(key.substring(0, 2));
                        } else if (caes.get(key.substring(0, 1)) != null) {
                            catItem = caes.get(key.substring(0, 1));
                        }
                    }

                    if (catItem != null) {
                        Categoria cat = map.get(catItem.getId());
                        if (cat != null) {
                            cat.incrementValor(cursor.getFloat(1), cursor.getString(3), cursor.getString(4));
                        } else {
                            // The first hit adds to the Categoria instance taken from the lookup
                            // map, and later hits for the same id add to that same object.
                            catItem.incrementValor(cursor.getFloat(1), cursor.getString(3), cursor.getString(4));
                            cat = catItem;
                        }
                        map.put(catItem.getId(), cat);
                    } else {
                        Log.d(FacturasDB.class.getName(), (key != null ? "add outro cae 1:" : "add outro cae:") + key);
                        categoriaOutra.addcae(key);
                        categoriaOutra.incrementValor(cursor.getFloat(1), cursor.getString(3), cursor.getString(4));
                        Log.d(FacturasDB.class.getName(), (key != null ? "Outros nif1:" : "Outros nif:") + cursor.getString(2));
                    }

                } while (cursor.moveToNext());

                // "Others" is always in the result once at least one row was read, even when its
                // total stayed at zero.
                map.put(categoriaOutra.getId(), categoriaOutra);

                for (String keyItem : map.keySet()) {
                    Categoria item = map.get(keyItem);
                    results.add(item);
                }
            }
        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error getSectorWithValor ", ex);
        } finally {
            closeConnectionToDB(cursor);
        }

        return results;
    }

    private void addFactura(Factura item, boolean created) {
        Log.d(FacturasDB.class.getName(), "Adding factura for  " + (item != null ? (item.getNomeEmitente() + " - " + item.getEstadoBeneficio()) : "null"));

        try {
            // Every insert gets both timestamps and duplicadaposs, while fsquareid is stored only
            // when created is true. Insert errors are logged and dropped.
            getConnection().insert("facturas", null, getValuesFromFactura(item, true, false, created, true));
        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error inserting item");
        }
    }

    public void addOrUpdateFactura(Factura item, boolean isfromSyncToServer) {
        Log.d(FacturasDB.class.getName(), "addOrUpdateFactura for  " + (item != null ? (item.getIdDocumento() + " - " + item.getNomeEmitente() + " " + item.getValorTotal()) : "null") + " " + item.getFsqareId() + " update:" + isfromSyncToServer);

        if (faturaExists(item.getIdDocumento())) {
            updateFactura(item, isfromSyncToServer);
        } else {
            // The sync flag is passed on as created, so a new invoice keeps its fsquareid only
            // when it comes from a sync.
            addFactura(item, isfromSyncToServer);
        }
    }

}
