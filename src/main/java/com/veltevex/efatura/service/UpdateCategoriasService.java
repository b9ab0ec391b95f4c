/*
 * Keeps a table of spending categories in the app's private SharedPreferences and maps CAE codes
 * to a category, icon URL or colour. onHandleIntent rewrites every category's id, colour, icon
 * URL, English and Portuguese names and CAE prefix list under "categoria.<field>.<id>" keys. The
 * static lookups resolve a missing CAE from the NIF through UpdateCaesService, check a per-CAE
 * cache key first, then scan all stored categories for a CAE prefix that the code starts with.
 * They cache the first hit and fall back to the defaults below. Lookups only find categories after
 * the service has stored them at least once.
 */
package com.veltevex.efatura.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.veltevex.efatura.dao.Categoria;
import com.veltevex.efatura.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class UpdateCategoriasService extends IntentService {

    /**
     * Fallback colour returned by getColorByCae when no CAE can be found or matched; it is also
     * the colour stored for the "others" category.
     */
    public static final int DEFAULT_COR = Color.parseColor("#adc4cc");

    /**
     * Built in memory, so it can be returned even before any category is stored; its fields match
     * the "others" entry written in onHandleIntent.
     */
    public static final Categoria DEFAULT_CATEGORIA = new Categoria("others",
                          new ArrayList<String>(),
                          "https://ss1.4sqi.net/img/categories_v2/arts_entertainment/default_64.png",
                          DEFAULT_COR, "Others", "Outros");

    public UpdateCategoriasService() {
        // Used to name the worker thread, important only for debugging.
        super("UpdateCategoriasService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Integer division truncates to whole hours, so 9,000,000 ms logs 2. With no stored
        // timestamp the default 0 makes this the hours since the epoch.
        Log.d(UpdateCategoriasService.class.getName(), "Start updating categorias" +
                " updated " + (System.currentTimeMillis() - gettLastUpdateCategorias(this)) / 1000 / 60 / 60 + " hours ago");
        // Each call overwrites the keys for its id, so rerunning the service is harmless. The call
        // order does not set match priority, because lookups scan in the order prefs.getAll()
        // returns. "others" has an empty CAE list and so is never chosen by prefix match. Per-CAE
        // cache keys are not cleared here, so changing a list does not affect CAEs already cached.
        addCategoria(this, "others", DEFAULT_COR, "https://ss1.4sqi.net/img/categories_v2/arts_entertainment/default_64.png", "Others", "Outros", new ArrayList<String>());
        addCategoria(this, "fune", -10092442, "https://ss0.4sqi.net/img/categories_v2/building/funeralhome_64.png", "funeral home", "agência funerária", Arrays.asList("96030"));
        addCategoria(this, "pap", -11028231, "https://ss0.4sqi.net/img/categories_v2/shops/newsstand_64.png", "stationery", "papelaria", Arrays.asList("46491", "46492", "581"));

        addCategoria(this, "cult", -10240669, "https://ss1.4sqi.net/img/categories_v2/arts_entertainment/performingarts_theater_64.png", "culture and recreation", "cultura e recreio", Arrays.asList("476", "91", "9329"));
        addCategoria(this, "bill", -7358850, "https://ss1.4sqi.net/img/categories_v2/building/home_64.png", "bills", "contas de casa", Arrays.asList("3514", "3523", "3600", "80100", "68"));
        addCategoria(this, "furn", -1465905, "https://ss1.4sqi.net/img/categories_v2/shops/furniture_64.png", "furniture", "mobiliário e casa", Arrays.asList("4751", "4752", "4753", "4759"));
        addCategoria(this, "fuel", -1204224, "https://ss1.4sqi.net/img/categories_v2/shops/gas_64.png", "fuel", "combustíveis", Arrays.asList("473", "4671", "19"));
        addCategoria(this, "supe", -2852726, "https://ss1.4sqi.net/img/categories_v2/shops/food_grocery_64.png", "supermarket", "supermercado", Arrays.asList("4711", "472"));
        addCategoria(this, "comm", -5796168, "https://ss1.4sqi.net/img/categories_v2/shops/mobilephoneshop_64.png", "communications", "comunicações", Arrays.asList("61"));
        addCategoria(this, "segu", -894675, "https://ss1.4sqi.net/img/categories_v2/building/government_capitolbuilding_64.png", "insurances", "seguros", Arrays.asList("65"));
        addCategoria(this, "toll", -1684115, "https://ss1.4sqi.net/img/categories_v2/travel/highway_64.png", "tolls", "portagens", Arrays.asList("52211"));

        addCategoria(this, "cons", -3431542, "https://ss1.4sqi.net/img/categories_v2/building/default_64.png", "construction", "construção", Arrays.asList("236", "41", "42", "43", "4673", "20301"));
        addCategoria(this, "tran", -2176921, "https://ss1.4sqi.net/img/categories_v2/travel/busstation_64.png", "transports", "transportes", Arrays.asList("49", "52212", "52213", "5222", "5223", "5224", "5229"));
        addCategoria(this, "food", -11753284, "https://ss1.4sqi.net/img/categories_v2/food/default_64.png", "food", "restauração", Arrays.asList("10", "56", "463"));
        addCategoria(this, "comp", -538087, "https://ss1.4sqi.net/img/categories_v2/shops/internetcafe_64.png", "online shopping", "compras online", Arrays.asList("4791"));
        addCategoria(this, "gadg", -5916037, "https://ss1.4sqi.net/img/categories_v2/shops/technology_64.png", "technology", "tecnologia", Arrays.asList("474", "4719", "4754", "47781", "631", "95", "4643", "465", "26"));
        addCategoria(this, "heal", -14919026, "https://ss0.4sqi.net/img/categories_v2/building/medical_64.png", "health", "saúde", Arrays.asList("4773", "86", "75", "47782"));
        addCategoria(this, "lais", -2984048, "https://ss1.4sqi.net/img/categories_v2/parks_outdoors/divespot_64.png", "laisure", "lazer", Arrays.asList("55", "59", "79", "90", "9321", "92"));

        addCategoria(this, "cars", -7682533, "https://ss1.4sqi.net/img/categories_v2/shops/automotive_64.png", "carshop", "oficina", Arrays.asList("45"));
        addCategoria(this, "serv", -4405311, "https://ss1.4sqi.net/img/categories_v2/building/library_64.png", "services", "serviços", Arrays.asList("18", "53", "69", "71", "72", "73", "74", "82", "84", "94"));
        addCategoria(this, "clot", -3557440, "https://ss1.4sqi.net/img/categories_v2/shops/apparel_64.png", "clothing", "vestuário", Arrays.asList("14", "4642", "4771", "4772"));
        addCategoria(this, "spor", -8203830, "https://ss1.4sqi.net/img/categories_v2/shops/sports_outdoors_64.png", "sports", "desporto", Arrays.asList("931"));
        addCategoria(this, "educ", -5389108, "https://ss0.4sqi.net/img/categories_v2/education/default_64.png", "education", "educação", Arrays.asList("85", "8891"));

        addCategoria(this, "beau", -1411964, "https://ss1.4sqi.net/img/categories_v2/shops/beauty_cosmetic_64.png", "beauty", "beleza", Arrays.asList("9602", "9604", "96091", "4775", "46450"));

        addCategoria(this, "bank", -1684128, "https://ss1.4sqi.net/img/categories_v2/shops/financial_64.png", "banks", "bancos", Arrays.asList("641"));
        addCategoria(this, "carr", -7304480, "https://ss1.4sqi.net/img/categories_v2/shops/airport_rentalcar_64.png", "car rental", "aluguer auto", Arrays.asList("771"));
        addCategoria(this, "cred", -13977643, "https://ss0.4sqi.net/img/categories_v2/shops/financial_64.png", "credit", "créditos", Arrays.asList("6492"));

        addCategoria(this, "soci", -3415903, "https://ss0.4sqi.net/img/categories_v2/shops/financial_64.png", "social care", "apoio social", Arrays.asList("87", "881", "8899"));
    }

    public static long gettLastUpdateCategorias(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        return prefs.getLong("updatecategoriasnew", 0);
    }

    /**
     * Resolves in order: the given CAE or the NIF's CAE, then the cached ".catid" for that CAE,
     * then a prefix scan over all categories, and finally DEFAULT_CATEGORIA.
     */
    public static Categoria getCategoriaByCae(Context context, String cae, String nif) {

        if (cae == null) {
            cae = UpdateCaesService.getCaeByNif(context, nif);
        }

        if (cae == null) return DEFAULT_CATEGORIA;

        // With no cached id, catIdForCae is null and getCategoriaById finds no "categoria.id.null"
        // key. It returns null and the scan runs.
        String catIdForCae = getCategoriaIdByCae(context, cae);
        Categoria categoria = getCategoriaById(context, catIdForCae);
        if (categoria != null) return categoria;

        // Any exception inside the scan is printed and the method falls through to
        // DEFAULT_CATEGORIA.
        try {
            List<String> categoriaIdList = getAllValues(context, "categoria.id");
            for (String categoriaId : categoriaIdList) {
                categoria = getCategoriaById(context, categoriaId);
                List<String> caeList = categoria.getCaeList();
                for (String catCae : caeList) {
                    // Matching is by prefix, so CAE "47111" matches the "4711" entry of "supe".
                    // The first category met in iteration order wins.
                    if (cae.startsWith(catCae)) {
                        // Caching the hit lets later calls for the same CAE skip the scan.
                        setCategoriaIdByCae(context, cae, categoria.getId());
                        return categoria;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return DEFAULT_CATEGORIA;
    }

    /**
     * Same resolution as getCategoriaByCae, but it caches only the icon URL under "<cae>.image".
     * It does not use or set the ".catid" key.
     */
    public static String getImageByCae(String nif, String cae, Context context) {
        if (cae == null) {
            cae = UpdateCaesService.getCaeByNif(context, nif);
        }

        if (cae == null) return "https://ss1.4sqi.net/img/categories_v2/arts_entertainment/default_64.png";

        String imageForCae = getImageByCae(context, cae);
        if (imageForCae != null) return imageForCae;

        try {
            List<String> categoriaIdList = getAllValues(context, "categoria.id");
            for (String categoriaId : categoriaIdList) {
                Categoria categoria = getCategoriaById(context, categoriaId);
                for (String catCae : categoria.getCaeList()) {
                    if (cae.startsWith(catCae)) {
                        String url = categoria.getIconUrl();
                        setImageForCae(context, cae, url);
                        return url;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "https://ss1.4sqi.net/img/categories_v2/arts_entertainment/default_64.png";
    }

    /**
     * Same resolution again, caching the colour under "<cae>.color"; a cached value of -1 counts
     * as missing.
     */
    public static int getColorByCae(String nif, String cae, Context context) {
        if (cae == null) {
            cae = UpdateCaesService.getCaeByNif(context, nif);
        }

        if (cae == null) return DEFAULT_COR;

        int cor = getColorByCae(context, cae);
        if (cor != -1) return cor;

        try {
            List<String> categoriaIdList = getAllValues(context, "categoria.id");
            for (String categoriaId : categoriaIdList) {
                Categoria categoria = getCategoriaById(context, categoriaId);
                for (String catCae : categoria.getCaeList()) {
                    if (cae.startsWith(catCae)) {
                        cor = categoria.getColor();
                        setColorForCae(context, cae, cor);
                        return cor;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return DEFAULT_COR;
    }

    /**
     * Overload told apart from the resolving method only by parameter order; this one reads the
     * cache alone and returns null when nothing is cached.
     */
    public static String getImageByCae(Context context, String cae) {
        SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        return prefs.getString(cae + ".image", null);
    }

    public static void setImageForCae(Context context, String cae, String url) {
        SharedPreferences.Editor editor = context.getSharedPreferences("any_prefnameefactura", context.MODE_PRIVATE).edit();
        editor.putString(cae + ".image", url);
        editor.commit();
    }

    /**
     * -1 is the "not cached" default that getColorByCae(nif, cae, context) tests for.
     */
    public static int getColorByCae(Context context, String cae) {
        SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        return prefs.getInt(cae + ".color", -1);
    }

    public static void setColorForCae(Context context, String cae, int cor) {
        SharedPreferences.Editor editor = context.getSharedPreferences("any_prefnameefactura", context.MODE_PRIVATE).edit();
        editor.putInt(cae + ".color", cor);
        editor.commit();
    }

    public static void setCategoriaIdByCae(Context context, String cae, String catId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("any_prefnameefactura", context.MODE_PRIVATE).edit();
        editor.putString(cae + ".catid", catId);
        editor.commit();
    }

    public static String getCategoriaIdByCae(Context context, String cae) {
        SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        return prefs.getString(cae + ".catid", null);
    }

    /**
     * Stores one category as six keys suffixed with its id. commit() writes synchronously, so the
     * values are on disk before the next call.
     */
    public static void addCategoria(Context context, String id, int color, String iconUrl, String nameEn, String namePt, List<String> caes) {
        SharedPreferences.Editor editor = context.getSharedPreferences("any_prefnameefactura", context.MODE_PRIVATE).edit();
        editor.putString("categoria.id." + id, id);
        editor.putInt("categoria.color." + id, color);
        editor.putString("categoria.iconurl." + id, iconUrl);
        editor.putString("categoria.en." + id, nameEn);
        editor.putString("categoria.pt." + id, namePt);

        // The CAE list is joined into one string with a three-character separator;
        // getCategoriaById must split with the same separator. An empty list stores an empty
        // string.
        String[] ids_array = caes.toArray(new String[caes.size()]);
        String joined = TextUtils.join("\u201a\u2017\u201a", ids_array);
        editor.putString("categoria.caes." + id, joined);

        editor.commit();
    }

    /**
     * Returns the String values of every key that starts with prefix. With "categoria.id" these
     * are the stored category ids, such as "fune" from key "categoria.id.fune". The order is
     * whatever the map's key set yields.
     */
    public static List<String> getAllValues(Context context, String prefix) {
        SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        Set<String> keys = prefs.getAll().keySet();
        List<String> categoriaIdList = new ArrayList<String>();

        for (String key : keys) {
            String categoriaId = null;
            // The prefix test comes first. getString is then called only on matching keys, since
            // calling it on the int and long values stored in the same file would throw
            // ClassCastException.
            if (key.startsWith(prefix) && prefs.getString(key, null) != null) {
                categoriaId = prefs.getString(key, null);
                categoriaIdList.add(categoriaId);
            }
        }
        return categoriaIdList;
    }

    /**
     * Rebuilds a Categoria from the keys written by addCategoria, with empty-string or 0 defaults
     * for any missing field.
     */
    public static Categoria getCategoriaById(Context context, String catId) {
        SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        String stringCaes = prefs.getString("categoria.caes." + catId, "");
        String[] arraycaes = TextUtils.split(stringCaes, "\u201a\u2017\u201a");
        // Presence of "categoria.id.<catId>" decides whether the category exists. Without it the
        // method returns null even if other keys for that id are present.
        return prefs.contains("categoria.id." + catId) ? new Categoria(
                catId,
                new ArrayList<String>(Arrays.asList(arraycaes)),
                prefs.getString("categoria.iconurl." + catId, ""),
                prefs.getInt("categoria.color." + catId, 0),
                prefs.getString("categoria.en." + catId, ""),
                prefs.getString("categoria.pt." + catId, ""))
                : null;
    }
}
