/*
 * Keeps the app's local SQLite store of invoices (facturas, plus the backup table facturas2),
 * issuer records (emitentes), one CAE code per issuer nif (caes), concursos and taxpayer accounts,
 * and computes totals and benefits from them. Instances come only from getInstance, and apart from
 * the schema callbacks and the helpers they call with their own handle, methods reach the database
 * through getConnection, which opens one writable handle kept in a static field and reopens it
 * only when it is missing or closed; closeConnectionToDB closes cursors, never the database. Sync
 * code writes through addListaFacturas, addListaEmitentes, addListaCaes and addListaConcursos,
 * while screens read through the getAll*, pesquisaFacturas and statistics methods, whose cursor
 * readers depend on the column order of the SQL constant each one queries. deleteFactura,
 * deleteAllFacturas for one nif and disableAccount end by calling calculateValues, which rebuilds
 * the benefit map saved through BeneficioLocalDB.
 */
package com.veltevex.efatura.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltevex.efatura.ExporterActivity;
import com.veltevex.efatura.dao.Categoria;
import com.veltevex.efatura.dao.Concurso;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.EncryptionUtil;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.dao.GastosSector;
import com.veltevex.efatura.service.UpdateCaesService;
import com.veltevex.efatura.service.UpdateCategoriasService;
import com.veltevex.efatura.utils.BeneficioLocalDB;
import com.veltevex.efatura.utils.Cae;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Because it extends SQLiteOpenHelper, the framework calls onCreate for a new database and
 * onUpgrade when the stored version is below the one this class passes to super; both receive
 * their own handle and must not use getConnection.
 */
public class FacturasDB extends SQLiteOpenHelper {
	/**
	 * Context from the first getInstance call, handed to UpdateCategoriasService,
	 * UpdateCaesService, Utilities, BeneficioLocalDB and EncryptionUtil, and used to find the
	 * external cache directory for exports.
	 */
	private Context ctx;

	/**
	 * Singleton returned by getInstance and set back to null by removeInstance.
	 */
	private static FacturasDB faturasdb;

	/**
	 * Per-nif account color cache shared by all instances; getColorByNif is the only writer, and
	 * no code in this class removes or refreshes entries, so a color saved later through
	 * updateConta is not picked up for a nif already cached.
	 */
	private static HashMap<String, Integer> colorMap = new HashMap<String, Integer>();


	/**
	 * Column order of a fresh install; facturas2 below repeats it exactly, which the INSERT ...
	 * SELECT * statements in disableAccount and enableAccount rely on, since they copy values by
	 * position rather than by column name.
	 */
	private String CREATE_FACTURAS_TABLE = "CREATE TABLE facturas(idDocumento STRING PRIMARY KEY,nifemitente TEXT , tipodocumento TEXT , numerodocumento TEXT , hashdocumento TEXT , origemregisto TEXT , origemregistodes TEXT , nomeemitente TEXT , nifadquirente TEXT , nomeadquirente TEXT , tipodicomentodes TEXT , dataemissaodocumento TEXT ,valortotal DOUBLE , valortotaliva DOUBLE , estadobeneficio TEXT , estadobeneficiodesc TEXT , actividadeemitente TEXT , actividadeemitentedes TEXT, datacriacaodb TEXT, dataatualizacaodbdb TEXT, fsquareid TEXT, actividadeProf TEXT default 'A' ,duplicadaposs integer default 0,ano integer default 0,dataemissaolong integer default 0,comunicacaoComerciante integer default 1,comunicacaoConsumidor integer default 1,valorTotalDespesasGerais DOUBLE , valorTotalSetorBeneficio DOUBLE , estadoBeneficioEmitente TEXT , estadoBeneficioDescEmitente TEXT , existeTaxaNormal integer default 1)";

	/**
	 * Backup table for invoices of disabled accounts; it has to keep the same columns in the same
	 * order as facturas, because moving rows between the two tables uses SELECT * without a column
	 * list.
	 */
	private String CREATE_FACTURAS_TABLE2 = "CREATE TABLE facturas2(idDocumento STRING PRIMARY KEY,nifemitente TEXT , tipodocumento TEXT , numerodocumento TEXT , hashdocumento TEXT , origemregisto TEXT , origemregistodes TEXT , nomeemitente TEXT , nifadquirente TEXT , nomeadquirente TEXT , tipodicomentodes TEXT , dataemissaodocumento TEXT ,valortotal DOUBLE , valortotaliva DOUBLE , estadobeneficio TEXT , estadobeneficiodesc TEXT , actividadeemitente TEXT , actividadeemitentedes TEXT, datacriacaodb TEXT, dataatualizacaodbdb TEXT, fsquareid TEXT, actividadeProf TEXT default 'A' ,duplicadaposs integer default 0,ano integer default 0,dataemissaolong integer default 0,comunicacaoComerciante integer default 1,comunicacaoConsumidor integer default 1,valorTotalDespesasGerais DOUBLE , valorTotalSetorBeneficio DOUBLE , estadoBeneficioEmitente TEXT , estadoBeneficioDescEmitente TEXT , existeTaxaNormal integer default 1)";

	/**
	 * Base query for full invoice reads. Its 31 columns in this order are what
	 * getFacturaFromCursor reads by index, with emitentes.fsquareid at position 20 and
	 * emitentes.aliasname at 21. The LEFT JOIN on fsquareid keeps invoices that have no matching
	 * emitente, and for them both of those columns read back null, even when the invoice row
	 * itself has an fsquareid.
	 */
	private String GET_FACTURAS_TABLE = "select  facturas.idDocumento ,facturas.nifemitente ,facturas.tipodocumento ,facturas.numerodocumento ,facturas.hashdocumento ,facturas.origemregisto ,facturas.origemregistodes ,facturas.nomeemitente ,facturas.nifadquirente ,facturas.nomeadquirente ,facturas.tipodicomentodes ,facturas.dataemissaodocumento,facturas.valortotal ,facturas.valortotaliva,facturas.estadobeneficio,facturas.estadobeneficiodesc,facturas.actividadeemitente ,facturas.actividadeemitentedes ,facturas.datacriacaodb ,facturas.dataatualizacaodbdb ,emitentes.fsquareid ,emitentes.aliasname ,facturas.actividadeProf ,facturas.duplicadaposs ,facturas.comunicacaoComerciante ,facturas.comunicacaoConsumidor ,facturas.valorTotalDespesasGerais ,facturas.valorTotalSetorBeneficio ,facturas.estadoBeneficioEmitente ,facturas.estadoBeneficioDescEmitente ,facturas.existeTaxaNormal from facturas LEFT JOIN emitentes ON facturas.fsquareid=emitentes.fsquareid ";

	/**
	 * Reads facturas alone without the emitentes join; fsquareid is listed twice so the second
	 * copy sits where GET_FACTURAS_TABLE has aliasname, keeping positions 0 to 23 the same as in
	 * the base query.
	 */
	private String GET_FACTURAS_TABLE_NO_MATCH = "select  facturas.idDocumento ,facturas.nifemitente ,facturas.tipodocumento ,facturas.numerodocumento ,facturas.hashdocumento ,facturas.origemregisto ,facturas.origemregistodes ,facturas.nomeemitente ,facturas.nifadquirente ,facturas.nomeadquirente ,facturas.tipodicomentodes ,facturas.dataemissaodocumento,facturas.valortotal ,facturas.valortotaliva,facturas.estadobeneficio,facturas.estadobeneficiodesc,facturas.actividadeemitente ,facturas.actividadeemitentedes ,facturas.datacriacaodb ,facturas.dataatualizacaodbdb ,facturas.fsquareid ,facturas.fsquareid ,facturas.actividadeProf ,facturas.duplicadaposs from facturas ";


	/**
	 * This fragment and the nif and fsquareid ones below are appended after a base query; callers
	 * add a '?' right after each and bind the value, so the ids never go into the SQL text.
	 */
	private String GET_FACTURAS_TABLE_WHERE_ID = " WHERE facturas.idDocumento = ";

	private String GET_FACTURAS_TABLE_WHERE_NIF = " WHERE facturas.nifemitente = ";

	/**
	 * Keeps only rows that carry an activity code; getActivdadeFromEmitente appends it after the
	 * nif clause, so it starts with AND.
	 */
	private String AND_FACTURAS_COM_ACTIVIDADE_NOT_NULL = " AND facturas.actividadeemitente is not null  ";

	private String AND_FACTURAS_FSQUARE_ID = " AND facturas.fsquareid = ";

	/**
	 * One row per facturas.fsquareid, sorted by issuer name; every invoice with a null fsquareid
	 * falls into one shared group, and SQLite picks which of the grouped rows supplies the other
	 * columns.
	 */
	private String GET_EMITENTES = "select  facturas.nifemitente ,facturas.nomeemitente ,facturas.actividadeemitente ,facturas.actividadeemitentedes ,emitentes.aliasname ,emitentes.fsquareid from facturas left JOIN emitentes ON facturas.nifemitente=emitentes.nifemitente group by facturas.fsquareid order by facturas.nomeemitente";


	/**
	 * An empty cae counts as missing, the same as NULL.
     * The left join keeps facturas with no caes row. Those come back with a NULL cae and are
     * treated like an empty CAE.
	 */
	private String GET_EMITENTES_SEM_CAE = "select  distinct(facturas.nifemitente) from facturas left JOIN caes ON caes.nifemitente=facturas.nifemitente where cae IS NULL or cae=''";

	/**
	 * Pairs each nif with a non-empty CAE. The WHERE on caes.cae drops the rows the left join left
	 * unmatched, so only nifs that have a caes row come back, and since nifemitente is the caes
	 * primary key each nif appears once.
	 */
	private String GET_EMITENTES_COM_CAE = "select  distinct(facturas.nifemitente),caes.cae from facturas left JOIN caes ON caes.nifemitente=facturas.nifemitente where cae IS NOT NULL AND cae<>''";

	/**
	 * Issuers with no aliasname fall into a single group.
     * The left join keeps faturas with no emitentes row, giving null aliasname and fsquareid.
     * Grouping yields one row per aliasname value, and SQLite picks which faturas row fills the
     * other columns.
	 */
	private String GET_EMITENTESFORINSERT = "select  facturas.nifemitente ,facturas.nomeemitente ,facturas.actividadeemitente ,emitentes.aliasname ,emitentes.fsquareid from facturas left JOIN emitentes ON facturas.nifemitente=emitentes.nifemitente group by emitentes.aliasname order by facturas.nomeemitente";


	/**
	 * Per-issuer aggregate: sum and count of valortotal, with document type and benefit state
	 * taken from one of the grouped rows. GET_EMITENTES_WITH_VALOR_GROUPBY is the suffix that
	 * supplies the grouping and the order by total.
	 */
	private String GET_EMITENTES_WITH_VALOR = "select  facturas.nifemitente ,facturas.nomeemitente , facturas.actividadeemitente ,facturas.actividadeemitentedes ,emitentes.aliasname ,emitentes.address ,emitentes.pref ,emitentes.parseid ,emitentes.fsquareid ,caes.cae , sum( valortotal ) as total,  count(facturas.valortotal) as num ,facturas.tipodocumento,facturas.estadobeneficio from facturas left JOIN emitentes ON facturas.fsquareid=emitentes.fsquareid left JOIN caes ON caes.nifemitente=facturas.nifemitente";

	/**
	 * Column order read by getFaturasPorCategoria: cae 0, valortotal 1, nifemitente 2,
	 * tipodocumento 3, estadobeneficio 4, idDocumento 5. Invoices whose issuer nif has no caes row
	 * come back with a null cae.
	 */
	private String GET_FATURAS_WITH_VALOR = "select  caes.cae  , facturas.valortotal  , facturas.nifemitente  , facturas.tipodocumento,facturas.estadobeneficio,facturas.idDocumento from  facturas left JOIN caes on facturas.nifemitente=caes.nifemitente ";

	/**
	 * Lists the first 24 columns in the same order as GET_FACTURAS_TABLE, so a cursor from it
	 * lines up with getFacturaFromCursor up to duplicadaposs.
	 */
	private String GET_FACTURAS_WITH_CAE = "select facturas.idDocumento ,facturas.nifemitente ,facturas.tipodocumento ,facturas.numerodocumento ,facturas.hashdocumento ,facturas.origemregisto ,facturas.origemregistodes ,facturas.nomeemitente ,facturas.nifadquirente ,facturas.nomeadquirente ,facturas.tipodicomentodes ,facturas.dataemissaodocumento,facturas.valortotal ,facturas.valortotaliva,facturas.estadobeneficio,facturas.estadobeneficiodesc,facturas.actividadeemitente ,facturas.actividadeemitentedes ,facturas.datacriacaodb ,facturas.dataatualizacaodbdb ,emitentes.fsquareid ,emitentes.aliasname ,facturas.actividadeProf ,facturas.duplicadaposs from emitentes,  facturas left JOIN caes on facturas.nifemitente=caes.nifemitente ";

	/**
	 * Groups on both fsquareid and nif, so one issuer nif spread over two fsquareids yields two
	 * rows; order by the summed total, largest first.
	 */
	private String GET_EMITENTES_WITH_VALOR_GROUPBY = " group by facturas.fsquareid,facturas.nifemitente order by  total  desc";

	private String GET_EMITENTE = "select  nifemitente ,nomeemitente ,actividadeemitente ,actividadeemitentedes from facturas";

	/**
	 * Base for id scans; addListaFacturas appends its own where clause for the buyer nif and, for
	 * the deletion check, the year.
	 */
	private String GET_IDSFACTURAS_TABLE = "select  idDocumento from facturas";

	/**
	 * Id and date-text pairs that migrateDatas reads to fill ano and dataemissaolong for existing
	 * rows.
	 */
	private String GET_IDSFACTURAS_TABLE_COM_DATAS = "select  idDocumento , dataemissaodocumento from facturas";

	/**
	 * nifemitente is not unique here: several rows may share a nif with different fsquareids,
	 * which is why getAllEmitentesToHashMap keeps a list per nif. Uniqueness is only enforced on
	 * fsquareid, through CREATE_FSQAREID_INDEX.
	 */
	private String CREATE_EMITENTES_TABLE = "CREATE TABLE emitentes ( id INTEGER PRIMARY KEY AUTOINCREMENT ,nifemitente STRING ,nomeFinancas TEXT , actividadeemitentedes TEXT , actividadeemitente TEXT , aliasname TEXT , nifpt TEXT , location TEXT,  fsquarecatid TEXT,  country TEXT , city TEXT  ,postalCode TEXT , webpage TEXT , address TEXT  ,fsquareid TEXT,pref TEXT ,parseid TEXT, reported integer )";

	/**
	 * Column order read by getEmitenteFromCursor; the projection in getEmitenteFromFsquareId lists
	 * the same seventeen columns in the same order.
	 */
	private String GET_EMITENTES_TABLE = "select  nifemitente ,nomeFinancas ,actividadeemitentedes ,actividadeemitente ,aliasname ,nifpt ,location ,fsquarecatid ,country ,city ,postalCode ,webpage ,address ,fsquareid ,pref ,parseid ,reported from emitentes";


	private String GET_ALL_PARSEIDS = "select  parseid from emitentes";

	/**
	 * DISTINCT applies to the nif and activity pair, so a nif whose invoices carry several
	 * activities returns several rows; getAllNifsFromAllFaturas keeps whichever comes last for
	 * each nif.
	 */
	private String GET_NIFS_EMITENTES = "select  distinct(facturas.nifemitente) , facturas.actividadeemitente from facturas";

	private String GET_NIFS_EMITENTES_WITH_REF = "select facturas.nifemitente , facturas.numerodocumento from facturas";

	/**
	 * Column order read by getAllFacturasStats: nif 0, tipodocumento 1, nomeemitente 2, valortotal
	 * 3, estadobeneficio 4, aliasname 5, actividadeemitente 6, dataemissaodocumento 7.
	 */
	private String GET_FACTURAS_TABLE_FOR_STATS = "select  facturas.nifemitente ,facturas.tipodocumento ,facturas.nomeemitente ,facturas.valortotal ,facturas.estadobeneficio,emitentes.aliasname,facturas.actividadeemitente,facturas.dataemissaodocumento from facturas LEFT JOIN emitentes ON facturas.fsquareid=emitentes.fsquareid ";


	/**
	 * Ends with IN so getFacturasByIdList can append its parenthesised id list; columns 0 to 10
	 * are read in exactly the order listed here.
	 */
	private String GET_FACTURAS_TABLE_FOR_DIALOG_LIST = "select  facturas.nifemitente ,facturas.tipodocumento ,facturas.nomeemitente ,facturas.valortotal ,facturas.estadobeneficio,emitentes.aliasname,facturas.actividadeemitente,facturas.dataemissaodocumento,facturas.nomeadquirente,facturas.nifadquirente,facturas.idDocumento from facturas LEFT JOIN emitentes ON facturas.fsquareid=emitentes.fsquareid where  facturas.idDocumento  IN ";


	/**
	 * contanif is the primary key, so one account row per nif. contapass holds what
	 * encryptNewMethod produced, contacor an int color, and contaenabled 1 or 0 as written by
	 * getValuesFromConta.
	 */
	private String CREATE_ACCOUNTS_TABLE = "CREATE TABLE accounts(contanif STRING PRIMARY KEY,contapass TEXT , contanome TEXT , contacor TEXT , contaprincipal integer default 0,contaenabled integer default 1,contalastupdate integer default 0)";
	/**
	 * Column order read by getContribuinteFromCursor, from contanif at 0 to contalastupdate at 6.
	 */
	private String GET_ACCOUNTS_TABLE = "select  contanif, contapass, contanome, contacor, contaprincipal, contaenabled, contalastupdate from accounts";



	/**
	 * numConcurso is the key addListaConcursos uses to choose between update and insert; the
	 * boolean columns end up holding 1 or 0.
	 */
	private String CREATE_TABLE_CONCURSOS = "CREATE TABLE concursos(numConcurso TEXT PRIMARY KEY  NOT NULL, datarealizacao TEXT , tipoConcurso TEXT , totalMeusCupoesConcurso LONG , criacaoCupoesConcluida BOOLEAN , numCupaoVencedor LONG , minhaGamaCupoes STRING , totalCupoesConcurso LONG , tipoConcursoDesc STRING , vencedor BOOLEAN ,concelho STRING , premio STRING  )";

