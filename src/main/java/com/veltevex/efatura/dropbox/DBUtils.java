/*
 * Static Dropbox helpers sharing one client, built lazily from the "access-token" entry in the
 * "dbprefs" preferences. downloadFile, isValidAccount and listFiles call startClient first and
 * report a missing token with false or null. uploadFile relies on a client already built by one of
 * them. Files map by name between the Dropbox root and the efatura folder on external storage.
 */
package com.veltevex.efatura.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.veltevex.efatura.service.SyncCopiasService;
import com.veltevex.efatura.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class DBUtils {

    /**
     * Once set, the client is reused for the life of the process, so a token removed or changed
     * later is not reread.
     */
    private static DbxClientV2 client = null;

    private static void startClient(Context ctx) {
        if (client == null) {
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("dbprefs", Context.MODE_PRIVATE);
            String accessToken = sharedPreferences.getString("access-token", null);
            // Without a token the client stays null, and the next helper call tries again.
            if (accessToken != null) {
                DropboxClientFactory.init(accessToken);
                client = DropboxClientFactory.getClient();
            }
        }
    }


    public static boolean downloadFile(Context ctx, String fname) {
        startClient(ctx);
        if (client == null)
            return false;
        boolean success = false;
        try {
            DbxDownloader<FileMetadata> md = client.files().download("/" + fname);
            // The efatura directory must already exist; otherwise FileOutputStream throws
            // FileNotFoundException and false is returned. A download that fails midway leaves the
            // partly written file in place.
            File f = new File(Environment.getExternalStorageDirectory() + "/efatura/" + fname);
            FileOutputStream out = new FileOutputStream(f);
            try {
                md.download(out);
            } finally {
                out.close();
            }
            Log.d(SyncCopiasService.class.getName(), "Downlaaded file is :" + f.length());
            success = true;
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    public static boolean isValidAccount(Context ctx) {
        startClient(ctx);
        if (client == null)
            return false;
        // True only means a token was found and a client built; no request checks the account.
        return client != null;
    }

    public static HashMap<String, Metadata> listFiles(Context ctx) {
        startClient(ctx);
        // Null here means there is no client, while an empty map means an empty or unreadable
        // folder, so callers must handle both.
        if (client == null)
            return null;
        HashMap<String, Metadata> retObj = new HashMap<>();
        try {
            ListFolderResult result = client.files().listFolder("");
            // Pages through the root folder by cursor until getHasMore is false. A DbxException
            // stops the paging, and the entries gathered so far are returned.
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    retObj.put(metadata.getName(), metadata);
                }
                if (!result.getHasMore()) {
                    break;
                }
                result = client.files().listFolderContinue(result.getCursor());
            }
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * Does not call startClient, so the client must already have been created by one of the other
     * methods. Returns false when the upload fails.
     */
    public static boolean uploadFile(File f) {
        FileInputStream inputStream = null;
        boolean success = false;
        try {
            inputStream = new FileInputStream(f.getPath());
            // OVERWRITE replaces any remote file with the same name in the root.
            FileMetadata metada = client.files().uploadBuilder("/" + f.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
            Log.i(DBUtils.class.getName(), "metada:" + metada.getName() + " " + metada.getId());
            success = true;
        } catch (UploadErrorException e) {
            e.printStackTrace();
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return success;
    }


}
