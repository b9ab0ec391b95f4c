/*
 * Gathers static helpers for an invoice app. Most of them are small getters and setters over one
 * private SharedPreferences file. The rest turn a server reply (JSON or HTML) into a Resposta,
 * check a tax number, sort invoices in place and total them per month, name the files for scanned
 * invoice copies, and tint ImageViews and TextViews by category code. Every preference method
 * opens the same "any_prefnameefactura" file and writes with commit(), so the next read from any
 * other method sees the value. Several features pair a setter with a getter on one key, such as
 * the open counters read by showRater and showbuypro, or the installed-version key that
 * incrementAppOpen uses to raise the changelog flag. removeDataAfterMigration reads the legacy
 * account keys through getAllContribuintesForMigration before deleting them.
 */
package com.veltevex.efatura.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.efatura.NewMainActivity;
import com.veltevex.efatura.R;
import com.veltevex.efatura.dao.Categoria;
import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.GastosSector;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.service.UpdateCategoriasService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every member is static and no instance state exists; the only shared state is the preferences
 * file and the static lookup tables below.
 */
public class Utilities {

	public static String FIRSTEDITABLEYEAR = "first.editable.year";
	/**
	 * These three fragments build the keys of the multi-account layout. CONTA + "." + USERNAME is
	 * the prefix of keys whose values are extra account NIFs, CONTA + "." + PASSWORD + "." + nif
	 * holds that account's password, and CONTA + ".color." + nif holds its colour.
	 */
	private  static String USERNAME="taxaiva2";
	private  static String PASSWORD="taxaiva";
	private  static  String CONTA="taxa3";
	/**
	 * Twelve hex colours that repeat the same six in order, so getColorFromIndex gives index i and
	 * index i+6 the same colour.
	 */
	public static final List<String> COLOROFACCOUNTS = Arrays.asList("#FF6600","#C12552","#F5C700","#6A961F","#008885","#adc4cc","#FF6600","#C12552","#F5C700","#6A961F","#008885","#adc4cc");
 	/**
 	 * Maps code strings of two to five digits to six-digit RGB colours; it has the same keys as
 	 * caeColorMap and iconMap.
 	 */
 	final static Map<String,String> caeColorMapNOAlpha = new HashMap<String,String>() {
		{
			put("473","#eda000");
			put("56","#4ca8bc");
			put("10","#4ca8bc");
			put("463","#4ca8bc");

			put("61","#a78eb8");
			put("3600","#8fb67e");
			put("3514","#8fb67e");
			put("3523","#8fb67e");
			put("9601","#8fb67e");

			put("4773","#1c5a8e");
			put("86","#1c5a8e");
			put("75","#1c5a8e");
			put("45","#8ac61b");
			put("52211","#e64d6d");

			put("79","#d27790");
			put("55","#d27790");
			put("90","#d27790");
			put("59","#d27790");
			put("932","#d27790");

			put("9602","#ea7484");
			put("9604","#ea7484");
			put("96091","#ea7484");

			put("4771","#c9b7c0");
			put("4772","#c9b7c0");
			put("49","#dec867");
			put("70","#dec867");
			put("52","#dec867");
			put("96093","#dec867");
			put("4711","#d4788a");
			put("641","#e64d6d");
			put("236","#cba38a");
			put("41","#cba38a");
			put("42","#cba38a");
			put("43","#cba38a");
			put("4673","#cba38a");

			put("4759","#e9a1cf");
			put("4719","#a5ba7b");
			put("95","#a5ba7b");
			put("47540","#a5ba7b");
			put("47781","#a5ba7b");
			put("47640","#82d1ca");

			put("69","#bcc7c1");
			put("71","#bcc7c1");
			put("72","#bcc7c1");
			put("73","#bcc7c1");
			put("74","#bcc7c1");
			put("82","#bcc7c1");
			put("84","#bcc7c1");

		}
	};
	/**
	 * Same keys and RGB values as caeColorMapNOAlpha, but written as eight-digit #AARRGGBB with
	 * alpha 00, so Color.parseColor on these values gives fully transparent colours.
	 */
	final static Map<String,String> caeColorMap = new HashMap<String,String>() {
		{
			put("473","#00eda000");
			put("56","#004ca8bc");
			put("10","#004ca8bc");
			put("463","#004ca8bc");

			put("61","#00a78eb8");
			put("3600","#008fb67e");
			put("3514","#008fb67e");
			put("3523","#008fb67e");
			put("9601","#008fb67e");

			put("4773","#001c5a8e");
			put("86","#001c5a8e");
			put("75","#001c5a8e");
			put("45","#008ac61b");
			put("52211","#00e64d6d");

			put("79","#00d27790");
			put("55","#00d27790");
			put("90","#00d27790");
			put("59","#00d27790");
			put("932","#00d27790");

			put("9602","#00ea7484");
			put("9604","#00ea7484");
			put("96091","#00ea7484");

			put("4771","#00c9b7c0");
			put("4772","#00c9b7c0");
			put("49","#00dec867");
			put("70","#00dec867");
			put("52","#00dec867");
			put("96093","#00dec867");
			put("4711","#00d4788a");
			put("641","#00e64d6d");
			put("236","#00cba38a");
			put("41","#00cba38a");
			put("42","#00cba38a");
			put("43","#00cba38a");
			put("4673","#00cba38a");

			put("4759","#00e9a1cf");
			put("4719","#00a5ba7b");
			put("95","#00a5ba7b");
			put("47540","#00a5ba7b");
			put("47781","#00a5ba7b");
			put("47640","#0082d1ca");

			put("69","#00bcc7c1");
			put("71","#00bcc7c1");
			put("72","#00bcc7c1");
			put("73","#00bcc7c1");
			put("74","#00bcc7c1");
			put("82","#00bcc7c1");
			put("84","#00bcc7c1");

		}
	};
	/**
	 * Values are icon URL prefixes ending in "_", ready for a size and extension suffix of the
	 * "_64.png" form that setCategoriaFinancas uses in its own full URLs.
	 */
	final static Map<String,String> iconMap = new HashMap<String,String>() {
		{
			put("473","https://ss1.4sqi.net/img/categories_v2/shops/gas_");
			put("56","https://ss1.4sqi.net/img/categories_v2/food/default_");
			put("10","https://ss1.4sqi.net/img/categories_v2/food/default_");
			put("463","https://ss1.4sqi.net/img/categories_v2/food/default_");

			put("61","https://ss1.4sqi.net/img/categories_v2/shops/mobilephoneshop_");
			put("3600","https://ss1.4sqi.net/img/categories_v2/building/home_");
			put("3514","https://ss1.4sqi.net/img/categories_v2/building/home_");
			put("3523","https://ss1.4sqi.net/img/categories_v2/building/home_");
			put("9601","https://ss1.4sqi.net/img/categories_v2/building/home_");

			put("4773","https://ss0.4sqi.net/img/categories_v2/building/medical_");
			put("86","https://ss0.4sqi.net/img/categories_v2/building/medical_");
			put("75","https://ss0.4sqi.net/img/categories_v2/building/medical_");
			put("45","https://ss1.4sqi.net/img/categories_v2/shops/automotive_");
			put("52211","https://ss1.4sqi.net/img/categories_v2/travel/highway_");

			put("79","https://ss1.4sqi.net/img/categories_v2/parks_outdoors/divespot_");
			put("55","https://ss1.4sqi.net/img/categories_v2/parks_outdoors/divespot_");
			put("90","https://ss1.4sqi.net/img/categories_v2/parks_outdoors/divespot_");
			put("59","https://ss1.4sqi.net/img/categories_v2/parks_outdoors/divespot_");
			put("932","https://ss1.4sqi.net/img/categories_v2/parks_outdoors/divespot_");

			put("9602","https://ss1.4sqi.net/img/categories_v2/shops/beauty_cosmetic_");
			put("9604","https://ss1.4sqi.net/img/categories_v2/shops/beauty_cosmetic_");
			put("96091","https://ss1.4sqi.net/img/categories_v2/shops/beauty_cosmetic_");
			put("9602","https://ss1.4sqi.net/img/categories_v2/shops/beauty_cosmetic_");
			put("9604","https://ss1.4sqi.net/img/categories_v2/shops/beauty_cosmetic_");
			put("96091","https://ss1.4sqi.net/img/categories_v2/shops/beauty_cosmetic_");

			put("4771","https://ss1.4sqi.net/img/categories_v2/shops/apparel_");
			put("4772","https://ss1.4sqi.net/img/categories_v2/shops/apparel_");
			put("49","https://ss1.4sqi.net/img/categories_v2/travel/busstation_");
			put("70","https://ss1.4sqi.net/img/categories_v2/travel/busstation_");
			put("52","https://ss1.4sqi.net/img/categories_v2/travel/busstation_");
			put("96093","https://ss1.4sqi.net/img/categories_v2/travel/busstation_");
			put("4711","https://ss1.4sqi.net/img/categories_v2/shops/food_grocery_");
			put("641","https://ss1.4sqi.net/img/categories_v2/shops/financial_");
			put("236","https://ss1.4sqi.net/img/categories_v2/building/default_");
			put("41","https://ss1.4sqi.net/img/categories_v2/building/default_");
			put("42","https://ss1.4sqi.net/img/categories_v2/building/default_");
			put("43","https://ss1.4sqi.net/img/categories_v2/building/default_");
			put("4673","https://ss1.4sqi.net/img/categories_v2/building/default_");

			put("4759","https://ss1.4sqi.net/img/categories_v2/shops/furniture_");
			put("4719","https://ss1.4sqi.net/img/categories_v2/shops/technology_");
			put("95","https://ss1.4sqi.net/img/categories_v2/shops/technology_");
			put("47540","https://ss1.4sqi.net/img/categories_v2/shops/technology_");
			put("47781","https://ss1.4sqi.net/img/categories_v2/shops/technology_");

			put("47640","https://ss1.4sqi.net/img/categories_v2/shops/sports_outdoors_");

			put("69","https://ss1.4sqi.net/img/categories_v2/building/library_");
			put("71","https://ss1.4sqi.net/img/categories_v2/building/library_");
			put("72","https://ss1.4sqi.net/img/categories_v2/building/library_");
			put("73","https://ss1.4sqi.net/img/categories_v2/building/library_");
			put("74","https://ss1.4sqi.net/img/categories_v2/building/library_");
			put("82","https://ss1.4sqi.net/img/categories_v2/building/library_");
			put("84","https://ss1.4sqi.net/img/categories_v2/building/library_");

		}
	};
	/**
	 * Defaults to false until setViewInitialExp stores true; nothing in this class resets the
	 * flag.
	 */
	public static boolean hasViewInitialExp(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean("hasviewexp", false);
	}
	public static void setViewInitialExp(Context context){
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putBoolean("hasviewexp", true);
		ed.commit();
	}
	/**
	 * Stores the benefit as text under "beneficio.<nif>.<ano>", a different layout from the
	 * "<nif>.beneficio.<ano>.<codigo>" float keys written by addDespesas.
	 */
	public static  void  setBeneficioForAno(Context context,String beneficio,String ano,String nif){
		// write to shared prefs
		Log.d(FacturasDB.class.getName(), "setBeneficioForNif :" +beneficio+" ano"+ano+" nif "+nif);
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();

		ed.putString("beneficio." + nif + "." +ano, beneficio);
		ed.commit();

	}
	/**
	 * Reads the key written by setBeneficioForAno and returns "0" when it is absent, so callers
	 * that parse the result as a number never receive null.
	 */
	public static  String  getBeneficioPorAno(Context context,String ano,String nif){
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return sharedPrefs.getString("beneficio." + nif + "." +ano, "0");

	}
	/**
	 * Read by isPro, and so by showbuypro, which stops offering the purchase once this is true.
	 */
	public static void setPro(Context context,boolean val){
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putBoolean("pro", val);
		ed.commit();
	}

