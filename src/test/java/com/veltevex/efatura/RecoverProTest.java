package com.veltevex.efatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltevex.efatura.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecoverProTest {

    @Before
    public void setUp() throws Exception {
        App.reset();
        App.startServer();
    }

    @After
    public void tearDown() {
        App.stopServer();
    }

    @Test
    public void codeIsRefusedAndProStaysOff() {
        App app = App.launch().click("acceptedbox").click("continuar")
                .type("nif", "123456789").type("password", "ana2024").click("loginbutton")
                .menu("Recuperar PRO");
        assertTrue(app.current() instanceof RecoverProActivity);
        app.type("code", "1234-5678-90").click("validar");
        assertEquals("Código inválido!", ShadowToast.getTextOfLatestToast());
        assertFalse(Utilities.isPro(app.current()));
    }
}
