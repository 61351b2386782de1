/*
 * Saves and reads a user id and name in the private "userDetails" preferences, through the
 * application context from AppController.
 */
package com.melnofen.compressor.commons;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreference {

    public static String userID="userID";
    public static String name="name";

    public static void SaveUserPreferences(String userid,String usernames)
    {
        try
        {
                Context con = AppController.getContext();
                SharedPreferences reg_pref=con.getSharedPreferences("userDetails",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=reg_pref.edit();
                editor.putString(userID,userid);
                editor.putString(name,usernames);
                // commit writes synchronously before the method returns.
                editor.commit();



        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Keys match case-insensitively; a missing id gives "", a missing name gives "Guest User", and
     * any other key returns "".
     */
    public static String LoadUserPreferences(String typeOpt)
    {
        Context con = AppController.getContext();
        SharedPreferences reg_pref=con.getSharedPreferences("userDetails",Context.MODE_PRIVATE);
        String val="";
        if (typeOpt.equalsIgnoreCase(userID)) {
            val = reg_pref.getString(userID, "");
        }else if (typeOpt.equalsIgnoreCase(name)){
            val=reg_pref.getString(name, "Guest User");
        }
        return val;
    }



}
