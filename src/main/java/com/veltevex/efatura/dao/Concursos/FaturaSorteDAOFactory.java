package com.veltevex.efatura.dao.Concursos;

import android.content.Context;

import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;

import java.util.List;

/**
 * Factory to get the respective FaturaSorteDao, built with the credentials of the first account stored in the database.
 *
 */
public class FaturaSorteDAOFactory {

	/**
	 * Return the Implemented class that resolves the Interface and the functions needed to retrieve data about Cupoes and Concursos
     * @param context the context used to open the database
     * @return the FaturaDaSorteDao
     */
	public static FaturaDaSorteDao getFaturaSorteDAO(Context context) {
		// get contas from DB
		FacturasDB db = FacturasDB.getInstance(context);

		// Only the first stored account is used; with no accounts, nif and pass stay null and are
		// still passed to the DAO.
		List<Contribuinte> contas = db.getContas(false);
		Log.d(EFacturaFactory.class.getName(), "Contas na base de dados: " + contas.size());

		String nif=null,pass=null;

		if (contas != null && contas.size() > 0) {
			nif = contas.get(0).getNif();
			pass = contas.get(0).getPass();
		}

		// A new DAO, with its own HTTP connection and cookies, is built on every call.
		return new FaturaSorteDAOImpl(nif,pass);
	}

}
