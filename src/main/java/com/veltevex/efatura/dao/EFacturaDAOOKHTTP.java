/*
 * Signs in to the e-invoice portal and reads, adds, changes, deletes and corrects the user's
 * invoices over HTTP. login runs a three-request form flow, then checks the session with the
 * isLoggedIn JSON probe. Before most requests, isSessionValid checks the shared HTTPConnection's
 * session cookie and the lastCallTime stamp. If either fails, the method logs in again with the
 * stored nif and password. Successful calls move lastCallTime forward. getFacturas splits a date
 * range into one request per month through getJsonFacturas, and parseListaFaturas turns each JSON
 * reply into Factura objects. getDespesas reads the yearly expense totals from the HTML panel.
 */
package com.veltevex.efatura.dao;

import android.util.Pair;
import android.webkit.URLUtil;

import com.veltevex.efatura.service.UpdatefaturasService;
import com.veltevex.efatura.utils.DebugLogMessage;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * DAO to access the EFatura website
 * @see EFacturaDAO
 */
public class EFacturaDAOOKHTTP implements EFacturaDAO {
	/**
	 * Session lifetime in milliseconds, which is 20 seconds. isSessionValid treats the session as
	 * stale once this much time has passed since lastCallTime, even while the session cookie is
	 * still valid.
	 */
	private static int SESSIONTIMEOUT = 20000;
	/**
	 * Holds the cookies that every request sends. login replaces it with a new instance, so later
	 * requests reuse whatever cookies that login gathered.
	 */
	private HTTPConnection httpConnection = null;
	/**
	 * Set to true only when login's forward response reports an authenticated session.
	 */
	private boolean loggedin = false;
	private boolean real = false;
	/**
	 * Time in milliseconds of the last successful call. At 0 no call has succeeded yet, so
	 * isSessionValid fails until a login or a request sets the stamp.
	 */
	private long lastCallTime = 0l;
	/**
	 * Credentials kept for the automatic re-logins that the request methods run when the session
	 * is stale.
	 */
	private String nif = null;
	private String password = null;
	/**
	 * Collects the progress steps of a login for diagnostics. Each login empties it first.
	 */
	public DebugLogMessage debugLogMessage = new DebugLogMessage();
	
	/**
	 * Only stores the credentials and builds a connection. No request is sent until a method needs
	 * a session.
	 */
	public EFacturaDAOOKHTTP(String nif, String password) {
		setNif(nif);
		setPassword(password);
		httpConnection = new HTTPConnection();
	}
	
	private final String REFRESH_TAG = "refresh_tag";
	
