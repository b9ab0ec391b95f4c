/*
 * Collects what one request produced: the address asked for, the HTTP status kept as text, and the
 * body. It also holds the flags, lists and map that callers fill, some through the parsing setters
 * here. HTTPConnection creates one per request and sets only the address, status and body.
 * setTentativasRestantes and setIsLoggedIn work on message text passed to them. getMessageToLog
 * and the status helpers read the fields back for logging and checks.
 */
package com.veltevex.efatura.dao;

import android.text.Html;

import com.veltevex.efatura.utils.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Resposta {

    private boolean serverError = false;
    private boolean success = false;
    private String message = null;
    private String jsonStatusMessage = null;
    private String jsonLinhasFactura = null;
    private int messageType = 2;
    private List<String> warningsList = new ArrayList<>();
    private List<String> errorsList = new ArrayList<>();
    private String idDocumento = null;
    private HashMap<String, String> mapaDivergencia = new HashMap<>();
    private boolean expirida = false;
    /**
     * Starts at 5; isTentativasUsadas treats any parsed count below this starting value as
     * attempts having been used.
     */
    private int tentativasRestantes = 5;
    private String authCookie = null;
    private String pedido = null;
    private boolean isBloqueado = false;
    private boolean documentoJaExiste = false;
    private String nomeContribuninte = null;
    private boolean isContribuinteValido = true;
    /**
     * Kept as text; getLastIntResponseCode and isSuccessful parse it on demand.
     */
    private String lastResponseCode = null;
    private String postedToServer = null;


    public boolean isServerError() {
        return serverError;
    }

    public void setServerError(boolean serverError) {
        this.serverError = serverError;
    }

    public Resposta(String pedido) {
        this.pedido = pedido;
    }

    public boolean isSuccess() {
        return success;
    }

    public void addCampoDivergencia(String key, String value) {
        mapaDivergencia.put(key, value);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setPedido(String pedido) {
        this.pedido = pedido;
    }

    public void addWraningField(String field) {
        warningsList.add(field);
    }

    public void addErrorField(String field) {
        errorsList.add(field);
    }


    /**
     * Builds a multi-line summary for logs; the "Autorizado" line is hasAuthenticated(), not the
     * success flag.
     */
    public String getMessageToLog() {
        return this.message + "\nPedido:" + pedido + "\nSess\u00e3o expirada:" + expirida + "\nAutorizado:" + hasAuthenticated() + "\nResposta servidor:" + lastResponseCode + "\nEstado:" + isBloqueado;
    }

    public String getMessage() {
        return message;
    }


    public boolean isTentativasUsadas() {
        return tentativasRestantes < 5;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public String getJsonStatusMessage() {
        return jsonStatusMessage;
    }

    public void setJsonStatusMessage(String jsonStatusMessage) {
        this.jsonStatusMessage = jsonStatusMessage;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }


    public String getIdDocumento() {
        return idDocumento;
    }

    public void setIdDocumento(String idDocumento) {
        this.idDocumento = idDocumento;
    }

    public String getJsonLinhasFactura() {
        return jsonLinhasFactura;
    }

    public void setJsonLinhasFactura(String jsonLinhasFactura) {
        this.jsonLinhasFactura = jsonLinhasFactura;
    }


    public List<String> getWarningsList() {
        return warningsList;
    }

    public List<String> getErrorsList() {
        return errorsList;
    }

    public HashMap<String, String> getMapaDivergencia() {
        return mapaDivergencia;
    }

    public void setPostedToServer(String postedToServer) {
        this.postedToServer = postedToServer;
    }


    public boolean isExpirida() {
        return expirida;
    }


    public void setExpirida(boolean expirida) {
        this.expirida = expirida;
    }

    public int getTentativasRestantes() {
        return tentativasRestantes;
    }

    /**
     * Reads the number just before the word "tentativas": the five characters preceding it are
     * stripped of everything except digits and dots, then parsed. For "restam 3 tentativas" the
     * slice is "am 3 ", which gives 3. If the word is absent, or the slice holds no parsable
     * number, the exception is swallowed and the count keeps its previous value. A null or empty
     * message sets the count to 0.
     */
    public void setTentativasRestantes(String message) {
        if (message != null && message.length() != 0) {

            try {
                int indextentativas = message.toLowerCase().indexOf("tentativas");
                Log.d(Resposta.class.getName(), "tentativasindex: " + indextentativas);
                String substring = message.substring(indextentativas - 5, indextentativas);
                Log.d(Resposta.class.getName(), "tentativassub: " + substring);
                substring = substring.replaceAll("[^\\d.]", "");
                tentativasRestantes = Integer.valueOf(substring);
            } catch (Exception ignored) {
                Log.d(Resposta.class.getName(), "does not contain string \"tentativas\" ");
            }
            // This check is case-sensitive and uses the original message, unlike the lowercased
            // search above, and it runs whether or not the parse succeeded.
            if (message.contains("temporariamente bloqueado")) {
                isBloqueado = true;
                Log.d(Resposta.class.getName(), "conta \"bloqueado\" ");
            }
        } else {
            tentativasRestantes = 0;
        }
    }

    /**
     * Sets success only when both the search term and "sessionid" occur in the lowercased message
     * after its first character. A null or empty message clears success.
     */
    public void setIsLoggedIn(String message, String variableEasert) {
        if (message != null && message.length() != 0) {
            // The search term is the part of variableEasert before its first '/'. Because the
            // message is lowercased, a term with uppercase letters never matches. When the message
            // is non-empty, the term must not be null.
            String variableSearch = (variableEasert != null && variableEasert.contains("/")) ? variableEasert.substring(0, variableEasert.indexOf("/")) : variableEasert;
            int index1 = message.toLowerCase().indexOf(variableSearch);
            int index2 = message.toLowerCase().indexOf("sessionid");
            if (index2 == -1) {
                index2 = message.toLowerCase().indexOf("sessionID");
            }
            Log.d(Resposta.class.getName(), "index 1: " + index1);
            Log.d(Resposta.class.getName(), "index 2: " + index2);
            // The test is > 0 rather than >= 0, so a match at the very start of the message does
            // not count.
            success = index1 > 0 && index2 > 0;
            Log.d(Resposta.class.getName(), "index success: " + success);
        } else {
            success = false;
        }
    }

    public boolean hasAuthenticated() {
        return authCookie != null && authCookie.length() > 0;
    }

    public void setAuthCookie(String authCookie) {
        this.authCookie = authCookie;
    }

    public String getLastResponseCode() {
        return lastResponseCode;
    }


    /**
     * Falls back to 999 when no code is stored or the stored text is not an integer, so such a
     * response never counts as successful.
     */
    public int getLastIntResponseCode() {
        int code = 999;
        if (lastResponseCode != null) {
            try {
                code = Integer.parseInt(lastResponseCode);
            } catch (NumberFormatException e) {
            }
        }
        return code;
    }

    public void setLastResponseCode(String lastResponseCode) {
        this.lastResponseCode = lastResponseCode;
    }

    public void setLastResponseCode(int responseCode) {
        this.lastResponseCode = String.valueOf(responseCode);
    }

    public boolean isBloqueado() {
        return isBloqueado;
    }

    public boolean isDocumentoJaExiste() {
        return documentoJaExiste;
    }

    public void setDocumentoJaExiste(boolean documentoJaExiste) {
        this.documentoJaExiste = documentoJaExiste;
    }

    public String getNomeContribuninte() {
        return nomeContribuninte;
    }

    public void setNomeContribuninte(String nomeContribuninte) {
        if (nomeContribuninte != null) {
            // Html.fromHtml decodes entities and drops markup, so "&amp;" is stored as "&".
            this.nomeContribuninte = (Html.fromHtml(nomeContribuninte)).toString();
        } else {
            this.nomeContribuninte = nomeContribuninte;
        }

    }

    public boolean isContribuinteValido() {
        return isContribuinteValido;
    }

    public void setIsContribuinteValido(boolean isContribuinteValido) {
        this.isContribuinteValido = isContribuinteValido;
    }

    /**
     * True only for exactly 200; other 2xx codes, which OkHttp itself treats as successful, return
     * false here.
     */
    public boolean isSuccessful() {

        return getLastIntResponseCode() == HttpURLConnection.HTTP_OK;
    }
}
