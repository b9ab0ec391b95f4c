package com.veltevex.efatura.utils;

/**
 * A row of table caes: a merchant's NIF and its CAE (activity code).
 */
public class Cae {

    private String nif = null;
    private String cae = null;

    public Cae() {
    }

    public Cae(String nif, String cae) {
        this.nif = nif;
        this.cae = cae;
    }

    public String getNif() {
        return nif;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public String getCae() {
        return cae;
    }

    public void setCae(String cae) {
        this.cae = cae;
    }
}
