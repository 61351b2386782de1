/*
 * Shows the user's history of compressed media in a vertical list, or a "no records" text when the
 * history is empty. onCreate saves the activity and both views in static fields, asks the
 * CompressController for the history, loads a banner ad and wires the back button to finish. The
 * static updateMediaHistory later fills the list on the main thread from those static fields.
 * onCreate must therefore run before updateMediaHistory; otherwise the null views throw inside the
 * posted task, and the exception is only printed.
 */
package com.melnofen.compressor.views;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnofen.compressor.R;
import com.melnofen.compressor.adapters.CompressListAdapter;
import com.melnofen.compressor.commons.AppController;
import com.balysv.materialripple.MaterialRippleLayout;
import com.melnofen.compressor.controllers.CompressController;
import com.melnofen.compressor.gettersetter.CompressedMediaGetterSetter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class CompressedHistoryListActivity extends AppCompatActivity {
    /**
     * Static reference to the most recently created instance, used as the adapter's context in
     * updateMediaHistory; each onCreate overwrites it.
     */
    public static Activity class_instance;
    /**
     * Created lazily on the main looper by updateMediaHistory; the local handler in onCreate
     * shadows this field and never sets it.
     */
    public static Handler handler;
    CompressController compressedHistoryController;
    /**
     * Static so the static updateMediaHistory can reach the views without an instance; reassigned
     * on every onCreate.
     */
    static RecyclerView recyler_view;
    static TextView no_record_found_txt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       try{
           super.onCreate(savedInstanceState);
           setContentView(R.layout.activity_compressed_history_list);
           class_instance= this;
           // Registers this screen with AppController before the controller below is fetched and
           // asked for data.
           AppController.setCurrentActivity(class_instance);
           compressedHistoryController = CompressController.getInstance(class_instance);
           recyler_view = findViewById(R.id.recyler_view);
           no_record_found_txt = findViewById(R.id.no_record_found_txt);
           LinearLayoutManager llm = new LinearLayoutManager(class_instance);
           llm.setOrientation(LinearLayoutManager.VERTICAL);
           recyler_view.setLayoutManager(llm);
           // Only requests the history; the views change only when updateMediaHistory is called,
           // and until then they keep their layout-defined visibility.
           compressedHistoryController.uploadedMediaHistory();
           LinearLayout ads_layout = findViewById(R.id.ads_layout);
           final AdView adView = findViewById(R.id.adView);
           // Local handler, distinct from the static field of the same name; posting delays the ad
           // load until after onCreate returns.
           Handler handler = new Handler(Looper.getMainLooper());
           handler.post(new Runnable() {
               @Override
               public void run() {
                   try{
                       AdRequest adRequest = new AdRequest.Builder().build();
                       adView.loadAd(adRequest);
                   }catch(Exception e){
                       e.printStackTrace();
                   }
               }
           });
           MaterialRippleLayout back_img_layout = findViewById(R.id.back_img_layout);
           back_img_layout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   try{
                       finish();
                   }catch (Exception e){
                       e.printStackTrace();
                   }
               }
           });
       }catch (Exception e){
           e.printStackTrace();
       }
    }

    /**
     * Posts to the main looper so it may be called from any thread, then picks the view to show by
     * list size: 3 items bind an adapter, hide the text and show the list, while 0 items show the
     * text and hide the list. A null list throws inside run, and the exception is caught and
     * printed with the views unchanged.
     */
    public static void updateMediaHistory(final ArrayList<CompressedMediaGetterSetter> compressedMediaGetterSetterArrayList){
       try{
           if(handler==null){
               handler = new Handler(Looper.getMainLooper());
           }
           handler.post(new Runnable() {
               @Override
               public void run() {
                   try{
                       CompressListAdapter uploadMediaAdapter;
                       if(compressedMediaGetterSetterArrayList.size()!=0){
                       // Each pass builds an adapter over the whole list and sets it, so 3 items
                       // give 3 identical adapters and the last one stays bound.
                       for(int i=0;i<compressedMediaGetterSetterArrayList.size();i++){
                           uploadMediaAdapter = new CompressListAdapter(class_instance, compressedMediaGetterSetterArrayList);
                           recyler_view.setAdapter(uploadMediaAdapter);
                       }
                           no_record_found_txt.setVisibility(View.GONE);
                           recyler_view.setVisibility(View.VISIBLE);
                       }else{
                           no_record_found_txt.setVisibility(View.VISIBLE);
                           recyler_view.setVisibility(View.GONE);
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