	private String GET_TABLE_CONCURSOS = "select  numConcurso ,datarealizacao ,tipoConcurso ,totalMeusCupoesConcurso ,criacaoCupoesConcluida ,numCupaoVencedor ,minhaGamaCupoes ,totalCupoesConcurso ,tipoConcursoDesc ,vencedor ,concelho ,premio from concursos";


	/**
	 * Removes the concursos rows whose totalMeusCupoesConcurso is 0.
	 */
	private String DELETE_EMPTY_CONCURSOS = "delete from concursos where totalMeusCupoesConcurso =0 ";


	/**
	 * Ends at '=' so getConcurso can append a bound placeholder for the id.
	 */
	private String GET_CONCURSO = "select  numConcurso ,datarealizacao ,tipoConcurso ,totalMeusCupoesConcurso ,criacaoCupoesConcluida ,numCupaoVencedor ,minhaGamaCupoes ,totalCupoesConcurso ,tipoConcursoDesc ,vencedor ,concelho ,premio from concursos where numConcurso=";


	private String GET_TABLE_CONCURSOS_IDS = "select  numConcurso from concursos";


	/**
	 * One CAE per nif: nifemitente is the primary key, and addListaCaes updates instead of
	 * inserting when the nif is already present.
	 */
	private String CREATE_CAE_TABLE = "CREATE TABLE caes(nifemitente STRING PRIMARY KEY,cae TEXT ) ";

	private String GET_TABLE_CAES = "select  nifemitente ,cae from caes";

	/**
	 * Ends at '=' so getCae can append a bound placeholder for the nif.
	 */
	private String GET_CAE = "select  nifemitente ,cae from caes where nifemitente=";



	/**
	 * Read by addListaCaes to learn which nifs already have a row before it writes.
	 */
	private String GET_TABLE_CAES_IDS = "select  nifemitente from caes";


	/**
	 * Unique on emitentes.fsquareid, so addListaEmitentes and addOrUpdateEmitente delete any row
	 * with the same fsquareid before inserting. SQLite lets several rows hold NULL in a unique
	 * index, so rows without an fsquareid are not limited.
	 */
	private final String CREATE_FSQAREID_INDEX = "CREATE UNIQUE INDEX fsqareidindex  on emitentes ( fsquareid)";


	/**
	 * Shared open handle, static so it outlives removeInstance and is reused by a later instance;
	 * getConnection replaces it only when it is null or closed.
	 */
	private static SQLiteDatabase dbfinal;
	/**
	 * Cached account count for getNumAccounts; 0 means unknown and forces a query, and addConta,
	 * deleteConta and deleteAllContas set it back to 0 after changing the accounts table.
	 */
	private int numContas = 0;


	/**
	 * Private so instances come only from getInstance. The name and version 10 passed to super
	 * decide the callbacks: a missing database gets onCreate, and an existing one with a lower
	 * version gets onUpgrade with its old number.
	 */
	private FacturasDB(Context ctx) {
		super(ctx, "efatura", null, 10);
		this.ctx = ctx;
	}

	/**
	 * Creates every table, and the fsquareid index, at the current schema in one pass, so a fresh
	 * install does not go through onUpgrade; a table or column added later has to appear both here
	 * and in onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.d(FacturasDB.class.getName(), "ON create new table");
		db.execSQL(CREATE_FACTURAS_TABLE);
		db.execSQL(CREATE_FACTURAS_TABLE2);
		db.execSQL(CREATE_EMITENTES_TABLE);
		db.execSQL(CREATE_TABLE_CONCURSOS);
		db.execSQL(CREATE_CAE_TABLE);
		// Created after emitentes, the table it indexes.
		db.execSQL(CREATE_FSQAREID_INDEX);
		db.execSQL(CREATE_ACCOUNTS_TABLE);
	}

	/**
	 * Applies the schema steps each older version lacks. The equality branches are exclusive, one
	 * per starting version 1 to 6, and each repeats every later step up to version 6; the three
	 * range branches after them run in sequence for any version below their bound. From version 5,
	 * for example, it adds the fsquareid index and four facturas columns, then creates accounts
	 * and migrates them, creates facturas2 and adds the five columns of version 10. From version 7
	 * only the range branches run, and from 9 only the last.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.d(FacturasDB.class.getName(), "Checking if update is needed, current :" + oldVersion + " newVersion :" + newVersion);

		if (oldVersion == 1) {
			Log.d(FacturasDB.class.getName(), "Dropping old table");
			// Dropped so CREATE_EMITENTES_TABLE below can build it with the current columns; any
			// emitente rows of a version 1 database are lost.
			db.execSQL("DROP TABLE IF EXISTS emitentes");
			db.execSQL("ALTER TABLE facturas ADD fsquareid STRING");
			db.execSQL("ALTER TABLE facturas ADD actividadeProf STRING default 'A' ");
			db.execSQL("ALTER TABLE facturas ADD duplicadaposs integer default 0 ");

			Log.d(FacturasDB.class.getName(), "Creating new table");
			db.execSQL(CREATE_EMITENTES_TABLE);
			db.execSQL(CREATE_TABLE_CONCURSOS);
			db.execSQL(CREATE_CAE_TABLE);
			db.execSQL(CREATE_FSQAREID_INDEX);
			// ano and dataemissaolong are added without a default on this path, so existing rows
			// hold NULL; getNotMigratedFacturaCount counts NULL or 0, and the public migrateDatas
			// can fill them later.
			db.execSQL("ALTER TABLE facturas ADD ano INTEGER");
			db.execSQL("ALTER TABLE facturas ADD dataemissaolong INTEGER");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoComerciante INTEGER default 1 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoConsumidor INTEGER default 1 ");

		}
		if (oldVersion == 2) {
			db.execSQL("ALTER TABLE facturas ADD actividadeProf STRING default 'A' ");
			db.execSQL(CREATE_TABLE_CONCURSOS);
			db.execSQL("ALTER TABLE facturas ADD duplicadaposs integer default 0 ");
			db.execSQL(CREATE_CAE_TABLE);
			db.execSQL(CREATE_FSQAREID_INDEX);
			db.execSQL("ALTER TABLE facturas ADD ano INTEGER");
			db.execSQL("ALTER TABLE facturas ADD dataemissaolong INTEGER");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoComerciante INTEGER default 1 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoConsumidor INTEGER default 1 ");
		}
		if (oldVersion == 3) {
			db.execSQL(CREATE_TABLE_CONCURSOS);
			db.execSQL("ALTER TABLE facturas ADD duplicadaposs integer default 0 ");
			db.execSQL("ALTER TABLE emitentes ADD cae STRING ");
			db.execSQL(CREATE_CAE_TABLE);
			db.execSQL(CREATE_FSQAREID_INDEX);
			db.execSQL("ALTER TABLE facturas ADD ano INTEGER");
			db.execSQL("ALTER TABLE facturas ADD dataemissaolong INTEGER");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoComerciante INTEGER default 1 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoConsumidor INTEGER default 1 ");

			// Runs with the upgrade's own handle: getConnection would ask the helper for a
			// database while the helper is still opening this one, which SQLiteOpenHelper refuses.
			migrateDatas(db);
		}
		if (oldVersion == 4) {
			db.execSQL(CREATE_CAE_TABLE);
			db.execSQL(CREATE_FSQAREID_INDEX);
			db.execSQL("ALTER TABLE facturas ADD ano INTEGER");
			db.execSQL("ALTER TABLE facturas ADD dataemissaolong INTEGER");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoComerciante INTEGER default 1 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoConsumidor INTEGER default 1 ");
		}
		if (oldVersion == 5) {
			db.execSQL(CREATE_FSQAREID_INDEX);
			// From version 5 the two date columns default to 0, which getNotMigratedFacturaCount
			// also treats as not migrated.
			db.execSQL("ALTER TABLE facturas ADD ano INTEGER  default 0 ");
			db.execSQL("ALTER TABLE facturas ADD dataemissaolong INTEGER default 0 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoComerciante INTEGER default 1 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoConsumidor INTEGER default 1 ");

		}
		if (oldVersion == 6) {
			db.execSQL("ALTER TABLE facturas ADD comunicacaoComerciante INTEGER default 1 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoConsumidor INTEGER default 1 ");

		}
		// Range checks from here on: a version below 8 gets this step and every one after it.
		if (oldVersion < 8) {
			db.execSQL(CREATE_ACCOUNTS_TABLE);
			// Copies the accounts kept outside the database into the new table through this db
			// handle, for the same reason migrateDatas is given db above.
			migrateAccounts(db);
		}
		if (oldVersion < 9) {
			db.execSQL(CREATE_FACTURAS_TABLE2);
		}
		if (oldVersion < 10) {
			// new columns to check the issuer's benefit state
			db.execSQL("ALTER TABLE facturas ADD valorTotalDespesasGerais DOUBLE  ");
			db.execSQL("ALTER TABLE facturas ADD valorTotalSetorBeneficio DOUBLE  ");
			db.execSQL("ALTER TABLE facturas ADD estadoBeneficioEmitente TEXT  ");
			db.execSQL("ALTER TABLE facturas ADD estadoBeneficioDescEmitente TEXT  ");
			db.execSQL("ALTER TABLE facturas ADD existeTaxaNormal integer default 1");

		}
	}

	/**
	 * Disable account, invoices are moved to backup table
	 * @param nif nif associated
	 */
	public void disableAccount(String nif){
		// Normalises the nif with Utilities.getNumeroDeContribuinteSemBarra before every query.
		// The count taken first is compared after the copy: rows are deleted from facturas only
		// when facturas2 then holds exactly as many for this nif, so a failed or partial copy
		// leaves the main table as it was. For example 40 invoices copied as 40 are removed from
		// facturas; if the copy throws and facturas2 holds 0, nothing is deleted.
		String cleanNif = Utilities.getNumeroDeContribuinteSemBarra(nif);
		try {
			int count =getFacturaCount(cleanNif);
			Log.d(FacturasDB.class.getName(), "Start disableAccount");
			try {
				// INSERT ... SELECT * copies by column position, so it depends on facturas2 having
				// the facturas column order; a failure here is logged and the method goes on to
				// the count check.
				getConnection().execSQL("INSERT INTO facturas2 SELECT * FROM facturas where nifadquirente=?", new Object[]{cleanNif});
			} catch (Exception ex) {
				Log.d(FacturasDB.class.getName(), "Error disableAccount move invoice", ex);
			}
			Log.d(FacturasDB.class.getName(), "done disableAccount");
			if(count==getFacturaCount(cleanNif, "facturas2")){
				Log.d(FacturasDB.class.getName(), "deleting facturas from main table");
				deleteAllFacturas(cleanNif);
			}
			// The account is found by exact nif or prefix and saved with enabled false;
			// updateConta also stamps contalastupdate with the current time, which changes the
			// order getContaStartsWith returns.
			Contribuinte contribuinte=getContaStartsWith(cleanNif);
			contribuinte.setEnabled(false);
			updateConta(contribuinte);
			// Rebuilds the stored benefit totals from whatever is left in facturas, whether or not
			// rows were moved out.
			calculateValues();
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error disableAccount ",e);
		}
	}

	/**
	 * Enable account, invoices are moved to main table
	 * @param nif nif associated
	 */
	public void enableAccount(String nif){
		// Reverse of disableAccount: rows go back to facturas and are then deleted from facturas2
		// in two statements without a transaction. Both sit in the same try, so if the insert
		// throws the delete is skipped and the backup rows stay in facturas2.
		String cleanNif = Utilities.getNumeroDeContribuinteSemBarra(nif);
		try {
			Log.d(FacturasDB.class.getName(), "Start enableAccount");
			try {
				getConnection().execSQL("INSERT INTO facturas SELECT * FROM facturas2 where nifadquirente=?", new Object[]{cleanNif});
				getConnection().execSQL("delete from facturas2 where nifadquirente=?", new Object[]{cleanNif});
			} catch (Exception ex) {
				Log.d(FacturasDB.class.getName(), "Error enableAccount move invoice", ex);
			}
			Log.d(FacturasDB.class.getName(), "done enableAccount");
			// When the backup holds nothing more for this nif, deleteAllFacturas on facturas2
			// removes no rows; its effect is the calculateValues call inside it, which refreshes
			// totals now that the invoices are back in facturas.
			if( 0==getFacturaCount(cleanNif,  "facturas2")){
				Log.d(FacturasDB.class.getName(), "deleting facturas from backup table");
				deleteAllFacturas(cleanNif, "facturas2");
			}
			Contribuinte contribuinte=getContaStartsWith(cleanNif);
			contribuinte.setEnabled(true);
			updateConta(contribuinte);
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error disableAccount ",e);
		}
	}



    /**
     * Fills ano and dataemissaolong for existing rows through the shared connection; onUpgrade
     * calls the overload below with its own handle instead.
     */
    public void migrateDatas() {
        migrateDatas(getConnection());
    }

