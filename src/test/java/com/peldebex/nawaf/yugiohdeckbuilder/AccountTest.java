package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.VisitorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * These tests use the real register endpoint, so each account they create persists on the server
 * between runs.
 */
public class AccountTest extends AppTest {

    private static String unique(String name) {
        // The nanoTime suffix keeps account names distinct between tests and runs, because the
        // server refuses a username that already exists.
        return name + System.nanoTime();
    }

    /** The first start: MainActivity hands over to the visitor screen. */
    private static VisitorActivity startVisitor() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start with no saved account, MainActivity finishes and hands over to
        // VisitorActivity; this helper asserts both.
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VisitorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VisitorActivity.class, intent).setup().get();
    }

    private static Object shownForm(android.support.v7.app.AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void fill(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Registers an account straight through the network, bypassing the form. onError sets nothing,
     * so a failed request keeps the wait below going.
     */
    private static void createAccount(String name, String password) {
        // A one-element array lets the anonymous listener store the reply, since it can only
        // capture effectively final locals.
        final JSONObject[] reply = new JSONObject[1];
        AndroidNetworking.post("https://server.example/ygodeck/server-db/register_user.php")
                .addBodyParameter("username", name).addBodyParameter("email", name + "@mail.example")
                .addBodyParameter("password", password).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    public void onResponse(JSONObject response) { reply[0] = response; }
                    public void onError(ANError anError) { }
                });
        waitUntil(() -> reply[0] != null);
    }

    private static MainActivity loginFromDrawer(String uid, String password) {
        MainActivity main = startMain();
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_login));
        idle();
        View form = main.findViewById(R.id.fragment_container);
        fill(form, R.id.login_usernameOrEmail_editText, uid);
        fill(form, R.id.login_password_editText, password);
        form.findViewById(R.id.login_submit).performClick();
        return main;
    }

    @Test
    public void visitorScreenSwitchesFormsAndLaterGoesOn() throws Exception {
        VisitorActivity visitor = startVisitor();
        // Reaching the visitor screen has already recorded register-later as 1.
        assertEquals(1, Utils.AppPreferences.getRegisterLater(app()));
        TextView registerLogin = (TextView) visitor.findViewById(R.id.registerLogin);
        assertTrue(shownForm(visitor) instanceof RegisterFragment);
        savePng(visitor.getWindow().getDecorView(), "visitor-register");
        registerLogin.performClick();
        idle();
        assertTrue(shownForm(visitor) instanceof LoginFragment);
        // The toggle's label names the other form, so it reads "Register" while the login form is
        // shown.
        assertEquals("Register", registerLogin.getText().toString());
        savePng(visitor.getWindow().getDecorView(), "visitor-login");
        registerLogin.performClick();
        idle();
        assertTrue(shownForm(visitor) instanceof RegisterFragment);
        visitor.findViewById(R.id.laterButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(visitor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(visitor.isFinishing());
        // After "later" is chosen, a new MainActivity no longer hands over to the visitor screen.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() {
        VisitorActivity visitor = startVisitor();
        View form = visitor.findViewById(R.id.fragment_container);
        String name = unique("reg");
        fill(form, R.id.register_username_editText, name);
        fill(form, R.id.register_email_editText, name + "@mail.example");
        fill(form, R.id.register_password_editText, "pw1");
        form.findViewById(R.id.register_submit).performClick();
        waitUntil(() -> App.getCurrentUser() != null);
        assertEquals(name, App.getCurrentUser().getUsername());
        // The saved uid is whatever was typed to log in: here the username, and in the drawer test
        // the email address.
        assertEquals(name, Utils.AppPreferences.getSavedAccount(app()).getUid());
        assertEquals(MainActivity.class.getName(), shadowOf(visitor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerLoginLogsInAndShowsTheUser() throws Exception {
        String name = unique("login");
        createAccount(name, "pw2");
        MainActivity main = loginFromDrawer(name + "@mail.example", "pw2");
        waitUntil(() -> App.getCurrentUser() != null);
        idle();
        assertEquals(name, App.getCurrentUser().getUsername());
        assertEquals(app().getString(R.string.login_success), toast());
        assertEquals(name + "@mail.example", Utils.AppPreferences.getSavedAccount(app()).getUid());
        assertEquals(name, ((TextView) main.getNavigationView().getHeaderView(0).findViewById(R.id.nav_username)).getText().toString());
        assertFalse(main.getNavigationView().getMenu().findItem(R.id.nav_login).isVisible());
        assertTrue(main.getOptionsMenu().findItem(R.id.logout).isVisible());
        assertTrue(shownForm(main) instanceof CardSearchFragment);
        savePng(main.getNavigationView(), "drawer-logged-in");
    }

    @Test
    public void nextStartLogsTheSavedAccountInAndLogoutForgetsIt() throws Exception {
        String name = unique("saved");
        createAccount(name, "pw3");
        VisitorActivity visitor = startVisitor();
        visitor.findViewById(R.id.registerLogin).performClick();
        idle();
        View form = visitor.findViewById(R.id.fragment_container);
        fill(form, R.id.login_usernameOrEmail_editText, name);
        fill(form, R.id.login_password_editText, "pw3");
        form.findViewById(R.id.login_submit).performClick();
        waitUntil(() -> App.getCurrentUser() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(visitor).getNextStartedActivity().getComponent().getClassName());
        // Running App.onCreate again stands in for a new start. The current user is cleared first,
        // and then the saved account is logged in asynchronously.
        forgetPicasso();
        ((App) app()).onCreate();
        assertNull(App.getCurrentUser());
        waitUntil(() -> App.getCurrentUser() != null);
        assertEquals(name, App.getCurrentUser().getUsername());

        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.logout);
        idle();
        assertNull(App.getCurrentUser());
        assertNull(Utils.AppPreferences.getSavedAccount(app()));
        assertTrue(main.getNavigationView().getMenu().findItem(R.id.nav_login).isVisible());
        assertEquals("Guest", ((TextView) main.getNavigationView().getHeaderView(0).findViewById(R.id.nav_username)).getText().toString());
        assertFalse(main.getOptionsMenu().findItem(R.id.logout).isVisible());
    }

    @Test
    public void savedPasswordIsEncrypted() {
        Utils.AppPreferences.saveLogin(app(), "someone", "pässwörd 1");
        // "pref1"/"password" is the file and key that saveLogin writes. The non-ASCII text checks
        // that the encrypt and decrypt round trip preserves it.
        String stored = app().getSharedPreferences("pref1", Context.MODE_PRIVATE).getString("password", null);
        assertNotEquals("pässwörd 1", stored);
        assertEquals("pässwörd 1", PasswordCipher.decrypt(stored));
        assertEquals("pässwörd 1", Utils.AppPreferences.getSavedAccount(app()).getPassword());
    }

    @Test
    public void refusalsAreShown() {
        String name = unique("taken");
        createAccount(name, "pw4");
        // An empty password is refused locally with inputEmpty, and no request is sent.
        MainActivity main = loginFromDrawer(name, "");
        idle();
        assertEquals(app().getString(R.string.inputEmpty), toast());
        fill(main.findViewById(R.id.fragment_container), R.id.login_password_editText, "wrong");
        main.findViewById(R.id.login_submit).performClick();
        // The refusal arrives as an asynchronous server reply, so the test waits for the toast
        // instead of asserting at once.
        waitUntil(() -> app().getString(R.string.login_usernamePassword_incorrect).equals(toast()));
        assertNull(App.getCurrentUser());
        assertNull(Utils.AppPreferences.getSavedAccount(app()));

        // Built without an intent, the visitor screen still opens on the register form.
        VisitorActivity visitor = Robolectric.buildActivity(VisitorActivity.class).setup().get();
        View form = visitor.findViewById(R.id.fragment_container);
        fill(form, R.id.register_username_editText, name);
        form.findViewById(R.id.register_submit).performClick();
        // With only the username filled, the form is refused at once with no request.
        assertEquals(app().getString(R.string.inputEmpty), toast());
        // The email is new but the username is taken, so the server answers "user already exists".
        fill(form, R.id.register_email_editText, unique("other") + "@mail.example");
        fill(form, R.id.register_password_editText, "pw");
        form.findViewById(R.id.register_submit).performClick();
        waitUntil(() -> app().getString(R.string.register_userExists).equals(toast()));
        assertNull(App.getCurrentUser());
    }
}
