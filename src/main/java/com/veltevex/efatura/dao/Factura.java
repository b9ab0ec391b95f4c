/*
 * Holds one invoice as mapped from server data: issuer and buyer identities, document type, issue
 * date, amounts kept in cents, benefit states and a list of LinhaFactura lines.
 * setDataEmissaoDocumento stores both the raw date string and a parsed Date. getAno, getDateLong
 * and isInvalida read only the parsed Date, so until that setter succeeds they fall back to the
 * current time or return false. The two benefit methods combine estadoBeneficio, tipoDocumento,
 * actividadeProf and actividadeEmitente to turn the cent totals into euro amounts. Lines can be
 * appended one by one, replaced as a list, parsed from a server array or written back out as JSON
 * text.
 */
package com.veltevex.efatura.dao;

import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Factura {

    /**
     * Values for the receipt status that getReceitaStatus returns; NAODEFENEDIDO is what
     * temreceita holds until setReceitaStatus is called. These are public static but not final, so
     * any code can reassign them.
     */
    public static int NAOTEMRECEITA = 0;
    public static int NAODEFENEDIDO = -1;
    public static int TEMRECEITA = 1;

    /**
     * Activity codes in a fixed order; getBeneficioCalculado picks its rate from the same codes.
     * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException
     * while set still works.
     */
    public static final List<String> CATEGORIAS = Arrays.asList("C03", "C04", "C01", "C02", "C05", "C06", "C07", "C08",
            "C77", "C99", "C10");

    /**
     * The first four entries of CATEGORIAS; in getBeneficioCalculado these codes always take 15%
     * of valorTotalIva, whatever the year.
     */
    public static final List<String> CATEGORIAS_ANTIGAS = Arrays.asList("C03", "C04", "C01", "C02");
    private String nifEmitente = null;
    private String tipoDocumento = null;
    private String numeroDocumento = null;
    private Date dataEmissao = null;
    private String hashDocumento = null;

    private String idDocumento = null;
    private String origemRegisto = null;
    private String origemRegistoDesc = null;
    private String nomeEmitente = null;
    private String nifAdquirente = null;
    private String nomeAdquirente = null;
    private String tipoDocumentoDesc = null;
    private String dataEmissaoDocumento = null;
    /**
     * Both totals are in cents: getValorTotalEmEuros divides by 100, so 1999.0 reads as 19.99.
     */
    private double valorTotal = 0.0;
    private double valorTotalIva = 0.0;
    private String estadoBeneficio = null;
    private String estadoBeneficioDesc = null;
    private String actividadeEmitente = null;
    private String actividadeEmitenteDesc = null;
    /**
     * Stays -1 until setAmbitoAquisicao is called.
     */
    private int ambitoAquisicao = -1;
    private long dataCriacao = 0;
    private long dataActualizacao = 0;
    private String fsqareId = null;
    private boolean updateOnlyCategoria = false;
    private String nomeFinancas = null;
    private String actividadeProf = null;
    /**
     * Only the value 1 makes isDuplicadapossivel return true.
     */
    private int duplicadaStatus = 0;
    private String cae = null;
    private String fixStatus = null;
    /**
     * Stays -1 until setValorReceita is called.
     */
    private float valorReceita = -1;
    private int temreceita = Factura.NAODEFENEDIDO;
    private boolean comunicacaoComerciante = false;
    private boolean comunicacaoConsumidor = false;
    private double valorTotalDespesasGerais = 0.0;
    private double valorTotalSectorBeneficio = 0.0;
    private String estadoBeneficioEmitente = null;
    private String estadoBeneficioEmitenteDesc = null;
    private boolean existeTaxaNormal = false;

    public String getNifEmitente() {
        return nifEmitente;
    }

    public void setNifEmitente(String nifEmitente) {
        this.nifEmitente = nifEmitente;
    }

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoDocumento(String tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
    }

    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    public void setNumeroDocumento(String numeroDocumento) {
        this.numeroDocumento = numeroDocumento;
    }

    /**
     * Maps both a real null and the literal text "null" to an empty string, so this getter never
     * returns null.
     */
    public String getHashDocumento() {
        if (hashDocumento != null && !"null".equals(hashDocumento)) {
            return hashDocumento;
        } else {
            return "";
        }
    }

    public void setHashDocumento(String hashDocumento) {
        this.hashDocumento = hashDocumento;
    }

    /**
     * Keeps the caller's list reference, so addLinhaFactura appends into that same list; a null
     * list makes addLinhaFactura and getLinhasFacturaAsJson throw NullPointerException.
     */
    public void setLinhasFactura(List<LinhaFactura> linhasFactura) {
        this.linhasFactura = linhasFactura;
    }

    public void addLinhaFactura(LinhaFactura linha) {
        linhasFactura.add(linha);
    }

    /**
     * Joins each line's getLinhaJson output with commas inside brackets: two lines a and b give
     * "[a,b]". An empty list returns null rather than "[]", so callers must handle null.
     */
    public String getLinhasFacturaAsJson() throws JSONException {
        if (linhasFactura.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int count = 0;
        for (LinhaFactura linha : linhasFactura) {
            sb.append(linha.getLinhaJson());
            // The comma goes after every element except the one at index size - 1, so there is no
            // trailing comma.
            if (count != linhasFactura.size() - 1) {
                sb.append(",");
            }
            count++;
        }
        sb.append("]");
        return sb.toString();
    }

    public String getIdDocumento() {
        return idDocumento;
    }

    public void setIdDocumento(String idDocumento) {
        this.idDocumento = idDocumento;
    }

    public String getOrigemRegisto() {
        return origemRegisto;
    }

    public void setOrigemRegisto(String origemRegisto) {
        this.origemRegisto = origemRegisto;
    }

    public String getOrigemRegistoDesc() {
        return origemRegistoDesc;
    }

    public void setOrigemRegistoDesc(String origemRegistoDesc) {
        this.origemRegistoDesc = origemRegistoDesc;
    }

    public String getNomeEmitente() {
        return nomeEmitente;
    }

    public void setNomeEmitente(String nomeEmitente) {
        this.nomeEmitente = nomeEmitente;
    }

    public String getNifAdquirente() {
        return nifAdquirente;
    }

    public void setNifAdquirente(String nifAdquirente) {
        this.nifAdquirente = nifAdquirente;
    }

    public String getNomeAdquirente() {
        return nomeAdquirente;
    }

    public void setNomeAdquirente(String nomeAdquirente) {
        this.nomeAdquirente = nomeAdquirente;
    }

    public String getTipoDocumentoDesc() {
        return tipoDocumentoDesc;
    }

    public void setTipoDocumentoDesc(String tipoDocumentoDesc) {
        this.tipoDocumentoDesc = tipoDocumentoDesc;
    }

    public String getDataEmissaoDocumento() {
        return dataEmissaoDocumento;
    }

    /**
     * A ParseException is only printed: dataEmissao then keeps its previous value, which may be
     * null, while the raw string is stored in any case.
     */
    public void setDataEmissaoDocumento(String dataEmissaoDocumento) {
        try {
            dataEmissao = Utilities.parseDate(dataEmissaoDocumento);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.dataEmissaoDocumento = dataEmissaoDocumento;
    }

    /**
     * True only when the parsed date exists, less than the fixed millisecond window has elapsed
     * since it, and the state is D, P or O. A future date makes the difference negative, so it
     * also falls inside the window.
     */
    public boolean isInvalida() {
        if (getDataEmissao() != null) {
            if (System.currentTimeMillis() - getDataEmissao().getTime() < 36816444000l
                    && ("D".equals(estadoBeneficio) || "P".equals(estadoBeneficio) || "O".equals(estadoBeneficio))) {
                return true;
            }

        }

        return false;
    }

    public double getValorTotal() {
        return valorTotal;
    }

    /**
     * Example: valorTotal 1999.0 gives 1999 / 100 = 19.99, passed through Utilities.round with 2.
     */
    public double getValorTotalEmEuros() {
        return Utilities.round(valorTotal / 100d, 2);
    }

    public void setValorTotal(double valorTotal) {
        this.valorTotal = valorTotal;
    }

    public double getValorTotalIva() {
        return valorTotalIva;
    }

    public double getValorTotalIvaEmEuros() {
        return Utilities.round(valorTotalIva / 100d, 2);
    }

    public void setValorTotalIva(double valorTotalIva) {
        this.valorTotalIva = valorTotalIva;
    }

    public String getEstadoBeneficio() {
        return estadoBeneficio;
    }

    public void setEstadoBeneficio(String estadoBeneficio) {
        this.estadoBeneficio = estadoBeneficio;
    }

    public String getEstadoBeneficioDesc() {
        return estadoBeneficioDesc;
    }

    public void setEstadoBeneficioDesc(String estadoBeneficioDesc) {
        this.estadoBeneficioDesc = estadoBeneficioDesc;
    }

    public String getActividadeEmitente() {
        return actividadeEmitente;
    }

    /**
     * The literal text "null" is stored as a real null, so the actividadeEmitente != null check in
     * getBeneficioCalculado treats it as an unknown activity.
     */
    public void setActividadeEmitente(String actividadeEmitente) {
        if ("null".equals(actividadeEmitente)) {
            this.actividadeEmitente = null;
        } else {
            this.actividadeEmitente = actividadeEmitente;
        }

    }

    public String getActividadeEmitenteDesc() {
        return actividadeEmitenteDesc;
    }

    public void setActividadeEmitenteDesc(String actividadeEmitenteDesc) {
        this.actividadeEmitenteDesc = actividadeEmitenteDesc;
    }

    /**
     * Starts as an empty ArrayList, so addLinhaFactura works without a prior setLinhasFactura
     * call.
     */
    private List<LinhaFactura> linhasFactura = new ArrayList<LinhaFactura>();

    public Date getDataEmissao() {
        return dataEmissao;
    }

    /**
     * Replaces the line list with one built from a bare JSON array. Each element must have
     * valorTotal and taxaIva as values readable by getString; a missing key or a malformed body
     * throws JSONException, which is only logged. If parsing fails, the list is left empty. If a
     * single element fails, it keeps the lines added before that element.
     */
    public void setLinhasFacturaFromWrongJsonServer(String jsonLinhas) {
        linhasFactura = new ArrayList<LinhaFactura>();
        Log.d("MenuInicial", "setLinhasFacturaJson:" + jsonLinhas);
        try {
            // the server sends a bare array, so wrap it in an object
            jsonLinhas = "{\"records\":" + jsonLinhas + "}";
            Log.d("MenuInicial", "jsonrecords:" + jsonLinhas);
            JSONObject mJsonResponse = new JSONObject(jsonLinhas);
            JSONArray jsonLinhasArray = mJsonResponse.getJSONArray("records");
            linhasFactura = new ArrayList<LinhaFactura>();
            for (int i = 0; i < jsonLinhasArray.length(); i++) {
                JSONObject jsonLinha = jsonLinhasArray.getJSONObject(i);
                LinhaFactura linhaFactura = new LinhaFactura();
                Log.d("MenuInicial", "jsonvalortotal:" + jsonLinha.getString("valorTotal"));
                Log.d("MenuInicial", "jsonvaltaxaIva:" + jsonLinha.getString("taxaIva"));
                // The raw strings are handed to LinhaFactura unconverted; turning them into
                // numbers happens inside setValoresFromServerLinha.
                linhaFactura.setValoresFromServerLinha(jsonLinha.getString("valorTotal"), jsonLinha.getString("taxaIva"));
                linhasFactura.add(linhaFactura);
            }
        } catch (JSONException e) {
            Log.d("MenuInicial", "EXCETION:" + e.getMessage());

        }
    }

    public long getDataCriacao() {
        return dataCriacao;
    }

    public void setDataCriacao(long dataCriacao) {
        this.dataCriacao = dataCriacao;
    }

    public void setDataActualizacao(long dataActualizacao) {
        this.dataActualizacao = dataActualizacao;
    }

    public int getAmbitoAquisicao() {
        return ambitoAquisicao;
    }

    public void setAmbitoAquisicao(int ambitoAquisicao) {
        this.ambitoAquisicao = ambitoAquisicao;
    }

    public String getFsqareId() {
        return fsqareId;
    }

    public void setFsqareId(String fsqareId) {
        this.fsqareId = fsqareId;
    }

    /**
     * Shared by getAno and getDateLong; each one sets its time before reading from it, so no value
     * carries over from an earlier call.
     */
    Calendar cal = Calendar.getInstance();

    public String getNomeFinancas() {
        return nomeFinancas;
    }

    public void setNomeFinancas(String nomeFinancas) {
        this.nomeFinancas = nomeFinancas;
    }

    /**
     * Turns the literal "null" into null only on read. The benefit methods read the field
     * directly, where "null" matches neither "1" nor "A".
     */
    public String getActividadeProf() {
        if ("null".equals(actividadeProf)) {
            return null;
        } else {
            return actividadeProf;
        }
    }

    public void setActividadeProf(String actividadeProf) {
        this.actividadeProf = actividadeProf;
    }

    /**
     * Plain concatenation with no hashing: NIF "N", date text "D" and valorTotal 1234.0 give
     * "ND1234.0". Null fields appear as the text "null".
     */
    public String getCRC() {
        return nifEmitente + dataEmissaoDocumento + valorTotal;
    }

    public int getDuplicadaStatus() {
        return duplicadaStatus;
    }

    public void setDuplicadaStatus(int duplicadaStatus) {
        this.duplicadaStatus = duplicadaStatus;
    }

    public boolean isDuplicadapossivel() {
        if (duplicadaStatus == 1) {
            return true;
        }
        return false;
    }

    public String getCae() {
        return cae;
    }

    /**
     * Falls back to the current year when no date was parsed, so an undated invoice passes the
     * year > 2014 checks in the benefit methods whenever the current year does.
     */
    public int getAno() {
        if (dataEmissao != null) {
            cal.setTime(dataEmissao);
        } else {
            cal.setTimeInMillis(System.currentTimeMillis());
        }
        return cal.get(Calendar.YEAR);
    }

    /**
     * Returns the issue date's epoch milliseconds, or the current time when dataEmissao is null.
     */
    public long getDateLong() {
        if (dataEmissao != null) {
            cal.setTime(dataEmissao);
        } else {
            cal.setTimeInMillis(System.currentTimeMillis());
        }
        return cal.getTimeInMillis();
    }

    public void setCae(String cae) {
        this.cae = cae;
    }

    public boolean isComunicacaoComerciante() {
        return comunicacaoComerciante;
    }

    public void setComunicacaoComerciante(boolean comunicacaoComerciante) {
        this.comunicacaoComerciante = comunicacaoComerciante;
    }

    public boolean isComunicacaoConsumidor() {
        return comunicacaoConsumidor;
    }

    public void setComunicacaoConsumidor(boolean comunicacaoConsumidor) {
        this.comunicacaoConsumidor = comunicacaoConsumidor;
    }

    public String getFixStatus() {
        return fixStatus;
    }

    public void setFixStatus(String fixStatus) {
        this.fixStatus = fixStatus;
    }

    public float getValorReceita() {
        return valorReceita;
    }

    public void setValorReceita(float valorReceita) {
        this.valorReceita = valorReceita;
    }

    public int getReceitaStatus() {
        return temreceita;
    }

    public void setReceitaStatus(int temreceita) {
        this.temreceita = temreceita;
    }

    public double getValorTotalDespesasGerais() {
        return valorTotalDespesasGerais;
    }

    public void setValorTotalDespesasGerais(double valorTotalDespesasGerais) {
        this.valorTotalDespesasGerais = valorTotalDespesasGerais;
    }

    public double getValorTotalSectorBeneficio() {
        return valorTotalSectorBeneficio;
    }

    public void setValorTotalSectorBeneficio(double valorTotalSectorBeneficio) {
        this.valorTotalSectorBeneficio = valorTotalSectorBeneficio;
    }

    public String getEstadoBeneficioEmitente() {
        return estadoBeneficioEmitente;
    }

    public void setEstadoBeneficioEmitente(String estadoBeneficioEmitente) {
        this.estadoBeneficioEmitente = estadoBeneficioEmitente;
    }

    public String getEstadoBeneficioEmitenteDesc() {
        return estadoBeneficioEmitenteDesc;
    }

    public void setEstadoBeneficioEmitenteDesc(String estadoBeneficioEmitenteDesc) {
        this.estadoBeneficioEmitenteDesc = estadoBeneficioEmitenteDesc;
    }

    public boolean isExisteTaxaNormal() {
        return existeTaxaNormal;
    }

    public void setExisteTaxaNormal(boolean existeTaxaNormal) {
        this.existeTaxaNormal = existeTaxaNormal;
    }

    /**
     * Benefit in euros, computed from cent amounts. It is only non-zero when the state is R or B,
     * the document type is in the list, actividadeProf is "1" or "A" and the issuer activity is
     * known. Otherwise it is 0.
     */
    public double getBeneficioCalculado() {

        Log.i("cathelp", "actividadeEmitente:" + actividadeEmitente + " estadoBeneficio:" + estadoBeneficio
                + " tipoDocumento:" + tipoDocumento + " actividadeProf:" + actividadeProf + " ano:" + getAno());

        // Any state other than R or B, a document type outside the six listed, an actividadeProf
        // other than "1" or "A", or a null activity skips the calculation and returns 0.
        if (("R".equals(estadoBeneficio) || "B".equals(estadoBeneficio))
                && ("FT".equals(tipoDocumento) || "FR".equals(tipoDocumento) || "VD".equals(tipoDocumento)
                || "RV".equals(tipoDocumento) || "FS".equals(tipoDocumento) || "NC".equals(tipoDocumento))
                && ("1".equals(actividadeProf) || "A".equals(actividadeProf)) && actividadeEmitente != null) {
            double newIvaBenefit = 0;
            Log.i("cathelp", "actividadeEmitente:" + "starting");

            // credit notes subtract from the benefit
            int mult = 1;
            if ("NC".equals(tipoDocumento)) {
                mult = -1;
            }
            // Rates for years after 2014 use cent amounts. Example for C05: valorTotal 10000 and
            // valorTotalDespesasGerais 2000 give (10000 - 2000) * 0.15 = 1200 cents. C10 takes the
            // whole valorTotalIva. An activity matched by no branch leaves the benefit at 0.
            if (getAno() > 2014) {

                if (actividadeEmitente.equals("C05") == true) {
                    newIvaBenefit = (valorTotal - valorTotalDespesasGerais) * 0.15;
                } else if (actividadeEmitente.equals("C77") || actividadeEmitente.equals("C99")) {
                    newIvaBenefit = (valorTotal) * 0.35;
                } else if (actividadeEmitente.equals("C06") == true) {
                    newIvaBenefit = (valorTotal - valorTotalDespesasGerais) * 0.30;
                } else if (actividadeEmitente.equals("C07") == true) {
                    newIvaBenefit = (valorTotal) * 0.15;
                } else if (actividadeEmitente.equals("C08") == true) {
                    newIvaBenefit = (valorTotal) * 0.30;
                } else if (actividadeEmitente.equals("C10") == true) {
                    newIvaBenefit = valorTotalIva;
                }
            }

            // Checked after the year block and applied in any year. Example: valorTotalIva 2300
            // gives 345 cents, which becomes 3.45 euros.
            if (actividadeEmitente.equals("C03") || actividadeEmitente.equals("C01") || actividadeEmitente.equals("C04")
                    || actividadeEmitente.equals("C02") || actividadeEmitente.equals("C09")) {
                newIvaBenefit = (valorTotalIva) * 0.15;
            }
            if (actividadeEmitente.equals("C10") == true) {
                Log.i("cathelp", "actividadeEmitente:" + actividadeEmitente + " benef:" + newIvaBenefit);
            }

            // Dividing by 100 turns cents into euros, and mult makes a credit note negative: the
            // 345-cent case above returns -3.45 for NC.
            return Utilities.round((newIvaBenefit * mult / 100), 2);
        }
        return 0;
    }

    /**
     * Same state, type and actividadeProf rules as getBeneficioCalculado, but only for years after
     * 2014. Every activity except C06 and C07, an unknown one included, gets 35% of valorTotal.
     */
    public double getBeneficioGeraisCalculado() {

        Log.i("benefger1:", nomeEmitente + " estbenef:" + estadoBeneficio + " act:" + actividadeEmitente + " "
                + valorTotal + " nif:" + getNifEmitente() + " ano:" + getAno() + " tipodoc:" + tipoDocumento
                + " actividadeProf:" + actividadeProf);
        // Same gate as getBeneficioCalculado except that actividadeEmitente is not checked, so a
        // null activity reaches the rate step.
        if (("R".equals(estadoBeneficio) || "B".equals(estadoBeneficio))
                && ("FT".equals(tipoDocumento) || "FR".equals(tipoDocumento) || "VD".equals(tipoDocumento)
                || "RV".equals(tipoDocumento) || "FS".equals(tipoDocumento) || "NC".equals(tipoDocumento))
                && ("1".equals(actividadeProf) || "A".equals(actividadeProf))) {
            double newIvaBenefitGerais = 0;
            int mult = 1;
            if ("NC".equals(tipoDocumento)) {
                mult = -1;
            }
            if (getAno() > 2014) {

                // Example: valorTotal 5000 gives 1750 cents, returned as 17.5 euros, or -17.5 for
                // a credit note.
                if ("C06".equals(actividadeEmitente) == false && "C07".equals(actividadeEmitente) == false) {
                    Log.i("benefger:", "adding line");
                    newIvaBenefitGerais = (valorTotal) * 0.35;
                }

                // A zero or negative valorTotal leaves the value at 0 or below, and the method
                // then returns 0 instead of a rounded amount.
                if (newIvaBenefitGerais > 0) {
                    return Utilities.round((newIvaBenefitGerais * mult / 100), 2);
                }
            }
        }
        return 0;
    }
}
