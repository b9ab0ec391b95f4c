/*
 * Declares remote lookups: a name-to-value properties map, a NIF list, codes keyed by NIF, a pro
 * flag per NIF, and venue records for NIFs.
 */
package com.veltevex.efatura.dao.services;

import com.veltevex.efatura.dao.Emitente;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ServicesDAO {

    Map<String, String> getPropertiesMap(long lastVersion) throws IOException;

    List<String> getRandomCaeList();

    Map<String, String> getCaesFromNifList(List<String> lista) throws IOException;

    boolean ispro(String nif) throws IOException;

    List<Emitente> getVenues(List<String> nifs, long since) throws IOException;
}