	/**
	 * Returns false until setPro stores true.
	 */
	public static boolean isPro(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean("pro", false);
	}
	/**
	 * Returns true only while the device clock is before the fixed epoch-millisecond cutoff; the
	 * context argument is not consulted.
	 */
	public static boolean  isFreeNow(Context context){
		return System.currentTimeMillis() < 1551387320000l;
	}
	public static void setSyncComerciantes(Context context, boolean useRemote) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putBoolean("synccomerciantes",useRemote);
		ed.commit();
	}
	public static boolean getSyncComerciantes(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean("synccomerciantes",false);
	}
	/**
	 * Stored as given; hasRemotestorage tests only whether the key is present.
	 */
	public static void setremotestorage(Context context, String remoteStorage) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putString("remotestorage",remoteStorage);
		ed.commit();
	}
	/**
	 * Checks only that the key is present, so an empty stored value still counts;
	 * removeRemoteStorage is what makes this false.
	 */
	public static boolean hasRemotestorage(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return		sharedPrefs.contains("remotestorage");
	}

	public static void removeRemoteStorage(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.remove("remotestorage");
		ed.commit();
	}
	/**
	 * Writes the "forcepro" key, which is a different key from the "pro" key read by isPro.
	 */
	public static void setForcePro(Context context, boolean useRemote) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putBoolean("forcepro",useRemote);
		ed.commit();
	}
	/**
	 * The primary account's password is stored shifted by the character rotation that rot13Decode
	 * reverses. A missing key becomes "" because rot13Decode maps null to the empty string.
	 */
	private static String getPassword(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return Utilities.rot13Decode(sharedPrefs.getString("taxadeiva", null));
	}
	/**
	 * Deletes only the primary NIF key read by getNif; the primary password key is removed
	 * separately by removePassword.
	 */
	public static void removeNif(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.remove("taxadeiva2");
		ed.commit();
	}
	private  static void removePassword(Context context) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sharedPrefs.edit();
			ed.remove("taxadeiva");
			ed.commit();
	}
	/**
	 * Uses the same storage scheme as getPassword. It returns "" rather than null when no primary
	 * account was stored, which is why getAllContribuintesForMigration also checks the length.
	 */
	private static String getNif(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return Utilities.rot13Decode(sharedPrefs.getString("taxadeiva2", null));
	}
	/**
	 * Falls back to a fixed page address when no remote value has been saved.
	 */
	public static String getNewVersionUrl(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return 	sharedPrefs.getString("android.newversionurl", "https://news.example/app/");
	}

	/**
	 * The remote version code is stored as text; a missing key gives "0", which is never above an
	 * installed code. Any parse or package-lookup failure is caught and reported as no new
	 * version.
	 */
	public static boolean newVersionIsOut(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);

		 try {
			 String versionRemoteSt = sharedPrefs.getString("android.currentversion", "0");
			 int versionRemote = Integer.parseInt(versionRemoteSt);
			 PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			 int versionCode = pInfo.versionCode;
			 Log.d(NewMainActivity.class.getName(), "current version:"+versionCode+" versionRemote:"+versionRemote);
			 return  versionCode<versionRemote;

		 }catch (Exception e) {
			 return false;
		 }
	}
	public static void setDeletePassOnReuse(Context context, boolean val) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putBoolean("deletepassonreuse", val);
		ed.commit();
	}

    public static boolean getDeletePassOnReuse(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "any_prefnameefactura", android.content.Context.MODE_PRIVATE);
        boolean deletepassonreuse= sharedPrefs.getBoolean("deletepassonreuse", false);
        return deletepassonreuse;
    }
	/**
	 * The value is a string preference defaulting to "2"; a non-numeric stored value makes
	 * Integer.valueOf throw NumberFormatException to the caller.
	 */
	public static int getShowAdAFterHowManyRefresh(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);

		   return Integer.valueOf(sharedPrefs.getString("android.addrefreshafterfixes", "2"));
	}
	/**
	 * The year is stored as text and parsed back by getSelectedYearForEmitentes.
	 */
	public static void saveSelectedYearForEmitentes(Context context, String year) {
		Log.d(Utilities.class.getName(), "selectedyearemitentes:" + year);
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putString("selectedyearemitentes",year);
		ed.commit();

	}
	/**
	 * Only the exact string "true" enables notifications. The default is "true", so a device with
	 * nothing stored shows them.
	 */
	public static boolean showNotifications(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "any_prefnameefactura", android.content.Context.MODE_PRIVATE);
        return ("true".equals(sharedPrefs.getString("android.shownotifications", "true")));
    }

	/**
	 * Returns 0 both when nothing was saved and when the saved text is not an integer, so callers
	 * must treat 0 as no selection.
	 */
	public static int getSelectedYearForEmitentes(Context context){
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		 try{
			 String selectedyear= null;
				 selectedyear = sharedPrefs.getString("selectedyearemitentes",null);
			 if(selectedyear!=null){
				int year=	 Integer.parseInt(selectedyear);
				 return year;
			 }
		 }catch(Exception e){
				e.printStackTrace();
		 }
		 return 0;
	}
	/**
	 * The primary account keeps its password in the rotated key. Every other NIF is looked up
	 * under CONTA.PASSWORD.<nif>, and the result may be null.
	 */
	private static String getPasswordByNif(Context context, String nif) {
		if(nif!=null&&nif.equals(getNif(context))){
			return getPassword(context);
		}
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return sharedPrefs.getString(CONTA+"."+PASSWORD+"."+nif, null);
	}

	/**
	 * Indexes past the end fall back to the first colour: index 15 gives COLOROFACCOUNTS.get(0). A
	 * negative index is not guarded, and get throws for it.
	 */
	public static int getColorFromIndex(int index) {
		if (index  > COLOROFACCOUNTS.size() - 1) {
			return Color.parseColor(COLOROFACCOUNTS.get(0));
		} else {
			return Color.parseColor(COLOROFACCOUNTS.get(index));

		}
	}
	/**
	 * An account with no stored colour gets a fixed blue. The COLOROFACCOUNTS default argument
	 * below matters only if the key disappears between contains and getString.
	 */
	private static int getColor(Context context, String nif) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		if (!sharedPrefs.contains(CONTA + ".color." + nif)) {
			return Color.parseColor("#0083cc");
		}
		return Color
				.parseColor(sharedPrefs.getString(CONTA+ ".color." + nif, COLOROFACCOUNTS.get(0)));
	}
	/**
	 * Removes every key whose name contains the NIF anywhere, which covers the colour, password,
	 * name, update-time and benefit keys built from it. All removals go into one commit.
	 */
	private static void removeExtraAccount(Context context, Contribuinte contribuinte) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		Map<String,?> keys = sharedPrefs.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()){
			if(entry.getKey().contains(contribuinte.getNif())){
				editor.remove(entry.getKey());
			}
		}
		editor.commit();
	}
	/**
	 * Linear scan of every stored key; the result follows the iteration order of the map from
	 * getAll, which is not sorted.
	 */
	public  static List<String> getAllPropertiesStartingWith(Context context, String keystartin){
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		Map<String,?> keys = sharedPrefs.getAll();
		List<String> keysMatching = new ArrayList<>();
		for(String key : keys.keySet()){
			if(key.startsWith(keystartin)){
				keysMatching.add(key);
			}
		}
		return keysMatching;

	}
	/**
	 * Decodes HTML entities in the stored name. If decoding throws, the raw stored text is
	 * returned, and a missing name gives "".
	 */
	private static String getNomeByNif(Context context, String nif) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		Log.d(Utilities.class.getName(),nif+".nome getNomeByNif"+ sharedPrefs.getString(nif+".nome", ""));
		 String nome = sharedPrefs.getString(nif+".nome", "");
		try {
			nome = Html.fromHtml(nome).toString();
		}catch (Exception e ){

		}
		return 		nome;
	}

	/**
	 * Stores the time in epoch milliseconds; getLastUpdate returns 0 when this was never called
	 * for the NIF.
	 */
	public static void setLastUpdate(Context context,String nif) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong(nif+".lastupdate", System.currentTimeMillis());
		editor.commit();
	}
	public static long getLastUpdate(Context context,String nif) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		Log.d(Utilities.class.getName(),nif+".nome getNomeByNif"+ sharedPrefs.getString(nif+".nome", ""));
		return 		sharedPrefs.getLong(nif+".lastupdate", 0);
	}
	/**
	 * Writes one float per year and code under "<nif>.beneficio.<ano>.<codigo>", plus a companion
	 * ".updated" timestamp. A null amount is stored as -1 so readers can tell a missing value from
	 * zero. All pairs are written in a single commit.
	 */
	public static void addDespesas(Context context, String nif, HashMap<Integer,HashMap<String, Float>> despesas) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		for (Integer ano : despesas.keySet()) {
			for (  String codigo : despesas.get(ano).keySet()) {
				Log.d(Utilities.class.getName()," beneficio key: "+ano+" "+codigo+" "+despesas.get(ano).get(codigo));
				editor.putFloat(nif+".beneficio."+ano+"."+codigo, despesas.get(ano).get(codigo)==null?-1:despesas.get(ano).get(codigo));
				editor.putLong(nif+".beneficio."+ano+"."+codigo + ".updated", System.currentTimeMillis());
			}
		}
		editor.commit();
	}
	/**
	 * Holds one year selection shared by all screens; getCurrentSelectedYear returns 0 until this
	 * is called.
	 */
	public static void setCurrentSelectedYear(Context context, int year) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("currentselectedyearaccrossapp", year);
		editor.commit();
	}
	/**
	 * Returns null until setCurrentMessage runs; the id, text and title getters read the three
	 * keys it writes together.
	 */
	public static String getCurrentMessageid(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);

		return sharedPrefs.getString("currentmessagetodisplayid", null);
	}
	public static String getCurrentMessageText(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);

		return sharedPrefs.getString("currentmessagetodisplaytext", null);
	}
	public static String getCurrentMessageTitle(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);

		return sharedPrefs.getString("currentmessagetodisplaytitle", null);
	}
	/**
	 * The id, text and title go into one editor and one commit, so they are stored together.
	 */
	public static void setCurrentMessage(Context context,String messageID, String messagetext,String messagetitle) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("currentmessagetodisplayid", messageID);
		editor.putString("currentmessagetodisplaytext", messagetext);
		editor.putString("currentmessagetodisplaytitle", messagetitle);
		editor.commit();
	}
	public static int getCurrentSelectedYear(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);

		return sharedPrefs.getInt("currentselectedyearaccrossapp", 0);
	}
	/**
	 * Before March the previous year is returned, so in January and February the app still starts
	 * from the year that just ended. Calendar.MONTH is zero-based, hence the +1.
	 */
	public static int getYearToStartFrom() {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		int year = cal.get(Calendar.YEAR);
		if(cal.get(Calendar.MONTH)+1<3){
			year= year-1;
		}
		return year;
	}
	/**
	 * Turns a server reply into a Resposta in stages. First the body is parsed as JSON. If that
	 * fails, the first text matching one of the three patterns, tried in order, is parsed. The
	 * resulting object is then read for flags and messages. Finally the raw body is parsed as HTML
	 * for a document id, invoice lines and mismatch cells. Each stage catches its own parse
	 * errors, so a reply with none of these parts yields a Resposta with only its defaults.
	 */
	public static Resposta parseHtmlResponse(String body) {
		Log.d("parseHtmlResponse", "parseHtmlResponse"+body);
		Utilities.writeToFile(body, "parseHtmlResponse");
		Resposta resposta = new Resposta("Parse");
		// Starts as an empty object, so the reading stage below finds no keys when no JSON could
		// be extracted.
		JSONObject json= new JSONObject();
		try{
			Log.d("parseHtmlResponse", "Checking if response is already json, body size:"+body.length());
			// A body that is already JSON is kept whole as the status message.
			json = new JSONObject(body);
			resposta.setJsonStatusMessage(json.toString());
			Log.d("parseHtmlResponse", "Checking if response is already json :it is!");
		}catch(JSONException ej){
			Log.d("parseHtmlResponse", "Reading json from html ");
			// The non-greedy (.+?) stops at the first ");" after the call, so only the first call
			// on a page is captured.
			Pattern p = Pattern.compile("Opensoft.messages.showMessages\\((.+?)\\);");
			Pattern p1 = Pattern.compile("Opensoft.messages.showMessagesProcessor\\((.+?)\\);");
			// p2 matches a bare object whose first key is "errorMsg"; it is tried only when
			// neither script call is found.
			Pattern p2 = Pattern.compile("\\{\"errorMsg(.+?)\\}");
			Matcher m = p.matcher(body); // get a matcher object
			if (m.find()) {
				Log.d("parseHtmlResponse", "Trying first ");
				String found=m.group(0);
				Log.d("parseHtmlResponse", "Reading json from html found:"+found);
				String temp=found.substring(found.indexOf("{"),found.lastIndexOf("}")+1);
				Log.d("parseHtmlResponse", "Reading json from html found and clean:"+temp);

				try {
					json= new JSONObject(temp);
				} catch (JSONException e) {
					Log.d("parseHtmlResponse", "Error parsing cleaned json");
				}
			}else {
				Log.d("parseHtmlResponse", "Trying second ");
				Matcher m1 = p1.matcher(body); // get a matcher object
				boolean foundProcessor = m1.find();
				Log.d("parseHtmlResponse", "Trying second m1.find():" +foundProcessor);
				if (foundProcessor) {
					String found=m1.group(0);
					Log.d("parseHtmlResponse", "Reading json from html found1:"+found);
					String temp=found.substring(found.indexOf("{"),found.lastIndexOf("}")+1);
					Log.d("parseHtmlResponse", "Reading json from html found and clean1:"+temp);
					try {
						json= new JSONObject(temp);
					} catch (JSONException e) {
						Log.d("parseHtmlResponse", "Error parsing cleaned json2");
					}
				}else {
					Log.d("parseHtmlResponse", "on the correct if");
					try {

						Matcher matcher2 = p2.matcher(body);
						if (matcher2.find()) {
							String found = matcher2.group(0);

							json = new JSONObject(found);
							Log.d("parseHtmlResponse", "Reading json from html found and clean1:" + json);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}

				}
			}
		}
		try{
			// The "success" key sets the flag directly; the "messages" block below can override
			// it.
			if(json.has("success")){
				resposta.setSuccess(json.getBoolean("success"));
			}
			// The four message kinds are checked in the fixed order success, warning, info, error,
			// and each hit overwrites the message and type. An error message therefore wins over
			// all the others. The types are 2, 3, 1 and 0 respectively. Success, warning and info
			// set success to true; an error leaves the flag as it was.
			if(json.has("messages")){
				if (json.getJSONObject("messages").has("success")&&json.getJSONObject("messages").getJSONArray("success").length()>0){
					resposta.setMessage(json.getJSONObject("messages").getJSONArray("success").getString(0));
					resposta.setMessageType(2);
					resposta.setSuccess(true);
				}
				if (json.getJSONObject("messages").has("warning")&&json.getJSONObject("messages").getJSONArray("warning").length()>0){
					resposta.setMessage(json.getJSONObject("messages").getJSONArray("warning").getString(0));
					resposta.setMessageType(3);
					resposta.setSuccess(true);
				}
				if (json.getJSONObject("messages").has("info")&&json.getJSONObject("messages").getJSONArray("info").length()>0){
					resposta.setMessage(json.getJSONObject("messages").getJSONArray("info").getString(0));
					resposta.setMessageType(1);
					resposta.setSuccess(true);
				}
				if (json.getJSONObject("messages").has("error")&&json.getJSONObject("messages").getJSONArray("error").length()>0){
					resposta.setMessage(json.getJSONObject("messages").getJSONArray("error").getString(0));
					resposta.setMessageType(0);
					// A message containing this text marks the document as already registered, so
					// callers can tell it apart from other errors.
					if(resposta.getMessage()!=null&&resposta.getMessage().contains("foi registado um documento id")){
						resposta.setDocumentoJaExiste(true);
					}
				}
			}
			// Only the key names inside "errors" are recorded as error fields, not their values.
			if(json.has("errors")){
				Log.d("parseHtmlResponse", "Response has errors "+json);
				try {
					Iterator<String> keys=json.getJSONObject("errors").keys();
					while(keys.hasNext()){
						resposta.addErrorField(keys.next());
					}
				} catch (Exception e) {
					Log.e("parseHtmlResponse", "Error parsing response errors, no errors considered", e);
				}
			}
			// errorMsg overrides everything set above. The raw text becomes the message, its
			// HTML-decoded form replaces the status text, and success is forced to false.
			if (json.has("errorMsg")) {
				resposta.setMessage(json.getString("errorMsg"));
				resposta.setJsonStatusMessage(Html.fromHtml(json.getString("errorMsg")).toString());
				resposta.setMessageType(0);
				resposta.setSuccess(false);
				resposta.addErrorField(json.getString("errorMsg"));
			}
			// This second pass over "messages" collects every warning and error string, whereas
			// the first pass took only the first entry of each array for the message text.
			if(json.has("messages")){

				Log.d("parseHtmlResponse", "Response has messages");
				JSONObject message = json.getJSONObject("messages");
				if(message.has("warning")){
					Log.d("parseHtmlResponse", "Response has warnings");	
					try {
						JSONArray warnings = message.getJSONArray("warning");
						for (int i = 0; i < warnings.length(); i++) {
							resposta.addWraningField(warnings.getString(i));
						}
					} catch (Exception e) {
						Log.e("parseHtmlResponse", "Error parsing response warnings, no warnings considered", e);
					}
				}
				if(message.has("error")){
					Log.d("parseHtmlResponse", "Response has error");	
					try {
						JSONArray errors = message.getJSONArray("error");
						for (int i = 0; i < errors.length(); i++) {
							resposta.addErrorField(errors.getString(i));
						}
					} catch (Exception e) {
						Log.e("parseHtmlResponse", "Error parsing response errors, no errors considered", e);
					}
				}
			}



		}catch (Exception e) {
			Log.d("parseHtmlResponse", "Error parsing response ", e);
		}

		// The HTML stage runs even when the body was pure JSON; Jsoup then finds no forms or
		// tables, so these lookups add nothing.
		Document doc = Jsoup.parse(body);
		Elements forms = doc.select("form");
		try {
            // only the first input of the forms is checked
            for (Element input : forms.select("input")) {
                if ("idDocumento".equals(input.attr("name"))) {
                    resposta.setIdDocumento(input.attr("value"));
                    Log.d("parseHtmlResponse", "idDocumento is :"+resposta.getIdDocumento());
                }
                break;
            }
		}catch (Exception e){
			Log.d("parseHtmlResponse", "Error parsing response for iddocumento", e);
		}

        // Captures the script assignment up to the first ";" and keeps the array between its first
        // "[" and its last "]". Null exemption fields become empty strings and a null tax rate
        // becomes the fixed string shown, so the stored JSON never carries null for those three
        // keys.
        Pattern pt = Pattern.compile("dadosLinhasDocumento(.+?);");
        Matcher mt = pt.matcher(body);
        try {
            if (mt.find()) {
                String found = mt.group();
                String temp = found.substring(found.indexOf("["), found.lastIndexOf("]") + 1);
                resposta.setJsonLinhasFactura(temp.replaceAll("\"motivoIsencao\":null", "\"motivoIsencao\":\"\"").replaceAll("\"motivoIsencaoDesc\":null", "\"motivoIsencaoDesc\":\"\"").replaceAll("taxaIva\":null", "taxaIva\":\"2300\""));
            }
        }catch (Exception e){
            Log.d("parseHtmlResponse", "Error parsing linhas de factura", e);
        }
        // getAllElements includes the table and all its descendants. Any element at any depth
        // whose id contains "Divergente" is recorded with its own text, not its children's text.
        Elements tablemain = doc.select("table");
        for (Element table: tablemain) {
            Elements tds = table.getAllElements();

            for (Element tdx: tds) {
                if(tdx.id().contains("Divergente")){
                    resposta.addCampoDivergencia(tdx.id(),tdx.ownText());
                }
            }
        }
		Log.d("parseHtmlResponse", "fulljson:" +resposta.getJsonStatusMessage());
		Log.d("parseHtmlResponse", "getEssage:"+resposta.getMessage());
		Log.d("parseHtmlResponse", "isSuccess:"+resposta.isSuccess());
		Log.d("parseHtmlResponse", "getMessageType:"+resposta.getMessageType());
		Log.d("parseHtmlResponse", "getIdDocumento:"+resposta.getIdDocumento());
		return resposta;
	}
	/**
	 * An eleven-character value with a slash keeps its first nine characters, so "123456789/1"
	 * becomes "123456789". The value must then be nine digits not starting with 0, 3 or 4. The
	 * digits are weighted 9 down to 1 and summed. The number passes when 11 minus the sum mod 11
	 * is 10 or more, that is, when the sum mod 11 is 0 or 1. For "123456789" the sum is
	 * 9+16+21+24+25+24+21+16+9 = 165. Since 165 mod 11 = 0, the checksum of 11 becomes 0 and the
	 * result is true.
	 */
	public static boolean isContribuinteValido(String cont){
		try{
			if(cont!=null&&cont.contains("/")&&cont.length()==11){
				cont=cont.substring(0, 9);
			}
			Log.d(Utilities.class.getName(),"Validar contribuinte:" +cont+" len:"+cont.length());
			if(cont==null||cont.length()!=9||cont.startsWith("3")||cont.startsWith("4")||cont.startsWith("0")){
				Log.d(Utilities.class.getName(),"Falha primeira validaçao");
				return false;
			}
			// Throws NumberFormatException for any non-digit, which the catch turns into false. A
			// null argument also ends in the catch, through the length call in the log line.
			Long.valueOf(cont);
			int soma =0;
			int peso=9;
			int pos=0;
			while(peso>0){
				soma=soma+Integer.valueOf(String.valueOf(cont.charAt(pos)))*peso--;
				pos++;
			}
			int checksum = 11-(soma%11);
			if(checksum>=10){
				checksum=0;
			}
			Log.d(Utilities.class.getName(),"checksum:"+soma+"-- " +checksum);
			Log.d(Utilities.class.getName(),"Soma é:"+soma+"-- " +(soma%11==0)+" valor:"+soma%11+"checksum:"+checksum +"=="+cont.charAt(8));
			if(checksum==0) {
				return true;
			}
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Builds an ACTION_SEND plain-text intent with the feedback recipient filled in. The subject
	 * holds the app version name and code plus the device maker and model. The body holds the OS
	 * label from getPhoneSoftwareVersionName, the caller's message and the error detail. If the
	 * package lookup fails, the version text is "0.0.0".
	 */
	public static Intent getEmailIntent(Context context, String mensagem,String exceptionMessage) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "feedback@support.example" });
		emailIntent.setType("text/plain");
		String versionName="0.0.0";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName+" ("+pInfo.versionCode+")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Feedback - v." +  versionName +" - " +Build.MANUFACTURER+" "+Build.MODEL);
		String deviceInfo = "\nDispositivo :" + Build.MANUFACTURER+"-"
				+ Build.MODEL + " v." + getPhoneSoftwareVersionName()+" - "+versionName
				+ "\nMensagem : " + mensagem
				+ "\nDetalhe do erro : " + exceptionMessage;

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, deviceInfo);

		return emailIntent;

	}
	/**
	 * SDK levels not listed fall to the default text with the number.
	 */
	public static String getPhoneSoftwareVersionName() {
		String verCodeName = "";

		switch (Build.VERSION.SDK_INT) {
			case Build.VERSION_CODES.BASE:
				verCodeName = "Base ";
				break;
			case Build.VERSION_CODES.BASE_1_1:
				verCodeName = "Base 1.1 ";
				break;
			case Build.VERSION_CODES.CUPCAKE:
				verCodeName = "Cupcake 1.5";
				break;
			case Build.VERSION_CODES.DONUT:
				verCodeName = "Donut 1.6";
				break;
			case Build.VERSION_CODES.ECLAIR:
				verCodeName = "Eclair 2.0";
				break;
			case Build.VERSION_CODES.ECLAIR_0_1:
				verCodeName = "Eclair 2.0.1";
				break;
			case Build.VERSION_CODES.ECLAIR_MR1:
				verCodeName = "Eclair 2.1";
				break;
			case Build.VERSION_CODES.FROYO:
				verCodeName = "Froyo 2.2";
				break;
			case Build.VERSION_CODES.GINGERBREAD:
				verCodeName = "Gingerbread 2.3";
				break;
			case Build.VERSION_CODES.GINGERBREAD_MR1:
				verCodeName = "Gingerbread 2.3.3 (mr1)";
				break;
			case Build.VERSION_CODES.HONEYCOMB_MR1:
				verCodeName = "Honeycomb 3.1";
				break;
			case Build.VERSION_CODES.HONEYCOMB_MR2:
				verCodeName = "Honeycomb 3.2";
				break;
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
				verCodeName = "Ice Cream Sandwich 4.0 - 4.0.2";
				break;
			case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
				verCodeName = "Ice Cream Sandwich mr1 4.0.3 - 4.0.4 ";
				break;
			case Build.VERSION_CODES.JELLY_BEAN:
				verCodeName = "Jelly bean 4.1 - 4.1.1";
				break;
			case Build.VERSION_CODES.JELLY_BEAN_MR1:
				verCodeName = "Jelly bean mr1 (4.2)";
				break;
			case Build.VERSION_CODES.JELLY_BEAN_MR2:
				verCodeName = "Jelly bean mr3 (4.3)";
				break;
			case Build.VERSION_CODES.KITKAT:
				verCodeName = "KitKat (4.3)";
				break;

			default:
				verCodeName = "New version SDK v." + Build.VERSION.SDK_INT;
				break;
		}
		// Checked after the switch, so the development code name replaces the default text.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.CUR_DEVELOPMENT) {
			verCodeName = "Current dev";
		}

		return verCodeName;
	}
	/**
	 * Also returns true while a connection is still being set up; no active network gives false.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	/**
	 * Returns true only after incrementAppOpen has seen an upgrade and before resetshowchangeslog
	 * clears the key.
	 */
	public static boolean showchangeslog(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		try {
			return sharedPrefs.getBoolean( "showchangeslog", false);
		} catch (Exception e) {
			return false;
		}
	}
	public static boolean inviteDisplayed(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		try {
			return sharedPrefs.getBoolean( "invitedisplayed", false);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sets the flag read by inviteDisplayed; any exception from the editor is swallowed.
	 */
	public static void setInvitedisplayed(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
 			SharedPreferences.Editor editor = sharedPrefs.edit();
		try {
			editor.putBoolean("invitedisplayed", true);
			editor.commit();
		} catch (Exception e) {

		}
	}
	/**
	 * Only the string "true" hides the option; a missing key or any other value leaves it visible.
	 */
	public static boolean hideRestoreOld(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		try {
			return "true".equals(sharedPrefs.getString( "disablerestoreold","false"));
		} catch (Exception e) {
			return false;
		}

	}
	/**
	 * Clears the flag that incrementAppOpen sets after an upgrade, so showchangeslog returns false
	 * until the next version change.
	 */
	public static void resetshowchangeslog(Context context ) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove("showchangeslog");
		editor.commit();

	}


	/**
	 * Same as setNeverShowRater(context, true).
	 */
	public static void setNeverShowRater(Context context) {
		setNeverShowRater(context,true);
	}
	public static void setNeverShowRater(Context context, boolean neverShow) {
		Log.d(NewMainActivity.class.getName(), "setNeverShowRater:"+neverShow);
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("alwayshiderater",neverShow);
		editor.commit();
	}
	/**
	 * Private, so the count changes only together with the id list in
	 * setIdsFacturasConfirmarReceita.
	 */
	private static void setNumeroFacturasConfirmarReceita(Context context, int size) {
		Log.d(NewMainActivity.class.getName(), "setNeverShowRater:"+size);
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("NumeroFacturasConfirmarReceita",size);
		editor.commit();
	}
	/**
	 * Stores the ids joined as "a,b," with a trailing comma. The count is committed first through
	 * setNumeroFacturasConfirmarReceita, then the list; both go to the same preferences file.
	 */
	public static void setIdsFacturasConfirmarReceita(Context context, List<String> ids) {
		StringBuilder idFaturas = new StringBuilder();
		for (String s: ids) {
			idFaturas.append(s).append(",");
		}
		Log.d(NewMainActivity.class.getName(), "setNeverShowRater:"+idFaturas.toString()+" "+ids.size());
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("idsFacturasConfirmarReceita2",idFaturas.toString());
		setNumeroFacturasConfirmarReceita(context,ids.size());
		Log.d(Utilities.class.getName(), "Facturas a precisar de receita:" + ids.size());

		editor.commit();
	}
	/**
	 * String.split drops the trailing empty piece, so "a,b," gives [a, b]. An empty stored value
	 * gives a list holding one empty string rather than an empty list.
	 */
	public static List<String> getIdsFacturasConfirmarReceita(Context context) {
		Log.d(NewMainActivity.class.getName(), "setNeverShowRater:");
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		String val = sharedPrefs.getString("idsFacturasConfirmarReceita2", "");

		List<String> ids = new ArrayList<>();
		String[] vals	= val.split(",");
		for (String s: vals) {
			ids.add(s);
		}
		return ids;
	}
	/**
	 * Reads the list, removes the first equal id, and rewrites both the list and the count. An id
	 * that is not in the list leaves the same ids rewritten.
	 */
	public static void removeFaturaConfirmarReceita(Context context,String id) {
		List<String> listIds=getIdsFacturasConfirmarReceita(context);
		listIds.remove(id);
		setIdsFacturasConfirmarReceita(context, listIds);
	}
	/**
	 * Same parsing as getIdsFacturasConfirmarReceita, but keyed by id for constant-time lookup;
	 * duplicate ids collapse into one entry.
	 */
	public static Map<String,String> getIdsFacturasConfirmarReceitaasMap(Context context) {
		Log.d(NewMainActivity.class.getName(), "setNeverShowRater:");
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		String val = sharedPrefs.getString("idsFacturasConfirmarReceita2", "");
		Map<String, String> ids = new HashMap<>();
		String[] vals	= val.split(",");
		for (String s: vals) {
			ids.put(s,s);
		}
		return ids;
	}

	public static int getNumeroFacturasConfirmarReceita(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		int numero = sharedPrefs.getInt("NumeroFacturasConfirmarReceita", 0);
		return numero;
	}
	/**
	 * This counter is read by showbuypro and zeroed by resetPurchaseAppOpens.
	 */
	public static void incrementPurchaseShowOpen(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		int purchaseappopens = sharedPrefs.getInt("purchaseappopens", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("purchaseappopens",purchaseappopens+1);
		editor.commit();
	}

	/**
	 * Counts the open, then records the installed version code. The changelog flag is raised only
	 * when a previously stored code exists and is lower than the current one, so a first install
	 * stores its code without showing the log. The same editor is committed again for the flag.
	 * Any failure in the version step is swallowed after the open count has already been saved.
	 */
	public static void incrementAppOpen(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		int appopens = sharedPrefs.getInt("appopens", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("appopens",appopens+1);
		editor.commit();
		try {
			int oldVersion = getInstalledVersion(context);
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int newVersion = pInfo.versionCode;
			setInstalledVersion(context,newVersion);
			Log.d(Utilities.class.getName(), "showcahangeslog newVersion:" + newVersion + " oldVersion:" + oldVersion+" set version:"+getInstalledVersion(context));

		if(oldVersion>0&&oldVersion<newVersion){
			editor.putBoolean("showchangeslog",true);
			editor.commit();
		}

		}catch (Exception e ){
		}
	}
	/**
	 * Zeroing the counter restarts the count that showRater compares with 10.
	 */
	public static void resetAppOpen(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("appopens",0);
		editor.commit();
	}
	/**
	 * Stored as text; both the default and a parse failure give 2.
	 */
	public static int getTreshold(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		try {
			return Integer.parseInt(sharedPrefs.getString("match.treshold", "2"));
		}catch (Exception e ){
			return 2;
		}
	}
    /**
     * Defaults to false when the flag was never stored.
     */
    public static boolean showValuesFromHtml(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "any_prefnameefactura", android.content.Context.MODE_PRIVATE);

        return sharedPrefs.getBoolean("beneficio.fromhtml", false);
    }
	public static int getAppOpens(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		int appopens = sharedPrefs.getInt("appopens", 0);
		return appopens;
	}
    public static int getPurchaseAppOpens(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "any_prefnameefactura", android.content.Context.MODE_PRIVATE);
        int purchaseAppOpens = sharedPrefs.getInt("purchaseappopens", 0);
        return purchaseAppOpens;
    }
    public static void resetPurchaseAppOpens(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "any_prefnameefactura", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("purchaseappopens",0);
        editor.commit();
    }
	public static boolean isNeverShowRater(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		boolean neverShow = sharedPrefs.getBoolean("alwayshiderater", false);
		return neverShow;
	}
	/**
	 * Suppressed entirely once setNeverShowRater has stored true. Otherwise the rater shows from
	 * the eleventh counted open onward, because the check is strictly greater than 10.
	 */
	public static boolean showRater(Context context) {

		Log.d(NewMainActivity.class.getName(), "Never show rater ? : "+ isNeverShowRater(context));
		if( isNeverShowRater(context)){
			return  false;
		}
        int  appopens = getAppOpens(context);
		Log.d(NewMainActivity.class.getName(), "App opens : "+ appopens);
		if(appopens>10){
			Log.d(NewMainActivity.class.getName(), "show rater : true");
			return true;
		}
		Log.d(NewMainActivity.class.getName(), "show rater : false");
		return false;
	}
    /**
     * Pro users never see the offer. Others see it once the purchase-open counter reaches the
     * remote interval; with the default of 15, that is from the fifteenth counted open.
     */
    public static boolean showbuypro(Context context) {
        if(isPro(context)){
            return false;
        }
        Log.d(NewMainActivity.class.getName(), "showbuypro : ");
        int  appopens = getPurchaseAppOpens(context);
        Log.d(NewMainActivity.class.getName(), "showbuyproApp opens : "+ appopens+" every "+showbuyproeveryNversions(context)+" versions");
        if(appopens>=showbuyproeveryNversions(context)){
            Log.d(NewMainActivity.class.getName(), "showbuyproshowbuypro : true");
            return true;
        }
        Log.d(NewMainActivity.class.getName(), "showbuypro : false");
        return false;
    }
	/**
	 * A non-numeric stored value makes parseInt throw to the caller.
	 */
	public static int showbuyproeveryNversions(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return Integer.parseInt(sharedPrefs.getString("android.buyproeverynversions", "15"));

	}
	public static void setAcceptedPrivacy(Context context) {

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("AcceptedPrivacy", true);
		editor.commit();
	}
	/**
	 * False until setAcceptedPrivacy is called; nothing in this class clears it.
	 */
	public static boolean isAcceptedPrivacy(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);

		return sharedPrefs.getBoolean("AcceptedPrivacy",false);
	}
	public static void setAcceptedScanPhotos(Context context) {

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("scanphotos", true);
		editor.commit();
	}
	public static boolean isAcceptedScanPhotos(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);

		return sharedPrefs.getBoolean("scanphotos", false);
	}
	/**
	 * Written by incrementAppOpen on every open; a result of 0 from getInstalledVersion means no
	 * version was ever recorded.
	 */
	public static void setInstalledVersion(Context context, int version) {

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("installedversion", version);
		editor.commit();
	}
	public static int getInstalledVersion(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		return sharedPrefs.getInt("installedversion", 0);
	}
	/**
	 * Builds a static map image URL centred on the issuer's location, with a marker there, the
	 * requested width and a fixed height of 300 pixels. Without a location string, the URL uses
	 * fixed coordinates instead.
	 */
	public static String getMapUrl(Emitente emitente, int width) {
		Log.d(Utilities.class.getName(), "getMapUrl:" + emitente + " - " + emitente.getStringLocation());
		if (emitente != null && emitente.getStringLocation() != null && emitente.getStringLocation().length() > 0) {
			return "http://maps.googleapis.com/maps/api/staticmap?center=" + emitente.getStringLocation()
					+ "&zoom=16&size=" + width + "x300&&markers=color:blue|label:S2|" + emitente.getStringLocation()
					+ "&sensor=false";
		}
		return "http://maps.googleapis.com/maps/api/staticmap?center=39.7631602,-7.9290831&zoom=16&size=" + width
				+ "x300&&markers=color:blue|label:S2|39.7631602,-7.9290831,15&sensor=false";
	}
	/**
	 * Takes the text before the first "/" (or, if there is none, before the first "-") and keeps
	 * only its digits. It then deletes every year from 2013 up to the current year, in four- and
	 * two-digit form. For example, "FT 2019A7/55" gives "20197", which becomes "7" once the loop
	 * reaches 2019. Null, or a number with neither separator, returns null.
	 */
	public static String getPrefixFromNumFatura(String numFatura) {
		Log.d(Utilities.class.getName(), "getPrefixFromNumFatura: " + numFatura);
		String prefix = null;
		if (numFatura != null) {
			String docNumber = Html.fromHtml(numFatura).toString();
			Log.d(Utilities.class.getName(), "getPrefixFromNumFaturaprefix: " + docNumber);
			if (docNumber.contains("/")) {
				prefix = docNumber.substring(0, docNumber.indexOf("/")).replaceAll("[^0-9]", "");
			} else if (docNumber.contains("-")) {
				prefix = docNumber.substring(0, docNumber.indexOf("-")).replaceAll("[^0-9]", "");
			}
			if (prefix != null) {
				// strip the years (full and two digit form) from 2013 up to now
				Calendar cal = Calendar.getInstance();
				for (int year = 2013; year <= cal.get(Calendar.YEAR); year++) {
					String yearText = String.valueOf(year);
					prefix = prefix.replaceAll(yearText, "").replaceAll(yearText.substring(2), "");
				}
			}
		}
		return prefix;
	}
	/**
	 * Copies in 1 KB chunks until read signals the end of the stream; an existing destination file
	 * is overwritten.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	/**
	 * HTML entities are decoded before non-alphanumerics are stripped, while the legacy name
	 * strips the raw text. For "FT&nbsp;A/12" the new name ends in "FTA12.jpg" and the legacy one
	 * in "FTnbspA12.jpg".
	 */
	public static String getFileNameFromFatura(String nif,String numeroDocumento) {
		String docNumber = Html.fromHtml( numeroDocumento).toString();
		Log.d(Utilities.class.getName(), "numeroDocumento:"+docNumber);
		String filename = nif+"_"+docNumber.replaceAll("[^A-Za-z0-9]","")+".jpg";
		return filename;
	}
	/**
	 * Strips the raw text without decoding HTML entities, so copies saved under this naming can
	 * still be found by copiaFaturaExists and getCopiaFaturaFile.
	 */
	public static String getFileNameFromFaturaLegacy(String nif,String numeroDocumento) {
		Log.d(Utilities.class.getName(), "numeroDocumento legacy:"+numeroDocumento);
		String filename = nif+"_"+numeroDocumento.replaceAll("[^A-Za-z0-9]","")+".jpg";
		return filename;
	}

	/**
	 * Checks the current file name first and falls back to the legacy name. A null invoice, issuer
	 * NIF or document number gives false without touching storage.
	 */
	public static boolean copiaFaturaExists(Factura fatura) {
		boolean exists = false;
		if(fatura!=null&&fatura.getNifEmitente()!=null&&fatura.getNumeroDocumento()!=null){
			File original = new File(Environment.getExternalStorageDirectory()
					+ "/efatura/"+getFileNameFromFatura(fatura.getNifEmitente() ,fatura.getNumeroDocumento()));
			exists=original.exists();
			if(!exists){
				File original2 = new File(Environment.getExternalStorageDirectory()
						+ "/efatura/"+getFileNameFromFaturaLegacy(fatura.getNifEmitente() ,fatura.getNumeroDocumento()));
				return original2.exists();
			}
		}

		return exists;
	}
	/**
	 * A zero-length file counts as invalid, as does a missing file; null gives false.
	 */
	public static boolean isCopiaFaturavalida( File copiaFatura) {
		boolean exists = false;
		if(copiaFatura!=null&&copiaFatura.exists()&&copiaFatura.length()>0){
			return true;
		}

		return exists;
	}

	/**
	 * Returns the current-name file if it exists. Otherwise it returns the legacy-name path
	 * whether or not that file exists, so callers still need isCopiaFaturavalida.
	 */
	public static File getCopiaFaturaFile(String nif, String numeroDocumento) {
		File original = new File(Environment.getExternalStorageDirectory()
				+ "/efatura/"+getFileNameFromFatura(nif,numeroDocumento) );
		if(original.exists()){
			return original;
		}else{
			File original2 = new File(Environment.getExternalStorageDirectory()
					+ "/efatura/"+getFileNameFromFaturaLegacy( nif,numeroDocumento));
			return original2;
		}
	}

	public static int getIconCopiaFatura(Factura f) {
		if(copiaFaturaExists(f)){
			return R.drawable.ic_action_camera_green;
		}
		return R.drawable.ic_action_camera;
	}

	/**
	 * Maps the EXIF orientation tag to degrees for the three rotated cases. Normal or flipped
	 * images, or a file that cannot be read, give 0.
	 */
	public static int getCameraPhotoOrientation(Context context, String imagePath){
		int rotate = 0;
		try {

			File imageFile = new File(imagePath);
			ExifInterface exif = new ExifInterface(
					imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}

			Log.d(Utilities.class.getName(),"Exif orientation: " + orientation);


		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotate;
	}


	/**
	 * Creates a new formatter on each call because SimpleDateFormat holds mutable parse state;
	 * parsing uses the default time zone.
	 */
	public static Date parseDate(String string) throws ParseException {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.parse(string);
	}
	public static String formatDate(Date date) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(date);
	}
	/**
	 * Shifts each printable ASCII character (32 to 126) back by 13, wrapping values below 32 by
	 * adding 95, so the 95 printable characters form a cycle; other characters pass through
	 * unchanged. For example, 'n' (110) becomes 'a' (97), and '!' (33) drops to 20 and wraps to
	 * 115, 's'. Null gives "".
	 */
	public static String rot13Decode(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder output = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 32 && c <= 126) {
				c-=13;
				if (c >= 32) {
					output.append(c);
				} else {
					output.append((char) (c + 95));
				}
			} else {
				output.append(c);
			}

		}

		return output.toString();
	}
	/**
	 * Scales by 10^places, rounds half up with Math.round, and scales back. For round(2.3456, 2),
	 * 234.56 rounds to 235, giving 2.35. Negative places throw IllegalArgumentException.
	 */
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	/**
	 * Sorts the given list in place, newest emission date first, with undated invoices after all
	 * dated ones; the returned list is the same object.
	 */
	public static List<Factura> getOrderedFacturasByDate(List<Factura> faturas) {
		Log.d(Utilities.class.getName(), "getOrderedFacturasByDate:"+faturas.size());
		Comparator<Factura> comparator = new Comparator<Factura>(){
			@Override
			public int compare(Factura f1, Factura f2) {
				if(f1.getDataEmissao()!=null&&f2.getDataEmissao()!=null){
					if(f2.getDataEmissao().getTime()<f1.getDataEmissao().getTime()){
						return -1;
					}else if(f2.getDataEmissao().getTime()>f1.getDataEmissao().getTime()){
						return 1;
					}
					return 0;
				}else if (f1.getDataEmissao()!=null){
					return -1;
				}else if (f2.getDataEmissao()!=null){
					return 1;
				}
				return 0;
			}
		};
		Collections.sort(faturas, comparator);
		return faturas;
	}
    /**
     * Sorts in place by realisation time, latest first.
     */
    public static List<Concurso> getOrderedConcursos(List<Concurso> concursos) {
        Log.d(Utilities.class.getName(), "getOrderedconcursos:"+concursos.size());
        Comparator<Concurso> comparator = new Comparator<Concurso>(){
            @Override
            public int compare(Concurso f1, Concurso f2) {
                if(f1.getDataRealizacaoMillis()>f2.getDataRealizacaoMillis()){
                    return -1;
                }
                return 1;
                }
        };
        Collections.sort(concursos, comparator);
        return concursos;
    }

    /**
     * Sorts in place by value, largest first.
     */
    public static List<GastosSector> getOrderedGastosPorSector(List<GastosSector> gastos) {
        Log.d(Utilities.class.getName(), "getOrderedGastosPorSector:"+gastos.size());
        Comparator<GastosSector> comparator = new Comparator<GastosSector>(){
            @Override
            public int compare(GastosSector g1, GastosSector g2) {
                try {
                    Log.d(Utilities.class.getName(), "getOrderedGastosPorSector:"+g1.getNome()+" "+g2.getNome());
                if(g1.getValor()!=g2.getValor()){
                    if(g1.getValor()>g2.getValor()){
                        return -1;
                    }else if(g1.getValor()<g2.getValor()){
                        return 1;
                    }
                }

                return 1;
                }catch (Exception e){
                    e.printStackTrace();
                return 1;
                }
            }
        };
        Collections.sort(gastos, comparator);
        return gastos;
    }
	/**
	 * Applies the same value ordering to categories; a null list is returned unchanged.
	 */
	public static List<Categoria> getOrderedCategoria(List<Categoria> categorias) {
		Comparator<Categoria> comparator = new Comparator<Categoria>(){
			@Override
			public int compare(Categoria g1, Categoria g2) {
				try {
					Log.d(Utilities.class.getName(), "getOrderedCategoria:"+g1.getId()+" "+g2.getId());
					if(g1.getValor()!=g2.getValor()){
						if(g1.getValor()>g2.getValor()){
							return -1;
						}else if(g1.getValor()<g2.getValor()){
							return 1;
						}
					}

					return 1;
				}catch (Exception e){
					e.printStackTrace();
					return 1;
				}
			}
		};
		if(categorias!=null){
			Collections.sort(categorias, comparator);
		}
		return categorias;
	}
	/**
	 * Newest creation time first. Ties compare equal, and Collections.sort is stable, so tied
	 * invoices keep their input order.
	 */
	public static List<Factura> getOrderedFacturasByCriacaoAndDate(List<Factura> faturas) {
		Log.d(Utilities.class.getName(), "getOrderedFacturasByDate:"+faturas.size());
		Comparator<Factura> comparator = new Comparator<Factura>(){
			@Override
			public int compare(Factura f1, Factura f2) {
				if(f1.getDataCriacao()>f2.getDataCriacao()){
					return -1;
				}else if(f1.getDataCriacao()<f2.getDataCriacao()){
					return 1;
				}
				return 0;
			}
		};
		Collections.sort(faturas, comparator);
		return faturas;
	}
	/**
	 * Oldest creation time first, the reverse of getOrderedFacturasByCriacaoAndDate.
	 */
	public static List<Factura> getOrderedFacturasByCriacaoAndDateINverted(List<Factura> faturas) {
		Log.d(Utilities.class.getName(), "getOrderedFacturasByCriacaoAndDateINverted:"+faturas.size());
		Comparator<Factura> comparator = new Comparator<Factura>(){
			@Override
			public int compare(Factura f1, Factura f2) {
				if(f1.getDataCriacao()<f2.getDataCriacao()){
					return -1;
				}else if(f1.getDataCriacao()>f2.getDataCriacao()){
					return 1;
				}
				return 0;
			}
		};
		Collections.sort(faturas, comparator);
		return faturas;
	}

	/**
	 * Sorts ascending, in place. Creations on different days are ordered by creation time; pairs
	 * created on the same day are ordered by emission date. Any exception, such as a null emission
	 * date, yields 1.
	 */
	public static List<Factura> getReverseOrderedFacturasByCriacaoAndDate(List<Factura> faturas) {
		Log.d(Utilities.class.getName(), "getOrderedFacturasByDate:"+faturas.size());
		Comparator<Factura> comparator = new Comparator<Factura>(){
			@Override
			public int compare(Factura f1, Factura f2) {

				try {

					Date d1 = new Date(f1.getDataCriacao());
					Date d2 = new Date(f2.getDataCriacao());
					// The deprecated Date getters use the device's default time zone, so "same
					// day" means the same local calendar day.
					if (d1.getDate() != d2.getDate() || d1.getMonth() != d2.getMonth() || d1.getYear() != d2.getYear()) {
						if (f1.getDataCriacao() > f2.getDataCriacao()) {
							return 1;
						}
						return -1;
					}
					if (f1.getDataEmissao().getTime() > f2.getDataEmissao().getTime()) {
						return 1;
					} else if (f1.getDataEmissao().getTime() < f2.getDataEmissao().getTime()) {
						return -1;
					}
				}catch(Exception e){
					return 1;
				}
				return 0;
			}
		};
		Collections.sort(faturas, comparator);
		return faturas;
	}
	/**
	 * Counts invoices per "M-yyyy" key, where the month has no zero padding, such as "3-" followed
	 * by the year. Because the invoices are sorted first, the LinkedHashMap iterates newest month
	 * first. The input list is reordered as a side effect.
	 */
	public static HashMap<String, Integer> getFacturasByMonth(List<Factura> faturas) {
		HashMap<String, Integer> resultados=null;
		SimpleDateFormat formatter = new SimpleDateFormat("M-yyyy");
		resultados=  new LinkedHashMap<>();
		Log.d(Utilities.class.getName(), "getFacturasByDate:"+faturas.size());
		for (Factura f: getOrderedFacturasByDate(faturas)) {
			String formatedvalue = formatter.format(f.getDataEmissao());
			int total=1;
			if(resultados.containsKey(formatedvalue)){
				total= resultados.get(formatedvalue)+total;
			}
			resultados.put(formatedvalue, total);
		}
		Log.d(Utilities.class.getName(), "getOrderedFacturasByDate2:"+resultados.size());
		return resultados;
	}

	/**
	 * Seeds the twelve keys "1-<ano>" to "12-<ano>" with 0, so every month appears in calendar
	 * order and invoices from other years are skipped. Each invoice adds its total, or subtracts
	 * it for document type "NC" or benefit states "O" and "A". The sum is cast to int after every
	 * step: 0 + 12.7 gives 12, and then subtracting 5.5 gives 6.5, truncated to 6. The input list
	 * is also reordered by getOrderedFacturasByDate.
	 */
	public static HashMap<String, Integer> getValorFacturasByMonth(List<Factura> faturas, String ano) {
		long initTime= System.currentTimeMillis();
		long initFst= System.currentTimeMillis() ;
		long endFst = System.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat("M-yyyy");

		HashMap<String, Integer> resultados= new LinkedHashMap<>();
		resultados.put("1-"+ano, 0);
		resultados.put("2-"+ano, 0);
		resultados.put("3-"+ano, 0);
		resultados.put("4-"+ano, 0);
		resultados.put("5-"+ano, 0);
		resultados.put("6-"+ano, 0);
		resultados.put("7-"+ano, 0);
		resultados.put("8-"+ano, 0);
		resultados.put("9-"+ano, 0);
		resultados.put("10-"+ano, 0);
		resultados.put("11-"+ano, 0);
		resultados.put("12-"+ano, 0);
		int total;
		initFst= System.currentTimeMillis() ;
		for (Factura f: getOrderedFacturasByDate(faturas)) {
			String formatedvalue = formatter.format(f.getDataEmissao());
			if(resultados.containsKey(formatedvalue)){
				total= resultados.get(formatedvalue);
				// credit notes and cancelled/other invoices are subtracted
				if("NC".equals(f.getTipoDocumento())||"O".equals(f.getEstadoBeneficio())||"A".equals(f.getEstadoBeneficio())){
					total= (int)(total - f.getValorTotal());
				}else{
					total= (int)(total + f.getValorTotal());
				}
				resultados.put(formatedvalue, total);
			}
		}
		endFst= System.currentTimeMillis() ;
		Log.d(Utilities.class.getName(), "time total "+resultados.size()+(endFst-initTime));
		return resultados;
	}
	/**
	 * Within one minute either way, the result is the "agoramesmo" string resource. Beyond that,
	 * DateUtils formats a relative span, or a numeric date for older times.
	 */
	public static CharSequence getRelativeTime(long time, Context context) {
		long actual = System.currentTimeMillis();
		if (Math.abs(actual - time) > DateUtils.MINUTE_IN_MILLIS)
			return DateUtils.getRelativeTimeSpanString(time, actual, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
		else
			return context.getString(R.string.agoramesmo);
	}

	/**
	 * Same mapping as getCameraPhotoOrientation, but a missing tag is read as -1, and an
	 * unreadable file is logged and gives 0.
	 */
	public static int getExifOrientation(String src) {
	    ExifInterface exif;
	    try {
	        exif = new ExifInterface(src);
	    } catch (IOException e) {
	        Log.e(Utilities.class.getName(), "cannot read exif", e);
	        return 0;
	    }

	    final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	    if (orientation != -1) {
	        // We only recognize a subset of orientation tag values.
	        switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                return 90;

	            case ExifInterface.ORIENTATION_ROTATE_180:
	                return 180;

	            case ExifInterface.ORIENTATION_ROTATE_270:
	                return 270;
	        }
	    }


	    return 0;
	}
	public static void writeToFile(String text, String filename) {
	}

	/**
	 * States N, D, P and O, and favourites, get the unregistered background; the image for the
	 * code then loads with the sector placeholder. The background resource must be set before
	 * getBackground is cast to LayerDrawable. The red multiply on layer 0 is applied after the
	 * overall filter, so that layer ends up red-tinted.
	 */
	public static void setFaturaPicture(String cae, String codigo, String sector, String estado, boolean isFavorite, ImageView img, Context context) {

		if("N".equals(estado)||"D".equals(estado)||"P".equals(estado)|| "O".equals(estado)|| isFavorite){
			img.setBackgroundResource(R.drawable.circlebackwhitewithwhitheback_unreg);
			}else{
			img.setBackgroundResource(R.drawable.circlebackwhitewithwhitheback);
		}

				Picasso.with(context)
						.load(UpdateCategoriasService.getImageByCae(cae, codigo, context))
                        .placeholder(Utilities.getIconParaSector(sector))
						.into(img);

		// Multiplying by opaque black zeroes the RGB channels and the add colour then supplies
		// them, so the shape is flat-filled with the code's colour while keeping its own alpha.
		LightingColorFilter lighting = new LightingColorFilter(Color.parseColor("#FF000000"), UpdateCategoriasService.getColorByCae(cae, codigo, context));
			LayerDrawable layerDrawable = (LayerDrawable)img.getBackground();
			layerDrawable.setColorFilter(lighting);
		if("N".equals(estado)||"D".equals(estado)||"P".equals(estado)|| "O".equals(estado)|| isFavorite){
			layerDrawable.getDrawable(0).setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
			}


	}
	/**
	 * Names longer than two characters show their first two letters on the account-coloured
	 * circle. Shorter or null names only make the view visible, keeping whatever text and
	 * background it already had.
	 */
	public static void setAccountIndicator(Context context, String nif, String nome, TextView accountColor) {
		if(nome!=null&&nome.length()>2){
			accountColor.setText(" "+nome.substring(0,  2)+" ");
			accountColor.setBackgroundResource(R.drawable.accountcircle);

			LightingColorFilter lighting = new LightingColorFilter(Color.parseColor("#FF000000"), FacturasDB.getInstance(context).getColorByNif(nif));
			LayerDrawable layerDrawable = (LayerDrawable)accountColor.getBackground();
			layerDrawable.setColorFilter(lighting);
		}
		accountColor.setVisibility(View.VISIBLE);
	}
	/**
	 * Drops the "/" suffix, so "123456789/1" gives "123456789"; null or a value without a slash
	 * returns the input.
	 */
	public static String getNumeroDeContribuinteSemBarra(String nif) {
		if(nif!=null&&nif.contains("/")){
			return nif.substring(0,nif.indexOf("/"));
		}
		return nif;
	}
	/**
	 * Passes 2015 as the year, so codes C99 and C77 get their own icon.
	 */
	public static void setCategoriaFinancas(String catFiscal, ImageView img, Context context, boolean isFavorite) {
		setCategoriaFinancas(catFiscal, img, context, isFavorite, 2015);
	}
	/**
	 * Unknown codes keep the default icon and light grey, and C99 and C77 get their own icon only
	 * when ano is after 2014. Any non-favourite is drawn grey whatever its code. The background
	 * must be a GradientDrawable for the cast below, and the "#ff" prefix makes the colour opaque.
	 */
	public static void setCategoriaFinancas(String catFiscal, ImageView img, Context context, boolean isFavorite,int ano) {
		String urlIcon= "https://ss1.4sqi.net/img/categories_v2/arts_entertainment/default_64.png";
		String color= "C8C8C8";
		img.setBackgroundResource(R.drawable.categoriabackground);
		if("C03".equals(catFiscal)){
			urlIcon= "https://ss1.4sqi.net/img/categories_v2/food/default_64.png";
			color= "FEBC17";
		}
		else if("C04".equals(catFiscal)){
			urlIcon= "https://ss1.4sqi.net/img/categories_v2/shops/beauty_cosmetic_64.png";
			color= "A98DDF";
		}
        else if("C01".equals(catFiscal)){
            urlIcon= "https://ss1.4sqi.net/img/categories_v2/shops/automotive_64.png";
            color= "357DB0";
        }
        else if("C02".equals(catFiscal)){
            urlIcon="https://ss1.4sqi.net/img/categories_v2/shops/motorcycle_64.png";
            color= "48C1DA";
        }
        else if("C05".equals(catFiscal)){
            urlIcon= "https://ss0.4sqi.net/img/categories_v2/building/medical_64.png";
            color= "FF5A59";
        }
        else if("C08".equals(catFiscal)){
            urlIcon= "https://ss1.4sqi.net/img/categories_v2/shops/daycare_64.png";
            color= "6CB664";
        }
        else if("C06".equals(catFiscal)){
            urlIcon= "https://ss0.4sqi.net/img/categories_v2/education/default_64.png";
            color= "FF893A";
        }
        else if("C07".equals(catFiscal)){
            urlIcon= "https://ss0.4sqi.net/img/categories_v2/building/home_64.png";
            color= "8ac61b";
        }
        else if("C10".equals(catFiscal)){
            urlIcon= "https://ss0.4sqi.net/img/categories_v2/travel/busstation_64.png";
            color= "48c1da";
        }
        else if("C09".equals(catFiscal)){
            urlIcon= "https://ss1.4sqi.net/img/categories_v2/building/animalshelter_64.png";
            color= "BA3865";
        }
		else if(ano>2014&&("C99".equals(catFiscal)||"C77".equals(catFiscal))){
			urlIcon= "https://ss0.4sqi.net/img/categories_v2/shops/apparel_kids_64.png";
			color= "55A3DB";
		}
        if(!isFavorite){
	        color= "A8A8A8";
        }
        Picasso.with(context)
                .load(urlIcon)
                .into(img);

		LightingColorFilter lighting = new LightingColorFilter(Color.parseColor("#FF000000"), Color.parseColor("#ff" + color));
		GradientDrawable shape = (GradientDrawable)img.getBackground();
		shape.setColorFilter(lighting);
	}
	/**
	 * Uses the same tinting as the code-based overload, taking the category's own icon URL and
	 * colour.
	 */
	public static void setFaturaPicture(Categoria categoria, ImageView img, Context context) {
			img.setBackgroundResource(R.drawable.circlebackwhitewithwhitheback);
			Picasso.with(context)
					.load(categoria.getIconUrl())
					.into(img);

			LightingColorFilter lighting = new LightingColorFilter(Color.parseColor("#FF000000"), categoria.getColor());
			LayerDrawable layerDrawable = (LayerDrawable)img.getBackground();
			layerDrawable.setColorFilter(lighting);

	}

	/**
	 * The result is divided by 100 and rounded to two places. For C06 in 2016 with base 1000: 1000
	 * × 0.30 = 300, giving 3.0. For C03 with iva 230: about 34.5, giving 0.35. The float factors
	 * are widened to double, so products carry tiny float error before rounding. Unlisted codes,
	 * and the base-share codes before 2015, give 0.
	 */
	public static final float getBeneficioByCategoriaeAno(String categoria,int ano,double base,double iva){
        // C01-C04 get 15% of the VAT; from 2015 the other categories get a share of the base value
        double result=0;
       	if("C04".equals(categoria)||"C03".equals(categoria)||"C01".equals(categoria)||"C02".equals(categoria)){
			result+=iva*0.15f;
		}
		if(ano>=2015){
			if("C05".equals(categoria)){
				result+=base*0.15f;
			}else if("C06".equals(categoria)){
				result+=base*0.30f;
			}else if("C07".equals(categoria)){
				result+=base*0.15f;
			}else if("C08".equals(categoria)){
				result+=base*1f;
			}else if("C99".equals(categoria)||"C77".equals(categoria)){
				result+=base*0.35f;
			}
		}

        return (float)round(result/100,2);
    }
	/**
	 * Builds a label such as "( IVA x 15% )" or "( TOTAL )"; Math.round on the float literals
	 * yields 15 and 30. Null, the text "null" or an unmatched code give "".
	 */
	public static final String getStringCalculoBeneficioByCategoriaeAno(String categoria,int ano){
		StringBuilder stringBuilder= new StringBuilder();
		if(categoria==null||"null".equals(categoria)){
			return "";
		}
		if("C04".equals(categoria)||"C03".equals(categoria)||"C01".equals(categoria)||"C02".equals(categoria)){
			stringBuilder.append("IVA x "+Math.round(15.000001f)+"%");
		}
		else
		if("C05".equals(categoria)){
			stringBuilder.append("TOTAL x "+Math.round(15.000001f)+"%");
		}else if("C06".equals(categoria)){
			stringBuilder.append("TOTAL x "+Math.round(30.000002f)+"%");
		}else if("C07".equals(categoria)){
			stringBuilder.append("TOTAL x "+Math.round(15.000001f)+"%");
		}else if("C08".equals(categoria)){
			stringBuilder.append("TOTAL");
		}
		else if(ano>2014&&("C99".equals(categoria)||"C77".equals(categoria))){
			stringBuilder.append("TOTAL x "+Math.round(35)+"%");
		}
		if(stringBuilder.toString().length()>0){
			stringBuilder.insert(0, "( ");
			stringBuilder.append( " )");
		}
		return  stringBuilder.toString();
	}
	/**
	 * Picks a localised name from array_categoria_nomes by code. It reads index 8 as the default,
	 * and C10 reads index 10, so the array needs at least eleven entries. C99 is checked before
	 * the null case and gives the "sembeneficio" string up to 2014; null gives the "porapurar"
	 * string.
	 */
	public static String getCategoriaBeneficio(Context context ,String catFiscal,int ano){
		String [] categoriastext=context.getResources().getStringArray(R.array.array_categoria_nomes);
		String result = categoriastext[8];
		 if("C99".equals(catFiscal)){
            result= (ano>2014)?categoriastext[9]:context.getString(R.string.sembeneficio);
		} else if(catFiscal==null){
			result= context.getString(R.string.porapurar);
		}
		else if("C01".equals(catFiscal)){
            result= categoriastext[0];
        }else if("C02".equals(catFiscal)){
            result= categoriastext[1];
        }else if("C03".equals(catFiscal)){
            result= categoriastext[2];
        }else if("C04".equals(catFiscal)){
            result= categoriastext[3];
        }else if("C05".equals(catFiscal)){
            result= categoriastext[4];
        }else if("C06".equals(catFiscal)){
            result= categoriastext[5];
        }
        else if("C07".equals(catFiscal)){
            result= categoriastext[6];
        }else if("C08".equals(catFiscal)){
            result= categoriastext[7];
        }else if("C09".equals(catFiscal)){
            result= categoriastext[8];
        }else if("C99".equals(catFiscal)){
            result= categoriastext[9];
        }else if("C10".equals(catFiscal)){
            result= categoriastext[10];
        }
        return result;
    }


	/**
	 * Counts whole days since a "yyyy-MM-dd" emission date, truncated toward zero. A future date
	 * gives a negative count, and a date that cannot be parsed gives 1.
	 */
	public static long getInvoiceDays(String dataEmissao) {
		long result=1;
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date =formatter.parse(dataEmissao);
			long diff = System.currentTimeMillis() - date.getTime();
			result=TimeUnit.MILLISECONDS.toDays(diff);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Adds the primary account from the rotated NIF and password keys, skipping it when no NIF is
	 * stored. It then adds each extra account from keys starting with CONTA.USERNAME, whose values
	 * are NIFs, filling in name, colour and password. Only the extra accounts get a colour.
	 */
	public static List<Contribuinte> getAllContribuintesForMigration(Context context) {
		List<Contribuinte> contribuinteList = new ArrayList<>();
		SharedPreferences sharedPrefs = context.getSharedPreferences("any_prefnameefactura", android.content.Context.MODE_PRIVATE);
		Contribuinte principal= new Contribuinte();
		if(getNif(context)!=null&&getNif(context).length()>0) {
			principal.setNif(getNif(context));
			principal.setNome(getNomeByNif(context,principal.getNif()));
			principal.setPass(getPassword(context));
			contribuinteList.add(principal);
		}
		List<String> adicionais = Utilities.getAllPropertiesStartingWith(context, CONTA + "." + USERNAME);
		for (String userKey: adicionais ) {
			String nif = sharedPrefs.getString(userKey, null);
			if( nif!=null){
				Contribuinte c2 = new Contribuinte();

				c2.setNif(sharedPrefs.getString(userKey, null));
				c2.setNome(getNomeByNif(context,c2.getNif()));
				c2.setColor(getColor(context, c2.getNif()));
				c2.setPass(getPasswordByNif(context, c2.getNif()));
				contribuinteList.add(c2);
			}

		}
		return contribuinteList;
	}

	/**
	 * Reads all accounts before deleting anything, because removeExtraAccount and the primary-key
	 * removals erase what the getters need. Afterwards the returned list is the only remaining
	 * copy of that data.
	 */
	public static List<Contribuinte> removeDataAfterMigration(Context context) {
		List<Contribuinte> result = getAllContribuintesForMigration(context);
		for (Contribuinte c : result ) {
			removeExtraAccount(context, c);
		}
		removePassword(context);
		removeNif(context);
		return result;
	}

    /**
     * Returns the same placeholder drawable for any argument.
     */
    public static int getIconParaSector(String catFiscal) {
        return R.drawable.placeholderfact;
     }
}
