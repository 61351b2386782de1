/*
 * Checks the two login fields locally and asks LoginController to log in only when both are
 * filled. The controller's answer comes back through the static loginResponse on a background
 * thread. loginResponse posts its work to the main looper before touching the screen held in
 * class_instance.
 */
package com.melnofen.compressor.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melnofen.compressor.R;
import com.melnofen.compressor.controllers.LoginController;

/**
 * Logs a user in with an email or mobile number and a password, or opens CreateAccountActivity.
 * The static handle lets loginResponse reach the latest instance.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Set by each onCreate; loginResponse shows its toast on, and finishes, whichever instance was
     * created last.
     */
    public static Activity class_instance;
    /**
     * Created once, lazily, on the main looper, and shared by all later responses.
     */
    public static Handler handler;
    LoginController loginController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);
            class_instance = this;
            loginController = LoginController.getInstance(this);

            final EditText email_mobile_edit_text = findViewById(R.id.email_mobile_edit_text);
            final EditText password_edit_text = findViewById(R.id.password_edit_text);
            FloatingActionButton login_button = findViewById(R.id.login_button);
            login_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Checks run in order, so an empty identifier hides a missing password:
                        // with both blank only the first toast shows. Whitespace-only input counts
                        // as blank, and both values are sent trimmed.
                        if (email_mobile_edit_text.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(class_instance, "Please enter either Email or Mobile number", Toast.LENGTH_SHORT).show();
                        } else if (password_edit_text.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(class_instance, "Password can not be left blank", Toast.LENGTH_SHORT).show();
                        } else {
                            loginController.login(email_mobile_edit_text.getText().toString().trim(), password_edit_text.getText().toString().trim());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            findViewById(R.id.create_account_txt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(class_instance, CreateAccountActivity.class));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "true" opens MainActivity and closes this screen; anything else shows the server's message.
     */
    public static void loginResponse(final String result, final String message) {
        try {
            if (handler == null) {
                // The main looper is needed because the caller runs on an OkHttp thread, while
                // toasts and activity changes belong on the main thread.
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The server's message is shown on success as well as failure, e.g.
                        // "Welcome back" before MainActivity opens; an absent message shows an
                        // empty toast.
                        Toast.makeText(class_instance, message, Toast.LENGTH_SHORT).show();
                        if (result.equalsIgnoreCase("true")) {
                            class_instance.startActivity(new Intent(class_instance, MainActivity.class));
                            class_instance.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
