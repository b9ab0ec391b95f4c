/*
 * Holds one draw's data as plain mutable fields with getters and setters. Nothing is checked:
 * every String starts null and every number or flag starts 0 or false until a setter fills it. The
 * only derived value is getDataRealizacaoMillis, which parses the stored date text on each call
 * rather than caching it, so it always follows the latest setDataRealizacao.
 */
package com.veltevex.efatura.dao;

import com.veltevex.efatura.utils.Utilities;

import java.text.ParseException;

/**
 * A "Fatura da Sorte" draw. dataRealizacao is "yyyy-MM-dd".
 */
public class Concurso {

    private int numConcurso = 0;
    /**
     * Kept as text, so a malformed date is accepted here and only shows up later, as 0 from
     * getDataRealizacaoMillis.
     */
    private String dataRealizacao = null;
    private String tipoConcurso = null;
    private String tipoConcursoDesc = null;
    private String minhaGamaCupoes = null;
    /**
     * A String keeps the coupon number exactly as it was set, leading zeros included.
     */
    private String numCupaoVencedor = null;
    private String concelho = null;
    private String premio = null;
    private boolean vencedor = false;
    private boolean criacaoCupoesConcluida = false;
    /**
     * This count and totalCupoesConcurso are set independently; the class derives nothing from
     * either of them.
     */
    private long totalMeusCupoesConcurso = 0;
    private long totalCupoesConcurso = 0;

    public int getNumConcurso() {
        return numConcurso;
    }

    public void setNumConcurso(int numConcurso) {
        this.numConcurso = numConcurso;
    }

    public String getDataRealizacao() {
        return dataRealizacao;
    }

    public void setDataRealizacao(String dataRealizacao) {
        this.dataRealizacao = dataRealizacao;
    }

    /**
     * dataRealizacao as local midnight in milliseconds (Utilities.parseDate); 0 when it is null or
     * not a date.
     */
    public long getDataRealizacaoMillis() {
        if (dataRealizacao == null) {
            return 0;
        }
        try {
            return Utilities.parseDate(dataRealizacao).getTime();
        } catch (ParseException e) {
            // 0 is also the millisecond value of 1970-01-01 UTC, so a caller that sorts or
            // compares by this value treats an unparsable date as the earliest possible one.
            return 0;
        }
    }

    public String getTipoConcurso() {
        return tipoConcurso;
    }

    public void setTipoConcurso(String tipoConcurso) {
        this.tipoConcurso = tipoConcurso;
    }

    public String getTipoConcursoDesc() {
        return tipoConcursoDesc;
    }

    public void setTipoConcursoDesc(String tipoConcursoDesc) {
        this.tipoConcursoDesc = tipoConcursoDesc;
    }

    public String getMinhaGamaCupoes() {
        return minhaGamaCupoes;
    }

    public void setMinhaGamaCupoes(String minhaGamaCupoes) {
        this.minhaGamaCupoes = minhaGamaCupoes;
    }

    public String getNumCupaoVencedor() {
        return numCupaoVencedor;
    }

    public void setNumCupaoVencedor(String numCupaoVencedor) {
        this.numCupaoVencedor = numCupaoVencedor;
    }

    public String getConcelho() {
        return concelho;
    }

    public void setConcelho(String concelho) {
        this.concelho = concelho;
    }

    public String getPremio() {
        return premio;
    }

    public void setPremio(String premio) {
        this.premio = premio;
    }

    public boolean isVencedor() {
        return vencedor;
    }

    public void setVencedor(boolean vencedor) {
        this.vencedor = vencedor;
    }

    public boolean isCriacaoCupoesConcluida() {
        return criacaoCupoesConcluida;
    }

    public void setCriacaoCupoesConcluida(boolean criacaoCupoesConcluida) {
        this.criacaoCupoesConcluida = criacaoCupoesConcluida;
    }

    public long getTotalMeusCupoesConcurso() {
        return totalMeusCupoesConcurso;
    }

    public void setTotalMeusCupoesConcurso(long totalMeusCupoesConcurso) {
        this.totalMeusCupoesConcurso = totalMeusCupoesConcurso;
    }

    public long getTotalCupoesConcurso() {
        return totalCupoesConcurso;
    }

    public void setTotalCupoesConcurso(long totalCupoesConcurso) {
        this.totalCupoesConcurso = totalCupoesConcurso;
    }
}
