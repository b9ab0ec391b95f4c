/*
 * Holds one invoice line's total, VAT rate, taxable base and VAT amount as doubles. They are
 * filled either by deriving the base and VAT from the total and rate, or by taking all four values
 * as given. getLinhaJson writes them out in the server's integer units: amounts as cents and the
 * rate as the fraction times 10000. setValoresFromServerLinha reverses that scaling on input.
 */
package com.veltevex.efatura.dao;

import com.veltevex.efatura.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class LinhaFactura {

    private double valorTotal = 0;
    private Double valorIva = 0d;
    private double valorBaseTributavel = 0;
    private double taxaIva = 0;
    private String motivoIsencao = "";

    public double getValorTotal() {
        return valorTotal;
    }

    public double getValorIva() {
        return valorIva;
    }


    /**
     * Takes the rate as a fraction and derives the base as total / (1 + rate), rounded to cents,
     * then the VAT as total minus that base, also rounded to cents. For example, total "10" and
     * rate "0.23" give a base of 8.13 and VAT of 1.87, so the two parts always add back to the
     * rounded total. Text that is not a number throws NumberFormatException.
     */
    public void setValoresLinha(String valor_total, String taxa_iva) {

        Log.d("MenuInicial", "setValoresLinha valorTotal:" + valor_total + " valorTotal:" + taxa_iva);
        double vt = Double.parseDouble(valor_total);

        double ta = Double.parseDouble(taxa_iva);
        Log.d("MenuInicial", "setValoresLinha vt:" + vt + " ta:" + ta);
        valorTotal = vt;
        taxaIva = ta;


        valorBaseTributavel = (Math.round((vt / (ta + 1)) * 100)) / 100d;
        Log.d("MenuInicial", " valorBaseTributavel 2c:" + valorBaseTributavel);

        valorIva = (Math.round(((valorTotal - valorBaseTributavel) * 100))) / 100d;
        Log.d("MenuInicial", "valorIva valorIva:" + valorTotal + " valorBaseTributavel:" + valorBaseTributavel + " valorIva:" + valorIva);
    }


    /**
     * Stores all four values as parsed, with no check that base plus VAT equals the total.
     */
    public void setValoresLinha(String valor_total, String taxa_iva, String valor_base_tributavel, String valor_iva) {

        double vt = Double.parseDouble(valor_total);
        double ta = Double.parseDouble(taxa_iva);
        double bt = Double.parseDouble(valor_base_tributavel);


        valorTotal = vt;
        taxaIva = ta;

        valorBaseTributavel = bt;


        valorIva = Double.parseDouble(valor_iva);


    }

    /**
     * Divides the server's total by 100 and its rate by 10000, so "1000" and "2300" become 10.0
     * and 0.23, then derives base and VAT as the two-argument overload does.
     */
    public void setValoresFromServerLinha(String valor_total, String taxa_iva) {

        Log.d("MenuInicial", "setValoresFromServerLinha valorTotal:" + valor_total + " valorTotal:" + taxa_iva);

        Log.d("MenuInicial", "valor total:" + Double.parseDouble(valor_total) / 100d);
        double valor_total_d = Double.parseDouble(valor_total) / 100d;
        double taxa_iva_d = Double.parseDouble(taxa_iva) / 10000d;
        Log.d("MenuInicial", "iva:" + String.valueOf(taxa_iva_d));
        Log.d("MenuInicial", "vt:" + String.valueOf(valor_total_d));
        setValoresLinha(String.valueOf(valor_total_d), String.valueOf(taxa_iva_d));

    }

    /**
     * motivoIsencao is written as its initial empty string, because no method of this class
     * assigns it.
     */
    public String getLinhaJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("valorTotal", getValorServer(valorTotal));
        jsonObject.put("taxaIva", Long.valueOf(getTaxaIva(taxaIva)));
        jsonObject.put("valorIva", getValorServer(valorIva));
        jsonObject.put("motivoIsencao", motivoIsencao);
        jsonObject.put("valorBaseTributavel", getValorServer(valorBaseTributavel));
        return jsonObject.toString();
    }


    /**
     * Truncates the value to two decimals through its text form, then returns whole cents as text.
     * For example, 12.345 becomes "12.34", then 1234.0, then "1234". Math.round absorbs float
     * error such as 12.34 * 100 being just under 1234.
     */
    public String getValorServer(double val) {
        Log.d("MenuInicial", "getValorServer start:" + val);
        String valueStr = String.valueOf(val);

        if (valueStr.contains(".") && valueStr.indexOf(".") + 2 < valueStr.length()) {
            valueStr = valueStr.substring(0, valueStr.indexOf(".") + 3);
        }
        Log.d("MenuInicial", "getValorServer valueStr:" + valueStr);
        double cents = Math.round((Double.valueOf(valueStr) * 100));
        Log.d("MenuInicial", "getValorServer mat:" + cents);
        valueStr = String.format(Locale.US, "%.1f", cents);
        Log.d("MenuInicial", "getValorServer valueStr:" + valueStr);
        Log.d("MenuInicial", "11tgetValorServer:" + valueStr.substring(0, valueStr.indexOf(".")));
        return valueStr.substring(0, valueStr.indexOf("."));
    }


    /**
     * Maps each listed rate to the rate times 10000 as text, for example 0.23 to "2300". Only
     * exact double matches count; any other rate gives "0".
     */
    public String getTaxaIva(double taxa) {

        if (taxa == 0.23d) {
            return "2300";
        }
        if (taxa == 0.22d) {
            return "2200";
        }
        if (taxa == 0.18d) {
            return "1800";
        }
        if (taxa == 0.16d) {
            return "1600";
        }
        if (taxa == 0.13d) {
            return "1300";
        }
        if (taxa == 0.12d) {
            return "1200";
        }
        if (taxa == 0.09d) {
            return "900";
        }
        if (taxa == 0.06d) {
            return "600";
        }
        if (taxa == 0.05d) {
            return "500";
        }
        if (taxa == 0.04d) {
            return "400";
        }
        return "0";
    }
}
