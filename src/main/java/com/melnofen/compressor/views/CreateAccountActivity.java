/*
 * Handles sign-up: a button click checks the name, email or mobile, and password fields, shows a
 * progress dialog and passes the trimmed values to LoginController.register. The static
 * loginResponse receives the outcome: on "true" it opens MainActivity and closes this screen and
 * the login screen, otherwise it turns the progress dialog into an error alert. All static methods
 * share class_instance, a lazily created main-looper handler and a single current
 * sweetAlertDialog, and they post their UI work through that handler. onCreate must have run
 * first, because every static method uses class_instance as the dialog, toast or intent context.
 */
package com.melnofen.compressor.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melnofen.compressor.R;
import com.melnofen.compressor.commons.CommonUtilities;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.melnofen.compressor.controllers.LoginController;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class CreateAccountActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used by the static callbacks as their context; it points to the most
     * recently created instance.
     */
    public static Activity class_instance;
    LoginController loginController;
    /**
     * Created on the main looper by whichever static method runs first, then reused by all of
     * them.
     */
    public static Handler handler;
    /**
     * The one current dialog: onCreate creates an unshown placeholder, showProgressBar replaces
     * it, and dismissProgressBar and loginResponse act on whatever it holds at the time they run.
     */
    static SweetAlertDialog sweetAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_create_account);
            class_instance = this;
            sweetAlertDialog = new SweetAlertDialog(class_instance);
            loginController = LoginController.getInstance(this);

            final EditText name_edit_text = findViewById(R.id.name_edit_text);
            final EditText password_edit_text = findViewById(R.id.password_edit_text);
            final EditText email_edit_text = findViewById(R.id.email_edit_text);
            final EditText mobile_edit_text = findViewById(R.id.mobile_edit_text);

            FloatingActionButton login_button = findViewById(R.id.login_button);
            login_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Fields are trimmed first, so whitespace-only input counts as blank.
                        // Checks run in the order name, at least one of email or mobile, then
                        // password, and the first failure shows a toast and stops.
                        if (name_edit_text.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(class_instance, "Name can not be left blank", Toast.LENGTH_SHORT).show();
                        } else if (email_edit_text.getText().toString().trim().equalsIgnoreCase("") && mobile_edit_text.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(class_instance, "Please enter either Email or Mobile number", Toast.LENGTH_SHORT).show();
                        } else if (password_edit_text.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(CreateAccountActivity.this, "Password can not be left blank", Toast.LENGTH_SHORT).show();
                        } else {
                                // Email takes precedence: when it is filled, only its format is
                                // checked, and the mobile field is ignored even if it is also
                                // filled.
                                if (!email_edit_text.getText().toString().trim().equalsIgnoreCase("")) {
                                    if (!CommonUtilities.isEmailValid(email_edit_text.getText().toString().trim())) {
                                        Toast.makeText(CreateAccountActivity.this, "Please enter valid Email Address", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The progress dialog is only posted here, so it appears
                                        // after this click handler returns, while register has
                                        // already been called.
                                        showProgressBar();
                                        // Arguments go in the order email, name, mobile, password,
                                        // with an empty fifth value; a blank email or mobile is
                                        // passed as "".
                                        loginController.register(email_edit_text.getText().toString().trim(),name_edit_text.getText().toString().trim(),mobile_edit_text.getText().toString().trim(),password_edit_text.getText().toString().trim(),"");
                                    }
                                } else if (!mobile_edit_text.getText().toString().trim().equalsIgnoreCase("")) {
                                    // Only the trimmed length is checked: "9876543210" passes, as
                                    // does any 10-character entry, whereas "98765" fails.
                                    if (mobile_edit_text.getText().toString().trim().length() != 10) {
                                        Toast.makeText(CreateAccountActivity.this, "Please enter valid Mobile number", Toast.LENGTH_SHORT).show();
                                    } else {
                                        showProgressBar();
                                        loginController.register(email_edit_text.getText().toString().trim(),name_edit_text.getText().toString().trim(),mobile_edit_text.getText().toString().trim(),password_edit_text.getText().toString().trim(),"");
                                    }
                                } else {
                                    showProgressBar();
                                    loginController.register(email_edit_text.getText().toString().trim(),name_edit_text.getText().toString().trim(),mobile_edit_text.getText().toString().trim(),password_edit_text.getText().toString().trim(),"");
                                }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call dismisses a dialog still showing and replaces the static dialog with a new one. A
     * later dismiss therefore acts on the newest dialog.
     */
    public static void showProgressBar() {
        try {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
                            sweetAlertDialog.dismiss();
                        }
                        sweetAlertDialog = new SweetAlertDialog(class_instance, SweetAlertDialog.PROGRESS_TYPE).setTitleText("Please wait");
                        sweetAlertDialog.show();
                        sweetAlertDialog.setContentText("");
                        sweetAlertDialog.setCancelable(false);
                        sweetAlertDialog.setCanceledOnTouchOutside(false);
                        sweetAlertDialog.showCancelButton(false);
                        sweetAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                            }
                        });
                        // The dialog auto-dismisses after 30 * 1000 = 30000 ms (30 s), so the
                        // non-cancelable dialog cannot stay up if no response arrives. The timer
                        // closes only the dialog shown here, also once loginResponse has turned it
                        // into the error alert, and leaves a newer one alone.
                        timerDelayRemoveDialog(30 * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Captures the dialog that is current at call time and, after the delay, dismisses only if
     * that same object is still current. For example, two showProgressBar calls 10 s apart make
     * the first timer find a newer dialog at 30 s and do nothing.
     */
    public static void timerDelayRemoveDialog(long time){
        try{
            final SweetAlertDialog shown = sweetAlertDialog;
            // A Handler built without a looper binds to the calling thread's looper;
            // showProgressBar calls this from its main-thread task, so the delayed check also runs
            // on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        if (shown == sweetAlertDialog) {
                            dismissProgressBar();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, time);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the current dialog without clearing the field, so a pending timer's identity check
     * can still match and dismiss it again.
     */
    public static void dismissProgressBar() {
        try {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (sweetAlertDialog != null) {
                            sweetAlertDialog.dismiss();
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

    /**
     * Any result other than "true" (case-insensitive), such as "false" or "error", takes the error
     * branch. A null result throws inside run and is only printed.
     */
    public static void loginResponse(final String result, final String message){
        try{
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(result.equalsIgnoreCase("true")){
                            Toast.makeText(class_instance, message, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(class_instance,MainActivity.class);
                            class_instance.startActivity(intent);
                            // The dialog is dismissed before this activity finishes, so its window
                            // does not outlive the activity that owns it.
                            if (sweetAlertDialog != null) {
                                sweetAlertDialog.dismiss();
                            }
                            class_instance.finish();
                            // Also finishes the login screen when its static reference is set, so
                            // neither screen remains after MainActivity opens.
                            if(LoginActivity.class_instance!=null){
                                LoginActivity.class_instance.finish();
                            }
                        }else{
                            // Changes the showing progress dialog in place instead of creating a
                            // new one, so the field and the pending timer keep pointing at the
                            // same object.
                            sweetAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                            sweetAlertDialog.setCancelable(false);
                            sweetAlertDialog.setCanceledOnTouchOutside(false);
                            // Replaces any earlier dismiss listener with one that does nothing.
                            sweetAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                }
                            });
                            // The confirm callback's parameter shadows the static field but
                            // receives this same dialog, so the dismiss closes the error alert.
                            sweetAlertDialog.setTitleText("Sorry!").setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    try{
                                        sweetAlertDialog.dismiss();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
