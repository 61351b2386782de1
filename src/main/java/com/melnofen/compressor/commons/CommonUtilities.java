/*
 * Static checks for email and phone text and for a connected network. The network check gets its
 * Context from AppController.
 */
package com.melnofen.compressor.commons;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtilities {

    public static boolean isEmailValid(String email) {
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }
    /**
     * Null or empty text returns false; other text must match Android's Patterns.PHONE in full.
     */
    public static boolean isValidPhoneNumber(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }
    /**
     * Returns true if any network reported as WIFI or MOBILE is connected. Any exception,
     * including a null context, is printed and gives false.
     */
    public static final boolean isInternetOn() {
        try {

            ConnectivityManager connec = (ConnectivityManager) AppController.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean wifiStatus = false;
            boolean mobileStatus = false;
            for (NetworkInfo info : connec.getAllNetworkInfo()) {


                if ((info.getTypeName().equalsIgnoreCase("WIFI")) && (info.isConnected())) {
                    wifiStatus = true;
                }
                if ((info.getTypeName().equalsIgnoreCase("MOBILE")) && (info.isConnected()))
                {
                    mobileStatus = true;
                }

            }
            if ((wifiStatus) || (mobileStatus)) {
                return true;
            }else{
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
