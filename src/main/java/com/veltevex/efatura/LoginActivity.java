/*
 * Decides the app's first screen and runs the login form. Until the privacy policy is accepted, it
 * forwards to that screen. A stored account skips straight to NewMainActivity; otherwise cached
 * invoices are cleared and the form is shown. LoginTask checks the NIF locally, then calls
 * EFacturaFactory's login off the main thread. On success it stores the account and opens the main
 * screen; on failure it clears accounts and shows a tailored error. The progress field is shared:
 * onPreExecute creates the dialog and onPostExecute dismisses it.
 */
package com.veltevex.efatura;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.TrackerUtil;
import com.veltevex.efatura.utils.Utilities;

public class LoginActivity extends AppCompatActivity {

    public static String TAG = "LoginActivity";
    /**
     * Set in LoginTask.onPreExecute; both outcome branches of onPostExecute dismiss it inside a
     * try.
     */
    ProgressDialog progress;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LoginActivity.class.getName(), "showing pos " + Utilities.isAcceptedPrivacy(LoginActivity.this));
        if (!Utilities.isAcceptedPrivacy(LoginActivity.this)) {
            Log.i(LoginActivity.class.getName(), "showing pos");
            Intent i = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(i);
            finish();
            return;
        }

        // The flag is set when the user left "save password" unticked at the last successful
        // login. Deleting accounts before the count check below makes that user log in again.
        if (Utilities.getDeletePassOnReuse(LoginActivity.this)) {
            FacturasDB.getInstance(LoginActivity.this).deleteAllContas();
        }
        // Any stored account counts as logged in, so no server check happens on this path.
        if (FacturasDB.getInstance(LoginActivity.this).getNumAccounts() > 0) {
            TrackerUtil.logLogin(LoginActivity.this, "valid");
            Intent i = new Intent(this, NewMainActivity.class);
            startActivity(i);
            finish();
            return;
        }
        // Reached only when no account is stored, so invoices cached for an earlier account are
        // removed before the form appears.
        FacturasDB.getInstance(LoginActivity.this).deleteAllFacturas();
        FacturasDB.removeInstance();
        getSupportActionBar().setIcon(R.drawable.iconbar);
        setContentView(R.layout.login);


        final EditText nif = (EditText) findViewById(R.id.nif);

        final EditText password = (EditText) findViewById(R.id.password);
        final CheckBox mostrarSenha = (CheckBox) findViewById(R.id.mostrarsenha);
        mostrarSenha.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {

                if (mostrarSenha.isChecked()) {
                    // Without the text class bits the field is not treated as a password, so it shows in clear
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    // Unticked: the full text-class password type masks the characters again.
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Puts the cursor after the last character, so typing continues at the end after
                // the input type changes.
                int position = password.length();
                Editable etext = password.getText();
                Selection.setSelection(etext, position);
            }
        });
        findViewById(R.id.loginbutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Set before the task starts so the factory's type is already in place when
                // doInBackground calls getInstance.
                EFacturaFactory.setType(true);
                LoginTask l = new LoginTask();
                // params[0] is the NIF and params[1] the password, as read in doInBackground.
                l.execute(String.valueOf(nif.getText()), String.valueOf(password.getText()));
            }

        });


        // This button only shows the security-information dialog; its OK button just closes it.
        findViewById(R.id.demomodebutton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                // Get the layout inflater
                LayoutInflater inflater = getLayoutInflater();

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                builder.setView(inflater.inflate(R.layout.seguranca, null))
                        // Add action buttons
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            }

        });


        // Opens the tax portal's registration page in whatever app handles ACTION_VIEW for that
        // address.
        findViewById(R.id.registarfinancas).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.portaldasfinancas.gov.pt/pt/adesaoForm.action"));
                startActivity(intent);

            }


        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class LoginTask extends AsyncTask<String, Void, Resposta> {


        @Override
        protected Resposta doInBackground(String... params) {
            // An invalid NIF returns a failed Resposta without any network call. Its
            // contribuinte-valid flag is false, which onPostExecute uses to pick the "invalid
            // number" message.
            Resposta resposta = new Resposta("login");
            if (!Utilities.isContribuinteValido(params[0])) {
                resposta.setSuccess(false);
                resposta.setIsContribuinteValido(false);
            } else {
                resposta = EFacturaFactory.getInstance(LoginActivity.this, params[0]).login(params[0], params[1]);
            }
            return resposta;
        }

        protected void onPostExecute(final Resposta result) {

            final TextView password = (TextView) findViewById(R.id.password);
            final TextView nif = (TextView) findViewById(R.id.nif);
            if (result.isSuccess()) {
                // The account stores the NIF and password as typed, the name returned by the
                // server, and is marked principal.
                Contribuinte c = new Contribuinte();
                c.setNif(nif.getText().toString());
                c.setNome(result.getNomeContribuninte());
                c.setPass(password.getText().toString());
                c.setPrincipal(true);
                CheckBox save = (CheckBox) findViewById(R.id.guardarsenha);

                if (password != null && nif != null) {
                    FacturasDB.getInstance(LoginActivity.this).addConta(c);
                } else {
                    FacturasDB.getInstance(LoginActivity.this).deleteAllContas();
                    if (password != null) {
                        password.setText("");
                    }
                }
                // Unticked "save" makes the next onCreate delete the stored accounts (see the
                // check in onCreate); ticked keeps them.
                if (!save.isChecked()) {
                    Utilities.setDeletePassOnReuse(LoginActivity.this, true);
                } else {
                    Utilities.setDeletePassOnReuse(LoginActivity.this, false);
                }

                // Any exception from dismiss is swallowed, so a failed dismiss cannot stop the
                // move to the main screen.
                try {
                    progress.dismiss();
                } catch (Exception e) {
                }

                // A NIF containing "/" is logged as an alternative login; any other NIF is logged
                // as a normal one.
                if (c.getNif().contains("/")) {
                    TrackerUtil.logLogin(LoginActivity.this, "alternativo");
                } else {
                    TrackerUtil.logLogin(LoginActivity.this, "normal");
                }
                Intent i = new Intent(LoginActivity.this, NewMainActivity.class);
                startActivity(i);
                finish();
            } else {
                // Failure wipes stored accounts and the password field, so nothing from a failed
                // attempt is kept.
                FacturasDB.getInstance(LoginActivity.this).deleteAllContas();
                if (password != null) {
                    password.setText("");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                String error = getString(R.string.login_falhou);
                boolean sendError = false;

                // Later checks override earlier messages. With 2 tries left: message shows "2" and
                // 2 ≤ 3 allows the send-error button. With 4 left: message shows "4" but no
                // button. Expired overrides both and allows the button. An invalid NIF overrides
                // everything and leaves sendError false. Offline gives only the no-network
                // message.
                if (Utilities.isOnline(LoginActivity.this)) {
                    if (result.isServerError()) {
                        error = getString(R.string.login_falhou_erro_servidor);
                    }

                    boolean canSendError = true;
                    if (result.getTentativasRestantes() < 5) {
                        error = getString(R.string.passworderrada).replaceAll("%1s", String.valueOf(result.getTentativasRestantes()));
                        canSendError = result.getTentativasRestantes() <= 3;
                    }
                    if (result.isExpirida()) {
                        error = getString(R.string.login_falhou_erro_expirada);
                        canSendError = true;
                    }
                    if (!result.isContribuinteValido()) {
                        error = getString(R.string.numcontnaovalido);
                    } else {
                        sendError = canSendError;
                    }
                } else {
                    error = getString(R.string.semligacaoarede);
                }
                builder.setMessage(error).setTitle(R.string.erro);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                // The extra button opens a chooser for an email carrying the response's log
                // message.
                if (sendError) {
                    builder.setNeutralButton(R.string.enviarerro, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            startActivity(Intent.createChooser(Utilities.getEmailIntent(LoginActivity.this, result.getMessageToLog(), "Sem detalhes"), getString(R.string.erro)));

                        }
                    });
                }
                try {
                    progress.dismiss();
                } catch (Exception e) {
                }
                builder.create().show();
            }
            return;
        }

        @Override
        protected void onPreExecute() {
            // The 4-argument show gives an indeterminate dialog that the user cannot cancel; it
            // stays until onPostExecute dismisses it.
            progress = ProgressDialog.show(LoginActivity.this, getString(R.string.aautenticar),
                    getString(R.string.aguarde), true);

        }
    }
}
