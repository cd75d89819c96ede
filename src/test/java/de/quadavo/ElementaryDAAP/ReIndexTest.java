/*
 * Starts the document server from stubs/ as a separate JVM over HTTPS, then the service, and
 * checks re-indexing end to end through a shared temp folder. The server serves the file named by
 * the id from there and writes <id>.reindexed when the service PUTs results back. Setup creates a
 * key pair with keytool, copies its certificate into a trust store and makes that store the JVM
 * default, so the service's HTTPS calls accept the server. The second test follows
 * ReIndexPolling.credentials, keyed by remote address, as they are dropped on a failed login and
 * supplied again.
 */
package de.quadavo.ElementaryDAAP;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The re-index round trip against the document-server stand-in in stubs/, started as its README
 * shows, over HTTPS on 127.0.0.1 with a keystore made by keytool.
 */
public class ReIndexTest {

    /**
     * The server listens here, and requests pass it as remotePort so the service calls back to it.
     */
    static final int PORT = 55443;
    static File folder;
    static Process documentServer;

    @BeforeClass
    public static void startDocumentServerAndService() throws Exception {
        folder = Files.createTempDirectory("dms").toFile();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // The IP subject alternative name lets hostname checks pass when the connection goes to an
        // address instead of a name.
        Service.run(folder, keytool, "-genkeypair", "-alias", "dms", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", "dms.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        Service.run(folder, keytool, "-exportcert", "-alias", "dms", "-keystore", "dms.p12", "-storepass", "changeit", "-file", "dms.cer");
        Service.run(folder, keytool, "-importcert", "-noprompt", "-alias", "dms", "-file", "dms.cer", "-keystore", "trust.p12",
                "-storetype", "PKCS12", "-storepass", "changeit");
        // These properties must be set before this JVM opens its first HTTPS connection, since the
        // default SSL context reads them then.
        System.setProperty("javax.net.ssl.trustStore", new File(folder, "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // The server runs as a single-file source program, taking port, keystore, store password,
        // username, password and folder in that order; inheritIO shows its printed requests in the
        // test output.
        documentServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DmsStandIn.java", String.valueOf(PORT),
                new File(folder, "dms.p12").getPath(), "changeit", "dms", "secret", folder.getPath()).inheritIO().start();
        // Tries to connect every 200 ms and rethrows the last connection error after 102 failures,
        // about twenty seconds.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                break;
            } catch (Exception notYet) {
                if (i > 100) {
                    throw notYet;
                }
                Thread.sleep(200);
            }
        }
        Service.start();
    }

    @AfterClass
    public static void stopDocumentServer() {
        documentServer.destroy();
    }

    /**
     * Waits at most 600 times 100 ms, one minute, and returns quietly on timeout, so callers
     * assert afterwards.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void aQueuedDocumentComesBackToTheDocumentServerAsDetectionJson() throws Exception {
        // At 300 pixels per inch the 2480-pixel image becomes a page about 210 mm wide with no
        // text layer, so re-indexing has to read it.
        byte[] scannedPdf = Service.convert(java.util.Map.of("letter.png", Service.textPage(Service.LETTER)), "letter.png",
                "-units", "PixelsPerInch", "-density", "300", "scan.pdf");
        Files.write(new File(folder, "doc1").toPath(), scannedPdf);

        // A null body sends only headers: document id, tenant, the server port and the credentials
        // the service uses there.
        Service.put("/reIndex", null, "id", "doc1", "tenantId", "t1", "remotePort", String.valueOf(PORT), "username", "dms", "password", "secret");

        File stored = new File(folder, "doc1.reindexed");
        waitFor(stored::exists);
        String result = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
        // The stored file begins with the languages header sent back, here English rated HIGH,
        // followed by the metadata header.
        assertTrue(result, result.startsWith("languages: { \"en\" : \"HIGH\"}\nmetadata: {"));
        assertTrue(result.contains("\"application/pdf\""));
        assertTrue(result.contains("\"Invoice\""));
    }

    @Test
    public void aWrongPasswordSuspendsTheDocumentUntilNewCredentialsCome() throws Exception {
        Files.write(new File(folder, "doc2").toPath(), Service.textPdf(DetectionTest.FIRST));

        Service.put("/reIndex", null, "id", "doc2", "tenantId", "t1", "remotePort", String.valueOf(PORT), "username", "dms", "password", "wrong");

        // The credentials are held by the time the PUT returns, keyed by the caller's address.
        assertTrue(ReIndexPolling.credentials.containsKey("127.0.0.1"));
        // The rejected login makes polling drop the credentials, and the document waits in the
        // queue.
        waitFor(() -> !ReIndexPolling.credentials.containsKey("127.0.0.1"));
        assertFalse(ReIndexPolling.credentials.containsKey("127.0.0.1"));
        assertFalse(new File(folder, "doc2.reindexed").exists());
        // With no credentials held, three polls pass without sending the document.
        Thread.sleep(3000); // the queue is polled every second, here without credentials

        // A PUT carrying only credentials supplies them again for this address, and the waiting
        // document resumes.
        Service.put("/reIndex", null, "username", "dms", "password", "secret");

        File stored = new File(folder, "doc2.reindexed");
        waitFor(stored::exists);
        assertTrue("the suspended document goes on with the new credentials", stored.exists());
    }
}