	/**
	 * Runs the login in three requests: fetch the login form, post the credentials, then replay
	 * the forward form that the reply carries. Early exits return the post response directly when
	 * few attempts remain, the account is blocked or the password expired, or when the forward
	 * request gets a 5xx code. On every other path, including exceptions, the result comes from
	 * the isLoggedIn probe with the taxpayer name attached.
	 */
	@Override
	public Resposta login(String nif, String password) {
		httpConnection.initClient();
		// Clears the messages of any earlier login so that the list describes only this attempt.
		debugLogMessage.resetList();
		long timeS = System.currentTimeMillis();
		Log.d("LOGINPROCESS", "Login in user:"+nif+" password:"+password.length()+" instance "+this);
		debugLogMessage.addMessage("Login iniciado "+nif.length()+" "+password.length());
		StringBuilder responseBody = new StringBuilder();
		String nomecontribuinte = null;
		Resposta resposta = new Resposta("login");
		// time taken by the first two login requests, -1 while not yet known
		long requestTime = -1L;
		try {
			httpConnection = new HTTPConnection();
			Log.df("LOGINPROCESS", "STARTING OK CLENT");
			// Credentials are URL-encoded before they go into the form pairs. For example, a "+"
			// in the password is sent as "%2B".
			String encnif = URLEncoder.encode(nif,"UTF-8");
			String encpass = URLEncoder.encode(password,"UTF-8");
			debugLogMessage.addMessage("Primeiro passo iniciado ");
			// First request: GET the page that carries the login form together with its preset
			// hidden fields.
			resposta = httpConnection.getStringFromUrl("https://www.acesso.gov.pt/jsp/loginRedirectForm.jsp?path=painelAdquirente.action&partID=EFPF",
					"GET",new Pair<String, String>("Upgrade-Insecure-Requests", "1"));
			debugLogMessage.addMessage("Primeiro passo terminado ");
	        StringBuilder postBody = new StringBuilder();
	        Document doc = Jsoup.parse(resposta.getMessage());
	        // If the page has no element with id loginForm, form is null and the next line throws.
	        // The general catch below then turns that into an "ex:" message.
	        Element form = doc.getElementById("loginForm");
	        Elements inputs = form.getElementsByTag("input");
	        String postUrl = "";
	        List<Pair> values = new ArrayList<Pair>();
	        // Copies every input of the form. username and password get the encoded credentials,
	        // and each other input keeps its preset value so that hidden fields the server expects
	        // go back unchanged.
	        for (Element input: inputs) {
	        	if ("username".equals(input.attr("name"))) {
	        		values.add(new Pair(input.attr("name"), encnif));
	        	} else if ("password".equals(input.attr("name"))) {
	        		values.add(new Pair(input.attr("name"), encpass));
	        	} else {
	        		values.add(new Pair(input.attr("name"), input.attr("value")));
	        	}
	        }
			// Logs each form pair, with the password value masked as ***.
			for(Pair pair : values) {
				Log.d("Cookiessubform", pair.first+"  ->> "+("password".equals(pair.first) ? "***" : pair.second));
			}
				debugLogMessage.addMessage("Segundo passo iniciado ");
				// Second request: POST the credentials. A response that is not successful throws
				// IOException, which the generic catch below handles.
				resposta = httpConnection.getStringFromPost("https://www.acesso.gov.pt/jsp/submissaoFormularioLogin", "loginmainstep1",
							true, values, new Pair<String, String>("Upgrade-Insecure-Requests", "1"));
				Log.d(UpdatefaturasService.class.getName(), "response "+resposta.getMessage());
				if (!resposta.isSuccessful()) {
					throw new IOException("Unexpected code " + resposta);
				}
				postBody.append(resposta.getMessage());
			debugLogMessage.addMessage("Segundo passo terminado ");
			Log.df("LOGINPROCESS", "Done first login request");
			requestTime = System.currentTimeMillis()-timeS;
			Log.df("LOGINPROCESS", "Response code:"+resposta.getLastResponseCode()+" in "+requestTime+" ms");
			// An expired password flags the response, which is returned below as a failed login.
			if (postBody != null && postBody.toString().contains("Senha expirada")) {
				resposta.setExpirida(true);
			}
			debugLogMessage.addMessage("Tentativas restantes "+resposta.getTentativasRestantes());
			Log.df("LOGINPROCESS","Tentativas antes: "+resposta.getTentativasRestantes()+" "+postBody.toString());
			// Reads the number of remaining attempts out of the reply body, which the check below
			// uses.
			resposta.setTentativasRestantes(postBody.toString());
			
			Log.df("LOGINPROCESS","check:"+(resposta.getTentativasRestantes()<5) + " - "+resposta.isBloqueado());
			// Fewer than 5 remaining attempts, a blocked account or an expired password ends the
			// login. The response is returned at once, without the forward request or the probe.
			if (resposta.getTentativasRestantes()<5 || resposta.isBloqueado() || resposta.isExpirida()) {
				Log.df("LOGINPROCESS","Pass errada :Tentativas depois: "+resposta.getTentativasRestantes());
				debugLogMessage.addMessage("Palavra pass errada "+resposta.getTentativasRestantes());
				return resposta;
			} else {
				Log.df("LOGINPROCESS","LOggedin: "+resposta.isSuccess());
				// Keeps a copy of the reply on disk for diagnosis.
				Utilities.writeToFile(postBody.toString(), "login");
				// The successful reply holds a form that forwards to the invoice panel. Its inputs
				// and action are collected so the next request can replay it.
				doc = Jsoup.parse(postBody.toString());
				Elements inputsforward = doc.select("form").select("input");
				postUrl = doc.select("form").attr("action");
				Log.df("LOGINPROCESS","Forward response codeposturl: "+postUrl+" -->"+URLUtil.isValidUrl(postUrl));
				Log.df("LOGINPROCESS","Starting "+"https://faturas.portaldasfinancas.gov.pt/painelAdquirente.action");
				debugLogMessage.addMessage("Terceiro pedido iniciado");
				List<Pair> postparameters = new ArrayList<Pair>();
		        // Each named input is sent with its value URL-encoded. The userName field also
		        // supplies the taxpayer name shown to the user.
		        for (Element field: inputsforward) {
		        	if (field.attr("name")!= null && "".equals(field.attr("name"))) {
		        		// inputs without a name are not sent
		        	} else { 
		        		postparameters.add(new Pair(field.attr("name"), URLEncoder.encode(field.attr("value"),"UTF-8")));
		        		Log.d("LOGINPROCESS", "Adding "+field.attr("name")+" - "+field.attr("value"));
		        		if ("userName".equals(field.attr("name"))) {
		        			nomecontribuinte = field.attr("value");
		        		}
		        	}
				}
	        for (Pair pair:postparameters) {
	        	Log.df(EFacturaDAOOKHTTP.class.getName(), "response123:1 "+pair.first+ " - "+pair.second);
	        }
	        // Third request: POST the forward parameters to the invoice panel, which sets the
	        // portal's session cookie.
	        resposta = httpConnection.getStringFromPost("https://faturas.portaldasfinancas.gov.pt/painelAdquirente.action", "logininpath", false, postparameters, new Pair<String, String>("Upgrade-Insecure-Requests", "1"));
		
			if (!resposta.isSuccessful()) {
				throw new IOException("Unexpected code " + resposta);
			}
			responseBody = new StringBuilder();
			responseBody.append(resposta.getMessage());
			debugLogMessage.addMessage("Terceiro pedido terminado");
			if (responseBody != null && responseBody.length()>0) {
	            doc = Jsoup.parse(responseBody.toString());
	
	            // If the forward form gave no name, the name is read from the page header as the
	            // text after the first ")" and then trimmed. For example, "(123456789) NAME" gives
	            // "NAME". When several such elements match, the last one wins.
	            if (nomecontribuinte==null) {
	            	for (Element element : doc.select("div.user-logged-in")) {
	            		try {
	            			if (element.text().contains(")")) {
	            				nomecontribuinte = element.text().substring(element.text().indexOf(")")+1,element.text().length()).trim();
	            			}
	            		} catch (Exception e) {
	            			e.printStackTrace();
	            		}
	            	}
	            }
			}
	        Log.df("LOGINPROCESS","Forward response code: "+resposta.getLastResponseCode()+"nomeContribuinte:"+nomecontribuinte);
	        debugLogMessage.addMessage("Identificadior :"+nomecontribuinte); 
	        // Copies the portal session cookie into the response as its auth cookie.
	        if (httpConnection.isCookieValid("factemipf_JSessionID")) {
	        	resposta.setAuthCookie(httpConnection.getCookieValue("factemipf_JSessionID"));
	        	Log.df("LOGINPROCESS","Cookie is available : "+httpConnection.isCookieValid("factemipf_JSessionID"));
	        	debugLogMessage.addMessage("Identificadior válido"); 
	        }
	        // Codes 500 to 503 mark a server error and return at once. This skips the cookie
	        // consolidation and the isLoggedIn probe below.
	        if ( resposta != null && 
	        		(resposta.getLastIntResponseCode()==500 
	        			|| resposta.getLastIntResponseCode()==501
	        			|| resposta.getLastIntResponseCode()==502
	        			|| resposta.getLastIntResponseCode()==503)) {
	        	resposta.setServerError(true);
	        	debugLogMessage.addMessage("Identificadior erro encontrado na resposta");
	        	return resposta;
	        }
	        Log.df("LOGINPROCESS","Session Cookie is available:"+resposta.hasAuthenticated());
	        debugLogMessage.addMessage("Autenticado : "+resposta.hasAuthenticated());
	        // Only an authenticated reply sets loggedin and stamps lastCallTime. That stamp opens
	        // the 20-second window in which isSessionValid returns true.
	        if (resposta.hasAuthenticated()) {
	        		loggedin = true;
	        		Log.df("LOGINPROCESS","Session IS VALID in resposta.isSuccess()");
	        		setLastCallTime();
	        		resposta.setSuccess(true);
	        }
			}
		} catch (SocketTimeoutException e) {
			resposta.setSuccess(false);
			resposta.setServerError(true);
			resposta.setMessage(e.getMessage()+" in "+requestTime+"ms");
		} catch (Exception e) {
			e.printStackTrace();
			if (resposta != null) {
				resposta.setMessage("ex:"+e.getMessage());
			}
		} 
		if (resposta != null) {
			Log.df("LOGINPROCESS","login is done success:"+resposta.isSuccess() + " auth:"+resposta.hasAuthenticated());
		}
		// Merges the collected cookies before the probe, so that isLoggedIn sends the session
		// cookie from the forward request.
		httpConnection.concentrateCookies();
		httpConnection.printMyCookies("efatura");
		resposta = isLoggedIn();
		resposta.setNomeContribuninte(nomecontribuinte);
		Log.df("LOGINPROCESS","login is done on validation ?:"+resposta.isSuccess()  + " "+resposta.getMessage());
		long timeSFinal = System.currentTimeMillis();
		Log.df("LOGINPROCESS","took:"+(timeSFinal-timeS)+"ms");
		return resposta;
	}
	
