/*
 * Lists the stored taxpayer accounts and lets the user add, enable, disable or delete them. The
 * floating button opens an add dialog that checks the NIF and password locally, then runs a login
 * check off the main thread. A successful login stores the account with its name and a colour, and
 * the list is rebuilt. Row actions come back through the AccountChangedListener methods. The
 * fields update and nifAdicionado are filled during the visit and handed to the caller when the
 * user leaves.
 */
package com.veltevex.efatura;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltevex.efatura.adapter.ContaAdapter;
import com.veltevex.efatura.dao.Contribuinte;
import com.veltevex.efatura.dao.EFacturaFactory;
import com.veltevex.efatura.dao.Resposta;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.events.AccountChangedListener;
import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

public class AccountManagementActivity extends AppCompatActivity implements AccountChangedListener {

    /**
     * Never updated in place: after each add or delete the list gets a new ContaAdapter built from
     * a fresh database read.
     */
    private ListView listacontas = null;
    /**
     * Shared with CheckLoginFromAddAccount, which shows it before the login and dismisses it when
     * the result arrives.
     */
    private ProgressDialog progress = null;
    private boolean update = false;
    /**
     * NIF of the most recently added account; a second add in the same visit overwrites it, so
     * only the last one is reported back.
     */
    private String nifAdicionado = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_management);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both arguments null give an empty dialog with a blank error line.
                showAddAccountDialog(null, null);
            }
        });
        // for optional parent
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // for back button
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.accountmanangement);
        listacontas = (ListView) findViewById(R.id.listacontas);

        // Passing this as the listener is what routes the adapter's row actions to deleteAccount,
        // enableAccount and disableAccount below.
        listacontas.setAdapter(new ContaAdapter(this, FacturasDB.getInstance(AccountManagementActivity.this).getContas(true), this));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the home (up) button
        int id = item.getItemId();
        // Up returns to the home screen with the same result as back. Every menu item is reported
        // as handled.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Asks for confirmation and shows how many stored invoices the account has. On OK it deletes
     * the account, then every invoice for that NIF, then rebuilds the list. Cancel changes
     * nothing.
     */
    private void removeAccount(final Contribuinte cont) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.removeaccount)
                .setMessage(getString(R.string.removerconta) + " " + cont.getNome() + "(" + cont.getNif() + ") - " + FacturasDB.getInstance(AccountManagementActivity.this).getFacturaCount(cont.getNif()) + " " + getString(R.string.title_fatura_list))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FacturasDB.getInstance(AccountManagementActivity.this).deleteConta(cont.getNif());
                        FacturasDB.getInstance(AccountManagementActivity.this).deleteAllFacturas(cont.getNif());
                        listacontas.setAdapter(new ContaAdapter(AccountManagementActivity.this, FacturasDB.getInstance(AccountManagementActivity.this).getContas(true), AccountManagementActivity.this));


                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Create the AlertDialog object and show it
        builder.create().show();

    }

    /**
     * nifText prefills the NIF field and errormessage is shown above it. Both may be null for a
     * first, empty dialog.
     */
    private void showAddAccountDialog(String nifText, String errormessage) {
        // Each failed check ends the current dialog, because AlertDialog buttons dismiss it, and
        // opens a new one by calling this method again with an error. The checks run in this
        // order: both fields filled, NIF valid, NIF not already stored, password at least 8
        // characters; only then does the login start. The password is never carried over, so the
        // user retypes it after every error.
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountManagementActivity.this);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the builder attaches the view to the dialog.
        final View addconta = inflater.inflate(R.layout.addaccountlayout, null);

        final EditText nif = (EditText) addconta.findViewById(R.id.nif);
        if (nif != null)
            nif.setText(nifText);
        final EditText password = (EditText) addconta.findViewById(R.id.password);
        TextView errorview = (TextView) addconta.findViewById(R.id.errormessage);
        // The error line is made visible even when errormessage is null, in which case it is
        // simply empty.
        if (errorview != null) {
            errorview.setText(errormessage);
            errorview.setVisibility(View.VISIBLE);
        }
        final CheckBox mostrarSenha = (CheckBox) addconta.findViewById(R.id.mostrarsenha);
        mostrarSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mostrarSenha.isChecked()) {
                    // Checked shows the password as visible text. Unchecked restores the
                    // text-class password type.
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Moving the selection to the end keeps the cursor after the typed characters once
                // the input type has changed.
                int position = password.length();
                Editable etext = password.getText();
                Selection.setSelection(etext, position); // setting cursor position to last
            }
        });


        // Set the layout for the dialog
        builder.setView(addconta)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (nif != null && password != null && nif.getText().length() != 0 && password.getText().length() != 0) {
                            // An invalid NIF reopens the dialog with the field cleared, while the
                            // later checks keep the typed NIF.
                            if (!Utilities.isContribuinteValido(nif.getText().toString())) {
                                showAddAccountDialog(null, getString(R.string.numcontnaovalido));
                            } else if (FacturasDB.getInstance(AccountManagementActivity.this).accountExists(nif.getText().toString())) {
                                showAddAccountDialog(nif.getText().toString(), getString(R.string.contajaexiste));
                            } else {
                                // For example, a 7-character password reopens the dialog with the
                                // length error; an 8-character one goes on to the login.
                                if (password.getText().toString().length() < 8) {
                                    showAddAccountDialog(nif.getText().toString(), getString(R.string.passtemdetermaisdeoutichars));
                                } else {
                                    // A new task is created for every attempt, since an AsyncTask
                                    // runs only once. The argument order must match params[0] and
                                    // params[1] in doInBackground.
                                    new CheckLoginFromAddAccount().execute(nif.getText().toString(), password.getText().toString());
                                }
                            }
                        } else {
                            showAddAccountDialog(nif.getText().toString(), getString(R.string.preenchanifepassword));
                        }

                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    @Override
    public void deleteAccount(Contribuinte contribuinte) {
        removeAccount(contribuinte);
    }

    @Override
    public void disableAccount(Contribuinte contribuinte) {
        // Only the database changes here: the list is not rebuilt and the update flag is left as
        // it is.
        FacturasDB.getInstance(AccountManagementActivity.this).disableAccount(contribuinte.getNif());
    }

    /**
     * The caller always gets RESULT_OK. The update flag tells it whether an account was added or
     * enabled while here, and "nif" names the account added.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("update", update);
        if (nifAdicionado != null)
            bundle.putString("nif", nifAdicionado);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        super.onBackPressed();

    }

    @Override
    public void enableAccount(Contribuinte contribuinte) {
        FacturasDB.getInstance(AccountManagementActivity.this).enableAccount(contribuinte.getNif());
        // Only enabling or adding sets the flag. Disabling or deleting leaves it unchanged.
        update = true;
    }

    /**
     * Shows a dialog that cannot be cancelled. OK only closes it. When editor is true, an extra
     * Email button starts the email intent with request code 1002.
     */
    private void showOkMessage(String title, String message, final boolean editor) {
        // Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        if (editor) {
            builder.setNeutralButton("Email", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivityForResult(Utilities.getEmailIntent(AccountManagementActivity.this, "Efatura", ""), 1002);
                }
            });

        }
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Checks the credentials against the service before an account is stored. It keeps nif and
     * password in fields during doInBackground so onPostExecute can build the account from them.
     * AsyncTask runs onPostExecute on the main thread after doInBackground has finished.
     */
    private class CheckLoginFromAddAccount extends AsyncTask<String, Void, Resposta> {

        private String nif = null;
        private String password = null;

        @Override
        protected Resposta doInBackground(String... params) {
            try {

                nif = params[0];
                password = params[1];
                // Any exception thrown here is caught below and turned into a null result, which
                // onPostExecute reports as a generic failure.
                Resposta result = EFacturaFactory.getInstanceForLoginCheck(nif, password).login(nif, password);
                // These lines log each status field of the response; the password itself is not
                // logged.
                Log.d(AccountManagementActivity.class.getName(), "Login result is getMessage            :" + result.getMessageToLog());
                Log.d(AccountManagementActivity.class.getName(), "Login result is getLastResponseCode   :" + result.getLastResponseCode());
                Log.d(AccountManagementActivity.class.getName(), "Login result is getJsonStatusMessage  :" + result.getJsonStatusMessage());
                Log.d(AccountManagementActivity.class.getName(), "Login result is getNomeContribuninte  :" + result.getNomeContribuninte());
                Log.d(AccountManagementActivity.class.getName(), "Login result is isSuccess             :" + result.isSuccess());
                Log.d(AccountManagementActivity.class.getName(), "Login result is isBloqueado           :" + result.isBloqueado());
                Log.d(AccountManagementActivity.class.getName(), "Login result is isTentativasUsadas    :" + result.isTentativasUsadas());
                Log.d(AccountManagementActivity.class.getName(), "Login result is getTentativasRestantes:" + result.getTentativasRestantes());
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Resposta result) {
            if (progress != null)
                progress.dismiss();
            // Only a non-null, successful response creates an account; every other outcome is
            // handled in the else branch.
            if (result != null && result.isSuccess()) {
                // cria a conta se tiver logado bem
                Contribuinte contribuinte = new Contribuinte();
                contribuinte.setNif(nif);
                contribuinte.setPass(password);
                contribuinte.setNome(result.getNomeContribuninte());
                // The colour index is the count taken before the insert plus one, so with 2 stored
                // accounts the new one gets index 3.
                contribuinte.setColor(Utilities.getColorFromIndex(FacturasDB.getInstance(AccountManagementActivity.this).getNumAccounts() + 1));
                FacturasDB.getInstance(AccountManagementActivity.this).addConta(contribuinte);
                // In this branch the condition is always true, so the success text is shown. Every
                // "1" in it is replaced by the taxpayer's name, or by an empty string when the
                // name is null.
                showOkMessage(getString(R.string.addaccount), (result != null && result.isSuccess()) ? getString(R.string.addaccountsuccess).replaceAll("1", contribuinte.getNome() == null ? "" : contribuinte.getNome()) : getString(R.string.addaccountfailure), false);
                listacontas.setAdapter(new ContaAdapter(AccountManagementActivity.this, FacturasDB.getInstance(AccountManagementActivity.this).getContas(true), AccountManagementActivity.this));
                // onBackPressed sends both in the result.
                update = true;
                nifAdicionado = nif;
            } else {
                // A blocked account is reported first. Next, a wrong password with attempts
                // counted reopens the add dialog, keeping the NIF. Anything else, including a null
                // result, gets the generic failure message.
                if (result != null && result.isBloqueado()) {
                    showOkMessage(getString(R.string.addaccount), getString(R.string.contabloqueda), false);
                } else if (result != null && result.isTentativasUsadas()) {
                    // Each "%1s" in the message becomes the remaining attempt count, for example
                    // "2".
                    showAddAccountDialog(nif, getString(R.string.passworderrada).replaceAll("%1s", String.valueOf(result.getTentativasRestantes())));
                } else {
                    showOkMessage(getString(R.string.addaccount), getString(R.string.addaccountfailure), false);
                }
            }

        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is indeterminate and is shown on the main thread before
            // doInBackground starts; onPostExecute dismisses it in every outcome.
            progress = ProgressDialog.show(AccountManagementActivity.this, getString(R.string.averificar), getString(R.string.aguarde), true);
        }
    }
}
