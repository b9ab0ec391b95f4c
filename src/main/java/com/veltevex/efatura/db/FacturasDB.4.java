package com.veltevex.efatura.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;
import com.veltevex.efatura.dao.Emitente;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.service.UpdateCaesService;
import com.veltevex.efatura.utils.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FacturasDB extends SQLiteOpenHelper{
	
    private String GET_FACTURAS_TABLE_WHERE_NIF = " WHERE facturas.nifemitente = ";
    private String AND_FACTURAS_FSQUARE_ID = " AND facturas.fsquareid = ";
    
    /**
     * The left join keeps faturas with no emitentes row, giving null aliasname and fsquareid.
     * Grouping yields one row per aliasname value, and SQLite picks which faturas row fills the
     * other columns.
     */
    private String GET_EMITENTESFORINSERT = "select  facturas.nifemitente ,facturas.nomeemitente ,facturas.actividadeemitente ,emitentes.aliasname ,emitentes.fsquareid"
    		+ " from facturas left JOIN emitentes ON facturas.nifemitente=emitentes.nifemitente"
    		+ " group by emitentes.aliasname order by facturas.nomeemitente";
    
    private String GET_NIFS_EMITENTES = "select  distinct(facturas.nifemitente) , facturas.actividadeemitente from facturas";
   
	private Context ctx;
	

	/**
	 * Reads columns by position, so the select behind every query passed here must list them in
	 * exactly this order.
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
		// idx-1 reads column 7 again, so nomeFinancas keeps that name even when column 21 later
		// replaces nomeEmitente.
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
		item.setFsqareId((cursor.getString(idx++)));
		// A non-null value in column 21 replaces the name read from column 7; a null leaves column
		// 7's name in place.
		if(cursor.getColumnCount()>20 && cursor.getString(idx)!=null)
			item.setNomeEmitente(cursor.getString(idx));//associated name overrides the emitente name
		// This advances past column 21 whether or not the override ran, so actividadeProf stays at
		// column 22 and the rest stay aligned.
		idx++;
		item.setActividadeProf(cursor.getString(idx++));
		item.setDuplicadaStatus(cursor.getInt(idx++));
		item.setComunicacaoComerciante(cursor.getInt(idx++)==1);
		item.setComunicacaoConsumidor(cursor.getInt(idx++)==1);
		item.setValorTotalDespesasGerais(cursor.getDouble(idx++));
		item.setValorTotalSectorBeneficio(cursor.getDouble(idx++));
		item.setEstadoBeneficioEmitente(cursor.getString(idx++));
		item.setEstadoBeneficioDesc(cursor.getString(idx++));
		return item;
	}
	
	/**
	 * Get all stored faturas
	 * @return all stored faturas
	 */
	public  List<Factura> getAllFacturas() {
		return getAllFacturas(0, null, null);
	}
	
	/**
	 * Get all faturas filtered by ano and estado
	 * @return matching faturas
	 */
	public  List<Factura> getAllFacturas(int ano, String beneficio) {
		return getAllFacturas(ano, beneficio, null);
	}
	
	
	/**
	 * Get all faturas filtered by ano and estado
	 * @return matching faturas
	 */
	public  List<Factura> getAllFacturas(int ano, String beneficio, String emitente) {
		return getAllFacturas(ano, beneficio, null,null,false);
	}
	
	public  List<Factura> getAllFacturas(int ano, String beneficio, String emitente, String actividade) {
		return getAllFacturas(ano, beneficio, emitente,actividade, false );
	}
	
	/**
	 * Get all faturas matching the given filters
	 * @return matching faturas
	 */
	public  List<Factura> getAllFacturas(int ano, String beneficio, String emitente, String actividade, boolean onlyNotReported) {
		
		
		Log.d(FacturasDB.class.getName(), "getAllFacturas ano:"+ano+" estado:"+beneficio+" emitente:"+emitente+" actividade:"+actividade+" onlyNotReported:"+onlyNotReported);
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        
        try {
        	StringBuilder queryS = new StringBuilder();
        	List<String> args = new ArrayList<String>();
        	queryS.append(GET_FACTURAS_TABLE);
        	
        	// Opens the where clause when any filter is set. Each filter appended below ends in
        	// "and ", so another condition must follow it.
        	if(ano>0 || (beneficio!=null && !"".equals(beneficio))
        			||(emitente!=null && !"".equals(emitente)) || (actividade!=null && !"".equals(actividade)) 
        			|| onlyNotReported)
        		queryS.append(" where ");
        	// Keeps only rows with comunicacaoComerciante 0, comunicacaoConsumidor 1 and
        	// origemregisto 'A'.
        	if(onlyNotReported)
        		queryS.append("  comunicacaoComerciante = 0 and comunicacaoConsumidor = 1 and origemregisto='A' and ");
        	// Placeholders are bound in the order they are appended: emitente, then actividade,
        	// then beneficio.
        	if(emitente!=null){
        		queryS.append("facturas.nifemitente = ? and ");
        		args.add(emitente);
        	}
        	if(actividade!=null){
        		// C77 is widened to also match rows with C99.
        		if("C77".equals(actividade))
        			queryS.append(" (facturas.actividadeemitente = 'C77' or facturas.actividadeemitente = 'C99' or facturas.actividadeemitente = null  ) and ");
        		else{
        			queryS.append("facturas.actividadeemitente = ? and ");
        			args.add(actividade);
        		}
        	}
        	if(ano>0){
        		// ano is an int, so it is written into the SQL instead of bound as an argument.
        		queryS.append("ano").append(" =").append(ano);
        		if(beneficio!=null && !"".equals(beneficio)){
        			// "Y" is not a benefit state; it selects possible duplicates instead of
        			// filtering estadobeneficio.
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
        		}       		
        	}
        	
        	Log.d(FacturasDB.class.getName(), "query to get invoices::"+queryS);        	
        	    	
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
            // Runs on both paths so the cursor is closed even when reading fails.
            this.closeConnectionToDB(cursor);
        }
                    
    
        Log.d(FacturasDB.class.getName(), "query::"+itemArray.size());        		
		return itemArray;
	}
	
	public  List<Factura> getAllFaturasByDataCriacao(int limit) {
		Log.d(FacturasDB.class.getName(), "getAllFacturas recentes :");
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        try {
        	// Newest first by datacriacaodb; a limit of zero or less returns every row.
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
		Log.d(FacturasDB.class.getName(), "getAllFacturasFromEmitente : "+nifEmitente+" fsqareid:"+fsquareId+" ano:"+ano);
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        try {
        	List<String> args = new ArrayList<String>();
        	// nifEmitente is always the first bound argument; fsquareId is second and bound only
        	// when not null.
        	args.add(nifEmitente);
        	if(fsquareId!=null)
        		args.add(fsquareId);
        	// A null fsquareId drops that filter, and an ano of zero or less drops the year
        	// filter.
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
        	// A null and an empty fsquareid both count as missing.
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
		Log.d(FacturasDB.class.getName(), "getAllFacturasPossivelmenteDuplicadas inválidas");
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        try {
        	// Dates are matched by prefix, so ano 2015 selects rows whose dataemissaodocumento
        	// starts with "2015" or "2016".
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
		Log.d(FacturasDB.class.getName(), "get getAllNifsFromAllFaturas" );
		
		HashMap<String,String> itemArray = new HashMap<String,String>();
        Cursor cursor = null;
        try {
        	cursor = this.getConnection().rawQuery(GET_NIFS_EMITENTES, null);
	        if (cursor.moveToFirst()) {
	            do {
	                // A nif listed with several actividades leaves only the last one read, since
	                // put overwrites.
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


	public   List<Factura> getAllFacturasStats(int ano, String nifEmitente) {		
		Log.d(FacturasDB.class.getName(), "getAllFacturas stats:");
		List<Factura> itemArray = new ArrayList<Factura>();
        Cursor cursor = null;
        try {
        	StringBuilder queryS = new StringBuilder();
        	List<String> args = new ArrayList<String>();
        	queryS.append(GET_FACTURAS_TABLE_FOR_STATS);
        	
        	// The nif clause ends in "and ", so the ano condition must follow it.
        	if(ano>0 || (nifEmitente!=null && !"".equals(nifEmitente)))
        		queryS.append(" where ");
        	if(nifEmitente!=null){
        		queryS.append("facturas.nifemitente = ? and ");
        		args.add(nifEmitente);
        	}
        	if(ano>0){
        		queryS.append("ano");
        		queryS.append(" = ");
        		queryS.append(ano);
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
	                // This runs one CAE lookup for every row read.
	                item.setCae(UpdateCaesService.getCaeByNif(ctx,item.getNifEmitente()));
	                String name ;
	                // A non-empty name in column 5 replaces the name from column 2; null or empty
	                // keeps column 2.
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
	

	class ValorEmitenteComparator implements Comparator<Emitente> {

	    @Override
	    public int compare(Emitente e1, Emitente e2) {
	    	// Orders emitentes by valorTotal, largest first.
	    	if(e1!=null && e2!=null && e1.getValorTotal()<e2.getValorTotal())
	    		return 1;
	    	return -1;
	    }

	}

	public List<Emitente> getEmitentesWithValor(int ano, String actividade) {
		Log.d(FacturasDB.class.getName(), "getEmitentesWithValor ano " +ano+" cae:"+actividade);
		// Passing null for the nif reads stats for every emitente of that year.
		List<Factura> faturas = getAllFacturasStats(ano,null);
		Log.d(FacturasDB.class.getName(), "getEmitentesWithValor faturas " +faturas.size());
		HashMap<String, Emitente> emitentes = new HashMap<String, Emitente>();
		
		for(Factura factura : faturas){
			Emitente emitente = emitentes.get(factura.getNifEmitente());
			if(emitente==null){
				// Name, CAE, actividade and fsquareid are all taken from the first fatura seen for
				// this nif.
				emitente = new Emitente();
				emitente.setNif(factura.getNifEmitente());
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
			// Every row is counted here, including those whose value was left out of the total.
			emitente.setNumFaturas(emitente.getNumFaturas()+1);
			
			
			// The put is what stores a newly created Emitente; for one already in the map it
			// changes nothing.
			emitentes.put(factura.getNifEmitente(), emitente);
		}
		

		Set<String> keys = emitentes.keySet();
		List<Emitente> retEmitentes = new ArrayList<Emitente>();
		for(String key: keys){
			retEmitentes.add(emitentes.get(key));
		}
		
		// HashMap iteration order is arbitrary; only this sort gives the list a defined order.
		Collections.sort(retEmitentes, new ValorEmitenteComparator());
		
		return retEmitentes;
	}
}
