package com.veltevex.efatura.dropbox;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

public abstract class DropboxActivity extends AppCompatActivity {


    @Override
    protected void onResume() {
        super.onResume();

        // Check if there is an access token in prefs. If not, try to get one from the Auth helper
        SharedPreferences prefs = getSharedPreferences("dbprefs", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            // Returns a token only when the activity resumes right after the Dropbox sign-in flow;
            // otherwise it is null and loadData is not called.
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                initAndLoadData(accessToken);
            }
        } else {
            // We already have an access token
            initAndLoadData(accessToken);
        }

        String uid = Auth.getUid();
        String storedUid = prefs.getString("user-id", null);
        // The user id is written only when it differs from the stored one.
        if (uid != null && !uid.equals(storedUid)) {
            prefs.edit().putString("user-id", uid).apply();
        }
    }

    /**
     * Initializes client factory and related utilities then starts the sub-activity specific data loading
     *
     * @param accessToken OAuth2 access token for Dropbox client
     */
    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        PicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
        loadData();
    }


    protected boolean hasToken() {
        SharedPreferences prefs = getSharedPreferences("dbprefs", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    /**
     * Uses commit so the removal is on disk before this method returns.
     */
    protected void deleteToken() {
        SharedPreferences prefs = getSharedPreferences("dbprefs", MODE_PRIVATE);
        SharedPreferences.Editor edits = prefs.edit();
        edits.remove("access-token");
        edits.commit();
    }

    /**
     * Called on every resume once a token is available, after the client and Picasso are
     * initialised.
     */
    protected abstract void loadData();

}
