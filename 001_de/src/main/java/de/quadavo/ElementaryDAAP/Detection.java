/*
 * Turns an uploaded document, given as a Camel message body and headers, into a JSON string with
 * its page texts, metadata and detected language. detection writes the body to a temp file under
 * ElementaryDAAP.tempPath and picks a conversion by the extension that ImageProcessing reports:
 * OCR for PDFs without text, Ghostscript for PostScript, PDF rendering for mail and HTML, and gray
 * TIFF for images. ImageProcessing then reads pages, metadata, text and language from the
 * converted stream. The headers map is rewritten for the JSON reply, and every temp file is
 * deleted in finally.
 */
package de.quadavo.ElementaryDAAP;

import com.mongodb.util.JSON;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.commons.io.FileUtils;

public class Detection {

     /**
      * Returns the JSON string, or "" if any step throws, and changes the given headers map in
      * place. A structure header that is absent or below 2 makes the result a map from page key to
      * the texts of that page's chunks; 2 or more keeps the full result.
      */
     public String detection(@Body byte[] body, @Headers Map<String, Object> headers) {
        String filename = headers.get("filename") == null ? null : headers.get("filename").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Filename: {0}", filename);

        String CamelFileNameOnly = headers.get("CamelFileNameOnly") == null ? null : headers.get("CamelFileNameOnly").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "CamelFileNameOnly: {0}", CamelFileNameOnly);

        String ContentType = headers.get("Content-Type") == null ? null : headers.get("Content-Type").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Content-Type: {0}", ContentType);

        String structure = headers.get("structure") == null ? null : headers.get("structure").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Structure: {0}", structure);

        // The filename header takes precedence; CamelFileNameOnly is used only when it is missing.
        if (filename == null) {
            filename = CamelFileNameOnly;
        }

