package com.veltevex.efatura.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacturasDB extends SQLiteOpenHelper {
    private String GET_EMITENTES_TABLE = "select  nifemitente ,nomeFinancas ,actividadeemitentedes ,actividadeemitente ,aliasname ,nifpt ,location ,fsquarecatid ,country ,city ,postalCode ,webpage ,address ,fsquareid ,pref ,parseid ,reported from emitentes";
    private Context ctx;

    /**
     * Returns false both when no row matches and when the query fails.
     */
    public boolean faturaExists(String idDocumento){
        Log.d(FacturasDB.class.getName(), "serviceExists "+idDocumento);
        Cursor cursor = null;
        boolean ret = false;
        try  {
            Log.d(FacturasDB.class.getName(), "Service "+idDocumento+" exists ");
            cursor = getConnection().rawQuery("select idDocumento from facturas where idDocumento=?", new String[]{idDocumento});
            if (cursor != null)
                cursor.moveToFirst();
            Log.d(FacturasDB.class.getName(), "Service "+idDocumento+" exists "+cursor.getCount());
            if (cursor.getCount()>0)
                ret = true;
        }  catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item", e);
        }finally {
            closeConnectionToDB(cursor);
        }
        return ret;
    }




    /**
     * Returns the number of rows updated. A null factura or a failed update gives 0.
     */
    public int updateFactura(Factura factura, boolean clearFSquareId) {
        Log.d(FacturasDB.class.getName(), "updateFactura for  " + (factura != null ? (factura.getNomeEmitente() + " - " + factura.getEstadoBeneficio()) : "null"));
        int ret = 0;
        try {
            ret = getConnection().update("facturas", getValuesFromFactura(factura, false, true, clearFSquareId, true), "idDocumento = ?",
                    new String[]{factura.getIdDocumento()});
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error updating item");
        }
        return ret;

    }

    public int updateFsquareIdInFatura1(String nifEmitente, String fsquareId){
        Log.d(FacturasDB.class.getName(), "updateFsquareIdInFatura  "+nifEmitente+" - "+fsquareId);
        try  {
            ContentValues contentValues = new ContentValues();
            if (fsquareId!=null)
                contentValues.put("fsquareid", fsquareId);

            // Fills in the id only on rows that have none yet, and never overwrites an existing
            // one. With a null fsquareId the values are empty, so SQLiteDatabase.update throws and
            // this method returns 0.
            int ret = getConnection().update("facturas", contentValues, "nifemitente = ?   and fsquareid is null", new String[]{nifEmitente});
            return ret;
        }  catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error updating item ", e);
        }
        return 0;
    }

    public int deletefsquareIds(){
        Log.d(FacturasDB.class.getName(), "updateFsquareIdInFatura ");
        try  {
            ContentValues contentValues = new ContentValues();
            // Sets the column to an empty string rather than NULL. Rows cleared here no longer
            // match the "fsquareid is null" filter in updateFsquareIdInFatura1.
            contentValues.put("fsquareid", "");

            int ret = getConnection().update("facturas", contentValues, "fsquareid is not null", null);
            return  ret;
        }  catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error updating item ", e);
        }
        return  0;
    }

    public void deleteFactura( String idDocumento) {
        Log.d(FacturasDB.class.getName(), "deleteFactura for  " + idDocumento);
        getFactura(idDocumento);
        try {
            getConnection().delete("facturas", "idDocumento = ?", new String[]{idDocumento});
            // Totals are recalculated only when the delete did not throw.
            calculateValues();
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error deleting item");
        }
    }

    public void deleteAllFacturas( String nifAdquirente) {
        deleteAllFacturas(nifAdquirente, "facturas");
    }

    public void deleteAllFacturas( String nifAdquirente, String table) {
        Log.d(FacturasDB.class.getName(), "deleteAllFacturas for  " + nifAdquirente+" table "+table);
        // A null table falls back to the facturas table.
        table = table !=null ? table : "facturas";
        Log.d(FacturasDB.class.getName(), "deleteAllFacturas for  " + nifAdquirente+" table "+table);
        try {
            getConnection().delete(table, "nifadquirente = ?", new String[]{nifAdquirente});
            calculateValues();
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error deleting item");
        }
    }

    public void deleteEmitenteByFsquareId(String fsquareId) {
        Log.d(FacturasDB.class.getName(), "deleteEmitenteByParseId: " + fsquareId);
        try {
            getConnection().delete("emitentes", "fsquareid = ?", new String[]{fsquareId});
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error deleting item");
        }
    }

    /**
     * Returns one total per category for the given year. If nif is null, all acquirers are
     * counted. Every seeded category is present even when it has no rows. If the queries throw,
     * the map may hold only part of the totals.
     */
    public HashMap<String, TotaisFactura> getSomatorioPorCategoria(int year, String nif) {
        long start = System.currentTimeMillis();
        Log.d(FacturasDB.class.getName(), "getSomatorioPorCategoria ");
        HashMap<String, TotaisFactura> map = new HashMap<>();


        // Seeded with empty totals so callers always find these keys, even when no invoice
        // matches.
        map.put("C04", new TotaisFactura("C04"));
        map.put("C02", new TotaisFactura("C02"));
        map.put("C01", new TotaisFactura("C01"));
        map.put("C03", new TotaisFactura("C03"));
        map.put("C05",  new TotaisFactura("C05"));
        map.put("C07",  new TotaisFactura("C07"));
        map.put("C08",  new TotaisFactura("C08"));
        map.put("C06",  new TotaisFactura("C06"));
        map.put("C77",  new TotaisFactura("C77"));
        map.put("C99",  new TotaisFactura("C99"));

        // the NIF is passed as a bound argument to both queries
        String[] nifArgs = nif != null ? new String[]{nif} : null;
        Cursor cursor = null;
        try {
            // Counts only documents of types FT, FR, VD, RV and FS that have status R or B, are
            // not excluded by Utilities.getIdsFacturasConfirmarReceita, and have actividadeProf
            // other than '0'. The year is concatenated as an int. The NIF is bound through
            // nifArgs, so the placeholder must stay in step with the null check on nif.
            String query = "select actividadeemitente, sum(valortotal), sum(valortotaliva) ,count(*) from facturas" +
                    " where idDocumento not " +
                    " IN ("+ TextUtils.join(", ", Utilities.getIdsFacturasConfirmarReceita(ctx))+") and " +
                    ( (nif!=null )?("nifadquirente=? and ") : "")
                    +"(actividadeProf<>'0' "+") and "+
                    "  ( estadobeneficio='R' or estadobeneficio='B' ) "
                    +"and "+"  ( "+
                    "tipodocumento='FT' or tipodocumento='FR'  or tipodocumento='VD'  "
                    + "or tipodocumento='RV'  or tipodocumento='FS' ) and ano = " + year +
                    " group by actividadeemitente";
            Log.d(FacturasDB.class.getName(), "Query for beneficios: "+query);
            cursor = getConnection().rawQuery(query, nifArgs);

            // pending totals of categories C99, C03, C02, C04 and C01
            TotaisFactura totaisPendentes = new TotaisFactura("C77", 0.0, 0.0, 0);
            if (cursor.moveToFirst() ) {
                do {
                    TotaisFactura totaisFactura = new TotaisFactura(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2),cursor.getInt(3));
                    map.put(totaisFactura.getCategoria(), totaisFactura);
                    if ("C99".equals(cursor.getString(0)) || "C03".equals(cursor.getString(0))
                            || "C02".equals(cursor.getString(0))|| "C04".equals(cursor.getString(0))
                            || "C01".equals(cursor.getString(0))){
                        totaisPendentes.addNumeroFacturas(cursor.getInt(3));
                        totaisPendentes.addTotalFacturasCategoria(cursor.getDouble(1));
                        totaisPendentes.addIvaFacturasCategoria(cursor.getDouble(2));
                    }
                    Log.d(FacturasDB.class.getName(), "actividade "+cursor.getString(0)+" - "+cursor.getDouble(1)+" - "+cursor.getInt(2)+" - "+cursor.getInt(3));
                } while (cursor.moveToNext());
            }
            // Stored after the loop so it replaces the seeded C77 entry and any C77 row the query
            // returned. The map then holds this same object, so the subtractions in the second
            // loop show up in the result without another put.
            map.put("C77", totaisPendentes);
            closeConnectionToDB(cursor);

            // Sums the same categories for document types other than FT, FR, VD, RV and FS. These
            // sums are subtracted from the first totals. For example, C01 at 100.0 over 5
            // documents here, with 20.0 over 1 document of another type, ends at 80.0 over 4
            // documents, and C77 drops by the same amounts.
            cursor = getConnection().rawQuery("select actividadeemitente, sum(valortotal), sum(valortotaliva) ,count(*) from facturas" +
                    " where " +( (nif!=null )?("nifadquirente=? and ") : "")
                    +"(actividadeProf<>'0'" +"  ) and ("+
                    "estadobeneficio='R" +
                    "' or estadobeneficio='B' "
                    .trim()+") and ( tipodocumento<>'FT' and tipodocumento<>'FR'  and tipodocumento<>'VD'  "
                    + "and tipodocumento<>'RV'  and tipodocumento<>'FS' ) and ano = " + year +
                    " group by actividadeemitente", nifArgs);
            if (cursor.moveToFirst()) {
                do {
                    Log.d(FacturasDB.class.getName(), "descontar  " + cursor.getString(0) + " - " + cursor.getDouble(1) + " - " + cursor.getInt(2) + " - " + cursor.getInt(3));
                    // Only categories already in the map are reduced. That is the ten seeded codes
                    // plus any category returned by the first query. A category that appears only
                    // among the other document types is ignored.
                    TotaisFactura totaisFactura = map.get(cursor.getString(0));
                    if (totaisFactura != null) {
                        totaisFactura.setTotalFacturasCategoria(totaisFactura.getTotalFacturasCategoria() - cursor.getDouble(1));
                        totaisFactura.setNumeroFacturas(totaisFactura.getNumeroFacturas() - cursor.getInt(3));
                        totaisFactura.setIvaFacturasCategoria(totaisFactura.getIvaFacturasCategoria() - cursor.getDouble(2));

                        if ("C99".equals(cursor.getString(0)) || "C03".equals(cursor.getString(0))
                                || "C02".equals(cursor.getString(0))|| "C04".equals(cursor.getString(0))
                                || "C01".equals(cursor.getString(0))){
                            totaisPendentes.addNumeroFacturas(cursor.getInt(3)*-1);
                            totaisPendentes.addTotalFacturasCategoria(cursor.getDouble(1)*-1.0);
                            totaisPendentes.addIvaFacturasCategoria(cursor.getDouble(2)*-1.0);
                        }
                        Log.d(FacturasDB.class.getName(), "descontar  antesgetIvaFacturasCategoria:" + totaisFactura.getIvaFacturasCategoria());
                        map.put(cursor.getString(0), totaisFactura);
                    }

                } while (cursor.moveToNext());
            } else {
                Log.d(FacturasDB.class.getName(), "Nada a descontar");
            }
            long total = System.currentTimeMillis() - start;
            Log.d(FacturasDB.class.getName(), "getSomatorioPorCategoria took:"+total);
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Erro a calcular soma das facturas", e);
        } finally {
            closeConnectionToDB(cursor);
        }

        return map;
    }



    public void deleteAllFacturas() {
        Log.d(FacturasDB.class.getName(), "deleteAllFacturas ");
        try {
            getConnection().delete("facturas", null, null);
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Erro a deleteAllFacturas", e);
        }finally {
            closeConnectionToDB(null);
        }
    }



    private ContentValues getValuesFromEmitente(Emitente emitente){
        ContentValues values = new ContentValues();
        values.put("nifemitente", emitente.getNif());
        values.put("nomeFinancas", emitente.getNomeFinancas());
        values.put("actividadeemitentedes", emitente.getActividadeDesc());
        values.put("actividadeemitente", emitente.getActividade());
        values.put("aliasname", emitente.getNomeParse());
        values.put("nifpt", emitente.getNifptResponse());
        values.put("location", emitente.getStringLocation());
        values.put("fsquarecatid", emitente.getFsquarecatid());
        values.put("country", emitente.getCountry());
        values.put("city", emitente.getCity());
        values.put("postalCode", emitente.getPostalCode());
        values.put("webpage", emitente.getWebpage());
        values.put("address", emitente.getAddress());
        values.put("fsquareid", emitente.getFsquareid());
        values.put("pref", emitente.getPrefix());
        values.put("parseid", emitente.getParseid());
        values.put("reported", emitente.getReported());
        return values;
    }

    private void addEmitente(Emitente emitente) {
        Log.d(FacturasDB.class.getName(), "ADDORAdding Emitente for  " + (emitente != null ? (emitente.getNif() + " - " + emitente.getNomeParse()) : "null"));
        try {

            getConnection().insert("emitentes", null, getValuesFromEmitente(emitente));

        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error inserting item");
        }
    }

    /**
     * Replaces by fsquareid: every emitente row with this id is deleted, then a single row is
     * inserted. The emitente must not be null, because its getters are called before any try
     * block.
     */
    public void addOrUpdateEmitente(Emitente emitente) {
        Log.d(FacturasDB.class.getName(), "add Or UpdateEmitente for  " + (emitente != null ? (emitente.getNif() + " - " + emitente.getNomeParse() + " - " + emitente.getPrefix() + " - " + emitente.getFsquareid()) : "null"));
        deleteEmitenteByFsquareId(emitente.getFsquareid());
        addEmitente(emitente);
    }





    public Emitente getEmitenteFromFsquareId(String fsquareId, String nif) {
        Log.d(FacturasDB.class.getName(), "getEmitente for squareid "+fsquareId);
        Cursor cursor = null;
        if (fsquareId==null)
            return null;
        Emitente ret = null;
        try {
         cursor =
                    getConnection().query("emitentes",
                            new String[]{"nifemitente", "nomeFinancas", "actividadeemitentedes", "actividadeemitente",
                                    "aliasname", "nifpt", "location", "fsquarecatid", "country",
                                    "city", "postalCode", "webpage", "address", "fsquareid",
                                    "pref", "parseid", "reported"}, "fsquareid = ?",
                            new String[]{fsquareId}, null, null, null, null);

            if (cursor != null) {
                // If several rows share the id, the last one read is returned. The result is null
                // when there is no match, when fsquareId is null, or on error.
                while (cursor.moveToNext()) {
                    ret = getEmitenteFromCursor(cursor);
                    Log.d(FacturasDB.class.getName(), "Emitente found:"+ret.getNomeParse());
                }
            }
        }   catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", e);
        }finally {
            closeConnectionToDB(cursor);
        }
        return ret;
    }

    /**
     * Column indexes must match the column order of GET_EMITENTES_TABLE and of the projection in
     * getEmitenteFromFsquareId. Reordering either one shifts every field read here.
     */
    private Emitente getEmitenteFromCursor(Cursor cursor){
        Emitente ret = new Emitente();
        ret.setNif(cursor.getString(0));
        ret.setNomeFinancas(cursor.getString(1));
        // The alias name (column 4) replaces this value below, so an Emitente read here always
        // carries aliasname as its name.
        ret.setNomeParse(cursor.getString(1));
        ret.setActividadeDesc(cursor.getString(2));
        ret.setActividade(cursor.getString(3));
        ret.setNomeParse(cursor.getString(4));
        ret.setNifptResponse(cursor.getString(5));
        ret.setStringLocation(cursor.getString(6));
        ret.setFsquarecatid(cursor.getString(7));
        ret.setCountry(cursor.getString(8));
        ret.setCity(cursor.getString(9));
        ret.setPostalCode(cursor.getString(10));
        ret.setWebpage(cursor.getString(11));
        ret.setAddress(cursor.getString(12));
        ret.setFsquareid(cursor.getString(13));
        ret.setPrefix(cursor.getString(14));
        ret.setParseid(cursor.getString(15));
        ret.setReported(cursor.getInt(16));

        return ret;
    }


    /**
     * Groups emitentes by nifemitente (column 0), so one NIF can map to several entries. Returns
     * an empty map when no row has reported >= minReported, or when reading fails.
     */
    public HashMap<String, List<Emitente>> getAllEmitentesToHashMap(int minReported) {
        Log.d(FacturasDB.class.getName(), "getAllEmitentes");
        HashMap<String, List<Emitente>> ret = new HashMap<>();
        Cursor cursor = null;
        try {
            String query = GET_EMITENTES_TABLE +" where reported >= "+minReported;
            cursor = getConnection().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                Log.d(FacturasDB.class.getName(), "getAllEmitentes:"+cursor.getString(0)+" of "+cursor.getCount());
                do {

                    List<Emitente> emitentes = ret.get(cursor.getString(0));
                    if (emitentes ==null)
                        emitentes = new ArrayList<>();
                    emitentes.add(getEmitenteFromCursor(cursor));
                    ret.put(cursor.getString(0), emitentes);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(cursor);
        }

        return ret;
    }


    public void addListaConcursos(List<Concurso> concursos) {
        long start = System.currentTimeMillis();
        try {
            Log.d(FacturasDB.class.getName(), "deleteAllConcursos ");
            List<Concurso> c = getAllConcursos();
            // Numbers already stored decide between update and insert, giving one row per
            // numConcurso for concursos already saved.
            HashMap<Object, Object> concursosAjaAdicionados = new HashMap<>();
            for (Concurso con: c){
                concursosAjaAdicionados.put(con.getNumConcurso(), con.getNumConcurso());
            }
            Log.d(FacturasDB.class.getName(), "deleteAllConcursos after :"+getContas(false).size());


            // An exception stops the loop, so items after the failing one are neither inserted nor
            // updated.
            for (Concurso conc : concursos)
            {
                if (concursosAjaAdicionados.containsKey(conc.getNumConcurso())){
                    getConnection().update("concursos", getValuesFromConcurso(conc), "numConcurso = ?", new String[]{String.valueOf(conc.getNumConcurso())});
                } else
                    getConnection().insert("concursos", null, getValuesFromConcurso(conc));
            }
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error adding list of concursos", e);
        }
        Log.d(FacturasDB.class.getName(), "Adding "+concursos.size()+" took "+(System.currentTimeMillis()-start));
    }

}
