/*
 * Fetches Dropbox account details and a root file count off the UI thread and hands them to a
 * Callback. doInBackground lists the root folder, then reads the current account. onPostExecute
 * runs on the UI thread: it calls onError if a DbxException was stored, otherwise onComplete.
 */
package com.veltevex.efatura.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.veltevex.efatura.utils.Log;

class GetCurrentAccountTask extends AsyncTask<Void, Void, BetterFullAccount> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onComplete(BetterFullAccount result);

        void onError(Exception e);
    }

    GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(BetterFullAccount result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(result);
        }
    }

    @Override
    protected BetterFullAccount doInBackground(Void... params) {
        try {
            //find the number of files
            ListFolderResult res = mDbxClient.files().listFolder("");
            // Only the first listFolder page is counted; getHasMore is not followed, so the count
            // covers that page alone.
            Log.i(GetCurrentAccountTask.class.getName(), "res:" + res.getEntries().size());
            //we have the results+account
            return new BetterFullAccount(mDbxClient.users().getCurrentAccount(), res.getEntries().size());
        } catch (DbxException e) {
            // Stored instead of thrown, so onPostExecute can route it to onError and ignore the
            // null result.
            mException = e;
        }

        return null;
    }
}
