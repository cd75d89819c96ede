/*
 * Drives external tools and document libraries to turn files into images, PDFs, text and metadata.
 * The constructor fills command lists, each an executable path from ElementaryDAAP followed by
 * options. process runs one such list as a child process with a timeout after adding the file
 * names, and multiProcess spreads these runs over pages on ElementaryDAAP's executor services,
 * then joins the per-page files into one PDF, TIFF or text file. Tika supplies metadata, per-page
 * words and languages, PDFBox and iText read and combine PDFs, and EML or MSG mail is rendered to
 * a PDF with its converted attachments appended. The rotate list stays null until setRotate builds
 * it.
 */
package de.quadavo.ElementaryDAAP;

import com.auxilii.msgparser.MsgParser;
import com.soldelor.image.tiff.TIFFTweaker;
import com.soldelor.io.FileCacheRandomAccessOutputStream;
import com.soldelor.io.RandomAccessOutputStream;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Image;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfAppearance;
import com.itextpdf.text.pdf.PdfBoolean;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.mongodb.util.JSON;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.compress.utils.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.langdetect.OptimaizeLangDetector;
import org.apache.tika.language.detect.LanguageResult;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Instances keep the prepared command lists as public, mutable fields. process copies a list
 * before adding to it, so the shared lists keep their contents across calls. The lists read
 * ElementaryDAAP's paths only while the constructor runs, so those paths must be set before the
 * first instance is made.
 */
public class ImageProcessing {

    /**
     * Used only by getSupportedContentTypes, which detects the type from the bytes rather than
     * from a file name.
     */
    private Tika tika = new Tika();

    /**
     * Extensions are stored without a dot and in lower case, and List.contains compares exactly,
     * so an extension such as PDF must be lower-cased before a lookup. Within this class,
     * multiProcess consults only the osd, pdf and tif lists.
     */
    public List<String> pdfExtensions = new ArrayList<>(Arrays.asList("pdf"));
    public List<String> emlExtensions = new ArrayList<>(Arrays.asList("eml"));
    public List<String> msgExtensions = new ArrayList<>(Arrays.asList("msg"));
    public List<String> osdExtensions = new ArrayList<>(Arrays.asList("osd"));
    public List<String> tifExtensions = new ArrayList<>(Arrays.asList("tif", "tiff"));
    public List<String> excelExtensions = new ArrayList<>(Arrays.asList("xlsx", "xls"));
    public List<String> jpegExtensions = new ArrayList<>(Arrays.asList("jpeg", "jpg"));
    /**
     * Some entries occur twice, such as xml, html and htm, which changes nothing for contains.
     * Several extensions also sit in other lists, such as xlsx and xls in excelExtensions and html
     * and htm in htmlExtensions, so membership alone does not pick one tool.
     */
    public List<String> libreOfficeExtensions = new ArrayList<>(
            Arrays.asList("oth", "odt", "ott", "sxw", "stw", "fodt", "xml", "docx", "docm", "dotx", "dotm", "doc", "wps", "dot", "wpt",
                    "hwp", "html", "htm", "lwp", "rtf", "txt", "wpd", "odm", "odc", "ods", "ots", "sxc", "stc", "fods", "xml", "xlsx",
                    "xltm", "xltx", "xlsb", "xls", "xlc", "xlm", "xlw", "xlk", "et", "xlt", "ett", "dif", "wk1", "wks", "123", "wb2", "csv",
                    "odp", "otp", "sti", "sxd", "fodp", "xml", "pptx", "pptm", "ppsx", "potx", "ppt", "dps", "pps", "pot", "dpt", "odg", "otg",
                    "sxd", "std", "cdr", "pub", "svgz", "vdx", "vsd", "vsdm", "vsdx", "html", "htm", "stw", "sxg", "odf", "sxm", "mml", "odb"));
    /**
     * Also holds pdf, tif, tiff, jpg, jpeg, ps and eps, which other lists name too, and avi, which
     * ffmpegExtensions also lists.
     */
    public List<String> imagemagickExtensions = new ArrayList<>(
            Arrays.asList("aai", "art", "arw", "avi", "avs", "bpg", "bmp", "bmp2", "bmp3", "brf", "cals", "cgm", "cin", "cmyk", "cmyka", "cr2",
                    "crw", "cur", "cut", "dcm", "dicom", "dcim", "dicm", "dcr", "dcx", "dds", "dib", "djvu", "dng", "dpx", "emf", "epdf", "epi",
                    "eps", "eps2", "eps3", "epsf", "epsi", "ept", "exr", "fax", "fig", "fits", "fpx", "gif", "gplt", "gray", "hdr", "hpgl", "hrz",
                    "ico", "info", "inline", "isobrl", "isobrl6", "jbig", "jng", "jp2", "jpt", "j2c", "j2k", "jpeg", "jpg", "jxr", "json", "man",
                    "mat", "miff", "mono", "mng", "m2v", "mpeg", "mpc", "mpr", "mrw", "msl", "mtv", "mvg", "nef", "orf", "otb", "p7", "palm", "pam",
                    "clipboard", "pbm", "pcd", "pcds", "pcl", "pcx", "pdb", "pdf", "pef", "pfa", "pfb", "pfm", "pgm", "picon", "pict", "pix", "png",
                    "png8", "png00", "png24", "png32", "png48", "png64", "pnm", "ppm", "ps", "ps2", "ps3", "psb", "psd", "ptif", "pwp", "rad", "raf",
                    "rgb", "rgba", "rfg", "rla", "rle", "sct", "sfw", "sgi", "shtml", "sid", "mrsid", "sparse-color", "sun", "svg", "tga", "tiff",
                    "tif", "tim", "ttf", "ubrl", "ubrl6", "uil", "uyvy", "vicar", "viff", "wbmp", "wdp", "webp", "wmf", "wpg", "x", "xbm", "xcf",
                    "xpm", "xwd", "x3f", "ycbcr", "ycbcra", "yuv"));
    public List<String> ffmpegExtensions = new ArrayList<>(Arrays.asList("flv", "f4v", "mp4", "mov", "3gp", "3g2", "qt", "webm", "ogg", "avi"));
    public List<String> psExtensions = new ArrayList<>(Arrays.asList("ps", "eps"));
    public List<String> htmlExtensions = new ArrayList<>(Arrays.asList("html", "htm"));

    /**
     * Each command list is a whole command line with the executable first. process appends the
     * input path and then the output path, with tool-specific flags around them for some names, so
     * every option here comes before the file names. Only this list is created at its declaration;
     * the others are created in the constructor.
     */
    public List<String> enhancement = new ArrayList<>();
    public List<String> jpegEnhancement;
    public List<String> thumbnail;
    public List<String> toPdfConversion;
    public List<String> toJpegPdfConversion;
    public List<String> toGrayPdfConversion;
    public List<String> toJpegGrayPdfConversion;
    public List<String> toImageConversion;
    public List<String> toJpegImageConversion;
    public List<String> toGrayImageConversion;
    public List<String> toJpegGrayImageConversion;
    /**
     * Null until setRotate builds it. Unlike the other lists, it carries its own input and output
     * paths, and every setRotate call replaces it, so two calls on one instance overwrite each
     * other's command.
     */
    public List<String> rotate;
    public List<String> oldStyleJpeg;
    public List<String> pages;
    public List<String> pdf;
    public List<String> pdfonly;
    public List<String> orientation;
    public List<String> pdfoffice;
    public List<String> pngoffice;
    public List<String> video;
    public List<String> psToPdfConversion;
    public List<String> htmlToPdfConversion;

