/*
 * Sends account forms to the server and hands each answer back to the screen that asked. register
 * and login each build a form body and pass it to post, which appends the method name to the
 * service URL and queues the request on OkHttp. The reply is parsed as JSON on OkHttp's thread.
 * respond then forwards the result and message to LoginActivity or CreateAccountActivity, chosen
 * by the isLogin flag that post carries into its callback.
 */
package com.melnofen.compressor.controllers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.melnofen.compressor.R;
import com.melnofen.compressor.commons.AppController;
import com.melnofen.compressor.commons.AppPreference;
import com.melnofen.compressor.views.CreateAccountActivity;
import com.melnofen.compressor.views.LoginActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Account calls to the server. A "true" answer stores the user before the screen's response
 * handler runs; any other answer, or a failed call, reaches the handler as "false".
 */
public class LoginController {
    /**
     * Single shared instance, created on the first getInstance call and kept for the process.
     */
    static LoginController loginController;

    private LoginController(Context context) {

    }

    public static LoginController getInstance(Context context) {
        if (loginController == null) {
            loginController = new LoginController(context);
        }
        return loginController;
    }

    /**
     * Field order here is the order of the encoded body. For example,
     * email=asha%40example.com&name=Asha&mobile=&password=secret&deviceToken= for an empty mobile
     * and token. isLogin false routes the answer to CreateAccountActivity.
     */
    public void register(String email, String name, String mobile, String password, String deviceToken) {
        FormBody formBody = new FormBody.Builder()
                .add("email", email)
                .add("name", name)
                .add("mobile", mobile)
                .add("password", password)
                .add("deviceToken", deviceToken)
                .build();
        post("register", formBody, false);
    }

    public void login(String emailOrMobile, String password) {
        FormBody formBody = new FormBody.Builder()
                .add("emailOrMobile", emailOrMobile)
                .add("password", password)
                .build();
        post("login", formBody, true);
    }

    /**
     * The call returns at once; the answer arrives later on an OkHttp worker thread, so respond
     * and everything it calls run off the main thread.
     */
    private void post(String method, FormBody formBody, final boolean isLogin) {
        try {
            // For method "login" the URL ends in videoCompressor.php?method=login; the form fields
            // travel in the POST body, not in the query.
            String url = AppController.getContext().getResources().getString(R.string.service_url) + "videoCompressor.php?method=" + method;
            Log.d("url", url);
            Request request = new Request.Builder().url(url).post(formBody).build();
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    respond(isLogin, "false", "Unable to reach the server, please try again");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    try {
                        String responseString = response.body().string();
                        Log.d("response", responseString);
                        JSONObject jsonObject = new JSONObject(responseString);
                        // getString throws when result, userId or name is missing, which lands in
                        // the catch below and reports "false". optString lets a missing message
                        // pass as an empty string.
                        String result = jsonObject.getString("result");
                        if (result.equalsIgnoreCase("true")) {
                            // Stored before respond so the next screen already finds the user.
                            AppPreference.SaveUserPreferences(jsonObject.getString("userId"), jsonObject.getString("name"));
                        }
                        respond(isLogin, result, jsonObject.optString("message"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        respond(isLogin, "false", "Something went wrong, please try again");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void respond(boolean isLogin, String result, String message) {
        if (isLogin) {
            LoginActivity.loginResponse(result, message);
        } else {
            CreateAccountActivity.loginResponse(result, message);
        }
    }
}
