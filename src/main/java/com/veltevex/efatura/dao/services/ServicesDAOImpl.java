/*
 * Talks to the app-services HTTP endpoints through one HTTPConnection and parses the JSON replies
 * with org.json. getCaesFromNifList calls getRandomCaeList to pad the caller's NIFs, then sends
 * them in batches of 20. Each of the other lookups makes a single request. Failures are handled
 * differently per method. The properties and random-list lookups swallow errors and return partial
 * results. The code lookup skips failed batches but wraps setup errors in IOException. The venue
 * lookup skips bad items but turns a body that is not an array into IOException.
 */
package com.veltevex.efatura.dao.services;

import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.HTTPConnection;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.utils.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesDAOImpl implements ServicesDAO {

    /**
     * One connection per DAO, created in the constructor and used by every request method.
     */
    private HTTPConnection httpConnection;

    public ServicesDAOImpl() {
        httpConnection = new HTTPConnection();
    }

    @Override
    public Map<String, String> getPropertiesMap(long lastVersion) throws IOException {
        Resposta resp = httpConnection.getStringFromPost("https://appservices.example/cstore/?app=efaturaandroid&short=true", "getPropertiesMap", false, null);

        Map<String, String> retObj = new HashMap<>();
        if (resp != null) {
            try {
                JSONObject jo = new JSONObject(resp.getMessage());
                Log.d("ServicesDAOImpl", "getPropertiesMap:  " + jo.toString());

                // Expects {"c":[{"n":name,"v":value},…]}. A repeated name keeps its last value. A
                // null response gives an empty map, and a parse error stops the loop, so only the
                // entries read so far are returned.
                JSONArray prop_array = jo.getJSONArray("c");
                for (int i = 0; i < prop_array.length(); i++) {

                    JSONObject prop_item = prop_array.getJSONObject(i);

                    retObj.put(prop_item.getString("n"), prop_item.getString("v"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Log.d("ServicesDAOImpl", "getPropertiesMap: mapa " + retObj);
        return retObj;
    }


    @Override
    public List<String> getRandomCaeList() {
        List<String> retList = new ArrayList<>();

        try {
            // Any failure, including a null response or a missing "nifs" array, is caught here.
            // The result may be empty or partial, but it is never null.
            Resposta resp = httpConnection.getStringFromUrl("https://appservices.example/efatura/?type=cae&action=pending-nifs", "getcategorias");
            JSONObject jo = new JSONObject(resp.getMessage());
            Log.d("ServicesDAOImpl", "cae bdy::" + resp.getMessage());

            JSONArray caes_array = jo.getJSONArray("nifs");
            for (int i = 0; i < caes_array.length(); i++) {
                retList.add(caes_array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retList;
    }

    @Override
    public Map<String, String> getCaesFromNifList(List<String> lista) throws IOException {

        Map<String, String> retObj = new HashMap<>();

        try {
            // Null or empty input returns an empty map without making any request.
            if (lista == null || lista.size() == 0)
                return retObj;
            //agora preciso mandar para o servidor, obrigatoriamente
            JSONArray sub_array = new JSONArray();
            JSONObject request = new JSONObject();
            if (lista.size() > 0) {//envio a lista verdadeira e baralho para tentar condundir as cenas
                Log.d("ServicesDAOImpl", "SHUFFLE :  real list:" + lista.size());
                List<String> randomlist = this.getRandomCaeList();
                Log.d("ServicesDAOImpl", "SHUFFLE :  fake list:" + randomlist.size());
                // The server-supplied NIFs are appended to the caller's own list, which is changed
                // in place, and the whole list is shuffled. Each batch therefore mixes both kinds,
                // and the returned map may hold keys for the added NIFs.
                lista.addAll(randomlist);
                Collections.shuffle(lista);
            }
            // lista_size counts the NIFs not yet added; when it reaches 0, the final short batch
            // is sent. Example: 45 NIFs give batches of 20, 20 and 5, sent when i is 20, 40 and
            // 45.
            int lista_size = lista.size();
            int i = 1;
            for (String nif : lista) {
                sub_array.put(nif);
                lista_size--;
                if (sub_array.length() >= 20 || lista_size == 0) {
                    try {
                        request = new JSONObject();
                        request.put("items", sub_array);
                        Log.d("ServicesDAOImpl", i + " getcaesfromlist:  " + request.toString());

                        // The reply is a JSON object mapping each NIF to a string. Its keys are
                        // merged into the result, and a later batch overwrites an earlier one on a
                        // repeated NIF.
                        Resposta resp = httpConnection.getStringFromPostWithParamsAndBody("https://appservices.example/efatura/?type=cae&action=get", "GET", null, request.toString());
                        JSONObject jo = new JSONObject(resp.getMessage());
                        Log.d("ServicesDAOImpl", "getcaesfromlist: resp  " + jo.toString());

                        Iterator<?> keys = jo.keys();

                        while (keys.hasNext()) {//enquanto houver items
                            String current = keys.next().toString();//vamos ao item atual
                            retObj.put(current, jo.getString(current));//e adicionamos este à lista
                        }
                    } catch (Exception e) {
                        // A failed batch is only logged, with i as the position of its last NIF,
                        // and its NIFs are absent from the result. The remaining batches still
                        // run.
                        Log.d("ServicesDAOImpl", "getcaesfromlist:  error on " + i);
                    }
                    // Reset after every send, whether it succeeded or not, so no NIF is sent
                    // twice.
                    sub_array = new JSONArray();//limpar o array para nova iteração
                }
                i++;
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Errors outside a batch, such as while padding or shuffling the list, reach the
            // caller as IOException.
            throw new IOException(e);
        }


        return retObj;
    }

    @Override
    public boolean ispro(String nif) throws IOException {
        return false;
    }

    @Override
    public List<Emitente> getVenues(List<String> nifs, long since) throws IOException {
        SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Emitente> retObj = new ArrayList<>();

        JSONObject request = new JSONObject();
        JSONArray sub_array = null;
        try {
            sub_array = new JSONArray();
            for (String nif : nifs) {
                sub_array.put(nif);
            }

            // The body sent is {"nifOnly":true,"nifrefs":[…]}, listing the NIFs in the order
            // given.
            request.put("nifOnly", true);
            request.put("nifrefs", sub_array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("ServicesDAOImpl", "getVenues: " + request.toString());
        Resposta resp = httpConnection.getStringFromPostWithParamsAndBody("https://appservices.example/efatura/?type=venues&action=get", "getvenues", null, request.toString());
        // A body of exactly "{}" means no venues and returns an empty list; any other body must
        // parse as a JSON array.
        if (resp != null && "{}".equals(resp.getMessage())) {
            Log.d("ServicesDAOImpl", "getVenues:  empty response");
            return retObj;
        }
        Log.d("ServicesDAOImpl", "getVenues:  " + resp.getMessage());
        JSONArray venues = null;
        try {
            venues = new JSONArray(resp.getMessage());
            for (int i = 0; i < venues.length(); i++) {
                try {
                    // Each item needs every key read below, with "reported" as an int. An item
                    // lacking one is logged and left out, while the rest are kept.
                    JSONObject venue = venues.getJSONObject(i);
                    Emitente em = new Emitente();
                    em.setNif(venue.getString("nif"));
                    em.setFsquareid(venue.getString("id"));
                    em.setFsquarecatid(venue.getString("catid"));
                    em.setNomeParse(venue.getString("name"));
                    em.setAddress(venue.getString("address"));
                    em.setCommaSeparatedLocation(venue.getString("location"));
                    em.setWebpage(venue.getString("webpage"));
                    em.setPostalCode(venue.getString("postalcode"));
                    em.setCountry(venue.getString("country"));
                    em.setCity(venue.getString("city"));
                    em.setPrefix(venue.getString("reference"));
                    em.setReported(venue.getInt("reported"));
                    retObj.add(em);
                } catch (Exception ex) {
                    Log.d("ServicesDAOImpl", "getVenues: error parsing one item " + ex.getMessage());
                }
            }
        } catch (Exception e) {
            // A body that is not a JSON array becomes an IOException.
            throw new IOException(e);
        }

        return retObj;
    }
}
