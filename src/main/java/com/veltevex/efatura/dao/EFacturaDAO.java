/*
 * Declares the operations on one taxpayer's invoices at the portal: logging in, searching invoices
 * by issuer, business type, document filter and date range (optionally by page), changing or
 * removing single invoices, and reading invoice lines and expense totals. EFacturaFactory
 * implements it by passing each call to a per-NIF EFacturaDAOOKHTTP, logging in first for
 * getDespesas and getLinhasFactura only. Both search methods can throw NotLoggedInException, so
 * their callers must handle a session the portal no longer accepts.
 */
package com.veltevex.efatura.dao;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Access to the invoices of one taxpayer on the EFatura website.
 * @see EFacturaDAOOKHTTP
 */
public interface EFacturaDAO {

	public Resposta login(String nif, String password);

	public RespostaFaturas getFacturas(String nifEmitente, String tipoNegocio,
			String filtroDocumento, String dataInicio, String dataFim) throws IOException, JSONException, NotLoggedInException;

	public RespostaFaturas getFacturas(String nifEmitente, String tipoNegocio,
			String filtroDocumento, String dataInicio, String dataFim, int numPgina) throws IOException, JSONException, NotLoggedInException;

	public Resposta corrigirFaturaFarmacia(String idDocumento, float valor);

	public Resposta adicionarFactura(Factura factura) throws UnsupportedEncodingException, IOException, JSONException;

	public Resposta apagarFactura(Factura factura) throws UnsupportedEncodingException, IOException, JSONException;

	public Resposta getLinhasFactura(String idDocumento) throws IOException;

	public Resposta resolverPendencia(String idDocumento, String ambito, int ambitoAquisicaoProfissional) throws IOException;

	public Factura getFactura(String idDocumento, String dataInicio, String contribuinte) throws IOException;

	public HashMap<Integer, HashMap<String, Float>> getDespesas();

	public List<String> getFacturasSaude(int minAnoFactura) throws IOException;
}
