/*
 * Fetches the contests of the invoice lottery portal for one taxpayer by logging in through the
 * tax authority's single sign-on and then reading the portal's JSON. loginFaturaDaSorte loads the
 * login form, fills in the stored credentials, posts it, then forwards the returned form to the
 * portal's coupons page. It records the outcome on a Resposta. getConcursos must run that login
 * first, because both calls share one HTTPConnection whose cookies carry the session. It then
 * requests the contest list, retrying with a fresh login when the JSON reports failure.
 * parseListaConcursos turns the JSON into Concurso objects.
 */
package com.veltevex.efatura.dao.Concursos;

import android.util.Pair;

import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.dao.HTTPConnection;
import com.veltevex.efatura.dao.NotLoggedInException;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.service.UpdatefaturasService;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Contains the functions needed to get concursos from the respective portal
 */
public class FaturaSorteDAOImpl implements FaturaDaSorteDao {
	/**
	 * Credentials for every login this instance makes. They are set once by the constructor and
	 * reused when getConcursos logs in again.
	 */
	private String nif = null;
	private String pass = null;
	/**
	 * One connection is kept per instance, so the cookies it collects during login can be read
	 * back by name afterwards and by the JSON requests that follow.
	 */
	private HTTPConnection httpConnection = null;

	public FaturaSorteDAOImpl(String nif, String pass) {
		this.nif = nif;
		this.pass = pass;
		httpConnection = new HTTPConnection();
	}