    /**
     * Loads every id and date into a map first and closes the cursor, then updates row by row
     * inside one transaction. A null or unparseable date is counted as a failure and skipped while
     * the other rows continue; only an exception outside the per-row try skips
     * setTransactionSuccessful, and then endTransaction rolls back every update. For example
     * '2015-03-20' sets ano 2015 and dataemissaolong to midnight of that day in the device time
     * zone.
     */
    public void migrateDatas(SQLiteDatabase db) {
        Log.d(FacturasDB.class.getName(), "Start migrating datas");

        // Only the leading yyyy-MM-dd part has to match: SimpleDateFormat.parse(String) stops
        // after the pattern, so a date text with a time after it still parses.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        long starT = System.currentTimeMillis();

        try {
            db.beginTransaction();
            HashMap<String, String> mapaDatas = new HashMap<String, String>();

            Cursor cursor = db
                    .rawQuery(GET_IDSFACTURAS_TABLE_COM_DATAS, null);
            if (cursor.moveToFirst()) {
                do {
                    Log.d(FacturasDB.class.getName(), "mapaDatas put:" + cursor);
                    mapaDatas.put(cursor.getString(0), cursor.getString(1));
                    Log.d(FacturasDB.class.getName(), "mapaDatas put:" + cursor.getString(0) + " - " + cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();

            Set<String> keys = mapaDatas.keySet();
            Log.d(FacturasDB.class.getName(), "mapaDatas has:" + mapaDatas.size());

            int fails = 0;
            int sucess = 0;
            for (String key : keys) {
                try {
                    ContentValues cv = new ContentValues();
                    // Parsing fills the formatter's calendar, which is read below
                    df.parse(mapaDatas.get(key));
                    cv.put("idDocumento", key);
                    cv.put("ano", df.getCalendar().get(Calendar.YEAR));
                    cv.put("dataemissaolong", df.getCalendar().getTimeInMillis());
                    Log.d(FacturasDB.class.getName(), "Migrating : " + key + " from:" + mapaDatas.get(key) + " year:" + df.getCalendar().get(Calendar.YEAR));
                    db.update("facturas", cv, "idDocumento = ?", new String[]{key});
                    sucess++;
                } catch (Exception ex) {
                    fails++;
                    Log.d(FacturasDB.class.getName(), "Failed Migrating : " + key + " from:" + mapaDatas.get(key) + " year:" + df.getCalendar().get(Calendar.YEAR) + " ex:" + ex.getMessage());
                }
            }
            // Reached even when some rows failed, so the successful updates are kept; failures are
            // only reported in the log line below.
            db.setTransactionSuccessful();
            Log.d(FacturasDB.class.getName(), "Migrate data:" + mapaDatas.size() + " failures:" + fails + " success:" + sucess + " took:" + (System.currentTimeMillis() - starT));


        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error migrateDatas datas", ex);
        } finally {
            db.endTransaction();

        }
    }


    /**
     * Counts invoices whose ano is NULL or 0, the state rows stay in until migrateDatas or a write
     * through getValuesFromFactura sets ano. Any error also returns 0, the same as an empty table.
     */
    public int getNotMigratedFacturaCount() {
        Log.d(FacturasDB.class.getName(), "getNotMigratedFacturaCount ");
        Cursor cursor = null;
        try {
            String queryString = "SELECT COUNT(idDocumento) FROM facturas where ano is null or ano = 0";
            cursor = getConnection().rawQuery(queryString, null);

            if (cursor.moveToFirst()) {

                return cursor.getInt(0);

            } else {
                return 0;
            }

        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error getNotMigratedFacturaCount ", ex);
        } finally {
            closeConnectionToDB(cursor);
        }
        return 0;
    }


    /**
     * ano 0 means the count covers every year.
     */
    public int getNumFacturasByNif(String nif) {
        return getNumFacturasByNif(nif, 0);
    }


    /**
     * The nif is normalised and bound, while a positive ano is appended to the SQL as a number;
     * ano 0 or below counts every year. For example a buyer nif and 2016 count only that buyer's
     * invoices with ano = 2016. Errors are logged and give 0.
     */
    public int getNumFacturasByNif(String nif, int ano) {

        nif = Utilities.getNumeroDeContribuinteSemBarra(nif);
        Log.d(FacturasDB.class.getName(), "getNumFacturasByNif " + nif);
        Cursor cursor = null;
        try {
            String queryString = "SELECT COUNT(idDocumento) FROM facturas where nifadquirente = ? "
                    + ((ano > 0) ? " and ano=" + ano : "");

            cursor = getConnection().rawQuery(queryString, new String[]{nif});

            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count;
            } else {
                return 0;
            }

        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error getNumFacturasByNif ", ex);
        } finally {
            closeConnectionToDB(cursor);
        }
        return 0;
    }

    /**
     * Keys left out of the values are untouched by an update and get the column default on insert.
     * fsquareid goes in only when updateFsquareId is true, and duplicadaposs only when
     * updateDuplicada is true.
     */
    private ContentValues getValuesFromFactura(Factura item, boolean isToCreate, boolean isFromSyncToServer, boolean updateFsquareId, boolean updateDuplicada) {
        // Column names match CREATE_FACTURAS_TABLE; every call writes the invoice fields, ano,
        // dataemissaolong, both communication flags and the issuer-benefit columns, and the flags
        // decide only the optional keys.
        ContentValues cv = new ContentValues();
        cv.put("idDocumento", item.getIdDocumento());
        cv.put("nifemitente", item.getNifEmitente());
        cv.put("tipodocumento", item.getTipoDocumento());
        cv.put("numerodocumento", item.getNumeroDocumento());
        cv.put("hashdocumento", item.getHashDocumento());
        cv.put("origemregisto", item.getOrigemRegisto());
        cv.put("origemregistodes", item.getOrigemRegistoDesc());
        cv.put("nomeemitente", item.getNomeEmitente());
        cv.put("nifadquirente", item.getNifAdquirente());
        cv.put("nomeadquirente", item.getNomeAdquirente());
        cv.put("tipodicomentodes", item.getTipoDocumentoDesc());

        cv.put("dataemissaodocumento", item.getDataEmissaoDocumento());
        cv.put("valortotal", item.getValorTotal());
        cv.put("valortotaliva", item.getValorTotalIva());
        cv.put("estadobeneficio", item.getEstadoBeneficio());
        cv.put("estadobeneficiodesc", item.getEstadoBeneficioDesc());
        cv.put("actividadeemitente", item.getActividadeEmitente());
        cv.put("actividadeemitentedes", item.getActividadeEmitenteDesc());
        cv.put("actividadeProf", item.getActividadeProf());
        if (updateFsquareId) {
            cv.put("fsquareid", item.getFsqareId());
        }

        // A new row gets both stamps; an update from a sync refreshes only dataatualizacaodbdb and
        // leaves datacriacaodb as inserted, which is the column getAllFaturasByDataCriacao sorts
        // on.
        if (isToCreate) {
            cv.put("datacriacaodb", System.currentTimeMillis());
            cv.put("dataatualizacaodbdb", System.currentTimeMillis());
        }

        if (isToCreate || isFromSyncToServer) {
            cv.put("dataatualizacaodbdb", System.currentTimeMillis());
        }

        if (updateDuplicada) {
            cv.put("duplicadaposs", item.getDuplicadaStatus());
        }

        cv.put("ano", item.getAno());
        cv.put("dataemissaolong", item.getDateLong());
        // Booleans are stored as 1 or 0, and getFacturaFromCursor turns them back by comparing
        // with 1.
        cv.put("comunicacaoComerciante", item.isComunicacaoComerciante() ? 1 : 0);
        cv.put("comunicacaoConsumidor", item.isComunicacaoConsumidor() ? 1 : 0);
        cv.put("valorTotalDespesasGerais", item.getValorTotalDespesasGerais());
        cv.put("valorTotalSetorBeneficio", item.getValorTotalSectorBeneficio());
        cv.put("estadoBeneficioEmitente", item.getEstadoBeneficioEmitente());
        cv.put("estadoBeneficioDescEmitente", item.getEstadoBeneficioEmitenteDesc());
        cv.put("existeTaxaNormal", item.isExisteTaxaNormal() ? 1 : 0);


        return cv;
    }

    /**
     * Changes only duplicadaposs for one invoice; an unknown id updates no row, and an exception
     * is only logged.
     */
    public void setDuplicadaStatus(String idDocumento, int duplicadaStatus) {
        ContentValues cv = new ContentValues();
        cv.put("duplicadaposs", duplicadaStatus);
        try {
            getConnection().update("facturas", cv, "idDocumento = ?", new String[]{idDocumento});
        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error setDuplicadaPossivel item");
        }
    }


    /**
     * Builds a CAE-to-category map from every category the service knows, then reads each invoice
     * with its issuer CAE and credits it to the category of the longest matching prefix. Invoices
     * with no match, including those whose issuer has no CAE, go to an 'others' category built
     * here, which joins the map whenever at least one row was read; with no rows the returned list
     * is empty. Category objects from the service are incremented in place, so the returned
     * objects carry the sums.
     */
    public List<Categoria> getFaturasPorCategoria(int ano) {
        Cursor cursor = null;
        Map<String, Categoria> map = new HashMap<String, Categoria>();
        List<Categoria> results = new ArrayList<Categoria>();
        Map<String, Categoria> caes = new HashMap<String, Categoria>();

        List<String> idCategorias = UpdateCategoriasService.getAllValues(ctx, "categoria.id");

        for (String key : idCategorias) {
            Categoria cat = UpdateCategoriasService.getCategoriaById(ctx, key);
            if (cat == null) continue;
            Log.d(FacturasDB.class.getName(), "Categoria com chave :" + key + " is: " + cat.getCaeList() + " cat:" + cat.getName());
            List<String> caesList = cat.getCaeList();
            for (String cae : caesList) {
                // When two categories list the same CAE code, the one read later replaces the
                // earlier one in this map.
                caes.put(cae, cat);
            }
        }

        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append(GET_FATURAS_WITH_VALOR);
            // ano 0 or below reads invoices of every year.
            if (ano > 0) {
                queryBuilder.append(" where ").append("ano").append(" = ").append(ano);
            }
            cursor = getConnection().rawQuery(queryBuilder.toString(), null);

            Log.d(FacturasDB.class.getName(), "getFaturasPorCategoria query :" + queryBuilder.toString());

            Categoria categoriaOutra = new Categoria("others", new ArrayList<String>(), "https://ss1.4sqi.net/img/categories_v2/arts_entertainment/default_64.png", UpdateCategoriasService.DEFAULT_COR, "Others", "Outros");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Categoria catItem = null;
                    String key = cursor.getString(0);

                    // The full CAE code wins, then ever shorter prefixes of it
                    if (key != null) {
                        // Example: CAE '47111' tries '47111', then '4711', '471', '47' and '4',
                        // and the first one found in caes wins. The substring calls need a key of
                        // at least four characters; anything thrown inside the loop ends it in the
                        // outer catch.
                        if (caes.get(key) != null) {
                            catItem = caes.get(key);
                        } else if (caes.get(key.substring(0, 4)) != null) {
                            catItem = caes.get(key.substring(0, 4));
                        } else if (caes.get(key.substring(0, 3)) != null) {
                            catItem = caes.get(key.substring(0, 3));
                        } else if (caes.get(key.substring(0, 2)) != null) {
                            catItem = caes.get(key.substring(0, 2));
                        } else if (caes.get(key.substring(0, 1)) != null) {
                            catItem = caes.get(key.substring(0, 1));
                        }
                    }

                    if (catItem != null) {
                        // The first invoice of a category stores the service's instance in map;
                        // later invoices of that category get the same object back and add to it.
                        Categoria cat = map.get(catItem.getId());
                        if (cat != null) {
                            // incrementValor receives valortotal, tipodocumento and
                            // estadobeneficio; how each one changes the sum is decided inside
                            // Categoria.
                            cat.incrementValor(cursor.getFloat(1), cursor.getString(3), cursor.getString(4));
                        } else {
                            catItem.incrementValor(cursor.getFloat(1), cursor.getString(3), cursor.getString(4));
                            cat = catItem;
                        }
                        map.put(catItem.getId(), cat);
                    } else {
                        Log.d(FacturasDB.class.getName(), (key != null ? "add outro cae 1:" : "add outro cae:") + key);
                        // Each unmatched CAE, null included, is added to the others category's CAE
                        // list once per invoice, and the invoice's total is counted there.
                        categoriaOutra.addcae(key);
                        categoriaOutra.incrementValor(cursor.getFloat(1), cursor.getString(3), cursor.getString(4));
                        Log.d(FacturasDB.class.getName(), (key != null ? "Outros nif1:" : "Outros nif:") + cursor.getString(2));
                    }

                } while (cursor.moveToNext());

                // Added after the loop so a single others entry is returned, however many invoices
                // fell into it.
                map.put(categoriaOutra.getId(), categoriaOutra);

                for (String keyItem : map.keySet()) {
                    Categoria item = map.get(keyItem);
                    results.add(item);
                }
            }
        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error getSectorWithValor ", ex);
        } finally {
            closeConnectionToDB(cursor);
        }