    /**
     * Builds every command list once per instance from ElementaryDAAP's tool paths, with the
     * platform file separator between directory and executable, e.g. an ImageMagick path of
     * /opt/im gives /opt/im/convert on Linux. ps2pdf and wkhtmltopdf get no directory.
     */
    public ImageProcessing() {
        // Image enhancement with lzw compression.
        enhancement.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        enhancement.add("-compress"); // Specify lzw compression algorithm
        enhancement.add("lzw"); // Use lzw compression
        enhancement.add("-density"); // Specify pixel density for the svg images
        enhancement.add("300"); // Horizontal and vertical density of the image in pixels per inch
        enhancement.add("-alpha"); // Specify the action to take on the alpha value
        enhancement.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        enhancement.add("-depth"); // Specify the bit depth
        enhancement.add("8"); // 8 bits per pixel component
        enhancement.add("-deskew"); // Straighten the image, so that the text lines are horizontal
        enhancement.add("40%"); // Deskew threshold of 40%
        enhancement.add("-define"); // Define a specific image format option
        enhancement.add("pdf:stop-on-error=true"); // Specify to stop on error
        enhancement.add("-despeckle"); // Reduce the speckles in the image
        enhancement.add("-normalize"); // Increase the contrast in the image by stretching the range of intensity
        enhancement.add("-filter"); // Use this type of filter when resizing or distorting the image
        enhancement.add("triangle"); // Use the bilinear filter
        enhancement.add("-sharpen"); // Sharpen the image
        enhancement.add("0x1"); // Radius 0 (automatic) and sigma 1

        // Image enhancement with jpeg compression.
        jpegEnhancement = new ArrayList<>();
        jpegEnhancement.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        // Apart from this compression pair and the added -quality 100, the list matches
        // enhancement option for option, so keep the two in step when changing a shared option.
        jpegEnhancement.add("-compress"); // Specify jpeg compression algorithm
        jpegEnhancement.add("jpeg"); // Use jpeg compression
        jpegEnhancement.add("-quality"); // Specify the JPEG compression factor
        jpegEnhancement.add("100"); // 100 for highest quality (value between 0 and 100)
        jpegEnhancement.add("-density"); // Specify pixel density for the svg images
        jpegEnhancement.add("300"); // Horizontal and vertical density of the image in pixels per inch
        jpegEnhancement.add("-alpha"); // Specify the action to take on the alpha value
        jpegEnhancement.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        jpegEnhancement.add("-depth"); // Specify the bit depth
        jpegEnhancement.add("8"); // 8 bits per pixel component
        jpegEnhancement.add("-deskew"); // Straighten the image, so that the text lines are horizontal
        jpegEnhancement.add("40%"); // Deskew threshold of 40%
        jpegEnhancement.add("-define"); // Define a specific image format option
        jpegEnhancement.add("pdf:stop-on-error=true"); // Specify to stop on error
        jpegEnhancement.add("-despeckle"); // Reduce the speckles in the image
        jpegEnhancement.add("-normalize"); // Increase the contrast in the image by stretching the range of intensity
        jpegEnhancement.add("-filter"); // Use this type of filter when resizing or distorting the image
        jpegEnhancement.add("triangle"); // Use the bilinear filter
        jpegEnhancement.add("-sharpen"); // Sharpen the image
        jpegEnhancement.add("0x1"); // Radius 0 (automatic) and sigma 1

        // Thumbnail
        thumbnail = new ArrayList<>();
        thumbnail.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        // Given only a width, ImageMagick keeps the aspect ratio, so a 2480x3508 page becomes
        // about 400x566; -thumbnail also strips profiles from the result.
        thumbnail.add("-thumbnail"); // Create a thumbnail of the image
        thumbnail.add("400"); // Width of 400 pixels
        thumbnail.add("-alpha"); // Specify the action to take on the alpha value
        thumbnail.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        thumbnail.add("-define"); // Define a specific image format option
        thumbnail.add("pdf:stop-on-error=true"); // Specify to stop on error

        // Conversion to pdf with compression.
        toPdfConversion = new ArrayList<>();
        toPdfConversion.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        // Unlike toImageConversion, the PDF lists set no -density, so ImageMagick's reading
        // default applies to vector input such as PDF pages.
        toPdfConversion.add("-compress"); // Specify lzw compression algorithm
        toPdfConversion.add("lzw"); // Use lzw compression
        toPdfConversion.add("-alpha"); // Specify the action to take on the alpha value
        toPdfConversion.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        toPdfConversion.add("-depth"); // Specify the bit depth
        toPdfConversion.add("8"); // 8 bits per pixel component
        toPdfConversion.add("-define");
        toPdfConversion.add("pdf:stop-on-error=true");

        // Conversion to pdf with jpeg compression.
        toJpegPdfConversion = new ArrayList<>();
        toJpegPdfConversion.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        toJpegPdfConversion.add("-compress"); // Specify jpeg compression algorithm
        toJpegPdfConversion.add("jpeg"); // Use jpeg compression
        toJpegPdfConversion.add("-quality"); // Specify the JPEG compression factor
        toJpegPdfConversion.add("75"); // 75 for smaller file size (value between 0 and 100)
        toJpegPdfConversion.add("-alpha"); // Specify the action to take on the alpha value
        toJpegPdfConversion.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        toJpegPdfConversion.add("-depth"); // Specify the bit depth
        toJpegPdfConversion.add("8"); // 8 bits per pixel component
        toJpegPdfConversion.add("-define");
        toJpegPdfConversion.add("pdf:stop-on-error=true");

        // Conversion to grayscale pdf with compression.
        toGrayPdfConversion = new ArrayList<>();
        toGrayPdfConversion.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        toGrayPdfConversion.add("-compress"); // Specify lzw compression algorithm
        toGrayPdfConversion.add("lzw"); // Use lzw compression
        toGrayPdfConversion.add("-alpha"); // Specify the action to take on the alpha value
        toGrayPdfConversion.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        toGrayPdfConversion.add("-depth"); // Specify the bit depth
        toGrayPdfConversion.add("8"); // 8 bits per pixel component
        toGrayPdfConversion.add("-colorspace"); // Set grayscale colorspace
        toGrayPdfConversion.add("gray");
        toGrayPdfConversion.add("-negate"); // Replace every pixel with its complementary color
        toGrayPdfConversion.add("-lat"); // Apply a local adaptive threshold
        // The negate, -lat, negate sequence thresholds each pixel against its 25x25 neighbourhood
        // with a 10% offset, which turns the gray page into pure black and white; the second
        // negate restores the polarity that the first one flipped.
        toGrayPdfConversion.add("25x25+10%");
        toGrayPdfConversion.add("-negate"); // Back to dark text on a light background
        toGrayPdfConversion.add("-define");
        toGrayPdfConversion.add("pdf:stop-on-error=true");

        // Conversion to grayscale pdf with jpeg compression.
        toJpegGrayPdfConversion = new ArrayList<>();
        toJpegGrayPdfConversion.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        toJpegGrayPdfConversion.add("-compress"); // Specify jpeg compression algorithm
        toJpegGrayPdfConversion.add("jpeg"); // Use jpeg compression
        toJpegGrayPdfConversion.add("-quality"); // Specify the JPEG compression factor
        toJpegGrayPdfConversion.add("75"); // 75 for smaller file size (value between 0 and 100)
        toJpegGrayPdfConversion.add("-alpha"); // Specify the action to take on the alpha value
        toJpegGrayPdfConversion.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        toJpegGrayPdfConversion.add("-depth"); // Specify the bit depth
        toJpegGrayPdfConversion.add("8"); // 8 bits per pixel component
        toJpegGrayPdfConversion.add("-colorspace"); // Set grayscale colorspace
        toJpegGrayPdfConversion.add("gray");
        toJpegGrayPdfConversion.add("-negate"); // Replace every pixel with its complementary color
        toJpegGrayPdfConversion.add("-lat"); // Apply a local adaptive threshold
        toJpegGrayPdfConversion.add("25x25+10%");
        toJpegGrayPdfConversion.add("-negate"); // Back to dark text on a light background
        toJpegGrayPdfConversion.add("-define");
        toJpegGrayPdfConversion.add("pdf:stop-on-error=true");

        // Conversion to image with compression.
        toImageConversion = new ArrayList<>();
        toImageConversion.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        toImageConversion.add("-compress"); // Specify lzw compression algorithm
        toImageConversion.add("lzw"); // Use lzw compression
        // Has the same options as toPdfConversion plus -density 300, which comes before the input
        // file name and so governs how vector input is rasterized.
        toImageConversion.add("-density"); // Specify pixel density for the svg images
        toImageConversion.add("300"); // Horizontal and vertical density of the image in pixels per inch
        toImageConversion.add("-alpha"); // Specify the action to take on the alpha value
        toImageConversion.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        toImageConversion.add("-depth"); // Specify the bit depth
        toImageConversion.add("8"); // 8 bits per pixel component
        toImageConversion.add("-define");
        toImageConversion.add("pdf:stop-on-error=true");

        // Conversion to image with jpeg compression.
        toJpegImageConversion = new ArrayList<>();
        toJpegImageConversion.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        toJpegImageConversion.add("-compress"); // Specify jpeg compression algorithm
        toJpegImageConversion.add("jpeg"); // Use jpeg compression
        toJpegImageConversion.add("-quality"); // Specify the JPEG compression factor
        toJpegImageConversion.add("75"); // 75 for smaller file size (value between 0 and 100)
        toJpegImageConversion.add("-density"); // Specify pixel density for the svg images
        toJpegImageConversion.add("300"); // Horizontal and vertical density of the image in pixels per inch
        toJpegImageConversion.add("-alpha"); // Specify the action to take on the alpha value
        toJpegImageConversion.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        toJpegImageConversion.add("-depth"); // Specify the bit depth
        toJpegImageConversion.add("8"); // 8 bits per pixel component
        toJpegImageConversion.add("-define");
        toJpegImageConversion.add("pdf:stop-on-error=true");

        // Conversion to grayscale image with compression.
        toGrayImageConversion = new ArrayList<>();
        toGrayImageConversion.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        toGrayImageConversion.add("-compress"); // Specify lzw compression algorithm
        toGrayImageConversion.add("lzw"); // Use lzw compression
        toGrayImageConversion.add("-density"); // Specify pixel density for the svg images
        toGrayImageConversion.add("300"); // Horizontal and vertical density of the image in pixels per inch
        toGrayImageConversion.add("-alpha"); // Specify the action to take on the alpha value
        toGrayImageConversion.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        toGrayImageConversion.add("-depth"); // Specify the bit depth
        toGrayImageConversion.add("8"); // 8 bits per pixel component
        toGrayImageConversion.add("-colorspace"); // Set grayscale colorspace
        toGrayImageConversion.add("gray");
        toGrayImageConversion.add("-negate"); // Replace every pixel with its complementary color
        toGrayImageConversion.add("-lat"); // Apply a local adaptive threshold
        toGrayImageConversion.add("25x25+10%");
        toGrayImageConversion.add("-negate"); // Back to dark text on a light background
        toGrayImageConversion.add("-define");
        toGrayImageConversion.add("pdf:stop-on-error=true");

        // Conversion to grayscale image with jpeg compression.
        toJpegGrayImageConversion = new ArrayList<>();
        toJpegGrayImageConversion.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        toJpegGrayImageConversion.add("-compress"); // Specify jpeg compression algorithm
        toJpegGrayImageConversion.add("jpeg"); // Use jpeg compression
        toJpegGrayImageConversion.add("-quality"); // Specify the JPEG compression factor
        toJpegGrayImageConversion.add("75"); // 75 for smaller file size (value between 0 and 100)
        toJpegGrayImageConversion.add("-density"); // Specify pixel density for the svg images
        toJpegGrayImageConversion.add("300"); // Horizontal and vertical density of the image in pixels per inch
        toJpegGrayImageConversion.add("-alpha"); // Specify the action to take on the alpha value
        toJpegGrayImageConversion.add("remove"); // Leave the color components of the pixels unchanged and remove the alpha channel
        toJpegGrayImageConversion.add("-depth"); // Specify the bit depth
        toJpegGrayImageConversion.add("8"); // 8 bits per pixel component
        toJpegGrayImageConversion.add("-colorspace"); // Set grayscale colorspace
        toJpegGrayImageConversion.add("gray");
        toJpegGrayImageConversion.add("-negate"); // Replace every pixel with its complementary color
        toJpegGrayImageConversion.add("-lat"); // Apply a local adaptive threshold
        toJpegGrayImageConversion.add("25x25+10%");
        toJpegGrayImageConversion.add("-negate"); // Back to dark text on a light background
        toJpegGrayImageConversion.add("-define");
        toJpegGrayImageConversion.add("pdf:stop-on-error=true");

        // Identify the horizontal resolution.
        oldStyleJpeg = new ArrayList<>();
        oldStyleJpeg.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "identify");
        oldStyleJpeg.add("-format");
        // %[X] prints the horizontal resolution as plain text on standard output, which process
        // returns unless the run is named Compression.
        oldStyleJpeg.add("%[X]");
        oldStyleJpeg.add("-define");
        oldStyleJpeg.add("pdf:stop-on-error=true");

