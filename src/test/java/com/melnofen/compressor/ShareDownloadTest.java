/*
 * Tests that the home screen's download, share and WhatsApp share buttons each enqueue a
 * DownloadManager request for the first history row, then react to the completion broadcast. A
 * successful download gives a toast or a share chooser carrying the scanned content URI; a failed
 * one starts nothing. tap() launches the screen once per test, with history served by ServerCase.
 * complete() marks a request finished and broadcasts it. A shadow replaces
 * MediaScannerConnection.scanFile so the scan completes synchronously.
 */
package com.melnofen.compressor;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.melnofen.compressor.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Routes the app's static MediaScannerConnection.scanFile calls to ScannerThatAnswers for every
 * test here.
 */
@Config(shadows = ShareDownloadTest.ScannerThatAnswers.class)
public class ShareDownloadTest extends ServerCase {
    /**
     * The URI every scan reports, so a share's EXTRA_STREAM must equal exactly this value.
     */
    static final Uri SCANNED = Uri.parse("content://media/external/video/media/5");
    /**
     * Static because the shadowed method is static. It holds the first path of the latest scan and
     * is never reset between tests.
     */
    static String scannedPath;
    /**
     * JUnit makes a new instance per test, so this is null at each test's start and set by the
     * first tap.
     */
    MainActivity home;

    /** The host's media scanner records a scan but never calls back: this one answers at once. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerThatAnswers {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is recorded and answered; any further paths get no callback.
            scannedPath = paths[0];
            callback.onScanCompleted(paths[0], SCANNED);
        }
    }

    /** Each screen gets a context of its own, as on a device, so a receiver shows which one holds it. */
    @Before
    public void screenContexts() {
        // Set in @Before so it is in force when tap() later launches the screen.
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @After
    public void sharedContexts() {
        // Cleared so other test classes keep Robolectric's default shared context.
        System.clearProperty("robolectric.createActivityContexts");
    }

    static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Taps a button of the first history row (clip.mp4) and returns the download it enqueued. */
    long tap(int button) throws Exception {
        // First tap of a test: store the user, serve the history, launch, and wait for an adapter
        // as the sign the history arrived.
        if (home == null) {
            user("7", "Asha");
            answer("uploadedMediaHistory", TWO_ITEMS);
            home = launch(MainActivity.class, new Intent());
            waitFor(() -> ((RecyclerView) home.findViewById(R.id.recyler_view)).getAdapter() != null);
            // Drops activities started during launch, so getNextStartedActivity later sees only
            // the chooser.
            shadowOf(home).clearNextStartedActivities();
        }
        int before = shadowOf(downloads()).getRequestCount();
        row(home.findViewById(R.id.recyler_view), 0).findViewById(button).performClick();
        // Waits for exactly one new request; a second enqueue from the same click would make the
        // counts differ and time out.
        waitFor(() -> shadowOf(downloads()).getRequestCount() == before + 1);
        // Fails if any receiver was registered on the screen's own context rather than elsewhere.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotSame(home.getBaseContext(), receiver.getContext());
        }
        return newest().getId();
    }

    /** The download enqueued last. */
    static ShadowDownloadManager.ShadowRequest newest() {
        long newest = 0;
        try (Cursor all = downloads().query(new DownloadManager.Query())) {
            while (all.moveToNext()) {
                // Takes the largest id in the table as the newest download.
                newest = Math.max(newest, all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        return Shadow.extract(shadowOf(downloads()).getRequest(newest));
    }

    /** The host finishes the download with a status and broadcasts its completion. */
    void complete(long id, int status) throws Exception {
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads()).getRequest(id));
        // The status is set before the broadcast so the receiver reads the final state. idle()
        // then runs the receiver, since Robolectric delivers broadcasts through the main looper.
        request.setStatus(status);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void downloadEnqueuesTheRowsFileIntoDownloads() throws Exception {
        long id = tap(R.id.download_layout);
        ShadowDownloadManager.ShadowRequest request = newest();
        assertEquals("http://127.0.0.1:8080/data/media/clip.mp4", request.getUri().toString());
        // The app saves under the public Download folder, keeping the file name from the URL.
        assertTrue(request.getDestination().getPath().endsWith("/Download/clip.mp4"));
        complete(id, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndWhatsAppShareStartTheChooserOnlyAfterASuccessfulDownload() throws Exception {
        // Parallel to buttons: plain share leaves the package unset (any app), while WhatsApp
        // share targets com.whatsapp.
        String[] packages = {null, "com.whatsapp"};
        int[] buttons = {R.id.share_layout, R.id.whatsup_share_layout};
        for (int i = 0; i < 2; i++) {
            long id = tap(buttons[i]);
            complete(id, DownloadManager.STATUS_SUCCESSFUL);
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the chooser it caused.
            Intent chooser = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("video/*", share.getType());
            assertEquals(SCANNED, share.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(packages[i], share.getPackage());
            // Shows the downloaded file itself went through the media scanner before being shared.
            assertTrue(scannedPath.endsWith("/Download/clip.mp4"));
        }
        complete(tap(R.id.share_layout), DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(home).getNextStartedActivity());
        // getLatestDialog would give null, and this line a NullPointerException, unless the share
        // path showed a dialog; a failed download must leave that dialog dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
