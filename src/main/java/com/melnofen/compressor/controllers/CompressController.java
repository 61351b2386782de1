/*
 * Runs a media compressor client: it uploads a local file to a web service that replies with the
 * compressed result, shows upload progress in a notification and in CompressActivity's static
 * views, fetches the user's upload history, and downloads results either to keep or to share. One
 * lazily created instance holds the state that every operation shares: the isShare mode, one
 * ProgressDialog and the NotificationManager. A download or share call starts an AsyncTask that
 * registers a completion receiver and enqueues a DownloadManager request. When the broadcast
 * arrives, the receiver that matches isShare either shows a toast or looks up the finished file,
 * has it media-scanned and opens a share chooser. isShare is read when the broadcast arrives, so
 * its value at that moment decides which receiver acts.
 */
package com.melnofen.compressor.controllers;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.melnofen.compressor.R;
import com.melnofen.compressor.commons.AppController;
import com.melnofen.compressor.commons.AppPreference;
import com.melnofen.compressor.gettersetter.CompressedMediaGetterSetter;
import com.melnofen.compressor.views.CompressActivity;
import com.melnofen.compressor.views.CompressedHistoryListActivity;
import com.melnofen.compressor.views.MainActivity;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance returns one shared instance, and every task and receiver below writes to its fields,
 * so operations running at the same time see the same dialog, notification manager and isShare
 * value.
 */
