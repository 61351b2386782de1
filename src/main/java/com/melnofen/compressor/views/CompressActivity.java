/*
 * Shows one picked file while it uploads and, once done, offers share, WhatsApp share and download
 * of the result. onCreate binds the layout views into static fields, registers itself as the
 * current activity, wires the buttons to CompressController and then starts the upload with a
 * time-based confirmation ID. The controller reports progress and the result by writing to those
 * static views and to compressedFilePath, which the share and download buttons later read.
 * onResume registers the screen again so updates reach it after another activity was in front.
 */
package com.melnofen.compressor.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.bumptech.glide.Glide;
import com.melnofen.compressor.R;
import com.melnofen.compressor.commons.AppController;
import com.melnofen.compressor.controllers.CompressController;

/**
 * Uploads the picked media through CompressController and shows its progress and result. The
 * static views are what CompressController updates while this screen is the current activity.
 */
public class CompressActivity extends AppCompatActivity {
    /**
     * Each onCreate replaces these statics, so they refer to the most recently created screen.
     */
    public static Activity class_instance;
    public static ProgressBar progress_bar;
    public static TextView percentage_txt, compressing_txt, compressed_size_txt;
    public static LinearLayout percentage_layout, cancel_layout, compressed_layout, share_download_layout;
    public static ImageView img_view;
    /**
     * Empty until the controller stores the compressed file's URL; the share and download buttons
     * pass whatever value it holds at click time.
     */
    public static String compressedFilePath = "";
    CompressController compressController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_compress);
            class_instance = this;
            AppController.setCurrentActivity(class_instance);
            compressController = CompressController.getInstance(class_instance);
            // Reset here so a new screen does not start with the previous upload's result.
            compressedFilePath = "";
            progress_bar = findViewById(R.id.progress_bar);
            percentage_txt = findViewById(R.id.percentage_txt);
            compressing_txt = findViewById(R.id.compressing_txt);
            compressed_size_txt = findViewById(R.id.compressed_size_txt);
            percentage_layout = findViewById(R.id.percentage_layout);
            cancel_layout = findViewById(R.id.cancel_layout);
            compressed_layout = findViewById(R.id.compressed_layout);
            share_download_layout = findViewById(R.id.share_download_layout);
            img_view = findViewById(R.id.img_view);

            String mediaType = getIntent().getStringExtra("mediaType");
            String filename = getIntent().getStringExtra("filename");
            String mediaPath = getIntent().getStringExtra("mediaPath");
            ((TextView) findViewById(R.id.file_name_txt)).setText(filename);
            ((TextView) findViewById(R.id.original_size_txt)).setText(getIntent().getStringExtra("originalFileSize"));
            Glide.with(class_instance).load(mediaPath).fitCenter().centerCrop().into(img_view);

            // Numeric, since CompressController takes its last 8 digits as the notification id.
            final String confirmationID = String.valueOf(System.currentTimeMillis());
            // Cancelling drops the request by its tag and closes the screen at once, without
            // waiting for the server.
            cancel_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The upload carries confirmationID as its tag.
                        AndroidNetworking.cancel(confirmationID);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // 1 share, 2 WhatsApp share, 0 download, as in CompressListAdapter.
            findViewById(R.id.share_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    compressController.isShare = 1;
                    compressController.shareVideo(compressedFilePath);
                }
            });
            findViewById(R.id.whatsup_share_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    compressController.isShare = 2;
                    compressController.whatsupShareVideo(compressedFilePath);
                }
            });
            findViewById(R.id.download_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    compressController.isShare = 0;
                    compressController.downloadVideo(compressedFilePath);
                }
            });
            // Started last, after every view and listener above is in place, since the controller
            // updates them as soon as the upload reports.
            compressController.uploadMedia(mediaPath, mediaType, confirmationID, filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Re-registers so controller updates aimed at the current activity land on this screen
            // again after returning to it.
            AppController.setCurrentActivity(class_instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
