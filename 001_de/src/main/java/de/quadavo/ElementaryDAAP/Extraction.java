/*
 * Holds two message handlers that take a document's bytes and headers and answer with JSON or
 * plain text. Both write the body to a temporary file in ElementaryDAAP.tempPath, with a suffix
 * chosen by ImageProcessing.getSupportedContentTypes. extraction turns anything but a PDF that
 * already has text into a PDF through Conversion, then reads one area or every word.
 * barcodeExtraction renders every page into a multi-page TIFF and decodes the barcodes on each
 * page with ZXing. Both replace Content-Length and Content-Type in the shared headers map, answer
 * "" on any exception and delete their temporary files in finally.
 */
package de.quadavo.ElementaryDAAP;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.mongodb.util.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Reads the text of a document, or of an area of one page, and the barcodes on its pages.
 */
public class Extraction {

    /**
     * With the headers page, x, y, width and height (page 1 is the first page; the area in PDF points
     * from the top left) the text of that area as text/plain, otherwise every word per page as JSON.
     * A document that is not a PDF with text is converted (with OCR) first. On any failure it returns
     * an empty string.
     */
    public String extraction(@Body byte[] body, @Headers Map<String, Object> headers) {
        // Each header lookup gives null when the key is absent and otherwise the value's toString,
        // so non-string header values are accepted.
        String filename = headers.get("filename") == null ? null : headers.get("filename").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Filename: {0}", filename);

        String CamelFileNameOnly = headers.get("CamelFileNameOnly") == null ? null : headers.get("CamelFileNameOnly").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "CamelFileNameOnly: {0}", CamelFileNameOnly);

        String ContentType = headers.get("Content-Type") == null ? null : headers.get("Content-Type").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Content-Type: {0}", ContentType);

        String page = headers.get("page") == null ? null : headers.get("page").toString();
        String x = headers.get("x") == null ? null : headers.get("x").toString();
        String y = headers.get("y") == null ? null : headers.get("y").toString();
        String width = headers.get("width") == null ? null : headers.get("width").toString();
        String height = headers.get("height") == null ? null : headers.get("height").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Page: {0}, x: {1}, y: {2}, width: {3}, height: {4}", new Object[]{page, x, y, width, height});

        // CamelFileNameOnly is only the fallback; both may be null, and getSupportedContentTypes
        // then gets null as the name.
        if (filename == null) {
            filename = CamelFileNameOnly;
        }

