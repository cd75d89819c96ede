/*
 * Turns an image message body into an enhanced TIFF for a Camel route. The body is written to a
 * temp file, and ImageProcessing reads its page count and compression, runs ImageMagick
 * enhancement, asks Tesseract for orientation and may rotate the result. On success the TIFF bytes
 * are returned and the length, name and type headers are rewritten to match. Otherwise the
 * original body comes back with headers unchanged. Temp files live in tempPath and are deleted
 * whatever the outcome.
 */
package de.quadavo.ElementaryDAAP;

import static de.quadavo.ElementaryDAAP.ElementaryDAAP.LOGGER;
import static de.quadavo.ElementaryDAAP.ElementaryDAAP.tempPath;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.commons.io.FileUtils;

public class Enhancement {

    /**
     * This function enhances the image. 
     * If a failure happens, the delivered image will be delivered to the destination without enhancement
     * @param body
     * @param headers
     * @return 
     */
    public byte[] enhancement(@Body byte[] body, @Headers Map<String, Object> headers) {
        // Each header is read null-safely, since any may be absent; the filename header wins over
        // CamelFileNameOnly.
        String filename = headers.get("filename") == null ? null : headers.get("filename").toString();
        LOGGER.log(Level.INFO, "Filename: {0}", filename);
        String camelFileNameOnly = headers.get("CamelFileNameOnly") == null ? null : headers.get("CamelFileNameOnly").toString();
        LOGGER.log(Level.INFO, "CamelFileNameOnly: {0}", camelFileNameOnly);
        String contentType = headers.get("Content-Type") == null ? null : headers.get("Content-Type").toString();
        LOGGER.log(Level.INFO, "Content-Type: {0}", contentType);
        filename = filename == null ? camelFileNameOnly : filename;
        File tmpInputFile = null, tmpImageMagickOutputDummyFile = null, tmpImageMagickRotateOutputDummyFile = null, tmpOrientationOutputDummyFile = null;
        try {
            ImageProcessing imageProcessing = new ImageProcessing();
            // ImageProcessing works on file paths, so the body is written out under an extension
            // derived from name, type and bytes. An empty or null result gets the suffix tmp and
            // still goes through the extension check below.
            String extension = imageProcessing.getSupportedContentTypes(filename, contentType, body);
            extension = extension == null || extension.isEmpty() ? "tmp" : extension;
            tmpInputFile = File.createTempFile("tmp", "." + extension, new File(tempPath));
            FileUtils.writeByteArrayToFile(tmpInputFile, body);
            byte[] newBody = null;
            if (imageProcessing.imagemagickExtensions.contains(extension)) {
                Integer pages = null;
                // createTempFile creates these outputs as empty files, which is why the
                // orientation check below tests the file's length and not only whether it exists.
                tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".tif", new File(tempPath));
                tmpImageMagickRotateOutputDummyFile = File.createTempFile("tmp", ".tif", new File(tempPath));
                tmpOrientationOutputDummyFile = File.createTempFile("tmp", ".osd", new File(tempPath));
                
                String output = imageProcessing.process(tmpInputFile.getPath(), null, "Pages", imageProcessing.pages, null);
                // Only the first comma-separated value counts, so output "3,3" gives 3 pages. Null
                // or empty output leaves pages null, and a non-numeric token throws into the
                // catch, which returns the body unchanged.
                pages = output == null || output.isEmpty() ? null : Integer.valueOf(output.split(",")[0]);
                String compression = "JPEG";
                // Extensions in jpegExtensions are taken as JPEG without a query. For others, a
                // compression result containing JPEG selects the JPEG enhancement arguments; a
                // null result throws into the catch.
                if (!imageProcessing.jpegExtensions.contains(extension)) {
                    compression = imageProcessing.process(tmpInputFile.getPath(), null, "Compression", imageProcessing.oldStyleJpeg, null);
                }
                if (compression.contains("JPEG")) {
                    imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.jpegEnhancement, pages, false, Thread.NORM_PRIORITY);
                } else {
                    imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.enhancement, pages, false, Thread.NORM_PRIORITY);
                }
                // Orientation is read from the enhanced TIFF, not from the input, so it reflects
                // the image that will be returned.
                imageProcessing.multiProcess(tmpImageMagickOutputDummyFile.getPath(), tmpOrientationOutputDummyFile.getPath(), "Tesseract", imageProcessing.orientation, pages, false, Thread.NORM_PRIORITY);
                if (tmpOrientationOutputDummyFile.exists() && tmpOrientationOutputDummyFile.length() > 0) {
                    imageProcessing.setRotate(tmpOrientationOutputDummyFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), tmpImageMagickRotateOutputDummyFile.getPath());
                    // The rotate step runs, and its file is returned, only when setRotate leaves
                    // more than three entries in rotate. The paths were already given to
                    // setRotate, so process gets null for both.
                    if (imageProcessing.rotate.size() > 3) {
                        imageProcessing.process(null, null, "Rotate", imageProcessing.rotate, null);
                        newBody = FileUtils.readFileToByteArray(tmpImageMagickRotateOutputDummyFile);
                    } else {
                        newBody = FileUtils.readFileToByteArray(tmpImageMagickOutputDummyFile);
                    }
                } else {
                    newBody = FileUtils.readFileToByteArray(tmpImageMagickOutputDummyFile);
                }
            } 
            if (newBody != null && newBody.length > 0) {
                headers.remove("Content-Length");
                headers.put("Content-Length", newBody.length);
                LOGGER.log(Level.INFO, "New Content-Lengt: {0}", newBody.length);
                
                // Headers change only after a non-empty result, so name, length and type all
                // describe the returned TIFF.
                String newFilename = imageProcessing.changeFiletype(filename, "tif");
                headers.remove("filename");
                headers.put("filename", newFilename);
                LOGGER.log(Level.INFO, "New Filename: {0}", newFilename);
                
                String newCamelFilename = imageProcessing.changeFiletype(camelFileNameOnly, "tif");
                headers.remove("CamelFileNameOnly");
                headers.put("CamelFileNameOnly", newCamelFilename);
                LOGGER.log(Level.INFO, "New CamelFileName: {0}", newCamelFilename);
                
                headers.remove("Content-Type");
                headers.put("Content-Type", "image/tiff");
                LOGGER.log(Level.INFO, "New Content-Type: image/tiff");
                
                headers.remove("mimeType");
                headers.put("mimeType", "image/tiff");
                LOGGER.log(Level.INFO, "New MimeType: image/tiff");
                
                return newBody;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while enhancing.", ex);
        } finally {
            if (tmpOrientationOutputDummyFile != null && tmpOrientationOutputDummyFile.exists())
                tmpOrientationOutputDummyFile.delete();
            if (tmpImageMagickRotateOutputDummyFile != null && tmpImageMagickRotateOutputDummyFile.exists())
                tmpImageMagickRotateOutputDummyFile.delete();
            if (tmpImageMagickOutputDummyFile != null && tmpImageMagickOutputDummyFile.exists())
                tmpImageMagickOutputDummyFile.delete();
            if (tmpInputFile != null && tmpInputFile.exists())
                tmpInputFile.delete();
        }
        // Reached for an extension outside imagemagickExtensions, an empty result or a caught
        // exception; the headers are left as they came in.
        return body;
    }
}