	/**
	 * Marks a successful exchange with the portal. Every method that gets a success calls it,
	 * which keeps isSessionValid true for another 20 seconds.
	 */
	private void setLastCallTime() {
		lastCallTime = System.currentTimeMillis();
	}
	
	/**
	 * Delegates to the paged variant with -1.
	 */
	@Override
	public RespostaFaturas getFacturas(String nifEmitente, String tipoNegocio,
			String filtroDocumento, String dataInicio, String dataFim) throws IOException, JSONException, NotLoggedInException {
		Log.d(REFRESH_TAG,"respostafaturas: retrieving invoices for 1 : "+nifEmitente);
		return getFacturas(nifEmitente, tipoNegocio, filtroDocumento, dataInicio, dataFim, -1);
	}
	/**
	 * Reads invoices backwards one calendar month at a time, from dataFim down to dataInicio. For
	 * dataInicio 2020-01-15 and dataFim 2020-03-10, the requests are 2020-03-01..2020-03-10, then
	 * 2020-02-01..2020-02-29, then 2020-01-15..2020-01-31. The next end date, 2020-01-14, falls
	 * before the start, so the loop stops. If dataFim does not parse, the error is only logged and
	 * the walk starts from the current date.
	 */
	@Override
	public RespostaFaturas getFacturas(String nifEmitente, String tipoNegocio,
			String filtroDocumento, String dataInicio, String dataFim, int numPgina) throws IOException, JSONException, NotLoggedInException {
			RespostaFaturas faturas = new RespostaFaturas();
			Log.d(REFRESH_TAG,"respostafaturas: retrieving invoices for 2 : "+nifEmitente);
			Log.d(REFRESH_TAG,"respostafaturas: A ler em blocos ");
			SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
			JSONObject lastFatObj;
			// Upper bound of 48 months, so at most four years of requests per call.
			int i = 48;
			GregorianCalendar startDate = new GregorianCalendar();
			GregorianCalendar monthStart = new GregorianCalendar();
			Date fromDate = null;
			try {
				startDate.setTime(dFormat.parse(dataFim));
				if (dataInicio != null) {
					fromDate = dFormat.parse(dataInicio);
				}
			} catch (ParseException e) {
				Log.d(REFRESH_TAG,"Error reading start and endData ", e);
			}
			faturas.setLoaded(0);
			// read month by month going backwards from the end date, down to the start date
			while(i>0 && (2012<startDate.get(GregorianCalendar.YEAR)) && (fromDate == null || !startDate.getTime().before(fromDate))) {
				monthStart.setTime(startDate.getTime());
				monthStart.set(GregorianCalendar.DAY_OF_MONTH, 1);
				// Clips the first day of the month to the start date, so the last window begins
				// exactly at dataInicio.
				if (fromDate != null && monthStart.getTime().before(fromDate)) {
					monthStart.setTime(fromDate);
				}
				Log.d(REFRESH_TAG,"cont"+i+" Loading data from "+dFormat.format(monthStart.getTime())+" to "+dFormat.format(startDate.getTime()));
				lastFatObj = getJsonFacturas(nifEmitente, tipoNegocio, filtroDocumento, dFormat.format(monthStart.getTime()),
						dFormat.format(startDate.getTime()));
				// When getJsonFacturas returns null or success false, parseListaFaturas throws
				// NotLoggedInException. One failed month therefore aborts the whole read, and the
				// months already collected are not returned.
				List<Factura> faturasList = parseListaFaturas(lastFatObj);
				faturas.addList(faturasList);
				// Adds the server's numElementos count for the month, not the size of the parsed
				// list.
				faturas.setLoaded(faturas.getLoaded()+lastFatObj.getInt("numElementos"));
				// The next window ends the day before this month's first day. For example,
				// 2020-03-01 gives 2020-02-29.
				startDate.setTime(monthStart.getTime());
				startDate.add(GregorianCalendar.DAY_OF_MONTH, -1);
				i--;
			}
			return faturas;
	}
	
