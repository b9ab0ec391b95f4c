package com.veltevex.efatura.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltevex.efatura.ExporterActivity;
import com.veltevex.efatura.dao.Categoria;
import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.service.UpdateCategoriasService;
import com.veltevex.efatura.utils.Cae;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FacturasDB extends SQLiteOpenHelper {

	private Context ctx;
	private static FacturasDB faturasdb = null;
	private static SQLiteDatabase dbfinal;

	private String GET_TABLE_CONCURSOS = "select  numConcurso ,datarealizacao ,tipoConcurso ,totalMeusCupoesConcurso ,criacaoCupoesConcluida ,numCupaoVencedor ,minhaGamaCupoes ,totalCupoesConcurso ,tipoConcursoDesc ,vencedor ,concelho ,premio from concursos";

	private String GET_CONCURSO = "select  numConcurso ,datarealizacao ,tipoConcurso ,totalMeusCupoesConcurso ,criacaoCupoesConcluida ,numCupaoVencedor ,minhaGamaCupoes ,totalCupoesConcurso ,tipoConcursoDesc ,vencedor ,concelho ,premio from concursos where numConcurso=";

	private String GET_TABLE_CAES = "select  nifemitente ,cae from caes";

	private String GET_CAE = "select  nifemitente ,cae from caes where nifemitente=";

	private String GET_TABLE_CAES_IDS = "select  nifemitente from caes";

	/**
	 * Returns all concurso from concursos table.
	 * 
	 * @return List of Concursos
	 */
	public List<Concurso> getAllConcursos() {
		Log.d(FacturasDB.class.getName(), "getConcursos :" + GET_TABLE_CONCURSOS);
		List<Concurso> list = new ArrayList<Concurso>();
		Cursor cc = null;
		try {
			cc = getConnection().rawQuery(GET_TABLE_CONCURSOS, null);
			if (cc.moveToFirst()) {
				do {
					Concurso f = getConcursoFromCursor(cc);
					list.add(f);
				} while (cc.moveToNext());
			}
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error get all getConcursos");
		} finally {
			closeConnectionToDB(cc);
		}
		return list;
	}

	/**
	 * Returns one Concurso by id
	 * 
	 * @param id of concurso to be searched for
	 * @return Concurso
	 */
	public Concurso getConcurso(String id) {
		Log.d(FacturasDB.class.getName(), "getConcurso :" + GET_CONCURSO);
		Cursor cc = null;
		try {
			// The id is bound to the trailing ? and not concatenated into the SQL.
			cc = getConnection().rawQuery(GET_CONCURSO + " ?", new String[] { String.valueOf(id) });
			if (cc.moveToFirst()) {
				Concurso f = getConcursoFromCursor(cc);
				return f;
			}
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error get getConcurso");
		} finally {
			closeConnectionToDB(cc);
		}
		return null;
	}

	/**
	 * Extracting the Values from Concurso
	 * 
	 * @param Concurso
	 * @return ContentValues
	 */
	private ContentValues getValuesFromConcurso(Concurso concurso) {
		ContentValues values = new ContentValues();

		values.put("numConcurso", concurso.getNumConcurso());
		values.put("datarealizacao", concurso.getDataRealizacao());
		values.put("tipoConcurso", concurso.getTipoConcurso());
		values.put("totalMeusCupoesConcurso",
				concurso.getTotalMeusCupoesConcurso());
		values.put("criacaoCupoesConcluida",
				concurso.isCriacaoCupoesConcluida());
		values.put("numCupaoVencedor", concurso.getNumCupaoVencedor());
		values.put("minhaGamaCupoes", concurso.getMinhaGamaCupoes());

		values.put("totalCupoesConcurso",
				concurso.getTotalCupoesConcurso());
		values.put("tipoConcursoDesc", concurso.getTipoConcursoDesc());
		values.put("vencedor", concurso.isVencedor());
		values.put("concelho", concurso.getConcelho());
		values.put("premio", concurso.getPremio());
		return values;
	}

	/**
	 * Returns the Concurso from a Cursor intance
	 * 
	 * @param cc
	 * @return Concurso
	 */
	private Concurso getConcursoFromCursor(Cursor cc) {
		// The column indexes follow the select list in GET_TABLE_CONCURSOS and GET_CONCURSO, so
		// changing the order of either one breaks this mapping.
		Concurso c = new Concurso();
		c.setNumConcurso(cc.getInt(0));
		c.setDataRealizacao(cc.getString(1));
		c.setTipoConcurso(cc.getString(2));
		c.setTotalMeusCupoesConcurso(cc.getLong(3));
		// Booleans are stored as integers, and only 1 reads back as true.
		c.setCriacaoCupoesConcluida(cc.getInt(4) == 1 ? true: false);
		c.setNumCupaoVencedor(cc.getString(5));
		c.setMinhaGamaCupoes(cc.getString(6));

		c.setTotalCupoesConcurso(cc.getLong(7));
		c.setTipoConcursoDesc(cc.getString(8));
		c.setVencedor(cc.getInt(9) == 1 ? true: false);
		c.setConcelho(cc.getString(10));
		c.setPremio(cc.getString(11));
		return c;
	}

	// Caes
	/**
	 * Adds a list of caes in efatura db.
	 * 
	 * @param cc of cae
	 */
	public void addListaCaes(List<Cae> cc) {
		Cursor cursor = null;
		long start=System.currentTimeMillis();
		try {
			getConnection().beginTransaction();
			// The whole list is written in one transaction. An exception outside the inner insert
			// try skips setTransactionSuccessful, so everything is rolled back.
			Log.d(FacturasDB.class.getName(), "addListaCaes:"+(cc!=null?cc.size():0+"d"));
			List<String> inserted = new ArrayList<String>();
			cursor = getConnection().rawQuery(GET_TABLE_CAES_IDS, null);
			if (cursor.moveToFirst()) {
				do {
					inserted.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			for (Cae c : cc) {
				Log.d(FacturasDB.class.getName(), "Cae:"+c.getNif()+" - "+c.getCae());
				if (!inserted.contains(String.valueOf(c.getNif()))) {
					Log.d(FacturasDB.class.getName(), "Add cae "+c.getNif());
					// Recording the nif here makes a repeated nif later in the same list go to the
					// update branch instead of a second insert.
					inserted.add(c.getNif());
					try {
						getConnection()
								.insert("caes", null, getValuesFromCae(c));
					} catch (Exception e) {
						Log.d(FacturasDB.class.getName(), "Duplicated, not adding");
					}
				} else {
					Log.d(FacturasDB.class.getName(), "Update cae "+c.getNif());
					getConnection()
					.update("caes", getValuesFromCae(c), "nifemitente = ?", new String[] { String.valueOf(c.getNif()) });
				}
			}
			getConnection().setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(FacturasDB.class.getName(), "Error adding list of caes",e);
		} finally {
			getConnection().endTransaction();
			closeConnectionToDB(cursor);
		}
		Log.d(FacturasDB.class.getName(), "Adding "+cc.size()+" took "+(System.currentTimeMillis()-start));
	}

	/**
	 * Returns all caes in DB
	 * 
	 * @return HashMap
	 */
	public HashMap<String, String> getAllCaes() {
		Log.d(FacturasDB.class.getName(), "getCaes :" + GET_TABLE_CAES);
		HashMap<String, String> cc = new HashMap();
		Cursor cursor = null;
		try {
			cursor = getConnection().rawQuery(GET_TABLE_CAES, null);
			if (cursor.moveToFirst()) {
				do {
					String nif = cursor.getString(0);
					String cae = cursor.getString(1);
					cc.put(nif, cae);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error get all getAllCaes");
		} finally {
			closeConnectionToDB(cursor);
		}
		return cc;
	}

	/**
	 * Returns a single Cae from DB
	 * 
	 * @return Cae
	 */
	public Cae getCae(String nif) {
		Log.d(FacturasDB.class.getName(), "getCae :" + GET_CAE);
		Cursor cursor = null;
		try {
			cursor = getConnection().rawQuery(GET_CAE + " ?", new String[] { String.valueOf(nif) });
			if (cursor.moveToFirst()) {
				Cae c = getCaeFromCursor(cursor);
				return c;
			}
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error get getConcurso");
		} finally {
			closeConnectionToDB(cursor);
		}
		return null;
	}

	/**
	 * Extracting the Values from Cae
	 * 
	 * @param Cae
	 * @return ContentValues
	 */
	private ContentValues getValuesFromCae(Cae Cae) {
		ContentValues values = new ContentValues();
		values.put("nifemitente", Cae.getNif());
		values.put("cae", Cae.getCae());

		return values;
	}

	/**
	 * builds hashmap with <NIF,ACTIVIDADE> from the activities of the nifs in
	 * faturas database
	 * 
	 * @return HashMap
	 */
	public HashMap<String, String> getGuessSectorFatura(List<String> nifs) {
		Log.d(FacturasDB.class.getName(), "getGuessSectorFatura ");
		HashMap<String, String> atividades = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder(
					" select nifemitente, actividadeemitente, count (actividadeemitente) as num from facturas WHERE nifemitente IN (");
			int i = 0;
			// The list is joined into an IN clause, and a comma goes after every element except
			// the last.
			for (String nif : nifs) {
				// quotes are doubled so the value stays a single SQL string literal
				sb.append("'" + String.valueOf(nif).replace("'", "''") + "'");
				if (i < nifs.size() - 1) {
					sb.append(",");
				}
				i++;
			}
			sb.append(") and actividadeemitente not null group by nifemitente,actividadeemitente");
			Log.d(FacturasDB.class.getName(), "getGuessSectorFatura:"+sb.toString());
			cursor = getConnection().rawQuery(sb.toString(), null);
			if (cursor.moveToFirst()) {
				Log.d(FacturasDB.class.getName(), "getGuessSectorFatura found some:");
				do {
					// Only the first row for each nif is kept. The rows are not ordered by the
					// count column, so the activity chosen is whichever group the query returns
					// first.
					if (!atividades.containsKey(cursor.getString(0))) {
						atividades
								.put(cursor.getString(0), cursor.getString(1));
						Log.d(FacturasDB.class.getName(), "getGuessSectorFatura adding "+cursor.getString(0)+" - "+cursor.getString(1));
						// This changes the caller's list, which must support remove(). A
						// fixed-size list such as Arrays.asList throws here, and the map built so
						// far is returned without the CAE fallback.
						nifs.remove(cursor.getString(0));
					}
				} while (cursor.moveToNext());
			}
			// nifs still without an activity: use the category of their CAE
			for(String s:nifs){
				Categoria c=UpdateCategoriasService.getCategoriaByCae(ctx, null, s);
				if (c.getCategoriaBeneficio() != null) {
					atividades.put(s, c.getCategoriaBeneficio());
				}
			}
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error getGuessSectorFatura",e);
		} finally {
			closeConnectionToDB(cursor);
		}
		return atividades;
	}

	/**
	 * Returns the Cae from a Cursor intance
	 * 
	 * @param cc
	 * @return Cae
	 */
	private Cae getCaeFromCursor(Cursor cc) {
		Log.d(FacturasDB.class.getName(), "Building Cae...");
		Cae c = new Cae();
		c.setNif(cc.getString(0));
		c.setCae(cc.getString(1));
		Log.d(FacturasDB.class.getName(), "Built cae...");
		return c;
	}

	/**
	 * Sums the benefit for one year. A null nif means every nif from getAllNifs(), and a null
	 * categoria means the category list for that year (CATEGORIAS after 2014, CATEGORIAS_ANTIGAS
	 * otherwise).
	 */
	public float getBeneficioCategoria(int ano, String categoria, String nif) {
		Log.d(FacturasDB.class.getName(), "getBeneficioCategoria.:"+ano+" "+categoria+" nif:"+nif);
		List<String> nifs = Arrays
				.asList(new String[] { nif });
		if (nif == null) {
			nifs = getAllNifs();
		}
		List<String> categorias = Arrays
				.asList(new String[] { categoria });
		if (categoria == null) {
			if (ano > 2014) {
				categorias = Factura.CATEGORIAS;
			} else {
				categorias = Factura.CATEGORIAS_ANTIGAS;
			}
		}
		float valor = 0;
		for (String n : nifs) {
			Log.d(FacturasDB.class.getName(), "getBeneficioCategoria.: nif"+n);
			// Only the first 9 characters of each nif are used, so every nif must have at least 9
			// characters or substring throws.
			n = n.substring(0, 9);
			HashMap<String, TotaisFactura> totais = getSomatorioPorCategoria(
					ano, n);
			for (String cat : categorias) {
				Log.d(FacturasDB.class.getName(), "categotia.:"+cat);
				if (totais.get(cat) != null) {
					float valorCategoria = totais.get(cat)
							.getBeneficioSemLimites();
					// C01 to C04 and C77 are each capped at 250 per nif before being added. For
					// example, C01 = 300 and C02 = 100 add 250 + 100 = 350.
					if ("C03".equals(cat)) {
						if (valorCategoria > 250) {
							valorCategoria = 250;
						}
					} else if ("C04".equals(cat)) {
						if (valorCategoria > 250) {
							valorCategoria = 250;
						}
					} else if ("C01".equals(cat)) {
						if (valorCategoria > 250) {
							valorCategoria = 250;
						}
					} else if ("C02".equals(cat)) {
						if (valorCategoria > 250) {
							valorCategoria = 250;
						}
					} else if ("C77".equals(cat)) {
						if (valorCategoria > 250) {
							valorCategoria = 250;
						}
					}
					valor = valor + valorCategoria;
				}
				Log.d(FacturasDB.class.getName(), "getBeneficioCategoria :nif "+n+" ano:"+ano+" cat:"+cat+" beneficio:"+valor);
			}

		}
		// These caps apply to the running total across all categories and nifs, not to each
		// category. Since each one can only lower the value, several matching categories leave the
		// smallest cap. For example, a total of 900 with both C05 and C08 in the list ends at
		// 403.75.
		if(ano > 2014){
			for(String c:categorias){
				if ("C05".equals(c)) {
					if (valor > 1000) {
						valor = 1000;
					}
				}else if ("C06".equals(c)) {
					if (valor > 800) {
						valor = 800;
					}
				}else if ("C07".equals(c)) {
					if (valor > 502) {
						valor = 502;
					}
				}else if ("C08".equals(c)) {
					if (valor > 403.75) {
						valor = 403.75f;
					}
				}
			}
		}else{
			// Up to 2014 the whole total is capped at 250.
			if (valor > 250) {
				valor = 250;
			}
		}
		Log.d(FacturasDB.class.getName(), "getBeneficioCategoria :"+categoria+" beneficio:"+valor);
		return valor;
	}

	// DEFAULT TABLE FUNCTIONS- COMMONS
	/**
	 * Returns a Connection to the local sqlite DB. Reused
	 * SqliteOpen connection if already created.
	 * 
	 * @return Connection
	 */
	private synchronized SQLiteDatabase getConnection() {

		// The handle is static and shared by every instance. It is reopened if someone closed it.
		if (dbfinal == null) {
			dbfinal = getWritableDatabase();
		}
		if(!dbfinal.isOpen()){
			dbfinal=getWritableDatabase();
		}
		
		Log.i(FacturasDB.class.getName(),
				"dbfinal:" + ctx.getClass().getName() + " " + dbfinal.hashCode());

		return dbfinal;
	}

	/**
	 * Closes only the cursor. The shared database handle stays open.
	 */
	private void closeConnectionToDB(Cursor cursor) {
		Log.i(FacturasDB.class.getName(),
				"get instance from:closeConnectionToDB "
						+ ctx.getClass().getName());
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.i(FacturasDB.class.getName(),
					"closeConnectionToDBError closing cursor ", e);
		}
		
	}

	/**
	 * Returns the FacturasDB instance to singleton access.
	 * 
	 * @param Context
	 * @return FacturasDB
	 */
	public static synchronized FacturasDB getInstance(Context ctx) {
		Log.i(FacturasDB.class.getName(),
				"get instance from:" + ctx.getClass().getSimpleName());
		// Later calls get the existing instance whatever context they pass.
		if (faturasdb == null) {
			faturasdb = new FacturasDB(ctx);
			Log.i(FacturasDB.class.getName(), "New instance created!!");

		}
		return faturasdb;
	}

	/**
	 * Removes the FacturasDB instance to singleton access.
	 */
	public static synchronized void removeInstance() {
		// The static database handle is not cleared, so a new instance reuses the open handle.
		faturasdb = null;
	}

	public HashMap<String, Double> getTotalDespesaPorAno(int ano) {
		Log.d(FacturasDB.class.getName(), "send to watch getTotalDespesaPorAno:");
		HashMap<String, Double> final_=new HashMap<String, Double>();
		Cursor cursor = null;
		try {
			// Amounts are stored in cents. A sum of 12345 becomes 123.45 after dividing by 100 and
			// rounding to 2 places.
			cursor = getConnection()
					.rawQuery(
							"select nifadquirente, sum(valortotal), sum(valortotaliva) ,count(*) from facturas where  (actividadeProf<>'0' ) and  ( estadobeneficio='R' or estadobeneficio='B' ) and   ( tipodocumento='FT' or tipodocumento='FR'  or tipodocumento='VD'  or tipodocumento='FS' )  and ano = "+ ano+" " +" group by nifadquirente",
							null);
			if (cursor.moveToFirst()) {
				do {
					Log.d(FacturasDB.class.getName(), "send to watch: :"+cursor.getString(0)+" - "+cursor.getDouble(1));
					final_.put(cursor.getString(0),  Utilities.round(cursor.getDouble(1)/100, 2));
				} while (cursor.moveToNext());
			}
			// The first cursor is closed before the variable is reused, because the finally block
			// only closes the second one.
			closeConnectionToDB(cursor);
			// Totals for the other document types are subtracted, but only for nifadquirente
			// values that already appeared in the first query. Both sides are rounded before
			// subtracting.
			cursor =getConnection()
					.rawQuery(
							"select nifadquirente, sum(valortotal), sum(valortotaliva) ,count(*) from facturas where  (actividadeProf<>'0' ) and  ( estadobeneficio='R' or estadobeneficio='B' ) and   ( tipodocumento<>'FT'and tipodocumento<>'FR'  and tipodocumento<>'VD' and tipodocumento<>'FS' )  and ano = "+ ano+" " +" group by nifadquirente ",
							null);
			if (cursor.moveToFirst()) {
				do {
					Log.d(FacturasDB.class.getName(), "send to watch: :"+cursor.getString(0)+" - "+cursor.getDouble(1));
					if(final_.containsKey(cursor.getString(0))){
						final_.put(cursor.getString(0),final_.get(cursor.getString(0))-Utilities.round(cursor.getDouble(1)/100, 2));
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error get all getConcursos");
		} finally {
			closeConnectionToDB(cursor);
		}
		return final_;
	}

	public void deleteExporttedFile() {
		Log.d(ExporterActivity.class.getName(), "deleting file");
		try {
			// getExternalCacheDir() can return null when external storage is unavailable. The
			// resulting exception is caught and only logged.
			String containeri = ctx.getExternalCacheDir().getAbsolutePath();
			Log.d(ExporterActivity.class.getName(), "deleting file path:"+containeri);
			File f= new File(containeri + "/faturas/"
					+ "faturas.xls");
			// The file is removed only when the VM exits, not when this method returns.
			f.deleteOnExit();
		} catch (Exception e) {
			Log.d(ExporterActivity.class.getName(), "error deleting file path");
			e.printStackTrace();
		}
		Log.d(ExporterActivity.class.getName(), "deleted");
		
	}
}
