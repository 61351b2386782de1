/*
 * Robolectric tests of signing up, logging in and logging out against the local test server set up
 * by ServerCase. Each test sets the server's answer for a method before the click that sends it,
 * then waits for the asynchronous reply to reach the screen. They check the exact form bodies
 * sent, the stored user preferences, the toast or alert shown and which activity starts next.
 */
package com.melnofen.compressor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melnofen.compressor.commons.AppPreference;
import com.melnofen.compressor.views.CreateAccountActivity;
import com.melnofen.compressor.views.LoginActivity;
import com.melnofen.compressor.views.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends ServerCase {

    /**
     * Pairs ids with FIELDS by position. The first id gets "Asha", the second the email, the third
     * an empty string and the fourth "secret", so at most four ids fit.
     */
    static void type(Activity screen, int... idsThenTexts) {
        for (int i = 0; i < idsThenTexts.length; i++) {
            ((EditText) screen.findViewById(idsThenTexts[i])).setText(FIELDS[i]);
        }
    }

    /**
     * Shared and mutable: a test that changes an entry must restore it, as aBlankNameSendsNothing
     * does in its finally block.
     */
    static final String[] FIELDS = {"Asha", "asha@example.com", "", "secret"};

    /**
     * Polls until the screen has started another activity and returns that intent; the one-element
     * array lets the lambda store it.
     */
    static Intent started(Activity screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    static void signUp(CreateAccountActivity screen) {
        type(screen, R.id.name_edit_text, R.id.email_edit_text, R.id.mobile_edit_text, R.id.password_edit_text);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void aNewAccountIsSentStoredAndGreetedOnTheHomeScreen() throws Exception {
        answer("register", "{\"result\":\"true\",\"message\":\"Account created\",\"userId\":\"42\",\"name\":\"Asha\"}");
        CreateAccountActivity screen = launch(CreateAccountActivity.class, new Intent());
        signUp(screen);
        // The fields follow register's order and the @ is percent-encoded. The empty mobile and
        // device token still appear as empty keys.
        assertEquals("email=asha%40example.com&name=Asha&mobile=&password=secret&deviceToken=",
                server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals(MainActivity.class.getName(), started(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        MainActivity home = launch(MainActivity.class, new Intent());
        assertEquals("Hello Asha", ((android.widget.TextView) home.findViewById(R.id.user_name_txt)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.logout_layout).getVisibility());
    }

    @Test
    public void aRefusedAccountTurnsTheProgressIntoTheSorryAlert() throws Exception {
        answer("register", "{\"result\":\"false\",\"message\":\"Email already registered\"}");
        CreateAccountActivity screen = launch(CreateAccountActivity.class, new Intent());
        signUp(screen);
        // A second click while the first is pending. The wait then needs both requests and an
        // error alert, and the check below expects only one dialog still showing.
        screen.findViewById(R.id.login_button).performClick();
        waitFor(() -> server.getRequestCount() == 2 && ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE);
        SweetAlertDialog alert = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sorry!", alert.getTitleText());
        assertEquals("Email already registered", alert.getContentText());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
        // A refused account stores no user, so the id reads back as an empty string.
        assertEquals("", AppPreference.LoadUserPreferences(AppPreference.userID));
    }

    @Test
    public void aBlankNameSendsNothing() throws Exception {
        CreateAccountActivity screen = launch(CreateAccountActivity.class, new Intent());
        // A lone space fails the blank check after trimming, so no request reaches the server.
        FIELDS[0] = " ";
        try {
            signUp(screen);
        } finally {
            FIELDS[0] = "Asha";
        }
        assertEquals("Name can not be left blank", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void loginShowsTheServersRefusalThenLogsTheUserIn() throws Exception {
        LoginActivity screen = launch(LoginActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.email_mobile_edit_text)).setText("9876543210");
        screen.findViewById(R.id.login_button).performClick();
        assertEquals("Password can not be left blank", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        ((EditText) screen.findViewById(R.id.password_edit_text)).setText("wrong");
        answer("login", "{\"result\":\"false\",\"message\":\"Wrong password\"}");
        screen.findViewById(R.id.login_button).performClick();
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal shows the message but starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("emailOrMobile=9876543210&password=wrong", server.takeRequest().getBody().readUtf8());

        answer("login", "{\"result\":\"true\",\"message\":\"Welcome back\",\"userId\":\"42\",\"name\":\"Asha\"}");
        screen.findViewById(R.id.login_button).performClick();
        assertEquals(MainActivity.class.getName(), started(screen).getComponent().getClassName());
        // Stored from the userId and name keys of the true answer.
        assertEquals("42", AppPreference.LoadUserPreferences(AppPreference.userID));
        assertEquals("Asha", AppPreference.LoadUserPreferences(AppPreference.name));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logoutClearsTheUserAndOpensTheLoginScreen() {
        // Starts logged in so the home screen shows its logout control.
        user("42", "Asha");
        MainActivity home = launch(MainActivity.class, new Intent());
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.logout_layout).performClick();
        assertEquals("", AppPreference.LoadUserPreferences(AppPreference.userID));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
