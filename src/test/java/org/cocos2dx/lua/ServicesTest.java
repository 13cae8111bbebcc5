package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    // 2030-01-01T00:00:00Z, and the same instant in NTP seconds (from 1900).
    private static final long SERVER_TIME = 1893456000000L;
    /**
     * The sum is 4102444800. That is below 2^32, so it fits the unsigned 32-bit seconds half of an
     * NTP timestamp; shifting it left 32 below leaves the fraction half zero.
     */
    private static final long SERVER_NTP_SECONDS = 1893456000L + 2208988800L;

    /**
     * The version sits between the tag and the closing divs with spaces around it; the test
     * expects the trimmed "1.4.2".
     */
    private static final String VERSION_PAGE =
            "<div class=\"content\" itemprop=\"softwareVersion\"> 1.4.2  </div> </div>";

    /**
     * volatile because the server's handler thread reads storePage and writes requestedPath while
     * the test thread sets and checks them.
     */
    private volatile String storePage;
    private volatile String requestedPath;

    /**
     * Undoes what the debug-start test sets, the system property and the static host address, so
     * later tests start from the defaults.
     */
    @After
    public void resetNativeSettings() {
        System.clearProperty("cocos2dx.debug");
        AppActivity.hostIPAdress = "0.0.0.0";
    }

    @Test
    public void networkTimeComesFromTheServer() throws Exception {
        Game.launch();
        // Port 123 on loopback is where GetNtpTime sends for host 127.0.0.1. try-with-resources
        // closes the socket, which ends any responder still waiting.
        try (DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            // Mode 4 is an NTP server reply and stratum 1 a primary server, so this is a reply the
            // client should accept.
            answerOnce(server, 4, 1);

            // Returns epoch milliseconds, so the reply's 4102444800 NTP seconds become
            // SERVER_TIME; 2000 is the timeout in milliseconds.
            assertEquals(SERVER_TIME, AppActivity.GetNtpTime("127.0.0.1", 2000));
        }
    }

    @Test
    public void networkTimeIsZeroWithoutAGoodReply() throws Exception {
        Game.launch();
        // A host that cannot be resolved gives 0 rather than an exception.
        assertEquals(0, AppActivity.GetNtpTime("no.such.host", 200));

        try (DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            // Stratum 0 is a server refusing to give the time.
            Thread responder = answerOnce(server, 4, 0);
            assertEquals(0, AppActivity.GetNtpTime("127.0.0.1", 2000));
            // Waits until the one answer has been sent, so nothing is left to reply to the next
            // request.
            responder.join();

            // No responder is left, so the request times out after 200 ms and the result is 0.
            assertEquals(0, AppActivity.GetNtpTime("127.0.0.1", 200));
        }
    }

    @Test
    public void storeVersionIsReadFromTheStorePage() throws Exception {
        Game.launch();
        HttpsServer server = startStorePage();
        try {
            storePage = VERSION_PAGE;
            assertEquals("1.4.2", AppActivity.GetVersionFromPlayStore());
            // The request is for the app's details page; the handler records the path it was asked
            // for.
            assertEquals("/store/apps/details?id=com.IndiumGames.JamRun", requestedPath);

            // A page without the version markup gives an empty string.
            storePage = "<p>We're sorry, the requested URL was not found on this server.</p>";
            assertEquals("", AppActivity.GetVersionFromPlayStore());

            storePage = VERSION_PAGE;
            // With no network reported, the result is empty even though the server would serve a
            // matching page.
            Game.setNetwork(null);
            assertEquals("", AppActivity.GetVersionFromPlayStore());
        } finally {
            // A delay of 0 stops the server at once, so the fixed port 443 is free for a later
            // run.
            server.stop(0);
        }
    }

    @Test
    public void shareOffersAChooserForTheTextAndImage() throws IOException {
        AppActivity activity = Game.launch();
        File image = File.createTempFile("record", ".png");
        // Only the path matters for the share; deleteOnExit keeps the temp file from staying
        // behind.
        image.deleteOnExit();

        // Arguments are subject, text, chooser title and image path; the asserts below show where
        // each one lands.
        AppActivity.ShareToSocial("New record", "I ran 500 m", "Share with", image.getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("New record", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I ran 500 m", send.getStringExtra(Intent.EXTRA_TEXT));
        // The image is attached as a file URI under EXTRA_STREAM.
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void urlIsOpenedInAViewer() {
        AppActivity activity = Game.launch();

        AppActivity.OpenUrl("https://example.com/jamrun");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/jamrun"), view.getData());
    }

    @Test
    public void storageFolderIsMadeUnderExternalStorage() {
        Game.launch();
        File folder = new File(Environment.getExternalStorageDirectory(), "MoominJamRun");

        // The call both returns the absolute path and creates the folder, as the next assert
        // shows.
        assertEquals(folder.getAbsolutePath(), AppActivity.GetExternalStorageDirectory());
        assertTrue(folder.isDirectory());
    }

    @Test
    public void debugPrintWritesANewNumberedFileEachCall() throws Exception {
        Game.launch();
        // The first call writes file 1 and the second file 2; the finally block deletes both so no
        // log files stay on the device.
        File first = new File("/sdcard/MoominJamRunLog1.txt");
        File second = new File("/sdcard/MoominJamRunLog2.txt");
        try {
            AppActivity.DebugPrint("first line");
            AppActivity.DebugPrint("second line");

            assertEquals("first line", new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));
            assertEquals("second line", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
        } finally {
            first.delete();
            second.delete();
        }
    }

    @Test
    public void debugStartWarnsWhenNotOnWifiAndReadsTheHostAddress() throws Exception {
        // Set before launch, because the debug start checks it while the activity starts.
        System.setProperty("cocos2dx.debug", "true");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.1.2.3"));
        // Fakes the Wi-Fi connection info so the address read later is 127.1.2.3.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);

        AppActivity activity = Game.launch();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Launched without Wi-Fi as the active network, so the debug start shows this warning.
        assertEquals("Please open WIFI for debuging...", shadowOf(warning).getMessage());
        // The negative button closes the dialog but leaves the activity running, as the two
        // asserts show.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Game.idle();
        assertFalse(warning.isShowing());
        assertFalse(activity.isFinishing());
        // The host address comes from the Wi-Fi info even though Wi-Fi is not the active network.
        assertEquals("127.1.2.3", AppActivity.getLocalIpAddress());

        ShadowAlertDialog.reset();
        // After clearing earlier dialogs and switching the active network to Wi-Fi, a new launch
        // shows no warning.
        Game.setNetwork(ConnectivityManager.TYPE_WIFI);
        Game.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Answers the next request with the given mode and stratum, and SERVER_TIME. */
    private static Thread answerOnce(final DatagramSocket server, final int mode, final int stratum) {
        // Runs on its own thread because receive blocks until GetNtpTime sends its request.
        Thread responder = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    server.receive(request);
                    ByteBuffer reply = ByteBuffer.allocate(48);
                    // Byte 0 packs a zero leap indicator, version 3 shifted left 3, and the mode:
                    // for mode 4 that is 24|4 = 28. Byte 1 is the stratum.
                    reply.put(0, (byte) (3 << 3 | mode)).put(1, (byte) stratum);
                    // The request's transmit timestamp at offset 40 is echoed as the originate
                    // timestamp at 24, which a client uses to match the reply to its request.
                    reply.putLong(24, ByteBuffer.wrap(request.getData()).getLong(40));
                    // Receive and transmit timestamps both carry the server time with a zero
                    // fraction.
                    reply.putLong(32, SERVER_NTP_SECONDS << 32).putLong(40, SERVER_NTP_SECONDS << 32);
                    server.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
                } catch (IOException e) {
                    // The test closed the socket: nothing more to answer.
                }
            }
        });
        // The thread is returned so a caller can join it before sending a request that must go
        // unanswered.
        responder.start();
        return responder;
    }

    /**
     * Serves storePage over https on this machine for the store's host name, which the test
     * JVM's hosts file points here, with a self-signed certificate that the JVM trusts.
     */
    private HttpsServer startStorePage() throws Exception {
        // Deleted first because keytool -genkeypair fails if the alias already exists in the
        // keystore.
        File keyStoreFile = new File("target/store-page.p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keyalg", "RSA", "-alias", "store", "-validity", "2",
                "-dname", "CN=play.google.com", "-ext", "SAN=dns:play.google.com").inheritIO().start();
        // A non-zero exit from keytool fails the test before anything loads the keystore.
        assertEquals(0, keytool.waitFor());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as key store and trust store, so the self-signed certificate is
        // trusted by anything using this context.
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        // Both defaults are set so the app's HTTPS request picks up this context and accepts the
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 443 so a plain https URL reaches it; backlog 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestedPath = exchange.getRequestURI().toString();
                // storePage is read on every request, so the test can change the page between
                // calls.
                byte[] body = storePage.getBytes(StandardCharsets.UTF_8);
                // The body length is known, so the response is sent with a fixed length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }
}