	@Override
	public Resposta corrigirFaturaFarmacia(String idDocumento, float valor) {
		String sValor = "000";
		if (valor>0) {
			sValor = String.valueOf(Utilities.round(valor*100,0));
			if (sValor.contains(".")) {
				sValor = sValor.substring(0, sValor.indexOf("."));
			}
		}
		Log.d("EFacturaDAOOKHTTP", "response123:"+idDocumento + " value:"+sValor);
		// Logs in again first when the cookie is missing or the 20-second window has passed.
		if (!isSessionValid()) {
			login(nif, password);
		}
        Resposta resposta = null;
        try {
	        List<Pair> postparameters = new ArrayList<Pair>();
	        // The empty idReceita together with tipoService GUARDAR forms the save request for
	        // this document's amount.
	        postparameters.add(new Pair("idReceita", ""));
	        postparameters.add(new Pair("tipoService", "GUARDAR"));
	        postparameters.add(new Pair("idDocumento", idDocumento));
	        postparameters.add(new Pair("valorReceita", sValor));
	        resposta = httpConnection.getStringFromPost("https://faturas.portaldasfinancas.gov.pt/json/receitasAdquirente.action", "corrigirFaturaFarmacia", false, postparameters, 
	        		new Pair<String, String>("Accept-Charset", "ISO-8859-15"),
	        		new Pair<String, String>("Accept", "application/json, text/javascript, */*; q=0.01"),
	        		new Pair<String, String>("Accept-Language","en-US,en;q=0.8,it;q=0.6"));
	
	        Utilities.writeToFile(resposta.getMessage(),"corrigirFaturaFarmacia");
	        // Replaces the raw response with the one parsed from its body. That parsed response
	        // decides isSuccess and holds the error list.
	        resposta = Utilities.parseHtmlResponse(resposta.getMessage());
	        resposta.setPedido("corrigirFaturaFarmacia");
	        if (resposta.isSuccess()) {
	    		setLastCallTime();
	    	}
	        Log.d("EFacturaDAOOKHTTP", "sucess:"+resposta.isSuccess());
	        Log.d("EFacturaDAOOKHTTP", "sucess:"+resposta.getMessage());
	        Log.d("EFacturaDAOOKHTTP", "sucess:"+resposta.getErrorsList());
	        Log.d("EFacturaDAOOKHTTP", "sucess:"+resposta.getJsonStatusMessage());
	        Log.d("EFacturaDAOOKHTTP", "sucess:"+resposta.getErrorsList().get(0));
	        // On failure, the first server error becomes the message shown to the caller.
	        if (!resposta.isSuccess() && resposta.getErrorsList()!=null && resposta.getErrorsList().size()>0) { 
	        	resposta.setMessage(resposta.getErrorsList().get(0));
	        }
	        Log.d("EFacturaDAOOKHTTP", "sucess:"+resposta.getMessage());
        } catch (Exception e) {
			e.printStackTrace();
		}
        
		return resposta;
	}
	
	/**
	 * Builds the invoice query URL from only the non-null filters, each followed by "&". A final
	 * "_" parameter ending in the current time makes each URL unique. Returns the last JSON read,
	 * which can be null or have success false after both attempts. parseListaFaturas rejects
	 * either by throwing NotLoggedInException.
	 */
	private JSONObject getJsonFacturas(String nifEmitente, String tipoNegocio,
			String filtroDocumento, String dataInicio, String dataFim) throws IOException, JSONException, NotLoggedInException {
		Log.d(REFRESH_TAG,"getFacturas nifEmitente:");
		Log.d(REFRESH_TAG,"getFacturas nifEmitente:"+nifEmitente +" tipoNegocio:"+tipoNegocio+" filtroDocumento:"+filtroDocumento+" dataInicio:"+dataInicio+" dataFim:"+dataFim);
		JSONObject json = null;
		if (!isSessionValid()) {
			login(nif, password);
		}
		Log.d(REFRESH_TAG,"getJsonFacturas para:"+nif);
        StringBuilder buildUrl = new StringBuilder();
        buildUrl.append("https://faturas.portaldasfinancas.gov.pt//json/obterDocumentosAdquirente.action?");
        if (nifEmitente!=null) {
        	buildUrl.append("nifEmitenteFilter=");
        	buildUrl.append(nifEmitente);
        	buildUrl.append("&");
        }
        if (dataInicio!=null) {
        	buildUrl.append("dataInicioFilter=");
        	buildUrl.append(dataInicio);
        	buildUrl.append("&");
        }
        if (dataFim!=null) {
        	buildUrl.append("dataFimFilter=");
        	buildUrl.append(dataFim);
        	buildUrl.append("&");
        }
        if (tipoNegocio!=null) {
        	buildUrl.append("ambitoAquisicaoFilter=");
        	buildUrl.append(tipoNegocio);
        	buildUrl.append("&");
        }
        if (filtroDocumento!=null) {
        	buildUrl.append("estadoDocumentoFilter=");
        	buildUrl.append(filtroDocumento);
        	buildUrl.append("&");
        }
        buildUrl.append("_=");
        buildUrl.append(filtroDocumento);
        buildUrl.append(System.currentTimeMillis());
        
    	Log.d(REFRESH_TAG, "Requesting facturas: "+buildUrl.toString());
    	boolean sucess = false;
    	// Up to two attempts, with tentativa 1 and 2. A fetch or parse error gives null. A null or
    	// unsuccessful reply triggers a fresh login, including after the second attempt.
    	int tentativa = 1;
    	while (tentativa<3&& !sucess) {
    		try {
    			Resposta resposta = httpConnection.getStringFromUrl(buildUrl.toString(), "getjsonfaturas",new Pair<String, String>("Accept-Language","pt;q=0.6"),new Pair<String, String>("Accept-Charset","UTF-8"));
    		Log.d(REFRESH_TAG, "Retry getJsonFacturas "+tentativa+" response code "+resposta.getLastResponseCode());
    		json = new JSONObject(resposta.getMessage());
    		} catch (Exception e) {
    			Log.d(REFRESH_TAG,"Generic error downloading invoices ",e);
    			json = null;
    		}
    		if (json!=null) {
    			Log.d(REFRESH_TAG, "Retry getJsonFacturas "+tentativa+" json object lido com sucesso");
    			Log.d(REFRESH_TAG, "Retry getJsonFacturas "+tentativa+" json response status :"+json.getBoolean("success"));
    			if (!json.getBoolean("success")) {
    				Log.d(REFRESH_TAG, "Retry getJsonFacturas "+tentativa+" json response status :"+json.toString());
    			}
    			if (json.has("numElementos")) {
    				Log.d(REFRESH_TAG,"numelementos lidos:"+json.getInt("numElementos"));
    			}
    		} 
    		if (json!=null &&json.getBoolean("success")) {
    			sucess = true;
    		} else {
    			login(nif, password);
    			
    		}
    		tentativa++;
    	}
		 
		return json;
	}
	
