package com.veltevex.efatura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: drives the app under Robolectric as a user does, from its launcher, with the stubs/ server
 * up. Started activities and services run as the system would run them; each screen can be printed.
 */
public class App {

    private static Process server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private int toasts;
    public final StringBuilder log = new StringBuilder();

    /** Starts the stubs/ server with its own data on a free port, and points the app at it. */
    public static void startServer() throws Exception {
        stopServer();
        server = new ProcessBuilder("python3", new File("stubs/server/portal.py").getAbsolutePath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("efatura.server", line.substring(line.lastIndexOf(' ') + 1));
    }

    public static void stopServer() {
        if (server != null) server.destroy();
        server = null;
        System.clearProperty("efatura.server");
    }

    /** A rule giving each test a fresh app state and a fresh server, stopped after the test. */
    public static org.junit.rules.ExternalResource server() {
        return new org.junit.rules.ExternalResource() {
            @Override
            protected void before() throws Throwable {
                reset();
                startServer();
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
    }

    /** Forgets the app's static state (the open database, cached portal sessions), as a new process would. */
    public static void reset() throws Exception {
        for (String name : new String[]{"faturasdb", "dbfinal"}) {
            java.lang.reflect.Field f = com.veltevex.efatura.db.FacturasDB.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        com.veltevex.efatura.dao.EFacturaFactory.cleanCachedSessions();
        forget(com.veltevex.efatura.dropbox.DropboxClientFactory.class, "sDbxClient");
        forget(com.veltevex.efatura.dropbox.DBUtils.class, "client");
        forget(android.support.v4.content.FileProvider.class, "sCache");
    }

    public static App launch() {
        return start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    public static App start(Intent intent) {
        // AsyncTasks run in place, so each step ends with its work done
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        App app = new App();
        app.open(intent, -1);
        app.settle();
        return app;
    }

    /** True once the app's last screen has closed. */
    public boolean closed() {
        return stack.isEmpty();
    }

    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            boolean closed = false;
            while (!stack.isEmpty() && current().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                requestCodes.remove(requestCodes.size() - 1);
                closed = true;
            }
            // a screen under one that closed is stopped already
            if (!stack.isEmpty() && !closed) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(c, intent).setup());
            requestCodes.add(requestCode);
            log.append("> ").append(c.getSimpleName()).append('\n');
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run until nothing is left to do: the main looper, started services and activities. */
    public App settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                runService(service);
                busy = true;
            }
            if (stack.isEmpty()) break;
            ShadowActivity top = shadowOf(current());
            ShadowActivity.IntentForResult next = top.getNextStartedActivityForResult();
            top.getNextStartedActivity();
            if (next != null) {
                if (next.intent.getComponent() != null
                        && next.intent.getComponent().getPackageName().equals(current().getPackageName())) {
                    open(next.intent, next.requestCode);
                } else {
                    log.append("external: ").append(next.intent).append('\n');
                    lastExternal = next.intent;
                }
                busy = true;
            } else if (current().isFinishing()) {
                close();
                busy = true;
            }
            if (!busy) break;
        }
        return this;
    }

    private void close() {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        int requestCode = requestCodes.remove(requestCodes.size() - 1);
        Activity finished = done.get();
        done.pause().stop().destroy();
        if (stack.isEmpty()) return;
        if (requestCode >= 0) {
            shadowOf(current()).receiveResult(new Intent(finished, finished.getClass()),
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        stack.get(stack.size() - 1).restart().resume();
        log.append("< ").append(current().getClass().getSimpleName()).append('\n');
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(c, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            service.onDestroy();
            log.append("service: ").append(c.getSimpleName()).append('\n');
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view with this id name, in the dialog on top if one shows, else in the current activity. */
    public View view(String id) {
        int res = current().getResources().getIdentifier(id, "id", current().getPackageName());
        if (res == 0) res = current().getResources().getIdentifier(id, "id", "android");
        Dialog dialog = dialog();
        View v = dialog != null ? dialog.getWindow().getDecorView().findViewById(res) : null;
        if (v == null) v = current().getWindow().getDecorView().findViewById(res);
        if (v == null) throw new AssertionError("no view " + id + " on\n" + screen());
        return v;
    }

    public App click(String id) {
        view(id).performClick();
        return settle();
    }

    public App type(String id, String text) {
        ((EditText) view(id)).setText(text);
        return settle();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on top. */
    public App press(int which) {
        ((android.app.AlertDialog) dialog()).getButton(which).performClick();
        return settle();
    }

    /** Chooses the options menu item with this title. */
    public App menu(String title) {
        Menu menu = new RoboMenu(current());
        current().onCreateOptionsMenu(menu);
        current().onPrepareOptionsMenu(menu);
        MenuItem item = ((RoboMenu) menu).findMenuItem(title);
        if (item == null) throw new AssertionError("no menu item " + title);
        current().onOptionsItemSelected(item);
        return settle();
    }

    public App back() {
        current().onBackPressed();
        return settle();
    }

    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** What the screen shows: the activity's views with an id or a text, the dialog on top and the last toast. */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + current().getClass().getSimpleName() + "] "
                + current().getTitle() + "\n");
        print(current().getWindow().getDecorView(), 1, out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            print(dialog.getWindow().getDecorView(), 1, out);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void print(View v, int depth, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = null;
        if (v.getId() > 0) {
            try {
                name = v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                name = null;
            }
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        if ((name != null && !(v instanceof ViewGroup && !(v instanceof android.widget.AdapterView))) || !text.isEmpty()) {
            for (int i = 0; i < depth; i++) out.append("  ");
            out.append(name == null ? "" : name + ": ").append(v.getClass().getSimpleName());
            if (v instanceof CompoundButton) out.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            if (!v.isEnabled()) out.append(" (disabled)");
            if (text.length() > 100) text = text.substring(0, 100) + "...";
            if (!text.isEmpty()) out.append(" \"").append(text.replace('\n', ' ')).append('"');
            out.append('\n');
            depth++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth, out);
        }
    }

    /** Chooses row position of the list with this id name, or of the dialog's list when list is null. */
    public App choose(String list, int position) {
        android.widget.AdapterView<?> v = list == null ? ((android.app.AlertDialog) dialog()).getListView()
                : (android.widget.AdapterView<?>) view(list);
        v.performItemClick(v.getAdapter().getView(position, null, v), position, v.getAdapter().getItemId(position));
        return settle();
    }

    /** Clicks the view with id name id inside child position (a list's row) of the view with id name parent. */
    public App click(String parent, int position, String id) {
        ViewGroup g = (ViewGroup) view(parent);
        int first = g instanceof android.widget.AdapterView ? ((android.widget.AdapterView<?>) g).getFirstVisiblePosition() : 0;
        g.getChildAt(position - first).findViewById(current().getResources().getIdentifier(id, "id", current().getPackageName())).performClick();
        return settle();
    }

    /** Empties a static field, or a static map (a cache, such as FileProvider's paths of each test's folders). */
    private static void forget(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (f.get(null) instanceof java.util.Map) ((java.util.Map<?, ?>) f.get(null)).clear();
        else f.set(null, null);
    }

    /** Selects tab `position` of the action bar. */
    public App tab(int position) {
        ((android.support.v7.app.AppCompatActivity) current()).getSupportActionBar().setSelectedNavigationItem(position);
        return settle();
    }

    /** The current activity's fragment of this class, or null. */
    public <T extends android.support.v4.app.Fragment> T fragment(Class<T> type) {
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The view with this id name inside the view named in (e.g. a card's container). */
    public View view(String in, String id) {
        View v = view(in).findViewById(current().getResources().getIdentifier(id, "id", current().getPackageName()));
        if (v == null) throw new AssertionError("no view " + id + " in " + in + " on\n" + screen());
        return v;
    }

    public String text(String in, String id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    public App click(String in, String id) {
        view(in, id).performClick();
        return settle();
    }

    /** Closes the current screen with this result, as its own code would. */
    public App finish(int resultCode, Intent data) {
        current().setResult(resultCode, data);
        current().finish();
        return settle();
    }

    /** Starts the app and logs in as this taxpayer: the home screen shows once the sync is done. */
    public static App loginAs(String nif, String password) {
        return launch().click("acceptedbox").click("continuar").type("nif", nif).type("password", password)
                .click("loginbutton");
    }

    /**
     * Clicks the view with this text, in the dialog on top if one shows, else on the screen: a list row or spinner
     * item (also one not laid out, whose item reads so), else the view or its clickable parent.
     */
    public App clickText(String text) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        View v = find(root, text);
        if (v == null) throw new AssertionError("no text " + text + " on\n" + screen());
        if (v instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            int i = 0;
            while (!text.equals(String.valueOf(list.getItemAtPosition(i)))) i++;
            if (list instanceof android.widget.Spinner) list.setSelection(i);
            else list.performItemClick(null, i, list.getItemIdAtPosition(i));
            return settle();
        }
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                return settle();
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return settle();
    }

    /** The shown view with this text, or the list holding an item that reads so. */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        if (v instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) return v;
            }
        }
        return null;
    }

    private Intent lastExternal;

    /** The last activity outside the app that a screen started for a result, or null. */
    public Intent external() {
        return lastExternal;
    }

    /** Answers the activity outside the app that the current screen started for a result. */
    public App answer(int resultCode, Intent data) {
        shadowOf(current()).receiveResult(lastExternal, resultCode, data);
        return settle();
    }

    /** Types a query into the search view of the options menu and submits it. */
    public App search(String query) {
        Menu menu = new RoboMenu(current());
        current().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof android.support.v7.widget.SearchView) {
                ((android.support.v7.widget.SearchView) menu.getItem(i).getActionView()).setQuery(query, true);
                return settle();
            }
        }
        throw new AssertionError("no search view");
    }
}
