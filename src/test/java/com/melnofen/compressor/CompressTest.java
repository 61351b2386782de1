/*
 * Robolectric tests of the compress screen's upload against the local test server. compress sets
 * the uploadMedia answer, stores a user, writes a 300000-byte file and launches CompressActivity
 * with the extras the picker would send, which starts the upload at once. The tests read the
 * recorded multipart request. They then wait on the screen's static views and the posted
 * notifications to see success, a stalled answer, a server error and a cancel.
 */
package com.melnofen.compressor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melnofen.compressor.views.CompressActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CompressTest extends ServerCase {
    /**
     * Left without its closing brace, so each test appends either a thumbFileUrl key and "}" or
     * just "}". The second form gives the answer without thumbFileUrl.
     */
    static final String ANSWER = "{\"newFileSize\":\"120KB\",\"compressFilePath\":\"http://127.0.0.1:8080/data/media/c.mp4\"";

    /** Opens the compress screen for a picked clip, once the server's answer is set. */
    static CompressActivity compress(MockResponse answer, ServerCase test) throws Exception {
        test.answers.put("uploadMedia", answer);
        // User id "7" is what the upload's userId part is expected to carry.
        user("7", "Asha");
        // 300000 bytes divided by 1024 is 292.97, which matches the "292KB" originalFileSize
        // passed below.
        String clip = PickTest.file(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4", 300000);
        return launch(CompressActivity.class, new Intent().putExtra("mediaType", "video").putExtra("filename", "clip.mp4")
                .putExtra("mediaPath", clip).putExtra("originalFileSize", "292KB"));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the main looper for a second, long enough for an answer to arrive. */
    static void settle() throws InterruptedException {
        // The deadline is 1500 ms from the call; waitFor keeps going until the clock passes it.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void uploadCarriesTheFileAndParametersAndShowsTheCompressedSize() throws Exception {
        compress(new MockResponse().setBody(ANSWER + ",\"thumbFileUrl\":\"http://127.0.0.1:8080/data/media/c.jpg\"}"), this);
        RecordedRequest upload = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/videoCompressor.php?method=uploadMedia", upload.getPath());
        String body = upload.getBody().readUtf8();
        // Larger than the file alone, since the multipart body adds the other parts and their
        // headers to the 300000 bytes.
        assertTrue(upload.getBodySize() > 300000);
        assertTrue(body.contains("name=\"mediaFile\"; filename=\"clip.mp4\""));
        // Each text part carries its own Content-Length header: the one-character userId "7" has
        // length 1, "video" 5 and "clip.mp4" 8.
        for (String part : new String[]{"userId\"\r\nContent-Length: 1\r\n\r\n7", "mediaType\"\r\nContent-Length: 5\r\n\r\nvideo", "fileName\"\r\nContent-Length: 8\r\n\r\nclip.mp4"}) {
            assertTrue(part, body.contains("name=\"" + part + "\r\n"));
        }
        // The confirmation ID is only checked to be all digits, since it comes from the clock.
        assertTrue(body.matches("(?s).*name=\"confirmationID\"\r\nContent-Length: \\d+\r\n\r\n\\d+\r\n.*"));

        waitFor(() -> CompressActivity.compressed_layout.getVisibility() == View.VISIBLE);
        assertEquals("120KB", CompressActivity.compressed_size_txt.getText().toString());
        assertEquals(View.VISIBLE, CompressActivity.share_download_layout.getVisibility());
        assertEquals(View.GONE, CompressActivity.percentage_layout.getVisibility());
        assertEquals("http://127.0.0.1:8080/data/media/c.mp4", CompressActivity.compressedFilePath);
        // A finished upload leaves no notification behind.
        assertEquals(0, shadowOf(notifications()).size());

        CompressActivity.class_instance.findViewById(R.id.download_layout).performClick();
        // The download button hands the compressed file's URL to the download manager.
        waitFor(() -> shadowOf(ShareDownloadTest.downloads()).getRequestCount() == 1);
        assertEquals(CompressActivity.compressedFilePath, ShareDownloadTest.newest().getUri().toString());
    }

    @Test
    public void progressReachesNotificationAndScreenAndAnAnswerMissingAKeyLeavesItThere() throws Exception {
        // Without thumbFileUrl the answer is expected to leave the screen finalizing, with an
        // indeterminate bar and no result.
        compress(new MockResponse().setBody(ANSWER + "}"), this);
        server.takeRequest(10, TimeUnit.SECONDS);
        settle();
        assertEquals(View.VISIBLE, CompressActivity.compressing_txt.getVisibility());
        assertEquals(View.GONE, CompressActivity.cancel_layout.getVisibility());
        assertTrue(CompressActivity.progress_bar.isIndeterminate());
        assertEquals(View.GONE, CompressActivity.compressed_layout.getVisibility());
        Notification progress = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("CHANNEL_ID_NONE", progress.getChannelId());
        assertEquals("Video is finalizing...", progress.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(progress.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }

    @Test
    public void aServerErrorShowsTheFailureOnTheScreenAndInTheNotification() throws Exception {
        // A 500 status is expected to show the failure text on both the screen and the
        // notification, with the notification's progress max at 0.
        compress(new MockResponse().setResponseCode(500).setBody("{\"result\":\"false\",\"message\":\"Compression failed\"}"), this);
        waitFor(() -> "video compression failed".equals(CompressActivity.compressing_txt.getText().toString()));
        assertEquals(View.VISIBLE, CompressActivity.compressing_txt.getVisibility());
        assertEquals(View.GONE, CompressActivity.percentage_layout.getVisibility());
        Notification failed = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("video compression failed", failed.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, failed.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void cancelStopsTheUploadAndClosesTheScreen() throws Exception {
        // The one-second header delay keeps the answer pending while cancel is pressed.
        CompressActivity screen = compress(new MockResponse().setBody(ANSWER + ",\"thumbFileUrl\":\"x\"}").setHeadersDelay(1, TimeUnit.SECONDS), this);
        server.takeRequest(10, TimeUnit.SECONDS);
        CompressActivity.cancel_layout.performClick();
        assertTrue(screen.isFinishing());
        settle();
        // After settling, no size appeared and the notification was not turned into a failure.
        assertEquals("", CompressActivity.compressed_size_txt.getText().toString());
        assertNotEquals("video compression failed", shadowOf(notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