	/**
	 * Builds one Factura per element of "linhas", copying only the keys present in each row. For
	 * several fields, rows whose value reads as the string "null" leave the field unset rather
	 * than calling getDouble or getBoolean on it. A null json or success false throws
	 * NotLoggedInException.
	 */
	private List<Factura> parseListaFaturas(JSONObject json) throws NotLoggedInException, JSONException {
		Log.d(EFacturaDAOOKHTTP.class.getName(), "parseListaFaturas::");
		List<Factura> faturas = new ArrayList<Factura>();
		if (json != null && json.getBoolean("success")) {
			JSONArray linhas = json.getJSONArray("linhas");
			for(int i=0;i<linhas.length();i++) {
				JSONObject linha = linhas.getJSONObject(i);
				Factura factura = new Factura();
				if (linha.has("idDocumento")) {
					factura.setIdDocumento(linha.getString("idDocumento"));
					Log.d(EFacturaDAOOKHTTP.class.getName(), i + " add dup:"+linha.getString("idDocumento") + " - "+linha.getString("nomeEmitente"));
				}
				if (linha.has("origemRegisto")) {
					factura.setOrigemRegisto(linha.getString("origemRegisto"));
				}
				if (linha.has("origemRegistoDesc")) {
					factura.setOrigemRegistoDesc(linha.getString("origemRegistoDesc"));
				}
				if (linha.has("nifEmitente")) {
					factura.setNifEmitente(linha.getString("nifEmitente"));
				}
				if (linha.has("nomeEmitente")) {
					// The sender name can hold HTML. Jsoup reduces it to plain text, so "A &amp;
					// B" becomes "A & B".
					factura.setNomeEmitente(Jsoup.parse(linha.getString("nomeEmitente")).text());
				}
				if (linha.has("nifAdquirente")) {
					factura.setNifAdquirente(linha.getString("nifAdquirente"));
				}
				if (linha.has("nomeAdquirente")) {
					factura.setNomeAdquirente(linha.getString("nomeAdquirente"));
				}
				if (linha.has("tipoDocumento")) {
					factura.setTipoDocumento(linha.getString("tipoDocumento"));
				}
				if (linha.has("tipoDocumentoDesc")) {
					factura.setTipoDocumentoDesc(linha.getString("tipoDocumentoDesc"));
				}
				if (linha.has("numerodocumento")) {
					factura.setNumeroDocumento(linha.getString("numerodocumento"));
				}
				if (linha.has("hashDocumento")) {
					factura.setHashDocumento(linha.getString("hashDocumento"));
				}
				if (linha.has("dataEmissaoDocumento")) {
					factura.setDataEmissaoDocumento(linha.getString("dataEmissaoDocumento"));
				}
				if (linha.has("valorTotal")) {
					factura.setValorTotal(linha.getDouble("valorTotal"));
				}
				if (linha.has("valorTotalIva")) {
					factura.setValorTotalIva(linha.getDouble("valorTotalIva"));
				}
				if (linha.has("estadoBeneficio")) {
					factura.setEstadoBeneficio(linha.getString("estadoBeneficio"));
				}
				if (linha.has("estadoBeneficioDesc")) {
					factura.setEstadoBeneficioDesc(linha.getString("estadoBeneficioDesc"));
				}
				if (linha.has("actividadeEmitente")) {
					factura.setActividadeEmitente(linha.getString("actividadeEmitente"));
				}
				if (linha.has("actividadeEmitenteDesc")) {
					factura.setActividadeEmitenteDesc(linha.getString("actividadeEmitenteDesc"));
				}
				if (linha.has("actividadeProf")) {
					factura.setActividadeProf(linha.getString("actividadeProf"));
				}
				if (linha.has("comunicacaoComerciante")) {
					factura.setComunicacaoComerciante(linha.getBoolean("comunicacaoComerciante"));
				}
				if (linha.has("comunicacaoConsumidor")) {
					factura.setComunicacaoConsumidor(linha.getBoolean("comunicacaoConsumidor"));
				}
				if (linha.has("valorTotalSetorBeneficio") && !"null".equals(linha.getString("valorTotalSetorBeneficio"))) {
					factura.setValorTotalSectorBeneficio(linha.getDouble("valorTotalSetorBeneficio"));
				}
				if (linha.has("valorTotalDespesasGerais") && !"null".equals(linha.getString("valorTotalDespesasGerais"))) {
					factura.setValorTotalDespesasGerais(linha.getDouble("valorTotalDespesasGerais"));
				}
				if (linha.has("estadoBeneficioEmitente") && !"null".equals(linha.getString("estadoBeneficioEmitente"))) {
					factura.setEstadoBeneficioEmitente(linha.getString("estadoBeneficioEmitente"));
				}
				if (linha.has("estadoBeneficioDescEmitente") && !"null".equals(linha.getString("estadoBeneficioDescEmitente"))) {
					factura.setEstadoBeneficioEmitenteDesc(linha.getString("estadoBeneficioDescEmitente"));
				}
				if (linha.has("existeTaxaNormal") && !"null".equals(linha.getString("existeTaxaNormal"))) {
					factura.setExisteTaxaNormal(linha.getBoolean("existeTaxaNormal"));
				}
				faturas.add(factura);
			}	
			// A successfully parsed list counts as a live session and refreshes the timer.
			setLastCallTime();
		} else {
			// The message is the first entry of messages.error when present. If json is null or
			// lacks that path, the exception is swallowed and the default message is used.
			String erro = "User is not logged";
			try {
				erro = json.getJSONObject("messages").getJSONArray("error").getString(0);
			} catch (Exception e) {
				// keep the default message
			}
			throw new NotLoggedInException(erro);
		}
		return faturas;
	}
	@Override
	public Resposta adicionarFactura(Factura factura) throws UnsupportedEncodingException, IOException, JSONException {
		Log.d("EFacturaDAOOKHTTP", "adicionarFactura:"+factura);
		if (!isSessionValid()) {
			login(nif, password);
		}
		Log.d("EFacturaDAOOKHTTP", "nif emitente:"+factura.getNifEmitente());
		Log.d("EFacturaDAOOKHTTP", "idDocumento:"+factura.getIdDocumento());
		Log.d("EFacturaDAOOKHTTP", "getDataEmissaoDocumento:"+factura.getDataEmissaoDocumento());
		Log.d("EFacturaDAOOKHTTP", "getTipoDocumento:"+factura.getTipoDocumento());
		Log.d("EFacturaDAOOKHTTP", "getLinhasFacturaAsJson:"+factura.getLinhasFacturaAsJson());
		Log.d("EFacturaDAOOKHTTP", "ambitoAquisicao:"+factura.getActividadeEmitente());
		Log.d("EFacturaDAOOKHTTP", "hash:"+factura.getHashDocumento());
		List<Pair> postparameters = new ArrayList<Pair>();
		boolean adicionar = true;
		String requrl = "";
		if (factura.getIdDocumento()!=null) {
			adicionar = false;
			Log.d("EFacturaDAOOKHTTP", "Actualizar Factura :"+factura.getIdDocumento());
			postparameters.add(new Pair("idDocumento", factura.getIdDocumento()));
			requrl = "https://faturas.portaldasfinancas.gov.pt/json/alterarDocumentoAdquirente.action";
		} else {
			Log.d("EFacturaDAOOKHTTP", "Adicionar Factura ...");
			requrl = "https://faturas.portaldasfinancas.gov.pt/json/registarDocumentoAdquirente.action";
		}
     	// The invoice lines go as one JSON string produced by the Factura.
     	postparameters.add(new Pair("linhasDocumento", factura.getLinhasFacturaAsJson()));
     	if (adicionar) {
     		postparameters.add(new Pair("nifEmitente", factura.getNifEmitente()));
     		postparameters.add(new Pair("tipoDocumento", factura.getTipoDocumento()));
     		postparameters.add(new Pair("numeroDocumento", factura.getNumeroDocumento()));
     	}
     	
     	postparameters.add(new Pair("dataEmissaoDocumento", factura.getDataEmissaoDocumento()));
     	if (factura.getActividadeEmitente()!=null) {
     		postparameters.add(new Pair("ambitoAquisicao", factura.getActividadeEmitente()));
     	}
     	// Fixed fields that the portal's form submits along with the document: an empty
     	// professional scope, the cancel target and the button flags.
     	postparameters.add(new Pair("ambitoActividadeProf", ""));
     	postparameters.add(new Pair("hashDocumento", factura.getHashDocumento()));
     	postparameters.add(new Pair("cancelarAction", "consultarDocumentosAdquirente.action"));
     	postparameters.add(new Pair("mostraRemoverBtn", "true"));
     	postparameters.add(new Pair("continuarRegistar", "false"));
     	
       Log.d("EFacturaDAOOKHTTP", "Posting items:");
       for (Pair pair:postparameters) {
      	 Log.d("EFacturaDAOOKHTTP", pair.first+ " - "+pair.second);
       }
    	
    	Resposta resposta = new Resposta("addupdate fatura");
    	int tentativa = 1;
    	boolean sucess = false;
    	while (tentativa<3  && !sucess) {
    		Log.d("EFacturaDAOOKHTTP", "Retry addfatura "+tentativa);
    		Resposta response = httpConnection.getStringFromPost(requrl, "adicionarfatura",false, postparameters);
    		Utilities.writeToFile(response.getMessage(),"addorupdatetoday");
    		resposta = Utilities.parseHtmlResponse(response.getMessage());
    		resposta.setPedido("addupdate fatura");
    		resposta.setLastResponseCode(response.getLastResponseCode());
    		// A body that is not JSON throws JSONException to the caller and ends the retries.
    		JSONObject json = new JSONObject(response.getMessage());
    		
    		if (json.getBoolean("success")) {
    			sucess = true;
    		} else {
    			Log.d("EFacturaDAOOKHTTP", "Addfatura error was: "+json.toString(1));
    			login(nif, password);
    			
    		}
    		tentativa++;
    	}
     	
    	// Only a success as parsed from the body refreshes the session timer.
    	if (resposta.isSuccess()) {
    		setLastCallTime();
    	}
    	resposta.setIdDocumento(factura.getIdDocumento());
    	resposta.setPostedToServer(factura.getLinhasFacturaAsJson());
		return resposta;
	}

