/*
 * Robolectric tests of picking media from the home screen and of MainActivity.getMimeType. Storage
 * permissions are granted before each test and files are created at a chosen size. The picker's
 * result is fed back to MainActivity with receiveResult. Each pick test then checks the extras of
 * the CompressActivity intent that follows, including the media type and the size text derived
 * from the file's length.
 */
package com.melnofen.compressor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;
import com.melnofen.compressor.views.CompressActivity;
import com.melnofen.compressor.views.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import droidninja.filepicker.FilePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PickTest extends ServerCase {
    MainActivity home;

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * setLength makes a file of exactly the given size without writing data; the returned path is
     * what the picker reports.
     */
    static String file(File folder, String name, long size) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.setLength(size);
        }
        return file.getPath();
    }

    /** Taps the select button and returns the picker request that MainActivity started. */
    ShadowActivity.IntentForResult select() throws Exception {
        // Clearing before and after leaves only activities started by the result, so
        // compressScreen reads the right intent.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.select_btn_layout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).clearNextStartedActivities();
        return pick;
    }

    Intent compressScreen() {
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CompressActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void skipInTheLoginPromptPicksAVideoForTheCompressScreen() throws Exception {
        // 1572864 bytes is 1.5 times 1048576, which the expected "1MB" below shows is truncated to
        // whole megabytes.
        String clip = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "clip.mp4", 1572864);
        home = launch(MainActivity.class, new Intent());
        home.findViewById(R.id.select_btn_layout).performClick();
        // With no stored user, the select button first shows a login prompt; skipping it opens the
        // picker.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.skip_txt).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        FilePickerActivity picker = launch(FilePickerActivity.class, pick.intent);
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking the first row is expected to pick the DCIM clip and set the picker's result.
        list.performItemClick(null, 0, 0);
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent started = compressScreen();
        assertEquals("video", started.getStringExtra("mediaType"));
        assertEquals("clip.mp4", started.getStringExtra("filename"));
        assertEquals(clip, started.getStringExtra("mediaPath"));
        assertEquals("1MB", started.getStringExtra("originalFileSize"));
    }

    @Test
    public void aStoredUserPicksAPhotoStraightAwayAndACancelledPickOpensNothingWithOrWithoutALoadedAd() throws Exception {
        user("7", "Asha");
        home = launch(MainActivity.class, new Intent());
        ShadowActivity.IntentForResult pick = select();
        // 900000 bytes divided by 1024 is 878.9, expected below as "878KB".
        String photo = file(RuntimeEnvironment.getApplication().getCacheDir(), "cat.jpg", 900000);
        // The photo comes back under the SELECTED_PHOTOS extra, which MainActivity treats as an
        // image.
        Intent result = new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Arrays.asList(photo)));
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, result);
        Intent started = compressScreen();
        assertEquals("image", started.getStringExtra("mediaType"));
        assertEquals("878KB", started.getStringExtra("originalFileSize"));

        // Swaps in a new, unloaded ad that keeps the original listener, so the cancelled pick runs
        // without a loaded ad.
        InterstitialAd notLoaded = new InterstitialAd(home);
        notLoaded.setAdListener(MainActivity.mInterstitialAd.getAdListener());
        MainActivity.mInterstitialAd = notLoaded;
        pick = select();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick with no data starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aListedTokenAnywhereInTheExtensionIsAnImage() {
        // Matching ignores case and finds a listed token anywhere in the string; anything else,
        // even an empty extension, counts as video.
        assertEquals("image", MainActivity.getMimeType(".JPG"));
        assertEquals("image", MainActivity.getMimeType(".xpngx"));
        assertEquals("image", MainActivity.getMimeType(".tar.gif"));
        assertEquals("video", MainActivity.getMimeType(".mp4"));
        assertEquals("video", MainActivity.getMimeType(""));
    }
}
