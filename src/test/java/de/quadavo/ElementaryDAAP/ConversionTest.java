/*
 * End-to-end tests of the conversion endpoints of a service that is started once per class. Each
 * test sends a body and headers and checks the answer's headers, and it checks the answer's
 * content with PDFBox or ImageIO. A few tests call ImageProcessing directly. A static
 * ElementaryDAAP setting that a test changes is put back in finally.
 */
package de.quadavo.ElementaryDAAP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConversionTest {

    static byte[] letter;

    @BeforeClass
    public static void startService() throws Exception {
        Service.start();
        // A rendered text page that the tests below reuse as an image input.
        letter = Service.textPage(Service.LETTER);
    }

    static String pdfText(byte[] pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    static int pdfPages(byte[] pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }

    @Test
    public void enhancementGivesAMultiPageTiffWithEveryPageUpright() throws Exception {
        // Builds a two-page PDF: page one is the image as is, page two the same image turned 90
        // degrees, at 300 pixels per inch.
        byte[] twoPages = Service.convert(Map.of("letter.png", letter),
                "letter.png", "(", "letter.png", "-rotate", "90", ")", "-units", "PixelsPerInch", "-density", "300", "two.pdf");

        // The filename header drives the answer's name: "two.pdf" comes back as "two.tif".
        Service.Answer answer = Service.put("/enhancement", twoPages, "filename", "two.pdf");

        assertEquals("image/tiff", answer.header("Content-Type"));
        assertEquals("two.tif", answer.header("filename"));
        try (ImageInputStream inputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(answer.body))) {
            ImageReader reader = ImageIO.getImageReaders(inputStream).next();
            reader.setInput(inputStream);
            // Both pages must have width above height, so enhancement has to turn the rotated page
            // back to the first page's orientation.
            assertEquals(2, reader.getNumImages(true));
            for (int page = 0; page < 2; page++) {
                assertTrue("page " + page + " is landscape", reader.getWidth(page) > reader.getHeight(page));
            }
        }
    }

    @Test(timeout = 60000)
    public void aProbeThatFillsItsOutputOrOutlivesTheTimeoutDoesNotHang() throws Exception {
        String timeout = ElementaryDAAP.timeout;
        // The timeout is lowered to 2 so the sleeping probe ends quickly; the test's own 60-second
        // limit catches a hang.
        ElementaryDAAP.timeout = "2";
        try {
            ImageProcessing imageProcessing = new ImageProcessing();
            // 200000 bytes on standard output must neither block the call nor appear in the
            // result; only the text written to standard error comes back.
            assertEquals("done\n", imageProcessing.process(null, null, "Compression", Arrays.asList("sh", "-c", "head -c 200000 /dev/zero; echo done >&2"), null));
            // A probe killed by the timeout is expected to give an empty string rather than an
            // exception.
            assertEquals("", imageProcessing.process(null, null, "Compression", Arrays.asList("sh", "-c", "exec sleep 600"), null));
        } finally {
            ElementaryDAAP.timeout = timeout;
        }
    }

    @Test
    public void thumbnailsOfAnImageAPdfAndAVideo() throws Exception {
        File folder = Files.createTempDirectory("daap-video").toFile();
        // ffmpeg makes a one-second 320x240 test video as the third input type.
        Service.run(folder, "/usr/bin/ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=5",
                "-pix_fmt", "yuv420p", "video.mp4");
        byte[] video = Files.readAllBytes(new File(folder, "video.mp4").toPath());
        byte[] pdf = Service.convert(Map.of("letter.png", letter), "letter.png", "letter.pdf");

        for (byte[] input : new byte[][]{letter, pdf, video}) {
            Service.Answer answer = Service.put("/thumbnailConversion", input, "filename", "input");
            assertEquals("image/jpeg", answer.header("Content-Type"));
            BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(answer.body));
            // An image, a PDF and a video all give a JPEG thumbnail exactly 400 pixels wide.
            assertEquals(400, thumbnail.getWidth());
        }
    }

    @Test
    public void simpleConversionAnswersCorsAndServesASecondCallFromTheCache() throws Exception {
        // The OPTIONS preflight must allow any origin and the three methods.
        Service.Answer options = Service.call("OPTIONS", "http://127.0.0.1:55555/simpleConversion", null);
        assertEquals("*", options.header("Access-Control-Allow-Origin"));
        assertEquals("PUT, POST, OPTIONS", options.header("Access-Control-Allow-Methods"));

        Service.Answer first = Service.put("/simpleConversion", letter, "filename", "letter.png", "id", "doc-1");
        assertEquals("application/pdf", first.header("Content-Type"));
        assertEquals("*", first.header("Access-Control-Allow-Origin"));
        // The cache file is named after the id header, and one call must leave exactly one such
        // file.
        File[] cached = Service.tempPath.listFiles((dir, name) -> name.startsWith("cache_doc-1_"));
        assertEquals(1, cached.length);
        // The file is read as ISO-8859-1 so every byte maps to one char; a plain PDF would start
        // with "%PDF".
        assertFalse("the cache is encrypted", new String(Files.readAllBytes(cached[0].toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        byte[] same = "the same page".getBytes();
        ImageProcessing imageProcessing = new ImageProcessing();
        // Encrypting the same bytes twice must give different output, yet each output decrypts
        // back to the input.
        assertFalse("equal input gives other bytes", Arrays.equals(imageProcessing.encrypt(same), imageProcessing.encrypt(same)));
        assertArrayEquals(same, imageProcessing.decrypt(imageProcessing.encrypt(same)));

        // The second call sends a body that is not a document, under the same id; equal bytes
        // prove the answer came from the cache.
        Service.Answer second = Service.call("POST", "http://127.0.0.1:55555/simpleConversion", "not a document".getBytes(),
                "id", "doc-1", "Content-Type", "application/octet-stream");
        assertArrayEquals(first.body, second.body);
    }

    @Test
    public void cacheConversionPreFillsTheCacheOfSimpleConversion() throws Exception {
        // A text body converted under id "doc-2" is the PDF that simpleConversion later serves for
        // that id, whatever its body.
        Service.Answer cached = Service.put("/cacheConversion", "Cached words\n".getBytes(), "filename", "note.txt", "id", "doc-2");
        assertTrue(pdfText(cached.body).contains("Cached words"));

        Service.Answer served = Service.put("/simpleConversion", "other".getBytes(), "id", "doc-2");
        assertArrayEquals(cached.body, served.body);
    }

    @Test
    public void pdfConversionOfATextAndOfAMailWithAnAttachment() throws Exception {
        Service.Answer text = Service.put("/pdfConversion", "Hello from a text file\n".getBytes(), "filename", "note.txt");
        assertEquals("application/pdf", text.header("Content-Type"));
        // The answer's name keeps the base name and takes a .pdf extension.
        assertEquals("note.pdf", text.header("filename"));
        assertTrue(pdfText(text.body).contains("Hello from a text file"));

        String mail = "From: alice@example.org\r\nTo: bob@example.org\r\nSubject: Quarterly report\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain\r\n\r\nHello Bob, the report is attached.\r\n"
                + "--b1\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=\"report.txt\"\r\n\r\nReport figures\r\n"
                + "--b1--\r\n";
        Service.Answer answer = Service.put("/pdfConversion", mail.getBytes(), "filename", "mail.eml");
        // The mail is multipart with a text body and a text attachment; the PDF must have one page
        // for each and contain both the subject and the attachment's text.
        assertEquals(2, pdfPages(answer.body));
        String pdf = pdfText(answer.body);
        assertTrue(pdf.contains("Quarterly report"));
        assertTrue(pdf.contains("Report figures"));

        String msg = pdfText(Service.put("/pdfConversion", rtfOnlyMsg(), "filename", "note.msg").body);
        assertTrue(msg, msg.contains("Budget meeting") && msg.contains("Rich text body words"));
    }

    /** An Outlook message whose body is only compressed RTF, stored uncompressed ("MELA"). */
    static byte[] rtfOnlyMsg() throws Exception {
        // The RTF is stored as is after a 16-byte little-endian header: the size of what follows
        // the first field (12 + n for n RTF bytes), the raw size n, the type tag and a zero word.
        byte[] rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Helvetica;}}\\f0 Rich text body words\\par}".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer compressed = ByteBuffer.allocate(16 + rtf.length).order(ByteOrder.LITTLE_ENDIAN);
        compressed.putInt(12 + rtf.length).putInt(rtf.length).put("MELA".getBytes(StandardCharsets.US_ASCII)).putInt(0).put(rtf);
        try (POIFSFileSystem fileSystem = new POIFSFileSystem()) {
            // The subject is stored as UTF-16LE; the test then expects both it and the RTF body
            // text in the PDF.
            fileSystem.createDocument(new ByteArrayInputStream("Budget meeting".getBytes(StandardCharsets.UTF_16LE)), "__substg1.0_0037001F");
            fileSystem.createDocument(new ByteArrayInputStream(compressed.array()), "__substg1.0_10090102");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            fileSystem.writeFilesystem(outputStream);
            return outputStream.toByteArray();
        }
    }

    @Test
    public void conversionMakesASearchablePdfOfAnImage() throws Exception {
        Service.Answer answer = Service.put("/conversion", letter, "filename", "letter.png");

        assertEquals("application/pdf", answer.header("Content-Type"));
        // OCR must give a one-page PDF whose text layer holds words from the image.
        assertEquals(1, pdfPages(answer.body));
        String text = pdfText(answer.body);
        assertTrue(text, text.contains("Invoice") && text.contains("fourteen"));
    }

    @Test
    public void headerFilterDenyRemovesAHeaderFromTheAnswer() throws Exception {
        // Without a filter the thumbnail answer carries a mimeType header.
        assertEquals("image/jpeg", Service.put("/thumbnailConversion", letter).header("mimeType"));

        // HeaderFilterDeny takes a JSON array of header names to drop; the content type stays.
        Service.Answer answer = Service.put("/thumbnailConversion", letter, "HeaderFilterDeny", "[\"mimeType\"]");

        assertEquals("image/jpeg", answer.header("Content-Type"));
        assertNull(answer.header("mimeType"));

        // Only the listed header is dropped: filename goes, mimeType stays.
        Service.Answer next = Service.put("/thumbnailConversion", letter, "filename", "letter.png", "HeaderFilterDeny", "[\"filename\"]");
        assertEquals("image/jpeg", next.header("mimeType"));
        assertNull(next.header("filename"));
    }

    @Test
    public void anEmptyBodyComesBackUnchanged() throws Exception {
        // An empty body must come back as an empty 200 answer rather than an error.
        Service.Answer answer = Service.put("/enhancement", new byte[0]);

        assertEquals(200, answer.status);
        assertEquals(0, answer.body.length);
    }
}
