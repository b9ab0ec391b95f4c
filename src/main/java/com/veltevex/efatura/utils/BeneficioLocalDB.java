package com.veltevex.efatura.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Benefit and spent value sums made by FacturasDB.calculateValues, kept in their own preferences
 * file under "beneficio.X" and "valor.X", with X "nif.ano.cat", "ano.cat" or "ano". A null nif
 * reads the household sums and a null cat the year total. A missing key reads 0.
 */
public class BeneficioLocalDB {

	private static final String PREFS = "beneficiolocaldb";

	/**
	 * Replaces every stored sum with the ones in the map.
	 */
	public static void saveBeneficioMap(Context context, HashMap<String, Double> beneficios) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.clear();
		for (String key : beneficios.keySet()) {
			editor.putFloat(key, beneficios.get(key).floatValue());
		}
		editor.commit();
	}

	public static float getBeneficio(String nif, int ano, String cat, Context context) {
		return getBeneficio(nif, String.valueOf(ano), cat, context);
	}

	public static float getBeneficio(String nif, String ano, String cat, Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("beneficio." + getCodigo(nif, ano, cat), 0);
	}

	public static float getValor(String nif, String ano, String cat, Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("valor." + getCodigo(nif, ano, cat), 0);
	}

	/**
	 * Caps of FacturasDB.getBeneficioCategoria: up to 2014 the whole total is capped at 250; from
	 * 2015 C01 to C04 and the general expenses at 250 per nif, C05 1000, C06 800, C07 502 and
	 * C08 403.75. Other categories have no cap there and give 0.
	 */
	public static float getMaxBeneficioPorNif(int ano, String cat) {
		if (ano < 2015 || isCapPorNif(cat)) {
			return 250;
		} else if ("C05".equals(cat)) {
			return 1000;
		} else if ("C06".equals(cat)) {
			return 800;
		} else if ("C07".equals(cat)) {
			return 502;
		} else if ("C08".equals(cat)) {
			return 403.75f;
		}
		return 0;
	}

	/**
	 * The per nif caps add up over the household; the C05 to C08 caps and the total cap up to
	 * 2014 are already for the whole household.
	 */
	public static float getMaxBeneficioPorAgregado(int ano, String cat, int nContas) {
		if (ano > 2014 && isCapPorNif(cat)) {
			return 250 * nContas;
		}
		return getMaxBeneficioPorNif(ano, cat);
	}

	private static boolean isCapPorNif(String cat) {
		// C99 is the code calculateValues gives the general expenses of C77
		return "C01".equals(cat) || "C02".equals(cat) || "C03".equals(cat) || "C04".equals(cat)
				|| "C77".equals(cat) || "C99".equals(cat);
	}

	private static String getCodigo(String nif, String ano, String cat) {
		String codigo = ano;
		if (nif != null) {
			codigo = nif + "." + codigo;
		}
		if (cat != null) {
			codigo = codigo + "." + cat;
		}
		return codigo;
	}
}
