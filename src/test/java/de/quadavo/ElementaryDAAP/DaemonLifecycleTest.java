/*
 * Drives the daemon through init, start, stop and destroy as a daemon launcher would, with the
 * arguments in a hand-made DaemonContext. It checks that start empties the temp folder and writes
 * the log, and that the service then answers over HTTP and, with a keystore, over HTTPS on its
 * second port. After stop and destroy the port must refuse connections. A second test checks that
 * init with too few arguments logs and throws.
 */
package de.quadavo.ElementaryDAAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.Test;

public class DaemonLifecycleTest {

    static DaemonContext context(String... arguments) {
        // Only the arguments matter to these tests; the controller is null.
        return new DaemonContext() {
            @Override
            public DaemonController getController() {
                return null;
            }

            @Override
            public String[] getArguments() {
                return arguments;
            }
        };
    }

    @Test
    public void jsvcLifecycleServesHttpAndWithAKeystoreHttps() throws Exception {
        File keystore = new File("daap.jks");
        // A keystore that already exists is reused and kept; one made here is deleted at the end.
        boolean made = !keystore.exists();
        if (made) {
            Service.run(new File("."), System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "daap", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", "daap.jks", "-storetype", "JKS",
                    "-storepass", "<KEYSTORE_PASSWORD>", "-keypass", "<KEYSTORE_PASSWORD>");
        }
        File logPath = Files.createTempDirectory("daap-log").toFile();
        File tempPath = Files.createTempDirectory("daap-tmp").toFile();
        // This file is only just written, so the test expects start to remove it regardless of any
        // cleanout age.
        File stale = new File(tempPath, "stale.tmp");
        Files.write(stale.toPath(), new byte[]{1});
        ElementaryDAAP daemon = new ElementaryDAAP();
        try {
            daemon.init(context(logPath.getPath(), tempPath.getPath(), "/usr/bin", "/usr/share/tesseract-ocr/5/tessdata", "/usr/bin",
                    "/usr/bin", "/usr/bin", "deu", "1", "60", "24", "info"));
            daemon.start();
            assertTrue("start cleans the temp folder", !stale.exists());
            assertTrue(new File(logPath, "daap.log").length() > 0);

            byte[] image = Service.textPage("Hello");
            assertEquals("image/jpeg", Service.put("/thumbnailConversion", image).header("Content-Type"));

            // The trust store holds only the keystore's own certificate, so the self-signed server
            // certificate is accepted.
            KeyStore trusted = KeyStore.getInstance("JKS");
            try (FileInputStream inputStream = new FileInputStream(keystore)) {
                trusted.load(inputStream, "<KEYSTORE_PASSWORD>".toCharArray());
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trusted);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:55554/thumbnailConversion").openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.getOutputStream().write(image);
            assertEquals(200, connection.getResponseCode());
            assertEquals("image/jpeg", connection.getContentType());
        } finally {
            // stop and destroy run even after a failed assertion, so the ports are freed for later
            // tests.
            daemon.stop();
            daemon.destroy();
            if (made) {
                keystore.delete();
            }
        }
        try {
            // Any answer means the HTTP port is still open; only a ConnectException passes.
            Service.put("/thumbnailConversion", new byte[]{1});
            fail("stop closes the port");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void tooFewArgumentsAreLogged() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        // Collects every record the shared logger publishes while init runs.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        ElementaryDAAP.LOGGER.addHandler(handler);
        try {
            new ElementaryDAAP().init(context("log", "tmp"));
            fail("init cannot go on without its arguments");
        } catch (IllegalArgumentException expected) {
        } finally {
            // The handler is removed in finally because LOGGER is static and other tests share it.
            ElementaryDAAP.LOGGER.removeHandler(handler);
        }
        assertTrue(records.get(0).getMessage().startsWith("Missing arguments"));
    }
}
