/*
 * Main screen that lets a user pick one media file, hands its details to CompressActivity, and
 * lists past compressed items. Picking passes through up to three gates: a login alert for users
 * with no saved ID, a storage permission check, and an interstitial ad. The file picker is opened
 * only from the ad's onAdClosed, and the picker's result comes back in onActivityResult. Static
 * fields hold the latest instance, its list view, the ad and a main-thread handler, so the static
 * updateMediaHistory can refresh the list from anywhere once onCreate has set them. onResume asks
 * CompressController to fetch history each time the screen returns.
 */
package com.melnofen.compressor.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnofen.compressor.R;
import com.melnofen.compressor.adapters.CompressListAdapter;
import com.melnofen.compressor.commons.AppController;
import com.melnofen.compressor.commons.AppPreference;
import com.balysv.materialripple.MaterialRippleLayout;
import com.melnofen.compressor.controllers.CompressController;
import com.melnofen.compressor.gettersetter.CompressedMediaGetterSetter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.PickerManager;

import java.io.File;
import java.util.ArrayList;

import permissions.dispatcher.PermissionUtils;

public class MainActivity extends AppCompatActivity
{
    /**
     * Static view references are reassigned in every onCreate, so they always point at the most
     * recently created instance's layout.
     */
    public static LinearLayout select_btn_layout;
    public static Activity class_instance;
    private static final int SELECT_VIDEO = 1, SELECT_IMAGE = 2;
    public static Handler handler;
    static RecyclerView recyler_view;
    /**
     * Details of the last picked file: onCreate resets them and onActivityResult fills them before
     * they are sent to CompressActivity.
     */
    static String filename = "";
    static String mediaType = "image";
    static String mediaPath = "";
    static String originalFileSize = "";
    /**
     * Request code shared by onCreate and both pick methods for the same storage permission
     * request.
     */
    private static final int REQUEST_ONPICKPHOTO = 2;
    /**
     * Read and write storage are checked and requested together as one set.
     */
    private static String[] PERMISSION_ONPICKPHOTO = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Set in onCreate and used in onResume to refresh the history list.
     */
    CompressController compressedHistoryController;
    /**
     * Static so the anonymous listener, both pick methods and onResume all work on the same
     * interstitial instance.
     */
    public static InterstitialAd mInterstitialAd;
    public static LinearLayout ads_layout;
    View drawerView;


