/*
 * Opens the PRO recovery screen from the home menu and checks that an invalid code is refused with
 * a toast and leaves PRO off.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltevex.efatura.utils.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecoverProTest {

    @Rule
    public final ExternalResource server = App.server();

    @Test
    public void codeIsRefusedAndProStaysOff() {
        App app = App.loginAs("123456789", "ana2024")
                .menu("Recuperar PRO");
        assertTrue(app.current() instanceof RecoverProActivity);
        app.type("code", "1234-5678-90").click("validar");
        // ShadowToast returns the text of the latest toast; isPro is read afterwards to confirm
        // the refused code turned nothing on.
        assertEquals("Código inválido!", ShadowToast.getTextOfLatestToast());
        assertFalse(Utilities.isPro(app.current()));
    }
}
