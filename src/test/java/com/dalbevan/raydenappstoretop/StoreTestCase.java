/*
 * Base for the Robolectric store tests. Before each test it starts an HTTPS MockWebServer on port
 * 18443, the port in the tests' addresses, and builds MainActivity with its ListView. The server
 * answers each request from files, keyed by request path. Tests seed files, click rows or call the
 * adapter, then call waitUntil, which pumps the main looper while background downloads finish.
 * After each test the server stops and the OTA folder is removed, or the whole /sdcard if it did
 * not exist beforehand.
 */
package com.dalbevan.raydenappstoretop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/** Starts MainActivity against the store's HTTPS stand-in on the catalog's port, serving {@link #files}. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestCase {
    /**
     * The fixed device path where the tests expect zips to be unpacked.
     */
    static final File OTA_DIR = new File("/sdcard/otapackage");
    /**
     * Recorded once when the class loads, before any setup creates /sdcard, so that stopStore
     * removes only what the tests made.
     */
    static final boolean SDCARD_EXISTED = OTA_DIR.getParentFile().exists();
    /**
     * The same 10000 bytes on every run, because bytes seeds its Random with the size.
     */
    static final byte[] APK = bytes(10000);

    /**
     * Maps a request path to its response body and is read by the dispatcher on the server thread.
     * Tests fill it before triggering a download.
     */
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * Copy-on-write, because the dispatcher appends on the server thread while tests read the list
     * on the test thread.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Milliseconds of pause after each 1 KiB of body, where zero sends the body at once. It is
     * volatile so the next dispatch sees a change made by the test.
     */
    volatile long throttleMillis;
    MockWebServer server;
    MainActivity activity;
    ListView listView;

    @Before
    public void startStore() throws IOException {
        // A certificate for localhost serves HTTPS. The default HttpsURLConnection socket factory
        // is replaced with one whose trust store holds just that certificate, so the app's HTTPS
        // connections to this server verify.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // encodedPath leaves out the query, so an address ending in '?...' still matches a
                // stored file.
                String path = request.getRequestUrl().encodedPath();
                requested.add(path);
                byte[] body = files.get(path);
                if (body == null) {
                    // Unknown paths get a 404, which is how the tests make a download fail.
                    return new MockResponse().setResponseCode(404);
                }
                MockResponse response = new MockResponse().setBody(new Buffer().write(body));
                // throttleBody sends 1024 bytes and then pauses for throttleMillis. For example,
                // 200 KiB at 50 ms per KiB takes about 10 s.
                return throttleMillis > 0 ? response.throttleBody(1024, throttleMillis, TimeUnit.MILLISECONDS) : response;
            }
        });
        // The port is fixed because the download addresses include it, and start fails if the port
        // is still held.
        server.start(18443);
        OTA_DIR.getParentFile().mkdirs(); // the device's /sdcard
        // The flag is static and outlives each test, so it is set to true here before every
        // activity is built.
        NewsAdapter.isClick = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listView = (ListView) activity.findViewById(R.id.listview);
    }

    @After
    public void stopStore() throws IOException {
        server.shutdown();
        // Removes only the OTA folder when /sdcard already existed, otherwise the whole /sdcard
        // tree these tests created.
        delete(SDCARD_EXISTED ? OTA_DIR : OTA_DIR.getParentFile());
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. listFiles is null
     * for a plain file or a missing path, which ends the recursion. A failed delete is ignored.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeat across runs, so equal sizes give equal
        // bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Builds an in-memory zip holding one entry. Closing the stream writes the central directory
     * before the bytes are read out.
     */
    static byte[] zip(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
        return out.toByteArray();
    }

    /**
     * The app's download folder, inside the public Downloads directory.
     */
    static File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DalbevanAPP/" + name);
    }

    /**
     * Only laid-out rows are children, so row must be a position currently on screen.
     */
    void clickRow(int row) {
        listView.getChildAt(row).findViewById(R.id.apkbtn).performClick();
    }

    /**
     * Tests keep the returned dialog and compare it with a later call to tell whether a new dialog
     * opened.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static Intent nextStarted() {
        // Peeks without removing, so repeated polls see the same intent until a test takes it with
        // getNextStartedActivity.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** The latest dialog, with that title, closes once the file is saved whole and its install intent starts. */
    static void assertSavedAndInstalled(String title, String name, byte[] content) throws Exception {
        AlertDialog dialog = latestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // The install intent marks the end of the download, so by then the dialog must already be
        // closed.
        waitUntil(() -> nextStarted() != null);
        assertFalse(dialog.isShowing());
        assertArrayEquals(content, Files.readAllBytes(downloaded(name).toPath()));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.app.dalbevan.fileProvider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/DalbevanAPP/" + name));
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of a 20 ms sleep make the limit. That counts sleep time only, so time spent
        // in idle adds to it. idle runs the main-thread work that background tasks post their
        // results to.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more, so a timeout fails as an assertion instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
