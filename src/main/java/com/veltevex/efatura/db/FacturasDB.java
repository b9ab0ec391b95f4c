package com.veltevex.efatura.db;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;
import java.util.HashMap;

public class FacturasDB extends SQLiteOpenHelper {
	private Context ctx;

	private static FacturasDB faturasdb;

	private static HashMap<String, Integer> colorMap = new HashMap<String, Integer>();


	private String CREATE_FACTURAS_TABLE = "CREATE TABLE facturas(idDocumento STRING PRIMARY KEY,nifemitente TEXT , tipodocumento TEXT , numerodocumento TEXT , hashdocumento TEXT , origemregisto TEXT , origemregistodes TEXT , nomeemitente TEXT , nifadquirente TEXT , nomeadquirente TEXT , tipodicomentodes TEXT , dataemissaodocumento TEXT ,valortotal DOUBLE , valortotaliva DOUBLE , estadobeneficio TEXT , estadobeneficiodesc TEXT , actividadeemitente TEXT , actividadeemitentedes TEXT, datacriacaodb TEXT, dataatualizacaodbdb TEXT, fsquareid TEXT, actividadeProf TEXT default 'A' ,duplicadaposs integer default 0,ano integer default 0,dataemissaolong integer default 0,comunicacaoComerciante integer default 1,comunicacaoConsumidor integer default 1,valorTotalDespesasGerais DOUBLE , valorTotalSetorBeneficio DOUBLE , estadoBeneficioEmitente TEXT , estadoBeneficioDescEmitente TEXT , existeTaxaNormal integer default 1)";

	/**
	 * Must keep exactly the same columns in the same order as CREATE_FACTURAS_TABLE.
	 * disableAccount and enableAccount copy rows with INSERT ... SELECT *, which matches columns
	 * by position, not by name.
	 */
	private String CREATE_FACTURAS_TABLE2 = "CREATE TABLE facturas2(idDocumento STRING PRIMARY KEY,nifemitente TEXT , tipodocumento TEXT , numerodocumento TEXT , hashdocumento TEXT , origemregisto TEXT , origemregistodes TEXT , nomeemitente TEXT , nifadquirente TEXT , nomeadquirente TEXT , tipodicomentodes TEXT , dataemissaodocumento TEXT ,valortotal DOUBLE , valortotaliva DOUBLE , estadobeneficio TEXT , estadobeneficiodesc TEXT , actividadeemitente TEXT , actividadeemitentedes TEXT, datacriacaodb TEXT, dataatualizacaodbdb TEXT, fsquareid TEXT, actividadeProf TEXT default 'A' ,duplicadaposs integer default 0,ano integer default 0,dataemissaolong integer default 0,comunicacaoComerciante integer default 1,comunicacaoConsumidor integer default 1,valorTotalDespesasGerais DOUBLE , valorTotalSetorBeneficio DOUBLE , estadoBeneficioEmitente TEXT , estadoBeneficioDescEmitente TEXT , existeTaxaNormal integer default 1)";

	/**
	 * fsquareid here comes from emitentes, so it is NULL when no emitentes row matches, even if
	 * facturas.fsquareid is set.
	 */
	private String GET_FACTURAS_TABLE = "select  facturas.idDocumento ,facturas.nifemitente ,facturas.tipodocumento ,facturas.numerodocumento ,facturas.hashdocumento ,facturas.origemregisto ,facturas.origemregistodes ,facturas.nomeemitente ,facturas.nifadquirente ,facturas.nomeadquirente ,facturas.tipodicomentodes ,facturas.dataemissaodocumento,facturas.valortotal ,facturas.valortotaliva,facturas.estadobeneficio,facturas.estadobeneficiodesc,facturas.actividadeemitente ,facturas.actividadeemitentedes ,facturas.datacriacaodb ,facturas.dataatualizacaodbdb ,emitentes.fsquareid ,emitentes.aliasname ,facturas.actividadeProf ,facturas.duplicadaposs ,facturas.comunicacaoComerciante ,facturas.comunicacaoConsumidor ,facturas.valorTotalDespesasGerais ,facturas.valorTotalSetorBeneficio ,facturas.estadoBeneficioEmitente ,facturas.estadoBeneficioDescEmitente ,facturas.existeTaxaNormal from facturas LEFT JOIN emitentes ON facturas.fsquareid=emitentes.fsquareid ";

