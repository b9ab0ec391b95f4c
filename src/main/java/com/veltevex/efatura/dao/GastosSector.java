/*
 * Accumulates spending for one sector: a display name, a summed value, an invoice count, a CAE
 * code and activity, plus the ids of the invoices counted. Callers create it with the constructor
 * and then append invoice ids through addIdFatura. getIdList returns the live list, so changes
 * made through it show up here.
 */
package com.veltevex.efatura.dao;

import java.util.ArrayList;
import java.util.List;

public class GastosSector {

    private String nome;
    private double valor;
    private int numFacturas;
    private String cae;
    private String actividade;
    private boolean invertedList = false;
    private List<String> idlist;

    public String getNif() {
        return nif;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    private String nif;
    private List<String> caeList;

    /**
     * Both lists start as new empty ArrayLists, so addIdFatura can append straight away; ids are
     * added afterwards rather than through the constructor.
     */
    public GastosSector(String nome, double valor, int numFacturas, String cae, List<String> idlist) {
        super();
        this.nome = nome;
        this.valor = valor;
        this.numFacturas = numFacturas;
        this.cae = cae;
        this.idlist = new ArrayList<String>();
        this.caeList = new ArrayList<String>();
    }

    public String getNome() {
        return nome;
    }

    public void addIdFatura(String id) {
        this.idlist.add(id);
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public String getCae() {
        return cae;
    }

    public void setCae(String cae) {
        this.cae = cae;
    }

    public int getNumFacturas() {
        return numFacturas;
    }

    public void setNumFacturas(int numFacturas) {
        this.numFacturas = numFacturas;
    }

    public String getActividade() {
        return actividade;
    }

    public void setActividade(String actividade) {
        this.actividade = actividade;
    }

    public List<String> getIdList() {
        return idlist;
    }

    /**
     * Keeps the caller's list reference rather than copying it.
     */
    public void setCaeList(List<String> caeList) {
        this.caeList = caeList;
    }

    public void setInvertedList(boolean invertedList) {
        this.invertedList = invertedList;
    }

}
