/*
 * Mirrors invoice image files between the external-storage folder "efatura" and a Dropbox account,
 * matching files by file name alone. onHandleIntent builds a name-keyed map of local files and a
 * remote listing from DBUtils. It then uploads local names missing remotely and afterwards
 * downloads remote names missing locally. The static pictureExists keeps its own cache of folder
 * names, shared across threads by locking the list.
 */
package com.veltevex.efatura.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.dropbox.core.v2.files.Metadata;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.SyncObject;
import com.veltevex.efatura.dropbox.DBUtils;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.TrackerUtil;
import com.veltevex.efatura.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SyncCopiasService extends IntentService {

	/**
	 * Names in the efatura folder, filled once per process by pictureExists and read only while
	 * synchronized on this list.
	 */
	private static List<String> listPhotos =new ArrayList<String>();
	private static boolean loaded =false;

	public SyncCopiasService() {
		super("SyncCopiasService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		
		Utilities.hasRemotestorage(SyncCopiasService.this);			
		Log.d(SyncCopiasService.class.getName(),"Iniciar copia de faturas");
		
		Log.d(SyncCopiasService.class.getName(),"mDbxAcctMgr");
		
		// When DBUtils rejects the account, nothing is uploaded or downloaded; only the log lines
		// run.
		if (DBUtils.isValidAccount(this )){
		try {
			
			Log.d(SyncCopiasService.class.getName(),"DBacount is valid");
			HashMap<String,SyncObject> fileList=getLocalFiles();
			
			HashMap<String,Metadata> fileListDropBox=DBUtils.listFiles(SyncCopiasService.this);
			
			
			Iterator<String> localit=fileList.keySet().iterator();
			
			while (localit.hasNext()){
				String key=localit.next();
				
				
				// Each file has its own try block, so a failed upload is logged and the loop goes
				// on with the next name.
				try{
				// A name present on both sides is left as it is; sizes are not compared.
				if (fileListDropBox.containsKey(key)){
					//existe
					
					
				}else{
					Log.d(SyncCopiasService.class.getName(),"Local file does not exists remotelly uploading");
					//upload
					File localFile =new File(fileList.get(key).getFullLocalPath());
					
					if (DBUtils.uploadFile(localFile))
						Log.d(SyncCopiasService.class.getName(),"Uploading done");
				}
				}catch (Exception e){
					com.veltevex.efatura.utils.Log.e(SyncCopiasService.class.getName(),"Error on sync phase 1",e);
				}
			}				
			
			
			
			Iterator<String> it=fileListDropBox.keySet().iterator();
			

			
			
			File folder = new File(Environment.getExternalStorageDirectory() + "/efatura");
			
			
			// This listing only feeds the count in the log line; phase 2 decides by the map built
			// earlier.
			File[] listOfFiles = folder.listFiles(); 
			
			
			Log.d(SyncCopiasService.class.getName(),"Local files are:"+(listOfFiles != null ? listOfFiles.length : 0));

			while (it.hasNext()){
				String key=it.next();
				try{
					if (fileList.containsKey(key)){
						//Já existe não é necessario fazer nada
						
					}else{
						
						Log.d(SyncCopiasService.class.getName(),"Factura  n existe localmente, downloading...");
						DBUtils.downloadFile(SyncCopiasService.this, key);
						Log.d(SyncCopiasService.class.getName(),"Done");

					}
				
				}catch (Exception e){
					com.veltevex.efatura.utils.Log.e(SyncCopiasService.class.getName(),"Error on sync phase 2",e);
				}				
								
			}
			
		
		} catch (Exception e2) {
			
			// An error outside the per-file blocks, such as one from building either listing, ends
			// both phases and is reported through TrackerUtil.
			TrackerUtil.logError(SyncCopiasService.this,"synccopias2", e2);
			
			e2.printStackTrace();
		}
		}else{
			
			Log.d(SyncCopiasService.class.getName(),"Problems instantiating dropboz");
			}
		
		Log.d(SyncCopiasService.class.getName(),"Sync is done");
		
	}


	/**
	 * Collects regular files in the efatura folder, keyed by name, and skips subfolders. A missing
	 * folder, where listFiles gives null, yields an empty map.
	 */
	private HashMap<String,SyncObject> getLocalFiles() {
		
		
		  String path = Environment.getExternalStorageDirectory() + "/efatura/";

		  File directory = new File(path);
		  
		  HashMap<String,SyncObject> listAllFiles=new HashMap<String, SyncObject>();
		  
		  // get all the files from a directory
		  File[] fList = directory.listFiles();
		  
		  
		  if (fList!=null && fList.length>0)
		  {
			  
			  for (int i=0;i<fList.length;i++){
				  if (fList[i].isFile())
				  {
					  SyncObject syncObject=new SyncObject();
					  syncObject.setLocal(true);
					  syncObject.setNome(fList[i].getName());
					  syncObject.setSize(fList[i].length());
					  syncObject.setFullLocalPath(fList[i].getPath());
					  
					  
					  
					  listAllFiles.put(fList[i].getName(),syncObject);
				  }
			  }
			  
		  }
		  
		  return listAllFiles;
	}

	/**
	 * Returns true when either the current or the legacy file name built from the issuer NIF and
	 * document number is in the cache. The folder is listed only on the first call, so files added
	 * later are not seen here.
	 */
	public static boolean pictureExists(Factura factura) {
		synchronized (listPhotos) {
			if (!loaded){
				  String path = Environment.getExternalStorageDirectory() + "/efatura/";
				  File directory = new File(path);
				  // get all the files from a directory
				  File[] fList = directory.listFiles();
				  
				  
				  if (fList!=null && fList.length>0)
				  {
					  
					  for (int i=0;i<fList.length;i++)
						  listPhotos.add(fList[i].getName());
					  
				  }
					loaded=true;
			}
			
			
			if (!listPhotos.contains(Utilities.getFileNameFromFatura(factura.getNifEmitente(), factura.getNumeroDocumento()))&&
				!listPhotos.contains(Utilities.getFileNameFromFaturaLegacy(factura.getNifEmitente(), factura.getNumeroDocumento())))
				return false;
			else
				return true;
		}
		
	}

}