	/**
	 * facturas.fsquareid is selected twice so that the first 24 columns keep the positions of
	 * GET_FACTURAS_TABLE, with the second copy in the aliasname slot.
	 */
	private String GET_FACTURAS_TABLE_NO_MATCH = "select  facturas.idDocumento ,facturas.nifemitente ,facturas.tipodocumento ,facturas.numerodocumento ,facturas.hashdocumento ,facturas.origemregisto ,facturas.origemregistodes ,facturas.nomeemitente ,facturas.nifadquirente ,facturas.nomeadquirente ,facturas.tipodicomentodes ,facturas.dataemissaodocumento,facturas.valortotal ,facturas.valortotaliva,facturas.estadobeneficio,facturas.estadobeneficiodesc,facturas.actividadeemitente ,facturas.actividadeemitentedes ,facturas.datacriacaodb ,facturas.dataatualizacaodbdb ,facturas.fsquareid ,facturas.fsquareid ,facturas.actividadeProf ,facturas.duplicadaposs from facturas ";


	/**
	 * The value is appended directly after '='; a text value must bring its own quotes.
	 */
	private String GET_FACTURAS_TABLE_WHERE_ID = " WHERE facturas.idDocumento = ";

	private String GET_FACTURAS_TABLE_WHERE_NIF = " WHERE facturas.nifemitente = ";

	/**
	 * Starts with AND, so it must follow a WHERE fragment.
	 */
	private String AND_FACTURAS_COM_ACTIVIDADE_NOT_NULL = " AND facturas.actividadeemitente is not null  ";

	private String AND_FACTURAS_FSQUARE_ID = " AND facturas.fsquareid = ";

	/**
	 * Groups by fsquareid, so all invoices with NULL fsquareid collapse into one row.
	 */
	private String GET_EMITENTES = "select  facturas.nifemitente ,facturas.nomeemitente ,facturas.actividadeemitente ,facturas.actividadeemitentedes ,emitentes.aliasname ,emitentes.fsquareid from facturas left JOIN emitentes ON facturas.nifemitente=emitentes.nifemitente group by facturas.fsquareid order by facturas.nomeemitente";


	/**
	 * An empty cae counts as missing, the same as NULL.
	 */
	private String GET_EMITENTES_SEM_CAE = "select  distinct(facturas.nifemitente) from facturas left JOIN caes ON caes.nifemitente=facturas.nifemitente where cae IS NULL or cae=''";

	private String GET_EMITENTES_COM_CAE = "select  distinct(facturas.nifemitente),caes.cae from facturas left JOIN caes ON caes.nifemitente=facturas.nifemitente where cae IS NOT NULL AND cae<>''";

	/**
	 * Issuers with no aliasname fall into a single group.
	 */
	private String GET_EMITENTESFORINSERT = "select  facturas.nifemitente ,facturas.nomeemitente ,facturas.actividadeemitente ,emitentes.aliasname ,emitentes.fsquareid from facturas left JOIN emitentes ON facturas.nifemitente=emitentes.nifemitente group by emitentes.aliasname order by facturas.nomeemitente";


	/**
	 * Uses sum and count, so GET_EMITENTES_WITH_VALOR_GROUPBY must be appended after any WHERE.
	 * count skips NULL valortotal.
	 */
	private String GET_EMITENTES_WITH_VALOR = "select  facturas.nifemitente ,facturas.nomeemitente , facturas.actividadeemitente ,facturas.actividadeemitentedes ,emitentes.aliasname ,emitentes.address ,emitentes.pref ,emitentes.parseid ,emitentes.fsquareid ,caes.cae , sum( valortotal ) as total,  count(facturas.valortotal) as num ,facturas.tipodocumento,facturas.estadobeneficio from facturas left JOIN emitentes ON facturas.fsquareid=emitentes.fsquareid left JOIN caes ON caes.nifemitente=facturas.nifemitente";

	private String GET_FATURAS_WITH_VALOR = "select  caes.cae  , facturas.valortotal  , facturas.nifemitente  , facturas.tipodocumento,facturas.estadobeneficio,facturas.idDocumento from  facturas left JOIN caes on facturas.nifemitente=caes.nifemitente ";