	@Override
	public Resposta apagarFactura(Factura factura) throws UnsupportedEncodingException,
			IOException, JSONException {
		Log.d("EFacturaDAOOKHTTP", "apagarFactura:"+factura+" IdDocumento:"+((factura!=null)?factura.getIdDocumento():"noid"));
		if (!isSessionValid()) {
			login(nif, password);
		}
		List<Pair> postparameters = new ArrayList<Pair>();
		postparameters.add(new Pair("idDocumento", factura.getIdDocumento()));
		postparameters.add(new Pair("dataEmissaoDocumento", factura.getDataEmissaoDocumento()));
		postparameters.add(new Pair("cancelarAction", "consultarDocumentosAdquirente.action"));

		Resposta resposta = httpConnection.getStringFromPost("https://faturas.portaldasfinancas.gov.pt/json/removerDocumentoAdquirente.action", "apagarFactura",false, postparameters);
		Utilities.writeToFile(resposta.getMessage(),"apaga");
		resposta = Utilities.parseHtmlResponse(resposta.getMessage());
		resposta.setPedido("apagar fatura");
		if (resposta.isSuccess()) {
			setLastCallTime();
		}
		resposta.setIdDocumento(factura.getIdDocumento());
		return resposta;
	}

	/**
	 * Probes the session with a narrow query: one day, 2013-01-01, with fixed filters. The result
	 * is successful only when the reply is JSON with success true. A non-JSON body throws inside
	 * the try, and the response is returned as it stood. The probe does not refresh lastCallTime.
	 */
	public Resposta isLoggedIn() {
		Log.d("EFacturaDAOOKHTTP", "isLoggedIn http");
		Resposta resposta = new Resposta("IsLoggedIn");
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("https://faturas.portaldasfinancas.gov.pt/json/obterDocumentosAdquirente.action?dataInicioFilter=");
			builder.append("2013-01-01");
			builder.append("&dataFimFilter=");
			builder.append("2013-01-01");
			builder.append("&estadoDocumentoFilter=");
			builder.append("A");
			builder.append("&ambitoAquisicaoFilter=");
			builder.append("C02");
			builder.append("&_=");
			builder.append(System.currentTimeMillis());
			resposta = httpConnection.getStringFromUrl(builder.toString(),"isloggedin");
			JSONObject json = new JSONObject(resposta.getMessage());
			if (json.getBoolean("success")) {
				resposta.setSuccess(true);
				return resposta;
			}
			resposta.setSuccess(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resposta;
	}

	@Override
	public Resposta getLinhasFactura(String idDocumento) throws IOException {
		Log.d("EFacturaDAOOKHTTP", "getLinhasFactura:"+idDocumento);
		Resposta resposta = httpConnection.getStringFromUrl("https://faturas.portaldasfinancas.gov.pt/detalheDocumentoAdquirente.action?idDocumento="+idDocumento, "getLinhasFactura");
		resposta = Utilities.parseHtmlResponse(resposta.getMessage());
		return resposta;
	}

	@Override
	public Resposta resolverPendencia(String idDocumento, String ambito, int ambitoAquisicaoProfissional) throws IOException {
		Log.d("PENDENCIA", "resolverPendencia:"+idDocumento+" categoria:"+ambito+ " ambitoProf:"+ambitoAquisicaoProfissional);
		if (!isSessionValid()) {
			login(nif, password);
		}
		List<Pair> postparameters = new ArrayList<Pair>();
		postparameters.add(new Pair("idDocumento", idDocumento));
		postparameters.add(new Pair("ambitoAquisicaoPend", ambito));
		if (ambitoAquisicaoProfissional>-1 && ambitoAquisicaoProfissional<3) {
			postparameters.add(new Pair("ambitoActividadeProfPend", String.valueOf(ambitoAquisicaoProfissional)));
		}
		
		Resposta resposta = httpConnection.getStringFromPost("https://faturas.portaldasfinancas.gov.pt/json/resolverPendenciaAdquirente.action", "resolverPendencia",false, postparameters);
		Log.d("PENDENCIA", "resolverPendencia factura response code: "+resposta.getLastResponseCode()+" read:"+resposta.getMessage());
		Utilities.writeToFile(resposta.getMessage(),"resolverPendencia");
		resposta.setPedido("resolverPendencia");
		if (resposta!=null) {
			resposta = Utilities.parseHtmlResponse(resposta.getMessage());
			Log.d("PENDENCIA", "resolverPendencia is success:"+resposta.isSuccess());
			Log.d("PENDENCIA", "resolverPendencia updated code:"+resposta.getLastResponseCode());
		}
    	if (resposta.isSuccess()) {
    		setLastCallTime();
    	}
    	resposta.setIdDocumento(idDocumento);
    	return resposta;
		
	}
	@Override
	public Factura getFactura(String idDocumento, String dataInicio, String contribuinte) throws IOException {
		Log.d("EFacturaDAOOKHTTP", "getFactura idDocumento:"+idDocumento+" data:"+dataInicio+" contribuinte:"+contribuinte);
		if (idDocumento == null) {
			return null;
		}
		try {
			// Uses dataInicio as both start and end date, so only that day is searched. JSON and
			// session errors give null, while IOException propagates.
			RespostaFaturas faturas = getFacturas(contribuinte, "TODOS", null, dataInicio, dataInicio, -1);
			for (Factura factura : faturas.getList()) {
				if (idDocumento.equals(factura.getIdDocumento())) {
					return factura;
				}
			}
		} catch (JSONException e) {
			Log.d("EFacturaDAOOKHTTP", "Error :",e);
		} catch (NotLoggedInException e) {
			Log.d("EFacturaDAOOKHTTP", "Error :",e);
		}
		return null;
	}

	
	@Override
	public HashMap<Integer, HashMap<String, Float>> getDespesas() {
		HashMap<Integer, HashMap<String, Float>> despesas = new HashMap<Integer, HashMap<String,Float>>();
		
		try {
			Resposta resposta = httpConnection.getStringFromUrl(
					"https://faturas.portaldasfinancas.gov.pt/painelAdquirente.action", "getdespesas");
			
			String anoText = "2013";
			Document doc = Jsoup.parse(resposta.getMessage());
			Elements elements = doc.select(".pyear");
			if (elements!=null && elements.size()>0) {
				anoText = elements.get(0).html();
			}
			Elements divs = doc.select("div.benefbox1");
			Integer ano = 2013;
			try {
				ano = Integer.parseInt(anoText);
			} catch (Exception e) {
				ano = 2013;
			}
			int i = 0;
			HashMap<String, Float> extracted = new HashMap<String, Float>();
			for (Element element : divs) {
				// the boxes of the following year start after 4 boxes (before 2015) or 9 boxes (from 2015)
				if ( ((i == 4 && 2015>ano) ||(i == 9 && ano>2014))) {
					ano = ano +1;
					i=0;
				}
				extracted = despesas.get(ano);
				if (extracted==null) {
					extracted = new HashMap<String, Float>();
				}
				Element div1Box = element.select(".benef-icon").first();
				String label1 = null;
				Float value = null;
				if (div1Box!=null) {
					
					if (div1Box.className().contains("atf-saude")) {
						label1 = "C05";
					} else if (div1Box.className().contains("atf-educacao") ) {
						label1 = "C06";
					} else if (div1Box.className().contains("atf-habitacoes")) {
						label1 = "C07";
					} else if (div1Box.className().contains("atf-lares")) {
						label1 = "C08";
					} else if (div1Box.className().contains("atf-automoveis")) {
						label1 = "C01";
					} else if (div1Box.className().contains("atf-motociclos")) {
						label1 = "C02";
					} else if (div1Box.className().contains("atf-restauracao")) {
						label1 = "C03";
					} else if (div1Box.className().contains("atf-cabeleireiros")) {
						label1 = "C04";
					} else if (div1Box.className().contains("atf-familia")) {
						label1 = "C77";
					}
				}
				div1Box = element.select(".euro-value").first();
				if (div1Box!=null) {
					String val = div1Box.text();
					// "12,34 €" loses the euro sign and the comma becomes a dot, so it parses as
					// 12.34.
					if (val.endsWith("€")) {
						val = val.replaceAll("€","");
						val = val.replaceAll(",",".").trim();
						value = Float.valueOf(val);
					} else {
						value = null;
					}
				}
				
				Log.d("EFacturaDAOOKHTTP", "beneficio "+ano+" "+label1+ " " +value);
				// The year's map is fetched or created, filled, and stored back under that year.
				extracted.put(label1, value);
				despesas.put(ano,extracted);
				i++;
			}
		} catch (Exception e) {
			Log.e("EFacturaDAOOKHTTP", "Error retrieving despesas", e);
		}
		return despesas;
	}

	@Override
	public List<String> getFacturasSaude(int minAnoFactura)
			throws IOException {
		if (!isSessionValid()) {
			login(nif, password);
		}
		
		Resposta response = httpConnection.getStringFromUrl("https://faturas.portaldasfinancas.gov.pt/json/associarListaPossiveisReceitasForm.action","getfaturassaude");
		List<String> facturassaude = new ArrayList<String>();
		Log.d(EFacturaDAOOKHTTP.class.getName(), "a precisar de receita:  "+response.getMessage());
		try {
			List<Factura> facturasList = (parseListaFaturas(new JSONObject(response.getMessage())));
			List<Factura> orderedFacturas = Utilities.getOrderedFacturasByCriacaoAndDate(facturasList);
			for (Factura factura:orderedFacturas) {
				if (factura.getAno()>=minAnoFactura) {
					facturassaude.add(factura.getIdDocumento());
				}
			}
		} catch (NotLoggedInException e) {
			throw new IOException(e);
		} catch (Exception e) {
			throw new IOException(e);
		}
		
		return facturassaude;
	}

	/**
	 * Both conditions must hold: the cookie is valid and the last success was under 20 seconds
	 * ago. With lastCallTime 1000000, the session counts as valid until 1020000.
	 */
	private boolean isSessionValid() {
		if (httpConnection.isCookieValid("factemipf_JSessionID") && lastCallTime+SESSIONTIMEOUT>System.currentTimeMillis()) {
        	Log.d("EFacturaDAOOKHTTP", "Session IS VALID");
        	return true;
        }
		Log.d("EFacturaDAOOKHTTP", "Session NOT VALID");
		return false;
	}

	/**
	 * Also used by the re-logins, so a new value takes effect at the next automatic login.
	 */
	public void setNif(String nif) {
		this.nif = nif;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