public class CompressController {
    /**
     * Created on the first getInstance call and never cleared in this class.
     */
    static CompressController compressController;
    /**
     * Holds only the most recently shown share dialog. Each share task's onPreExecute replaces it,
     * and the receivers and openDownloadedAttachment dismiss whichever dialog it points to at that
     * moment.
     */
    ProgressDialog progressDialog;
    /**
     * Set in each upload task's onPreExecute, then used by the main-thread callbacks of every
     * upload to post, update and cancel notifications.
     */
    private NotificationManager mNotifyManager;
    /**
     * Selects which completion receiver acts: 0 shows a toast, 1 opens the share chooser, and 2
     * opens the chooser limited to one app package. It is public and never assigned in this class,
     * so its value comes from callers.
     */
    public int isShare = 0;
    private CompressController(Context context) {

    }
    /**
     * Creates the instance without synchronization. Later calls return the first instance whatever
     * context they pass, and the context is not stored.
     */
    public static CompressController getInstance(Context context) {
        if (compressController == null) {
            compressController = new CompressController(context);
        }
        return compressController;
    }
    /**
     * Runs each download on the thread pool executor, so several downloads can run in parallel.
     * Completion is reported only by a toast, and only while isShare is 0.
     */
    public void downloadVideo(String videoUrl) {
        try {
            downloadVideoTask downloadVideoTask = new downloadVideoTask(videoUrl);
            downloadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts a download whose completion leads to the share chooser while isShare is 1. A
     * non-cancelable progress dialog stays up until the finished file is handed on or the enqueue
     * fails.
     */
    public void shareVideo(String videoUrl) {
        try {
            shareVideoTask shareVideoTask = new shareVideoTask(videoUrl);
            shareVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Follows the same flow as shareVideo, but its receiver acts only while isShare is 2, and
     * shareVideoIntent then restricts the chooser to a single app package.
     */
    public void whatsupShareVideo(String videoUrl) {
        try {
            whatsupshareVideoTask whatsupshareVideoTask = new whatsupshareVideoTask(videoUrl);
            whatsupshareVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Registers the toast receiver and enqueues the download. Its pre and post hooks add nothing,
     * so the user hears about completion only through attachmentDownloadCompleteReceive.
     */
    private class downloadVideoTask extends AsyncTask<Void, Integer, String> {
        String downloadPath="";
        public downloadVideoTask(String videoUrl) {
            downloadPath = videoUrl;
        }
        @Override
        protected String doInBackground(Void... voids) {

            try {
                // For a URL whose path ends in clip.mp4, getLastPathSegment gives clip.mp4, which
                // becomes the file name under the public Downloads directory below.
                Uri downloadUri = Uri.parse(downloadPath);
                // The receiver is registered on the application context, which outlives every
                // screen, before the download is enqueued, so the completion broadcast cannot
                // arrive before anyone is listening.
                AppController.getContext().registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                // Saving to the public Downloads directory leaves the file there after the app
                // closes and lists it in the system Downloads view.
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                // Both Wi-Fi and mobile data are allowed. The system notification stays after
                // completion, so the user can open the file from it.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setTitle("Media Downloading");
                request.setVisibleInDownloadsUi(true);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadUri.getLastPathSegment());

                // get download service and enqueue file
                DownloadManager manager = (DownloadManager) AppController.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue returns a download ID that is not kept. The receivers learn the ID only
                // from the completion broadcast's extra.
                manager.enqueue(request);

            } catch (Exception e) {
                e.printStackTrace();
            }




            // Null is returned in every case, including after a caught exception, so onPostExecute
            // cannot tell success from failure.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);



        }
    }
    /**
     * Handles DOWNLOAD_COMPLETE broadcasts while isShare is 1. It looks up the download whose ID
     * the broadcast carries and, if that download succeeded, shares it.
     */
    BroadcastReceiver attachmentShareCompleteReceive =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if(isShare==1) {
                            String action = intent.getAction();
                            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
                                    .equals(action)) {
                                // get the ID of the downloaded file
                                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                                try {
                                    openDownloadedAttachment(AppController.getContext(), downloadId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
    /**
     * Twin of the share receiver, acting only while isShare is 2. The outcomes differ only later,
     * in shareVideoIntent, which reads isShare again to decide whether to restrict the target app.
     */
    BroadcastReceiver attachmentWhatsupShareCompleteReceive =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if(isShare==2) {
                            String action = intent.getAction();
                            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
                                    .equals(action)) {
                                // get the ID of the downloaded file
                                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                                try {
                                    openDownloadedAttachment(AppController.getContext(), downloadId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
    /**
     * Registered by downloadVideoTask. While isShare is 0 it only shows a Download Complete toast,
     * and the file stays where DownloadManager saved it.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if(isShare==0) {
                            String action = intent.getAction();
                            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
                                    .equals(action)) {
                                // get the ID of the downloaded file
                                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                                try {
                                    // A receiver registered without a handler gets its broadcasts
                                    // on the main thread, so the toast can be shown directly from
                                    // here.
                                    Toast.makeText(AppController.getCurrentActivity(), "Download Complete", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Shows a spinner, enqueues the download and lets attachmentShareCompleteReceive take over.
     * The dialog is closed either here when enqueueing fails, or by openDownloadedAttachment once
     * the broadcast arrives.
     */
    private class shareVideoTask extends AsyncTask<Void, Integer, String> {
        String downloadPath="";
        public shareVideoTask(String videoUrl) {
            downloadPath = videoUrl;
        }
        @Override
        protected String doInBackground(Void... voids) {

            try {
                Uri downloadUri = Uri.parse(downloadPath);
                AppController.getContext().registerReceiver(attachmentShareCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setVisibleInDownloadsUi(true);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadUri.getLastPathSegment());

                // get download service and enqueue file
                DownloadManager manager = (DownloadManager) AppController.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

            } catch (Exception e) {
                e.printStackTrace();
                // The non-null exception text is the signal that onPostExecute uses to close the
                // dialog; a successful enqueue returns null and keeps the dialog up.
                return e.toString();
            }




            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A dialog needs an activity window, so it is built on the current activity. It is
                // stored in the shared field so the receiver path can dismiss it later.
                progressDialog = new ProgressDialog( AppController.getCurrentActivity() );
                // Because the dialog cannot be cancelled, the user cannot back out of it. It stays
                // until onPostExecute or openDownloadedAttachment dismisses it.
                progressDialog.setCancelable(false);// set cancelable to false
                progressDialog.setMessage("Loading"); // set message
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // set progress style
                progressDialog.setProgress(0);// set initial progress to 0
                progressDialog.show();// show progressdialog
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // A request that could not be enqueued never completes, so its dialog closes here.
                if (s != null && progressDialog != null) {
                    progressDialog.dismiss();
                }
                Uri downloadUri = Uri.parse(downloadPath);
                // Logs the path where the file is expected in the public Downloads directory,
                // built from the same last path segment as the request destination.
                Log.d("path",Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+downloadUri.getLastPathSegment());
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(s);
        }
    }

    /**
     * Identical to shareVideoTask except for the receiver it registers. Keeping the receivers
     * separate lets isShare pick which one reacts to a completion broadcast that all of them get.
     */
    private class whatsupshareVideoTask extends AsyncTask<Void, Integer, String> {
        String downloadPath="";
        public whatsupshareVideoTask(String videoUrl) {
            downloadPath = videoUrl;
        }
        @Override
        protected String doInBackground(Void... voids) {

            try {
                Uri downloadUri = Uri.parse(downloadPath);
                // All three receivers can be registered at once. Each checks isShare, so only the
                // one matching the current mode acts on a completion.
                AppController.getContext().registerReceiver(attachmentWhatsupShareCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setVisibleInDownloadsUi(true);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadUri.getLastPathSegment());

                // get download service and enqueue file
                DownloadManager manager = (DownloadManager) AppController.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

            } catch (Exception e) {
                e.printStackTrace();
                // Any non-null text marks an enqueue failure for onPostExecute.
                return e.toString();
            }




            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog = new ProgressDialog( AppController.getCurrentActivity() );
                progressDialog.setCancelable(false);// set cancelable to false
                progressDialog.setMessage("Loading"); // set message
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // set progress style
                progressDialog.setProgress(0);// set initial progress to 0
                progressDialog.show();// show progressdialog
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // A request that could not be enqueued never completes, so its dialog closes here.
                if (s != null && progressDialog != null) {
                    progressDialog.dismiss();
                }
                Uri downloadUri = Uri.parse(downloadPath);
                Log.d("path",Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+downloadUri.getLastPathSegment());
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(s);
        }
    }
    /**
     * Only a successful download with a non-null local URI is handed on for sharing. Any other
     * status only closes the progress dialog.
     */
    private void openDownloadedAttachment(final Context context, long downloadId) {
        try {
            final DownloadManager downloadManager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // The query filters on a single ID, so it yields at most one row and only the first
            // row is read.
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {

                    openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            // If no row matched, nothing is dismissed and any progress dialog stays open.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to share the downloaded attachment.
     *
     * @param context       Context.
     * @param attachmentUri The attachment Uri.
     * @param attachmentMimeType The attachment mime-type.
     */
    private void openDownloadedAttachment(final Context context, final Uri attachmentUri, final String attachmentMimeType) {
        try {
            if (attachmentUri != null) {
                try {
                    // The dialog is closed before the scheme check, so a download whose URI is not
                    // a file URI ends with no dialog and no chooser.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        // Both dismiss and cancel are called. cancel would also fire a cancel
                        // listener, but none is set in this class.
                        progressDialog.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only file URIs carry a filesystem path that the media scanner can take; any
                // other scheme stops here.
                if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                    shareVideoIntent(attachmentUri.getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks the media scanner to index the file, then shares the media-store URI that the scanner
     * reports instead of the raw path. Passing null MIME types lets the scanner infer the type
     * from the file.
     */
    public void shareVideoIntent(String filePath){
        try {
            MediaScannerConnection.scanFile(AppController.getContext(),
                    new String[] {filePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            try {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("video/*");

                                share.putExtra(Intent.EXTRA_SUBJECT, "Share Video");
                                share.putExtra(Intent.EXTRA_TITLE, "Share Video");
                                // isShare is read again here, inside the scanner callback, so its
                                // value when the scan finishes decides whether the chooser is
                                // limited to that one package.
                                if(isShare==2){
                                    share.setPackage("com.whatsapp");
                                }
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // createChooser shows the picker even when a default app exists.
                                // When a package is set, the picker lists only that app.
                                AppController.getCurrentActivity().startActivity(Intent.createChooser(share, "Share"));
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
     * Starts one upload task per call on the thread pool. confirmationID both tags the request
     * and, through its last eight characters, names the notification, so two uploads with the same
     * ID share one notification.
     */
    public void uploadMedia(String mediaPath,String mediaType,String confirmationID,String title){
        try{
            uploadPostVideoMediaTask uploadPostVideoMediaTask = new uploadPostVideoMediaTask(mediaPath,mediaType,confirmationID,title);
            uploadPostVideoMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Runs the upload in three phases. onPreExecute posts the starting notification,
     * doInBackground hands a multipart request to AndroidNetworking and returns at once, and the
     * library's progress, response and error callbacks then drive the notification and
     * CompressActivity.
     */
    private class uploadPostVideoMediaTask extends AsyncTask<Void, Integer, String> {
        String mediaType="";
        String title="";
        String confirmationID="";
        String filePath;
        // Each upload keeps its own notification, so a second upload does not take it over.
        private NotificationCompat.Builder build;
        long elapsedTime=0;
        long startTime;

        public uploadPostVideoMediaTask(String mediaPath,String mediaType,String confirmationID,String title){
            this.filePath=mediaPath;
            this.mediaType =mediaType;
            this.confirmationID =confirmationID;
            this.title =title;
            Log.d("test","location is "+mediaPath);
            Log.d("test","resolutionConfirmationID "+confirmationID);
            Log.d("test","title"+title);
            Log.d("test","mediaType"+mediaType);
        }
        /**
         * Only builds and queues the request; the transfer itself runs on AndroidNetworking's
         * threads after this method has returned.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                File file = new File(filePath);
                // The endpoint is the service_url string resource plus the uploadMedia method. The
                // user ID comes from saved preferences, the title is sent as fileName, and setTag
                // lets the request be cancelled by its confirmationID.
                AndroidNetworking.upload(AppController.getContext().getResources().getString(R.string.service_url)+"videoCompressor.php?method=uploadMedia")
                        .addMultipartFile("mediaFile", file)
                        .addMultipartParameter("userId",AppPreference.LoadUserPreferences(AppPreference.userID))
                        .addMultipartParameter("confirmationID",confirmationID)
                        .addMultipartParameter("mediaType",mediaType)
                        .addMultipartParameter("fileName",title)
                        .setTag(confirmationID)
                        .setPriority(Priority.HIGH)
                        .build()
                        .setUploadProgressListener(new UploadProgressListener() {
                            @Override
                            public void onProgress(long bytesUploaded, final long totalBytes) {
                                // Multiplying before dividing keeps the integer result exact: 30
                                // MB sent of 120 MB gives 100 × 30 / 120 = 25, whereas 30 / 120
                                // first would give 0. The cast to int comes after the division, so
                                // the value stays between 0 and 100.
                                final int percentage = (int) (100 * bytesUploaded / totalBytes);
                                // Posting to the main looper ensures the views and the
                                // notification are touched on the main thread, whichever thread
                                // calls onProgress.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        try {
                                            // Above 95 percent the transfer is nearly done and the
                                            // wait is for the server's reply. Both the
                                            // notification and the screen switch to an
                                            // indeterminate bar, and the cancel control is hidden.
                                            if(percentage>95){
                                                try {
                                                    build.setContentText("Video is finalizing...");
                                                    build.setProgress(100, percentage, true);
                                                    // The notification ID is the last eight characters
                                                    // of confirmationID parsed as an int: 1700000123456
                                                    // gives 00123456, so ID 123456. A shorter
                                                    // confirmationID is used whole. Eight digits stay
                                                    // below Integer.MAX_VALUE, but a non-numeric tail
                                                    // throws and the catch skips this update.
                                                    mNotifyManager.notify(Integer.parseInt(confirmationID.substring(Math.max(0, confirmationID.length() - 8))), build.build());

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // The screen is updated only when the current
                                                    // activity is the instance that CompressActivity
                                                    // published in its static field; otherwise only the
                                                    // notification changes.
                                                    if(AppController.getCurrentActivity()== CompressActivity.class_instance){
                                                        CompressActivity.progress_bar.setIndeterminate(true);
                                                        CompressActivity.cancel_layout.setVisibility(View.GONE);
                                                        CompressActivity.compressing_txt.setVisibility(View.VISIBLE);
                                                        CompressActivity.percentage_txt.setText("");
                                                    }
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }else {
                                                // At or below the threshold the bar is determinate
                                                // and set to the current percentage.
                                                build.setProgress(100, percentage, false);
                                                mNotifyManager.notify(Integer.parseInt(confirmationID.substring(Math.max(0, confirmationID.length() - 8))), build.build());
                                                startTime = System.currentTimeMillis();
                                                elapsedTime=0;
                                                try {
                                                    if(AppController.getCurrentActivity()== CompressActivity.class_instance){
                                                        // Shows progress as, for example, 25/100.
                                                        CompressActivity.progress_bar.setProgress(percentage);
                                                        CompressActivity.percentage_txt.setText(""+percentage+"/100");
                                                    }
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        })
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try{
                                    Log.d("response",response.toString());
                                    // The reply must contain all three keys. A missing key throws
                                    // before anything is posted, which leaves the notification and
                                    // the screen at their last progress state.
                                    final String compressedSize = response.getString("newFileSize");
                                    final String compressFilePath = response.getString("compressFilePath");
                                    final String thumbFileUrl = response.getString("thumbFileUrl");
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            try {
                                                build.setContentText(mediaType + " compressed successfully");
                                                try {
                                                    build.setAutoCancel(true);
                                                    build.setProgress(100, 100, false);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // The finished notification is posted and then
                                                // cancelled under the same ID straight away, so on
                                                // success no upload notification remains.
                                                mNotifyManager.notify(Integer.parseInt(confirmationID.substring(Math.max(0, confirmationID.length() - 8))), build.build());
                                                mNotifyManager.cancel(Integer.parseInt(confirmationID.substring(Math.max(0, confirmationID.length() - 8))));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                if(AppController.getCurrentActivity()== CompressActivity.class_instance) {
                                                    CompressActivity.percentage_txt.setText("100/100");
                                                    CompressActivity.progress_bar.setProgress(100);
                                                    CompressActivity.share_download_layout.setVisibility(View.VISIBLE);
                                                    CompressActivity.cancel_layout.setVisibility(View.GONE);
                                                    CompressActivity.compressing_txt.setVisibility(View.GONE);
                                                    CompressActivity.compressed_layout.setVisibility(View.VISIBLE);
                                                    CompressActivity.percentage_layout.setVisibility(View.GONE);
                                                    CompressActivity.compressedFilePath=compressFilePath;
                                                    // An image uses its own compressed file as the
                                                    // preview; any other media type uses the thumbnail
                                                    // URL from the reply.
                                                    if (mediaType.equalsIgnoreCase("image")) {
                                                        Glide.with(CompressActivity.class_instance).load(compressFilePath).fitCenter().centerCrop().into(CompressActivity.img_view);
                                                    } else {
                                                        Glide.with(CompressActivity.class_instance).load(thumbFileUrl).fitCenter().centerCrop().into(CompressActivity.img_view);
                                                    }
                                                    // The size string from the server is shown as given,
                                                    // without formatting.
                                                    CompressActivity.compressed_size_txt.setText(compressedSize);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                            @Override
                            public void onError(ANError error) {
                                // The cancel button ends the upload here too; only a failure is shown.
                                if ("requestCancelledError".equals(error.getErrorDetail())) {
                                    return;
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        try {
                                            build.setContentText(mediaType + " compression failed");
                                            // A progress of 0 out of 0 removes the bar from the
                                            // notification, leaving only the failure text. Unlike
                                            // on success, this notification is kept rather than
                                            // cancelled.
                                            build.setProgress(0, 0, false);
                                            mNotifyManager.notify(Integer.parseInt(confirmationID.substring(Math.max(0, confirmationID.length() - 8))), build.build());
                                            if(AppController.getCurrentActivity()== CompressActivity.class_instance) {
                                                CompressActivity.percentage_layout.setVisibility(View.GONE);
                                                CompressActivity.compressing_txt.setText(mediaType + " compression failed");
                                                CompressActivity.compressing_txt.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
            }catch (Exception e){
                e.printStackTrace();
                return "exception caught";
            }
            // doInBackground returns as soon as the request is queued, so executed means queued,
            // not uploaded.
            return "executed";
        }

        /**
         * Runs on the main thread before doInBackground, so the manager and the builder exist
         * before any progress callback uses them.
         */
        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // Stored in the shared controller field, which the callbacks of this upload and of
                // any other running upload use.
                mNotifyManager = (NotificationManager) AppController.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only from Android O, so they are created before the
                // first builder that names one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerNormalNotificationChannel(mNotifyManager);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Uses the silent, non-vibrating CHANNEL_ID_NONE channel. Unlike the older
                    // branch, no initial bar is set, so the first bar appears with the first
                    // progress callback.
                    build = new NotificationCompat.Builder(AppController.getContext(),"CHANNEL_ID_NONE");
                    build.setContentTitle("Compressor")
                            .setContentText("Compressing")
                            .setSmallIcon(R.mipmap.ic_launcher);
                    build.setAutoCancel(true);

                    mNotifyManager.notify(Integer.parseInt(confirmationID.substring(Math.max(0, confirmationID.length() - 8))), build.build());
                }else{
                    // Before O the builder takes no channel ID, and the bar starts at 0 of 100
                    // straight away.
                    build = new NotificationCompat.Builder(AppController.getContext());
                    build.setContentTitle("Compressor")
                            .setContentText("Compressing")
                            .setSmallIcon(R.mipmap.ic_launcher);
                    build.setAutoCancel(true);
                    build.setProgress(100, 0, false);
                    mNotifyManager.notify(Integer.parseInt(confirmationID.substring(Math.max(0, confirmationID.length() - 8))), build.build());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Nothing is done here, because the outcome of the upload arrives through the listeners,
         * normally after this method has already run.
         */
        @Override
        protected void onPostExecute(String s) {


        }
    }

    /**
     * Creates four low-importance channels that share one display name and differ only in sound
     * and vibration. It needs API 26, which the caller checks. Creating a channel whose ID already
     * exists leaves its user-visible settings unchanged, so running this for every upload is
     * harmless.
     */
    public void registerNormalNotificationChannel(NotificationManager notificationManager) {
        try {
            // ALL keeps the default sound and vibrates, SOUND keeps the sound without vibration,
            // VIBRATE mutes the sound but vibrates, and NONE mutes both.
            NotificationChannel normalChannel = new NotificationChannel(
                    ("CHANNEL_ID_ALL"),
                    ("CHANNEL_NAME_ALL"),
                    NotificationManager.IMPORTANCE_LOW
            );
            normalChannel.enableVibration(true);
            notificationManager.createNotificationChannel(normalChannel);

            NotificationChannel soundChannel = new NotificationChannel(
                    ("CHANNEL_ID_SOUND"),
                    ("CHANNEL_NAME_ALL"),
                    NotificationManager.IMPORTANCE_LOW
            );
            soundChannel.enableVibration(false);
            notificationManager.createNotificationChannel(soundChannel);

            NotificationChannel vibrateChannel = new NotificationChannel(
                    ("CHANNEL_ID_VIBRATE"),
                    ("CHANNEL_NAME_ALL"),
                    NotificationManager.IMPORTANCE_LOW
            );
            vibrateChannel.setSound(null,null);
            vibrateChannel.enableVibration(true);
            notificationManager.createNotificationChannel(vibrateChannel);

            NotificationChannel noneChannel = new NotificationChannel(
                    ("CHANNEL_ID_NONE"),
                    ("CHANNEL_NAME_ALL"),
                    NotificationManager.IMPORTANCE_LOW
            );
            noneChannel.setSound(null,null);
            noneChannel.enableVibration(false);
            notificationManager.createNotificationChannel(noneChannel);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Fetches the user's upload history asynchronously with OkHttp. The parsed list is handed to
     * the screen that asked for it (the history screen or MainActivity) from OkHttp's callback
     * thread.
     */
    public void uploadedMediaHistory(){
        try{
            // The activity is captured before the request is sent, so the reply goes to the screen
            // that asked for it even if another screen is current by then.
            final Activity requester = AppController.getCurrentActivity();
            final ArrayList<CompressedMediaGetterSetter> compressedMediaGetterSetterArrayList = new ArrayList<>();
            OkHttpClient okHttpClient = new OkHttpClient();

            // A GET request that carries the saved user ID in its query string.
            String url = AppController.getContext().getResources().getString(R.string.service_url)+"videoCompressor.php?method=uploadedMediaHistory&userId="+AppPreference.LoadUserPreferences(AppPreference.userID);
            Log.d("url",url);
            Request request = new Request.Builder().url(url)
                    .build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // On a network failure no list is delivered, so the screen keeps whatever it
                    // already shows.
                    call.cancel();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {

                    try{
                        // string() reads and closes the response body, so the body can be read
                        // only once.
                        String responseString = response.body().string();
                        Log.d("response", responseString);
                        JSONObject jsonObject = new JSONObject(responseString);
                        // A reply without a data array throws here, and nothing is delivered.
                        JSONArray mediaList = jsonObject.getJSONArray("data");
                        // An empty array skips the loop, and an empty list is still delivered.
                        if(mediaList.length()!=0){
                            for (int index=0;index<mediaList.length();index++){
                                JSONObject mediaObject = mediaList.getJSONObject(index);
                                // Each item needs all six keys. One missing key aborts the loop,
                                // and nothing is delivered, not even the items already parsed. The
                                // sixth constructor argument is always an empty string.
                                compressedMediaGetterSetterArrayList.add(new CompressedMediaGetterSetter(
                                        mediaObject.getString("mediaId"),
                                        mediaObject.getString("mediaUrl"),
                                        mediaObject.getString("thumbUrl"),
                                        mediaObject.getString("mediaSize"),
                                        mediaObject.getString("fileName"),
                                        "",
                                        mediaObject.getString("mediaType")
                                ));
                            }
                        }
                        // Any requester other than the history screen, including null, falls
                        // through to MainActivity.
                        if (requester instanceof CompressedHistoryListActivity) {
                            CompressedHistoryListActivity.updateMediaHistory(compressedMediaGetterSetterArrayList);
                        } else {
                            MainActivity.updateMediaHistory(compressedMediaGetterSetterArrayList);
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