	/**
	 * emitentes is listed with a comma, which is a cross join. Without a WHERE condition linking
	 * it to facturas, each invoice repeats once per emitentes row.
	 */
	private String GET_FACTURAS_WITH_CAE = "select facturas.idDocumento ,facturas.nifemitente ,facturas.tipodocumento ,facturas.numerodocumento ,facturas.hashdocumento ,facturas.origemregisto ,facturas.origemregistodes ,facturas.nomeemitente ,facturas.nifadquirente ,facturas.nomeadquirente ,facturas.tipodicomentodes ,facturas.dataemissaodocumento,facturas.valortotal ,facturas.valortotaliva,facturas.estadobeneficio,facturas.estadobeneficiodesc,facturas.actividadeemitente ,facturas.actividadeemitentedes ,facturas.datacriacaodb ,facturas.dataatualizacaodbdb ,emitentes.fsquareid ,emitentes.aliasname ,facturas.actividadeProf ,facturas.duplicadaposs from emitentes,  facturas left JOIN caes on facturas.nifemitente=caes.nifemitente ";

	private String GET_EMITENTES_WITH_VALOR_GROUPBY = " group by facturas.fsquareid,facturas.nifemitente order by  total  desc";

	private String GET_EMITENTE = "select  nifemitente ,nomeemitente ,actividadeemitente ,actividadeemitentedes from facturas";

	private String GET_IDSFACTURAS_TABLE = "select  idDocumento from facturas";

	private String GET_IDSFACTURAS_TABLE_COM_DATAS = "select  idDocumento , dataemissaodocumento from facturas";

	private String CREATE_EMITENTES_TABLE = "CREATE TABLE emitentes ( id INTEGER PRIMARY KEY AUTOINCREMENT ,nifemitente STRING ,nomeFinancas TEXT , actividadeemitentedes TEXT , actividadeemitente TEXT , aliasname TEXT , nifpt TEXT , location TEXT,  fsquarecatid TEXT,  country TEXT , city TEXT  ,postalCode TEXT , webpage TEXT , address TEXT  ,fsquareid TEXT,pref TEXT ,parseid TEXT, reported integer )";

	private String GET_EMITENTES_TABLE = "select  nifemitente ,nomeFinancas ,actividadeemitentedes ,actividadeemitente ,aliasname ,nifpt ,location ,fsquarecatid ,country ,city ,postalCode ,webpage ,address ,fsquareid ,pref ,parseid ,reported from emitentes";


	private String GET_ALL_PARSEIDS = "select  parseid from emitentes";

	private String GET_NIFS_EMITENTES = "select  distinct(facturas.nifemitente) , facturas.actividadeemitente from facturas";

	private String GET_NIFS_EMITENTES_WITH_REF = "select facturas.nifemitente , facturas.numerodocumento from facturas";

	private String GET_FACTURAS_TABLE_FOR_STATS = "select  facturas.nifemitente ,facturas.tipodocumento ,facturas.nomeemitente ,facturas.valortotal ,facturas.estadobeneficio,emitentes.aliasname,facturas.actividadeemitente,facturas.dataemissaodocumento from facturas LEFT JOIN emitentes ON facturas.fsquareid=emitentes.fsquareid ";


	/**
	 * The caller must append a parenthesised id list.
	 */
	private String GET_FACTURAS_TABLE_FOR_DIALOG_LIST = "select  facturas.nifemitente ,facturas.tipodocumento ,facturas.nomeemitente ,facturas.valortotal ,facturas.estadobeneficio,emitentes.aliasname,facturas.actividadeemitente,facturas.dataemissaodocumento,facturas.nomeadquirente,facturas.nifadquirente,facturas.idDocumento from facturas LEFT JOIN emitentes ON facturas.fsquareid=emitentes.fsquareid where  facturas.idDocumento  IN ";


	private String CREATE_ACCOUNTS_TABLE = "CREATE TABLE accounts(contanif STRING PRIMARY KEY,contapass TEXT , contanome TEXT , contacor TEXT , contaprincipal integer default 0,contaenabled integer default 1,contalastupdate integer default 0)";
	private String GET_ACCOUNTS_TABLE = "select  contanif, contapass, contanome, contacor, contaprincipal, contaenabled, contalastupdate from accounts";



	private String CREATE_TABLE_CONCURSOS = "CREATE TABLE concursos(numConcurso TEXT PRIMARY KEY  NOT NULL, datarealizacao TEXT , tipoConcurso TEXT , totalMeusCupoesConcurso LONG , criacaoCupoesConcluida BOOLEAN , numCupaoVencedor LONG , minhaGamaCupoes STRING , totalCupoesConcurso LONG , tipoConcursoDesc STRING , vencedor BOOLEAN ,concelho STRING , premio STRING  )";