        return results;
    }

    /**
     * Only reached from addOrUpdateFactura after faturaExists reported the id as absent.
     */
    private void addFactura(Factura item, boolean updateFsquareId) {
        Log.d(FacturasDB.class.getName(), "Adding factura for  " + (item != null ? (item.getNomeEmitente() + " - " + item.getEstadoBeneficio()) : "null"));

        try {
            // Every insert gets both timestamps and duplicadaposs, while fsquareid is stored only
            // when updateFsquareId is true. Insert errors are logged and dropped.
            getConnection().insert("facturas", null, getValuesFromFactura(item, true, false, updateFsquareId, true));
        } catch (Exception ex) {
            Log.d(FacturasDB.class.getName(), "Error inserting item");
        }
    }

    /**
     * Chooses insert or update with a separate existence query per invoice and no transaction;
     * addListaFacturas makes the same choice for a whole list by reading the existing ids once
     * inside a transaction.
     */
    public void addOrUpdateFactura(Factura item, boolean isfromSyncToServer) {
        Log.d(FacturasDB.class.getName(), "addOrUpdateFactura for  " + (item != null ? (item.getIdDocumento() + " - " + item.getNomeEmitente() + " " + item.getValorTotal()) : "null") + " " + item.getFsqareId() + " update:" + isfromSyncToServer);

        // An update passes the sync flag on as updateFsquareId, always writes duplicadaposs and
        // sets dataatualizacaodbdb to now.
        if (faturaExists(item.getIdDocumento())) {
            updateFactura(item, isfromSyncToServer);
        } else {
            // The sync flag is passed on as updateFsquareId, so a new invoice keeps its fsquareid
            // only when it comes from a sync.
            addFactura(item, isfromSyncToServer);
        }
    }

    /**
     * Loads one batch for the buyer nifAdquirente in a single transaction: invoices whose buyer is
     * not an enabled account are skipped, unknown ids are inserted and known ids updated.
     * firstSync decides whether fsquareid is written and updateAviailablePartial whether
     * duplicadaposs is, while updateAviailable turns on removal of local invoices the batch left
     * out. Any exception ends the work, skips setTransactionSuccessful and so rolls back the whole
     * batch.
     */
    public void addListaFacturas(List<Factura> facturasList, boolean firstSync, int qtdeFacturas, boolean updateAviailable, boolean updateAviailablePartial, String nifAdquirente) {

        // Keys are enabled account nifs after getNumeroDeContribuinteSemBarra; each invoice's
        // buyer nif is looked up exactly as it arrives, without that step.
        HashMap<String, String> nifList = getNifMap();
        String numeroDeContribuinteSemTipo = Utilities.getNumeroDeContribuinteSemBarra(nifAdquirente);
        long start = System.currentTimeMillis();
        boolean doCommit = false;
        Cursor cr = null;
        Log.d(FacturasDB.class.getName(), "addListaFacturas:" + facturasList.size());
        try {
            getConnection().beginTransaction();
            doCommit = true;

            HashMap<String, String> existingDocs = new HashMap<String, String>();
            String whereMaster = "";
            String[] whereArgs = null;
            // With a null buyer nif both the id scan and the later deletion check cover the
            // invoices of every account.
            if (numeroDeContribuinteSemTipo != null) {
                whereMaster = " where nifadquirente=?";
                whereArgs = new String[]{numeroDeContribuinteSemTipo};
            }
            // Existing ids are read once, so inside the loop the insert-or-update choice is a map
            // lookup rather than a query per invoice.
            cr = getConnection().rawQuery(GET_IDSFACTURAS_TABLE + whereMaster, whereArgs);
            if (cr.moveToFirst()) {
                do {
                    existingDocs.put(cr.getString(0), cr.getString(0));
                } while (cr.moveToNext());
            }

            HashMap<String, String> uploadFromServer = new HashMap<String, String>();
            for (Factura factura : facturasList) {
                // uploadFromServer records every accepted id, inserted or updated, and is the set
                // the deletion check compares local ids against.
                if (nifList.containsKey(factura.getNifAdquirente())) {
                    uploadFromServer.put(factura.getIdDocumento(), factura.getIdDocumento());
                    if (!existingDocs.containsKey(factura.getIdDocumento())) {
                        getConnection().insert("facturas", null, getValuesFromFactura(factura, true, false, firstSync, updateAviailablePartial));
                    } else {
                        getConnection().update("facturas", getValuesFromFactura(factura, false, true, firstSync, updateAviailablePartial)
                                , "idDocumento = ?",
                                new String[]{factura.getIdDocumento()});
                    }
                }
            }

            // Closed here because cr is reassigned below; the finally closes whichever cursor cr
            // holds at the end.
            closeConnectionToDB(cr);

            Log.d("DELETINGFATURAS", "addListaFacturas :allowDeletes:" + updateAviailable);
            if (updateAviailable) {
                HashMap<String, String> holdDBValues = new HashMap<String, String>();
                Log.d("DELETINGFATURAS", "A ler facturas depois de " + qtdeFacturas);

                // The ids are read again after the inserts, so new rows are included too; they are
                // all in uploadFromServer and so never count as missing. Only the years the server
                // was asked for, qtdeFacturas on, can be missing from its answer.
                cr = getConnection().rawQuery(GET_IDSFACTURAS_TABLE + (whereArgs == null ? " where" : whereMaster + " and") + " ano >= ?",
                        whereArgs == null ? new String[]{String.valueOf(qtdeFacturas)} : new String[]{numeroDeContribuinteSemTipo, String.valueOf(qtdeFacturas)});
                // holdDBValues ends up with the local ids for the requested years, including rows
                // this batch just inserted.
                if (cr.moveToFirst()) {
                    do {
                        holdDBValues.put(cr.getString(0), cr.getString(0));
                    } while (cr.moveToNext());
                }
                Log.d("DELETINGFATURAS", "Items na db depois de " + qtdeFacturas + " : " + holdDBValues.size());
                // Example: with qtdeFacturas 2016, local ids A, B and C for 2016 on, and a batch
                // holding A and B, only C is missing; one is below 10, so C is deleted. If 12 were
                // missing none would be deleted, and with none missing nothing runs.
                int itemsToDelete = 0;
                for (Iterator<String> keyIt = holdDBValues.keySet().iterator(); keyIt.hasNext(); ) {
                    String idDocumento = keyIt.next();
                    if (!uploadFromServer.containsKey(idDocumento)) {
                        Log.d("DELETINGFATURAS", idDocumento + " NÃO esta no servidr, conta para remover");
                        itemsToDelete++;
                    }
                }
                // Local invoices missing from the server are only removed when just a few are missing
                if (itemsToDelete < 10 && itemsToDelete > 0) {
                    Log.d("DELETINGFATURAS", " Deleting " + itemsToDelete + " items from server");
                    for (Iterator<String> keyIt = holdDBValues.keySet().iterator(); keyIt.hasNext(); ) {
                        String idDocumento = keyIt.next();
                        if (!uploadFromServer.containsKey(idDocumento)) {
                            Log.d("DELETINGFATURAS", idDocumento + " NÃO esta no servidr, apagar on DB");
                            getConnection().delete("facturas", "idDocumento = ?", new String[]{idDocumento});
                        }
                    }
                } else {
                    Log.d("DELETINGFATURAS", "NOT Deleting " + itemsToDelete + " items from server");
                }
            }
            getConnection().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error adding list of fatuas", e);
        } finally {
            // doCommit turns true only after beginTransaction returned, so endTransaction is
            // called only when a transaction was actually begun.
            if (doCommit) {
                try {
                    getConnection().endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            closeConnectionToDB(cr);
        }
        long time = System.currentTimeMillis() - start;
        Log.d(FacturasDB.class.getName(), "Adding " + facturasList.size() + " took " + time + "ms");
    }


    /**
     * Replaces emitente rows by fsquareid inside one transaction: each input row first deletes any
     * stored row with the same fsquareid, which the unique index allows only once, and then
     * inserts. An exception stops the loop and rolls back every change of the batch, including
     * deletes already done.
     */
    public void addListaEmitentes(List<Emitente> emitentesList) {
        Log.d(FacturasDB.class.getName(), "Adding emitentes List.." + ((emitentesList != null) ? emitentesList.size() : "null"));
        long start = System.currentTimeMillis();
        try {
            getConnection().beginTransaction();
            for (Emitente emitente : emitentesList) {
                // Delete before insert makes this a replace; rows for other fsquareids are left
                // alone.
                getConnection().delete("emitentes", "fsquareid = ?", new String[]{emitente.getFsquareid()});
                getConnection().insert("emitentes", null, getValuesFromEmitente(emitente));
            }
            getConnection().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error inserting list of emitentes", e);
        } finally {
            getConnection().endTransaction();
        }
        long time = System.currentTimeMillis() - start;
        Log.d(FacturasDB.class.getName(), "Add emitentes took :" + time);
    }

    /**
     * Looks up one invoice by id through a bound parameter and the full join; returns null when
     * the id is absent or the query fails.
     */
    public Factura getFactura(String idDocumetno) {
        Log.d(FacturasDB.class.getName(), "getFactura for  " + idDocumetno);
        Factura res = null;
        Cursor cr = null;
        try {
            cr = getConnection().rawQuery(GET_FACTURAS_TABLE + GET_FACTURAS_TABLE_WHERE_ID + "?", new String[]{idDocumetno});
            if (cr != null && cr.moveToFirst()) {
                res = getFacturaFromCursor(cr);
            }
        } catch (Exception ex) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", ex);
        } finally {
            closeConnectionToDB(cr);
        }

        return res;
    }

    /**
     * Finds an invoice by issuer nif, date text and exact total among rows with origemregisto 'E'.
     * The nif and date are bound, but the total is written into the SQL as a double literal, so it
     * has to equal the stored valortotal exactly; the first matching row is returned, or null.
     */
    public Factura getFacturaFromEmitente(String nifEmitente, String date, Double valor) {
        Log.d(FacturasDB.class.getName(), "getFactura for  " + nifEmitente + "-" + date + "-" + valor);
        Factura res = null;
        Cursor cr = null;
        try {
            String FACTURA_NIF_DATA_VALOR = GET_FACTURAS_TABLE +
                    GET_FACTURAS_TABLE_WHERE_NIF + "?" +
                    " AND facturas.dataemissaodocumento = " + "?" +
                    " AND facturas.valortotal = " + valor  +
                    " AND facturas.origemregisto='E'";
            cr = getConnection().rawQuery(FACTURA_NIF_DATA_VALOR, new String[]{nifEmitente, date});
            if (cr != null && cr.moveToFirst()) {
                res = getFacturaFromCursor(cr);
            }
        } catch (Exception ex) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", ex);
        } finally {
            closeConnectionToDB(cr);
        }

        return res;
    }

    /**
     * Reads facturas alone, without the emitentes join, for the issuer's rows that have a non-null
     * activity, and converts the first one; any failure is logged and leaves null as the result.
     */
    public Factura getActivdadeFromEmitente(String nifEmitente) {
        Log.d(FacturasDB.class.getName(), "getActivdadeFromEmitente for  " + nifEmitente + " " +
                GET_FACTURAS_TABLE_NO_MATCH +
                GET_FACTURAS_TABLE_WHERE_NIF + "'" + nifEmitente + "'" +
                AND_FACTURAS_COM_ACTIVIDADE_NOT_NULL);
        Factura res = null;
        Cursor cr = null;
        try {
            String query = GET_FACTURAS_TABLE_NO_MATCH +
                    GET_FACTURAS_TABLE_WHERE_NIF + "?" +
                    AND_FACTURAS_COM_ACTIVIDADE_NOT_NULL;
            cr = getConnection().rawQuery(query, new String[]{nifEmitente});
            if (cr != null && cr.moveToFirst()) {
                res = getFacturaFromCursor(cr);
            }
        } catch (Exception ex) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", ex);
        } finally {
            closeConnectionToDB(cr);
        }

        return res;
    }

    /**
     * Returns the document number of one invoice of this issuer with origemregisto 'E', or null;
     * with no order by, which row comes first is left to SQLite.
     */
    public String getNumerodocumentoFromFacturaFromComerciante(String nif) {
        Log.d(FacturasDB.class.getName(), "getUmaFacturaFromComerciante for  " + nif);
        String numeroDocumento = null;
        Cursor cr = null;
        try {
            String nifQuery = "select numerodocumento from facturas  where nifemitente=? and origemregisto='E'";
            cr = getConnection().rawQuery(nifQuery, new String[]{nif});
            if (cr != null && cr.moveToFirst()) {
                numeroDocumento = cr.getString(0);
            }
        } catch (Exception ex) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", ex);
        } finally {
            closeConnectionToDB(cr);
        }

        return numeroDocumento;
    }
	

	/**
	 * Reads columns strictly by position, so the cursor must follow GET_FACTURAS_TABLE's order; a
	 * new column goes at the end of that query and is read here at the matching index.
	 */
	private Factura getFacturaFromCursor(Cursor cursor){
		int idx = 0;
		Factura item = new Factura();
		item.setIdDocumento(cursor.getString(idx++));
		item.setNifEmitente(cursor.getString(idx++));
		item.setTipoDocumento(cursor.getString(idx++));
		item.setNumeroDocumento((cursor.getString(idx++)));
		item.setHashDocumento(cursor.getString(idx++));
		item.setOrigemRegisto(cursor.getString(idx++));
		item.setOrigemRegistoDesc(cursor.getString(idx++));
		item.setNomeEmitente(cursor.getString(idx++));
		// Reads column 7 again, the one just consumed, so nomeFinancas keeps the stored
		// nomeemitente even after the alias below replaces nomeEmitente.
		item.setNomeFinancas((cursor.getString(idx-1)));
		item.setNifAdquirente(cursor.getString(idx++));
		item.setNomeAdquirente((cursor.getString(idx++)));
		item.setTipoDocumentoDesc(cursor.getString(idx++));
		item.setDataEmissaoDocumento((cursor.getString(idx++)));
		item.setValorTotal(cursor.getDouble(idx++));
		item.setValorTotalIva(cursor.getDouble(idx++));
		item.setEstadoBeneficio(cursor.getString(idx++));
		item.setEstadoBeneficioDesc(cursor.getString(idx++));
		item.setActividadeEmitente(cursor.getString(idx++));
		item.setActividadeEmitenteDesc(cursor.getString(idx++));
		item.setDataCriacao(cursor.getLong(idx++));
		item.setDataActualizacao(cursor.getLong(idx++));
		// In GET_FACTURAS_TABLE this is emitentes.fsquareid, so it reads null when no emitente row
		// carries the invoice's fsquareid.
		item.setFsqareId((cursor.getString(idx++)));
		// Position 21 is aliasname in GET_FACTURAS_TABLE; a null alias leaves the issuer name as
		// stored in facturas.
		if(cursor.getColumnCount()>20 && cursor.getString(idx)!=null)
			item.setNomeEmitente(cursor.getString(idx));//associated name overrides the emitente name
		// Advances past the alias column whether or not it replaced the name, so the reads below
		// stay aligned.
		idx++;
		item.setActividadeProf(cursor.getString(idx++));
		item.setDuplicadaStatus(cursor.getInt(idx++));
		item.setComunicacaoComerciante(cursor.getInt(idx++)==1);
		item.setComunicacaoConsumidor(cursor.getInt(idx++)==1);
		item.setValorTotalDespesasGerais(cursor.getDouble(idx++));
		item.setValorTotalSectorBeneficio(cursor.getDouble(idx++));
		item.setEstadoBeneficioEmitente(cursor.getString(idx++));
		item.setEstadoBeneficioEmitenteDesc(cursor.getString(idx++));
		return item;
	}
	
	/**
	 * Get all stored faturas
	 * @return all stored faturas
	 */
	public  List<Factura> getAllFacturas() {
		// No filters: every invoice of every year and state.
		return getAllFacturas(0, null, null);
	}
	
	/**
	 * Get all faturas filtered by ano and estado
	 * @return matching faturas
	 */
	public  List<Factura> getAllFacturas(int ano, String beneficio) {
		// Emitente and activity filters left out.
		return getAllFacturas(ano, beneficio, null);
	}
	
	
	/**
	 * Get all faturas filtered by ano and estado
	 * @return matching faturas
	 */
	public  List<Factura> getAllFacturas(int ano, String beneficio, String emitente) {
		return getAllFacturas(ano, beneficio, emitente,null,false);
	}
	
	public  List<Factura> getAllFacturas(int ano, String beneficio, String emitente, String actividade) {
		return getAllFacturas(ano, beneficio, emitente,actividade, false );
	}
	
	/**
	 * Get all faturas matching the given filters
	 * @return matching faturas
	 */
	public  List<Factura> getAllFacturas(int ano, String beneficio, String emitente, String actividade, boolean onlyNotReported) {
		
		
		// Builds one SELECT from the filters, binding nif, activity and state and writing ano as a
		// number. Example: ano 2016, beneficio 'R' and emitente 'N' give ' where
		// facturas.nifemitente = ? and ano =2016 and estadobeneficio = ? ' with args N and R. With
		// ano 0, a nif and no state, the clause ends in 'and ', which is cut off below. Errors are
		// logged and the rows read so far are returned.
		Log.d(FacturasDB.class.getName(), "getAllFacturas ano:"+ano+" estado:"+beneficio+" emitente:"+emitente+" actividade:"+actividade+" onlyNotReported:"+onlyNotReported);
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        
        try {
        	StringBuilder queryS = new StringBuilder();
        	List<String> args = new ArrayList<String>();
        	queryS.append(GET_FACTURAS_TABLE);
        	
        	// Opens the where clause when any filter is set. Each filter appended below ends in
        	// "and ", which is dropped when no other condition follows it.
        	if(ano>0 || (beneficio!=null && !"".equals(beneficio))
        			||(emitente!=null && !"".equals(emitente)) || (actividade!=null && !"".equals(actividade)) 
        			|| onlyNotReported)
        		queryS.append(" where ");
        	if(onlyNotReported)
        		queryS.append("  comunicacaoComerciante = 0 and comunicacaoConsumidor = 1 and origemregisto='A' and ");
        	if(emitente!=null && !"".equals(emitente)){
        		queryS.append("facturas.nifemitente = ? and ");
        		args.add(emitente);
        	}
        	if(actividade!=null && !"".equals(actividade)){
        		// Activity 'C77' also takes rows with 'C99' or no activity at all, so that filter
        		// includes invoices without a code.
        		if("C77".equals(actividade))
        			queryS.append(" (facturas.actividadeemitente = 'C77' or facturas.actividadeemitente = 'C99' or facturas.actividadeemitente is null  ) and ");
        		else{
        			queryS.append("facturas.actividadeemitente = ? and ");
        			args.add(actividade);
        		}
        	}
        	if(ano>0){
        		queryS.append("ano").append(" =").append(ano);
        		if(beneficio!=null && !"".equals(beneficio)){
        			// State 'Y' filters on duplicadaposs = 1 instead of on estadobeneficio, and
        			// nothing is bound for it.
        			if("Y".equals(beneficio))	
        				queryS.append(" and duplicadaposs = 1 ");
        			else{
        				queryS.append(" and estadobeneficio = ? ");
        				args.add(beneficio);
        			}
        		}
        	}else{
        		if(beneficio!=null && !"".equals(beneficio)){
        			if("Y".equals(beneficio))	
        				queryS.append("duplicadaposs = 1 ");
        			else{
        				queryS.append("estadobeneficio = ? ");
        				args.add(beneficio);
        			}
        		}else if(queryS.toString().endsWith("and ")){
        			queryS.setLength(queryS.length() - "and ".length());
        		}
        	}
        	
        	Log.d(FacturasDB.class.getName(), "query to get invoices::"+queryS);        	
        	    	
	        // args holds values in the same order their '?' were appended, which is the order
	        // rawQuery binds them.
	        cursor = this.getConnection().rawQuery(queryS.toString(), args.toArray(new String[0]));
	        long ntime = System.currentTimeMillis();
	                   
	        if (cursor.moveToFirst()) {
	            do {	              
	               Factura item = getFacturaFromCursor(cursor);
	               itemArray.add(item);	               
	            } while (cursor.moveToNext());
	        }
	        Log.d(FacturasDB.class.getName(), "time to load::  3 :"+(System.currentTimeMillis()-ntime));
	        
        }catch(Exception e){
      	Log.d(FacturasDB.class.getName(), "Error get all faturas");
            
        }finally {
            this.closeConnectionToDB(cursor);
        }
                    
    
        Log.d(FacturasDB.class.getName(), "query::"+itemArray.size());        		
		return itemArray;
	}
	
	/**
	 * Newest first by datacriacaodb, which is set once on insert and kept on updates; a limit of 0
	 * or below returns every row.
	 */
	public  List<Factura> getAllFaturasByDataCriacao(int limit) {
		Log.d(FacturasDB.class.getName(), "getAllFacturas recentes :");
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        try {
        	String queryStr = GET_FACTURAS_TABLE+ " order by "+
			"datacriacaodb"+" DESC " +
			(limit>0?"limit "+limit : "");
	        cursor = this.getConnection().rawQuery(queryStr, null);
	        if (cursor.moveToFirst()) {
	            do {
	               Factura item = getFacturaFromCursor(cursor);
	               itemArray.add(item);
	            } while (cursor.moveToNext());
	        }
        }catch(Exception e){
        	Toast.makeText(ctx, " Error loaing from db "+e.getMessage(), Toast.LENGTH_LONG);
        	Log.d(FacturasDB.class.getName(), "Error all items ",e);
        }finally {
            this.closeConnectionToDB(cursor);
        }
		return itemArray;
	}

	/**
	 * Get all faturas from an emitente, optionally filtered by fsquareid and ano
	 * @return matching faturas
	 */
	public  List<Factura> getAllFacturasFromEmitente(String nifEmitente, String fsquareId, int ano) {
		// The nif is always bound; fsquareId adds a second bound condition only when it is not
		// null, and a positive ano is written as a number. The fsquareid filter applies to the
		// facturas column, while the value read back comes from the emitentes join.
		Log.d(FacturasDB.class.getName(), "getAllFacturasFromEmitente : "+nifEmitente+" fsqareid:"+fsquareId+" ano:"+ano);
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        try {
        	List<String> args = new ArrayList<String>();
        	args.add(nifEmitente);
        	if(fsquareId!=null)
        		args.add(fsquareId);
        	// AND_FACTURAS_FSQUARE_ID starts with AND, so it can follow the nif clause directly;
        	// ano is added the same way.
        	cursor = this.getConnection().rawQuery(GET_FACTURAS_TABLE+GET_FACTURAS_TABLE_WHERE_NIF +"?"+
        				(fsquareId!=null?" "+AND_FACTURAS_FSQUARE_ID +"?" :"")+
        				(ano>0?" and ano = "+ano:"")
        			, args.toArray(new String[0]));
	        if (cursor.moveToFirst()) {
	            do {
	                Factura item = getFacturaFromCursor(cursor);
	                itemArray.add(item);
	            } while (cursor.moveToNext());
	        }
        }catch(Exception e){
        	Log.d(FacturasDB.class.getName(), "Error all items");
        }finally {
            this.closeConnectionToDB(cursor);
        }
                    
        Log.d(FacturasDB.class.getName(), "getAllFacturasFromEmitente faturas para: "+nifEmitente+" sao:"+itemArray.size());
		return itemArray;
	}
	
	/**
	 * Get all faturas from an emitente that have no fsquareid
	 * @return matching faturas
	 */
	public  List<Factura> getAllFacturasFromEmitenteAndNoFsqareId(String nifEmitente) {
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        try {
        	// NULL and empty text both count as having no fsquareid.
        	cursor = this.getConnection().rawQuery(GET_FACTURAS_TABLE+GET_FACTURAS_TABLE_WHERE_NIF +"?"
        			+" and ( facturas.fsquareid is null or facturas.fsquareid='')"
        			, new String[]{nifEmitente});
	        if (cursor.moveToFirst()) {
	            do {
	                Factura item = getFacturaFromCursor(cursor);
	                itemArray.add(item);
	            } while (cursor.moveToNext());
	        }
        }catch(Exception e){
        	Log.d(FacturasDB.class.getName(), "Error all items");
        }finally {
            this.closeConnectionToDB(cursor);
        }
                    
        return itemArray;
	}


	/**
	 * Get the possibly duplicated faturas issued in the given ano or the next one
	 * @return matching faturas
	 */
	public  List<Factura> getAllFacturasPossivelmenteDuplicadas(int ano) {
		// Selects on the leading text of dataemissaodocumento rather than on ano: ano 2016 matches
		// dates starting with '2016' or '2017', so two years come back.
		Log.d(FacturasDB.class.getName(), "getAllFacturasPossivelmenteDuplicadas inválidas");
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        try {
        	cursor = this.getConnection().rawQuery(GET_FACTURAS_TABLE+" where duplicadaposs=1 "+
        			" and ( dataemissaodocumento like '"+ano+"%' or dataemissaodocumento like '"+(ano+1)+"%' )"
        			, null);
	        if (cursor.moveToFirst()) {
	            do {
	                Factura item = getFacturaFromCursor(cursor);
	                itemArray.add(item);
	            } while (cursor.moveToNext());
	        }
        }catch(Exception e){
        	Log.e(FacturasDB.class.getName(), "Error get faturas inválidas");
        }finally {
            this.closeConnectionToDB(cursor);
        }
                    
        return itemArray;
	}

	/**
	 * GET_EMITENTESFORINSERT groups by aliasname, so issuers sharing an alias, or all issuers with
	 * none, come back as one row each group. aliasname is set as nomeParse and fsquareid comes
	 * from the emitentes row, null when there is none.
	 */
	public List<Emitente> getEmitentesForInsert() {
		
		Log.d(FacturasDB.class.getName(), "get getEmitentesForInsert" );
		List<Emitente> emitentes = new ArrayList<Emitente>();
		Cursor cursor = null;
		try{
			
			cursor =  this.getConnection().rawQuery(GET_EMITENTESFORINSERT, null);
			List<String> addedTagNames = new ArrayList<String>();
			if (cursor.moveToFirst()) {
	            do {
	                Emitente item = new Emitente();
	                item.setNif(cursor.getString(0));
	                item.setNomeFinancas(cursor.getString(1));
	                item.setActividade(cursor.getString(2));
	                item.setNomeParse(cursor.getString(3));
	                item.setFsquareid(cursor.getString(4));
	                Log.d(FacturasDB.class.getName(), "Nome F55rom  parse:"+cursor.getString(4)+" " +cursor.getString(0));
	                emitentes.add(item);
	               
	            } while (cursor.moveToNext());
	        }
		}catch(Exception e){
			Log.d(FacturasDB.class.getName(), "getEmitentesForInsert ",e );
			
		}finally {
            this.closeConnectionToDB(cursor);
        }
		
		return emitentes;	 
	}
	
	/**
	 * Get the nif and actividade of every emitente in the stored faturas
	 * @return map of nif to actividade
	 */
	public  HashMap<String,String> getAllNifsFromAllFaturas() {
		// A nif with several activities keeps whichever of its rows the cursor returns last, since
		// put replaces the earlier value.
		Log.d(FacturasDB.class.getName(), "get getAllNifsFromAllFaturas" );
		
		HashMap<String,String> itemArray = new HashMap<String,String>();
        Cursor cursor = null;
        try {
        	cursor = this.getConnection().rawQuery(GET_NIFS_EMITENTES, null);
	        if (cursor.moveToFirst()) {
	            do {
	                itemArray.put(cursor.getString(0) , cursor.getString(1));
	            } while (cursor.moveToNext());
	        }
        }catch(Exception e){
        	Log.d(FacturasDB.class.getName(), "Error all items ",e);
        	
        }finally {
            this.closeConnectionToDB(cursor);
        }
                    
        return itemArray;
	}


	/**
	 * Lightweight invoice read for statistics: eight columns plus a CAE looked up per row through
	 * UpdateCaesService. ano and nif filter as in getAllFacturas, with the same trimming of a
	 * trailing 'and '. idDocumento and fsquareid are not set on these Factura objects.
	 */
	public   List<Factura> getAllFacturasStats(int ano, String nifEmitente) {		
		Log.d(FacturasDB.class.getName(), "getAllFacturas stats:");
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        try {
        	StringBuilder queryS = new StringBuilder();
        	List<String> args = new ArrayList<String>();
        	queryS.append(GET_FACTURAS_TABLE_FOR_STATS);
        	
        	// The nif clause ends in "and ", which is dropped when no ano condition follows it.
        	if(ano>0 || (nifEmitente!=null && !"".equals(nifEmitente)))
        		queryS.append(" where ");
        	// The nif is bound; ano below is written as a number.
        	if(nifEmitente!=null && !"".equals(nifEmitente)){
        		queryS.append("facturas.nifemitente = ? and ");
        		args.add(nifEmitente);
        	}
        	if(ano>0){
        		queryS.append("ano");
        		queryS.append(" = ");
        		queryS.append(ano);
        	}else if(queryS.toString().endsWith("and ")){
        		queryS.setLength(queryS.length() - "and ".length());
        	}
        	
        	Log.d(FacturasDB.class.getName(), "query:: for stats :"+queryS.toString());
        	
	        cursor = this.getConnection().rawQuery(queryS.toString(), args.toArray(new String[0]));
	        
	        if (cursor.moveToFirst()) {
	            do {
	                Factura item = new Factura();
	                item.setNifEmitente(cursor.getString(0));
	                item.setTipoDocumento(cursor.getString(1));
	                item.setNomeEmitente(cursor.getString(2));
	                item.setValorTotal(cursor.getDouble(3));
	                item.setEstadoBeneficio(cursor.getString(4));
	                // One UpdateCaesService lookup per row, by issuer nif.
	                item.setCae(UpdateCaesService.getCaeByNif(ctx,item.getNifEmitente()));
	                String name ;
	                if((name = cursor.getString(5))!=null && name.length()>0){
	                	item.setNomeEmitente(name);
	                }
	                item.setActividadeEmitente(cursor.getString(6));
	                item.setDataEmissaoDocumento(cursor.getString(7));
	                    
	                itemArray.add(item);
	            } while (cursor.moveToNext());
	        }
        }catch(Exception e){
        	Log.d(FacturasDB.class.getName(), "Error get all faturas for stats ",e);
        }finally {
            this.closeConnectionToDB(cursor);
        }
                    
        Log.d(FacturasDB.class.getName(), "query stats ::"+itemArray.size());        		
		return itemArray;
	}
	

	/**
	 * Orders emitentes by valor total, largest first, for getEmitentesWithValor.
	 */
	class ValorEmitenteComparator implements Comparator<Emitente> {

	    @Override
	    public int compare(Emitente e1, Emitente e2) {
	    	if(e1!=null && e2!=null && e1.getValorTotal()<e2.getValorTotal())
	    		return 1;
	    	if(e1!=null && e2!=null && e1.getValorTotal()==e2.getValorTotal())
	    		return 0;
	    	return -1;
	    }

	}

	/**
	 * Aggregates the statistics rows per issuer nif in memory: a credit note of type 'NC'
	 * subtracts its total, other documents add theirs unless the state is 'O' or 'A', and every
	 * document counts in numFaturas. Example: an 'FT' of 100 in state 'R', an 'NC' of 30 and an
	 * 'FT' of 50 in state 'A' give a total of 70 over 3 invoices. The result is sorted largest
	 * total first.
	 */
	public List<Emitente> getEmitentesWithValor(int ano, String actividade) {
		Log.d(FacturasDB.class.getName(), "getEmitentesWithValor ano " +ano+" cae:"+actividade);
		List<Factura> faturas = getAllFacturasStats(ano,null);
		Log.d(FacturasDB.class.getName(), "getEmitentesWithValor faturas " +faturas.size());
		HashMap<String, Emitente> emitentes = new HashMap<String, Emitente>();
		
		for(Factura factura : faturas){
			Emitente emitente = emitentes.get(factura.getNifEmitente());
			if(emitente==null){
				emitente = new Emitente();
				emitente.setNif(factura.getNifEmitente());
				// Name, CAE and activity come from the first invoice seen for the nif, whose name
				// already carries the alias when one exists.
				emitente.setNomeFinancas(factura.getNomeEmitente());
				
				emitente.setNomeParse(factura.getNomeEmitente());			
				emitente.setValorTotal(0);
				emitente.setCae(factura.getCae());
				emitente.setActividade(factura.getActividadeEmitente());
				emitente.setFsquareid(factura.getFsqareId());
			}
			//caso nota de crédito, subtrai o valor
			if("NC".equals(factura.getTipoDocumento()))
				emitente.setValorTotal(emitente.getValorTotal()-factura.getValorTotal());
			//so soma o valor de faturas com estado de beneficio que nao seja O nem A
			
			else if(!("O".equals(factura.getEstadoBeneficio()))
					&&!("A".equals(factura.getEstadoBeneficio()))){
				emitente.setValorTotal(emitente.getValorTotal()+factura.getValorTotal());
			}
			emitente.setNumFaturas(emitente.getNumFaturas()+1);
			
			
			emitentes.put(factura.getNifEmitente(), emitente);
		}
		

		Set<String> keys = emitentes.keySet();
		List<Emitente> retEmitentes = new ArrayList<Emitente>();
		for(String key: keys){
			retEmitentes.add(emitentes.get(key));
		}
		
		// Sort after the map is drained, since HashMap iteration order carries no meaning.
		Collections.sort(retEmitentes, new ValorEmitenteComparator());
		
		return retEmitentes;
	}

    /**
     * Reads the year's invoices once and reuses that list for every category, so each category
     * scans memory instead of querying again. The result has one entry per category id, in the
     * order the service returns the ids.
     */
    public List<GastosSector> getAllSectoresPorAno(int ano) {


        List<String> categoriasIds = UpdateCategoriasService.getAllValues(ctx, "categoria.id");
        List<GastosSector> gastosList = new ArrayList<>();
        List<String> catesCaeList = new ArrayList<>();

        // Loaded once outside the loop and passed down to getSectorWithValor and
        // getFacturasByCaeList.
        List<Factura> allFacturas = getAllFacturas(ano, null);
        for (String id : categoriasIds) {


            long start = System.currentTimeMillis();

            Categoria categoria = (UpdateCategoriasService.getCategoriaById(ctx, id));
            GastosSector sector = getSectorWithValor(ano, categoria, allFacturas);
            gastosList.add(sector);
            catesCaeList.addAll(categoria.getCaeList());

            long end = System.currentTimeMillis();
            long val = end - start;
            Log.d(FacturasDB.class.getName(), "Time for vals " + categoria.getName() + " is " + val);

        }
        return gastosList;
    }

    /**
     * Sums the category's invoices: type 'NC' subtracts, other types add unless tipodocumento is
     * 'O' or 'A'. Name, CAE, nif and activity are overwritten by each invoice in turn, so they end
     * up describing the last one; with no invoices the sector keeps its empty start values. An
     * exception returns null.
     */
    public GastosSector getSectorWithValor(int ano, Categoria categoria, List<Factura> allFacturas) {
        long start = System.currentTimeMillis();
        try {

            List<Factura> facturasByCaeList = getFacturasByCaeList(ano, categoria.getCaeList(), categoria.getId(), allFacturas);

            GastosSector sector = new GastosSector("", 0.0, 0, null, categoria.getCaeList());
            for (Factura factura : facturasByCaeList) {
                sector.setActividade(factura.getActividadeEmitente());
                sector.setNome(categoria.getName());
                sector.setCae(factura.getCae());
                sector.setNif(factura.getNifEmitente());
                sector.setNumFacturas(sector.getNumFacturas() + 1);
                sector.setCaeList(categoria.getCaeList());
                sector.addIdFatura(factura.getIdDocumento());
                if ("NC".equals(factura.getTipoDocumento())) {
                    sector.setValor(sector.getValor() - factura.getValorTotal());
                } else if (!("O".equals(factura.getTipoDocumento()) || "A".equals(factura.getTipoDocumento()))) {
                    sector.setValor(sector.getValor() + factura.getValorTotal());
                }
                // The inverted flag is true only for the 'others' category id.
                sector.setInvertedList("others".equals(categoria.getId()));

            }

            long end = System.currentTimeMillis();
            long val = end - start;
            Log.d(FacturasDB.class.getName(), "Time for " + categoria.getName() + " is " + val);

            return sector;
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getSectorWithValor ", e);
            return null;
        }
    }


    /**
     * Passing null lets the four-argument form load the year's invoices itself.
     */
    public List<Factura> getFacturasByCaeList(int ano, List<String> caes, String catId) {

        return getFacturasByCaeList(ano, caes, catId, null);

    }

    /**
     * For the 'others' id, keeps invoices whose issuer CAE maps to the 'others' category through
     * UpdateCategoriasService. For any other id, keeps invoices whose issuer CAE starts with one
     * of the category's CAE prefixes, and issuers with no known CAE are skipped. Example: prefixes
     * '47' and '56' match issuer CAE '47111'. A null allFacturas makes this method load the year's
     * invoices.
     */
    public List<Factura> getFacturasByCaeList(int ano, List<String> caes, String catId, List<Factura> allFacturas) {

        Log.d(FacturasDB.class.getName(), "getFacturasByCaeList ano " + ano + " caeList:" + caes + " catid:" + catId);
        List<Factura> facturas = new ArrayList<>();

        List<Factura> allFacturasToLoadFrom = (allFacturas != null ? allFacturas : getAllFacturas(ano, null));

        if ("others".equals(catId)) {


            for (Factura factura : allFacturasToLoadFrom) {
                String caeByNif = UpdateCaesService.getCaeByNif(ctx, factura.getNifEmitente());
                Categoria catCae = UpdateCategoriasService.getCategoriaByCae(ctx, caeByNif, factura.getNifEmitente());

                if (catCae != null && "others".equals(catCae.getId())) {
                    facturas.add(factura);
                }
            }
        } else {
            for (Factura factura : allFacturasToLoadFrom) {
                String caeByNif = UpdateCaesService.getCaeByNif(ctx, factura.getNifEmitente());
                if (caeByNif != null) {
                    for (String cae : caes) {
                        if (cae != null) {
                            if (caeByNif.startsWith(cae)) {
                                facturas.add(factura);
                            }
                        } else if (caeByNif == cae) {
                            facturas.add(factura);
                        }
                    }
                }
            }
        }
        Log.d(FacturasDB.class.getName(), "getFacturasByCaeList ano " + ano + " caeList:" + caes + " " + facturas.size());


        return facturas;
    }

    /**
     * Inlines the ids as quoted literals with single quotes doubled, so a quote inside an id stays
     * part of the value. Rows come back with the eleven dialog columns and a CAE looked up per
     * row. On a null or empty list nothing follows IN, the statement does not parse, the exception
     * is logged and an empty list comes back.
     */
    public List<Factura> getFacturasByIdList(List<String> idList) {
        Log.d(FacturasDB.class.getName(), "getFacturasByIdList  caeList:" + idList);
        List<Factura> facturas = new ArrayList<>();

        // create a Cursor
        Cursor cursor = null;
        try {

            Factura aFactura = null;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(GET_FACTURAS_TABLE_FOR_DIALOG_LIST);


            if (idList != null && idList.size() > 0) {
                int count = 0;
                stringBuilder.append(" ( ");
                for (String idDoc : idList) {
                    count = count + 1;
                    // Doubling single quotes keeps each id inside one SQL string literal.
                    stringBuilder.append("'" + String.valueOf(idDoc).replace("'", "''") + "'");

                    if (count < idList.size()) {
                        stringBuilder.append(",");
                    }
                }
                stringBuilder.append(" );");
            }

            Log.d(FacturasDB.class.getName(), "query:: for stats :" + stringBuilder.toString());

            // The built string is the whole statement; no bound arguments are passed.
            cursor = getConnection().rawQuery(stringBuilder.toString(), null);
        /*
         * If the first row of a cursor contains results, the cursor's
         * moveToFirst() method returns true. In general, the method moves the
         * cursor to the first row and returns true, or returns false if there
         * are no results in the cursor.
         */
            if (cursor.moveToFirst()) {

                do {
                    aFactura = new Factura();
                    aFactura.setNifEmitente(cursor.getString(0));
                    aFactura.setTipoDocumento(cursor.getString(1));
                    aFactura.setNomeEmitente(cursor.getString(2));
                    aFactura.setValorTotal(cursor.getDouble(3));
                    aFactura.setEstadoBeneficio(cursor.getString(4));
                    aFactura.setCae(UpdateCaesService.getCaeByNif(ctx, aFactura.getNifEmitente()));
                    String nomeAlias = cursor.getString(5);
                    if (nomeAlias != null && nomeAlias.length() > 0) {
                        aFactura.setNomeEmitente(nomeAlias);
                    }
                    aFactura.setActividadeEmitente(cursor.getString(6));
                    aFactura.setDataEmissaoDocumento(cursor.getString(7));
                    aFactura.setNomeAdquirente(cursor.getString(8));
                    aFactura.setNifAdquirente(cursor.getString(9));
                    aFactura.setIdDocumento(cursor.getString(10));
                    facturas.add(aFactura);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getFacturasByIdList ", e);
        } finally {
            closeConnectionToDB(cursor);
        }
        Log.d(FacturasDB.class.getName(), "getFacturasByIdList  encontradas:" + facturas.size());

        return facturas;
    }

    /**
     * nifs found in facturas with no caes row or an empty CAE, each listed once.
     */
    public List<String> getNifsSemCae() {
        Log.d(FacturasDB.class.getName(), "getNifsSemCae ");
        List<String> caesEmitentes = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getConnection().rawQuery(GET_EMITENTES_SEM_CAE, null);
            if (cursor.moveToFirst()) {

                do {
                    Log.d(FacturasDB.class.getName(), "Emitente   Cae " + cursor.getString(0));
                    caesEmitentes.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getEmitentesWithValor ", e);
        } finally {
            closeConnectionToDB(cursor);
        }

        return caesEmitentes;
    }

    /**
     * Map of nif to CAE for issuers in facturas that have a non-empty CAE.
     */
    public HashMap<String, String> getNifsComCae() {
        Log.d(FacturasDB.class.getName(), "getNifsSemCae ");
        HashMap<String, String> caesEmitentes = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = getConnection().rawQuery(GET_EMITENTES_COM_CAE, null);
            if (cursor.moveToFirst()) {

                do {
                    caesEmitentes.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getEmitentesWithValor ", e);
        } finally {
            closeConnectionToDB(cursor);
        }

        return caesEmitentes;
    }

    /*
     * Searches the invoices by a partial text (issuer nif, document number,
     * issuer alias or issuer name), optionally filtered by state and year.
     */
    public List<Factura> pesquisaFacturas(String query, String estado, int ano) {
        // Without search text a state filter wins and ano is then ignored; only when no state is
        // given does a positive ano apply. With text, state and ano are both added after the match
        // group with 'and'. Example: text 'ab' and ano 2016 gives the four like '%ab%' tests in
        // parentheses followed by 'and facturas.ano = 2016'. Text and state are inlined with
        // single quotes doubled; percent and underscore in the text keep their LIKE meaning.
        Log.d(FacturasDB.class.getName(), "pesquisaFacturas");

        List<Factura> facturasList = new ArrayList<Factura>();

        Cursor cursor = null;
        try {
            try {
                StringBuilder stringBuilder = new StringBuilder();

                // An empty or null search text leaves only the state or year filter, or none, so
                // every invoice can come back.
                if (query == null || query.length() == 0) {
                    if (estado != null && estado.length() != 0) {
                        if ("Y".equals(estado)) {
                            stringBuilder.append(" where ")
                                    .append("facturas").append(".").append(
                                    "duplicadaposs").
                                    append(" = 1 ");
                        } else {
                            stringBuilder.append(" where ")
                                    .append("facturas").append(".").append(
                                    "estadobeneficio").
                                    append(" = '" + estado.replace("'", "''") + "' ");

                        }


                    } else {
                        if (ano > 0) {
                            stringBuilder.append(" where ")
                                    .append("facturas").append(".").append(
                                    "ano").
                                    append(" = " + ano);

                        }
                    }
                } else {

                    // Quotes doubled once and the same escaped text reused in all four LIKE tests.
                    String queryEscaped = query.replace("'", "''");
                    stringBuilder.append(" where (")
                            .append(" ").append("facturas").append(".").append("nifemitente").append(" like '%").append(queryEscaped).append("%' or  ")
                            .append("facturas").append(".").append("numerodocumento").append(" like '%").append(queryEscaped).append("%' or  ")
                            .append("emitentes").append(".").append("aliasname").append(" like '%").append(queryEscaped).append("%' or  ")
                            .append("facturas").append(".").append("nomeemitente").append(" like '%").append(queryEscaped).append("%' )");
                    if (estado != null && estado.length() != 0) {
                        if ("Y".equals(estado)) {

                            stringBuilder.append(" and ").append("facturas").append(".").append(
                                    "duplicadaposs").
                                    append(" = 1 ");
                        } else {
                            stringBuilder.append(" and ").append("facturas").append(".").append(
                                    "estadobeneficio").
                                    append(" = '" + estado.replace("'", "''") + "' ");

                        }
                    }
                    if (ano > 0) {
                        stringBuilder.append(" and ")
                                .append("facturas").append(".").append(
                                "ano").
                                append(" = " + ano);
                    }

                }
                Log.d(FacturasDB.class.getName(), "pesquisaFacturas query:" + stringBuilder.toString() + "|");
                cursor = getConnection().rawQuery(
                        GET_FACTURAS_TABLE + stringBuilder.
                                toString(), null);
                if (cursor.moveToFirst()) {
                    do {
                        facturasList.add(getFacturaFromCursor(cursor));
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                Log.d(FacturasDB.class.getName(), "Error all items");
            }
        } finally {
            closeConnectionToDB(cursor);
        }
        return facturasList;
    }

    public int getFacturaCount() {
        return getFacturaCount(null, null);
    }

    public int getFacturaCount(String nifAdquirente) {
        return getFacturaCount(nifAdquirente, null);
    }

    /**
     * A null table means facturas; the name goes into the SQL as text, and the callers in this
     * class pass null or 'facturas2'. The nif is normalised and inlined with single quotes
     * doubled, and without one every row of the table is counted.
     */
    public int getFacturaCount(String nifAdquirente, String table) {
        String tableName = table;
        if (tableName == null) {
            tableName = "facturas";
        }
        nifAdquirente = Utilities.getNumeroDeContribuinteSemBarra(nifAdquirente);
        String countQuery = "SELECT COUNT(idDocumento) FROM "
                + tableName + (nifAdquirente != null ? " where nifadquirente ='" + nifAdquirente.replace("'", "''") + "'" : "");
        Log.d(FacturasDB.class.getName(), "getFacturaCount ");
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getConnection().rawQuery(countQuery, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getFacturaCount");
        } finally {
            closeConnectionToDB(cursor);
        }
        return count;
    }

    /**
     * ano is inlined as a number; 0 on error or when no row matches.
     */
    public int getFacturaCount(int ano) {

        String countQuery = "SELECT COUNT(idDocumento) FROM facturas where ano =" + ano;

        Log.d(FacturasDB.class.getName(), "getFacturaCount ");
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getConnection().rawQuery(countQuery, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getFacturaCount");
        } finally {
            closeConnectionToDB(cursor);
        }
        return count;
    }

    /*
     * Gets the invoices whose ids are in the given list
     */
    public List<Factura> getAllFaturasByIds(List<String> faturasIDS) {


        // Binds each id through its own placeholder, so three ids give 'IN (?, ?, ?)'. Rows come
        // back in whatever order SQLite returns them, not in the list's order, and ids that do not
        // exist are simply absent.
        List<Factura> facturas = new ArrayList<>();
        String[] idArgs = new String[faturasIDS.size()];
        String[] placeholders = new String[faturasIDS.size()];
        for (int i = 0; i < idArgs.length; i++) {
            idArgs[i] = String.valueOf(faturasIDS.get(i));
            placeholders[i] = "?";
        }
        // TextUtils.join puts ', ' between the placeholders, matching idArgs one for one.
        String query = GET_FACTURAS_TABLE + " where idDocumento IN (" + TextUtils.join(", ", placeholders) + ")";
        Log.d(FacturasDB.class.getName(), "getAllFacturas getAllFaturasByIds " + query);
        // create a Cursor
        Cursor cursor = null;
        try {
            cursor = getConnection().rawQuery(query, idArgs);
        /*
         * If the first row of a cursor contains results, the cursor's
         * moveToFirst() method returns true. In general, the method moves the
         * cursor to the first row and returns true, or returns false if there
         * are no results in the cursor.
         */
            if (cursor.moveToFirst()) {


                do {
                    Factura aFactura = getFacturaFromCursor(cursor);


                    facturas.add(aFactura);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error get faturas getAllFaturasByIds");
        } finally {
            closeConnectionToDB(cursor);
        }

        return facturas;
    }

    public List<Factura> getAllFacturasInvalidas(int ano) {
        Log.d(FacturasDB.class.getName(), "getAllFacturas inválidas");

        // Validity is checked in memory on each Factura rather than in SQL. Like
        // getFacturaInvalidasCount, only invoices of ano and the years after it are kept.
        List<Factura> facturas = getAllFacturas();
        List<Factura> facturasInvalidas = new ArrayList<>();
        for (Factura fact : facturas) {
            if (fact.isInvalida() && fact.getAno() >= ano) {
                facturasInvalidas.add(fact);
            }
        }

        return facturasInvalidas;
    }

    public int getFacturaInvalidasCount(int ano) {


        return getFacturaInvalidasCount(ano, null);
    }


    /**
     * Counts states 'D', 'O' and 'P' among invoices whose date text starts with ano or ano plus
     * one, the same two-year window as getAllFacturasPossivelmenteDuplicadas; a non-null issuer
     * nif narrows it further and is inlined with quotes doubled. Example: ano 2016 counts dates
     * beginning with '2016' or '2017'.
     */
    public int getFacturaInvalidasCount(int ano, String nifEmitente) {

        String estadoInvalidos = "estadobeneficio='D' or estadobeneficio='O' or estadobeneficio='P'";

        String countQuery = "SELECT "
                + "COUNT(idDocumento) "
                + "FROM facturas where " +
                "(" + estadoInvalidos + ")" +
                " and ("
                + "dataemissaodocumento like '" + ano + "%' or dataemissaodocumento like '" + (ano + 1) + "%' ) "

                + (nifEmitente != null ? " and nifemitente='" + nifEmitente.replace("'", "''") + "'" : "");

        Log.d(FacturasDB.class.getName(), "getFacturaCount ");
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getConnection().rawQuery(countQuery, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error getFacturaCount");
        } finally {
            closeConnectionToDB(cursor);
        }
        return count;
    }

    /**
     * true when at least one row has the id; a query failure is logged and gives false, which
     * makes addOrUpdateFactura take the insert path.
     */
    public boolean faturaExists(String idDocumento){
        Log.d(FacturasDB.class.getName(), "serviceExists "+idDocumento);
        Cursor cursor = null;
        boolean ret = false;
        try  {
            Log.d(FacturasDB.class.getName(), "Service "+idDocumento+" exists ");
            cursor = getConnection().rawQuery("select idDocumento from facturas where idDocumento=?", new String[]{idDocumento});
            if (cursor != null)
                cursor.moveToFirst();
            Log.d(FacturasDB.class.getName(), "Service "+idDocumento+" exists "+cursor.getCount());
            if (cursor.getCount()>0)
                ret = true;
        }  catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item", e);
        }finally {
            closeConnectionToDB(cursor);
        }
        return ret;
    }




    /**
     * Returns the number of rows changed, 0 when the id is absent or the update fails;
     * duplicadaposs is always written and dataatualizacaodbdb set to now, while fsquareid is
     * written only when asked.
     */
    public int updateFactura(Factura factura, boolean updateFsquareId) {
        Log.d(FacturasDB.class.getName(), "updateFactura for  " + (factura != null ? (factura.getNomeEmitente() + " - " + factura.getEstadoBeneficio()) : "null"));
        int ret = 0;
        try {
            ret = getConnection().update("facturas", getValuesFromFactura(factura, false, true, updateFsquareId, true), "idDocumento = ?",
                    new String[]{factura.getIdDocumento()});
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error updating item");
        }
        return ret;

    }

    /**
     * Fills fsquareid only on this issuer's rows that have none yet, so rows already linked keep
     * their id. A null fsquareId leaves the values empty, which SQLiteDatabase.update rejects; the
     * catch then returns 0.
     */
    public int updateFsquareIdInFatura(String nifEmitente, String fsquareId){
        Log.d(FacturasDB.class.getName(), "updateFsquareIdInFatura  "+nifEmitente+" - "+fsquareId);
        try  {
            ContentValues contentValues = new ContentValues();
            if (fsquareId!=null)
                contentValues.put("fsquareid", fsquareId);

            // Returns the number of rows that received the id.
            int ret = getConnection().update("facturas", contentValues, "nifemitente = ?   and fsquareid is null", new String[]{nifEmitente});
            return ret;
        }  catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error updating item ", e);
        }
        return 0;
    }

    /**
     * Returns the number of rows whose fsquareid was cleared, or 0 on error.
     */
    public int deletefsquareIds(){
        Log.d(FacturasDB.class.getName(), "updateFsquareIdInFatura ");
        try  {
            ContentValues contentValues = new ContentValues();
            // Sets the column to NULL, so updateFsquareIdInFatura can fill the cleared rows again.
            contentValues.putNull("fsquareid");

            int ret = getConnection().update("facturas", contentValues, "fsquareid is not null", null);
            return  ret;
        }  catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error updating item ", e);
        }
        return  0;
    }

    /**
     * Deletes one invoice by id, then calculateValues rebuilds the benefit totals from the rows
     * left; errors in either step are only logged.
     */
    public void deleteFactura( String idDocumento) {
        Log.d(FacturasDB.class.getName(), "deleteFactura for  " + idDocumento);
        getFactura(idDocumento);
        try {
            getConnection().delete("facturas", "idDocumento = ?", new String[]{idDocumento});
            calculateValues();
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error deleting item");
        }
    }

    public void deleteAllFacturas( String nifAdquirente) {
        deleteAllFacturas(nifAdquirente, "facturas");
    }

    /**
     * A null table means facturas. Each delete through here ends with calculateValues, which reads
     * facturas only, so clearing rows from facturas2 also triggers a full recalculation.
     */
    public void deleteAllFacturas( String nifAdquirente, String table) {
        Log.d(FacturasDB.class.getName(), "deleteAllFacturas for  " + nifAdquirente+" table "+table);
        table = table !=null ? table : "facturas";
        Log.d(FacturasDB.class.getName(), "deleteAllFacturas for  " + nifAdquirente+" table "+table);
        try {
            // The nif is bound as given, without the normalisation getFacturaCount applies.
            getConnection().delete(table, "nifadquirente = ?", new String[]{nifAdquirente});
            calculateValues();
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error deleting item");
        }
    }

    /**
     * Removes every emitente row with that fsquareid; the unique index keeps that to at most one
     * for a non-null id.
     */
    public void deleteEmitenteByFsquareId(String fsquareId) {
        Log.d(FacturasDB.class.getName(), "deleteEmitenteByParseId: " + fsquareId);
        try {
            getConnection().delete("emitentes", "fsquareid = ?", new String[]{fsquareId});
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error deleting item");
        }
    }

    /**
     * Returns per-activity totals (sum of valortotal, sum of valortotaliva, count) of one year's
     * invoices in states 'R' or 'B' with actividadeProf other than '0', for one buyer nif or for
     * all when nif is null. The first query adds document types FT, FR, VD, RV and FS, leaving out
     * the ids from Utilities.getIdsFacturasConfirmarReceita; the second subtracts every other
     * document type from the same categories. Errors are logged and the map is returned as built
     * so far.
     */
    public HashMap<String, TotaisFactura> getSomatorioPorCategoria(int year, String nif) {
        long start = System.currentTimeMillis();
        Log.d(FacturasDB.class.getName(), "getSomatorioPorCategoria ");
        HashMap<String, TotaisFactura> map = new HashMap<>();


        // Every listed category starts with an empty entry, so callers find each key even when the
        // year has no invoices for it.
        map.put("C04", new TotaisFactura("C04"));
        map.put("C02", new TotaisFactura("C02"));
        map.put("C01", new TotaisFactura("C01"));
        map.put("C03", new TotaisFactura("C03"));
        map.put("C05",  new TotaisFactura("C05"));
        map.put("C07",  new TotaisFactura("C07"));
        map.put("C08",  new TotaisFactura("C08"));
        map.put("C06",  new TotaisFactura("C06"));
        map.put("C77",  new TotaisFactura("C77"));
        map.put("C99",  new TotaisFactura("C99"));

        // the NIF is passed as a bound argument to both queries
        String[] nifArgs = nif != null ? new String[]{nif} : null;
        Cursor cursor = null;
        try {
            // year is inlined as a number while the nif, when present, is the only bound argument;
            // the excluded ids are joined into the IN list as Utilities returns them.
            String query = "select actividadeemitente, sum(valortotal), sum(valortotaliva) ,count(*) from facturas" +
                    " where idDocumento not " +
                    " IN ("+ TextUtils.join(", ", Utilities.getIdsFacturasConfirmarReceita(ctx))+") and " +
                    ( (nif!=null )?("nifadquirente=? and ") : "")
                    +"(actividadeProf<>'0' "+") and "+
                    "  ( estadobeneficio='R' or estadobeneficio='B' ) "
                    +"and "+"  ( "+
                    "tipodocumento='FT' or tipodocumento='FR'  or tipodocumento='VD'  "
                    + "or tipodocumento='RV'  or tipodocumento='FS' ) and ano = " + year +
                    " group by actividadeemitente";
            Log.d(FacturasDB.class.getName(), "Query for beneficios: "+query);
            cursor = getConnection().rawQuery(query, nifArgs);

            // pending totals of categories C99, C03, C02, C04 and C01
            TotaisFactura totaisPendentes = new TotaisFactura("C77", 0.0, 0.0, 0);
            if (cursor.moveToFirst() ) {
                do {
                    TotaisFactura totaisFactura = new TotaisFactura(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2),cursor.getInt(3));
                    map.put(totaisFactura.getCategoria(), totaisFactura);
                    // Rows of C99, C03, C02, C04 and C01 also feed the pending total that replaces
                    // C77 below.
                    if ("C99".equals(cursor.getString(0)) || "C03".equals(cursor.getString(0))
                            || "C02".equals(cursor.getString(0))|| "C04".equals(cursor.getString(0))
                            || "C01".equals(cursor.getString(0))){
                        totaisPendentes.addNumeroFacturas(cursor.getInt(3));
                        totaisPendentes.addTotalFacturasCategoria(cursor.getDouble(1));
                        totaisPendentes.addIvaFacturasCategoria(cursor.getDouble(2));
                    }
                    Log.d(FacturasDB.class.getName(), "actividade "+cursor.getString(0)+" - "+cursor.getDouble(1)+" - "+cursor.getInt(2)+" - "+cursor.getInt(3));
                } while (cursor.moveToNext());
            }
            // Any row the query returned for C77 is replaced here by the pending total, so C77
            // holds the sum of C99, C03, C02, C04 and C01. Example: C01 at 1000 and C03 at 500
            // give C77 1500.
            map.put("C77", totaisPendentes);
            closeConnectionToDB(cursor);

            // Second pass with the other document types: each sum is taken off its category, and
            // off C77 too when the category feeds it. Example: C01 at 1000 with 200 of other types
            // leaves C01 at 800 and lowers C77 by 200. A C77 row here finds the pending-total
            // object itself in the map and is taken off it; activities missing from the map are
            // ignored.
            cursor = getConnection().rawQuery("select actividadeemitente, sum(valortotal), sum(valortotaliva) ,count(*) from facturas" +
                    " where " +( (nif!=null )?("nifadquirente=? and ") : "")
                    +"(actividadeProf<>'0'" +"  ) and ("+
                    "estadobeneficio='R" +
                    "' or estadobeneficio='B' "
                    .trim()+") and ( tipodocumento<>'FT' and tipodocumento<>'FR'  and tipodocumento<>'VD'  "
                    + "and tipodocumento<>'RV'  and tipodocumento<>'FS' ) and ano = " + year +
                    " group by actividadeemitente", nifArgs);
            if (cursor.moveToFirst()) {
                do {
                    Log.d(FacturasDB.class.getName(), "descontar  " + cursor.getString(0) + " - " + cursor.getDouble(1) + " - " + cursor.getInt(2) + " - " + cursor.getInt(3));
                    // Categories are looked up by the activity code, so totals of an activity that
                    // had no row in the first query and is not pre-seeded are skipped.
                    TotaisFactura totaisFactura = map.get(cursor.getString(0));
                    if (totaisFactura != null) {
                        totaisFactura.setTotalFacturasCategoria(totaisFactura.getTotalFacturasCategoria() - cursor.getDouble(1));
                        totaisFactura.setNumeroFacturas(totaisFactura.getNumeroFacturas() - cursor.getInt(3));
                        totaisFactura.setIvaFacturasCategoria(totaisFactura.getIvaFacturasCategoria() - cursor.getDouble(2));

                        if ("C99".equals(cursor.getString(0)) || "C03".equals(cursor.getString(0))
                                || "C02".equals(cursor.getString(0))|| "C04".equals(cursor.getString(0))
                                || "C01".equals(cursor.getString(0))){
                            totaisPendentes.addNumeroFacturas(cursor.getInt(3)*-1);
                            totaisPendentes.addTotalFacturasCategoria(cursor.getDouble(1)*-1.0);
                            totaisPendentes.addIvaFacturasCategoria(cursor.getDouble(2)*-1.0);
                        }
                        Log.d(FacturasDB.class.getName(), "descontar  antesgetIvaFacturasCategoria:" + totaisFactura.getIvaFacturasCategoria());
                        map.put(cursor.getString(0), totaisFactura);
                    }

                } while (cursor.moveToNext());
            } else {
                Log.d(FacturasDB.class.getName(), "Nada a descontar");
            }
            long total = System.currentTimeMillis() - start;
            Log.d(FacturasDB.class.getName(), "getSomatorioPorCategoria took:"+total);
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Erro a calcular soma das facturas", e);
        } finally {
            closeConnectionToDB(cursor);
        }

        return map;
    }



    /**
     * Empties facturas for every account and does not recalculate totals, unlike the per-nif
     * deleteAllFacturas.
     */
    public void deleteAllFacturas() {
        Log.d(FacturasDB.class.getName(), "deleteAllFacturas ");
        try {
            getConnection().delete("facturas", null, null);
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Erro a deleteAllFacturas", e);
        }finally {
            closeConnectionToDB(null);
        }
    }



    /**
     * Keys match CREATE_EMITENTES_TABLE columns; nomeParse is stored as aliasname, the value that
     * replaces the issuer name in invoice reads.
     */
    private ContentValues getValuesFromEmitente(Emitente emitente){
        ContentValues values = new ContentValues();
        values.put("nifemitente", emitente.getNif());
        values.put("nomeFinancas", emitente.getNomeFinancas());
        values.put("actividadeemitentedes", emitente.getActividadeDesc());
        values.put("actividadeemitente", emitente.getActividade());
        values.put("aliasname", emitente.getNomeParse());
        values.put("nifpt", emitente.getNifptResponse());
        values.put("location", emitente.getStringLocation());
        values.put("fsquarecatid", emitente.getFsquarecatid());
        values.put("country", emitente.getCountry());
        values.put("city", emitente.getCity());
        values.put("postalCode", emitente.getPostalCode());
        values.put("webpage", emitente.getWebpage());
        values.put("address", emitente.getAddress());
        values.put("fsquareid", emitente.getFsquareid());
        values.put("pref", emitente.getPrefix());
        values.put("parseid", emitente.getParseid());
        values.put("reported", emitente.getReported());
        return values;
    }

    /**
     * Plain insert with no prior delete; addOrUpdateEmitente removes any row with the same
     * fsquareid first so the unique index is satisfied.
     */
    private void addEmitente(Emitente emitente) {
        Log.d(FacturasDB.class.getName(), "ADDORAdding Emitente for  " + (emitente != null ? (emitente.getNif() + " - " + emitente.getNomeParse()) : "null"));
        try {

            getConnection().insert("emitentes", null, getValuesFromEmitente(emitente));

        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error inserting item");
        }
    }

    /**
     * Replace by fsquareid in two statements without a transaction: the old row is deleted even
     * when the insert afterwards fails.
     */
    public void addOrUpdateEmitente(Emitente emitente) {
        Log.d(FacturasDB.class.getName(), "add Or UpdateEmitente for  " + (emitente != null ? (emitente.getNif() + " - " + emitente.getNomeParse() + " - " + emitente.getPrefix() + " - " + emitente.getFsquareid()) : "null"));
        deleteEmitenteByFsquareId(emitente.getFsquareid());
        addEmitente(emitente);
    }





    /**
     * Returns null at once for a null fsquareId. The loop keeps the last row read, and the unique
     * index allows at most one; no match also gives null.
     */
    public Emitente getEmitenteFromFsquareId(String fsquareId, String nif) {
        Log.d(FacturasDB.class.getName(), "getEmitente for squareid "+fsquareId);
        Cursor cursor = null;
        if (fsquareId==null)
            return null;
        Emitente ret = null;
        try {
         cursor =
                    getConnection().query("emitentes",
                            new String[]{"nifemitente", "nomeFinancas", "actividadeemitentedes", "actividadeemitente",
                                    "aliasname", "nifpt", "location", "fsquarecatid", "country",
                                    "city", "postalCode", "webpage", "address", "fsquareid",
                                    "pref", "parseid", "reported"}, "fsquareid = ?",
                            new String[]{fsquareId}, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ret = getEmitenteFromCursor(cursor);
                    Log.d(FacturasDB.class.getName(), "Emitente found:"+ret.getNomeParse());
                }
            }
        }   catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error retrieving item ", e);
        }finally {
            closeConnectionToDB(cursor);
        }
        return ret;
    }

    /**
     * Reads columns in GET_EMITENTES_TABLE order.
     */
    private Emitente getEmitenteFromCursor(Cursor cursor){
        Emitente ret = new Emitente();
        ret.setNif(cursor.getString(0));
        ret.setNomeFinancas(cursor.getString(1));
        // nomeParse is set from nomeFinancas here and then overwritten by aliasname, so it ends
        // null whenever the alias column is null.
        ret.setNomeParse(cursor.getString(1));
        ret.setActividadeDesc(cursor.getString(2));
        ret.setActividade(cursor.getString(3));
        ret.setNomeParse(cursor.getString(4));
        ret.setNifptResponse(cursor.getString(5));
        ret.setStringLocation(cursor.getString(6));
        ret.setFsquarecatid(cursor.getString(7));
        ret.setCountry(cursor.getString(8));
        ret.setCity(cursor.getString(9));
        ret.setPostalCode(cursor.getString(10));
        ret.setWebpage(cursor.getString(11));
        ret.setAddress(cursor.getString(12));
        ret.setFsquareid(cursor.getString(13));
        ret.setPrefix(cursor.getString(14));
        ret.setParseid(cursor.getString(15));
        ret.setReported(cursor.getInt(16));

        return ret;
    }


    /**
     * Groups emitente rows by nif, keeping those whose reported is at least minReported, which is
     * inlined as a number; a nif with several fsquareids gets a list with several entries.
     */
    public HashMap<String, List<Emitente>> getAllEmitentesToHashMap(int minReported) {
        Log.d(FacturasDB.class.getName(), "getAllEmitentes");
        HashMap<String, List<Emitente>> ret = new HashMap<>();
        Cursor cursor = null;
        try {
            String query = GET_EMITENTES_TABLE +" where reported >= "+minReported;
            cursor = getConnection().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                Log.d(FacturasDB.class.getName(), "getAllEmitentes:"+cursor.getString(0)+" of "+cursor.getCount());
                do {

                    // A missing list is created, filled and put back, so each nif maps to all its
                    // rows in cursor order.
                    List<Emitente> emitentes = ret.get(cursor.getString(0));
                    if (emitentes ==null)
                        emitentes = new ArrayList<>();
                    emitentes.add(getEmitenteFromCursor(cursor));
                    ret.put(cursor.getString(0), emitentes);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(cursor);
        }

        return ret;
    }


    /**
     * Upsert by numConcurso without a transaction: ids already stored are updated, the rest
     * inserted. An exception stops at that concurso and keeps every write made before it.
     */
    public void addListaConcursos(List<Concurso> concursos) {
        long start = System.currentTimeMillis();
        try {
            Log.d(FacturasDB.class.getName(), "deleteAllConcursos ");
            // Existing ids are read once into a map so each incoming concurso needs only a key
            // lookup.
            List<Concurso> existingConcursos = getAllConcursos();
            HashMap<Object, Object> concursosAjaAdicionados = new HashMap<>();
            for (Concurso con: existingConcursos){
                concursosAjaAdicionados.put(con.getNumConcurso(), con.getNumConcurso());
            }
            Log.d(FacturasDB.class.getName(), "deleteAllConcursos after :"+getContas(false).size());


            for (Concurso conc : concursos)
            {
                // The key stored from the cursor and the key taken from the incoming concurso must
                // compare equal as objects for an update to be chosen.
                if (concursosAjaAdicionados.containsKey(conc.getNumConcurso())){
                    getConnection().update("concursos", getValuesFromConcurso(conc), "numConcurso = ?", new String[]{String.valueOf(conc.getNumConcurso())});
                } else
                    getConnection().insert("concursos", null, getValuesFromConcurso(conc));
            }
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error adding list of concursos", e);
        }
        Log.d(FacturasDB.class.getName(), "Adding "+concursos.size()+" took "+(System.currentTimeMillis()-start));
    }

	/**
	 * Returns all concurso from concursos table.
	 * 
	 * @return List of Concursos
	 */
	public List<Concurso> getAllConcursos() {
		// Reads every concurso in table order; errors are logged and the rows read so far
		// returned.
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
		// Binds the id after GET_CONCURSO's '='; returns null when absent or on error.
		Log.d(FacturasDB.class.getName(), "getConcurso :" + GET_CONCURSO);
		Cursor cc = null;
		try {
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
		// Keys match CREATE_TABLE_CONCURSOS columns.
		ContentValues values = new ContentValues();

		values.put("numConcurso", concurso.getNumConcurso());
		values.put("datarealizacao", concurso.getDataRealizacao());
		values.put("tipoConcurso", concurso.getTipoConcurso());
		values.put("totalMeusCupoesConcurso",
				concurso.getTotalMeusCupoesConcurso());
		// Boolean values are stored by SQLite as 1 or 0, which getConcursoFromCursor reads back by
		// comparing with 1.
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
		// Reads columns in GET_TABLE_CONCURSOS order, from numConcurso at 0 to premio at 11.
		Concurso c = new Concurso();
		// numConcurso lives in a TEXT column; getInt lets SQLite convert it to a number.
		c.setNumConcurso(cc.getInt(0));
		c.setDataRealizacao(cc.getString(1));
		c.setTipoConcurso(cc.getString(2));
		c.setTotalMeusCupoesConcurso(cc.getLong(3));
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
		// Upserts CAE rows by nif inside one transaction. The nif list starts with the stored ids
		// and grows with each insert, so a nif repeated in the input is inserted once and then
		// updated, leaving the last CAE given. Example: A with 4711 and then A with 5610, A not
		// yet stored, inserts 4711 and then updates A to 5610. An exception outside the per-insert
		// try rolls back the whole list.
		Cursor cursor = null;
		long start=System.currentTimeMillis();
		try {
			getConnection().beginTransaction();
			Log.d(FacturasDB.class.getName(), "addListaCaes:"+(cc!=null?cc.size():0+"d"));
			List<String> inserted = new ArrayList<String>();
			// Stored nifs are read inside the transaction, before any write of this batch.
			cursor = getConnection().rawQuery(GET_TABLE_CAES_IDS, null);
			if (cursor.moveToFirst()) {
				do {
					inserted.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			for (Cae c : cc) {
				Log.d(FacturasDB.class.getName(), "Cae:"+c.getNif()+" - "+c.getCae());
				// Compared as text, matching the strings read from the caes table.
				if (!inserted.contains(String.valueOf(c.getNif()))) {
					Log.d(FacturasDB.class.getName(), "Add cae "+c.getNif());
					// Recorded before the insert, so a later duplicate of this nif in the same
					// list takes the update path.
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
		// Map of every stored nif to its CAE; at most one entry per nif because of the primary
		// key.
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
		// Binds the nif after GET_CAE's '='; returns null when absent or on error.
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
	 * @param cae
	 * @return ContentValues
	 */
	private ContentValues getValuesFromCae(Cae cae) {
		// Keys match CREATE_CAE_TABLE; on update the nif is rewritten with the same value it was
		// matched on.
		ContentValues values = new ContentValues();
		values.put("nifemitente", cae.getNif());
		values.put("cae", cae.getCae());

		return values;
	}

	/**
	 * builds hashmap with <NIF,ACTIVIDADE> from the activities of the nifs in
	 * faturas database
	 * 
	 * @return HashMap
	 */
	public HashMap<String, String> getGuessSectorFatura(List<String> nifs) {
		// Maps each nif to an activity code: first from the activities its own invoices carry,
		// then, for nifs still unresolved, from the categoria benefit of the category
		// UpdateCategoriasService finds for it. nifs must be a modifiable list, because resolved
		// nifs are removed from it and the caller sees those removals. Errors are logged and the
		// map built so far is returned.
		Log.d(FacturasDB.class.getName(), "getGuessSectorFatura ");
		HashMap<String, String> atividades = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			// Ids are inlined in the IN list; an empty list leaves 'IN ()' in the statement.
			StringBuilder sb = new StringBuilder(
					" select nifemitente, actividadeemitente, count (actividadeemitente) as num from facturas WHERE nifemitente IN (");
			int i = 0;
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
					// The first row the cursor returns for a nif wins; its later rows, with other
					// activities, are skipped.
					if (!atividades.containsKey(cursor.getString(0))) {
						atividades
								.put(cursor.getString(0), cursor.getString(1));
						Log.d(FacturasDB.class.getName(), "getGuessSectorFatura adding "+cursor.getString(0)+" - "+cursor.getString(1));
						// Removing resolved nifs leaves only the unresolved ones for the loop
						// below, which would otherwise overwrite them.
						nifs.remove(cursor.getString(0));
					}
				} while (cursor.moveToNext());
			}
			// nifs still without an activity: use the category of their CAE
			for(String s:nifs){
				// Only a non-null categoria benefit is stored, so a nif can end with no entry at
				// all.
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
	 * Adds up, for each account nif or only the given one, and for each category or the whole
	 * year's list, the uncapped benefit from getSomatorioPorCategoria. The per-nif caps of 250 on
	 * C01 to C04 and C77 apply in every year; from 2015 the per-category sums are capped after the
	 * loop, while earlier years cap the whole total at 250. Example: ano 2014 with C03 at 300 and
	 * C01 at 100 for one nif gives 250 + 100 = 350, then 250.
	 */
	public float getBeneficioCategoria(int ano, String categoria, String nif) {
		Log.d(FacturasDB.class.getName(), "getBeneficioCategoria.:"+ano+" "+categoria+" nif:"+nif);
		List<String> nifs = Arrays
				.asList(new String[] { nif });
		// A null nif means every account nif in the accounts table, enabled or not.
		if (nif == null) {
			nifs = getAllNifs();
		}
		List<String> categorias = Arrays
				.asList(new String[] { categoria });
		// A null categoria picks the list for the year: Factura.CATEGORIAS after 2014,
		// Factura.CATEGORIAS_ANTIGAS up to 2014.
		if (categoria == null) {
			if (ano > 2014) {
				categorias = Factura.CATEGORIAS;
			} else {
				categorias = Factura.CATEGORIAS_ANTIGAS;
			}
		}
		float valor = 0;
		// the sum of each category over all nifs, which the caps after the loop apply to
		HashMap<String, Float> somaCategoria = new HashMap<String, Float>();
		for (String n : nifs) {
			Log.d(FacturasDB.class.getName(), "getBeneficioCategoria.: nif"+n);
			// substring(0, 9) needs at least nine characters; anything after the ninth is dropped
			// before the sum query.
			n = n.substring(0, 9);
			HashMap<String, TotaisFactura> totais = getSomatorioPorCategoria(
					ano, n);
			for (String cat : categorias) {
				Log.d(FacturasDB.class.getName(), "categotia.:"+cat);
				// Categories missing from the returned map add nothing, but the pre-seeded ones
				// are always there.
				if (totais.get(cat) != null) {
					float valorCategoria = totais.get(cat)
							.getBeneficioSemLimites();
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
					// Sums the capped per-nif values by category so the year-level caps after the
					// loop act on all nifs together.
					somaCategoria.put(cat, valorCategoria + (somaCategoria.containsKey(cat) ? somaCategoria.get(cat) : 0));
				}
				Log.d(FacturasDB.class.getName(), "getBeneficioCategoria :nif "+n+" ano:"+ano+" cat:"+cat+" beneficio:"+valor);
			}

		}
		// These caps apply to each category's sum over all nifs: the part of that sum above its cap
		// is taken off the total. For example, C05 at 1200 and C08 at 100 give 1000 + 100 = 1100.
		if(ano > 2014){
			// Each category's excess over its cap is taken off the running total, so the total
			// keeps the capped amount of that category.
			for(String c:categorias){
				float soma = somaCategoria.containsKey(c) ? somaCategoria.get(c) : 0;
				if ("C05".equals(c)) {
					if (soma > 1000) {
						valor = valor - (soma - 1000);
					}
				}else if ("C06".equals(c)) {
					if (soma > 800) {
						valor = valor - (soma - 800);
					}
				}else if ("C07".equals(c)) {
					if (soma > 502) {
						valor = valor - (soma - 502);
					}
				}else if ("C08".equals(c)) {
					if (soma > 403.75) {
						valor = valor - (soma - 403.75f);
					}
				}
			}
		}else{
			// Up to 2014 the combined benefit of all nifs and categories is capped at 250.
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

		// Opens the writable database the first time and again whenever the shared handle has been
		// closed, so callers get an open handle. The method is synchronized on the instance while
		// the handle is static.
		if (dbfinal == null) {
			dbfinal = getWritableDatabase();
		}
		// Covers a handle closed elsewhere after it was first opened.
		if(!dbfinal.isOpen()){
			dbfinal=getWritableDatabase();
		}
		
		Log.i(FacturasDB.class.getName(),
				"dbfinal:" + ctx.getClass().getName() + " " + dbfinal.hashCode());

		return dbfinal;
	}

	/**
	 * Closes only the cursor, and accepts null; the database stays open for the next call.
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
		// Creates the helper on the first call with that caller's Context and returns the same
		// object afterwards; Contexts given on later calls are ignored.
		Log.i(FacturasDB.class.getName(),
				"get instance from:" + ctx.getClass().getSimpleName());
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
		// Drops the singleton so the next getInstance builds a new helper; the static dbfinal
		// handle is left as it is and reused if it is still open.
		faturasdb = null;
	}

	/**
	 * Map of buyer nif to the year's spending: the FT, FR, VD and FS sums in states 'R' or 'B'
	 * with actividadeProf other than '0' are divided by 100 and rounded to two places, and then
	 * other document types are subtracted the same way. Example: 12345 of the first types and 2000
	 * of others give 123.45 - 20.0 = 103.45. A nif that has only other document types is left out
	 * of the map.
	 */
	public HashMap<String, Double> getTotalDespesaPorAno(int ano) {
		Log.d(FacturasDB.class.getName(), "send to watch getTotalDespesaPorAno:");
		HashMap<String, Double> totaisPorNif=new HashMap<String, Double>();
		Cursor cursor = null;
		try {
			cursor = getConnection()
					.rawQuery(
							"select nifadquirente, sum(valortotal), sum(valortotaliva) ,count(*) from facturas where  (actividadeProf<>'0' ) and  ( estadobeneficio='R' or estadobeneficio='B' ) and   ( tipodocumento='FT' or tipodocumento='FR'  or tipodocumento='VD'  or tipodocumento='FS' )  and ano = "+ ano+" " +" group by nifadquirente",
							null);
			if (cursor.moveToFirst()) {
				do {
					Log.d(FacturasDB.class.getName(), "send to watch: :"+cursor.getString(0)+" - "+cursor.getDouble(1));
					// Each value is divided by 100 and rounded before it is stored, and the
					// subtraction below uses values rounded the same way.
					totaisPorNif.put(cursor.getString(0),  Utilities.round(cursor.getDouble(1)/100, 2));
				} while (cursor.moveToNext());
			}
			closeConnectionToDB(cursor);
			// ano is inlined as a number in both queries; there are no bound arguments.
			cursor =getConnection()
					.rawQuery(
							"select nifadquirente, sum(valortotal), sum(valortotaliva) ,count(*) from facturas where  (actividadeProf<>'0' ) and  ( estadobeneficio='R' or estadobeneficio='B' ) and   ( tipodocumento<>'FT'and tipodocumento<>'FR'  and tipodocumento<>'VD' and tipodocumento<>'FS' )  and ano = "+ ano+" " +" group by nifadquirente ",
							null);
			if (cursor.moveToFirst()) {
				do {
					Log.d(FacturasDB.class.getName(), "send to watch: :"+cursor.getString(0)+" - "+cursor.getDouble(1));
					// Only nifs already present from the first query are reduced.
					if(totaisPorNif.containsKey(cursor.getString(0))){
						totaisPorNif.put(cursor.getString(0),totaisPorNif.get(cursor.getString(0))-Utilities.round(cursor.getDouble(1)/100, 2));
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error get all getConcursos");
		} finally {
			closeConnectionToDB(cursor);
		}
		return totaisPorNif;
	}

	/**
	 * Calls deleteOnExit, so the export is only marked for removal when the virtual machine exits
	 * rather than deleted at once. A missing external cache directory makes getAbsolutePath throw,
	 * which is logged.
	 */
	public void deleteExporttedFile() {
		Log.d(ExporterActivity.class.getName(), "deleting file");
		try {
			String cacheDirPath = ctx.getExternalCacheDir().getAbsolutePath();
			Log.d(ExporterActivity.class.getName(), "deleting file path:"+cacheDirPath);
			File f= new File(cacheDirPath + "/faturas/"
					+ "faturas.xls");
			f.deleteOnExit();
		} catch (Exception e) {
			Log.d(ExporterActivity.class.getName(), "error deleting file path");
			e.printStackTrace();
		}
		Log.d(ExporterActivity.class.getName(), "deleted");
		
	}

    /**
     * Writes faturas.xls under the external cache, one sheet per year from the current year down
     * to 2013, each with a header row and one row per invoice of that year. Errors while filling
     * sheets are printed and the workbook is still written and closed; the File is returned in
     * every case, including when creating the workbook failed.
     */
    public File getExpertedAs() {
        //first lets create an excel spreadheet
        File cache = ctx.getExternalCacheDir();
        String dir = cache.getAbsolutePath();
        File folder = new File(dir + "/faturas/");
        folder.mkdirs();
        File file = new File(dir + "/faturas/faturas.xls");
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en", "EN"));
        WritableWorkbook workbook;
        try {
            workbook = Workbook.createWorkbook(file, wbSettings);
            try {
                // The buyer nif column is added only when there is more than one account, checked
                // once for all sheets.
                boolean multiAccount = getNumAccounts() > 1;
                Calendar cal = Calendar.getInstance();
                int currentyear = cal.get(Calendar.YEAR);
                int count = 0;
                // Years run downward and stop after 2013, so the newest year is the first sheet
                // created.
                for (int i = currentyear; i > 2012; i--) {
                    List<Factura> facturas = getAllFacturas(i, null);
                    //now lets add a sheet
                    count++;
                    // count starts at 1 and grows by one per year, giving each sheet its position
                    // index; names carry the year.
                    WritableSheet sheet = workbook.createSheet("Facturas de " + i, count);
                    sheet.addCell(new Label(0, 0, "Nome Comerciante"));
                    sheet.addCell(new Label(1, 0, "Contribuinte Comerciante"));
                    sheet.addCell(new Label(2, 0, "Categoria"));
                    sheet.addCell(new Label(3, 0, "Data"));
                    sheet.addCell(new Label(4, 0, "Valor"));
                    sheet.addCell(new Label(5, 0, "Atividade"));
                    // Column 6 appears only with several accounts; in the rows below the total
                    // goes in as text with its decimal point turned into a comma, and the category
                    // comes from Utilities.getCategoriaBeneficio using the invoice's activity and
                    // year.
                    if (multiAccount) {
                        sheet.addCell(new Label(6, 0, "Contribuinte adquirente"));
                    }
                    // row 0 holds the header, so invoice j-1 goes to row j
                    for (int j = 1; j <= facturas.size(); j++) {
                        //nome
                        sheet.addCell(new Label(0, j, facturas.get(j - 1).getNomeEmitente()));
                        //nif emitente
                        sheet.addCell(new Label(1, j, facturas.get(j - 1).getNifEmitente()));
                        //Categoria
                        sheet.addCell(new Label(2, j, Utilities.getCategoriaBeneficio(ctx, facturas.get(j - 1).getActividadeEmitente(), facturas.get(j - 1).getAno())));
                        //Data
                        sheet.addCell(new Label(3, j, facturas.get(j - 1).getDataEmissaoDocumento()));
                        //Valor
                        sheet.addCell(new Label(4, j, String.valueOf(facturas.get(j - 1).getValorTotalEmEuros()).replaceAll("\\.", ",")));
                        //Atividade
                        sheet.addCell(new Label(5, j, facturas.get(j - 1).getActividadeEmitenteDesc()));
                        //Adquirente
                        if (multiAccount)
                            sheet.addCell(new Label(6, j, String.valueOf(facturas.get(j - 1).getNifAdquirente())));
                    }

                }
            } catch (RowsExceededException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            }
            // Written even after a sheet error above, so the file holds whatever cells were added
            // before it.
            workbook.write();
            try {
                workbook.close();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned regardless of whether writing succeeded.
        return file;
    }

    /**
     * Adds each account Utilities returns through the given handle, so it can run inside
     * onUpgrade; addConta marks every account after the first one as not principal.
     */
    public void migrateAccounts(SQLiteDatabase db) {
        List<Contribuinte> contribuintes = Utilities.getAllContribuintesForMigration(ctx);
        for (Contribuinte c : contribuintes) {
            addConta(c, db);
        }
        //remove so that next time the accounts are not re-created
        Utilities.removeDataAfterMigration(ctx);
    }

    /**
     * Sets up EncryptionUtil from the context on every call and returns the decrypted text; null
     * input or any exception gives an empty string, never null.
     */
    public static String decryptNewMethod(String data, Context ctx) {
        String result = "";
        if (data == null) return result;
        EncryptionUtil encryptionHandler = new EncryptionUtil();
        StringBuilder sb = new StringBuilder();
        try {
            // Setup is repeated per call; no EncryptionUtil instance is kept between calls.
            encryptionHandler.DecrypterSetup(ctx);
            encryptionHandler.decrypt(data, sb);
            result = sb.toString();
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Mirror of decryptNewMethod using the same DecrypterSetup before encrypting; null input or
     * any exception gives an empty string.
     */
    public static String encryptNewMethod(String data, Context ctx) {
        String result = "";
        if (data == null) return result;
        EncryptionUtil encryptionHandler = new EncryptionUtil();
        StringBuilder sb = new StringBuilder();
        try {
            encryptionHandler.DecrypterSetup(ctx);
            encryptionHandler.encrypt(data, sb);
            result = sb.toString();
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Returns the cached count while it is above 0; a count of 0, whether from an empty table or
     * an error, is queried again on the next call.
     */
    public int getNumAccounts() {
        if (numContas > 0) {
            return numContas;
        }
        String selectQuery;
        selectQuery = "select count(contanif) from accounts";
        Log.d(FacturasDB.class.getName(), "getNumAccounts :");
        Cursor cursor = null;
        try {
            cursor = getConnection().rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                numContas = cursor.getInt(0);
                return numContas;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(cursor);
        }
        return 0;
    }

    public void addConta(Contribuinte contribuinte) throws SQLiteConstraintException {
        addConta(contribuinte, null);
    }

    /**
     * Uses the given handle or, when null, the shared one. If accounts already has rows the new
     * account is forced to non-principal, so only the first account added keeps that flag. A
     * constraint exception is logged and rethrown, others are only logged, and the cached count is
     * reset after the insert.
     */
    public void addConta(Contribuinte contribuinte, SQLiteDatabase db) throws SQLiteConstraintException {
        if (db == null)
            db = getConnection();
        // The count runs before the insert, so it sees the table without the new row.
        if (DatabaseUtils.queryNumEntries(db, "accounts") > 0 && contribuinte != null)
            contribuinte.setPrincipal(false);

        Log.d(FacturasDB.class.getName(), "Adding conta");

        try {
            db.insert("accounts", null, getValuesFromConta(contribuinte));
            // Reset rather than incremented, so the next getNumAccounts reads the real count.
            numContas = 0;
        } catch (SQLiteConstraintException e) {
            Log.d(FacturasDB.class.getName(), "Error adding conta  right", e);
            throw e;
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error adding conta not ", e);
        }
    }

    /**
     * Matches by contanif and rewrites every column, including a freshly encrypted password and
     * contalastupdate set to now, which shifts the account in the order used by
     * getContribuinteByNif and getContaStartsWith.
     */
    public void updateConta(Contribuinte contribuinte) throws SQLiteConstraintException {
        Log.d(FacturasDB.class.getName(), "updateConta conta");
        SQLiteDatabase db = null;
        try {
            db = getConnection();
            db.update("accounts", getValuesFromConta(contribuinte), "contanif = ?",
                    new String[]{contribuinte.getNif()});
        } catch (SQLiteConstraintException e) {
            Log.d(FacturasDB.class.getName(), "Error update conta  right", e);
            throw e;
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error update conta not ", e);
        }
    }

    /**
     * Does nothing when no account has exactly that nif.
     */
    public void setNomeByNif(String nif, String nome) {
        Contribuinte contribuinte = getContribuinteByNif(nif);
        if (contribuinte != null) {
            Log.d(FacturasDB.class.getName(), "setting nif:" + nif + " nome:" + nome);
            contribuinte.setNome(nome);
            updateConta(contribuinte);
        }
    }

    /**
     * Exact match on contanif, so at most one row; returns null when absent or on error.
     */
    public Contribuinte getContribuinteByNif(String nif) {
        String selectQuery;
        selectQuery = GET_ACCOUNTS_TABLE + " where contanif=? order by contalastupdate asc";
        Log.d(FacturasDB.class.getName(), "getContribuinteByNif :");
        Contribuinte result = new Contribuinte();
        Cursor c = null;
        try {
            c = getConnection().rawQuery(selectQuery, new String[]{nif});
            if (c.moveToFirst()) {
                result = getContribuinteFromCursor(c);
                return result;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return null;
    }


    /**
     * Matches the exact nif or any contanif starting with it, taking the least recently updated
     * first; for example '123456789' also matches '123456789/1'. Errors and no match both return
     * null.
     */
    public Contribuinte getContaStartsWith(String nif) {
        String selectQuery;
        Log.d(FacturasDB.class.getName(), "getContaStartsWith :" + nif);
        Cursor c = null;
        // Shorter than nine characters returns null before any query.
        if (nif != null && nif.length() < 9) return null;
        selectQuery = GET_ACCOUNTS_TABLE + " where contanif=? or CONTANIF like ? order by contalastupdate asc";
        Contribuinte result = new Contribuinte();

        try {
            // The same value is bound twice, once as is and once with '%' appended for the prefix
            // match.
            c = getConnection().rawQuery(selectQuery, new String[]{nif, nif + "%"});
            if (c.moveToFirst()) {
                result = getContribuinteFromCursor(c);
                return result;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return null;
    }

    /**
     * Cache hit first; otherwise the account's color is cached and returned.
     */
    public int getColorByNif(String nif) {
        if (colorMap.containsKey(nif)) return colorMap.get(nif);
        Contribuinte contribuinte = getContribuinteByNif(nif);
        if (contribuinte != null) {
            colorMap.put(nif, contribuinte.getColor());
            return contribuinte.getColor();
        }
        // An unknown nif gets this fixed color and is not cached, so the next call queries again.
        return Color.parseColor("#adc4cc");
    }

    public boolean accountExists(String nif) {
        Contribuinte contribuinte = getContribuinteByNif(nif);
        if (contribuinte != null)
            return true;
        else
            return false;
    }

    /**
     * Principal account first; with countInvoices each account's invoice count is read by a
     * separate query, one per account. Errors return the accounts read so far.
     */
    public List<Contribuinte> getContas(boolean countInvoices) {
        String selectQuery;
        selectQuery = GET_ACCOUNTS_TABLE + " order by contaprincipal desc ";
        Log.d(FacturasDB.class.getName(), "getContas :");
        List<Contribuinte> contribuintes = new ArrayList<Contribuinte>();
        Cursor c = null;
        try {
            c = getConnection().rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    Contribuinte contribuinte = getContribuinteFromCursor(c);
                    Log.d(FacturasDB.class.getName(), " from db setnome :" + contribuinte.getNif() + " " + contribuinte.getNome());
                    // getFacturaCount normalises the nif before counting.
                    if (countInvoices)
                        contribuinte.setNumFaturas(getFacturaCount(contribuinte.getNif()));
                    contribuintes.add(contribuinte);
                } while (c.moveToNext());
                return contribuintes;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return contribuintes;
    }

    /**
     * Every account nif as stored, enabled or not, in table order.
     */
    public List<String> getAllNifs() {
        String selectQuery;

        Log.d(FacturasDB.class.getName(), "getAllNifs :");
        List<String> nifs = new ArrayList<String>();
        selectQuery = "select contanif from accounts";
        Cursor c = null;
        try {
            c = getConnection().rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    nifs.add((c.getString(0)));
                } while (c.moveToNext());
                return nifs;
            }
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error all items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return nifs;
    }

    public List<String> getAllEnabledNifs() {
        String selectQuery;

        Log.d(FacturasDB.class.getName(), "getAllNifs :select contanif from accounts where contaenabled = true ");
        List<String> nifs = new ArrayList<String>();
        // contaenabled is written as '1' or '0' by getValuesFromConta; this keeps only the rows
        // equal to 1.
        selectQuery = "select contanif from accounts where contaenabled = \"1\"";
        Cursor c = null;
        try {
            c = getConnection().rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                do {
                    nifs.add((c.getString(0)));
                    Log.e(FacturasDB.class.getName(), "enabled nif: " + c.getString(0));
                } while (c.moveToNext());
                return nifs;
            }
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Error retrieving all nifs items ", e);
        } finally {
            closeConnectionToDB(c);
        }
        return nifs;
    }

    /**
     * Used by addListaFacturas as the set of enabled buyer nifs; key and value are the same
     * normalised nif.
     */
    public HashMap<String, String> getNifMap() {
        List<String> allNifs = getAllEnabledNifs();
        HashMap<String, String> map = new HashMap<String, String>();
        for (String nif : allNifs) {
            String nifSemBarra = Utilities.getNumeroDeContribuinteSemBarra(nif);
            map.put(nifSemBarra, nifSemBarra);
        }
        return map;
    }

    /**
     * null when there is no account or the lookup fails, since getPass on a null result throws
     * inside the try.
     */
    public String getPasswordByNif(String nif) {
        String result;
        try {
            result = getContribuinteByNif(nif).getPass();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public boolean isAccountNif(String nif) {
        try {
            Contribuinte c = getContribuinteByNif(nif);
            if (c != null)
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Delete account
     */
    public void deleteConta(String nif) {
        // Removes only the account row; its invoices in facturas and facturas2 stay. The cached
        // count is reset.
        Log.d(FacturasDB.class.getName(), "deleteConta for  " + nif);
        try {
            SQLiteDatabase db = getConnection();
            db.delete("accounts", "contanif = ?", new String[]{nif});
            numContas = 0;
        } catch (Exception e) {
            Log.d(FacturasDB.class.getName(), "Error deleteConta item");
        }
    }

    /**
     * Removes every account, resets the cached count and clears cached sessions through
     * EFacturaFactory even if the delete failed; the log line reads the table again to show what
     * is left.
     */
    public void deleteAllContas() {
        Log.d(FacturasDB.class.getName(), "deleteAllContas ");
        try {
            SQLiteDatabase db = getConnection();
            db.delete("accounts", null, null);
            numContas = 0;
        } catch (Exception e) {
            Log.e(FacturasDB.class.getName(), "Erro a deleteAllContas", e);
        }
        EFacturaFactory.cleanCachedSessions();
        Log.d(FacturasDB.class.getName(), "deleteAllContas after :" + getContas(false).size());
    }

    /**
     * Reads columns in GET_ACCOUNTS_TABLE order.
     */
    private Contribuinte getContribuinteFromCursor(Cursor c) {
        Contribuinte contribuinte = new Contribuinte();
        contribuinte.setNif(c.getString(0));
        // The password is decrypted on every read; a failed decrypt gives an empty string, not
        // null.
        String pass = decryptNewMethod(c.getString(1), ctx);
        contribuinte.setPass(pass);
        contribuinte.setNome(c.getString(2));
        contribuinte.setColor(c.getInt(3));
        contribuinte.setPrincipal(c.getInt(4) == 1 ? true : false);
        contribuinte.setEnabled(c.getInt(5) == 1 ? true : false);
        contribuinte.setLastUpdate((c.getLong(6)));
        // The principal account's stored color is ignored and replaced by a fixed one.
        if (contribuinte.isPrincipal()) {
            contribuinte.setColor(Color.parseColor("#adc4cc"));
        }
        return contribuinte;
    }

    /**
     * Keys match CREATE_ACCOUNTS_TABLE.
     */
    private ContentValues getValuesFromConta(Contribuinte contribuinte) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("contanif", contribuinte.getNif());
        int princ = 0;
        if (contribuinte.isPrincipal()) {
            princ = 1;
        }
        initialValues.put("contaprincipal", princ);
        // Encrypted on every write, insert or update.
        String encPass = encryptNewMethod(contribuinte.getPass(), ctx);
        initialValues.put("contapass", encPass);
        initialValues.put("contacor", contribuinte.getColor());
        initialValues.put("contanome", contribuinte.getNome());
        // Written as text '1' or '0', which getAllEnabledNifs compares against 1.
        initialValues.put("contaenabled", contribuinte.isEnabled() ? "1" : "0");
        // Stamped with now on every write, so updateConta also counts as an update for ordering.
        initialValues.put("contalastupdate", System.currentTimeMillis());
        return initialValues;
    }

    /**
     * Rebuilds the whole benefit map from every invoice in facturas, skipping the ids Utilities
     * returns, and saves it through BeneficioLocalDB. Each invoice adds its calculated benefit and
     * its total divided by 100 under three keys: buyer.year.activity, year.activity and year.
     * Example: nif N, 2016, C01, total 5000 and benefit 7.5 add 7.5 to beneficio.N.2016.C01,
     * beneficio.2016.C01 and beneficio.2016, and 50.0 to the matching valor keys.
     */
    public void calculateValues() {
        long start = System.currentTimeMillis();
        List<Factura> all = Utilities.getOrderedFacturasByCriacaoAndDate(getAllFacturas());
        HashMap<String, Double> beneficios = new HashMap<String, Double>();
        HashMap<String, Double> valores = new HashMap<String, Double>();
        // Ids in this map are left out of every key.
        Map<String, String> invalidas = Utilities.getIdsFacturasConfirmarReceitaasMap(ctx);

        Log.d("calc-vebef", "fatu valor size:" + all.size() + " invalidas:" + invalidas.keySet());

        List<Factura> amount = new ArrayList<Factura>();

        for (Factura f : all) {
            try {
                // A failure on one invoice is logged and the loop moves on to the next.
                if (!invalidas.containsKey(f.getIdDocumento())) {
                    // cod1 is year.activity; cod2 prefixes it with the buyer nif.
                    String cod1 = new StringBuilder().append(f.getAno()).append(".").append(f.getActividadeEmitente()).toString();
                    String cod2 = f.getNifAdquirente() + "." + cod1;
                    processValue(f.getBeneficioCalculado(), f.getValorTotal() / 100.00, cod2, beneficios);
                    processValue(f.getBeneficioCalculado(), f.getValorTotal() / 100.00, cod1, beneficios);
                    processValue(f.getBeneficioCalculado(), f.getValorTotal() / 100.00, String.valueOf(f.getAno()), beneficios);
                    // getBeneficioGeraisCalculado above 0 also goes to the buyer.year.C99 and
                    // year.C99 keys and the year key, adding 0 to their valor keys so the invoice
                    // total is counted only once.
                    if (f.getBeneficioGeraisCalculado() > 0) {
                        String cod3 = f.getNifAdquirente() + "." + f.getAno() + ".C99";
                        String cod4 = f.getAno() + ".C99";
                        processValue(f.getBeneficioGeraisCalculado(), 0, cod3, beneficios);
                        processValue(f.getBeneficioGeraisCalculado(), 0, cod4, beneficios);
                        processValue(f.getBeneficioGeraisCalculado(), 0, String.valueOf(f.getAno()), beneficios);
                    }
                }
            } catch (Exception e) {
                Log.d("calc-vebef", "fatu valor  ex" + e.getMessage());
                e.printStackTrace();
            }

        }

        // Saves the full map each time; keys no longer produced are not part of it.
        BeneficioLocalDB.saveBeneficioMap(ctx, beneficios);
        Log.d("calc-vebef", "Calculo beneficio took:" + (System.currentTimeMillis() - start));
    }

    private Map<String, Double> processValue(double beneficio, double valor, String cod, Map<String, Double> beneficios) {

        // Adds beneficio under 'beneficio.' plus cod and valor under 'valor.' plus cod, starting
        // missing keys at 0, and returns the same map it changed.
        Double beneficioVal = beneficios.get("beneficio." + cod);
        if (beneficioVal == null)
            beneficioVal = 0.00;
        beneficios.put("beneficio." + cod, beneficioVal + beneficio);

        Double valorVal = beneficios.get("valor." + cod);
        if (valorVal == null)
            valorVal = 0.00;
        beneficios.put("valor." + cod, valorVal + valor);

        return beneficios;
    }
}
