/*
 * Accumulates invoice figures for one category: summed totals, summed IVA and an invoice count.
 * These are built up through the add methods or set directly. getBeneficioSemLimites turns them
 * into a benefit figure chosen by the category code.
 */
package com.veltevex.efatura.db;

import com.veltevex.efatura.utils.Utilities;

public class TotaisFactura {

    private String categoria;
    private double totalFacturasCategoria;
    private double ivaFacturasCategoria;
    private int numeroFacturas;


    /**
     * Leaves categoria null, so getBeneficioSemLimites returns 0 for this object.
     */
    public TotaisFactura() {
        totalFacturasCategoria = 0;
        ivaFacturasCategoria = 0;
        numeroFacturas = 0;

    }

    public TotaisFactura(String cat) {
        categoria = cat;
        totalFacturasCategoria = 0;
        ivaFacturasCategoria = 0;
        numeroFacturas = 0;

    }

    public TotaisFactura(String cat, double total, double iva, int num) {
        categoria = cat;
        totalFacturasCategoria = total;
        numeroFacturas = num;
        ivaFacturasCategoria = iva;
    }

    public String getCategoria() {
        return categoria;
    }

    public double getTotalFacturasCategoria() {
        return totalFacturasCategoria;
    }

    public void setTotalFacturasCategoria(double totalFacturasCategoria) {
        this.totalFacturasCategoria = totalFacturasCategoria;
    }

    /**
     * Adds to the running sum instead of replacing it; the IVA and count add methods work the same
     * way.
     */
    public void addTotalFacturasCategoria(double totalFacturasCategoria) {
        this.totalFacturasCategoria += totalFacturasCategoria;
    }

    public int getNumeroFacturas() {
        return numeroFacturas;
    }

    public void setNumeroFacturas(int numeroFacturas) {
        this.numeroFacturas = numeroFacturas;
    }

    public void addNumeroFacturas(int numeroFacturas) {
        this.numeroFacturas += numeroFacturas;
    }

    public double getIvaFacturasCategoria() {
        return ivaFacturasCategoria;
    }

    public void setIvaFacturasCategoria(double ivaFacturasCategoria) {
        this.ivaFacturasCategoria = ivaFacturasCategoria;
    }

    public void addIvaFacturasCategoria(double ivaFacturasCategoria) {
        this.ivaFacturasCategoria += ivaFacturasCategoria;
    }

    /**
     * Picks a rate by category. C01–C04 take 15% of the IVA sum; C05 and C07 take 15% of the
     * total; C06 takes 30%; C08 takes the whole total; C77 takes 35%. Each value is first divided
     * by 100, and the result is passed to Utilities.round with 2. Any other or null category gives
     * 0, and no cap is applied. Example: C06 with a total of 5000 gives 50.0 × 0.3 = 15.0 before
     * rounding.
     */
    public float getBeneficioSemLimites() {
        if ("C03".equals(categoria) || "C04".equals(categoria) || "C01".equals(categoria) || "C02".equals(categoria))
            return (float) Utilities.round((this.getIvaFacturasCategoria() / 100.0) * 0.15f, 2);
        else if ("C05".equals(categoria))
            return (float) Utilities.round((this.getTotalFacturasCategoria() / 100.0) * 0.15f, 2);
        else if ("C06".equals(categoria))
            return (float) Utilities.round((this.getTotalFacturasCategoria() / 100.0) * 0.3f, 2);
        else if ("C07".equals(categoria))
            return (float) Utilities.round((this.getTotalFacturasCategoria() / 100.0) * 0.15f, 2);
        else if ("C08".equals(categoria))
            return (float) Utilities.round((this.getTotalFacturasCategoria() / 100.0), 2);
        else if ("C77".equals(categoria))
            return (float) Utilities.round((this.getTotalFacturasCategoria() / 100.0) * 0.35f, 2);
        else
            return 0;
    }
}