	private String GET_TABLE_CONCURSOS = "select  numConcurso ,datarealizacao ,tipoConcurso ,totalMeusCupoesConcurso ,criacaoCupoesConcluida ,numCupaoVencedor ,minhaGamaCupoes ,totalCupoesConcurso ,tipoConcursoDesc ,vencedor ,concelho ,premio from concursos";


	/**
	 * Rows with a NULL total are not deleted.
	 */
	private String DELETE_EMPTY_CONCURSOS = "delete from concursos where totalMeusCupoesConcurso =0 ";


	private String GET_CONCURSO = "select  numConcurso ,datarealizacao ,tipoConcurso ,totalMeusCupoesConcurso ,criacaoCupoesConcluida ,numCupaoVencedor ,minhaGamaCupoes ,totalCupoesConcurso ,tipoConcursoDesc ,vencedor ,concelho ,premio from concursos where numConcurso=";


	private String GET_TABLE_CONCURSOS_IDS = "select  numConcurso from concursos";


	private String CREATE_CAE_TABLE = "CREATE TABLE caes(nifemitente STRING PRIMARY KEY,cae TEXT ) ";

	private String GET_TABLE_CAES = "select  nifemitente ,cae from caes";

	private String GET_CAE = "select  nifemitente ,cae from caes where nifemitente=";



	private String GET_TABLE_CAES_IDS = "select  nifemitente from caes";


	/**
	 * SQLite treats NULLs as distinct in a unique index, so many emitentes may lack fsquareid. A
	 * repeated non-NULL value fails the insert.
	 */
	private final String CREATE_FSQAREID_INDEX = "CREATE UNIQUE INDEX fsqareidindex  on emitentes ( fsquareid)";


	private static SQLiteDatabase dbfinal;
	private int numContas = 0;