    /**
     * With permissions granted, this shows the ad or goes straight to the picker. Without them it
     * only requests permissions, so the picker does not open in this call and the user must tap
     * again after granting.
     */
    void onPickPhotoWithCheck()
    {
        try
        {
            if (PermissionUtils.hasSelfPermissions(class_instance, PERMISSION_ONPICKPHOTO))
            {
                // The picker is opened only from onAdClosed. An interstitial that has not loaded
                // cannot be shown, so its onAdClosed is called straight away.
                if (mInterstitialAd.isLoaded())
                {
                    mInterstitialAd.show();
                }
                else
                {
                    mInterstitialAd.getAdListener().onAdClosed();
                }
            }
            else
            {
                ActivityCompat.requestPermissions(class_instance, PERMISSION_ONPICKPHOTO,REQUEST_ONPICKPHOTO);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as onPickPhotoWithCheck. Both end in the same onAdClosed listener, so
     * they open an identically configured picker.
     */
    void onPickVideoWithCheck()
    {
        try
        {
            if (PermissionUtils.hasSelfPermissions(class_instance, PERMISSION_ONPICKPHOTO))
            {
                if (mInterstitialAd.isLoaded())
                {
                    mInterstitialAd.show();
                }
                else
                {
                    mInterstitialAd.getAdListener().onAdClosed();
                }
            }
            else
            {
                ActivityCompat.requestPermissions(class_instance, PERMISSION_ONPICKPHOTO,REQUEST_ONPICKPHOTO);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            class_instance = this;

            // A new interstitial is made on each creation. Its listener has to be set before any
            // pick method runs, because both of them call getAdListener().onAdClosed().
            mInterstitialAd = new InterstitialAd(class_instance);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mInterstitialAd.setAdListener(new AdListener()
            {
                // The file picker is opened once the interstitial has been closed
                @Override
                public void onAdClosed()
                {
                    try
                    {
                        // A shown interstitial is no longer loaded, so a new request here prepares
                        // an ad for the next pick.
                        if (!mInterstitialAd.isLoaded())
                        {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mInterstitialAd.loadAd(adRequest);
                        }
                        ArrayList<String> photoPaths = new ArrayList<>();
                        // Clearing the picker's shared selection and passing an empty list makes
                        // the picker start with nothing chosen. setMaxCount(1) limits the choice
                        // to one file, which is why onActivityResult reads only index 0.
                        PickerManager.mediaFiles = new ArrayList<>();
                        // The picker is started for a result from class_instance, so the chosen
                        // path returns to this activity's onActivityResult.
                        FilePickerBuilder.getInstance().setActivityTheme(R.style.FilePickerTheme)
                                .showFolderView(false)
                                .addVideoPicker()
                                .setSelectedFiles(photoPaths)
                                .setMaxCount(1)
                                .pickPhoto(class_instance);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Load failures are ignored. The pick methods cope with an unloaded ad by calling
                // onAdClosed directly.
                @Override
                public void onAdFailedToLoad(int errorCode)
                {

                }

                @Override
                public void onAdLoaded()
                {

                }

            });
            // Skips a new request while one is already in flight or an ad is ready, so requests
            // are not duplicated.
            if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded())
            {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
            // Resets the shared static file state so values from an earlier instance do not carry
            // over.
            mediaType = "image";
            mediaPath = "";
            originalFileSize = "";
            filename = "";
            select_btn_layout = findViewById(R.id.select_btn_layout);
            ads_layout = findViewById(R.id.ads_layout);
            compressedHistoryController = CompressController.getInstance(class_instance);
            recyler_view = findViewById(R.id.recyler_view);
            FloatingActionButton fab = findViewById(R.id.add_btn);
            select_btn_layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // An empty saved user ID means no one is logged in; such users see the
                        // login alert, and "image" sends a skip to the photo pick path.
                        if(AppPreference.LoadUserPreferences(AppPreference.userID).equalsIgnoreCase(""))
                        {
                            loginAlertPopup("image");
                        }
                        else
                        {
                            onPickPhotoWithCheck();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            LinearLayoutManager vertical_layout_manager = new LinearLayoutManager(class_instance);
            vertical_layout_manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyler_view.setLayoutManager(vertical_layout_manager);
            // Permissions are requested on every creation, whether or not they are already
            // granted.
            ActivityCompat.requestPermissions(class_instance, PERMISSION_ONPICKPHOTO,REQUEST_ONPICKPHOTO);
            AdView adView = findViewById(R.id.adView);
            // Posting to the main looper defers the banner request until after onCreate has
            // returned.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            AppController.setCurrentActivity(class_instance);
            final LinearLayout history_layout = findViewById(R.id.history_layout);

            final DrawerLayout drawer_layout = findViewById(R.id.drawer_layout);
            drawerView = findViewById(R.id.drawer);
            MaterialRippleLayout side_menu_layout = findViewById(R.id.side_menu_layout);
            side_menu_layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        drawer_layout.openDrawer(drawerView);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // The drawer starts closed, and the history entry inside it starts hidden.
            drawer_layout.closeDrawer(drawerView);
            history_layout.setVisibility(View.GONE);
            history_layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Users who are not logged in get the login alert with "video", so
                        // skipping runs onPickVideoWithCheck rather than opening history.
                        if(AppPreference.LoadUserPreferences(AppPreference.userID).equalsIgnoreCase(""))
                        {
                            loginAlertPopup("video");
                        }
                        else
                        {
                            // Logged-in users open the history list, and the drawer is closed
                            // behind it.
                            Intent intent = new Intent(class_instance,CompressedHistoryListActivity.class);
                            startActivity(intent);
                            drawer_layout.closeDrawer(drawerView);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            final  LinearLayout logout_layout = findViewById(R.id.logout_layout);
            logout_layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Overwrites the saved user preferences with an empty value and "Guest".
                        // It then opens login and finishes this screen and any live history
                        // screen, so back navigation cannot return to them.
                        AppPreference.SaveUserPreferences("","Guest");
                        Intent intent = new Intent(class_instance,LoginActivity.class);
                        startActivity(intent);
                        class_instance.finish();
                        if(CompressedHistoryListActivity.class_instance != null)
                        {
                            CompressedHistoryListActivity.class_instance.finish();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // Logout is shown only when a user ID is saved.
            if(AppPreference.LoadUserPreferences(AppPreference.userID).equalsIgnoreCase(""))
            {
                logout_layout.setVisibility(View.GONE);
            }
            else
            {
                logout_layout.setVisibility(View.VISIBLE);
            }

            TextView user_name_txt = findViewById(R.id.user_name_txt);
            user_name_txt.setText("Hello "+AppPreference.LoadUserPreferences(AppPreference.name));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Builds and shows the login alert on the main thread, using the shared handler, which is
     * created on first use. type only decides which pick path the skip button takes.
     */
    public void loginAlertPopup(final String type)
    {
        try
        {
            if (handler == null)
            {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        View v = LayoutInflater.from(class_instance).inflate(R.layout.login_alert_layout, null);
                        TextView skip_txt = v.findViewById(R.id.skip_txt);
                        TextView login_txt = v.findViewById(R.id.login_txt);
                        ImageView cross_img = v.findViewById(R.id.cross_img);
                        final AlertDialog builder = new AlertDialog.Builder(class_instance).create();
                        builder.setView(v);
                        // The title feature must be requested before show, which is why it comes
                        // before builder.show().
                        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        builder.setCancelable(true);
                        builder.setCanceledOnTouchOutside(true);
                        // A transparent window background lets the inflated layout's own
                        // background shape show.
                        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
                        builder.getWindow().setBackgroundDrawable(back);
                        WindowManager.LayoutParams wmlp = builder.getWindow().getAttributes();
                        // The animation style is placed in the window attributes before show so
                        // that it applies to the dialog's appearance.
                        wmlp.windowAnimations = R.style.dialog_animation;
                        builder.show();
                        builder.setCanceledOnTouchOutside(true);
                        login_txt.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    // Login starts LoginActivity and closes the dialog. This
                                    // activity stays in the back stack.
                                    Intent intent = new Intent(class_instance, LoginActivity.class);
                                    class_instance.startActivity(intent);
                                    builder.dismiss();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                        skip_txt.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    // Any value other than "image", case-insensitive, takes the
                                    // video path.
                                    if(type.equalsIgnoreCase("image"))
                                    {
                                        onPickPhotoWithCheck();
                                    }
                                    else
                                    {
                                        onPickVideoWithCheck();
                                    }
                                    builder.dismiss();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                        cross_img.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                builder.dismiss();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            AppController.setCurrentActivity(class_instance);
            // Reloads the interstitial after returning to this screen, if none is ready, so the
            // next pick can show it.
            if (!mInterstitialAd.isLoaded())
            {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
            // Starts a history fetch on every resume, including the first one after onCreate.
            compressedHistoryController.uploadedMediaHistory();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled pick or a result without data does nothing.
            if (resultCode == RESULT_OK && data != null)
            {
                ArrayList<String> photoPaths = new ArrayList<>();
                // If the extra is missing, addAll throws, and so does get(0) on an empty list. The
                // catch below then ends the method without starting CompressActivity.
                photoPaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                mediaPath = photoPaths.get(0);
                // Passes the text from the last dot onward, for example "/dcim/a.JPG" becomes
                // ".JPG", which is classified as "image". A path with no dot makes substring(-1)
                // throw, which the catch handles.
                mediaType = getMimeType(photoPaths.get(0).substring(photoPaths.get(0).lastIndexOf(".")));
                filename = mediaPath.substring(mediaPath.lastIndexOf("/") + 1);
                File originalFile = new File(mediaPath);
                // Integer division truncates both sizes. For example, 5,500,000 bytes gives 5371
                // KB and 5 MB, so the result is "5MB". 800,000 bytes gives 781 KB and 0 MB, so the
                // result is "781KB".
                long fileSizeInKB = originalFile.length() / 1024;
                long fileSizeInMB = fileSizeInKB / 1024;
                if (fileSizeInMB == 0)
                {
                    originalFileSize =  fileSizeInKB + "KB";
                }
                else
                {
                    originalFileSize =  fileSizeInMB + "MB";
                }
                // CompressActivity receives the four values under these exact extra keys.
                Intent intent = new Intent(class_instance, CompressActivity.class);
                intent.putExtra("mediaType", mediaType);
                intent.putExtra("filename", filename);
                intent.putExtra("mediaPath", mediaPath);
                intent.putExtra("originalFileSize", originalFileSize);
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Classifies a file extension as "image" or "video"
    static public String getMimeType(String end)
    {
        // Every dot is removed, and the lowercased text is checked by substring containment. So
        // "PNG" and "jpeg2" count as image, while "mp4" and any unlisted extension fall through to
        // "video".
        end = end.replace(".", "");

        String type = "image";
        if (end.toLowerCase().contains("jpeg") ||
                end.toLowerCase().contains("jfif") ||
                end.toLowerCase().contains("exif") ||
                end.toLowerCase().contains("tiff") ||
                end.toLowerCase().contains("gif") ||
                end.toLowerCase().contains("bmp") ||
                end.toLowerCase().contains("png") ||
                end.toLowerCase().contains("ppm") ||
                end.toLowerCase().contains("pgm") ||
                end.toLowerCase().contains("pbm") ||
                end.toLowerCase().contains("pnm") ||
                end.toLowerCase().contains("webp") ||
                end.toLowerCase().contains("hdr") ||
                end.toLowerCase().contains("heif") ||
                end.toLowerCase().contains("bat") ||
                end.toLowerCase().contains("bpg") ||
                end.toLowerCase().contains("cgm") ||
                end.toLowerCase().contains("svg") ||
                end.toLowerCase().contains("indd") ||
                end.toLowerCase().contains("raw") ||
                end.toLowerCase().contains("eps") ||
                end.toLowerCase().contains("jpg"))
        {
            type = "image";
        }
        else
        {
            type = "video";
        }
        return type;
    }

    /**
     * Queries the content URI for the file-path column with an activity-managed cursor, which the
     * activity closes itself. Returns the first row's path, or null when the query gives no
     * cursor.
     */
    public String getPath(Uri uri)
    {
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return null;
    }



    /**
     * Same as getPath but reads the image table's path column.
     */
    public String getImagePath(Uri uri)
    {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return null;
    }

    /**
     * Static so it can be called without an instance. It depends on onCreate having set
     * class_instance and recyler_view, and it posts its UI work to the main looper.
     */
    public static void updateMediaHistory(final ArrayList<CompressedMediaGetterSetter> compressedMediaGetterSetterArrayList)
    {
        try
        {
            if (handler == null)
            {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A non-empty list is shown and an empty one hides the view.
                        if (compressedMediaGetterSetterArrayList.size() != 0)
                        {
                            // Each pass sets a new adapter over the whole list, so the adapter
                            // from the last pass is the one that stays attached.
                            for (int i = 0;i <compressedMediaGetterSetterArrayList.size() ;i++)
                            {
                                CompressListAdapter compressedMediaListAdapter = new CompressListAdapter(class_instance, compressedMediaGetterSetterArrayList);
                                recyler_view.setAdapter(compressedMediaListAdapter);
                            }
                            recyler_view.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            recyler_view.setVisibility(View.GONE);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
