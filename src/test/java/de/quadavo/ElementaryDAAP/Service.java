/*
 * Shared test helper for the test classes. start() launches ElementaryDAAP in this JVM with new
 * temporary log and temp folders and fixed host paths; call() and put() send HTTP requests and
 * gather status, headers and body into an Answer; textPage, textPdf, run and convert build input
 * files. put() reaches only a service started by start(), and each start() replaces logPath and
 * tempPath with new folders.
 */
package de.quadavo.ElementaryDAAP;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Test helper: starts the service as procrun would, on fresh folders, sends it HTTP requests and
 * makes input files with the same host programs that the service drives.
 */
class Service {

    static File logPath;
    static File tempPath;

    static void start() throws Exception {
        logPath = Files.createTempDirectory("daap-log").toFile();
        tempPath = Files.createTempDirectory("daap-tmp").toFile();
        // Positional arguments in the order the service's start method reads them; the first two
        // are the new folders.
        ElementaryDAAP.start(new String[]{logPath.getPath(), tempPath.getPath(), "/usr/bin", "/usr/share/tesseract-ocr/5/tessdata",
            "/usr/bin", "/usr/bin", "/usr/bin", "deu", "2", "120", "24", "INFO"});
    }

    static class Answer {
        int status;
        Map<String, List<String>> headers;
        byte[] body;

        /**
         * HttpURLConnection keeps header names as the server sent them, so the lookup ignores
         * case. The status line's null key never matches, the first value wins, and an absent
         * header gives null.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static Answer call(String method, String url, byte[] body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Waits up to 300000 ms, five minutes, for an answer.
        connection.setReadTimeout(300000);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Without a body no output stream is opened, so the request has no body.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
        }
        Answer answer = new Answer();
        answer.status = connection.getResponseCode();
        answer.headers = connection.getHeaderFields();
        // For status 400 and above getInputStream throws, so the error stream is read. That stream
        // can be null, which try-with-resources accepts, and it becomes an empty body.
        try (InputStream inputStream = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            answer.body = inputStream == null ? new byte[0] : inputStream.readAllBytes();
        }
        return answer;
    }

    static Answer put(String path, byte[] body, String... headers) throws Exception {
        return call("PUT", "http://127.0.0.1:55555" + path, body, headers);
    }

    /** A white A4 landscape page at 300 dpi with lines of black text, as PNG. */
    static byte[] textPage(String... lines) throws Exception {
        // At 300 pixels per inch this is 210 by about 148.5 millimetres.
        BufferedImage image = new BufferedImage(2480, 1754, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall 90 pixels apart from 250, so the four LETTER lines sit at 250, 340,
            // 430 and 520.
            graphics.drawString(lines[i], 150, 250 + i * 90);
        }
        graphics.dispose();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", outputStream);
        return outputStream.toByteArray();
    }

    /** A PDF with a text layer, one page for each array of lines, the first line 72 points from the top. */
    static byte[] textPdf(String[]... pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (String[] lines : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 14);
                    // newLineAtOffset is relative, so on the default 792-point page lines fall at
                    // 720, 520, 320 and 120; a fifth line at -80 would be off the page.
                    content.newLineAtOffset(72, page.getMediaBox().getHeight() - 72);
                    for (String line : lines) {
                        content.showText(line);
                        content.newLineAtOffset(0, -200);
                    }
                    content.endText();
                }
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);
            return outputStream.toByteArray();
        }
    }

    static final String[] LETTER = {
        "The quick brown fox jumps over the lazy dog near the river.",
        "Invoice number 2026 was sent to the customer on Monday.",
        "Please pay the amount within fourteen days of this letter.",
        "Thank you very much for your order and your cooperation."};

    /** Runs a host program in the given folder and fails on a non-zero exit. */
    static void run(File folder, String... command) throws Exception {
        // Error output goes into the same stream, so a failure message includes it. Reading all
        // output before waitFor keeps a full pipe from blocking the program.
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }

    /** Writes the given files into a fresh folder, runs ImageMagick's convert there and answers its output. */
    static byte[] convert(Map<String, byte[]> inputs, String... arguments) throws Exception {
        // Each call gets its own folder, so equal file names from different calls never clash.
        File folder = Files.createTempDirectory("daap-input").toFile();
        for (Map.Entry<String, byte[]> input : inputs.entrySet()) {
            Files.write(new File(folder, input.getKey()).toPath(), input.getValue());
        }
        String[] command = new String[arguments.length + 1];
        command[0] = "/usr/bin/convert";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        run(folder, command);
        // The output is read back by the last argument, which convert takes as the file to write.
        return Files.readAllBytes(new File(folder, arguments[arguments.length - 1]).toPath());
    }
}
