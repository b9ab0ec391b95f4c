package com.veltevex.efatura.dao.Concursos;

import com.veltevex.efatura.dao.Concurso;

import java.util.List;

/**
 * Contains the functions needed to get concursos from the respective portal
 */
public interface FaturaDaSorteDao {

	/**
	 * Returns the contests from the portal, or null when retrieval fails.
	 */
	List<Concurso> getConcursos(String nif, String pass);

}