	private FacturasDB(Context ctx) {
		// Raising the version requires a matching branch in onUpgrade.
		super(ctx, "efatura", null, 10);
		this.ctx = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.d(FacturasDB.class.getName(), "ON create new table");
		db.execSQL(CREATE_FACTURAS_TABLE);
		db.execSQL(CREATE_FACTURAS_TABLE2);
		db.execSQL(CREATE_EMITENTES_TABLE);
		db.execSQL(CREATE_TABLE_CONCURSOS);
		db.execSQL(CREATE_CAE_TABLE);
		// Must follow CREATE_EMITENTES_TABLE, since the index is on that table.
		db.execSQL(CREATE_FSQAREID_INDEX);
		db.execSQL(CREATE_ACCOUNTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.d(FacturasDB.class.getName(), "Checking if update is needed, current :" + oldVersion + " newVersion :" + newVersion);

		// Branches for versions 1 to 6 test equality and do not fall through. Each one repeats
		// every step needed to reach the version 7 schema on its own. The later "<" branches are
		// cumulative and run for every older version.
		if (oldVersion == 1) {
			Log.d(FacturasDB.class.getName(), "Dropping old table");
			// Existing emitentes rows are discarded; the table is rebuilt from
			// CREATE_EMITENTES_TABLE below.
			db.execSQL("DROP TABLE IF EXISTS emitentes");
			// ADD appends columns at the end of the table. Across all branches, the facturas
			// columns are added in the order of CREATE_FACTURAS_TABLE, so upgraded and fresh
			// tables keep the same positions for SELECT * copies.
			db.execSQL("ALTER TABLE facturas ADD fsquareid STRING");
			db.execSQL("ALTER TABLE facturas ADD actividadeProf STRING default 'A' ");
			db.execSQL("ALTER TABLE facturas ADD duplicadaposs integer default 0 ");

			Log.d(FacturasDB.class.getName(), "Creating new table");
			db.execSQL(CREATE_EMITENTES_TABLE);
			db.execSQL(CREATE_TABLE_CONCURSOS);
			db.execSQL(CREATE_CAE_TABLE);
			db.execSQL(CREATE_FSQAREID_INDEX);
			// Without a default, existing rows get NULL for ano and dataemissaolong. Fresh tables
			// and the version 5 branch use 0.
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
			// Only databases upgraded from version 3 get this column; CREATE_EMITENTES_TABLE has
			// no cae. Queries read cae from the caes table instead.
			db.execSQL("ALTER TABLE emitentes ADD cae STRING ");
			db.execSQL(CREATE_CAE_TABLE);
			db.execSQL(CREATE_FSQAREID_INDEX);
			db.execSQL("ALTER TABLE facturas ADD ano INTEGER");
			db.execSQL("ALTER TABLE facturas ADD dataemissaolong INTEGER");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoComerciante INTEGER default 1 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoConsumidor INTEGER default 1 ");

			// Runs after the ALTERs above, so the new columns already exist.
			migrateDatas();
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
			db.execSQL("ALTER TABLE facturas ADD ano INTEGER  default 0 ");
			db.execSQL("ALTER TABLE facturas ADD dataemissaolong INTEGER default 0 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoComerciante INTEGER default 1 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoConsumidor INTEGER default 1 ");

		}
		if (oldVersion == 6) {
			db.execSQL("ALTER TABLE facturas ADD comunicacaoComerciante INTEGER default 1 ");
			db.execSQL("ALTER TABLE facturas ADD comunicacaoConsumidor INTEGER default 1 ");

		}
		// Version 7 skips all branches above and starts here.
		if (oldVersion < 8) {
			db.execSQL(CREATE_ACCOUNTS_TABLE);
			migrateAccounts(db);
		}
		if (oldVersion < 9) {
			db.execSQL(CREATE_FACTURAS_TABLE2);
		}
		// Alters only facturas; facturas2 gets these columns from CREATE_FACTURAS_TABLE2.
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
		String cleanNif = Utilities.getNumeroDeContribuinteSemBarra(nif);
		try {
			// Counted before the copy, so the backup count can confirm that every invoice arrived.
			int count =getFacturaCount(cleanNif);
			Log.d(FacturasDB.class.getName(), "Start disableAccount");
			try {
				// The copy matches by column position, so facturas and facturas2 must line up.
				// idDocumento is the primary key of facturas2, so one id already stored there
				// aborts the whole statement. The error is only logged, and the count check below
				// then keeps the invoices in facturas.
				getConnection().execSQL("INSERT INTO facturas2 SELECT * FROM facturas where nifadquirente=?", new Object[]{cleanNif});
			} catch (Exception ex) {
				Log.d(FacturasDB.class.getName(), "Error disableAccount move invoice", ex);
			}
			Log.d(FacturasDB.class.getName(), "done disableAccount");
			// Rows are removed from the main table only when the backup holds as many rows for
			// this nif as facturas did before the copy. On a mismatch the invoices stay in
			// facturas, but the account is still marked disabled below.
			if(count==getFacturaCount(cleanNif, "facturas2")){
				Log.d(FacturasDB.class.getName(), "deleting facturas from main table");
				deleteAllFacturas(cleanNif);
			}
			// An exception from here on ends the method after the invoices have already moved.
			Contribuinte contribuinte=getContaStartsWith(cleanNif);
			contribuinte.setEnabled(false);
			updateConta(contribuinte);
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
		String cleanNif = Utilities.getNumeroDeContribuinteSemBarra(nif);
		try {
			Log.d(FacturasDB.class.getName(), "Start enableAccount");
			try {
				// The delete runs only if this insert succeeds, so a failed copy leaves the backup
				// rows in place. The two statements are not in one transaction, so a failing
				// delete leaves the rows in both tables.
				getConnection().execSQL("INSERT INTO facturas SELECT * FROM facturas2 where nifadquirente=?", new Object[]{cleanNif});
				getConnection().execSQL("delete from facturas2 where nifadquirente=?", new Object[]{cleanNif});
			} catch (Exception ex) {
				Log.d(FacturasDB.class.getName(), "Error enableAccount move invoice", ex);
			}
			Log.d(FacturasDB.class.getName(), "done enableAccount");
			if( 0==getFacturaCount(cleanNif,  "facturas2")){
				Log.d(FacturasDB.class.getName(), "deleting facturas from backup table");
				deleteAllFacturas(cleanNif, "facturas2");
			}
			Contribuinte contribuinte=getContaStartsWith(cleanNif);
			// The account is enabled even when the copy above failed.
			contribuinte.setEnabled(true);
			updateConta(contribuinte);
		} catch (Exception e) {
			Log.d(FacturasDB.class.getName(), "Error disableAccount ",e);
		}
	}


}
