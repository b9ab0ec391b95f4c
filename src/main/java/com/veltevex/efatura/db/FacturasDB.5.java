package com.veltevex.efatura.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import com.veltevex.efatura.dao.Categoria;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.GastosSector;
import com.veltevex.efatura.service.UpdateCaesService;
import com.veltevex.efatura.service.UpdateCategoriasService;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacturasDB extends SQLiteOpenHelper {

    /**
     * The left join keeps facturas with no caes row. Those come back with a NULL cae and are
     * treated like an empty CAE.
     */
    private String GET_EMITENTES_SEM_CAE = "select  distinct(facturas.nifemitente) from facturas left JOIN caes ON caes.nifemitente=facturas.nifemitente where cae IS NULL or cae=''";
    /**
     * Returns one row per distinct NIF/CAE pair, so a NIF with several non-empty CAEs yields
     * several rows.
     */
    private String GET_EMITENTES_COM_CAE = "select  distinct(facturas.nifemitente),caes.cae from facturas left JOIN caes ON caes.nifemitente=facturas.nifemitente where cae IS NOT NULL AND cae<>''";

    private Context ctx;

    public List<GastosSector> getAllSectoresPorAno(int ano) {


        List<String> categoriasIds = UpdateCategoriasService.getAllValues(ctx, "categoria.id");
        List<GastosSector> gastosList = new ArrayList<>();
        List<String> catesCaeList = new ArrayList<>();

        // Loaded once and passed to every category, so getFacturasByCaeList does not fetch the
        // year's facturas again per category.
        List<Factura> allFacturas = getAllFacturas(ano, null);
        for (String id : categoriasIds) {


            // This timing feeds only the debug log.
            long start = System.currentTimeMillis();

            Categoria categoria = (UpdateCategoriasService.getCategoriaById(ctx, id));
            GastosSector sector = getSectorWithValor(ano, categoria, allFacturas);
            gastosList.add(sector);
            catesCaeList.addAll(categoria.getCaeList());

            long end = System.currentTimeMillis();
            long val = end - start;
            Log.d(FacturasDB.class.getName(), "Time for vals " + categoria.getName() + " is " + val);

        }
        return gastosList;
    }

    public GastosSector getSectorWithValor(int ano, Categoria categoria, List<Factura> allFacturas) {
        long start = System.currentTimeMillis();
        try {

            List<Factura> facturasByCaeList = getFacturasByCaeList(ano, categoria.getCaeList(), categoria.getId(), allFacturas);

            GastosSector sector = new GastosSector("", 0.0, 0, null, categoria.getCaeList());
            for (Factura factura : facturasByCaeList) {
                // These fields are overwritten on every iteration, so the sector ends up with the
                // activity, CAE and NIF of the last matching factura. With no matches it keeps the
                // empty name and the 0.0 value from the constructor.
                sector.setActividade(factura.getActividadeEmitente());
                sector.setNome(categoria.getName());
                sector.setCae(factura.getCae());
                sector.setNif(factura.getNifEmitente());
                sector.setNumFacturas(sector.getNumFacturas() + 1);
                sector.setCaeList(categoria.getCaeList());
                sector.addIdFatura(factura.getIdDocumento());
                // Credit notes ("NC") subtract from the total. "O" and "A" leave the value
                // unchanged, but they were still counted in numFacturas and their ids recorded
                // above.
                if ("NC".equals(factura.getTipoDocumento())) {
                    sector.setValor(sector.getValor() - factura.getValorTotal());
                } else if (!("O".equals(factura.getTipoDocumento()) || "A".equals(factura.getTipoDocumento()))) {
                    sector.setValor(sector.getValor() + factura.getValorTotal());
                }
                sector.setInvertedList("others".equals(categoria.getId()));

            }

            long end = System.currentTimeMillis();
            long val = end - start;
            Log.d(FacturasDB.class.getName(), "Time for " + categoria.getName() + " is " + val);

            return sector;
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getSectorWithValor ", e);
            return null;
        }
    }


    public List<Factura> getFacturasByCaeList(int ano, List<String> caes, String catId) {

        return getFacturasByCaeList(ano, caes, catId, null);

    }

    public List<Factura> getFacturasByCaeList(int ano, List<String> caes, String catId, List<Factura> allFacturas) {

        Log.d(FacturasDB.class.getName(), "getFacturasByCaeList ano " + ano + " caeList:" + caes + " catid:" + catId);
        List<Factura> facturas = new ArrayList<>();

        // Without a preloaded list, this call fetches the facturas for the year itself.
        List<Factura> allFacturasToLoadFrom = (allFacturas != null ? allFacturas : getAllFacturas(ano, null));

        // "others" is not matched by prefix. Each emitter's CAE is resolved to a category, and
        // only facturas whose category id is "others" are kept. A null category excludes the
        // factura.
        if ("others".equals(catId)) {


            for (Factura factura : allFacturasToLoadFrom) {
                String caeByNif = UpdateCaesService.getCaeByNif(ctx, factura.getNifEmitente());
                Categoria catCae = UpdateCategoriasService.getCategoriaByCae(ctx, caeByNif, factura.getNifEmitente());

                if (catCae != null && "others".equals(catCae.getId())) {
                    facturas.add(factura);
                }
            }
        } else {
            for (Factura factura : allFacturasToLoadFrom) {
                String caeByNif = UpdateCaesService.getCaeByNif(ctx, factura.getNifEmitente());
                // Emitters with no known CAE never match a category other than "others".
                if (caeByNif != null) {
                    for (String cae : caes) {
                        if (cae != null) {
                            // A prefix match, so "47" matches a CAE of "47111". A factura is added
                            // once for each prefix that matches, so with both "47" and "471" in
                            // the list it appears twice.
                            if (caeByNif.startsWith(cae)) {
                                facturas.add(factura);
                            }
                        } else if (caeByNif == cae) {
                            facturas.add(factura);
                        }
                    }
                }
            }
        }
        Log.d(FacturasDB.class.getName(), "getFacturasByCaeList ano " + ano + " caeList:" + caes + " " + facturas.size());


        return facturas;
    }

    public List<Factura> getFacturasByIdList(List<String> idList) {
        Log.d(FacturasDB.class.getName(), "getFacturasByIdList  caeList:" + idList);
        List<Factura> facturas = new ArrayList<>();

        // create a Cursor
        Cursor cursor = null;
        try {

            Factura aFactura = null;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(GET_FACTURAS_TABLE_FOR_DIALOG_LIST);


            // With a null or empty list, nothing is appended and the base query runs as is.
            if (idList != null && idList.size() > 0) {
                int count = 0;
                stringBuilder.append(" ( ");
                for (String idDoc : idList) {
                    count = count + 1;
                    // Doubling single quotes keeps each id a single SQL string literal, e.g. O'B
                    // becomes 'O''B'.
                    stringBuilder.append("'" + String.valueOf(idDoc).replace("'", "''") + "'");

                    // The separator is added between items only, so the last id is not followed by
                    // a comma.
                    if (count < idList.size()) {
                        stringBuilder.append(",");
                    }
                }
                stringBuilder.append(" );");
            }

            Log.d(FacturasDB.class.getName(), "query:: for stats :" + stringBuilder.toString());

            cursor = getConnection().rawQuery(stringBuilder.toString(), null);
        /*
         * If the first row of a cursor contains results, the cursor's
         * moveToFirst() method returns true. In general, the method moves the
         * cursor to the first row and returns true, or returns false if there
         * are no results in the cursor.
         */
            if (cursor.moveToFirst()) {

                do {
                    aFactura = new Factura();
                    // Column indexes 0 to 10 must follow the select list order of
                    // GET_FACTURAS_TABLE_FOR_DIALOG_LIST.
                    aFactura.setNifEmitente(cursor.getString(0));
                    aFactura.setTipoDocumento(cursor.getString(1));
                    aFactura.setNomeEmitente(cursor.getString(2));
                    aFactura.setValorTotal(cursor.getDouble(3));
                    aFactura.setEstadoBeneficio(cursor.getString(4));
                    aFactura.setCae(UpdateCaesService.getCaeByNif(ctx, aFactura.getNifEmitente()));
                    String nomeAlias = cursor.getString(5);
                    // A non-empty alias replaces the emitter name read from column 2.
                    if (nomeAlias != null && nomeAlias.length() > 0) {
                        aFactura.setNomeEmitente(nomeAlias);
                    }
                    aFactura.setActividadeEmitente(cursor.getString(6));
                    aFactura.setDataEmissaoDocumento(cursor.getString(7));
                    aFactura.setNomeAdquirente(cursor.getString(8));
                    aFactura.setNifAdquirente(cursor.getString(9));
                    aFactura.setIdDocumento(cursor.getString(10));
                    facturas.add(aFactura);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getFacturasByIdList ", e);
        } finally {
            closeConnectionToDB(cursor);
        }
        Log.d(FacturasDB.class.getName(), "getFacturasByIdList  encontradas:" + facturas.size());

        return facturas;
    }

    public List<String> getNifsSemCae() {
        Log.d(FacturasDB.class.getName(), "getNifsSemCae ");
        List<String> caesEmitentes = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getConnection().rawQuery(GET_EMITENTES_SEM_CAE, null);
            if (cursor.moveToFirst()) {

                do {
                    Log.d(FacturasDB.class.getName(), "Emitente   Cae " + cursor.getString(0));
                    caesEmitentes.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getEmitentesWithValor ", e);
        } finally {
            closeConnectionToDB(cursor);
        }

        return caesEmitentes;
    }

    public HashMap<String, String> getNifsComCae() {
        Log.d(FacturasDB.class.getName(), "getNifsSemCae ");
        HashMap<String, String> caesEmitentes = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = getConnection().rawQuery(GET_EMITENTES_COM_CAE, null);
            if (cursor.moveToFirst()) {

                do {
                    // A later row for the same NIF replaces the earlier one, so which CAE is kept
                    // depends on row order.
                    caesEmitentes.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getEmitentesWithValor ", e);
        } finally {
            closeConnectionToDB(cursor);
        }

        return caesEmitentes;
    }

    /*
     * Searches the invoices by a partial text (issuer nif, document number,
     * issuer alias or issuer name), optionally filtered by state and year.
     */
    public List<Factura> pesquisaFacturas(String query, String estado, int ano) {
        Log.d(FacturasDB.class.getName(), "pesquisaFacturas");

        List<Factura> facturasList = new ArrayList<Factura>();

        Cursor cursor = null;
        try {
            try {
                StringBuilder stringBuilder = new StringBuilder();

                // Without search text, a state filter takes precedence and the year is ignored.
                // The year filter applies only when no state is given.
                if (query == null || query.length() == 0) {
                    if (estado != null && estado.length() != 0) {
                        // "Y" filters possible duplicates (duplicadaposs = 1) instead of matching
                        // estadobeneficio.
                        if ("Y".equals(estado)) {
                            stringBuilder.append(" where ")
                                    .append("facturas").append(".").append(
                                    "duplicadaposs").
                                    append(" = 1 ");
                        } else {
                            stringBuilder.append(" where ")
                                    .append("facturas").append(".").append(
                                    "estadobeneficio").
                                    append(" = '" + estado.replace("'", "''") + "' ");

                        }


                    } else {
                        if (ano > 0) {
                            stringBuilder.append(" where ")
                                    .append("facturas").append(".").append(
                                    "ano").
                                    append(" = " + ano);

                        }
                    }
                } else {

                    // Quotes are doubled, but % and _ in the search text are not escaped, so they
                    // act as LIKE wildcards.
                    String queryEscaped = query.replace("'", "''");
                    // This refers to emitentes.aliasname, so GET_FACTURAS_TABLE must make the
                    // emitentes table available to the WHERE clause.
                    stringBuilder.append(" where (")
                            .append(" ").append("facturas").append(".").append("nifemitente").append(" like '%").append(queryEscaped).append("%' or  ")
                            .append("facturas").append(".").append("numerodocumento").append(" like '%").append(queryEscaped).append("%' or  ")
                            .append("emitentes").append(".").append("aliasname").append(" like '%").append(queryEscaped).append("%' or  ")
                            .append("facturas").append(".").append("nomeemitente").append(" like '%").append(queryEscaped).append("%' )");
                    if (estado != null && estado.length() != 0) {
                        if ("Y".equals(estado)) {

                            stringBuilder.append(" and ").append("facturas").append(".").append(
                                    "duplicadaposs").
                                    append(" = 1 ");
                        } else {
                            stringBuilder.append(" and ").append("facturas").append(".").append(
                                    "estadobeneficio").
                                    append(" = '" + estado.replace("'", "''") + "' ");

                        }
                    }
                    // With search text, the state and year filters are both ANDed to the text
                    // match.
                    if (ano > 0) {
                        stringBuilder.append(" and ")
                                .append("facturas").append(".").append(
                                "ano").
                                append(" = " + ano);
                    }

                }
                Log.d(FacturasDB.class.getName(), "pesquisaFacturas query:" + stringBuilder.toString() + "|");
                cursor = getConnection().rawQuery(
                        GET_FACTURAS_TABLE + stringBuilder.
                                toString(), null);
                if (cursor.moveToFirst()) {
                    do {
                        facturasList.add(getFacturaFromCursor(cursor));
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                Log.d(FacturasDB.class.getName(), "Error all items");
            }
        } finally {
            closeConnectionToDB(cursor);
        }
        return facturasList;
    }

    public int getFacturaCount() {
        return getFacturaCount(null, null);
    }

    public int getFacturaCount(String nifAdquirente) {
        return getFacturaCount(nifAdquirente, null);
    }

    public int getFacturaCount(String nifAdquirente, String database) {
        String database1 = database;
        if (database1 == null) {
            database1 = "facturas";
        }
        nifAdquirente = Utilities.getNumeroDeContribuinteSemBarra(nifAdquirente);
        // The table name is concatenated as is. A null NIF counts every row in that table.
        String countQuery = "SELECT COUNT(idDocumento) FROM "
                + database1 + (nifAdquirente != null ? " where nifadquirente ='" + nifAdquirente.replace("'", "''") + "'" : "");
        Log.d(FacturasDB.class.getName(), "getFacturaCount ");
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getConnection().rawQuery(countQuery, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getFacturaCount");
        } finally {
            closeConnectionToDB(cursor);
        }
        return count;
    }

    public int getFacturaCount(int ano) {

        String countQuery = "SELECT COUNT(idDocumento) FROM facturas where ano =" + ano;

        Log.d(FacturasDB.class.getName(), "getFacturaCount ");
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getConnection().rawQuery(countQuery, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getFacturaCount");
        } finally {
            closeConnectionToDB(cursor);
        }
        return count;
    }

    /*
     * Gets the invoices whose ids are in the given list
     */
    public List<Factura> getAllFaturasByIds(List<String> faturasIDS) {


        List<Factura> facturas = new ArrayList<>();
        // A null list throws here, before the try block.
        String[] idArgs = new String[faturasIDS.size()];
        String[] placeholders = new String[faturasIDS.size()];
        // One "?" per id, with values bound separately, e.g. 3 ids give "IN (?, ?, ?)". An empty
        // list gives "IN ()", which SQLite accepts and which matches nothing.
        for (int i = 0; i < idArgs.length; i++) {
            idArgs[i] = String.valueOf(faturasIDS.get(i));
            placeholders[i] = "?";
        }
        String countQuery = GET_FACTURAS_TABLE + " where idDocumento IN (" + TextUtils.join(", ", placeholders) + ")";
        Log.d(FacturasDB.class.getName(), "getAllFacturas getAllFaturasByIds " + countQuery);
        // create a Cursor
        Cursor cursor = null;
        try {
            cursor = getConnection().rawQuery(countQuery, idArgs);
        /*
         * If the first row of a cursor contains results, the cursor's
         * moveToFirst() method returns true. In general, the method moves the
         * cursor to the first row and returns true, or returns false if there
         * are no results in the cursor.
         */
            if (cursor.moveToFirst()) {


                do {
                    Factura aFactura = getFacturaFromCursor(cursor);


                    facturas.add(aFactura);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error get faturas getAllFaturasByIds");
        } finally {
            closeConnectionToDB(cursor);
        }

        return facturas;
    }

    public List<Factura> getAllFacturasInvalidas(int ano) {
        Log.d(FacturasDB.class.getName(), "getAllFacturas inválidas");

        // Validity is checked in memory on each Factura rather than in SQL.
        List<Factura> facturas = getAllFacturas();
        List<Factura> facturasInvalidas = new ArrayList<>();
        for (Factura fact : facturas) {
            if (fact.isInvalida()) {
                facturasInvalidas.add(fact);
            }
        }

        return facturasInvalidas;
    }

    public int getFacturaInvalidasCount(int ano) {


        return getFacturaInvalidasCount(ano, null);
    }


    public int getFacturaInvalidasCount(int ano, String nifEmitente) {

        // Only facturas with states D, O or P are counted.
        String estadoInvalidos = "estadobeneficio='D' or estadobeneficio='O' or estadobeneficio='P'";

        String countQuery = "SELECT "
                + "COUNT(idDocumento) "
                + "FROM facturas where " +
                "(" + estadoInvalidos + ")" +
                " and ("
                + "dataemissaodocumento like '" + ano + "%' or dataemissaodocumento like '" + (ano + 1) + "%' ) "

                + (nifEmitente != null ? " and nifemitente='" + nifEmitente.replace("'", "''") + "'" : "");

        Log.d(FacturasDB.class.getName(), "getFacturaCount ");
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getConnection().rawQuery(countQuery, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getFacturaCount");
        } finally {
            closeConnectionToDB(cursor);
        }
        return count;
    }

}