        String result = null;
        String resultType = "application/json";
        File tmpInputFile = null;
        File tmpPdfFile = null;
        PDDocument pdDocument = null;
        try {
            ImageProcessing imageProcessing = new ImageProcessing();

            // The extension only names the temporary file; null or empty becomes "tmp", so "x.bin"
            // with no known type gives a file such as tmp123.tmp.
            String ext = imageProcessing.getSupportedContentTypes(filename, ContentType, body);
            if (ext == null || ext.isEmpty()) {
                ext = "tmp";
            }
            // createTempFile needs tempPath to be an existing folder; otherwise the IOException
            // lands in the catch below and the answer is "".
            tmpInputFile = File.createTempFile("tmp", "." + ext, new File(ElementaryDAAP.tempPath));
            FileUtils.writeByteArrayToFile(tmpInputFile, body);

            File pdfFile = tmpInputFile;
            // The condition short-circuits, so isOcrPdf runs only for a PDF extension. A PDF
            // without text and every other type are converted. Conversion gets a copy of the
            // headers, so header changes it makes do not reach this exchange.
            if (!imageProcessing.pdfExtensions.contains(ext) || !imageProcessing.isOcrPdf(tmpInputFile.getPath(), null, null, null)) {
                tmpPdfFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                Map<String, Object> conversionHeaders = new HashMap<>(headers);
                FileUtils.writeByteArrayToFile(tmpPdfFile, new Conversion().conversion(body, conversionHeaders));
                pdfFile = tmpPdfFile;
            }

            // All five headers are needed; with any one missing the whole document is read
            // instead. The values go through Integer.parseInt, so "10.5" throws and yields "". The
            // page header is 1-based: "1" becomes index 0.
            if (page != null && x != null && y != null && width != null && height != null) {
                pdDocument = PDDocument.load(pdfFile);
                result = imageProcessing.extract(pdDocument, Integer.parseInt(page) - 1, Integer.parseInt(x), Integer.parseInt(y),
                        Integer.parseInt(width), Integer.parseInt(height));
                resultType = "text/plain";
            } else {
                // The word lists from extractAll are serialized with the MongoDB JSON helper;
                // resultType stays application/json.
                result = JSON.serialize(imageProcessing.extractAll(pdfFile));
            }

            // The headers are replaced only after a result exists; on failure the caller's
            // original Content-Length and Content-Type stay in the map.
            headers.remove("Content-Length");
            headers.put("Content-Length", result.length());
            ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Lengt: {0}", result.length());

            headers.remove("Content-Type");
            headers.put("Content-Type", resultType);
            ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Type: {0}", resultType);

        } catch (Exception ex) {
            result = "";
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while extracting text.", ex);
        } finally {
            // A failure while closing is caught and logged so the temporary files below are still
            // deleted.
            if (pdDocument != null) {
                try {
                    pdDocument.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing PDDocument.", ex);
                }
            }
            // tmpPdfFile is non-null only when the conversion branch ran; the result of delete is
            // ignored.
            if (tmpPdfFile != null && tmpPdfFile.exists()) {
                tmpPdfFile.delete();
            }
            if (tmpInputFile != null) {
                tmpInputFile.delete();
            }
        }
        return result;
    }

    /**
     * The barcodes on each page as JSON, page number to the decoded texts. On any failure it
     * returns an empty string.
     */
    public String barcodeExtraction(@Body byte[] body, @Headers Map<String, Object> headers) {
        String filename = headers.get("filename") == null ? null : headers.get("filename").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Filename: {0}", filename);

        String CamelFileNameOnly = headers.get("CamelFileNameOnly") == null ? null : headers.get("CamelFileNameOnly").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "CamelFileNameOnly: {0}", CamelFileNameOnly);

        String ContentType = headers.get("Content-Type") == null ? null : headers.get("Content-Type").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Content-Type: {0}", ContentType);

        if (filename == null) {
            filename = CamelFileNameOnly;
        }

        String result = null;
        File tmpInputFile = null;
        File tmpImageMagickOutputDummyFile = null;
        try {
            ImageProcessing imageProcessing = new ImageProcessing();

            String ext = imageProcessing.getSupportedContentTypes(filename, ContentType, body);
            if (ext == null || ext.isEmpty()) {
                ext = "tmp";
            }
            tmpInputFile = File.createTempFile("tmp", "." + ext, new File(ElementaryDAAP.tempPath));
            FileUtils.writeByteArrayToFile(tmpInputFile, body);

            // Every page becomes a TIFF page.
            tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".tif", new File(ElementaryDAAP.tempPath));
            // The "Pages" probe returns text, and only the part before the first comma is used as
            // the page count: "5,1" gives 5. A null or empty answer leaves pageCount null, and a
            // non-number throws into the catch.
            String pages = imageProcessing.process(tmpInputFile.getPath(), null, "Pages", imageProcessing.pages, null);
            Integer pageCount = null;
            if (pages != null && !pages.isEmpty()) {
                pageCount = Integer.valueOf(pages.split(",")[0]);
            }
            // The TIFF goes to the temporary .tif created above, so its path is unique within
            // tempPath; the page count and normal thread priority are passed through.
            imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toImageConversion, pageCount, false, Thread.NORM_PRIORITY);

            Map<DecodeHintType, Object> hints = new HashMap<>();
            // TRY_HARDER makes ZXing spend more time per image looking for codes.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // The generic reader stops at a page whose first try fails, as one with several QR codes does.
            List<MultipleBarcodeReader> barcodeReaders = new ArrayList<>();
            barcodeReaders.add(new QRCodeMultiReader());
            barcodeReaders.add(new GenericMultipleBarcodeReader(new MultiFormatReader()));
            // Page numbers from 1 map to the distinct decoded texts of that page.
            Map<Integer, List<String>> barcodes = new HashMap<>();
            try (ImageInputStream imageInputStream = ImageIO.createImageInputStream(tmpImageMagickOutputDummyFile)) {
                ImageReader imageReader = ImageIO.getImageReaders(imageInputStream).next();
                imageReader.setInput(imageInputStream);
                for (int page = 0; page < imageReader.getNumImages(true); page++) {
                    // A LinkedHashSet keeps the first-found order and drops a text that both
                    // readers decode.
                    Set<String> texts = new LinkedHashSet<>();
                    // Each page is decoded in full into memory and binarized once; both readers
                    // use the same bitmap.
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(imageReader.read(page))));
                    for (MultipleBarcodeReader barcodeReader : barcodeReaders) {
                        try {
                            for (Result barcode : barcodeReader.decodeMultiple(bitmap, hints)) {
                                texts.add(barcode.getText());
                            }
                        } catch (NotFoundException ex) {
                            // A reader that finds nothing only logs, and the next reader still
                            // gets the page.
                            ElementaryDAAP.LOGGER.log(Level.INFO, "No barcode on page {0}", page + 1);
                        }
                    }
                    // A page with no barcode is still present, with an empty list.
                    barcodes.put(page + 1, new ArrayList<>(texts));
                }
                // dispose is called only when every page was read without an exception.
                imageReader.dispose();
            }
            result = JSON.serialize(barcodes);

            headers.remove("Content-Length");
            headers.put("Content-Length", result.length());
            ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Lengt: {0}", result.length());

            headers.remove("Content-Type");
            headers.put("Content-Type", "application/json");
            ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Type: application/json");

        } catch (Exception ex) {
            result = "";
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while extracting barcodes.", ex);
        } finally {
            // Both temporary files are deleted even when decoding failed.
            if (tmpImageMagickOutputDummyFile != null && tmpImageMagickOutputDummyFile.exists()) {
                tmpImageMagickOutputDummyFile.delete();
            }
            if (tmpInputFile != null) {
                tmpInputFile.delete();
            }
        }
        return result;
    }

}
