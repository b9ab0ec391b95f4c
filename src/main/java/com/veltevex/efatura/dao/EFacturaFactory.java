package com.veltevex.efatura.dao;

import android.content.Context;

import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Gives the EFacturaDAO of one account. One EFacturaDAOOKHTTP, with its own HTTP session, is kept
 * per NIF and built with the password stored for that NIF.
 */
public class EFacturaFactory implements EFacturaDAO {

	private static HashMap<String, EFacturaFactory> instances = new HashMap<String, EFacturaFactory>();
	private String nif = null;
	private String password = null;
	private EFacturaDAOOKHTTP dao = null;

	private EFacturaFactory(String nif, String password) {
		this.nif = nif;
		this.password = password;
		dao = new EFacturaDAOOKHTTP(nif, password);
	}

	/**
	 * A null nif gives the principal account (the first one when none is principal). A nif that
	 * is not stored gives an instance without password, which login(nif, password) sets.
	 */
	public static synchronized EFacturaFactory getInstance(Context context, String nif) {
		if (nif != null && instances.containsKey(nif)) {
			return instances.get(nif);
		}
		FacturasDB db = FacturasDB.getInstance(context);
		Contribuinte conta = null;
		if (nif == null) {
			List<Contribuinte> contas = db.getContas(false);
			if (contas.size() > 0) {
				conta = contas.get(0);
			}
		} else {
			conta = db.getContribuinteByNif(nif);
			if (conta == null) {
				// the buyer's NIF of an invoice has no "/n" suffix of the stored account
				conta = db.getContaStartsWith(nif);
			}
		}
		String key = conta != null ? conta.getNif() : nif;
		EFacturaFactory instance = instances.get(key);
		if (instance == null) {
			Log.d(EFacturaFactory.class.getName(), "New session for " + key + " stored account:" + (conta != null));
			instance = new EFacturaFactory(key, conta != null ? conta.getPass() : null);
			instances.put(key, instance);
		}
		return instance;
	}

	/**
	 * A new DAO, not cached, to check the credentials of an account before it is stored.
	 */
	public static EFacturaDAO getInstanceForLoginCheck(String nif, String pass) {
		return new EFacturaDAOOKHTTP(nif, pass);
	}

	/**
	 * Set by the login screen. EFacturaDAOOKHTTP, the real portal, is the only implementation, so
	 * every instance uses it whatever the type.
	 */
	public static void setType(boolean real) {
		Log.d(EFacturaFactory.class.getName(), "setType real:" + real);
	}

	public static synchronized void cleanCachedSessions() {
		Log.d(EFacturaFactory.class.getName(), "cleanCachedSessions " + instances.size());
		instances.clear();
	}

	/**
	 * getDespesas and getLinhasFactura of the DAO do not log in, so a session is made here first
	 * when the portal does not accept the current one.
	 */
	private void checkSession() {
		if (!dao.isLoggedIn().isSuccess()) {
			dao.login(nif, password);
		}
	}

	@Override
	public Resposta login(String nif, String password) {
		// the DAO logs in again with these on later requests
		this.nif = nif;
		this.password = password;
		dao.setNif(nif);
		dao.setPassword(password);
		return dao.login(nif, password);
	}

	@Override
	public RespostaFaturas getFacturas(String nifEmitente, String tipoNegocio,
			String filtroDocumento, String dataInicio, String dataFim) throws IOException, JSONException, NotLoggedInException {
		return dao.getFacturas(nifEmitente, tipoNegocio, filtroDocumento, dataInicio, dataFim);
	}

	@Override
	public RespostaFaturas getFacturas(String nifEmitente, String tipoNegocio,
			String filtroDocumento, String dataInicio, String dataFim, int numPgina) throws IOException, JSONException, NotLoggedInException {
		return dao.getFacturas(nifEmitente, tipoNegocio, filtroDocumento, dataInicio, dataFim, numPgina);
	}

	@Override
	public Resposta corrigirFaturaFarmacia(String idDocumento, float valor) {
		return dao.corrigirFaturaFarmacia(idDocumento, valor);
	}

	@Override
	public Resposta adicionarFactura(Factura factura) throws UnsupportedEncodingException, IOException, JSONException {
		return dao.adicionarFactura(factura);
	}

	@Override
	public Resposta apagarFactura(Factura factura) throws UnsupportedEncodingException, IOException, JSONException {
		return dao.apagarFactura(factura);
	}

	@Override
	public Resposta getLinhasFactura(String idDocumento) throws IOException {
		checkSession();
		return dao.getLinhasFactura(idDocumento);
	}

	@Override
	public Resposta resolverPendencia(String idDocumento, String ambito, int ambitoAquisicaoProfissional) throws IOException {
		return dao.resolverPendencia(idDocumento, ambito, ambitoAquisicaoProfissional);
	}

	@Override
	public Factura getFactura(String idDocumento, String dataInicio, String contribuinte) throws IOException {
		return dao.getFactura(idDocumento, dataInicio, contribuinte);
	}

	@Override
	public HashMap<Integer, HashMap<String, Float>> getDespesas() {
		checkSession();
		return dao.getDespesas();
	}

	@Override
	public List<String> getFacturasSaude(int minAnoFactura) throws IOException {
		return dao.getFacturasSaude(minAnoFactura);
	}
}
