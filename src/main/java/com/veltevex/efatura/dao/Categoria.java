package com.veltevex.efatura.dao;

import java.util.List;
import java.util.Locale;

/**
 * A spending category of merchants (e.g. "supe", "heal"), matched by CAE prefix. valor is the
 * sum of its invoices in cents and numFacturas their count, both built up by incrementValor.
 */
public class Categoria {

    private String id = null;
    private List<String> caeList = null;
    private String iconUrl = null;
    private int color = 0;
    private String nameEn = null;
    private String namePt = null;
    private double valor = 0.0;
    private int numFacturas = 0;

    public Categoria(String id, List<String> caes, String iconUrl, int color, String nameEn, String namePt) {
        this.id = id;
        this.caeList = caes;
        this.iconUrl = iconUrl;
        this.color = color;
        this.nameEn = nameEn;
        this.namePt = namePt;
    }

    public String getId() {
        return id;
    }

    /**
     * The Portuguese name when the device language is "pt", otherwise the English one.
     */
    public String getName() {
        if ("pt".equals(Locale.getDefault().getLanguage())) {
            return namePt;
        }
        return nameEn;
    }

    public List<String> getCaeList() {
        return caeList;
    }

    public void addcae(String cae) {
        caeList.add(cae);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getColor() {
        return color;
    }

    public int getNumFacturas() {
        return numFacturas;
    }

    public double getValor() {
        return valor;
    }

    /**
     * Counts one invoice of valor cents, as FacturasDB.getEmitentesWithValor does per merchant: a
     * credit note ("NC") subtracts its value; any other document adds it unless its
     * estadoBeneficio is "O" or "A". Every invoice is counted.
     */
    public void incrementValor(float valor, String tipoDocumento, String estadoBeneficio) {
        if ("NC".equals(tipoDocumento)) {
            this.valor = this.valor - valor;
        } else if (!"O".equals(estadoBeneficio) && !"A".equals(estadoBeneficio)) {
            this.valor = this.valor + valor;
        }
        numFacturas++;
    }

    /**
     * The benefit code (C01...C99) this category stands for. No category carries one (nothing maps
     * a category id to a code), so this is null and callers keep their own guess.
     */
    public String getCategoriaBeneficio() {
        return null;
    }
}
