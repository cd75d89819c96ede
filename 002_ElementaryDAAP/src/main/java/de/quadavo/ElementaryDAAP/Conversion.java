/*
 * Converts a message body either into a JPEG thumbnail or into a PDF. Each method writes the body
 * to a temp file under ElementaryDAAP.tempPath and picks a pipeline from the extension that
 * ImageProcessing.getSupportedContentTypes derives from the filename, Content-Type and bytes. The
 * steps then run through extractEml, extractMsg, LibreOffice, ImageMagick, FFmpeg or Tesseract
 * calls on ImageProcessing. The four public methods take a Camel @Body byte array and the
 * message's @Headers map. When a method gets a non-empty result, it rewrites the length, name and
 * type headers in that map and returns the new bytes. In every other case it returns the bytes it
 * received, and its finally block deletes the working files it created.
 */
package de.quadavo.ElementaryDAAP;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Has no fields, so one instance can serve any number of messages. All per-call state lives in
 * locals and in a fresh ImageProcessing built inside each method.
 */
public class Conversion {

    /**
     * Produces a JPEG thumbnail. Every branch ends in an ImageMagick run with the thumbnail
     * argument list, writing to a .jpg temp file whose bytes become the result. Each branch first
     * reaches something ImageMagick can read: a PDF for mail, a PNG from LibreOffice for office
     * files, a frame from FFmpeg for video, or the input itself for images. Steps run with
     * Thread.MIN_PRIORITY, whereas the PDF methods pass NORM or MAX.
     */
    public byte[] thumbnailConversion(@Body byte[] data, @Headers Map<String, Object> headers) {
        // A missing header yields null rather than a string. toString() accepts any header value
        // type the route put there.
        String filename = headers.get("filename") == null ? null : headers.get("filename").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Filename: {0}", filename);

        String camelFileNameOnly = headers.get("CamelFileNameOnly") == null ? null : headers.get("CamelFileNameOnly").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "CamelFileNameOnly: {0}", camelFileNameOnly);

        String contentType = headers.get("Content-Type") == null ? null : headers.get("Content-Type").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Content-Type: {0}", contentType);

        // Without a "filename" header, the name Camel's file component stores in CamelFileNameOnly
        // is used, both for type detection and for the renamed header later.
        if (filename == null) {
            filename = camelFileNameOnly;
        }

        // Declared before the try so that the finally block can delete whichever files were
        // actually created. A null here means that step never ran.
        File tmpInputFile = null;
        File tmpEmlOutputDummyFile = null;
        File tmpMsgOutputDummyFile = null;
        File tmpLibreOfficeOutputDummyFile = null;
        File tmpLockOutputDummyFile = null;
        File tmpImageMagickOutputDummyFile = null;
        File tmpPoiOutputDummyFile = null;
        File tmpFFmpegOutputDummyFile = null;
        PDDocument pdf = null;

