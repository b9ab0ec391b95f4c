/*
 * Checks that invoice photos end up the same in local storage and on Dropbox. The first test
 * stores a Dropbox token the way sign-in does and puts one photo on Dropbox through the test's own
 * client. It then takes another photo through ScanFatura; the camera result must start
 * SyncCopiasService, after which the local folder and the Dropbox root both hold the two files
 * with the right bytes. The second test checks that the link button starts the Dropbox sign-in
 * only for PRO users.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.veltevex.efatura.dao.Factura;
import com.veltevex.efatura.db.FacturasDB;
import com.veltevex.efatura.dropbox.DBUtils;
import com.veltevex.efatura.dropbox.DropboxClientFactory;
import com.veltevex.efatura.dropbox.RemoteStorageAuthorizationActivity;
import com.veltevex.efatura.utils.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {

    @Rule
    public final ExternalResource server = App.server();

    /**
     * The same token goes into the app's preferences and into the test's own client, so both work
     * on one Dropbox account.
     */
    private static final String TOKEN = "dbx-dev-token-ana";

    private static App home() {
        return App.loginAs("123456789", "ana2024");
    }

    private static String name(Factura f) {
        // Photo file names are built from issuer nif and document number, and the same name is
        // used for the local file and the Dropbox path.
        return Utilities.getFileNameFromFatura(f.getNifEmitente(), f.getNumeroDocumento());
    }

    private static byte[] remote(DbxClientV2 client, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Dropbox paths are rooted with "/"; download writes the whole file into the buffer.
        client.files().download("/" + name).download(out);
        return out.toByteArray();
    }

    @Test
    public void photoSyncLeavesTheSameFilesOnBothSides() throws Exception {
        App app = home();
        // what the Dropbox sign-in stores
        app.current().getSharedPreferences("dbprefs", Activity.MODE_PRIVATE).edit().putString("access-token", TOKEN).commit();
        List<Factura> facturas = FacturasDB.getInstance(app.current()).getAllFacturas();
        // The first two stored invoices: b's photo exists only remotely, and a's is taken locally.
        Factura a = facturas.get(0), b = facturas.get(1);
        // Dropbox already holds the photo of invoice b, taken on another phone
        DropboxClientFactory.init(TOKEN);
        DbxClientV2 client = DropboxClientFactory.getClient();
        client.files().uploadBuilder("/" + name(b)).uploadAndFinish(new ByteArrayInputStream("foto b".getBytes()));

        // the photo of invoice a is taken, as its detail screen starts it
        Intent scan = new Intent(app.current(), ScanFatura.class);
        // The same extras the detail screen passes when it starts the photo screen.
        scan.putExtra(FaturaDetailActivity.IDDOCUMENTO, a.getIdDocumento());
        scan.putExtra(FaturaDetailActivity.CONTRIBUINTE, a.getNifEmitente());
        scan.putExtra(FaturaDetailActivity.NUMERODOCUMENTO, a.getNumeroDocumento());
        app.current().startActivity(scan);
        // The positive button accepts the dialog ScanFatura shows before it asks for the camera.
        app.settle().press(DialogInterface.BUTTON_POSITIVE);
        // The bytes are written where the app expects the camera's photo before the result is
        // delivered, so the sync finds a file for a.
        try (FileOutputStream out = new FileOutputStream(Utilities.getCopiaFaturaFile(a.getNifEmitente(), a.getNumeroDocumento()))) {
            out.write("foto a".getBytes());
        }
        // The log is cleared so only service starts caused by the camera result are matched.
        app.log.setLength(0);
        app.answer(Activity.RESULT_OK, null);
        assertTrue(app.log.toString().contains("service: SyncCopiasService"));

        File pasta = new File(Environment.getExternalStorageDirectory(), "efatura");
        // Two files: a's taken here and b's brought down from Dropbox.
        assertEquals(2, pasta.list().length);
        assertArrayEquals("foto b".getBytes(), Files.readAllBytes(new File(pasta, name(b)).toPath()));
        List<Metadata> entries = client.files().listFolder("").getEntries();
        assertEquals(2, entries.size());
        assertArrayEquals("foto a".getBytes(), remote(client, name(a)));

        // The Dropbox screen greets the linked account and counts the photos stored remotely.
        app.menu("Cópia das fotos das faturas no Dropbox");
        assertEquals("Olá Ana Martins !", ((TextView) app.view("test_output")).getText().toString());
        assertEquals("Fotos de 2 faturas guardadas no Dropbox.", ((TextView) app.view("test_numfact")).getText().toString());

        // an upload that cannot reach Dropbox is not taken as done
        App.stopServer();
        // With the server stopped the upload cannot complete and must report false rather than
        // success.
        assertFalse(DBUtils.uploadFile(new File(pasta, name(a))));
    }

    @Test
    public void linkButtonStartsTheDropboxSignInForProOnly() {
        App app = home().menu("Cópia das fotos das faturas no Dropbox");
        assertTrue(app.current() instanceof RemoteStorageAuthorizationActivity);
        assertEquals("Mudar para PRO", ((TextView) app.view("link_button")).getText().toString());
        app.log.setLength(0);
        app.click("link_button");
        // An empty log shows that the free user's click started nothing.
        assertEquals("", app.log.toString());

        Utilities.setPro(app.current(), true);
        // Going back and reopening rebuilds the screen, so the button picks up the PRO label.
        app.back().menu("Cópia das fotos das faturas no Dropbox");
        assertEquals("Ligar ao Dropbox", ((TextView) app.view("link_button")).getText().toString());
        app.log.setLength(0);
        app.click("link_button");
        assertTrue(app.log.toString().contains("> AuthActivity"));
    }
}
