/*
 * Turns on the PRO flag when a typed code, after normalizing, matches a line of the raw resource
 * eoc. The button's listener reads the field, calls isCodeValid, and on success stores the flag
 * through Utilities and shows a toast. isCodeValid normalizes the input and passes it to shifting
 * before it reads the resource.
 */
package com.veltevex.efatura;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.veltevex.efatura.utils.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RecoverProActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_pro);

        ((Button) findViewById(R.id.validar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = ((EditText) findViewById(R.id.code)).getText().toString();
                if (isCodeValid(code)){
                    Utilities.setPro(RecoverProActivity.this, true);
                    Toast.makeText(RecoverProActivity.this, "Conta PRO activada", Toast.LENGTH_LONG).show();
                }else
                    Toast.makeText(RecoverProActivity.this, "Código inválido!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps each digit to a fixed letter, for example "1234" becomes "qryu". Every replacement
     * produces a letter, never a digit, so no later step can rewrite an earlier result, and the
     * order of the calls does not change the output.
     */
    public String shifting(String code){
        code = code.replaceAll("1", "q");
        code = code.replaceAll("2", "r");
        code = code.replaceAll("3", "y");
        code = code.replaceAll("4", "u");
        code = code.replaceAll("5", "o");
        code = code.replaceAll("6", "f");
        code = code.replaceAll("7", "h");
        code = code.replaceAll("8", "k");
        code = code.replaceAll("9", "z");
        code = code.replaceAll("0", "b");
        return code;
    }

    public boolean isCodeValid(String code){
        // Keeps only digits and dots, so spaces, letters and dashes are dropped here. For example,
        // "12-3.4" becomes "123.4".
        code = code.replaceAll("[^\\d.]", "");
        code = code.replaceAll("-", "");
        // Removing the dots leaves only digits, so "123.4" becomes "1234". shifting then turns it
        // into "qryu", the form compared against each line.
        code = code.replaceAll("\\.", "");
        code = shifting(code);

        // The resource is read one line at a time. The first exact, case-sensitive match returns
        // true. Reaching the end of the file, or any read error, returns false.
        InputStream inputStream = getResources().openRawResource(R.raw.eoc);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

        String line = null;
        try {
            line = br.readLine();
            while (line != null) {
                if (code.equals(line)) {
                    return true;
                }
                line = br.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
