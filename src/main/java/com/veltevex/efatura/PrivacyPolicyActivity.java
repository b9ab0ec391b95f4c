/*
 * Shows the privacy policy text and lets the user either accept it, which records acceptance and
 * opens the login screen, or leave. A checkbox controls whether the accept button is enabled, so
 * acceptance goes through that checkbox. The three click listeners set up in onCreate are the only
 * behaviour; no other state is kept in the activity.
 */
package com.veltevex.efatura;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veltevex.efatura.utils.Utilities;

public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setTitle("Política de privacidade");

        // Declared final because the anonymous click listeners below read both views.
        final CheckBox box = (CheckBox) findViewById(R.id.acceptedbox);
        final Button but = (Button) findViewById(R.id.continuar);

        TextView text = (TextView) findViewById(R.id.text);
        // The policy is built as one HTML string and rendered with Html.fromHtml, so the h2 tags
        // become headings and each br becomes a line break. The app's displayed name is taken from
        // the app_name string resource. The rest of the text is fixed in code and is not
        // localized.
        text.setText(Html.fromHtml("<h2>A app " + getString(R.string.app_name)+ " permite-lhe aceder e gerir às suas faturas registadas na plataforma e-fatura.</h2>" +
                "<h2>A app eFatura não é uma app oficial da Autoridade Tributária.</h2>" +
                "<h2>POLÍTICA DE PRIVACIDADE</h2>" +
                "<br><br>1. As credenciais dos utilizadores são cifradas e armazenadas localmente no dispositivo. O sistema operativo limita o acesso a estes dados, tornando-os acessíveis somente à aplicação. Assim, as credenciais são apenas passíveis de serem acedidas e decifradas pela própria aplicação;" +
                "<br><br>2. As credenciais dos utilizadores são acedidas pela aplicação apenas para efeitos de autenticação junto do sistema de autenticações da Autoridade Tributária (disponível em https://www.acesso.gov.pt/);" +
                "<br><br>3. O processo de autenticação e a restante interação com o portal efatura, são feitos diretamente entre a aplicação e o sistema da Autoridade Tributária, via ligação cifrada HTTPS;" +
                "<br><br>4. Em nenhum momento as credenciais dos utilizadores são comunicadas para outro(s) sistema(s) ou guardadas noutra localização, para além da descrita no ponto 1;" +
                "<br><br>5. Após a autenticação é estabelecida sessão entre o dispositivo e o portal e-Fatura da Autoridade Tributária que assenta, igualmente, sobre um canal cifrado HTTPS." +
                "<br><br>6. As faturas recebidas a partir do portal e-Fatura são guardadas numa base de dados local no dispositivo;" +
                "<br><br>7. A informação das faturas que é registada em base de dados não se encontra cifrada. No entanto, e tendo em conta a arquitetura dos sistemas operativos em questão, apenas a aplicação consegue aceder a esta informação;" +
                "<br><br>8. Toda a informação tributária que é descarregada do portal e-Fatura para o dispositivo é objeto de tratamento apenas pela aplicação (local ao dispositivo). No conjunto de tratamentos identificam-se a categorização de despesas por categorias, o cálculo de benefícios e a criação de estatísticas;" +
                "<br><br>9. A aplicação permite adicionar ou alterar dados das faturas e comunicar essas alterações ao portal e-Fatura, dentro da sessão de comunicação estabelecida de acordo com o ponto 3." +
                "<br><br>10. Em nenhum momento são enviados dados com informação tributária para outros sistemas, para além dos descritos no ponto 9." +
                "<br><br>11. A aplicação comunica com um servidor de suporte dos programadores (em regime de hosting) exclusivamente para aceder a dados de configuração e para consultar o Código de Atividade Económica (CAE) a que correspondem os comerciantes que constam nas faturas carregadas a partir do portal e-Fatura;" +
                "<br><br>12. A alteração dos dados de configuração mencionados no ponto 11 não é suscetível de alterar o comportamento da aplicação, tal como está descrito ao longo deste documento;" +
                "<br><br>13. Para além dos dados de configuração, o servidor de suporte regista em base de dados as relações entre os números de contribuinte dos comerciantes e os CAE e as relações entre os números de contribuinte dos comerciantes e detalhes públicos dos estabelecimentos, indicados pelos utilizadores;" +
                "<br><br>14. O servidor de suporte não recebe nem regista dados de credenciais ou informações tributárias dos utilizadores;" +
                "<br><br>15. Uma vez eliminada a aplicação do dispositivo, todas as informações dos utilizadores são efetivamente eliminadas do dispositivo, nomeadamente credenciais e dados tributários;" +
                "<br><br>16. A funcionalidade de integração com a plataforma Dropbox é feita através da API do Dropbox. A aplicação não tem acesso às credenciais de acesso à plataforma Dropbox." +
                "<br><br>17. A informação dos utilizadores é mantida localmente no dispositivo enquanto estes estiverem registados na aplicação e a aplicação estiver instalada;" +
                "<br><br><br><br>Mediante a aceitação da presente POLÍTICA DE PRIVACIDADE, o utilizador dá o seu consentimento para a aplicação utilizar os seus dados de autenticação de modo a estabelecer conexão e interagir com o serviço e-fatura, como descrito nos pontos 3, 5 e 9;"));

        // After each click, the button's enabled state is set to match the box's checked state.
        // Until the first click, the button keeps whatever state the layout gives it.
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (box.isChecked()){
                    but.setEnabled(true);
                }else {
                    but.setEnabled(false);
                }
            }
        });

        // This looks up the same button as but. The handler does not check the box itself; it
        // depends on the button being disabled while the box is unchecked. Acceptance is saved
        // through Utilities before the activity finishes. Calling finish before startActivity
        // still opens LoginActivity, because finish only marks this activity for closing, and it
        // keeps this screen off the back stack.
        findViewById(R.id.continuar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.setAcceptedPrivacy(PrivacyPolicyActivity.this);
                finish();
                startActivity(new Intent(PrivacyPolicyActivity.this, LoginActivity.class));
            }
        });

        // Cancelling saves nothing and starts no other screen, so acceptance stays unrecorded.
        findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    finish();
            }
        });
    }

}