        try {
            ImageProcessing imageProcessing = new ImageProcessing();
            byte[] returnValue = null;

            // Type detection may look at all three inputs: the name, the declared Content-Type and
            // the raw bytes. The result decides both the temp file suffix and which list-based
            // branch below runs.
            String extension = imageProcessing.getSupportedContentTypes(filename, contentType, data);
            // Falls back to "tmp" so the temp file still gets a suffix. Whether any branch then
            // runs depends on whether "tmp" is in one of ImageProcessing's extension lists; if
            // none matches, returnValue stays null and the original body is returned.
            if (extension == null || extension.isEmpty()) {
                extension = "tmp";
            }
            // File.createTempFile reserves a new, unique name, so concurrent calls never write to
            // the same input file. Keeping the detected extension in the name matters because the
            // LibreOffice output path is later predicted from this path.
            tmpInputFile = File.createTempFile("tmp", "." + extension, new File(ElementaryDAAP.tempPath));
            FileUtils.writeByteArrayToFile(tmpInputFile, data);

            // Mail messages are first turned into a PDF by extractEml; the false flag differs from
            // conversion(), which passes true. The thumbnail is then rendered from that PDF rather
            // than from the raw message.
            if (imageProcessing.emlExtensions.contains(extension)) {
                tmpEmlOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".jpg", new File(ElementaryDAAP.tempPath));
                imageProcessing.extractEml(tmpInputFile.getPath(), tmpEmlOutputDummyFile.getPath(), false);
                imageProcessing.multiProcess(tmpEmlOutputDummyFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.thumbnail, null, false, Thread.MIN_PRIORITY);
                returnValue = FileUtils.readFileToByteArray(tmpImageMagickOutputDummyFile);
            } else if (imageProcessing.msgExtensions.contains(extension)) {
                tmpMsgOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".jpg", new File(ElementaryDAAP.tempPath));
                imageProcessing.extractMsg(tmpInputFile.getPath(), tmpMsgOutputDummyFile.getPath(), false);
                imageProcessing.multiProcess(tmpMsgOutputDummyFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.thumbnail, null, false, Thread.MIN_PRIORITY);
                returnValue = FileUtils.readFileToByteArray(tmpImageMagickOutputDummyFile);
            } else if (imageProcessing.libreOfficeExtensions.contains(extension)) {
                tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".jpg", new File(ElementaryDAAP.tempPath));
                // Spreadsheets are first rewritten by fitToPage into a second temp file with the
                // same extension, and LibreOffice converts that copy instead of the original.
                if (imageProcessing.excelExtensions.contains(extension)) {
                    tmpPoiOutputDummyFile = File.createTempFile("tmp", "." + extension, new File(ElementaryDAAP.tempPath));
                    imageProcessing.fitToPage(tmpInputFile.getPath(), tmpPoiOutputDummyFile.getPath());
                    imageProcessing.multiProcess(tmpPoiOutputDummyFile.getPath(), tmpPoiOutputDummyFile.getParent(), "LibreOffice", imageProcessing.pngoffice, null, false, Thread.MIN_PRIORITY);
                    // The expected output is the converted file's path with its type changed to
                    // png, in the same directory LibreOffice was given as output target.
                    tmpLibreOfficeOutputDummyFile = new File(imageProcessing.changeFiletype(tmpPoiOutputDummyFile.getPath(), "png"));
                    // LibreOffice's lock file for the converted file, for example
                    // ".~lock.tmp123.xlsx#" beside "tmp123.xlsx". Its presence is taken as the
                    // conversion still running.
                    tmpLockOutputDummyFile = new File(tmpPoiOutputDummyFile.getParent(), ".~lock." + tmpPoiOutputDummyFile.getName() + "#");
                } else {
                    imageProcessing.multiProcess(tmpInputFile.getPath(), tmpInputFile.getParent(), "LibreOffice", imageProcessing.pngoffice, null, false, Thread.MIN_PRIORITY);
                    tmpLibreOfficeOutputDummyFile = new File(imageProcessing.changeFiletype(tmpInputFile.getPath(), "png"));
                    tmpLockOutputDummyFile = new File(tmpInputFile.getParent(), ".~lock." + tmpInputFile.getName() + "#");
                }
                // Polls every 100 ms while the lock file exists and the PNG has not appeared, for
                // at most timeout/10 rounds. With timeout "300" that is 30 sleeps, about 3
                // seconds. If the lock is already gone, the loop does not wait at all. Because of
                // short-circuiting, timeout is only parsed when the first two conditions hold, and
                // a non-numeric value then throws into the outer catch.
                int i = 0;
                while (tmpLockOutputDummyFile.exists() && !tmpLibreOfficeOutputDummyFile.exists() && i++ < (Integer.parseInt(ElementaryDAAP.timeout) / 10)) {
                    Thread.sleep(100);
                }
                // If the PNG never appeared, ImageMagick has no input; reading the empty or
                // missing .jpg then ends either in an empty result or in FileNotFoundException,
                // and both return the original body.
                imageProcessing.multiProcess(tmpLibreOfficeOutputDummyFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.thumbnail, null, false, Thread.MIN_PRIORITY);
                returnValue = FileUtils.readFileToByteArray(tmpImageMagickOutputDummyFile);
            } else if (imageProcessing.imagemagickExtensions.contains(extension)) {
                tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".jpg", new File(ElementaryDAAP.tempPath));
                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.thumbnail, null, false, Thread.MIN_PRIORITY);
                returnValue = FileUtils.readFileToByteArray(tmpImageMagickOutputDummyFile);
            } else if (imageProcessing.ffmpegExtensions.contains(extension)) {
                tmpFFmpegOutputDummyFile = File.createTempFile("tmp", ".jpg", new File(ElementaryDAAP.tempPath));
                tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".jpg", new File(ElementaryDAAP.tempPath));
                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpFFmpegOutputDummyFile.getPath(), "FFmpeg", imageProcessing.video, null, false, Thread.MIN_PRIORITY);
                imageProcessing.multiProcess(tmpFFmpegOutputDummyFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.thumbnail, null, false, Thread.MIN_PRIORITY);
                returnValue = FileUtils.readFileToByteArray(tmpImageMagickOutputDummyFile);
            }

            // An empty array counts as a failed conversion, just like null. In that case the
            // headers stay as they came in and the original body is returned below.
            if (returnValue != null && returnValue.length > 0) {
                headers.remove("Content-Length");
                // Holds the byte count of the thumbnail as an Integer; a 24,576-byte JPEG sets
                // Content-Length to 24576.
                headers.put("Content-Length", returnValue.length);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Lengt: {0}", returnValue.length);

                // The outgoing name keeps the incoming base name but gets the jpg type, via the
                // same changeFiletype helper used above to locate LibreOffice output.
                String returnFilename = imageProcessing.changeFiletype(filename, "jpg");
                headers.remove("filename");
                headers.put("filename", returnFilename);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Filename: {0}", returnFilename);

                // CamelFileNameOnly is converted separately from its own original value, so the
                // two headers can differ if they differed on input.
                returnFilename = imageProcessing.changeFiletype(camelFileNameOnly, "jpg");
                headers.remove("CamelFileNameOnly");
                headers.put("CamelFileNameOnly", returnFilename);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New CamelFileNameOnly: {0}", returnFilename);

                // Both type headers are set to the same value, so consumers that read either one
                // see a JPEG.
                headers.remove("Content-Type");
                headers.put("Content-Type", "image/jpeg");
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Type: image/jpeg");

                headers.remove("mimeType");
                headers.put("mimeType", "image/jpeg");
                ElementaryDAAP.LOGGER.log(Level.INFO, "New MimeType: image/jpeg");

                // With Camel bean binding, the returned array becomes the new message body, and
                // the headers map was changed in place above.
                return returnValue;
            }
        } catch (Exception ex) {
            // Catches every failure from any step: I/O, a failed external tool, an unparsable
            // timeout, an interrupted sleep. It only logs, so execution falls through to return
            // the unchanged body.
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while converting.", ex);
        } finally {
            // Clean up
            if (pdf != null) {
                try {
                    pdf.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing PDDocument.", ex);
                }
            }

            // Each file is deleted only if it was created and still exists. The LibreOffice output
            // and lock paths are derived rather than created here, so they may legitimately be
            // absent.
            if (tmpFFmpegOutputDummyFile != null && tmpFFmpegOutputDummyFile.exists()) {
                tmpFFmpegOutputDummyFile.delete();
            }

            if (tmpPoiOutputDummyFile != null && tmpPoiOutputDummyFile.exists()) {
                tmpPoiOutputDummyFile.delete();
            }

            if (tmpImageMagickOutputDummyFile != null && tmpImageMagickOutputDummyFile.exists()) {
                tmpImageMagickOutputDummyFile.delete();
            }

            if (tmpLockOutputDummyFile != null && tmpLockOutputDummyFile.exists()) {
                tmpLockOutputDummyFile.delete();
            }

            if (tmpLibreOfficeOutputDummyFile != null && tmpLibreOfficeOutputDummyFile.exists()) {
                tmpLibreOfficeOutputDummyFile.delete();
            }

            if (tmpMsgOutputDummyFile != null && tmpMsgOutputDummyFile.exists()) {
                tmpMsgOutputDummyFile.delete();
            }

            if (tmpEmlOutputDummyFile != null && tmpEmlOutputDummyFile.exists()) {
                tmpEmlOutputDummyFile.delete();
            }

            // The input copy is removed last; it is the only file every branch creates.
            if (tmpInputFile != null && tmpInputFile.exists()) {
                tmpInputFile.delete();
            }
        }

        // Reached after an exception, an empty result or an extension no branch handles. The
        // caller then gets the original bytes back.
        return data;
    }

    /**
     * Produces a PDF, running its steps with Thread.MAX_PRIORITY. When an "id" header is present,
     * the result is also stored encrypted as cache_<id>_<digits>.pdf in tempPath. A later call
     * with the same id is answered from that file without converting. PDF input, and any type no
     * branch handles, is returned unchanged, and no cache entry is written for PDF input.
     */
    public byte[] simpleConversion(@Body byte[] data, @Headers Map<String, Object> headers) {
        String filename = headers.get("filename") == null ? null : headers.get("filename").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Filename: {0}", filename);

        String camelFileNameOnly = headers.get("CamelFileNameOnly") == null ? null : headers.get("CamelFileNameOnly").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "CamelFileNameOnly: {0}", camelFileNameOnly);

        String contentType = headers.get("Content-Type") == null ? null : headers.get("Content-Type").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Content-Type: {0}", contentType);

        // An optional key for the encrypted result cache. A null or empty id disables both lookup
        // and storage.
        String givenId = headers.get("id") == null ? null : headers.get("id").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Id: {0}", givenId);

        if (filename == null) {
            filename = camelFileNameOnly;
        }

        File tmpInputFile = null;
        File tmpEmlOutputDummyFile = null;
        File tmpMsgOutputDummyFile = null;
        File tmpLibreOfficeOutputDummyFile = null;
        File tmpLockOutputDummyFile = null;
        File tmpPoiOutputDummyFile = null;
        File tmpImageMagickOutputDummyFile = null;
        File tmpSecretFile = null;

        try {
            ImageProcessing imageProcessing = new ImageProcessing();
            byte[] returnValue = null;

            // Looks for cache files left by earlier calls with the same id. Pattern.quote makes
            // characters such as "." or "+" in the id match literally, so id "A7" matches
            // "cache_A7_1234.pdf" but not "cache_A77_1234.pdf".
            List<File> tmpFiles = new ArrayList<File>();
            if (givenId != null && !givenId.isEmpty()) {
                tmpFiles.addAll(FileUtils.listFiles(new File(ElementaryDAAP.tempPath), new RegexFileFilter("cache_" + Pattern.quote(givenId) + "_-?\\d+\\.pdf"), null));
            }
            // Only the first file listFiles returns is used, even if several match.
            if (!tmpFiles.isEmpty()) {
                try {
                    // Setting the modification time to now marks the cache entry as used by this
                    // hit, before its content is read and decrypted.
                    tmpFiles.get(0).setLastModified(new Date().getTime());
                    byte[] finalData = FileUtils.readFileToByteArray(tmpFiles.get(0));
                    returnValue = imageProcessing.decrypt(finalData);
                } catch (Exception ex) {
                    tmpFiles.get(0).delete();
                }
            }

            // Conversion runs only on a cache miss or after a failed cache read.
            if (returnValue == null) {
                String extension = imageProcessing.getSupportedContentTypes(filename, contentType, data);
                if (extension == null || extension.isEmpty()) {
                    extension = "tmp";
                }
                tmpInputFile = File.createTempFile("tmp", "." + extension, new File(ElementaryDAAP.tempPath));
                FileUtils.writeByteArrayToFile(tmpInputFile, data);

                // A PDF needs no work: returnValue stays null, the headers are not touched, and
                // the incoming bytes are returned as they are.
                if (imageProcessing.pdfExtensions.contains(extension)) {
                    // nothing to do
                } else {
                    if (imageProcessing.emlExtensions.contains(extension)) {
                        tmpEmlOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                        imageProcessing.extractEml(tmpInputFile.getPath(), tmpEmlOutputDummyFile.getPath(), false);
                        returnValue = FileUtils.readFileToByteArray(tmpEmlOutputDummyFile);
                    } else if (imageProcessing.msgExtensions.contains(extension)) {
                        tmpMsgOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                        imageProcessing.extractMsg(tmpInputFile.getPath(), tmpMsgOutputDummyFile.getPath(), false);
                        returnValue = FileUtils.readFileToByteArray(tmpMsgOutputDummyFile);
                    } else if (imageProcessing.libreOfficeExtensions.contains(extension)) {
                        if (imageProcessing.excelExtensions.contains(extension)) {
                            // No directory is given here, so this copy and therefore the
                            // LibreOffice output and lock file, which are derived from its parent,
                            // live in the JVM's default temp directory rather than tempPath.
                            tmpPoiOutputDummyFile = File.createTempFile("tmp", "." + extension);
                            imageProcessing.fitToPage(tmpInputFile.getPath(), tmpPoiOutputDummyFile.getPath());
                            imageProcessing.multiProcess(tmpPoiOutputDummyFile.getPath(), tmpPoiOutputDummyFile.getParent(), "LibreOffice", imageProcessing.pdfoffice, null, false, Thread.MAX_PRIORITY);
                            tmpLibreOfficeOutputDummyFile = new File(imageProcessing.changeFiletype(tmpPoiOutputDummyFile.getPath(), "pdf"));
                            tmpLockOutputDummyFile = new File(tmpPoiOutputDummyFile.getParent(), ".~lock." + tmpPoiOutputDummyFile.getName() + "#");
                        } else {
                            imageProcessing.multiProcess(tmpInputFile.getPath(), tmpInputFile.getParent(), "LibreOffice", imageProcessing.pdfoffice, null, false, Thread.MAX_PRIORITY);
                            tmpLibreOfficeOutputDummyFile = new File(imageProcessing.changeFiletype(tmpInputFile.getPath(), "pdf"));
                            tmpLockOutputDummyFile = new File(tmpInputFile.getParent(), ".~lock." + tmpInputFile.getName() + "#");
                        }
                        // Same lock-file wait as in thumbnailConversion, but here the expected
                        // output is a PDF. With timeout "300" there are at most 30 sleeps of 100
                        // ms.
                        int i = 0;
                        while (tmpLockOutputDummyFile.exists() && !tmpLibreOfficeOutputDummyFile.exists() && i++ < (Integer.parseInt(ElementaryDAAP.timeout) / 10)) {
                            Thread.sleep(100);
                        }
                        // FileUtils.readFileToByteArray throws if LibreOffice never wrote the PDF,
                        // which lands in the catch and returns the original body.
                        returnValue = FileUtils.readFileToByteArray(tmpLibreOfficeOutputDummyFile);
                    } else if (imageProcessing.imagemagickExtensions.contains(extension)) {
                        // Runs the "Pages" probe on the input and parses the first comma-separated
                        // field of its output as an Integer, which every ImageMagick call below
                        // receives as pageNumber. For example, "4,..." gives 4, while an empty or
                        // null result leaves it null.
                        tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                        String retourString = imageProcessing.process(tmpInputFile.getPath(), null, "Pages", imageProcessing.pages, null);
                        Integer pageNumber = null;
                        if (retourString != null && !retourString.isEmpty()) {
                            pageNumber = Integer.valueOf(retourString.split(",")[0]);
                        }
                        // Files with a JPEG extension are assumed to be JPEG-compressed. Any other
                        // image is asked with the oldStyleJpeg "Compression" probe, and the answer
                        // is checked for the text "JPEG".
                        retourString = "JPEG";
                        if (!imageProcessing.jpegExtensions.contains(extension)) {
                            retourString = imageProcessing.process(tmpInputFile.getPath(), null, "Compression", imageProcessing.oldStyleJpeg, null);
                        }
                        // The JPEG case uses toJpegPdfConversion and every other case uses
                        // toPdfConversion, both writing to the reserved .pdf temp file.
                        if (retourString.contains("JPEG")) {
                            imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toJpegPdfConversion, pageNumber, false, Thread.MAX_PRIORITY);
                        } else {
                            imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toPdfConversion, pageNumber, false, Thread.MAX_PRIORITY);
                        }
                        returnValue = FileUtils.readFileToByteArray(tmpImageMagickOutputDummyFile);
                    }

                    // Caches whatever the conversion produced. createTempFile puts random digits
                    // between the prefix and ".pdf", which is the shape the lookup regex expects.
                    // This file is not removed in finally, so it outlives the call.
                    if (givenId != null && !givenId.isEmpty()) {
                        tmpSecretFile = File.createTempFile("cache_" + givenId + "_", ".pdf", new File(ElementaryDAAP.tempPath));
                        byte[] finalData = imageProcessing.encrypt(returnValue);
                        FileUtils.writeByteArrayToFile(tmpSecretFile, finalData);
                    }
                }
            }

            // The same rewrite applies whether the bytes came from the cache or from a fresh
            // conversion, so a cache hit also gets pdf names and types.
            if (returnValue != null && returnValue.length > 0) {
                headers.remove("Content-Length");
                headers.put("Content-Length", returnValue.length);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Lengt: {0}", returnValue.length);

                // The outgoing name takes the pdf type through changeFiletype, starting from the
                // original name, with CamelFileNameOnly used as a fallback.
                String returnFilename = imageProcessing.changeFiletype(filename, "pdf");
                headers.remove("filename");
                headers.put("filename", returnFilename);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Filename: {0}", returnFilename);

                returnFilename = imageProcessing.changeFiletype(camelFileNameOnly, "pdf");
                headers.remove("CamelFileNameOnly");
                headers.put("CamelFileNameOnly", returnFilename);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New CamelFileNameOnly: {0}", returnFilename);

                headers.remove("Content-Type");
                headers.put("Content-Type", "application/pdf");
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Type: application/pdf");

                headers.remove("mimeType");
                headers.put("mimeType", "application/pdf");
                ElementaryDAAP.LOGGER.log(Level.INFO, "New MimeType: application/pdf");

                // The returned PDF becomes the message body; the headers were updated in place
                // above.
                return returnValue;
            }
        } catch (Exception ex) {
            // Any step failure is logged here, and the unchanged body is returned below.
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while converting.", ex);
        } finally {
            // Clean up
            if (tmpImageMagickOutputDummyFile != null && tmpImageMagickOutputDummyFile.exists()) {
                tmpImageMagickOutputDummyFile.delete();
            }

            if (tmpPoiOutputDummyFile != null && tmpPoiOutputDummyFile.exists()) {
                tmpPoiOutputDummyFile.delete();
            }

            if (tmpLockOutputDummyFile != null && tmpLockOutputDummyFile.exists()) {
                tmpLockOutputDummyFile.delete();
            }

            if (tmpLibreOfficeOutputDummyFile != null && tmpLibreOfficeOutputDummyFile.exists()) {
                tmpLibreOfficeOutputDummyFile.delete();
            }

            if (tmpMsgOutputDummyFile != null && tmpMsgOutputDummyFile.exists()) {
                tmpMsgOutputDummyFile.delete();
            }

            if (tmpEmlOutputDummyFile != null && tmpEmlOutputDummyFile.exists()) {
                tmpEmlOutputDummyFile.delete();
            }

            if (tmpInputFile != null && tmpInputFile.exists()) {
                tmpInputFile.delete();
            }
        }

        // Reached on a PDF input, an unhandled type, an empty result or an exception.
        return data;
    }

    /**
     * Produces a PDF with the same branches as simpleConversion but with Thread.NORM_PRIORITY,
     * without the id-keyed cache and without the spreadsheet-specific temp directory difference.
     * It shares the pass-through of PDF input.
     */
    public byte[] pdfConversion(@Body byte[] data, @Headers Map<String, Object> headers) {
        String filename = headers.get("filename") == null ? null : headers.get("filename").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Filename: {0}", filename);

        String camelFileNameOnly = headers.get("CamelFileNameOnly") == null ? null : headers.get("CamelFileNameOnly").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "CamelFileNameOnly: {0}", camelFileNameOnly);

        String contentType = headers.get("Content-Type") == null ? null : headers.get("Content-Type").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Content-Type: {0}", contentType);

        if (filename == null) {
            filename = camelFileNameOnly;
        }

        File tmpInputFile = null;
        File tmpEmlOutputDummyFile = null;
        File tmpMsgOutputDummyFile = null;
        File tmpLibreOfficeOutputDummyFile = null;
        File tmpLockOutputDummyFile = null;
        File tmpPoiOutputDummyFile = null;
        File tmpImageMagickOutputDummyFile = null;

        try {
            ImageProcessing imageProcessing = new ImageProcessing();
            byte[] returnValue = null;

            String extension = imageProcessing.getSupportedContentTypes(filename, contentType, data);
            if (extension == null || extension.isEmpty()) {
                extension = "tmp";
            }
            tmpInputFile = File.createTempFile("tmp", "." + extension, new File(ElementaryDAAP.tempPath));
            FileUtils.writeByteArrayToFile(tmpInputFile, data);

            // PDF input leaves returnValue null, so the body and headers pass through unchanged.
            if (imageProcessing.pdfExtensions.contains(extension)) {
                // nothing to do
            } else {
                if (imageProcessing.emlExtensions.contains(extension)) {
                    tmpEmlOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                    imageProcessing.extractEml(tmpInputFile.getPath(), tmpEmlOutputDummyFile.getPath(), false);
                    returnValue = FileUtils.readFileToByteArray(tmpEmlOutputDummyFile);
                } else if (imageProcessing.msgExtensions.contains(extension)) {
                    tmpMsgOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                    imageProcessing.extractMsg(tmpInputFile.getPath(), tmpMsgOutputDummyFile.getPath(), false);
                    returnValue = FileUtils.readFileToByteArray(tmpMsgOutputDummyFile);
                } else if (imageProcessing.libreOfficeExtensions.contains(extension)) {
                    if (imageProcessing.excelExtensions.contains(extension)) {
                        // As in simpleConversion, this copy and the LibreOffice files next to it
                        // are placed in the default temp directory, not in tempPath.
                        tmpPoiOutputDummyFile = File.createTempFile("tmp", "." + extension);
                        imageProcessing.fitToPage(tmpInputFile.getPath(), tmpPoiOutputDummyFile.getPath());
                        imageProcessing.multiProcess(tmpPoiOutputDummyFile.getPath(), tmpPoiOutputDummyFile.getParent(), "LibreOffice", imageProcessing.pdfoffice, null, false, Thread.NORM_PRIORITY);
                        tmpLibreOfficeOutputDummyFile = new File(imageProcessing.changeFiletype(tmpPoiOutputDummyFile.getPath(), "pdf"));
                        tmpLockOutputDummyFile = new File(tmpPoiOutputDummyFile.getParent(), ".~lock." + tmpPoiOutputDummyFile.getName() + "#");
                    } else {
                        imageProcessing.multiProcess(tmpInputFile.getPath(), tmpInputFile.getParent(), "LibreOffice", imageProcessing.pdfoffice, null, false, Thread.NORM_PRIORITY);
                        tmpLibreOfficeOutputDummyFile = new File(imageProcessing.changeFiletype(tmpInputFile.getPath(), "pdf"));
                        tmpLockOutputDummyFile = new File(tmpInputFile.getParent(), ".~lock." + tmpInputFile.getName() + "#");
                    }
                    // Waits up to timeout/10 rounds of 100 ms while LibreOffice holds its lock and
                    // the PDF is still missing.
                    int i = 0;
                    while (tmpLockOutputDummyFile.exists() && !tmpLibreOfficeOutputDummyFile.exists() && i++ < (Integer.parseInt(ElementaryDAAP.timeout) / 10)) {
                        Thread.sleep(100);
                    }
                    returnValue = FileUtils.readFileToByteArray(tmpLibreOfficeOutputDummyFile);
                } else if (imageProcessing.imagemagickExtensions.contains(extension)) {
                    tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                    // The first field of the "Pages" probe, if any, is passed on as pageNumber. An
                    // unparsable field throws NumberFormatException into the catch below.
                    String retourString = imageProcessing.process(tmpInputFile.getPath(), null, "Pages", imageProcessing.pages, null);
                    Integer pageNumber = null;
                    if (retourString != null && !retourString.isEmpty()) {
                        pageNumber = Integer.valueOf(retourString.split(",")[0]);
                    }
                    retourString = "JPEG";
                    if (!imageProcessing.jpegExtensions.contains(extension)) {
                        retourString = imageProcessing.process(tmpInputFile.getPath(), null, "Compression", imageProcessing.oldStyleJpeg, null);
                    }
                    // Chooses the JPEG-specific ImageMagick argument list when the input has a
                    // JPEG extension or the compression probe reports JPEG.
                    if (retourString.contains("JPEG")) {
                        imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toJpegPdfConversion, pageNumber, false, Thread.NORM_PRIORITY);
                    } else {
                        imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toPdfConversion, pageNumber, false, Thread.NORM_PRIORITY);
                    }
                    returnValue = FileUtils.readFileToByteArray(tmpImageMagickOutputDummyFile);
                }
            }

            // Only a non-empty result changes headers. Otherwise the original body goes back with
            // its original headers.
            if (returnValue != null && returnValue.length > 0) {
                headers.remove("Content-Length");
                headers.put("Content-Length", returnValue.length);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Lengt: {0}", returnValue.length);

                String returnFilename = imageProcessing.changeFiletype(filename, "pdf");
                headers.remove("filename");
                headers.put("filename", returnFilename);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Filename: {0}", returnFilename);

                returnFilename = imageProcessing.changeFiletype(camelFileNameOnly, "pdf");
                headers.remove("CamelFileNameOnly");
                headers.put("CamelFileNameOnly", returnFilename);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New CamelFileNameOnly: {0}", returnFilename);

                headers.remove("Content-Type");
                headers.put("Content-Type", "application/pdf");
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Type: application/pdf");

                headers.remove("mimeType");
                headers.put("mimeType", "application/pdf");
                ElementaryDAAP.LOGGER.log(Level.INFO, "New MimeType: application/pdf");

                return returnValue;
            }
        } catch (Exception ex) {
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while converting.", ex);
        } finally {
            // Clean up
            if (tmpImageMagickOutputDummyFile != null && tmpImageMagickOutputDummyFile.exists()) {
                tmpImageMagickOutputDummyFile.delete();
            }

            if (tmpPoiOutputDummyFile != null && tmpPoiOutputDummyFile.exists()) {
                tmpPoiOutputDummyFile.delete();
            }

            if (tmpLockOutputDummyFile != null && tmpLockOutputDummyFile.exists()) {
                tmpLockOutputDummyFile.delete();
            }

            if (tmpLibreOfficeOutputDummyFile != null && tmpLibreOfficeOutputDummyFile.exists()) {
                tmpLibreOfficeOutputDummyFile.delete();
            }

            if (tmpMsgOutputDummyFile != null && tmpMsgOutputDummyFile.exists()) {
                tmpMsgOutputDummyFile.delete();
            }

            if (tmpEmlOutputDummyFile != null && tmpEmlOutputDummyFile.exists()) {
                tmpEmlOutputDummyFile.delete();
            }

            if (tmpInputFile != null && tmpInputFile.exists()) {
                tmpInputFile.delete();
            }
        }

        // The fallback return after any failure or any input this method leaves untouched.
        return data;
    }

    /**
     * Produces a PDF. Input that PDFBox can load and that has extractable text is returned
     * unchanged. Mail and office formats are converted as in pdfConversion, but the mail
     * extractors receive true. Images get a multi-stage run: ImageMagick to TIFF, Tesseract
     * orientation detection, an optional rotation, then colour and grey TIFFs. Those are passed to
     * Tesseract separately and merged into one PDF.
     */
    public byte[] conversion(@Body byte[] data, @Headers Map<String, Object> headers) {
        String filename = headers.get("filename") == null ? null : headers.get("filename").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Filename: {0}", filename);

        String camelFileNameOnly = headers.get("CamelFileNameOnly") == null ? null : headers.get("CamelFileNameOnly").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "CamelFileNameOnly: {0}", camelFileNameOnly);

        String contentType = headers.get("Content-Type") == null ? null : headers.get("Content-Type").toString();
        ElementaryDAAP.LOGGER.log(Level.INFO, "Content-Type: {0}", contentType);

        if (filename == null) {
            filename = camelFileNameOnly;
        }

        File tmpInputFile = null;
        File tmpEmlOutputDummyFile = null;
        File tmpMsgOutputDummyFile = null;
        File tmpLibreOfficeOutputDummyFile = null;
        File tmpLockOutputDummyFile = null;
        File tmpImageMagickOutputDummyFile = null;
        File tmpImageMagickColorOutputDummyFile = null;
        File tmpImageMagickGrayOutputDummyFile = null;
        File tmpPoiOutputDummyFile = null;
        File tmpTesseractColorOutputDummyFile = null;
        File tmpTesseractGrayOutputDummyFile = null;
        File tmpPDFBoxOutputDummyFile = null;
        File tmpImageMagickRotateOutputDummyFile = null;
        File tmpOrientationOutputDummyFile = null;
        // Kept open until the finally block so that the text probe below can read it, and closed
        // there on every path.
        PDDocument pdf = null;

        try {
            ImageProcessing imageProcessing = new ImageProcessing();
            byte[] returnValue = null;

            String extension = imageProcessing.getSupportedContentTypes(filename, contentType, data);
            if (extension == null || extension.isEmpty()) {
                extension = "tmp";
            }
            tmpInputFile = File.createTempFile("tmp", "." + extension, new File(ElementaryDAAP.tempPath));
            FileUtils.writeByteArrayToFile(tmpInputFile, data);

            // Any input is first tried as a PDF. Only a loaded document whose extracted text is
            // non-blank after trim() counts as a text PDF, which skips all conversion.
            boolean extractTextFromPDF = false;
            try {
                pdf = PDDocument.load(tmpInputFile);
                String text = imageProcessing.extractAll(pdf);
                if (text != null && !text.trim().isEmpty()) {
                    extractTextFromPDF = true;
                    ElementaryDAAP.LOGGER.log(Level.INFO, "Text pdf detected...");
                }
            } catch (Exception ex) {
                ElementaryDAAP.LOGGER.log(Level.INFO, "No text pdf detected...");
            }

            // A text PDF skips every branch, so returnValue stays null and the original PDF is
            // returned.
            if (!extractTextFromPDF) {
                if (imageProcessing.emlExtensions.contains(extension)) {
                    tmpEmlOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                    // These extractors get true here, while the thumbnail and plain PDF methods
                    // pass false.
                    imageProcessing.extractEml(tmpInputFile.getPath(), tmpEmlOutputDummyFile.getPath(), true);
                    returnValue = FileUtils.readFileToByteArray(tmpEmlOutputDummyFile);
                } else if (imageProcessing.msgExtensions.contains(extension)) {
                    tmpMsgOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                    imageProcessing.extractMsg(tmpInputFile.getPath(), tmpMsgOutputDummyFile.getPath(), true);
                    returnValue = FileUtils.readFileToByteArray(tmpMsgOutputDummyFile);
                } else if (imageProcessing.libreOfficeExtensions.contains(extension)) {
                    // Office formats follow the same LibreOffice path as pdfConversion, except
                    // that the spreadsheet copy is created in tempPath.
                    if (imageProcessing.excelExtensions.contains(extension)) {
                        tmpPoiOutputDummyFile = File.createTempFile("tmp", "." + extension, new File(ElementaryDAAP.tempPath));
                        imageProcessing.fitToPage(tmpInputFile.getPath(), tmpPoiOutputDummyFile.getPath());
                        imageProcessing.multiProcess(tmpPoiOutputDummyFile.getPath(), tmpPoiOutputDummyFile.getParent(), "LibreOffice", imageProcessing.pdfoffice, null, false, Thread.NORM_PRIORITY);
                        tmpLibreOfficeOutputDummyFile = new File(imageProcessing.changeFiletype(tmpPoiOutputDummyFile.getPath(), "pdf"));
                        tmpLockOutputDummyFile = new File(tmpPoiOutputDummyFile.getParent(), ".~lock." + tmpPoiOutputDummyFile.getName() + "#");
                    } else {
                        imageProcessing.multiProcess(tmpInputFile.getPath(), tmpInputFile.getParent(), "LibreOffice", imageProcessing.pdfoffice, null, false, Thread.NORM_PRIORITY);
                        tmpLibreOfficeOutputDummyFile = new File(imageProcessing.changeFiletype(tmpInputFile.getPath(), "pdf"));
                        tmpLockOutputDummyFile = new File(tmpInputFile.getParent(), ".~lock." + tmpInputFile.getName() + "#");
                    }
                    int i = 0;
                    while (tmpLockOutputDummyFile.exists() && !tmpLibreOfficeOutputDummyFile.exists() && i++ < (Integer.parseInt(ElementaryDAAP.timeout) / 10)) {
                        Thread.sleep(100);
                    }
                    returnValue = FileUtils.readFileToByteArray(tmpLibreOfficeOutputDummyFile);
                } else if (imageProcessing.imagemagickExtensions.contains(extension)) {
                    // All eight work files are reserved before any tool runs. That way later
                    // checks can use length() > 0 to tell whether a stage actually produced
                    // output, and the finally block can delete them all.
                    tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".tif", new File(ElementaryDAAP.tempPath));
                    tmpImageMagickColorOutputDummyFile = File.createTempFile("tmp", ".tif", new File(ElementaryDAAP.tempPath));
                    tmpImageMagickGrayOutputDummyFile = File.createTempFile("tmp", ".tif", new File(ElementaryDAAP.tempPath));
                    tmpTesseractColorOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                    tmpTesseractGrayOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                    tmpPDFBoxOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                    tmpImageMagickRotateOutputDummyFile = File.createTempFile("tmp", ".tif", new File(ElementaryDAAP.tempPath));
                    tmpOrientationOutputDummyFile = File.createTempFile("tmp", ".osd", new File(ElementaryDAAP.tempPath));

                    // Same page probe as in the PDF methods. The parsed first field becomes
                    // pageNumber for every ImageMagick and Tesseract call in this branch.
                    String retourString = imageProcessing.process(tmpInputFile.getPath(), null, "Pages", imageProcessing.pages, null);
                    Integer pageNumber = null;
                    if (retourString != null && !retourString.isEmpty()) {
                        pageNumber = Integer.valueOf(retourString.split(",")[0]);
                    }
                    retourString = "JPEG";
                    if (!imageProcessing.jpegExtensions.contains(extension)) {
                        retourString = imageProcessing.process(tmpInputFile.getPath(), null, "Compression", imageProcessing.oldStyleJpeg, null);
                    }
                    // The base TIFF is written with the JPEG-specific or generic image arguments,
                    // depending on the compression check. Orientation detection reads this TIFF.
                    if (retourString.contains("JPEG")) {
                        imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toJpegImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                    } else {
                        imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                    }
                    // Tesseract with the orientation arguments writes its result to the .osd temp
                    // file. If that file stays empty, both the rotation and the rotated file are
                    // skipped.
                    imageProcessing.multiProcess(tmpImageMagickOutputDummyFile.getPath(), tmpOrientationOutputDummyFile.getPath(), "Tesseract", imageProcessing.orientation, pageNumber, false, Thread.NORM_PRIORITY);

                    if (tmpOrientationOutputDummyFile.exists() && tmpOrientationOutputDummyFile.length() > 0) {
                        // setRotate receives the orientation result, the base TIFF and the rotate
                        // target. It fills the ImageProcessing rotate list that the next lines
                        // inspect and run.
                        imageProcessing.setRotate(tmpOrientationOutputDummyFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), tmpImageMagickRotateOutputDummyFile.getPath());

                        // Only when the rotate list holds more than three entries is the "Rotate"
                        // step run with that list, and the colour and grey images are then built
                        // from the rotated TIFF instead of the original input.
                        if (imageProcessing.rotate.size() > 3) {
                            imageProcessing.process(null, null, "Rotate", imageProcessing.rotate, null);
                            if (retourString.contains("JPEG")) {
                                imageProcessing.multiProcess(tmpImageMagickRotateOutputDummyFile.getPath(), tmpImageMagickColorOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toJpegImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                                imageProcessing.multiProcess(tmpImageMagickRotateOutputDummyFile.getPath(), tmpImageMagickGrayOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toJpegGrayImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                            } else {
                                imageProcessing.multiProcess(tmpImageMagickRotateOutputDummyFile.getPath(), tmpImageMagickColorOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                                imageProcessing.multiProcess(tmpImageMagickRotateOutputDummyFile.getPath(), tmpImageMagickGrayOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toGrayImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                            }
                        } else {
                            // With three or fewer rotate entries, both images are built directly
                            // from the input file, as when no orientation output exists.
                            if (retourString.contains("JPEG")) {
                                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickColorOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toJpegImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickGrayOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toJpegGrayImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                            } else {
                                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickColorOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickGrayOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toGrayImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                            }
                        }
                    } else {
                        if (retourString.contains("JPEG")) {
                            imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickColorOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toJpegImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                            imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickGrayOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toJpegGrayImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                        } else {
                            imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickColorOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                            imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickGrayOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toGrayImageConversion, pageNumber, false, Thread.NORM_PRIORITY);
                        }
                    }
                    // When both ImageMagick outputs are non-empty, Tesseract runs with pdfonly on
                    // the colour TIFF and with pdf on the grey TIFF. merge then combines the two
                    // PDFs into the PDFBox output, which becomes the result.
                    if (tmpImageMagickColorOutputDummyFile.length() > 0 && tmpImageMagickGrayOutputDummyFile.length() > 0) {
                        imageProcessing.multiProcess(tmpImageMagickColorOutputDummyFile.getPath(), tmpTesseractColorOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdfonly, pageNumber, false, Thread.NORM_PRIORITY);
                        imageProcessing.multiProcess(tmpImageMagickGrayOutputDummyFile.getPath(), tmpTesseractGrayOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdf, pageNumber, false, Thread.NORM_PRIORITY);
                        imageProcessing.merge(tmpTesseractColorOutputDummyFile.getPath(), tmpTesseractGrayOutputDummyFile.getPath(), tmpPDFBoxOutputDummyFile.getPath());
                        returnValue = FileUtils.readFileToByteArray(tmpPDFBoxOutputDummyFile);
                    } else {
                        // Fallback when the colour or grey image is empty: a single Tesseract pdf
                        // run on the rotated TIFF if one was written, otherwise on the base TIFF.
                        if (tmpImageMagickRotateOutputDummyFile.length() > 0) {
                            imageProcessing.multiProcess(tmpImageMagickRotateOutputDummyFile.getPath(), tmpTesseractColorOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdf, pageNumber, false, Thread.NORM_PRIORITY);
                        } else {
                            imageProcessing.multiProcess(tmpImageMagickOutputDummyFile.getPath(), tmpTesseractColorOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdf, pageNumber, false, Thread.NORM_PRIORITY);
                        }
                        returnValue = FileUtils.readFileToByteArray(tmpTesseractColorOutputDummyFile);
                    }
                }
            }

            // Empty output from the last stage counts as a failure, and the original body is
            // returned with its headers.
            if (returnValue != null && returnValue.length > 0) {
                headers.remove("Content-Length");
                headers.put("Content-Length", returnValue.length);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Lengt: {0}", returnValue.length);

                String returnFilename = imageProcessing.changeFiletype(filename, "pdf");
                headers.remove("filename");
                headers.put("filename", returnFilename);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Filename: {0}", returnFilename);

                returnFilename = imageProcessing.changeFiletype(camelFileNameOnly, "pdf");
                headers.remove("CamelFileNameOnly");
                headers.put("CamelFileNameOnly", returnFilename);
                ElementaryDAAP.LOGGER.log(Level.INFO, "New CamelFileNameOnly: {0}", returnFilename);

                headers.remove("Content-Type");
                headers.put("Content-Type", "application/pdf");
                ElementaryDAAP.LOGGER.log(Level.INFO, "New Content-Type: application/pdf");

                headers.remove("mimeType");
                headers.put("mimeType", "application/pdf");
                ElementaryDAAP.LOGGER.log(Level.INFO, "New MimeType: application/pdf");

                // The merged or single Tesseract PDF replaces the body, and the headers already
                // describe it as application/pdf.
                return returnValue;
            }
        } catch (Exception ex) {
            // Logs any exception from the probe-free stages, including tool failures and
            // unparsable page or timeout values, then falls through to return the original body.
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while converting.", ex);
        } finally {
            // Clean up
            if (pdf != null) {
                try {
                    pdf.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing PDDocument.", ex);
                }
            }

            // Deletes every stage file that exists, whether the stage ran, was skipped or failed.
            // Files reserved but never used are empty and are removed the same way.
            if (tmpOrientationOutputDummyFile != null && tmpOrientationOutputDummyFile.exists()) {
                tmpOrientationOutputDummyFile.delete();
            }

            if (tmpImageMagickRotateOutputDummyFile != null && tmpImageMagickRotateOutputDummyFile.exists()) {
                tmpImageMagickRotateOutputDummyFile.delete();
            }

            if (tmpPDFBoxOutputDummyFile != null && tmpPDFBoxOutputDummyFile.exists()) {
                tmpPDFBoxOutputDummyFile.delete();
            }

            if (tmpTesseractGrayOutputDummyFile != null && tmpTesseractGrayOutputDummyFile.exists()) {
                tmpTesseractGrayOutputDummyFile.delete();
            }

            if (tmpTesseractColorOutputDummyFile != null && tmpTesseractColorOutputDummyFile.exists()) {
                tmpTesseractColorOutputDummyFile.delete();
            }

            if (tmpPoiOutputDummyFile != null && tmpPoiOutputDummyFile.exists()) {
                tmpPoiOutputDummyFile.delete();
            }

            if (tmpImageMagickGrayOutputDummyFile != null && tmpImageMagickGrayOutputDummyFile.exists()) {
                tmpImageMagickGrayOutputDummyFile.delete();
            }

            if (tmpImageMagickColorOutputDummyFile != null && tmpImageMagickColorOutputDummyFile.exists()) {
                tmpImageMagickColorOutputDummyFile.delete();
            }

            if (tmpImageMagickOutputDummyFile != null && tmpImageMagickOutputDummyFile.exists()) {
                tmpImageMagickOutputDummyFile.delete();
            }

            if (tmpLockOutputDummyFile != null && tmpLockOutputDummyFile.exists()) {
                tmpLockOutputDummyFile.delete();
            }

            if (tmpLibreOfficeOutputDummyFile != null && tmpLibreOfficeOutputDummyFile.exists()) {
                tmpLibreOfficeOutputDummyFile.delete();
            }

            if (tmpMsgOutputDummyFile != null && tmpMsgOutputDummyFile.exists()) {
                tmpMsgOutputDummyFile.delete();
            }

            if (tmpEmlOutputDummyFile != null && tmpEmlOutputDummyFile.exists()) {
                tmpEmlOutputDummyFile.delete();
            }

            if (tmpInputFile != null && tmpInputFile.exists()) {
                tmpInputFile.delete();
            }
        }

        // Returned for text PDFs, unhandled types, empty results and all exceptions.
        return data;
    }
}
