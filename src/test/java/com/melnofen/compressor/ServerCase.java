package com.melnofen.compressor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnofen.compressor.commons.AppPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Plays the compression server at service_url: each "method" gets the answer a test gives it, else 404. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    protected final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher reads this map on MockWebServer's own threads while the test thread writes
     * it, hence the concurrent map; keys are values of the "method" query parameter.
     */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Silences MockWebServer's per-request INFO logging; warnings still show.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A request without a "method" parameter yields null, and String.valueOf turns it
                // into the key "null". Without that, ConcurrentHashMap.get(null) would throw; with
                // it, such a request normally falls through to the 404.
                MockResponse answer = answers.get(String.valueOf(request.getRequestUrl().queryParameter("method")));
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        // The fixed address and port must match the URLs in TWO_ITEMS. start throws if the port is
        // still bound.
        server.start(InetAddress.getByName("127.0.0.1"), 8080);
    }

    @After
    public void stopServer() throws Exception {
        // Frees port 8080 so the next test's start can bind it again.
        server.shutdown();
    }

    protected void answer(String method, String json) {
        // A MockResponse defaults to code 200. Calling again for the same method replaces the
        // earlier answer.
        answers.put(method, new MockResponse().setBody(json));
    }

    protected static void user(String id, String name) {
        AppPreference.SaveUserPreferences(id, name);
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start, resume and visible, so the returned
        // screen is already resumed.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Budget: the assertion fails once i reaches 500, and 500 passes of 20 ms sleep come to
        // about 10 s plus idle time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            // Runs tasks posted to the main thread, such as callbacks handed over from network
            // threads; the sleep gives those threads time to post.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The laid-out row view at a position. */
    protected static View row(RecyclerView list, int position) {
        // RecyclerView binds rows only after measure and layout, so an exact 480×4000 size is
        // forced. A position that is not laid out gives a null holder and a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Row order matters: clip.mp4 (video) comes first, so adapter position 0 is the video whose
     * media URL ShareDownloadTest expects.
     */
    protected static final String TWO_ITEMS = "{\"data\":["
            + "{\"mediaId\":\"2\",\"mediaUrl\":\"http://127.0.0.1:8080/data/media/clip.mp4\",\"thumbUrl\":\"http://127.0.0.1:8080/data/media/clip.jpg\",\"mediaSize\":\"1MB\",\"fileName\":\"clip.mp4\",\"mediaType\":\"video\"},"
            + "{\"mediaId\":\"1\",\"mediaUrl\":\"http://127.0.0.1:8080/data/media/cat.jpg\",\"thumbUrl\":\"http://127.0.0.1:8080/data/media/cat.jpg\",\"mediaSize\":\"300KB\",\"fileName\":\"cat.jpg\",\"mediaType\":\"image\"}]}";
}
