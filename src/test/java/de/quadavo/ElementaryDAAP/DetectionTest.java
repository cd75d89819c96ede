/*
 * Tests the /detection endpoint on PDFs with text, on inputs that must be converted first, and on
 * a bad structure header. It also checks the gray image that ImageProcessing makes for OCR.
 * Answers are parsed with the MongoDB JSON helper; page numbers come back as string keys.
 */
package de.quadavo.ElementaryDAAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.util.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class DetectionTest {

    /**
     * Each array is one page: FIRST gives page one two sentences, SECOND gives page two one.
     */
    static final String[] FIRST = {"The weather in the garden is very nice today.", "Tomorrow it will rain all day long."};
    static final String[] SECOND = {"Please send the signed contract back to our office."};

    @BeforeClass
    public static void startService() throws Exception {
        Service.start();
    }

    @Test
    public void aPdfWithTextGivesItsPagesAndWithStructureTwoTheWholeJson() throws Exception {
        byte[] pdf = Service.textPdf(FIRST, SECOND);

        Service.Answer pages = Service.put("/detection", pdf, "filename", "contract.pdf");
        assertEquals("application/json", pages.header("Content-Type"));
        // The default answer maps each page number to its list of words.
        Map<String, List<String>> pageWords = (Map<String, List<String>>) JSON.parse(pages.text());
        assertEquals(2, pageWords.size());
        assertTrue(pageWords.get("1").contains("garden"));
        assertTrue(pageWords.get("2").contains("contract"));
        // The languages and metadata headers carry JSON text of their own.
        assertEquals("{ \"en\" : \"HIGH\"}", pages.header("languages"));
        Map<String, Object> metadata = (Map<String, Object>) JSON.parse(pages.header("metadata"));
        assertEquals("application/pdf", metadata.get("Content-Type"));

        // With structure "2" the body holds the language, the full text, the metadata and, per
        // page, a list of lists whose first entry starts with the page's first word.
        Service.Answer whole = Service.put("/detection", pdf, "filename", "contract.pdf", "structure", "2");
        Map<String, Object> result = (Map<String, Object>) JSON.parse(whole.text());
        assertEquals("en", result.get("language"));
        assertTrue(((String) result.get("text")).contains("garden is very nice"));
        assertEquals("application/pdf", ((Map<String, Object>) result.get("metadata")).get("Content-Type"));
        List<List<Object>> secondPage = (List<List<Object>>) ((Map<String, Object>) result.get("pages")).get("2");
        assertEquals("Please", secondPage.get(0).get(0));
    }

    @Test
    public void convertedTypesAnswerTheirWords() throws Exception {
        byte[] letter = Service.textPage(Service.LETTER);
        // An image-only PDF at 300 pixels per inch, so its words can come only from OCR.
        byte[] scannedPdf = Service.convert(Map.of("letter.png", letter), "letter.png", "-units", "PixelsPerInch", "-density", "300", "scan.pdf");
        byte[] html = "<html><body><h1>Garden report</h1><p>The weather in the garden is very nice today.</p></body></html>"
                .getBytes(StandardCharsets.UTF_8);
        byte[] postscript = ("%!PS\n/Helvetica findfont 20 scalefont setfont\n72 700 moveto (The weather in the garden is very nice today.) show\n"
                + "showpage\n").getBytes(StandardCharsets.US_ASCII);
        // Each row is a file name, its bytes and a word that page one must contain.
        Object[][] inputs = {{"scan.pdf", scannedPdf, "Invoice"}, {"letter.png", letter, "Invoice"}, {"page.html", html, "garden"},
            {"page.ps", postscript, "garden"}};

        for (Object[] input : inputs) {
            Service.Answer answer = Service.put("/detection", (byte[]) input[1], "filename", (String) input[0]);
            Map<String, List<String>> pageWords = (Map<String, List<String>>) JSON.parse(answer.text());
            assertTrue(input[0] + ": " + answer.text(), pageWords.get("1").contains(input[2]));
            assertEquals(input[0].toString(), "{ \"en\" : \"HIGH\"}", answer.header("languages"));
        }
    }

    @Test
    public void theGrayImageForOcrKeepsDarkTextOnALightPage() throws Exception {
        File input = new File(Service.tempPath, "page.png");
        File output = new File(Service.tempPath, "page.tif");
        Files.write(input.toPath(), Service.textPage(Service.LETTER));
        ImageProcessing imageProcessing = new ImageProcessing();

        imageProcessing.process(input.getPath(), output.getPath(), "ImageMagick", imageProcessing.toGrayImageConversion, 0);

        // 0xFFFFFFFF is opaque white in ARGB; pixel (5, 5) lies in the margin.
        assertEquals("the margin is white", 0xFFFFFFFF, ImageIO.read(output).getRGB(5, 5));
    }

    @Test
    public void aStructureThatIsNoNumberGivesAnEmptyBodyAndAParseError() throws Exception {
        // A structure that is no number must give an empty body and an error in the languages
        // header.
        Service.Answer answer = Service.put("/detection", Service.textPdf(FIRST), "filename", "a.pdf", "structure", "two");

        assertEquals(0, answer.body.length);
        assertEquals("{ \"error\" : \"PARSEERROR\"}", answer.header("languages"));
    }
}
