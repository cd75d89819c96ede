/*
 * Runs the service once for the class and sends it PUT requests on its extraction routes, checking
 * the answers. Inputs are built inside the test: PDFs with a text layer from the Service helpers,
 * PNG pages of rendered text or QR codes, and PDFs converted from such PNGs. A whole-document
 * answer is JSON mapping page-number strings, counting from "1", to word lists. An area request,
 * which adds page, x, y, width and height headers, answers plain text instead.
 */
package de.quadavo.ElementaryDAAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mongodb.util.JSON;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExtractionTest {

    /**
     * Every test in the class needs the service listening, so it starts once before any of them.
     */
    @BeforeClass
    public static void startService() throws Exception {
        Service.start();
    }

    /** A white page with a QR code for each text, side by side. */
    static byte[] codes(String... texts) throws Exception {
        // Each code is 300 by 300 pixels and sits 600 pixels right of and 100 pixels below the
        // previous one. The second code therefore spans (700, 250) to (1000, 550) and two codes
        // fit, but a third would start at x 1300 and be cut off at the 1400-pixel edge.
        BufferedImage page = new BufferedImage(1400, 700, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = page.createGraphics();
        graphics.setColor(Color.WHITE);
        // With no texts the page stays plain white, which gives a page with no barcode on it.
        graphics.fillRect(0, 0, page.getWidth(), page.getHeight());
        for (int i = 0; i < texts.length; i++) {
            graphics.drawImage(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, 300, 300)),
                    100 + i * 600, 150 + i * 100, null);
        }
        graphics.dispose();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(page, "png", outputStream);
        return outputStream.toByteArray();
    }

    @Test
    public void extractionOfAWholePdfAndOfOneArea() throws Exception {
        // The default page is 792 points high and lines are 200 points apart, so page 1 has
        // "Hello…" 72 points from the top and "Total…" 272 points from the top.
        byte[] pdf = Service.textPdf(new String[]{"Hello extraction world", "Total amount due"}, new String[]{"Second page words"});

        Service.Answer whole = Service.put("/extraction", pdf, "filename", "a.pdf");
        assertEquals("application/json", whole.header("Content-Type"));
        // The parsed JSON is untyped, so the cast is unchecked; a wrong shape would only fail at
        // the assertions.
        Map<String, List<String>> pages = (Map<String, List<String>>) JSON.parse(whole.text());
        assertEquals(Arrays.asList("Hello", "extraction", "world", "Total", "amount", "due"), pages.get("1"));
        assertEquals(Arrays.asList("Second", "page", "words"), pages.get("2"));

        // The test expects y to count from the top of the 612-point-wide page. The 150-point band
        // then holds the first line, 72 down, but not the second, 272 down.
        Service.Answer area = Service.put("/extraction", pdf, "filename", "a.pdf", "page", "1", "x", "0", "y", "0", "width", "612", "height", "150");
        assertEquals("text/plain", area.header("Content-Type"));
        assertTrue(area.text().contains("Hello extraction world"));
        assertFalse(area.text().contains("Total"));
    }

    @Test
    public void manyWordsAtSlightlyDifferentHeightsAreAllExtracted() throws Exception {
        // The fixed seed gives the same crowded layout on every run.
        Random random = new Random(0);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setFont(PDType1Font.HELVETICA, 4);
                for (int i = 0; i < 300; i++) {
                    content.beginText();
                    // X falls between 20 and 579 and baselines between 740 and 750. With a 4-point
                    // font, words land fractions of a point apart in height and many overlap.
                    content.newLineAtOffset(20 + random.nextInt(560), 750 - random.nextFloat() * 10);
                    content.showText("w" + i);
                    content.endText();
                }
            }
            document.save(pdf);
        }

        Service.Answer answer = Service.put("/extraction", pdf.toByteArray(), "filename", "words.pdf");

        // A limit of -1 keeps the trailing empty piece, so the piece count minus one equals the
        // match count; "w1 w2" splits into "", " ", "", which gives 2.
        assertEquals(300, answer.text().split("w\\d+", -1).length - 1);
    }

    @Test
    public void extractionOfAnImageReadsItFirst() throws Exception {
        // The PNG has no text layer, so the words can only come from reading the image; its answer
        // still uses page "1".
        Service.Answer answer = Service.put("/extraction", Service.textPage(Service.LETTER), "filename", "letter.png");

        List<String> words = ((Map<String, List<String>>) JSON.parse(answer.text())).get("1");
        // The whole answer is the failure message, so a bad OCR result shows in the report;
        // "cooperation." shows that words keep their trailing punctuation.
        assertTrue(answer.text(), words.contains("Invoice") && words.contains("cooperation."));
    }

    @Test
    public void barcodesOfAnImageAndOfEachPdfPage() throws Exception {
        // The expected order matches the codes' placement, left and higher first.
        Service.Answer image = Service.put("/barcodeExtraction", codes("FIRST-123", "SECOND-456"), "filename", "codes.png");
        assertEquals("application/json", image.header("Content-Type"));
        assertEquals(Arrays.asList("FIRST-123", "SECOND-456"), ((Map<String, List<String>>) JSON.parse(image.text())).get("1"));

        // Convert takes the two inputs in the order named and makes one page per image, so page 1
        // is blank and page 2 holds the code.
        byte[] pdf = Service.convert(Map.of("blank.png", codes(), "code.png", codes("PAGE-TWO")), "blank.png", "code.png", "codes.pdf");
        Map<String, List<String>> pages = (Map<String, List<String>>) JSON.parse(Service.put("/barcodeExtraction", pdf, "filename", "codes.pdf").text());
        // A page without codes is expected as an empty list, not a missing key.
        assertEquals(Arrays.asList(), pages.get("1"));
        assertEquals(Arrays.asList("PAGE-TWO"), pages.get("2"));
    }

    @Test
    public void anEmptyBodyAnswersEmpty() throws Exception {
        // Neither request carries any header, not even a filename.
        assertEquals(0, Service.put("/extraction", new byte[0]).body.length);
        assertEquals(0, Service.put("/barcodeExtraction", new byte[0]).body.length);
    }
}
