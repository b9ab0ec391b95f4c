/*
 * Follows the app's first start: the privacy policy must be accepted before the login form
 * appears, and that choice decides what later launches show.
 */
package com.veltevex.efatura;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, since both tests expect the policy not yet accepted.
        App.reset();
    }

    @Test
    public void firstStartShowsThePrivacyPolicyThenTheLoginForm() {
        App app = App.launch();
        assertTrue(app.current() instanceof PrivacyPolicyActivity);
        // continuar stays disabled until acceptedbox is ticked.
        assertFalse(app.view("continuar").isEnabled());

        app.click("acceptedbox").click("continuar");
        assertTrue(app.current() instanceof LoginActivity);
        assertTrue(app.view("nif").isShown());
        assertTrue(app.view("password").isShown());

        // Once the policy is accepted, a new launch skips it.
        assertTrue(App.launch().current() instanceof LoginActivity);
    }

    @Test
    public void declinedPolicyIsAskedAgain() {
        App app = App.launch();
        app.click("cancelar");
        assertTrue(app.closed());
        // Declining closes the app, and the next launch asks again.
        assertTrue(App.launch().current() instanceof PrivacyPolicyActivity);
    }
}
