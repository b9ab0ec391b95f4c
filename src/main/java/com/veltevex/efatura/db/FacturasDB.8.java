package com.veltevex.efatura.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.EncryptionUtil;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.utils.BeneficioLocalDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class FacturasDB extends SQLiteOpenHelper {

    private int numContas;

    private Context ctx;

    private String GET_ACCOUNTS_TABLE = "select  contanif, contapass, contanome, contacor, contaprincipal, contaenabled, contalastupdate from accounts";

    private static HashMap<String, Integer> colorMap = new HashMap<String, Integer>();

    /**
     * Builds faturas.xls in the external cache folder, one sheet per year, and returns the file
     * even if writing failed, since write and close errors are only printed.
     */
    public File getExpertedAs() {
        //first lets create an excel spreadheet
        File cache = ctx.getExternalCacheDir();
        String dir = cache.getAbsolutePath();
        File folder = new File(dir + "/faturas/");
        // The faturas folder must exist before the workbook file can be created in it.
        folder.mkdirs();
        File file = new File(dir + "/faturas/faturas.xls");
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en", "EN"));
        WritableWorkbook workbook;
        try {
            workbook = Workbook.createWorkbook(file, wbSettings);
            try {
                // The buyer NIF column is only added when more than one account exists.
                boolean multiAccount = getNumAccounts() > 1;
                Calendar cal = Calendar.getInstance();
                int currentyear = cal.get(Calendar.YEAR);
                int count = 0;
                // Sheets run from the current year down to 2013, so each new year adds one sheet.
                // count starts the sheet index at 1.
                for (int i = currentyear; i > 2012; i--) {
                    List<Factura> facturas = getAllFacturas(i, null);
                    //now lets add a sheet
                    count++;
                    WritableSheet sheet = workbook.createSheet("Facturas de " + i, count);
                    sheet.addCell(new Label(0, 0, "Nome Comerciante"));
                    sheet.addCell(new Label(1, 0, "Contribuinte Comerciante"));
                    sheet.addCell(new Label(2, 0, "Categoria"));
                    sheet.addCell(new Label(3, 0, "Data"));
                    sheet.addCell(new Label(4, 0, "Valor"));
                    sheet.addCell(new Label(5, 0, "Atividade"));
                    if (multiAccount) {
                        sheet.addCell(new Label(6, 0, "Contribuinte adquirente"));
                    }
                    // row 0 holds the header, so invoice j-1 goes to row j
                    for (int j = 1; j <= facturas.size(); j++) {
                        //nome
                        sheet.addCell(new Label(0, j, facturas.get(j - 1).getNomeEmitente()));
                        //nif emitente
                        sheet.addCell(new Label(1, j, facturas.get(j - 1).getNifEmitente()));
                        //Categoria
                        sheet.addCell(new Label(2, j, Utilities.getCategoriaBeneficio(ctx, facturas.get(j - 1).getActividadeEmitente(), facturas.get(j - 1).getAno())));
                        //Data
                        sheet.addCell(new Label(3, j, facturas.get(j - 1).getDataEmissaoDocumento()));
                        //Valor
                        sheet.addCell(new Label(4, j, String.valueOf(facturas.get(j - 1).getValorTotalEmEuros()).replaceAll("\\.", ",")));
                        //Atividade
                        sheet.addCell(new Label(5, j, facturas.get(j - 1).getActividadeEmitenteDesc()));
                        //Adquirente
                        if (multiAccount)
                            sheet.addCell(new Label(6, j, String.valueOf(facturas.get(j - 1).getNifAdquirente())));
                    }

                }
            } catch (RowsExceededException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            }
            workbook.write();
            try {
                workbook.close();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public void migrateAccounts(SQLiteDatabase db) {
        List<Contribuinte> contribuintes = Utilities.getAllContribuintesForMigration(ctx);
        for (Contribuinte c : contribuintes) {
            // A constraint error from addConta ends the loop before the cleanup below runs, so the
            // migration data stays in place.
            addConta(c, db);
        }
        //remove so that next time the accounts are not re-created
        Utilities.removeDataAfterMigration(ctx);
    }

    /**
     * Returns "" for null input and for any decryption failure, so callers never get null or an
     * exception.
     */
    public static String decryptNewMethod(String data, Context ctx) {
        String result = "";
        if (data == null) return result;
        EncryptionUtil encryptionHandler = new EncryptionUtil();
        StringBuilder sb = new StringBuilder();
        try {
            encryptionHandler.DecrypterSetup(ctx);
            encryptionHandler.decrypt(data, sb);
            result = sb.toString();
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Returns "" for null input and for any encryption failure, so an empty value may be stored in
     * contapass.
     */
    public static String encryptNewMethod(String data, Context ctx) {
        String result = "";
        if (data == null) return result;
        EncryptionUtil encryptionHandler = new EncryptionUtil();
        StringBuilder sb = new StringBuilder();
        try {
            encryptionHandler.DecrypterSetup(ctx);
            encryptionHandler.encrypt(data, sb);
            result = sb.toString();
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * numContas caches the count. 0 means not cached, so with no accounts every call queries
     * again. Insert and delete reset it to 0.
     */
    public int getNumAccounts() {
        if (numContas > 0) {
            return numContas;
        }
        String selectQuery;
        selectQuery = "select count(contanif) from accounts";
        Log.d(FacturasDB.class.getName(), "getNumAccounts :");
        Cursor x = null;
        try {
            x = getConnection().rawQuery(selectQuery, null);
            if (x.moveToFirst()) {
                numContas = x.getInt(0);
                return numContas;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(x);
        }
        return 0;
    }

    public void addConta(Contribuinte contribuinte) throws SQLiteConstraintException {
        addConta(contribuinte, null);
    }

    /**
     * Once any account exists, a new account is stored as not principal, so only the first account
     * added can be principal.
     */
    public void addConta(Contribuinte contribuinte, SQLiteDatabase db) throws SQLiteConstraintException {
        if (getNumAccounts() > 0 && contribuinte != null)
            contribuinte.setPrincipal(false);

        Log.d(FacturasDB.class.getName(), "Adding conta");

        // The db argument is not used. Every write goes through getConnection().
        getConnection();

        try {
            getConnection().insert("accounts", null, getValuesFromConta(contribuinte));
            numContas = 0;
        } catch (SQLiteConstraintException e) {
            Log.d(FacturasDB.class.getName(), "Error adding conta  right", e);
            throw e;
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error adding conta not ", e);
        }
    }

    public void updateConta(Contribuinte contribuinte) throws SQLiteConstraintException {
        // As in addConta, the row is written with contaprincipal 0 whenever at least one account
        // exists.
        if (getNumAccounts() > 0 && contribuinte != null)
            contribuinte.setPrincipal(false);
        Log.d(FacturasDB.class.getName(), "updateConta conta");
        SQLiteDatabase db = null;
        try {
            db = getConnection();
            // contanif comes from the object itself, so this updates the row with the same NIF and
            // cannot change the NIF.
            db.update("accounts", getValuesFromConta(contribuinte), "contanif = ?",
                    new String[]{contribuinte.getNif()});
        } catch (SQLiteConstraintException e) {
            Log.d(FacturasDB.class.getName(), "Error update conta  right", e);
            throw e;
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error update conta not ", e);
        }
    }

    public void setNomeByNif(String nif, String nome) {
        Contribuinte contribuinte = getContribuinteByNif(nif);
        if (contribuinte != null) {
            Log.d(FacturasDB.class.getName(), "setting nif:" + nif + " nome:" + nome);
            contribuinte.setNome(nome);
            updateConta(contribuinte);
        }
    }

    /**
     * Returns null when no row matches or the query fails. If several rows match, the one with the
     * oldest contalastupdate wins.
     */
    public Contribuinte getContribuinteByNif(String nif) {
        String selectQuery;
        selectQuery = GET_ACCOUNTS_TABLE + " where contanif=? order by contalastupdate asc";
        Log.d(FacturasDB.class.getName(), "getContribuinteByNif :");
        Contribuinte result = new Contribuinte();
        Cursor c = null;
        try {
            c = getConnection().rawQuery(selectQuery, new String[]{nif});
            if (c.moveToFirst()) {
                result = getContribuinteFromCursor(c);
                return result;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return null;
    }


    public Contribuinte getContaStartsWith(String nif) {
        String selectQuery;
        Log.d(FacturasDB.class.getName(), "getContaStartsWith :" + nif);
        Cursor c = null;
        // NIFs shorter than 9 characters return null. A null nif is passed through to the query.
        if (nif != null && nif.length() < 9) return null;
        // Matches the exact NIF or any NIF that starts with it, taking the oldest by
        // contalastupdate.
        selectQuery = GET_ACCOUNTS_TABLE + " where contanif=? or CONTANIF like ? order by contalastupdate asc";
        Contribuinte result = new Contribuinte();

        try {
            c = getConnection().rawQuery(selectQuery, new String[]{nif, nif + "%"});
            if (c.moveToFirst()) {
                result = getContribuinteFromCursor(c);
                return result;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return null;
    }

    /**
     * Colours are cached per NIF in a static map shared by all instances, and this class never
     * removes entries. Unknown NIFs get the same default colour used for the principal account.
     */
    public int getColorByNif(String nif) {
        if (colorMap.containsKey(nif)) return colorMap.get(nif);
        Contribuinte contribuinte = getContribuinteByNif(nif);
        if (contribuinte != null) {
            colorMap.put(nif, contribuinte.getColor());
            return contribuinte.getColor();
        }
        return Color.parseColor("#adc4cc");
    }

    public boolean accountExists(String nif) {
        Contribuinte contribuinte = getContribuinteByNif(nif);
        if (contribuinte != null)
            return true;
        else
            return false;
    }

    public List<Contribuinte> getContas(boolean countInvoices) {
        String selectQuery;
        // The principal account comes first. When countInvoices is set, one count query runs per
        // account.
        selectQuery = GET_ACCOUNTS_TABLE + " order by contaprincipal desc ";
        Log.d(FacturasDB.class.getName(), "getContas :");
        List<Contribuinte> contribuintes = new ArrayList<Contribuinte>();
        Cursor c = null;
        try {
            c = getConnection().rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    Contribuinte contribuinte = getContribuinteFromCursor(c);
                    Log.d(FacturasDB.class.getName(), " from db setnome :" + contribuinte.getNif() + " " + contribuinte.getNome());
                    if (countInvoices)
                        contribuinte.setNumFaturas(getFacturaCount(contribuinte.getNif()));
                    contribuintes.add(contribuinte);
                } while (c.moveToNext());
                return contribuintes;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return contribuintes;
    }

    public List<String> getAllNifs() {
        String selectQuery;

        Log.d(FacturasDB.class.getName(), "getAllNifs :");
        List<String> nifs = new ArrayList<String>();
        selectQuery = "select contanif from accounts";
        Cursor c = null;
        try {
            c = getConnection().rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    nifs.add((c.getString(0)));
                } while (c.moveToNext());
                return nifs;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return nifs;
    }

    public List<String> getAllEnabledNifs() {
        String selectQuery;

        Log.d(FacturasDB.class.getName(), "getAllNifs :select contanif from accounts where contaenabled = true ");
        List<String> nifs = new ArrayList<String>();
        // contaenabled is stored as the text "1" or "0" by getValuesFromConta, so the filter
        // compares against the string "1".
        selectQuery = "select contanif from accounts where contaenabled = \"1\"";
        Cursor c = null;
        try {
            c = getConnection().rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    nifs.add((c.getString(0)));
                    Log.e(FacturasDB.class.getName(), "enabled nif: " + c.getString(0));
                } while (c.moveToNext());
                return nifs;
            }
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error retrieving all nifs items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return nifs;
    }

    public HashMap<String, String> getNifMap() {
        List<String> allNifs = getAllEnabledNifs();
        HashMap<String, String> map = new HashMap<String, String>();
        for (String nif : allNifs) {
            // The map is used as a set. Key and value are both the NIF without the bar.
            String nsbif = Utilities.getNumeroDeContribuinteSemBarra(nif);
            map.put(nsbif, nsbif);
        }
        return map;
    }

    public String getPasswordByNif(String nif) {
        String result;
        try {
            // A missing account makes getContribuinteByNif return null, so the exception caught
            // here yields null.
            result = getContribuinteByNif(nif).getPass();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public boolean isAccountNif(String nif) {
        try {
            Contribuinte c = getContribuinteByNif(nif);
            if (c != null)
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Delete account
     */
    public void deleteConta(String nif) {
        Log.d(FacturasDB.class.getName(), "deleteConta for  " + nif);
        try {
            SQLiteDatabase db = getConnection();
            db.delete("accounts", "contanif = ?", new String[]{nif});
            numContas = 0;
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error deleteConta item");
        }
    }

    public void deleteAllContas() {
        Log.d(FacturasDB.class.getName(), "deleteAllContas ");
        try {
            SQLiteDatabase db = getConnection();
            db.delete("accounts", null, null);
            numContas = 0;
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Erro a deleteAllContas", e);
        }
        // Cached sessions are cleared even when the delete failed.
        EFacturaFactory.cleanCachedSessions();
        Log.d(FacturasDB.class.getName(), "deleteAllContas after :" + getContas(false).size());
    }

    /**
     * Column indexes follow the column order in GET_ACCOUNTS_TABLE.
     */
    private Contribuinte getContribuinteFromCursor(Cursor c) {
        Contribuinte contribuinte = new Contribuinte();
        contribuinte.setNif(c.getString(0));
        String pass = decryptNewMethod(c.getString(1), ctx);
        contribuinte.setPass(pass);
        contribuinte.setNome(c.getString(2));
        contribuinte.setColor(c.getInt(3));
        contribuinte.setPrincipal(c.getInt(4) == 1 ? true : false);
        contribuinte.setEnabled(c.getInt(5) == 1 ? true : false);
        contribuinte.setLastUpdate((c.getLong(6)));
        // The principal account always shows the fixed colour, whatever is stored in contacor.
        if (contribuinte.isPrincipal()) {
            contribuinte.setColor(Color.parseColor("#adc4cc"));
        }
        return contribuinte;
    }

    private ContentValues getValuesFromConta(Contribuinte contribuinte) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("contanif", contribuinte.getNif());
        int princ = 0;
        if (contribuinte.isPrincipal()) {
            princ = 1;
        }
        initialValues.put("contaprincipal", princ);
        String encPass = encryptNewMethod(contribuinte.getPass(), ctx);
        initialValues.put("contapass", encPass);
        initialValues.put("contacor", contribuinte.getColor());
        initialValues.put("contanome", contribuinte.getNome());
        initialValues.put("contaenabled", contribuinte.isEnabled() ? "1" : "0");
        // Every insert and update stamps the current time, so ordering by contalastupdate reflects
        // the last write.
        initialValues.put("contalastupdate", System.currentTimeMillis());
        return initialValues;
    }

    /**
     * Adds up benefit and invoice value under several keys and saves the map. Invoices listed by
     * getIdsFacturasConfirmarReceitaasMap are skipped. A failure on one invoice is logged and the
     * loop goes on.
     */
    public void calculateValues() {
        long start = System.currentTimeMillis();
        List<Factura> all = Utilities.getOrderedFacturasByCriacaoAndDate(getAllFacturas());
        HashMap<String, Double> beneficios = new HashMap<String, Double>();
        HashMap<String, Double> valores = new HashMap<String, Double>();
        Map<String, String> invalidas = Utilities.getIdsFacturasConfirmarReceitaasMap(ctx);

        Log.d("calc-vebef", "fatu valor size:" + all.size() + " invalidas:" + invalidas.keySet());

        List<Factura> amount = new ArrayList<Factura>();

        for (Factura f : all) {
            try {
                if (!invalidas.containsKey(f.getIdDocumento())) {
                    // For example, year 2020 and activity C01 give cod1 "2020.C01". With buyer 123
                    // this gives cod2 "123.2020.C01", and the year total uses key "2020".
                    String cod1 = new StringBuilder().append(f.getAno()).append(".").append(f.getActividadeEmitente()).toString();
                    String cod2 = f.getNifAdquirente() + "." + cod1;
                    // getValorTotal is in cents, so 1234 is added as 12.34 euros.
                    processValue(f.getBeneficioCalculado(), f.getValorTotal() / 100.00, cod2, beneficios);
                    processValue(f.getBeneficioCalculado(), f.getValorTotal() / 100.00, cod1, beneficios);
                    processValue(f.getBeneficioCalculado(), f.getValorTotal() / 100.00, String.valueOf(f.getAno()), beneficios);
                    if (f.getBeneficioGeraisCalculado() > 0) {
                        String cod3 = f.getNifAdquirente() + "." + f.getAno() + ".C99";
                        String cod4 = f.getAno() + ".C99";
                        // General benefits are added with value 0, so the invoice amount is not
                        // counted a second time under the C99 and year keys.
                        processValue(f.getBeneficioGeraisCalculado(), 0, cod3, beneficios);
                        processValue(f.getBeneficioGeraisCalculado(), 0, cod4, beneficios);
                        processValue(f.getBeneficioGeraisCalculado(), 0, String.valueOf(f.getAno()), beneficios);
                    }
                }
            } catch (Exception e) {
                Log.d("calc-vebef", "fatu valor  ex" + e.getMessage());
                e.printStackTrace();
            }

        }

        BeneficioLocalDB.saveBeneficioMap(ctx, beneficios);
        Log.d("calc-vebef", "Calculo beneficio took:" + (System.currentTimeMillis() - start));
    }

    /**
     * Each code holds two running sums, "beneficio.<code>" and "valor.<code>". A missing key
     * starts at 0. The map passed in is changed and returned.
     */
    private Map<String, Double> processValue(double beneficio, double valor, String cod2, Map<String, Double> beneficios) {

        Double beneficioVal = beneficios.get("beneficio." + cod2);
        if (beneficioVal == null)
            beneficioVal = 0.00;
        beneficios.put("beneficio." + cod2, beneficioVal + beneficio);

        Double valorVal = beneficios.get("valor." + cod2);
        if (valorVal == null)
            valorVal = 0.00;
        beneficios.put("valor." + cod2, valorVal + valor);

        return beneficios;
    }

    class ValorEmitenteComparator implements Comparator<Emitente> {

        @Override
        public int compare(Emitente emitente1, Emitente emitente2) {
            // Sorts by getValorTotal in descending order, so larger totals come first.
            if (emitente1 != null && emitente2 != null && emitente1.getValorTotal() < emitente2.getValorTotal()) {
                return 1;
            }
            return -1;
        }

    }
}