	/**
	 * Runs the whole login and reports it on the returned Resposta. A wrong password or a blocked
	 * account returns early. So does an HTTP 500 to 503 on the forward step, which is flagged as a
	 * server error. Otherwise success is set only when the final response has authenticated.
	 * Exceptions never escape. A timeout is marked as a server error, and any other exception
	 * replaces the message with an "ex:" text.
	 */
	public Resposta loginFaturaDaSorte() {
		Log.df(UpdatefaturasService.class.getName(), "Login in user:" + nif);
		long t = System.currentTimeMillis();
		// stays -1 until the first login request has completed
		long elapsed = -1;
		// Created before the try block so the catch blocks always have an object to write to, even
		// if the first request throws.
		Resposta resposta = new Resposta("login");
        try {
            Log.d(UpdatefaturasService.class.getName(), "Starting fat sorte login");

            resposta = httpConnection.getStringFromUrl("https://www.acesso.gov.pt/jsp/loginRedirectForm.jsp?path=FatSorte%2FverMeusCupoes.action&partID=FSPF", "GET",
                    new Pair<String, String>("Upgrade-Insecure-Requests", "1"));

            // Concatenating with an empty string turns a null message into the text "null", so
            // Jsoup always receives a non-null string.
            String html = "" + resposta.getMessage();

            Document doc = Jsoup.parse(html);
            // If the page has no element with id loginForm, this is null and the next line throws.
            // The generic catch then returns with an "ex:" message.
            Element loginForm = doc.getElementById("loginForm");
            Elements inputs = loginForm.getElementsByTag("input");

            // The encoded values are sent; the fields keep the plain ones for a later retry. A null
            // nif or pass makes encoding throw, which lands in the generic catch.
            String encnif = URLEncoder.encode(nif, "UTF-8");
            String encpass = URLEncoder.encode(pass, "UTF-8");

            List<Pair> inputList = new ArrayList<Pair>();
            // Every input of the form is copied in order. Only the username and password fields
            // are replaced by the encoded credentials, and all the others, hidden fields included,
            // keep their page values unencoded.
            for (Element input : inputs) {

                if ("username".equals(input.attr("name"))) {
                    inputList.add(new Pair<String, String>(input.attr("name"), encnif));
                } else if ("password".equals(input.attr("name"))) {
                    inputList.add(new Pair<String, String>(input.attr("name"), encpass));
                } else {
                    inputList.add(new Pair<String, String>(input.attr("name"), input.attr("value")));
                }
            }
            for (Pair<String, String> pair : inputList){
                // The password value is masked in this log line, while the other pairs, username
                // included, are logged as sent.
                Log.d("Cookies", pair.first  + "  ->> "  + ("password".equals(pair.first) ? "***" : pair.second));
            }
            resposta = httpConnection.getStringFromPost("https://www.acesso.gov.pt/jsp/submissaoFormularioLogin",
                    "loingfatsorte", true, inputList, new Pair<String, String>("Upgrade-Insecure-Requests", "1"));

            Log.d(UpdatefaturasService.class.getName(), "auth stage 1");
            Log.d(UpdatefaturasService.class.getName(), "response " + resposta.getMessage());

            // Any unsuccessful status becomes an IOException. The generic catch overwrites the
            // message, so the caller sees "ex:Unexpected code ..." rather than the page.
            if (!resposta.isSuccessful())
                throw new IOException("Unexpected code " + resposta);

            StringBuilder responseBody = new StringBuilder();
            responseBody.append(resposta.getMessage());
            Log.d(UpdatefaturasService.class.getName(), "Done first login request");
            // Measured only up to the first login response, and it is this value that the timeout
            // message reports.
            elapsed = System.currentTimeMillis() - t;
            Log.d(UpdatefaturasService.class.getName(), "Response code:" + resposta.getLastResponseCode() + " in " + elapsed + " ms");
            // An expired password is only flagged here, and the flow still goes through the
            // attempts and blocked check below.
            if (responseBody != null && responseBody.toString().contains("Senha expirada")) {
                resposta.setExpirida(true);
            }
            // The login page body is handed to Resposta. The gate below reads back
            // getTentativasRestantes and isBloqueado from it.
            resposta.setTentativasRestantes(responseBody.toString());
            Log.d(UpdatefaturasService.class.getName(), " sorte check:" + (resposta.getTentativasRestantes() < 5) + " - " + resposta.isBloqueado());
            // check if we get the valid token and we can login with it
            if (resposta.getTentativasRestantes() >= 5 && !resposta.isBloqueado()) {

                // Successful login
                resposta.setIsLoggedIn(responseBody.toString(),nif);
                Log.d(UpdatefaturasService.class.getName(), "LOggedin: " + resposta.isSuccess());

                // Stores the raw post-login page under the label "login" before it is parsed for
                // the forwarding form.
                Utilities.writeToFile(responseBody.toString(), "login");
                Document doc2 = Jsoup.parse(responseBody.toString());

                // collects the form inputs to forward to the portal
                Elements inputs2 = doc2.select("form").select("input");
                // Inputs are collected from every form on the page, and the post below goes to a
                // fixed coupons URL.
                String acao = doc2.select("form").attr("action");

                inputList = new ArrayList<Pair>();
                StringBuilder toLog = new StringBuilder();
                for (Element input : inputs2) {
                    // Jsoup's attr returns an empty string for a missing attribute, so this skips
                    // every input that has no name. Unlike the first form, the remaining values
                    // are URL-encoded here.
                    if (input.attr("name") != null && "".equals(input.attr("name")))
                        continue;

                    inputList.add(new Pair<String, String>(input.attr("name"), URLEncoder.encode(input.attr("value"), "UTF-8")));
                    Log.d(UpdatefaturasService.class.getName(), "Adding " + input.attr("name") + " - " + input.attr("value"));
                }
                String forwardUrl = "https://faturas.portaldasfinancas.gov.pt/FatSorte/verMeusCupoes.action";
                Log.d(UpdatefaturasService.class.getName(), "Starting " + forwardUrl);
                resposta = httpConnection.getStringFromPost(forwardUrl, "logininpath", false, inputList, null);

                if (!resposta.isSuccessful())
                    throw new IOException("Unexpected code " + resposta);

                responseBody = new StringBuilder();
                responseBody.append(resposta.getMessage());
                String name = null;
                // The page is parsed for the user's name only when the forward returned a
                // non-empty body. Otherwise name stays null.
                if (responseBody != null && responseBody.length() > 0) {
                    Document doc3 = Jsoup.parse(responseBody.toString());

                    // the name of the logged in user follows the closing parenthesis
                    Elements infos3 = doc3.select("div.user-logged-in");

                    for (Element element : infos3) {
                        try {
                            if (element.text().contains(")")) {
                                // Keeps the trimmed text after the first ")". For example, "user
                                // (123) Some Name" gives "Some Name". If several elements match,
                                // the last one wins.
                                name = element.text().substring(element.text().indexOf(")") + 1, element.text().length()).trim();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                Log.d(UpdatefaturasService.class.getName(), "Forward response code: " + resposta.getLastResponseCode() + " " + httpConnection.isCookieValid("fatsortepf_JSessionID"));

                // Copies the portal's session cookie value onto the response only when the
                // connection reports that cookie as valid.
                if (httpConnection.isCookieValid("fatsortepf_JSessionID")) {
                    resposta.setAuthCookie(httpConnection.getCookieValue("fatsortepf_JSessionID"));
                    Log.d(UpdatefaturasService.class.getName(), "Cookie is available : " + httpConnection.getCookieValue("fatsortepf_JSessionID"));
                }

                // Statuses 500 to 503 return immediately with serverError set and success left
                // untouched, skipping the cookie consolidation at the end.
                if (resposta != null && (resposta.getLastIntResponseCode() == 500 || resposta.getLastIntResponseCode() == 501 || resposta.getLastIntResponseCode() == 502
                        || resposta.getLastIntResponseCode() == 503)) {
                    resposta.setServerError(true);
                    return resposta;
                }

                Log.d(UpdatefaturasService.class.getName(), "Authenticated :" + resposta.hasAuthenticated() + " success: "+ resposta.isSuccess() + " cookie Value: " + httpConnection.getCookieValue("fatsortepf_JSessionID"));
                // Success is set to true only here, so reaching the portal page without an
                // authenticated response leaves success as it was.
                if (resposta.hasAuthenticated()) {
                    Log.d(UpdatefaturasService.class.getName(), "Session IS VALID in resposta.isSuccess():" + httpConnection.getCookieValue("fatsortepf_JSessionID"));
                    resposta.setSuccess(true);
                }
                resposta.setNomeContribuninte(name);

            } else {
                Log.d(UpdatefaturasService.class.getName(), "Pass errada :Tentativas depois: " + resposta.getTentativasRestantes());
                return resposta; // pass errada
            }
        } catch (SocketTimeoutException socketTimeOut) {
            resposta.setSuccess(false);
            resposta.setServerError(true);
            resposta.setMessage(socketTimeOut.getMessage() + " in " + elapsed + "ms");

        } catch ( Exception ex) {
            ex.printStackTrace();

            resposta.setMessage("ex:" + ex.getMessage());
        }
		// Reached only by the paths that do not return early, that is, a completed login or a
		// caught exception.
		httpConnection.concentrateCookies();
        httpConnection.printMyCookies("sorte");
		return resposta;

	}

	@Override
	public List<Concurso> getConcursos(String nif, String pass) {
		JSONObject response = null;

		try {

			Log.d("Cookies", "before-----------------------------");
			httpConnection.printMyCookies("sorte");
			loginFaturaDaSorte();
			Log.d("Cookies", "after-----------------------------");
			httpConnection.printMyCookies("sorte");

			Log.d(UpdatefaturasService.class.getName(), "getConcursos starting " + httpConnection.getCookieValue("fatsortepf_JSessionID"));

			StringBuilder url1 = new StringBuilder().append("https://faturas.portaldasfinancas.gov.pt/FatSorte/json/results.action").append("_=")
					.append(System.currentTimeMillis());
			String url2 = "";

			// The end of the date filter is seven days after the current date, formatted
			// yyyy-MM-dd. The start is fixed at the literal below.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, 7);

			String endDate = sdf.format(cal.getTime());

			// The "_" parameter carries the current time in milliseconds, so each request URL
			// differs from the last.
			url2 = new StringBuilder().append("https://faturas.portaldasfinancas.gov.pt/FatSorte/json/obterConcursos.action").append("?dataInicioFilter=").append("2013-01-01")
					.append("&dataFimFilter=").append(endDate).append("&_=").append(System.currentTimeMillis()).toString();

			// With attempts starting at 1 and the loop requiring attempts < 3, at most two
			// requests are made.
			int attempts = 1;
			final int MAX_ATTEMPTS = 3;
			boolean success = false;

			while (attempts < MAX_ATTEMPTS && !success) {
				try {
					Log.d(UpdatefaturasService.class.getName(), "Starting to get concursos from :" + url2.toString());
					Resposta resposta = httpConnection.getStringFromUrl(url2.toString(), "getconcursos", new Pair<String, String>("Accept-Language", "pt;q=0.6"),
							new Pair<String, String>("Accept-Charset", "UTF-8"), new Pair<String, String>("ScreenSize", "1920x1080"), new Pair<String, String>("apiversion", "2"));
					Log.d(UpdatefaturasService.class.getName(), "Retry getConcursos " + attempts + " response code :" + resposta.getLastResponseCode());

					// A body that is not JSON throws and is only logged in the catch below. That
					// attempt still counts, and no new login is made before the next one.
					response = new JSONObject(resposta.getMessage());
					Log.d(UpdatefaturasService.class.getName(), "Retry getConcursos " + attempts + " json object lido com sucesso");
					Log.d(UpdatefaturasService.class.getName(), "Retry getConcursos " + attempts + " json response status :" + response.getBoolean("success"));

					Log.d(UpdatefaturasService.class.getName(), "getConcursos Concursos : " + response);

					if (response.getBoolean("success")) {
						success = true;
					} else {
						// A parsed reply with success false triggers a fresh login, reusing the
						// shared connection, before the next attempt.
						loginFaturaDaSorte();
					}
				} catch (Exception e) {
					Log.e(UpdatefaturasService.class.getName(), "Error on atempt :" + attempts, e);
				}
				attempts++;
			}

			// Only the authenticated JSON is passed. If both attempts threw, response is null and
			// the parser returns its empty public list. A reply with success false is handled the
			// same way.
			List<Concurso> concursos = parseListaConcursos(null, response);

			for (Concurso conc : concursos) {
				Log.d(UpdatefaturasService.class.getName(), "id:" + conc.getNumConcurso());
			}

			return concursos;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Parses the received JSON In both the public and authenticated calls to the FaturaSorte service. The authenticated
	 * concursos are correlated to the public results through the winner ticket.
	 *
	 * @param jsonfromNet
	 *            JSON object stream received from public service
	 * @param jsonAuth
	 *            JSON object stream received from authenticated service
	 * @return the authenticated concursos, or the public ones if the authenticated json was not successful
	 * @throws NotLoggedInException
	 * @throws JSONException
	 */
	private List<Concurso> parseListaConcursos(JSONObject jsonfromNet, JSONObject jsonAuth) throws NotLoggedInException, JSONException {

		Log.d("UpdatefaturasService", "parseListaConcursos publicJson:" + jsonfromNet);
		Log.d("UpdatefaturasService", "parseListaConcursos authJson:" + jsonAuth);

		List<Concurso> concursosPublic = new ArrayList<Concurso>();

		// Public contests are keyed by winning ticket so authenticated rows can borrow their
		// region and prize. A duplicate ticket keeps the later contest, and a missing ticket is
		// stored under a null key.
		Map<String, Concurso> referenceConcursoByTicket = new HashMap<String, Concurso>();

		if (jsonfromNet != null && jsonfromNet.getBoolean("success")) {

			JSONArray recebidos = jsonfromNet.getJSONArray("results");

			for (int i = 0; i < recebidos.length(); i++) {
				JSONObject c = recebidos.getJSONObject(i);
				// loop through each line of the json and obtain the fields for the objects

				try {
					// creating neew concurso
					Concurso concurso = new Concurso();

					// adding the fields that we will need
					concurso.setNumConcurso(i);
					if (c.has("contestDate"))
						concurso.setDataRealizacao(c.getString("contestDate"));
					if (c.has("type"))
						concurso.setTipoConcurso(c.getString("type"));
					if (c.has("type")) {
						concurso.setTipoConcursoDesc(c.getString("type"));
					}

					if (c.has("winner") && c.getJSONObject("winner").has("ticket"))
						concurso.setNumCupaoVencedor(c.getJSONObject("winner").getString("ticket"));
					if (c.has("winner") && c.getJSONObject("winner").has("region")) {
						concurso.setConcelho(c.getJSONObject("winner").getString("region"));
					}
					if (c.has("prize") && c.getJSONObject("prize").has("description")) {
						concurso.setPremio(c.getJSONObject("prize").getString("description"));
					}
					// The portal may send isWinner as JSON null. The string comparison filters
					// that out, and only a real value sets the winner flag and marks coupon
					// creation as finished.
					if (c.has("isWinner") && !c.getString("isWinner").equals("null")) {
						concurso.setVencedor(c.getBoolean("isWinner"));
						concurso.setCriacaoCupoesConcluida(true);
					}

					referenceConcursoByTicket.put(concurso.getNumCupaoVencedor(), concurso);
					concursosPublic.add(concurso);

				} catch (Exception e) {
					Log.d(UpdatefaturasService.class.getName(), "error adding:" + e.getMessage());
					e.printStackTrace();
				}
			}

		}

		// authenticated concursos
		Log.d(UpdatefaturasService.class.getName(), "starting to parse auth json::");
		List<Concurso> concursos = new ArrayList<Concurso>();
		Map<String, Concurso> concursoById = new HashMap<String, Concurso>();

		if (jsonAuth != null && jsonAuth.getBoolean("success")) {
			// Authenticated rows come under "linhas". If that key is missing, the JSONException
			// leaves this method, since it is outside the per-row try.
			JSONArray recebidos = jsonAuth.getJSONArray("linhas");
			for (int i = 0; i < recebidos.length(); i++) {
				JSONObject c = recebidos.getJSONObject(i);
				try {
					// creating new concurso
					Concurso concurso = new Concurso();

					// adding the fields that we will need
					if (c.has("numConcurso"))
						concurso.setNumConcurso(c.getInt("numConcurso"));
					if (c.has("dataRealizacao")) {
						concurso.setDataRealizacao(c.getString("dataRealizacao"));
						Log.d(UpdatefaturasService.class.getName(), "dataRealizacao:  :" + c.getString("dataRealizacao"));
					}
					if (c.has("tipoConcursoDesc"))
						concurso.setTipoConcursoDesc(c.getString("tipoConcursoDesc"));
					if (c.has("tipoConcurso"))
						concurso.setTipoConcurso(c.getString("tipoConcurso"));
					if (c.has("vencedor"))
						concurso.setVencedor(c.getBoolean("vencedor"));

					if (c.has("criacaoCupoesConcluida")) {
						concurso.setCriacaoCupoesConcluida(c.getBoolean("criacaoCupoesConcluida"));
					}
					if (c.has("minhaGamaCupoes") && c.getJSONArray("minhaGamaCupoes").length() > 0) {
						concurso.setMinhaGamaCupoes(c.getJSONArray("minhaGamaCupoes").toString());
					}
					if (c.has("totalMeusCupoesConcurso")) {
						concurso.setTotalMeusCupoesConcurso(c.getInt("totalMeusCupoesConcurso"));
					}
					if (c.has("totalCupoesConcurso")) {
						concurso.setTotalCupoesConcurso(c.getInt("totalCupoesConcurso"));
					}

					// Sets a default prize text from the contest date and type. Above the fixed
					// millisecond cutoff, type "1" gets one amount and other types another. At or
					// below it, two other texts are used by type. A matching public ticket below
					// can replace this.
					if (concurso != null && concurso.getDataRealizacaoMillis() > 1454544000000l) {
						if ("1".equals(concurso.getTipoConcurso())) {
							concurso.setPremio("35.000 €");

						} else {
							concurso.setPremio("50.000 €");
						}
					} else if ("1".equals(concurso.getTipoConcurso())) {
						concurso.setPremio("Audi A4");

					} else {
						concurso.setPremio("Audi A6");

					}

					// Only the first winning ticket is stored. The regions of tickets found in the
					// public map are joined, and the separator is appended between every pair of
					// tickets whether or not they matched. For example, tickets [A, B] with only B
					// known give ", R" where R is B's region. If several tickets match, the last
					// one's prize is kept.
					if (c.has("numCupaoVencedor") && c.getJSONArray("numCupaoVencedor").length() > 0) {
						JSONArray cupoes = c.getJSONArray("numCupaoVencedor");
						concurso.setNumCupaoVencedor(cupoes.getString(0));
						StringBuilder concelhos = new StringBuilder();
						for (int j = 0; j < cupoes.length(); j++) {
							String cupao = cupoes.getString(j);
							if (referenceConcursoByTicket.containsKey(cupao)) {
								concelhos.append(referenceConcursoByTicket.get(cupao).getConcelho());
								concurso.setPremio(referenceConcursoByTicket.get(cupao).getPremio());
								Log.d(UpdatefaturasService.class.getName(), "setting premio:" + referenceConcursoByTicket.get(cupao).getPremio());
							}
							if (j < cupoes.length() - 1) {
								concelhos.append(", ");
							}
						}
						concurso.setConcelho(concelhos.toString());
					}

					Log.d(UpdatefaturasService.class.getName(), "addingconc:" + concurso.getDataRealizacao() + " " + concurso.getTotalMeusCupoesConcurso() + " "
							+ concurso.getConcelho());
					concursos.add(concurso);

				} catch (Exception e) {
					Log.d(UpdatefaturasService.class.getName(), "error adding:" + e.getMessage());
					e.printStackTrace();
				}
			}
		} else {
			// When the authenticated JSON is absent or not successful, the public contests are
			// returned instead. That list is empty if the public JSON was absent too.
			concursos = concursosPublic;
		}

		return concursos;
	}

}
