package com.veltevex.efatura.dao;

import com.veltevex.efatura.utils.Utilities;

/**
 * A stored taxpayer account. The NIF may carry a "/n" suffix (e.g. "123456789/1"), which
 * getCleanNif drops.
 */
public class Contribuinte {

    private String nif = null;
    private String nome = null;
    private String pass = null;
    private int color = 0;
    private long lastUpdate = 0;
    private int numFaturas = 0;
    /**
     * A new account is enabled: login and "add account" store it without calling setEnabled.
     */
    private boolean enabled = true;
    private boolean principal = false;

    public String getNif() {
        return nif;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    /**
     * The NIF without its "/" suffix, as Utilities.getNumeroDeContribuinteSemBarra gives it.
     */
    public String getCleanNif() {
        return Utilities.getNumeroDeContribuinteSemBarra(nif);
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getNumFaturas() {
        return numFaturas;
    }

    public void setNumFaturas(int numFaturas) {
        this.numFaturas = numFaturas;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPrincipal() {
        return principal;
    }

    public void setPrincipal(boolean principal) {
        this.principal = principal;
    }
}
