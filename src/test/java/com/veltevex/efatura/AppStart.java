package com.veltevex.efatura;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stubs/ server, opens the launcher under Robolectric and prints what
 * each screen shows. Steps, in -Dsteps separated by ";": click:ID, type:ID=TEXT, text:TEXT,
 * open:ACTIVITY, menu:TITLE, ok, cancel, back.
 * Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @After
    public void stop() {
        App.stopServer();
    }

    @Test
    public void start() throws Exception {
        App.startServer();
        App app = App.launch();
        System.out.print(app.log + app.screen());
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            app.log.setLength(0);
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("click:")) app.click(arg);
            else if (step.startsWith("type:")) app.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else if (step.startsWith("text:")) app.clickText(arg);
            else if (step.startsWith("open:")) {
                app.current().startActivity(new Intent().setClassName(app.current(), "com.veltevex.efatura." + arg));
                app.settle();
            } else if (step.startsWith("menu:")) app.menu(arg);
            else if (step.equals("ok")) app.press(DialogInterface.BUTTON_POSITIVE);
            else if (step.equals("cancel")) app.press(DialogInterface.BUTTON_NEGATIVE);
            else if (step.equals("back")) app.back();
            System.out.print("\n== " + step + "\n" + app.log + app.screen());
        }
    }
}
