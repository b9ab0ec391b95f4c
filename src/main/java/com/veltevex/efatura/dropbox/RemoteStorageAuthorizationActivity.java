/*
 * Screen for linking or unlinking a Dropbox account for syncing, where linking is offered only
 * when Utilities.isPro is true. Each time the screen resumes it checks for a stored token. With a
 * token it fetches the current account through GetCurrentAccountTask and shows a greeting and the
 * synced file count. Without one it shows the unlinked view. A successful result with request code
 * 0 records "dropbox" as remote storage, starts SyncCopiasService and closes the screen.
 */
package com.veltevex.efatura.dropbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.veltevex.efatura.NewMainActivity;
import com.veltevex.efatura.R;
import com.veltevex.efatura.service.SyncCopiasService;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

public class RemoteStorageAuthorizationActivity extends DropboxActivity {

    private TextView mTestOutput;
    private Button mLinkButton;
    private TextView numfaturas;
    protected int RC_REQUEST = 2002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote_storage_authorization);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.iconbar);

        mTestOutput = (TextView) findViewById(R.id.test_output);

        numfaturas = (TextView) findViewById(R.id.test_numfact);

        mLinkButton = (Button) findViewById(R.id.link_button);
        Log.d(RemoteStorageAuthorizationActivity.class.getName(),"IS pro:"+Utilities.isPro(this));
        // hasToken is read at click time, so the same button unlinks when a token exists and
        // starts OAuth otherwise; non-pro users only produce a log entry.
        mLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utilities.isPro(RemoteStorageAuthorizationActivity.this)) {


                    if (hasToken()) {
                        onClickUnlinkToDropbox();
                    } else {
                        onClickLinkToDropbox();
                    }
                }else{
                    Log.d(RemoteStorageAuthorizationActivity.class.getName(),"start purchase");


                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again when the screen returns to the front after the OAuth flow, so the view
        // follows whether a token was saved in the meantime.
        if (hasToken()) {
            loadData();
        } else {
            showUnlinkedView();
        }
    }

    @Override
    protected void loadData() {

        Log.d(RemoteStorageAuthorizationActivity.class.getName(), "loadData:");
        // The lookup runs as an async task and only its callbacks touch the views; on error the
        // failure is just logged and the views keep their previous state.
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(BetterFullAccount account) {
                Log.d(RemoteStorageAuthorizationActivity.class.getName(), "loadData2:" + account);

                // Only the literal text "%1s" in the resource is replaced, so a count of 12 turns
                // "%1s" into "12"; a resource without that token is shown unchanged.
                numfaturas.setText(getString(R.string.facturasinsync).replace("%1s", String.valueOf(account.getNumFiles())));
                mTestOutput.setText(getString(R.string.ola) + " " + account.getAct().getName().getDisplayName() + " !");
                numfaturas.setVisibility(View.VISIBLE);
                mTestOutput.setVisibility(View.VISIBLE);
                mLinkButton.setText(R.string.logoutdropbox);

            }

            @Override
            public void onError(Exception e) {

                Log.e(RemoteStorageAuthorizationActivity.class.getName(),
                        "Failed to get account details.", e);
            }
        }).execute();

    }

    private void showUnlinkedView() {
        // Non-pro users get the setup hint and an upgrade label; pro users get the login label
        // with the count hidden. Both paths hide the greeting.
        if(!Utilities.isPro(this)){
            numfaturas.setText(getString(R.string.configsync));
            Button button = (Button) findViewById(R.id.link_button);
            button.setText(R.string.upgradetopro);
            numfaturas.setVisibility(View.VISIBLE);

        }else{

            mLinkButton.setText(R.string.logindropbox);
            numfaturas.setVisibility(View.GONE);
        }
        mTestOutput.setVisibility(View.GONE);

    }


    private void onClickLinkToDropbox() {

        Auth.startOAuth2Authentication(RemoteStorageAuthorizationActivity.this, "YOUR_DROPBOX_APP_KEY");

    }

    /**
     * The token is deleted first, so showUnlinkedView resets the labels at once instead of waiting
     * for the next onResume.
     */
    private void onClickUnlinkToDropbox() {

        deleteToken();
        showUnlinkedView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 0 is handled here; every other code goes to DropboxActivity's handler.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Utilities.setremotestorage(this, "dropbox");

                Intent i = new Intent(this, SyncCopiasService.class);
                startService(i);

                finish();
            } else {
                mTestOutput.setText("Link to Dropbox failed or was cancelled.");
                // A failed or cancelled link also clears any stored remote-storage choice.
                Utilities.removeRemoteStorage(this);
            }
        } else {


            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Returns true so the Up press counts as handled and does not reach the
                // superclass.
                NavUtils.navigateUpTo(this,
                        new Intent(this, NewMainActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