        String result = null;
        File tmpInputFile = null;
        File tmpTesseractGrayOutputDummyFile = null;
        File tmpGSOutputDummyFile = null;
        File tmpEmlOutputDummyFile = null;
        File tmpMsgOutputDummyFile = null;
        File tmpWKHtmlToPdfOutputDummyFile = null;
        File tmpImageMagickOutputDummyFile = null;
        InputStream inputStream = null;
        try {
            ImageProcessing imageProcessing = new ImageProcessing();

            // The extension is derived from the name, the content type and the bytes themselves. A
            // null or empty answer becomes "tmp", so the temp file still gets a suffix and
            // normally falls to the final else branch.
            String ext = imageProcessing.getSupportedContentTypes(filename, ContentType, body);
            if (ext == null || ext.isEmpty()) {
                ext = "tmp";
            }
            tmpInputFile = File.createTempFile("tmp", "." + ext, new File(ElementaryDAAP.tempPath));
            FileUtils.writeByteArrayToFile(tmpInputFile, body);

            if (imageProcessing.pdfExtensions.contains(ext)) {
                // Only a PDF that isn't already OCRed goes through conversion; an OCRed PDF is
                // read as written.
                if (!imageProcessing.isOcrPdf(tmpInputFile.getPath(), null, null, null)) {
                    tmpTesseractGrayOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                    // The first comma-separated field of the Pages answer becomes the worker count
                    // for multiProcess, so "3,..." gives 3. A null or empty answer leaves it null.
                    // A field that is not numeric throws, and the catch block then returns "".
                    String pages = imageProcessing.process(tmpInputFile.getPath(), null, "Pages", imageProcessing.pages, null);
                    Integer cores = null;
                    if (pages != null && !pages.isEmpty()) {
                        cores = Integer.valueOf(pages.split(",")[0]);
                    }
                    // Tesseract reads no PDF: its pages become a gray TIFF first.
                    tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".tif", new File(ElementaryDAAP.tempPath));
                    imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toGrayImageConversion, cores, false, Thread.NORM_PRIORITY);
                    // Tesseract turns the gray TIFF into the PDF whose stream is read below.
                    imageProcessing.multiProcess(tmpImageMagickOutputDummyFile.getPath(), tmpTesseractGrayOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdf, cores, false, Thread.NORM_PRIORITY);
                    inputStream = FileUtils.openInputStream(tmpTesseractGrayOutputDummyFile);
                } else {
                    inputStream = FileUtils.openInputStream(tmpInputFile);
                }
            } else if (imageProcessing.psExtensions.contains(ext)) {
                tmpGSOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                // PostScript becomes a PDF through Ghostscript, with no worker count given.
                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpGSOutputDummyFile.getPath(), "GhostScript", imageProcessing.psToPdfConversion, null, false, Thread.NORM_PRIORITY);
                inputStream = FileUtils.openInputStream(tmpGSOutputDummyFile);
            } else if (imageProcessing.emlExtensions.contains(ext)) {
                tmpEmlOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                imageProcessing.extractEml(tmpInputFile.getPath(), tmpEmlOutputDummyFile.getPath(), true);
                inputStream = FileUtils.openInputStream(tmpEmlOutputDummyFile);
            } else if (imageProcessing.msgExtensions.contains(ext)) {
                tmpMsgOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                imageProcessing.extractMsg(tmpInputFile.getPath(), tmpMsgOutputDummyFile.getPath(), true);
                inputStream = FileUtils.openInputStream(tmpMsgOutputDummyFile);
            } else if (imageProcessing.htmlExtensions.contains(ext)) {
                tmpWKHtmlToPdfOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpWKHtmlToPdfOutputDummyFile.getPath(), "WKHtmlToPdf", imageProcessing.htmlToPdfConversion, null, false, Thread.NORM_PRIORITY);
                inputStream = FileUtils.openInputStream(tmpWKHtmlToPdfOutputDummyFile);
            } else if (imageProcessing.imagemagickExtensions.contains(ext)) {
                tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".tif", new File(ElementaryDAAP.tempPath));
                String pages = imageProcessing.process(tmpInputFile.getPath(), null, "Pages", imageProcessing.pages, null);
                Integer cores = null;
                if (pages != null && !pages.isEmpty()) {
                    cores = Integer.valueOf(pages.split(",")[0]);
                }
                // The result is built below from the converted gray TIFF, as for the other types.
                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toGrayImageConversion, cores, false, Thread.NORM_PRIORITY);
                // An empty TIFF means the conversion produced nothing, so the original bytes are
                // read instead.
                if (tmpImageMagickOutputDummyFile.length() > 0L) {
                    inputStream = FileUtils.openInputStream(tmpImageMagickOutputDummyFile);
                } else {
                    inputStream = FileUtils.openInputStream(tmpInputFile);
                }
            } else {
                inputStream = FileUtils.openInputStream(tmpInputFile);
            }

            // result is still null at this point, so this block always runs.
            if (result == null) {
                Map<String, Object> tmpResult = new HashMap<>();
                // Each page maps to a list of chunks, and each chunk is a list whose first element
                // is its text, as the loop below relies on.
                Map<Integer, List<List<Object>>> pages = imageProcessing.getPages(null, inputStream, null, null);
                tmpResult.put("pages", pages);

                // Metadata is taken from the original body, not from the converted file.
                Map<String, String> metadata = imageProcessing.getMetadata(null, null, body);
                tmpResult.put("metadata", metadata);

                String text = imageProcessing.getText(pages, false, null, null, null, null);
                tmpResult.put("text", text);

                String language = imageProcessing.getLanguage(text);
                tmpResult.put("language", language);

                // Serializing turns the Integer page keys into JSON object keys, which are
                // strings. That is why the parsed map is read back as Map<String, ...> further
                // down.
                result = JSON.serialize(tmpResult);
            }

            Map<String, Object> resultMap = (Map<String, Object>) JSON.parse(result);
            if (resultMap != null) {
                // older structure: every page reduced to the texts of its chunks
                if (structure == null || Integer.valueOf(structure) < 2) {
                    Map<String, List<List<Object>>> resultTextMap = (Map<String, List<List<Object>>>) resultMap.get("pages");
                    if (resultTextMap != null && !resultTextMap.isEmpty()) {
                        Map<String, List<String>> newResultTextMap = new HashMap<>();
                        for (Map.Entry<String, List<List<Object>>> ZoneEntry : resultTextMap.entrySet()) {
                            String key = ZoneEntry.getKey();
                            List<List<Object>> value = ZoneEntry.getValue();
                            newResultTextMap.put(key, new ArrayList<>());

                            for (List<Object> ZoneTextEntry : value){
                                // For example, page "1" with chunks [["Hello", ...], ["World",
                                // ...]] becomes "1": ["Hello", "World"].
                                newResultTextMap.get(key).add((String) ZoneTextEntry.get(0));
                            }
                        }
                        // When there are no pages, result stays the full JSON.
                        result = JSON.serialize(newResultTextMap);
                    }
                }
                headers.put("metadata", JSON.serialize(resultMap.get("metadata")));

                // The languages header holds a single entry, from the detected language to "HIGH".
                // The anonymous HashMap subclass can read resultMap only because that variable is
                // never reassigned.
                headers.put("languages", JSON.serialize(new HashMap<String, String>() {{
                    put((String) resultMap.get("language"), "HIGH");
                }}));

            }

            if (result != null){
                headers.remove("Content-Length");
                // The length is counted in Java chars of result.
                headers.put("Content-Length", result.length());
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Lengt: {0}", result.length());

                headers.remove("Content-Type");
                headers.put("Content-Type", "application/json");
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Type: application/json");
            }

        } catch (Exception ex) {
            // On failure the body becomes empty and languages carries an error entry. Content-Type
            // and Content-Length keep their incoming values, and metadata is left as it was.
            result = "";
            headers.put("languages", JSON.serialize(new HashMap<String, String>() {{
                put("error", "PARSEERROR");
            }}));
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while parsing text, metadata and language.", ex);
        } finally {
            // The stream is closed before the files it may read from are deleted.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing InputStream.", ex);
                }
            }
            // The boolean results of these deletes are ignored. Files left behind in tempPath are
            // later removed by CleanOut once they are old enough.
            if (tmpImageMagickOutputDummyFile != null) {
                tmpImageMagickOutputDummyFile.delete();
            }
            if (tmpWKHtmlToPdfOutputDummyFile != null && tmpWKHtmlToPdfOutputDummyFile.exists()) {
                tmpWKHtmlToPdfOutputDummyFile.delete();
            }
            if (tmpMsgOutputDummyFile != null && tmpMsgOutputDummyFile.exists()) {
                tmpMsgOutputDummyFile.delete();
            }
            if (tmpEmlOutputDummyFile != null && tmpEmlOutputDummyFile.exists()) {
                tmpEmlOutputDummyFile.delete();
            }
            if (tmpGSOutputDummyFile != null && tmpGSOutputDummyFile.exists()) {
                tmpGSOutputDummyFile.delete();
            }
            if (tmpTesseractGrayOutputDummyFile != null && tmpTesseractGrayOutputDummyFile.exists()) {
                tmpTesseractGrayOutputDummyFile.delete();
            }
            if (tmpInputFile != null) {
                tmpInputFile.delete();
            }

        }
        return result;
    }

}
