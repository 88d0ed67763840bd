/*
 * Provides one self-signed localhost certificate for both sides of a test HTTPS connection. The
 * Setup run listener writes it once to a PKCS12 file and points the JVM's default trust store at
 * that file. start() then loads the same file as the key store of a MockWebServer, so Setup must
 * have run before start(). waitFor polls the main looper for results of background work.
 */
package com.tapsdk.tapad.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HeldCertificate;

/**
 * A local HTTPS server that the code under test trusts, and a wait for background work.
 */
public final class TestHttps {

    private static final File STORE = new File("target/test-tls.p12");
    private static final char[] PASSWORD = "secret".toCharArray();

    private TestHttps() {
    }

    /**
     * Surefire's run listener: the trust store is set before any test builds an HTTP client,
     * since a client keeps the trust it was built with.
     */
    public static final class Setup extends RunListener {
        @Override
        public void testRunStarted(Description description) throws Exception {
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost")
                    .build();
            KeyStore store = KeyStore.getInstance("PKCS12");
            // load(null, null) initializes an empty store, which must happen before any entry is
            // set.
            store.load(null, null);
            store.setKeyEntry("server", certificate.keyPair().getPrivate(), PASSWORD,
                    new Certificate[]{certificate.certificate()});
            // The same certificate is also stored as a trusted entry, so clients using the default
            // trust store accept the server's certificate.
            store.setCertificateEntry("trusted", certificate.certificate());
            STORE.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(STORE)) {
                store.store(out, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", STORE.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
    }

    public static MockWebServer start() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STORE)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given; the null trust managers and random source take the provider
        // defaults.
        context.init(keys.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(context.getSocketFactory(), false);
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idling followed by a 20 ms sleep give the ten seconds; the condition is
        // checked after each idle, so work posted to the looper runs before it is tested.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("条件在 10 秒内未满足");
    }
}