        // Identify pages.
        pages = new ArrayList<>();
        pages.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "identify");
        pages.add("-format");
        // %n is printed once per frame, so a three-page file yields 3,3,3, and the caller must
        // split on the commas to get one count.
        pages.add("%n,");
        pages.add("-define");
        pages.add("pdf:stop-on-error=true");

        // Extract a frame from a video.
        video = new ArrayList<>();
        video.add(ElementaryDAAP.ffmpegPath + System.getProperty("file.separator") + "ffmpeg");
        // process appends -i, the input path, -vframes 1 and then the output path, so ffmpeg
        // writes exactly one frame to a file whose extension selects the image format, replacing
        // any file already there.
        video.add("-y"); // Overwrite

        // Conversion of postscript to pdf with Ghostscript, found on the PATH.
        psToPdfConversion = new ArrayList<>();
        // process appends the input file and then the output file, which is the order ps2pdf takes
        // them in.
        psToPdfConversion.add("ps2pdf");

        // Conversion of html to pdf with wkhtmltopdf, found on the PATH.
        htmlToPdfConversion = new ArrayList<>();
        // wkhtmltopdf also takes the source first and the PDF path second, matching what process
        // appends.
        htmlToPdfConversion.add("wkhtmltopdf");

        // Conversion to pdf document.
        pdf = new ArrayList<>();
        // Tesseract writes its PDF to the output base with .pdf added, so multiProcess reads
        // files[i] plus .pdf for runs named Tesseract. ElementaryDAAP.languages goes in as one
        // argument, so several languages must already be joined in Tesseract's plus-separated
        // form, such as eng+deu.
        pdf.add(ElementaryDAAP.tesseractPath + System.getProperty("file.separator") + "tesseract");
        pdf.add("-l"); // Specify language(s) used for OCR
        pdf.add(ElementaryDAAP.languages);
        pdf.add("-c"); // Set value for config variables
        pdf.add("tessedit_create_pdf=1"); // PDF output
        pdf.add("-c"); // Set value for config variables
        pdf.add("tessedit_pageseg_mode=1"); // Automatic page segmentation with OSD

        // Conversion to pdf only document.
        pdfonly = new ArrayList<>();
        // Unlike pdf, this list sets no -l, so Tesseract falls back to its default language data.
        pdfonly.add(ElementaryDAAP.tesseractPath + System.getProperty("file.separator") + "tesseract");
        pdfonly.add("-c"); // Set value for config variables
        pdfonly.add("tessedit_create_pdf=1"); // PDF output
        pdfonly.add("-c"); // Set value for config variables
        pdfonly.add("tessedit_pageseg_mode=7"); // Treat the image as a single text line

        // Detect page orientation
        orientation = new ArrayList<>();
        orientation.add(ElementaryDAAP.tesseractPath + System.getProperty("file.separator") + "tesseract");
        // Mode 0 produces only orientation and script data, which is written to the output base
        // with .osd added. setRotate later parses the Rotate lines of that file.
        orientation.add("--psm"); // Specify page segmentation mode
        orientation.add("0"); // Orientation and script detection (OSD) only

        pdfoffice = new ArrayList<>();
        // process adds the input path, then --outdir, then the output path, so for this list the
        // output path must be a directory. soffice names the result after the input's base name,
        // e.g. /t/a.rtf with output /t gives /t/a.pdf.
        pdfoffice.add(ElementaryDAAP.libreOfficePath + System.getProperty("file.separator") + "soffice");
        pdfoffice.add("--headless"); // Operate in a special mode 'headless', that can be used on server machines
        pdfoffice.add("--convert-to");
        pdfoffice.add("pdf");

        pngoffice = new ArrayList<>();
        // Has the same layout as pdfoffice but with png as the target type, so the result is the
        // input's base name with .png, in the output directory.
        pngoffice.add(ElementaryDAAP.libreOfficePath + System.getProperty("file.separator") + "soffice");
        pngoffice.add("--headless"); // Operate in a special mode 'headless', that can be used on server machines
        pngoffice.add("--convert-to");
        pngoffice.add("png");
    }

    /**
     * Swaps the extension of a file name: removeExtension strips the last one, and the new type is
     * appended with a leading dot added when missing. Examples: /t/a.rtf with pdf gives /t/a.pdf,
     * and .pdf is used as given. A null or empty oldFilename returns null, and newFiletype must
     * not be null.
     */
    public String changeFiletype(String oldFilename, String newFiletype) {
        if (oldFilename != null && !oldFilename.isEmpty()) {
            String newFilename = FilenameUtils.removeExtension(oldFilename);
            // For an empty type, startsWith is false, and the length check then keeps the dot off,
            // so a.txt with an empty type becomes a, with no extension.
            if (!newFiletype.startsWith(".") && newFiletype.length() > 0) {
                newFiletype = "." + newFiletype;
            }
            newFilename += newFiletype;
            return newFilename;
        } else {
            return null;
        }
    }

    /**
     * Runs a full Tika parse only to fill Metadata; the body text goes to a DefaultHandler that
     * discards it. The source is chosen by precedence: inputPath when non-null, else inputStream,
     * else bytes, so when several are passed, only the first is used.
     */
    public Metadata detectMedadata(String inputPath, InputStream inputStream, byte[] bytes) throws Exception {
        // Detect metadata.
        Instant start = Instant.now();

        Metadata metadata = new Metadata();
        AutoDetectParser autoDetectParser = new AutoDetectParser();
        TikaInputStream tikaInputStream = null;

        try {
            if (inputPath != null) {
                // A path-backed TikaInputStream gives parsers that need a file direct access to
                // it.
                tikaInputStream = TikaInputStream.get(Paths.get(inputPath));
            } else if (inputStream != null) {
                tikaInputStream = TikaInputStream.get(inputStream);
            } else {
                tikaInputStream = TikaInputStream.get(bytes);
            }
            // AutoDetectParser first detects the type and stores it in metadata as Content-Type.
            // It then runs the matching parser, which adds its own fields.
            autoDetectParser.parse(tikaInputStream, new DefaultHandler(), metadata);
        } finally {
            // A failure while closing is logged, not thrown, so it cannot replace an exception
            // thrown by the parse.
            if (tikaInputStream != null) {
                try {
                    tikaInputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing TikaInputStream.", ex);
                }
            }
        }

        ElementaryDAAP.LOGGER.log(Level.INFO, "detectMedadata...done ({0})", Duration.between(start, Instant.now()));

        return metadata;
    }

    /**
     * Collects the words of each page of any file Tika can parse, OCR included, into a map from
     * page number to words. page is the number given to the first page: with page 1 the keys run
     * 1, 2, 3 and so on, and multiProcess passes i + 1 for a file that holds only page i. Text
     * that arrives before result has any entry is ignored.
     */
    public Map<Integer, List<String>> detectText(String inputPath, InputStream inputStream, byte[] bytes, int page) throws Exception {
        // Detect text.
        Instant start = Instant.now();

        final Map<Integer, List<String>> result = new HashMap<>();
        ContentHandlerDecorator contentHandlerDecorator = new ContentHandlerDecorator() {
            // This page counter is shared by both callbacks. It starts at page and advances only
            // when a page div begins after a page that received words, or when the current number
            // has no entry yet.
            protected int pageNumber = page;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // For a positive page, the body start opens the first entry, so files without page
                // divs, such as plain text or a single image, still have their text stored under
                // page. For page 0 or below, no entry exists until the first page div, and text
                // outside page divs is dropped.
                if (page > 0 && result.isEmpty() && qName.equals("body")) {
                    result.put(pageNumber, new ArrayList<>());
                } else if (qName.equals("div") && "page".equals(atts.getValue("class"))) {
                    // Trace with page 1: body opens entry 1, the first page div reuses the still
                    // empty 1, and the second div moves on to 2 because page 1 got words. A page
                    // div that follows a page without words reuses that page's number, so blank
                    // pages leave no gap. With page 0, the first div finds no entry and opens 1.
                    if (!result.containsKey(pageNumber) || !result.get(pageNumber).isEmpty()) {
                        pageNumber++;

                        result.put(pageNumber, new ArrayList<>());
                    }
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                // Ignored until an entry exists, which keeps result.get(pageNumber) non-null
                // below.
                if (!result.isEmpty()) {
                    String word = new String(ch, start, length);
                    // Java's \s matches space, tab and the ASCII line breaks. The second split on
                    // \R also breaks at Unicode separators such as U+2028, which \s does not
                    // match. Empty pieces from consecutive separators are skipped, so a, two
                    // spaces and b yield just a and b.
                    String[] spaceSplitWord = word.split("\\s");
                    for (int i = 0; i < spaceSplitWord.length; i++) {
                        String[] returnSplitWord = spaceSplitWord[i].split("\\R");
                        for (int f = 0; f < returnSplitWord.length; f++) {
                            if (!returnSplitWord[f].isEmpty()) {
                                // Each piece passes through cleanString, which maps em dashes to
                                // hyphens.
                                result.get(pageNumber).add(cleanString(returnSplitWord[f]));
                            }
                        }
                    }
                }
            }
        };

        ParseContext parseContext = new ParseContext();
        // OCR runs through Tika's Tesseract parser with the configured paths. Tika's own image
        // preprocessing is off, and English is always added before the configured languages.
        // ElementaryDAAP.timeout, read as whole seconds, must parse as an int, or a
        // NumberFormatException ends the call before parsing starts.
        TesseractOCRConfig tesseractOCRConfig = new TesseractOCRConfig();
        tesseractOCRConfig.setTesseractPath(ElementaryDAAP.tesseractPath);
        tesseractOCRConfig.setTessdataPath(ElementaryDAAP.tessdataPath);
        tesseractOCRConfig.setEnableImageProcessing(0);
        tesseractOCRConfig.setLanguage("eng+" + ElementaryDAAP.languages);
        tesseractOCRConfig.setTimeout(Integer.parseInt(ElementaryDAAP.timeout));
        parseContext.set(TesseractOCRConfig.class, tesseractOCRConfig);
        PDFParserConfig pdfParserConfig = new PDFParserConfig();
        // Inline images are extracted so that scanned pages inside a PDF reach OCR. Sorting by
        // position puts text in reading order instead of content-stream order.
        pdfParserConfig.setExtractInlineImages(true);
        pdfParserConfig.setSortByPosition(true);
        parseContext.set(PDFParserConfig.class, pdfParserConfig);
        AutoDetectParser autoDetectParser = new AutoDetectParser();
        // Registering the parser in the context makes Tika parse embedded documents, including the
        // extracted images, with the same parser, so their text reaches the handler as well.
        parseContext.set(Parser.class, autoDetectParser);
        TikaInputStream tikaInputStream = null;

        try {
            if (inputPath != null) {
                tikaInputStream = TikaInputStream.get(Paths.get(inputPath));
            } else if (inputStream != null) {
                tikaInputStream = TikaInputStream.get(inputStream);
            } else {
                tikaInputStream = TikaInputStream.get(bytes);
            }
            // The metadata here is a throwaway object; only the handler's map is returned.
            autoDetectParser.parse(tikaInputStream, contentHandlerDecorator, new Metadata(), parseContext);
        } finally {
            if (tikaInputStream != null) {
                try {
                    tikaInputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing TikaInputStream.", ex);
                }
            }
        }

        ElementaryDAAP.LOGGER.log(Level.INFO, "detectText...done ({0})", Duration.between(start, Instant.now()));

        return result;
    }

    /**
     * Wraps each word from detectText in a one-element list, so getText can read the text as
     * element 0 of every chunk. A null page starts numbering at 1, and the TreeMap returns pages
     * in ascending order.
     */
    public Map<Integer, List<List<Object>>> getPages(String inputPath, InputStream inputStream, byte[] bytes, Integer page) throws Exception {
        // Every word of a page is a chunk whose first element is its text.
        Map<Integer, List<List<Object>>> pages = new TreeMap<>();
        for (Map.Entry<Integer, List<String>> entry : detectText(inputPath, inputStream, bytes, page == null ? 1 : page).entrySet()) {
            List<List<Object>> chunks = new ArrayList<>();
            for (String word : entry.getValue()) {
                chunks.add(new ArrayList<>(Arrays.asList(word)));
            }
            pages.put(entry.getKey(), chunks);
        }
        return pages;
    }

    /**
     * Flattens Tika metadata into a plain map. Metadata.get returns the first value, so a field
     * with several values keeps only that one, and the HashMap carries no order.
     */
    public Map<String, String> getMetadata(String inputPath, InputStream inputStream, byte[] bytes) throws Exception {
        Metadata metadata = detectMedadata(inputPath, inputStream, bytes);
        Map<String, String> result = new HashMap<>();
        for (String name : metadata.names()) {
            result.put(name, metadata.get(name));
        }
        return result;
    }

    /**
     * Flattens pages into one string. Copying into a TreeMap sorts by page number whatever map is
     * passed in, and String.valueOf turns a null chunk text into the word null. Example: {2:
     * [[b]], 1: [[a], [c]]} gives "a c b", and an empty map gives the empty string. Only the first
     * element of each chunk is read.
     */
    public String getText(Map<Integer, List<List<Object>>> pages, boolean flag, Object first, Object second, Object third, Object fourth) {
        // The chunk texts in page order, joined by spaces.
        List<String> words = new ArrayList<>();
        for (List<List<Object>> chunks : new TreeMap<>(pages).values()) {
            for (List<Object> chunk : chunks) {
                words.add(String.valueOf(chunk.get(0)));
            }
        }
        return String.join(" ", words);
    }

    /**
     * Returns the language code of the first result from detectLanguages, or null when the
     * detector reports none.
     */
    public String getLanguage(String text) throws Exception {
        List<LanguageResult> languageResults = detectLanguages(text);
        return languageResults.isEmpty() ? null : languageResults.get(0).getLanguage();
    }

    /**
     * Returns true when PDFBox can open the PDF, using an empty password if none is given, and
     * finds any non-whitespace text in it. Opening or extraction failures, e.g. a file that is not
     * a PDF or a wrong password, are logged at INFO and give false, the same answer as a scan
     * without text.
     */
    public boolean isOcrPdf(String inputPath, InputStream inputStream, byte[] bytes, String password) {
        // A PDF that already holds text needs no OCR.
        String pdfPassword = password == null ? "" : password;
        // Uses the same precedence as the Tika methods: path, then stream, then bytes.
        // try-with-resources closes the document on every path out.
        try (PDDocument pdDocument = inputPath != null ? PDDocument.load(new File(inputPath), pdfPassword)
                : inputStream != null ? PDDocument.load(inputStream, pdfPassword) : PDDocument.load(bytes, pdfPassword)) {
            String text = extractAll(pdDocument);
            return text != null && !text.trim().isEmpty();
        } catch (Exception ex) {
            ElementaryDAAP.LOGGER.log(Level.INFO, "No text pdf detected...");
            return false;
        }
    }

    /**
     * Maps each em dash, U+2014, to an ASCII hyphen and leaves every other character as it is.
     */
    public String cleanString(String str) {
        str = str.replace("\u2014", "-");

        return str;
    }

    /**
     * A new detector is made and its models are loaded on every call, so each call pays the
     * model-loading time shown in the log. detectAll returns the candidate languages, each with
     * its confidence.
     */
    public List<LanguageResult> detectLanguages(String text) throws Exception {
        // Detect languages.
        Instant start = Instant.now();

        OptimaizeLangDetector optimaizeLangDetector = new OptimaizeLangDetector();
        optimaizeLangDetector.loadModels();
        List<LanguageResult> languageResults = optimaizeLangDetector.detectAll(text);

        ElementaryDAAP.LOGGER.log(Level.INFO, "detectLanguages...done ({0})", Duration.between(start, Instant.now()));

        return languageResults;
    }

    /**
     * Runs a tool once, or once per page in parallel, and combines the results. With pages null,
     * it makes a single run from inputPath straight to outputPath and skips merging. With n pages,
     * it creates n temporary files with outputPath's extension, has job i process page i into file
     * i, and waits for all jobs. It then joins the files into outputPath as text (osd), a merged
     * PDF or a merged TIFF, and deletes the temporaries. It returns the joined standard outputs,
     * or, with tika set, the per-page words as JSON.
     */
    public String multiProcess(String inputPath, String outputPath, String name, List<String> params, Integer pages, boolean tika, int priority)
            throws Exception {
        // Multithreading.
        Instant start = Instant.now();

        String text = null;
        String extension = FilenameUtils.getExtension(outputPath);
        if (pages == null) {
            pages = 1;
            // A null extension sends the job down the direct branch, and it matches none of the
            // merge lists below.
            extension = null;
        }
        // There is one slot per page. A pages value of 0 gives no jobs at all, and with pages null
        // the single slot stays null because no temporary file is made.
        final File files[] = new File[pages];
        OutputStream outputStream = null;
        RandomAccessOutputStream randomAccessOutputStream = null;
        TikaInputStream tikaInputStream = null;

        try {
            List<Future<Object>> futures = new ArrayList<>();
            for (int file = 0; file < files.length; file++) {
                int threadFile = file;
                String threadExtension = extension;
                if (extension != null && !extension.isEmpty()) {
                    // The temporary file already exists, empty, before the job runs, and its
                    // random name keeps parallel pages apart. Tools that add their own suffix
                    // write next to it, e.g. tmp123.pdf becomes tmp123.pdf.pdf for Tesseract.
                    files[file] = File.createTempFile("tmp", "." + extension, new File(ElementaryDAAP.tempPath));
                }

                ExecutorService executorService = ElementaryDAAP.processExecutorService;
                // MAX_PRIORITY requests go to a separate pool, so they do not queue behind normal
                // work on processExecutorService.
                if (priority == Thread.MAX_PRIORITY) {
                    executorService = ElementaryDAAP.highExecutorService;
                }

                futures.add(executorService.submit(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        // The priority is set on the pool thread and stays on it for later tasks
                        // that this thread runs.
                        Thread.currentThread().setPriority(priority);

                        String output = null;
                        Map<Integer, List<String>> pageChunks = null;
                        try {
                            if (threadExtension != null && !threadExtension.isEmpty()) {
                                // Page indexes passed to process are 0-based, e.g. the third page
                                // is 2, which ImageMagick receives as input[2].
                                output = process(inputPath, files[threadFile].getPath(), name, params, threadFile);
                                if (tika) {
                                    // Reads back the page just written and numbers it i + 1, so
                                    // the maps from all jobs have distinct keys and merge without
                                    // loss.
                                    pageChunks = detectText(files[threadFile].getPath(), null, null, threadFile + 1);
                                }
                            } else {
                                output = process(inputPath, outputPath, name, params, 0);
                            }
                        } catch (Exception ex) {
                            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error in thread.", ex);
                        }

                        if (pageChunks != null) {
                            return pageChunks;
                        } else {
                            return output;
                        }
                    }
                }));
            }

            Map<Integer, List<String>> pageChunks = new HashMap<>();
            for (Future<Object> future : futures) {
                // Futures are awaited in submission order, each for up to timeout seconds counted
                // from when its wait begins. Results therefore come back in page order, and the
                // total wait for n pages can reach n times the timeout. A TimeoutException leaves
                // the method through the finally block.
                Object result = future.get(Integer.parseInt(ElementaryDAAP.timeout), TimeUnit.SECONDS);
                if (result != null) {
                    if (result instanceof String) {
                        // String results are concatenated without a separator, e.g. outputs 3, and
                        // 3, give 3,3,.
                        if (text == null) {
                            text = String.valueOf(result);
                        } else {
                            text = text + String.valueOf(result);
                        }
                    } else {
                        pageChunks.putAll((Map<Integer, List<String>>) result);
                    }
                }
            }
            if (!pageChunks.isEmpty()) {
                // When any job returned a page map, the JSON text of all pages, keyed by page
                // number, replaces the concatenated outputs.
                text = JSON.serialize(pageChunks);
            }

            // Only the three lists here decide how results are combined. With any other extension,
            // the per-page files are not joined and are simply deleted in finally.
            if (osdExtensions.contains(extension)) {
                // Save text.
                File fromFile;
                File toFile = new File(outputPath);
                for (int file = 0; file < files.length; file++) {
                    // Tesseract with mode 0 writes its orientation data to the output base plus
                    // .osd, so the temporary file tmp123.osd is read as tmp123.osd.osd. Empty or
                    // missing files are skipped.
                    fromFile = new File(files[file] + "." + extension);
                    if (fromFile.exists() && fromFile.length() > 0) {
                        String fromFileStr = FileUtils.readFileToString(fromFile, Charsets.UTF_8);
                        // Appending keeps page order and leaves anything already at outputPath in
                        // front of the new text.
                        FileUtils.write(toFile, fromFileStr, Charsets.UTF_8, true);
                    }
                }
                // If no page contributed, the joined standard output is written instead, replacing
                // the file's contents.
                if (toFile.length() == 0) {
                    FileUtils.write(toFile, text, Charsets.UTF_8, false);
                }
            } else if (pdfExtensions.contains(extension)) {
                // Merge files to pdf.
                PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();
                for (int file = 0; file < files.length; file++) {
                    // Tesseract appends .pdf to its output base, while other tools write to the
                    // temporary path itself.
                    if ("Tesseract".equals(name)) {
                        pdfMergerUtility.addSource(files[file] + "." + extension);
                    } else {
                        pdfMergerUtility.addSource(files[file]);
                    }
                }
                pdfMergerUtility.setDestinationFileName(outputPath);
                // Temp-file-only memory keeps large merges out of the Java heap.
                pdfMergerUtility.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
            } else if (tifExtensions.contains(extension)) {
                // Merge files to tif.
                outputStream = new FileOutputStream(outputPath);
                // A single page is copied byte for byte, which skips the TIFF merge.
                if (files.length == 1) {
                    Files.copy(files[0].toPath(), outputStream);
                } else {
                    // A TIFF file holds offsets to its directories, so writing a merged TIFF needs
                    // a seekable stream, and the file-cached wrapper provides one on top of the
                    // plain FileOutputStream.
                    randomAccessOutputStream = new FileCacheRandomAccessOutputStream(outputStream);
                    TIFFTweaker.mergeTiffImages(randomAccessOutputStream, files);
                }
            }
        } finally {
            if (tikaInputStream != null) {
                try {
                    tikaInputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing TikaInputStream.", ex);
                }
            }
            // The wrapper writes into outputStream, so it is closed first, while that stream is
            // still open.
            if (randomAccessOutputStream != null) {
                try {
                    randomAccessOutputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing RandomAccessOutputStream.", ex);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing OutputStream.", ex);
                }
            }
            if (files != null) {
                for (File file : files) {
                    // Removes each temporary file and the suffixed file a tool may have written
                    // beside it, such as tmp123.pdf.pdf. The suffixed file is checked only when
                    // the temporary file itself still exists.
                    if (file != null && file.exists()) {
                        file.delete();
                        file = new File(file.getAbsolutePath() + "." + extension);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }

        ElementaryDAAP.LOGGER.log(Level.INFO, "multiProcess " + name + "...done ({0})", Duration.between(start, Instant.now()));

        return text;
    }

    /**
     * Runs one external command built from a copy of params, adding arguments by tool name. It
     * waits up to ElementaryDAAP.timeout seconds and kills the process on timeout, error or
     * interruption. It returns standard output, or standard error for Compression; after a kill,
     * the result is an empty string.
     */
    public String process(String inputPath, String outputPath, String name, List<String> params, Integer page) throws Exception {
        // Process with ImageMagick, Tesseract, Compression, FFmpeg, LibreOffice.
        Instant start = Instant.now();

        try {
            // The command lists are shared fields, so they are copied; adding to params directly
            // would make every later call inherit this call's file names.
            List<String> paramList = new ArrayList<>(params);
            if ("ImageMagick".equals(name) && page != null) {
                // ImageMagick reads only frame page of the input, counted from 0, e.g. scan.pdf[2]
                // is the third page.
                inputPath = inputPath + "[" + page + "]";
            }
            if ("Tesseract".equals(name) && page != null) {
                paramList.add("-c");
                // tessedit_page_number makes Tesseract process only the given page of a multi-page
                // input.
                paramList.add("tessedit_page_number=" + page);
            }
            if ("Compression".equals(name)) {
                // Compression always reads the first frame only, whatever page is passed.
                inputPath = inputPath + "[0]";
            }
            if ("FFmpeg".equals(name)) {
                paramList.add("-i");
                paramList.add(inputPath);
                paramList.add("-vframes");
                paramList.add("1");
            } else {
                // A null input adds nothing, so a list that already holds its file names, such as
                // rotate, can run with both input and output null.
                if (inputPath != null) {
                    paramList.add(inputPath);
                }
            }
            if ("LibreOffice".equals(name)) {
                // LibreOffice expects a directory after --outdir, so here outputPath names where
                // the converted file goes rather than the file itself.
                paramList.add("--outdir");
            }
            if (outputPath != null) {
                paramList.add(outputPath);
            }

            ProcessBuilder processBuilder = new ProcessBuilder(paramList);
            // Set environment.
            Map<String, String> environment = processBuilder.environment();
            if ("Tesseract".equals(name)) {
                // TESSDATA_PREFIX points Tesseract to the language data directory.
                environment.put("TESSDATA_PREFIX", ElementaryDAAP.tessdataPath);
            }
            if ("LibreOffice".equals(name)) {
                if (SystemUtils.IS_OS_LINUX) {
                    // UserInstallation gives each LibreOffice run its own profile, named after the
                    // input's base name, so parallel conversions of differently named files do not
                    // share one profile. On other systems, the path is taken relative to the
                    // LibreOffice program directory through $ORIGIN. finally removes the same
                    // directory.
                    environment.put("UserInstallation", "file://" + ElementaryDAAP.tempPath + "/Data/" + FilenameUtils.getBaseName(inputPath));
                } else {
                    environment.put("UserInstallation", "$ORIGIN/../Data/" + FilenameUtils.getBaseName(inputPath));
                }
            }

            // Redirect error stream.
            if (!"Compression".equals(name)) {
                // Standard error of every other tool is appended to a per-tool log, e.g.
                // logPath/daap_tesseract.log, and getErrorStream then reads nothing. Compression
                // keeps its standard error on the pipe because that stream is its result.
                processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(
                        new File(ElementaryDAAP.logPath + System.getProperty("file.separator") + "daap_" + name.toLowerCase() + ".log")));
            }

            // Start the process.
            Process process = processBuilder.start();

            // Both streams are read while the process runs, so that neither pipe fills up and the timeout applies.
            FutureTask<String> errorTask = new FutureTask<>(() -> IOUtils.toString(process.getErrorStream(), Charset.defaultCharset()));
            FutureTask<String> outputTask = new FutureTask<>(() -> IOUtils.toString(process.getInputStream(), Charset.defaultCharset()));
            new Thread(errorTask).start();
            new Thread(outputTask).start();
            String error = "";
            String output = "";

            FutureTask<Integer> waitTask;
            // waitFor runs on its own thread so that get can bound the wait with the timeout.
            waitTask = new FutureTask<Integer>(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return process.waitFor();
                }
            });
            Thread waitThread = new Thread(waitTask);
            waitThread.start();
            try {
                // A non-zero exit code is not checked, so whatever the tool printed is returned
                // either way. The two stream tasks are then read without a timeout because the
                // process has already ended.
                waitTask.get(Integer.parseInt(ElementaryDAAP.timeout), TimeUnit.SECONDS);
                error = errorTask.get();
                output = outputTask.get();
            } catch (InterruptedException ex) {
                waitThread.interrupt();
                // destroy ends the tool, which closes its pipes and lets the reader threads
                // finish; output and error stay empty.
                process.destroy();
                // Restores the interrupt flag so that the calling thread still sees the
                // interruption.
                Thread.currentThread().interrupt();
                ElementaryDAAP.LOGGER.log(Level.SEVERE, name + "interrupted.", ex);
            } catch (ExecutionException ex) {
                waitThread.interrupt();
                process.destroy();
                ElementaryDAAP.LOGGER.log(Level.SEVERE, name + "error.", ex);
            } catch (TimeoutException ex) {
                waitThread.interrupt();
                process.destroy();
                ElementaryDAAP.LOGGER.log(Level.SEVERE, name + "timeout.", ex);
            }

            ElementaryDAAP.LOGGER.log(Level.INFO, "process " + name + "...done ({0})", Duration.between(start, Instant.now()));

            if (!"Compression".equals(name)) {
                return output;
            } else {
                return error;
            }
        } finally {
            File directory;
            // The profile directory is removed whatever the tool name, and only if it exists; this
            // path must stay in step with UserInstallation above.
            if (SystemUtils.IS_OS_LINUX) {
                directory = new File(ElementaryDAAP.tempPath + System.getProperty("file.separator") + "Data" + System.getProperty("file.separator")
                        + FilenameUtils.getBaseName(inputPath));
            } else {
                directory = new File(ElementaryDAAP.libreOfficePath + System.getProperty("file.separator") + ".." + System.getProperty("file.separator")
                        + "Data" + System.getProperty("file.separator") + FilenameUtils.getBaseName(inputPath));
            }
            if (directory.exists()) {
                FileUtils.deleteDirectory(directory);
            }
        }
    }

    /**
     * Extracts the whole document's text with PDFBox defaults: every page, in content-stream order
     * rather than sorted by position. isOcrPdf uses it only to test for any text at all.
     */
    public String extractAll(PDDocument pdDocument) throws Exception {
        // Extract all text.
        Instant start = Instant.now();

        PDFTextStripper pdFTextStripper = new PDFTextStripper();
        String text = pdFTextStripper.getText(pdDocument);

        ElementaryDAAP.LOGGER.log(Level.INFO, "extractAll...done ({0})", Duration.between(start, Instant.now()));

        return text;
    }

    /**
     * Reads a PDF with iText and returns, for each 1-based page, its words in reading order. The
     * strategy joins consecutive glyph runs into words by their baseline positions and keeps each
     * word under the start point of its first run. When a page ends, it sorts the words top to
     * bottom and left to right, and the page text is then split into words as in detectText.
     */
    public Map<Integer, List<String>> extractAll(File file) throws Exception {
        // Extract all text with position.
        Instant start = Instant.now();

        final Map<Integer, List<String>> result = new HashMap<>();

        PdfReader reader = new PdfReader(file.getPath());

        TextExtractionStrategy strategy = new TextExtractionStrategy() {
            // Strategy state: the word being built, the first and last runs in it, and the
            // finished words keyed by start point. A word that starts at exactly the same point as
            // an earlier one replaces it in the map.
            String word = "";
            TextRenderInfo first;
            TextRenderInfo last;
            Map<Vector, String> words = new HashMap<>();

            @Override
            public String getResultantText() {
                // The page's last word is still pending.
                if (first != null) {
                    words.put(new Vector(first.getBaseline().getStartPoint().get(0), first.getBaseline().getStartPoint().get(1), 0), word);
                }
                String result = "";
                List<Vector> vectors = new ArrayList<>();
                vectors.addAll(words.keySet());
                // From the top down, a word within the tolerance below its line's first word takes that line's height,
                // so that the order below stays transitive.
                float tolerance = 1.5f;
                // Sorts by height, highest first, since PDF y values grow upward.
                Collections.sort(vectors, (v1, v2) -> Float.compare(v2.get(1), v1.get(1)));
                Map<Vector, Float> lines = new HashMap<>();
                float line = Float.NaN;
                for (Vector vector : vectors) {
                    if (!(line - vector.get(1) < tolerance)) {
                        line = vector.get(1);
                    }
                    lines.put(vector, line);
                }
                Collections.sort(vectors, new Comparator<Vector>() {
                    @Override
                    public int compare(Vector x1, Vector x2) {
                        // Line heights are either equal or at least 1.5 apart, so this test holds
                        // only within one line, where words go left to right; otherwise the higher
                        // line comes first.
                        float dif = lines.get(x1) - lines.get(x2);
                        if (dif < tolerance && dif > -tolerance) {
                            return Float.compare(x1.get(0), x2.get(0));
                        } else {
                            if (lines.get(x1) > lines.get(x2)) {
                                return -1;
                            } else {
                                return 1;
                            }
                        }
                    }
                });
                for (Vector vector : vectors) {
                    // Each word is followed by one space, so the page text ends with a space,
                    // which the split below ignores.
                    result += words.get(vector) + " ";
                }
                // The next page starts afresh.
                words.clear();
                word = "";
                first = null;
                last = null;

                return result;
            }

            @Override
            public void renderText(TextRenderInfo current) {
                // Positions are baseline points in PDF user space. difX and difY compare where
                // this run starts with where the last run ended; the values computed against 0
                // when there is no last run are never used, since the test below requires last.
                float widthTolerance = 5f;
                float heightTolerance = 0.1f;

                float difX = current.getBaseline().getStartPoint().get(0) - (last != null ? last.getBaseline().getEndPoint().get(0) : 0);
                float difY = current.getBaseline().getStartPoint().get(1) - (last != null ? last.getBaseline().getEndPoint().get(1) : 0);

                if (first == null) {
                    first = current;
                }

                // A run continues the word when it starts within 0.1 horizontally and 5 vertically
                // of the last run's end, or within 0.1 vertically and 5 horizontally. Otherwise,
                // the pending word is stored and a new one begins. Example: if the last run ends
                // at (100, 700), a run at (102, 700) extends the word, and one at (108, 700)
                // starts a new word.
                if (last != null
                        && ((!(difX < heightTolerance && difX > -heightTolerance) || !(difY < widthTolerance && difY > -widthTolerance))
                                && (!(difY < heightTolerance && difY > -heightTolerance) || !(difX < widthTolerance && difX > -widthTolerance)))) {
                    words.put(new Vector(first.getBaseline().getStartPoint().get(0), first.getBaseline().getStartPoint().get(1), 0), word);
                    word = current.getText();
                    first = current;
                } else {
                    word += current.getText();
                }

                last = current;
            }

            @Override
            public void beginTextBlock() {
            }

            @Override
            public void endTextBlock() {
            }

            @Override
            public void renderImage(ImageRenderInfo renderInfo) {
            }
        };

        // iText numbers pages from 1. The same strategy object serves every page, which is why
        // getResultantText clears its state at the end.
        for (int pageNumber = 1; pageNumber <= reader.getNumberOfPages(); pageNumber++) {
            result.put(pageNumber, new ArrayList<>());

            String text = PdfTextExtractor.getTextFromPage(reader, pageNumber, strategy);
            // The split mirrors detectText's characters method, so both produce words the same
            // way.
            String[] spaceSplitWord = text.split("\\s");
            for (int i = 0; i < spaceSplitWord.length; i++) {
                String[] returnSplitWord = spaceSplitWord[i].split("\\R");
                for (int f = 0; f < returnSplitWord.length; f++) {
                    if (!returnSplitWord[f].isEmpty()) {
                        result.get(pageNumber).add(cleanString(returnSplitWord[f]));
                    }
                }
            }
        }
        reader.close();

        ElementaryDAAP.LOGGER.log(Level.INFO, "extractAll...done ({0})", Duration.between(start, Instant.now()));

        return result;
    }

    /**
     * Returns the text PDFBox finds inside one rectangle of page, which is 0-based as getPage
     * expects. x, y, width and height are in PDF units measured from the page's top-left corner,
     * as PDFTextStripperByArea measures regions.
     */
    public String extract(PDDocument pdDocument, int page, int x, int y, int width, int height) throws Exception {
        // Extract text in an area.
        Instant start = Instant.now();

        PDFTextStripperByArea stripper = new PDFTextStripperByArea();
        // Keeping overlapping duplicates means text drawn twice at nearly the same spot, as some
        // PDFs do to fake bold, appears twice in the result.
        stripper.setSuppressDuplicateOverlappingText(false);
        Rectangle rectangle = new Rectangle(x, y, width, height);
        stripper.addRegion("region", rectangle);
        PDPage pdPage = pdDocument.getPage(page);
        stripper.extractRegions(pdPage);
        String text = stripper.getTextForRegion("region");

        ElementaryDAAP.LOGGER.log(Level.INFO, "extract...done ({0})", Duration.between(start, Instant.now()));

        return text;
    }

    /**
     * Builds a convert command that rotates single frames of inputPath as Tesseract's orientation
     * output in osdPath says, and writes the result to outputPath. process can run it with null
     * input and output, as the list already holds both. Each Rotate line stands for the next frame
     * in order, so the lines Rotate: 0 and Rotate: 180 give convert in ( -clone 1 -rotate 180 )
     * -swap 1 +delete out.
     */
    public void setRotate(String osdPath, String inputPath, String outputPath) throws Exception {
        // Build the rotation command from the Tesseract orientation detection.
        rotate = new ArrayList<>();
        rotate.add(ElementaryDAAP.imagemagickPath + System.getProperty("file.separator") + "convert");
        rotate.add(inputPath);

        Pattern pattern = Pattern.compile("^Rotate:(.+)$");
        List<String> lines = Files.readAllLines(Paths.get(osdPath));
        int page = 0;
        for (String line : lines) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                String rotation = matcher.group(1).trim();
                // Zero-degree pages get no arguments but still advance page below, so frame
                // indexes stay aligned with the order of the Rotate lines.
                if (!rotation.equals("0")) {
                    // The parentheses confine -clone and -rotate to a copy of frame page, which
                    // lands at the end of the sequence. -swap moves it into that frame's place,
                    // and +delete drops the original, which is now last.
                    rotate.add("(");
                    rotate.add("-clone");
                    rotate.add(String.valueOf(page));
                    rotate.add("-rotate");
                    rotate.add(rotation);
                    rotate.add(")");
                    rotate.add("-swap");
                    rotate.add(String.valueOf(page));
                    rotate.add("+delete");
                }
                page++;
            }
        }
        rotate.add(outputPath);
    }

    /**
     * Returns a file extension without a dot. The type is detected from the bytes, contentType is
     * used only when detection yields nothing, and Tika's default extension for that type is
     * taken. When the extension is empty, bin or txt, the filename's own extension wins, e.g.
     * bytes detected as text/plain with the name data.csv give csv. Any exception ends the search
     * and returns what was found so far, often the empty string.
     */
    public String getSupportedContentTypes(String filename, String contentType, byte[] bytes) {
        String extension = "";
        String mimeType = "";

        try {
            ByteArrayInputStream byteArrayInputStream = null;
            TikaInputStream tikaInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(bytes);
                tikaInputStream = TikaInputStream.get(byteArrayInputStream);
                mimeType = tika.detect(tikaInputStream);
            } finally {
                if (tikaInputStream != null) {
                    try {
                        tikaInputStream.close();
                    } catch (Exception ex) {
                        ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing TikaInputStream.", ex);
                    }
                }
                if (byteArrayInputStream != null) {
                    try {
                        byteArrayInputStream.close();
                    } catch (Exception ex) {
                        ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing ByteArrayInputStream.", ex);
                    }
                }
            }

            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = contentType;
            }

            // forName throws for a malformed type name, which lands in the catch; replace strips
            // the leading dot, so .pdf becomes pdf.
            extension = MimeTypes.getDefaultMimeTypes().forName(mimeType).getExtension().replace(".", "");
            if (filename != null && (extension == null || extension.isEmpty() || "bin".equals(extension) || "txt".equals(extension))) {
                extension = FilenameUtils.getExtension(filename);
            }
        } catch (Exception e) {
        }

        return extension;
    }

    /**
     * Rewrites a workbook so that every sheet prints one page wide: fit to page and automatic
     * breaks are on, fit width is 1 and fit height is 0, where 0 lets the height run over as many
     * pages as needed. WorkbookFactory accepts both xls and xlsx, and the result goes to
     * outputPath in the same format.
     */
    public void fitToPage(String inputPath, String outputPath) throws Exception {
        // Fits excel to page.
        Instant start = Instant.now();

        InputStream inputStream = null;
        OutputStream outputStream = null;
        Workbook workbook = null;

        try {
            inputStream = new FileInputStream(inputPath);
            workbook = WorkbookFactory.create(inputStream);
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                sheet.setFitToPage(true);
                sheet.setAutobreaks(true);
                PrintSetup printSetup = sheet.getPrintSetup();
                printSetup.setFitWidth((short) 1);
                printSetup.setFitHeight((short) 0);
            }
            outputStream = new FileOutputStream(outputPath);
            workbook.write(outputStream);
        } finally {
            if (workbook != null) {
                workbook.close();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing OutputStream.", ex);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing InputStream.", ex);
                }
            }
        }

        ElementaryDAAP.LOGGER.log(Level.INFO, "fitToPage...done ({0})", Duration.between(start, Instant.now()));
    }

    /**
     * Renders an EML message to a PDF. An HTML header with sender, sent time, recipients and
     * subject under German labels, followed by the text body, is cleaned and drawn with iText's
     * HTMLWorker. Each attachment, after conversion by Conversion, is then appended page by page
     * with an annotation carrying its file name. ocr chooses Conversion.conversion over
     * simpleConversion for the attachments.
     */
    public void extractEml(String inputPath, String outputPath, boolean ocr) throws Exception {
        // Extracts eml file.
        Instant start = Instant.now();

        InputStream inputStream = null;
        OutputStream outputStream = null;
        com.itextpdf.text.Document document = null;
        PdfWriter pdfWriter = null;
        HTMLWorker htmlWorker = null;

        try {
            StringBuilder builder = new StringBuilder();
            Properties properties = new Properties();
            // Lenient address parsing lets malformed address headers through instead of failing
            // the whole message. Session.getDefaultInstance returns the JVM-wide default session,
            // so these properties take effect only if this call creates it.
            properties.put("mail.mime.address.strict", "false");
            Session session = Session.getDefaultInstance(properties);
            inputStream = new FileInputStream(inputPath);
            MimeMessage mimeMessage = new MimeMessage(session, inputStream);

            Address[] fromAddresses = mimeMessage.getFrom();
            if (fromAddresses != null && fromAddresses.length > 0) {
                builder.append("<b>Von:</b> ");
                for (int i = 0; i < fromAddresses.length; i++) {
                    Address fromAddress = fromAddresses[i];
                    if (fromAddress != null) {
                        builder.append(fromAddress.toString());
                        if (i < fromAddresses.length - 1) {
                            builder.append(", ");
                        }
                    }
                }
                builder.append("<br/>");
            }
            Date date = mimeMessage.getSentDate();
            if (date != null) {
                builder.append("<b>Gesendet:</b> ");
                // The pattern uses the JVM's default locale and time zone, so weekday and month
                // names follow the server's settings.
                DateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy HH:mm");
                String formatedDate = dateFormat.format(date);
                builder.append(formatedDate);
                builder.append("<br/>");
            }
            Address[] toAddresses = mimeMessage.getRecipients(Message.RecipientType.TO);
            if (toAddresses != null && toAddresses.length > 0) {
                builder.append("<b>An:</b> ");
                for (int i = 0; i < toAddresses.length; i++) {
                    Address toAddress = toAddresses[i];
                    if (toAddress != null) {
                        builder.append(toAddress.toString());
                        if (i < toAddresses.length - 1) {
                            builder.append(", ");
                        }
                    }
                }
                builder.append("<br/>");
            }
            Address[] ccAddresses = mimeMessage.getRecipients(Message.RecipientType.CC);
            if (ccAddresses != null && ccAddresses.length > 0) {
                builder.append("<b>Cc:</b> ");
                for (int i = 0; i < ccAddresses.length; i++) {
                    Address ccAddress = ccAddresses[i];
                    if (ccAddress != null) {
                        builder.append(ccAddress.toString());
                        if (i < ccAddresses.length - 1) {
                            builder.append(", ");
                        }
                    }
                }
                builder.append("<br/>");
            }
            Address[] bccAddresses = mimeMessage.getRecipients(Message.RecipientType.BCC);
            if (bccAddresses != null && bccAddresses.length > 0) {
                builder.append("<b>Bcc:</b> ");
                for (int i = 0; i < bccAddresses.length; i++) {
                    Address bccAddress = bccAddresses[i];
                    if (bccAddress != null) {
                        builder.append(bccAddress.toString());
                        if (i < bccAddresses.length - 1) {
                            builder.append(", ");
                        }
                    }
                }
                builder.append("<br/>");
            }
            String subject = mimeMessage.getSubject();
            if (subject != null && !subject.isEmpty()) {
                builder.append("<b>Betreff:</b> ");
                builder.append(subject);
                builder.append("<br/>");
            }
            builder.append("<br/>");

            // byte[] keys compare by identity, so two attachments with equal bytes stay separate,
            // and the LinkedHashMap keeps the message's order.
            Map<byte[], String> attachments = new LinkedHashMap<>();
            Conversion conversion = new Conversion();

            Object msgContent = mimeMessage.getContent();
            if (msgContent instanceof Multipart) {
                Multipart multipart = (Multipart) msgContent;
                for (int i = 0; i < multipart.getCount(); i++) {
                    BodyPart bodyPart = multipart.getBodyPart(i);
                    String disposition = bodyPart.getDisposition();
                    // Only parts marked as attachment or inline become attachments, inline images
                    // included; any other part is read as body text.
                    if (disposition != null && (disposition.equalsIgnoreCase(Part.ATTACHMENT) || disposition.equalsIgnoreCase(Part.INLINE))) {
                        DataHandler dataHandler = bodyPart.getDataHandler();
                        String name = dataHandler.getName();
                        if (name == null || name.isEmpty()) {
                            name = "Unbekannt";
                        }
                        String contentType = dataHandler.getContentType();
                        Map<String, Object> headers = new HashMap<>();
                        headers.put("Content-Type", contentType);
                        byte[] bytes;
                        if (ocr) {
                            // The converted bytes are later read with PdfReader; anything that is
                            // not a PDF fails there and is logged and left out.
                            bytes = conversion.conversion(IOUtils.toByteArray(dataHandler.getInputStream()), headers);
                        } else {
                            bytes = conversion.simpleConversion(IOUtils.toByteArray(dataHandler.getInputStream()), headers);
                        }
                        attachments.put(bytes, name);
                    } else {
                        // Line breaks become br tags so that they survive HTML rendering.
                        String body = getText(bodyPart);
                        if (body != null) {
                            builder.append(body.replace("\r\n", "<br/>").replace("\r", "<br/>").replace("\n", "<br/>"));
                        }
                    }
                }
            } else {
                // A single-part message uses the content's string form, which for a text part is
                // the text itself.
                String body = mimeMessage.getContent().toString();
                if (body != null) {
                    builder.append(body.replace("\r\n", "<br/>").replace("\r", "<br/>").replace("\n", "<br/>"));
                }
            }
            // Jsoup's basic whitelist keeps simple markup such as b, br and p and drops scripts,
            // styles and images, so the header tags survive while other markup in the mail body is
            // removed.
            String body = Jsoup.clean(builder.toString(), Whitelist.basic());

            // Open output stream.
            outputStream = new FileOutputStream(outputPath);
            // Create a new document.
            document = new com.itextpdf.text.Document();
            // Establish a link to the document.
            pdfWriter = PdfWriter.getInstance(document, outputStream);
            // Open the document.
            document.open();
            // Established a link to the HTML worker.
            htmlWorker = new HTMLWorker(document);
            // Process the HTML.
            htmlWorker.parse(new StringReader(body));

            for (byte[] bytes : attachments.keySet()) {
                try {
                    // Each attachment page is imported as a template. Setting the page size before
                    // newPage gives the new page the source page's size, and the template is drawn
                    // at the origin.
                    PdfContentByte pdfContentByte = pdfWriter.getDirectContent();
                    PdfReader pdfReader = new PdfReader(bytes);
                    for (int i = 0; i < pdfReader.getNumberOfPages(); i++) {
                        PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, i + 1);
                        document.setPageSize(pdfReader.getPageSize(i + 1));
                        document.newPage();
                        pdfContentByte.addTemplate(page, 0, 0);
                        PdfString title = new PdfString("Anhang");
                        // A multi-page attachment labels each page with its number, e.g. the
                        // second page is titled Anhang (Seite 2).
                        if (pdfReader.getNumberOfPages() > 1) {
                            title = new PdfString("Anhang (Seite " + (i + 1) + ")");
                        }
                        PdfString content = new PdfString(attachments.get(bytes));
                        PdfAppearance pdfAppearance = pdfWriter.getDirectContent().createAppearance(32, 32);
                        Image image = Image.getInstance(getClass().getClassLoader().getResource("attach.png"));
                        image.scaleAbsolute(32, 32);
                        image.setAbsolutePosition(2, 2);
                        pdfAppearance.addImage(image);
                        // The 32-point annotation sits at the left edge in the top margin, above
                        // document.top(). It uses attach.png as its normal appearance, starts
                        // closed and holds the attachment's file name as its content.
                        PdfAnnotation pdfAnnotation = new PdfAnnotation(pdfWriter, 0, document.top(), 32, document.top() + 32, title, content);
                        pdfAnnotation.setAppearance(PdfName.N, pdfAppearance);
                        pdfAnnotation.setColor(new BaseColor(41, 128, 185));
                        pdfAnnotation.put(PdfName.SUBTYPE, PdfName.HIGHLIGHT);
                        pdfAnnotation.put(PdfName.OPEN, PdfBoolean.PDFFALSE);
                        pdfWriter.addAnnotation(pdfAnnotation);
                    }
                } catch (Exception e) {
                    // A failing attachment is logged and skipped, so the others and the body still
                    // reach the PDF.
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while adding attachment " + attachments.get(bytes) + ".", e);
                }
            }
        } finally {
            // The close order is HTMLWorker, then document, then writer, then streams: closing the
            // document writes the remaining PDF structure through the writer, so the output stream
            // must still be open at that point.
            if (htmlWorker != null) {
                htmlWorker.close();
            }
            if (document != null) {
                document.close();
            }
            if (pdfWriter != null) {
                pdfWriter.close();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing OutputStream.", ex);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing InputStream.", ex);
                }
            }
        }

        ElementaryDAAP.LOGGER.log(Level.INFO, "extractEml...done ({0})", Duration.between(start, Instant.now()));
    }

    /**
     * Renders an MSG message to a PDF the same way extractEml does, reading it with MsgParser. The
     * body is the HTML body when that contains an html tag. Otherwise, the RTF body is converted
     * to PDF by LibreOffice and placed after the header; failing both, the plain text body is
     * used.
     */
    public void extractMsg(String inputPath, String outputPath, boolean ocr) throws Exception {
        // Extracts msg file.
        Instant start = Instant.now();

        File tmpInputFile = null;
        File tmpOutputFile = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        com.itextpdf.text.Document document = null;
        PdfWriter pdfWriter = null;
        HTMLWorker htmlWorker = null;

        try {
            StringBuilder builder = new StringBuilder();
            inputStream = new FileInputStream(inputPath);
            MsgParser msgParser = new MsgParser();
            com.auxilii.msgparser.Message message = msgParser.parseMsg(inputStream);
            String fromAddress = message.getFromName();
            if (fromAddress != null && !fromAddress.isEmpty()) {
                builder.append("<b>Von:</b> ");
                // Dollar signs in the value are replaced by spaces. The sender's name is
                // preferred, and the address is used only when the name is empty.
                builder.append(fromAddress.replace("$", " "));
                builder.append("<br/>");
            } else {
                fromAddress = message.getFromEmail();
                if (fromAddress != null && !fromAddress.isEmpty()) {
                    builder.append("<b>Von:</b> ");
                    builder.append(fromAddress.replace("$", " "));
                    builder.append("<br/>");
                }
            }
            Date date = message.getDate();
            if (date != null) {
                builder.append("<b>Gesendet:</b> ");
                DateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy HH:mm");
                String formatedDate = dateFormat.format(date);
                builder.append(formatedDate);
                builder.append("<br/>");
            }
            String toAddress = message.getDisplayTo();
            if (toAddress != null && !toAddress.isEmpty()) {
                builder.append("<b>An:</b> ");
                builder.append(toAddress);
                builder.append("<br/>");
            }
            String ccAddress = message.getDisplayCc();
            if (ccAddress != null && !ccAddress.isEmpty()) {
                builder.append("<b>Cc:</b> ");
                builder.append(ccAddress);
                builder.append("<br/>");
            }
            String bccAddress = message.getDisplayBcc();
            if (bccAddress != null && !bccAddress.isEmpty()) {
                builder.append("<b>Bcc:</b> ");
                builder.append(bccAddress);
                builder.append("<br/>");
            }
            String subject = message.getSubject();
            if (subject != null && !subject.isEmpty()) {
                builder.append("<b>Betreff:</b> ");
                builder.append(subject);
                builder.append("<br/>");
            }
            builder.append("<br/>");

            String body = message.getBodyHTML();
            // An HTML body without an html tag counts as absent, so the RTF body and then the
            // plain text body are tried next.
            if (body == null || body.isEmpty() || !body.contains("<html")) {
                body = message.getBodyRTF();
                if (body == null || body.isEmpty()) {
                    body = message.getBodyText();
                    if (body != null && !body.isEmpty()) {
                        builder.append(body);
                    }
                } else {
                    // The RTF is written to a temporary file in tempPath, using the default
                    // charset, so that LibreOffice can convert it.
                    tmpInputFile = File.createTempFile("tmp", ".rtf", new File(ElementaryDAAP.tempPath));
                    FileUtils.writeStringToFile(tmpInputFile, body);
                    // A null pages value makes a single LibreOffice run with the temporary file's
                    // directory as output, and changeFiletype then names the result, e.g.
                    // /t/tmp123.rtf gives /t/tmp123.pdf.
                    multiProcess(tmpInputFile.getPath(), tmpInputFile.getParent(), "LibreOffice", pdfoffice, null, false, Thread.NORM_PRIORITY);
                    tmpOutputFile = new File(changeFiletype(tmpInputFile.getPath(), "pdf"));
                }
            } else {
                builder.append(body);
            }

            Map<byte[], String> attachments = new LinkedHashMap<byte[], String>();
            Conversion conversion = new Conversion();
            List<com.auxilii.msgparser.attachment.Attachment> messageAttachments = message.getAttachments();
            for (com.auxilii.msgparser.attachment.Attachment messageAttachment : messageAttachments) {
                // Only file attachments are taken; other attachment kinds, such as embedded
                // messages, are skipped.
                if (messageAttachment instanceof com.auxilii.msgparser.attachment.FileAttachment) {
                    com.auxilii.msgparser.attachment.FileAttachment file = (com.auxilii.msgparser.attachment.FileAttachment) messageAttachment;
                    String name = file.getLongFilename();
                    if (name == null || name.isEmpty()) {
                        name = "Unbekannt";
                    }
                    String contentType = file.getMimeTag();
                    Map<String, Object> headers = new HashMap<String, Object>();
                    headers.put("Content-Type", contentType);
                    byte[] bytes;
                    if (ocr) {
                        bytes = conversion.conversion(file.getData(), headers);
                    } else {
                        bytes = conversion.simpleConversion(file.getData(), headers);
                    }
                    attachments.put(bytes, name);
                }
            }
            body = Jsoup.clean(builder.toString(), Whitelist.basic());

            // Open output stream.
            outputStream = new FileOutputStream(outputPath);
            // Create a new document.
            document = new com.itextpdf.text.Document();
            // Establish a link to the document
            pdfWriter = PdfWriter.getInstance(document, outputStream);
            // Open the document.
            document.open();
            // Established a link to the HTML worker.
            htmlWorker = new HTMLWorker(document);
            // Process the HTML, the header first when the body follows as converted pages.
            htmlWorker.parse(new StringReader(body));
            // If the conversion produced no file, the RTF body is left out and only the header is
            // printed.
            if (tmpOutputFile != null && tmpOutputFile.exists()) {
                PdfReader pdfReader = new PdfReader(tmpOutputFile.getPath());
                for (int i = 0; i < pdfReader.getNumberOfPages(); i++) {
                    PdfContentByte pdfContentByte = pdfWriter.getDirectContent();
                    PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, i + 1);
                    document.setPageSize(pdfReader.getPageSize(i + 1));
                    document.newPage();
                    pdfContentByte.addTemplate(page, 0, 0);
                }
            }

            for (byte[] bytes : attachments.keySet()) {
                try {
                    PdfContentByte pdfContentByte = pdfWriter.getDirectContent();
                    PdfReader pdfReader = new PdfReader(bytes);
                    for (int i = 0; i < pdfReader.getNumberOfPages(); i++) {
                        PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, i + 1);
                        document.setPageSize(pdfReader.getPageSize(i + 1));
                        document.newPage();
                        pdfContentByte.addTemplate(page, 0, 0);
                        PdfString title = new PdfString("Anhang");
                        if (pdfReader.getNumberOfPages() > 1) {
                            title = new PdfString("Anhang (Seite " + (i + 1) + ")");
                        }
                        PdfString content = new PdfString(attachments.get(bytes));
                        PdfAppearance pdfAppearance = pdfWriter.getDirectContent().createAppearance(32, 32);
                        Image image = Image.getInstance(getClass().getClassLoader().getResource("attach.png"));
                        image.scaleAbsolute(32, 32);
                        image.setAbsolutePosition(2, 2);
                        pdfAppearance.addImage(image);
                        PdfAnnotation pdfAnnotation = new PdfAnnotation(pdfWriter, 0, document.top(), 32, document.top() + 32, title, content);
                        pdfAnnotation.setAppearance(PdfName.N, pdfAppearance);
                        pdfAnnotation.setColor(new BaseColor(41, 128, 185));
                        pdfAnnotation.put(PdfName.SUBTYPE, PdfName.HIGHLIGHT);
                        pdfAnnotation.put(PdfName.OPEN, PdfBoolean.PDFFALSE);
                        pdfWriter.addAnnotation(pdfAnnotation);
                    }
                } catch (Exception e) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while adding attachment " + attachments.get(bytes) + ".", e);
                }
            }
        } finally {
            if (htmlWorker != null) {
                htmlWorker.close();
            }
            if (document != null) {
                document.close();
            }
            if (pdfWriter != null) {
                pdfWriter.close();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing OutputStream.", ex);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing InputStream.", ex);
                }
            }
            // The converted PDF and the RTF temporary file are deleted after the output has been
            // closed.
            if (tmpOutputFile != null && tmpOutputFile.exists()) {
                tmpOutputFile.delete();
            }
            if (tmpInputFile != null && tmpInputFile.exists()) {
                tmpInputFile.delete();
            }
        }

        ElementaryDAAP.LOGGER.log(Level.INFO, "extractMsg...done ({0})", Duration.between(start, Instant.now()));
    }

    /**
     * Finds displayable text in a part. A text part is returned as its string content. A
     * multipart/alternative prefers its HTML version and keeps the first plain version as a
     * fallback. Other multiparts return the first subpart that has text. Example: an alternative
     * of plain and HTML gives the HTML; any other type gives null.
     */
    private String getText(Part part) throws Exception {
        if (part.isMimeType("text/*")) {
            return (String) part.getContent();
        }
        if (part.isMimeType("multipart/alternative")) {
            Multipart mp = (Multipart) part.getContent();
            String s;
            String text = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if (bp.isMimeType("text/plain")) {
                    if (text == null) {
                        text = getText(bp);
                    }
                    continue;
                } else if (bp.isMimeType("text/html")) {
                    s = getText(bp);
                    if (s != null) {
                        return s;
                    }
                } else {
                    // A subpart that is neither plain nor HTML text ends the search with its own
                    // result, even when that is null, so later alternatives are not examined.
                    return getText(bp);
                }
            }
            return text;
        } else if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String s = getText(mp.getBodyPart(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the pages of inputPathTo, including their text, and swaps in the images of the page at
     * the same index in inputPathFrom, matched by resource name, then saves to outputPath. Pages
     * are paired by index over inputPathFrom, so inputPathTo needs at least as many pages.
     */
    public void merge(String inputPathFrom, String inputPathTo, String outputPath) throws Exception {
        // Merges pdf's text and image layers.
        Instant start = Instant.now();

        PDDocument documentFrom = null;
        PDDocument documentTo = null;
        try {
            File fileFrom = new File(inputPathFrom);
            File fileTo = new File(inputPathTo);
            documentFrom = PDDocument.load(fileFrom);
            documentTo = PDDocument.load(fileTo);
            for (int i = 0; i < documentFrom.getNumberOfPages(); i++) {
                PDPage pageFrom = documentFrom.getPage(i);
                Map<COSName, PDImageXObject> pdImageXObjects = getPDImageXObjectFromResources(pageFrom.getResources());
                PDPage pageTo = documentTo.getPage(i);
                setPDImageXObjectFromResources(pageTo.getResources(), pdImageXObjects);
            }
            // Saving writes out the replaced images; both documents stay open until then because
            // the images are still read from documentFrom.
            documentTo.save(outputPath);
        } finally {
            if (documentFrom != null) {
                try {
                    documentFrom.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing PDDocument.", ex);
                }
            }
            if (documentTo != null) {
                try {
                    documentTo.close();
                } catch (Exception ex) {
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing PDDocument.", ex);
                }
            }
        }

        ElementaryDAAP.LOGGER.log(Level.INFO, "merge...done ({0})", Duration.between(start, Instant.now()));
    }

    /**
     * The result is the 12-byte IV, then the ciphertext, then its 16-byte tag (128 bits), so 100
     * input bytes give 128 output bytes. Each call draws a new random IV because reusing an IV
     * with the same GCM key breaks GCM's guarantees.
     */
    public byte[] encrypt(byte[] bytes) throws Exception {
        // AES-GCM with a fresh 12-byte IV, which leads the encrypted bytes.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, ElementaryDAAP.secretKey, new GCMParameterSpec(128, iv));

        return ArrayUtils.addAll(iv, cipher.doFinal(bytes));
    }

    /**
     * Reads the IV from the first 12 bytes and decrypts the rest, tag included. A wrong key or
     * altered bytes fail the tag check with an AEADBadTagException.
     */
    public byte[] decrypt(byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, ElementaryDAAP.secretKey, new GCMParameterSpec(128, bytes, 0, 12));

        return cipher.doFinal(bytes, 12, bytes.length - 12);
    }

    /**
     * Walks the same resource tree as getPDImageXObjectFromResources, descending into form
     * XObjects, and replaces each image with the entry of the same name in pdImageXObjects. It
     * returns the map it was given.
     */
    private Map<COSName, PDImageXObject> setPDImageXObjectFromResources(PDResources resources, Map<COSName, PDImageXObject> pdImageXObjects) throws IOException {
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                setPDImageXObjectFromResources(((PDFormXObject) xObject).getResources(), pdImageXObjects);
            } else if (xObject instanceof PDImageXObject) {
                resources.put(xObjectName, pdImageXObjects.get(xObjectName));
            }
        }

        return pdImageXObjects;
    }

    /**
     * Collects every image XObject of a page by name, including those inside form XObjects. Since
     * all levels share one map, a later image with the same name replaces an earlier one.
     */
    private Map<COSName, PDImageXObject> getPDImageXObjectFromResources(PDResources resources) throws IOException {
        Map<COSName, PDImageXObject> pdImageXObjects = new HashMap<>();
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                pdImageXObjects.putAll(getPDImageXObjectFromResources(((PDFormXObject) xObject).getResources()));
            } else if (xObject instanceof PDImageXObject) {
                pdImageXObjects.put(xObjectName, (PDImageXObject) xObject);
            }
        }

        return pdImageXObjects;
    }
}
