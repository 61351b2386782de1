/*
 * Stores the running Application in a static field in onCreate, so static helpers can get a
 * Context without being passed one; getContext returns null until then. It also keeps a static
 * current activity that callers set and read.
 */
package com.melnofen.compressor.commons;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class AppController extends Application {

    static Context context;



    @Override
    public void onCreate() {

        try {
            super.onCreate();
            context=this;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static Activity mCurrentActivity = null;
    public static Activity getCurrentActivity(){
        return mCurrentActivity;
    }
    public static void setCurrentActivity(Activity mCurrentActivity){
        try {
            AppController.mCurrentActivity = mCurrentActivity;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public  static Context getContext() {

        return context;
    }

}
