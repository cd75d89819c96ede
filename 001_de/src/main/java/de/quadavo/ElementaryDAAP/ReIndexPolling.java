/*
 * Polls a shared queue of re-index jobs and, only while the application's process and high
 * executors both have no active thread, takes one job per run. It fetches the document from the
 * remote server named in the job and extracts pages, metadata, text and language. It then sends
 * the result back by PUT to the same URL. The job map carries the request data (id, tenant, remote
 * address and port, filename, content type, structure), and its lower-case entries are also
 * forwarded as request headers. Credentials per remote address live in a shared map. On failure
 * the job goes back to the head (401, 404) or the tail (500, exceptions) of the queue; any other
 * failing status drops it.
 */
package de.quadavo.ElementaryDAAP;

import com.mongodb.util.JSON;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Each instance handles at most one job per call of run, and all instances share the static queue,
 * credentials and TLS settings.
 */
public class ReIndexPolling implements Runnable {
    
    /**
     * Static, so every instance polls the same deque. A job taken by poll belongs to that run
     * until it is put back. Jobs added at the head are taken by the next poll, and jobs added at
     * the tail only after all waiting jobs.
     */
    public static ConcurrentLinkedDeque<IdMap<String, Object>> queue = new ConcurrentLinkedDeque<>();
    /**
     * Keyed by the remote address string alone, not address and port, so two ports on one host
     * share one credential.
     */
    public static Map<String, Credential> credentials = new ConcurrentHashMap<>();
    
    /**
     * Static, so every constructor call replaces the values used by all instances.
     */
    private static SSLContext sslContext;
    private static HostnameVerifier hostnameVerifier;
    
    /**
     * Only written to the log, to tell the instances apart.
     */
    private int threadCount = 0;
    
    public ReIndexPolling(int threadCount) {
        
        this.threadCount = threadCount;
        
        try {
            
            // Uses the platform's default trust store and host name verification
            sslContext = SSLContext.getDefault();
            
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            
        } catch (Exception ex) {
            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while setting up client.", ex);
        }
        
    }
    
    @Override
    public void run() {
        
        // The casts require both executor services to be ThreadPoolExecutor instances; any other
        // type throws ClassCastException out of run.
        ThreadPoolExecutor processThreadPoolExecutor = (ThreadPoolExecutor) ElementaryDAAP.processExecutorService;
        ThreadPoolExecutor highThreadPoolExecutor = (ThreadPoolExecutor) ElementaryDAAP.highExecutorService;
        
        // Re-indexing yields to other work by starting only while neither pool has an active
        // thread. The size check and the poll are separate steps, so the poll below can still
        // return null when another instance takes the last job.
        if (queue.size() > 0 && processThreadPoolExecutor.getActiveCount() == 0 && highThreadPoolExecutor.getActiveCount() == 0) {
            
            ElementaryDAAP.LOGGER.log(Level.INFO, "Queue size: {0}", queue.size());
            
            IdMap<String, Object> headers = queue.poll();
            if (headers != null) {
                
                ElementaryDAAP.LOGGER.log(Level.INFO, "Processing thread: {0}", threadCount);
                
                Client client = null;
                Response getResponse = null;
                Response putResponse = null;
                try {
                    
                    // A missing entry becomes null rather than the text "null", which the
                    // required-field check below relies on.
                    String givenId = headers.get("id") == null ? null : headers.get("id").toString();
                    ElementaryDAAP.LOGGER.log(Level.INFO, "Id: {0}", givenId);
                    String tenantId = headers.get("tenantId") == null ? null : headers.get("tenantId").toString();
                    ElementaryDAAP.LOGGER.log(Level.INFO, "TenantId: {0}", tenantId);
                    String remoteAddr = headers.get("remoteAddr") == null ? null : headers.get("remoteAddr").toString();
                    ElementaryDAAP.LOGGER.log(Level.INFO, "RemoteAddr: {0}", remoteAddr);
                    String remotePort = headers.get("remotePort") == null ? null : headers.get("remotePort").toString();
                    ElementaryDAAP.LOGGER.log(Level.INFO, "RemotePort: {0}", remotePort);
                    String filename = headers.get("filename") == null ? null : headers.get("filename").toString();
                    ElementaryDAAP.LOGGER.log(Level.INFO, "Filename: {0}", filename);
                    String contentType = headers.get("Content-Type") == null ? null : headers.get("Content-Type").toString();
                    ElementaryDAAP.LOGGER.log(Level.INFO, "Content-Type: {0}", contentType);
                    String structure = headers.get("structure") == null ? null : headers.get("structure").toString();
                    ElementaryDAAP.LOGGER.log(Level.INFO, "Structure: {0}", structure);
                    
                    // A job without id, tenant, address or port is dropped, not requeued; the
                    // outer finally still runs but has nothing to close.
                    if (givenId == null || tenantId == null || remoteAddr == null || remotePort == null) return;
                    // Processing of a server whose credentials were dropped waits for new ones
                    if (!credentials.containsKey(remoteAddr)) {
                        queue.addLast(headers);
                        return;
                    }
                    
                    Credential credential = credentials.get(remoteAddr);
                    
                    // A new client per job, closed in the outer finally whatever the outcome.
                    client = ClientBuilder.newBuilder().sslContext(sslContext).hostnameVerifier(hostnameVerifier).build();
                    
                    // Forward only headers whose names start with a lower-case letter
                    MultivaluedMap newHeaders = new MultivaluedHashMap<>(headers);
                    // Removing through the key set iterator changes only the copy, so the queued
                    // job map keeps all its entries for requeueing; for example Content-Type is
                    // dropped while filename and structure are forwarded.
                    Iterator<String> iterator = newHeaders.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (Character.isUpperCase(key.charAt(0))) iterator.remove();
                    }
                    
                    // Basic authentication with the credential for this address; the response body
                    // is the document itself, read below as bytes.
                    getResponse = client.register(HttpAuthenticationFeature.basic(credential.getUsername(), credential.getPassword()))
                            .target("https://" + remoteAddr + ":" + remotePort + "/Dms/rest/reIndex")
                            .request()
                            .headers(newHeaders)
                            .get();
                    
                    // Only status 200 leads to extraction; every other GET status goes to the else
                    // branch.
                    if (getResponse.getStatus() == Response.Status.OK.getStatusCode()) {
                        
                        String text = null;
                        File tmpInputFile = null;
                        File tmpTesseractGrayOutputDummyFile = null;
                        File tmpGSOutputDummyFile = null;
                        File tmpEmlOutputDummyFile = null;
                        File tmpMsgOutputDummyFile = null;
                        File tmpWKHtmlToPdfOutputDummyFile = null;
                        File tmpImageMagickOutputDummyFile = null;
                        InputStream inputStream = null;
                        try {
                            
                            // The whole document is held in memory, and these bytes are also the
                            // source for the metadata below.
                            byte[] entity = getResponse.readEntity(byte[].class);
                            ImageProcessing imageProcessing = new ImageProcessing();
                            // The extension chooses the conversion branch below and names the temp
                            // copy; a null or empty result falls back to tmp.
                            String extension = imageProcessing.getSupportedContentTypes(filename, contentType, entity);
                            if (extension == null || extension.isEmpty()) extension = "tmp";
                            tmpInputFile = File.createTempFile("tmp", "." + extension, new File(ElementaryDAAP.tempPath));
                            org.apache.commons.io.FileUtils.writeByteArrayToFile(tmpInputFile, entity);
                            // The else-if chain gives each file exactly one branch in this order,
                            // so an extension found in two lists takes the first. Each branch
                            // leaves inputStream open on the file whose content getPages reads.
                            if (imageProcessing.pdfExtensions.contains(extension)) {
                                // A PDF that already carries OCR text is read as is; any other PDF
                                // is rasterized and run through Tesseract into a new PDF.
                                if (!imageProcessing.isOcrPdf(tmpInputFile.getPath(), null, null, null)) {
                                    tmpTesseractGrayOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                                    String output = imageProcessing.process(tmpInputFile.getPath(), null, "Pages", imageProcessing.pages, null);
                                    Integer pages = null;
                                    // The page count is the first comma-separated field of the
                                    // Pages output, so "12,..." gives 12. An empty output leaves
                                    // it null, and a non-numeric field throws into the catch
                                    // below, which reports PARSEERROR.
                                    if (output != null && !output.isEmpty()) pages = Integer.valueOf(output.split(",")[0]);
                                    // Tesseract reads no PDF: its pages become a gray TIFF first.
                                    tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".tif", new File(ElementaryDAAP.tempPath));
                                    // Conversions in this branch run at normal thread priority,
                                    // those in the other branches at minimum priority.
                                    imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toGrayImageConversion, pages, false, Thread.NORM_PRIORITY);
                                    imageProcessing.multiProcess(tmpImageMagickOutputDummyFile.getPath(), tmpTesseractGrayOutputDummyFile.getPath(), "Tesseract", imageProcessing.pdf, pages, false, Thread.NORM_PRIORITY);
                                    inputStream = org.apache.commons.io.FileUtils.openInputStream(tmpTesseractGrayOutputDummyFile);
                                } else {
                                    inputStream = org.apache.commons.io.FileUtils.openInputStream(tmpInputFile);
                                }
                            } else if (imageProcessing.psExtensions.contains(extension)) {
                                // PostScript is turned into a PDF by GhostScript and that PDF is
                                // read.
                                tmpGSOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpGSOutputDummyFile.getPath(), "GhostScript", imageProcessing.psToPdfConversion, null, false, Thread.MIN_PRIORITY);
                                inputStream = org.apache.commons.io.FileUtils.openInputStream(tmpGSOutputDummyFile);
                            } else if (imageProcessing.emlExtensions.contains(extension)) {
                                tmpEmlOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                                // Mail files are turned into a PDF by extractEml (msg files by
                                // extractMsg below), and the PDF is read.
                                imageProcessing.extractEml(tmpInputFile.getPath(), tmpEmlOutputDummyFile.getPath(), true);
                                inputStream = org.apache.commons.io.FileUtils.openInputStream(tmpEmlOutputDummyFile);
                            } else if (imageProcessing.msgExtensions.contains(extension)) {
                                tmpMsgOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                                imageProcessing.extractMsg(tmpInputFile.getPath(), tmpMsgOutputDummyFile.getPath(), true);
                                inputStream = org.apache.commons.io.FileUtils.openInputStream(tmpMsgOutputDummyFile);
                            } else if (imageProcessing.htmlExtensions.contains(extension)) {
                                tmpWKHtmlToPdfOutputDummyFile = File.createTempFile("tmp", ".pdf", new File(ElementaryDAAP.tempPath));
                                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpWKHtmlToPdfOutputDummyFile.getPath(), "WKHtmlToPdf", imageProcessing.htmlToPdfConversion, null, false, Thread.MIN_PRIORITY);
                                inputStream = org.apache.commons.io.FileUtils.openInputStream(tmpWKHtmlToPdfOutputDummyFile);
                            } else if (imageProcessing.imagemagickExtensions.contains(extension)) {
                                tmpImageMagickOutputDummyFile = File.createTempFile("tmp", ".tif", new File(ElementaryDAAP.tempPath));
                                String output = imageProcessing.process(tmpInputFile.getPath(), null, "Pages", imageProcessing.pages, null);
                                Integer pages = null;
                                if (output != null && !output.isEmpty()) pages = Integer.valueOf(output.split(",")[0]);
                                imageProcessing.multiProcess(tmpInputFile.getPath(), tmpImageMagickOutputDummyFile.getPath(), "ImageMagick", imageProcessing.toGrayImageConversion, pages, false, Thread.MIN_PRIORITY);
                                // An empty TIFF means the gray conversion produced nothing, so the
                                // original image is read instead.
                                if (tmpImageMagickOutputDummyFile.length() > 0) {
                                    inputStream = org.apache.commons.io.FileUtils.openInputStream(tmpImageMagickOutputDummyFile);
                                } else {
                                    inputStream = org.apache.commons.io.FileUtils.openInputStream(tmpInputFile);
                                }
                            } else {
                                inputStream = org.apache.commons.io.FileUtils.openInputStream(tmpInputFile);
                            }
                            if (text == null) {
                                // Pages, metadata taken from the raw bytes, text joined from the
                                // pages and the language detected from that text are gathered in
                                // one map and serialized with the MongoDB JSON utility.
                                Map<String, Object> output = new HashMap<>();
                                Map<Integer, List<List<Object>>> pages = imageProcessing.getPages(null, inputStream, null, null);
                                output.put("pages", pages);
                                Map<String, String> metadata = imageProcessing.getMetadata(null, null, entity);
                                output.put("metadata", metadata);
                                String newText = imageProcessing.getText(pages, false, null, null, null, null);
                                output.put("text", newText);
                                String language = imageProcessing.getLanguage(newText);
                                output.put("language", language);
                                text = JSON.serialize(output);
                            }
                            // Parsing back yields plain JSON maps and lists; the integer page keys
                            // turn into strings, which is why pages is read below as a map keyed
                            // by String.
                            Map<String, Object> resultMap = (Map<String, Object>) JSON.parse(text);
                            if (resultMap != null) {
                                // Structures below 2 expect each page as a list of plain text chunks
                                if (structure == null || Integer.valueOf(structure) < 2) {
                                    // A non-numeric structure makes Integer.valueOf throw and ends
                                    // in the PARSEERROR path; with structure 2 or more, text keeps
                                    // the full JSON with pages, metadata, text and language.
                                    Map<String, List<List<Object>>> pages = (Map<String, List<List<Object>>>) resultMap.get("pages");
                                    if (pages != null && !pages.isEmpty()) {
                                        Map<String, List<String>> oldPages = new HashMap<>();
                                        for (Map.Entry<String, List<List<Object>>> currentPage : pages.entrySet()) {
                                            String pageNumber = currentPage.getKey();
                                            List<List<Object>> pageChunks = currentPage.getValue();
                                            oldPages.put(pageNumber, new ArrayList<>());
                                            for (List<Object> pageChunk : pageChunks) {
                                                // Only the first element of each chunk is kept, and
                                                // it must be a String: {"1": [["Hello", x],
                                                // ["World", y]]} becomes {"1": ["Hello", "World"]}.
                                                oldPages.get(pageNumber).add((String) pageChunk.get(0));
                                            }
                                        }
                                        text = JSON.serialize(oldPages);
                                    }
                                }
                                // Metadata and language reach the PUT as headers, not in the body;
                                // the language header holds the single entry language → HIGH.
                                newHeaders.putSingle("metadata", JSON.serialize(resultMap.get("metadata")));
                                newHeaders.putSingle("languages", JSON.serialize(new HashMap<String, String>() {
                                    {
                                        put((String) resultMap.get("language"), "HIGH");
                                    }
                                }));
                            }
                        } catch (Exception ex) {
                            // Any failure during conversion or extraction still leads to the PUT,
                            // with an empty body and languages set to error → PARSEERROR, so the
                            // job is reported rather than retried.
                            text = "";
                            newHeaders.putSingle("languages", JSON.serialize(new HashMap<String, String>() {
                                {
                                    put("error", "PARSEERROR");
                                }
                            }));
                            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while parsing text, metadata and language: " + givenId, ex);
                        } finally {
                            // The stream is closed before the files are deleted, releasing the
                            // handle on whichever file it reads.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception ex) {
                                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while closing InputStream.", ex);
                                }
                            }
                            // Each temp file is removed whichever branch created it, also when
                            // extraction failed.
                            if (tmpImageMagickOutputDummyFile != null)
                                tmpImageMagickOutputDummyFile.delete();
                            if (tmpWKHtmlToPdfOutputDummyFile != null && tmpWKHtmlToPdfOutputDummyFile.exists())
                                tmpWKHtmlToPdfOutputDummyFile.delete();
                            if (tmpMsgOutputDummyFile != null && tmpMsgOutputDummyFile.exists())
                                tmpMsgOutputDummyFile.delete();
                            if (tmpEmlOutputDummyFile != null && tmpEmlOutputDummyFile.exists())
                                tmpEmlOutputDummyFile.delete();
                            if (tmpGSOutputDummyFile != null && tmpGSOutputDummyFile.exists())
                                tmpGSOutputDummyFile.delete();
                            if (tmpTesseractGrayOutputDummyFile != null && tmpTesseractGrayOutputDummyFile.exists())
                                tmpTesseractGrayOutputDummyFile.delete();
                            if (tmpInputFile != null)
                                tmpInputFile.delete();
                        }
                        
                        // Same client and URL as the GET. The body is the JSON text, the plain
                        // pages or empty, and the headers now include metadata and languages.
                        putResponse = client.register(HttpAuthenticationFeature.basic(credential.getUsername(), credential.getPassword()))
                                .target("https://" + remoteAddr + ":" + remotePort + "/Dms/rest/reIndex")
                                .request()
                                .headers(newHeaders)
                                .put(Entity.entity(text, "application/json"), Response.class);
                        
                        // A 401 drops this address's credential and puts the job at the head, a
                        // 404 puts it at the head for the next run, and a 500 puts it at the tail.
                        // Any other non-200 status drops the job.
                        if (putResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                            ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while connecting to server. (PUT: {0})", putResponse.getStatus());
                            if (putResponse.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                                // With the entry gone, the next run takes this job from the head
                                // and the credential check sends it to the tail, where it cycles
                                // until a credential for this address exists again.
                                credentials.remove(remoteAddr);
                                ElementaryDAAP.LOGGER.log(Level.INFO, "Processing suspended.");
                                queue.addFirst(headers);
                                ElementaryDAAP.LOGGER.log(Level.INFO, "Requeued to head.");
                            }
                            if (putResponse.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                                queue.addFirst(headers);
                                ElementaryDAAP.LOGGER.log(Level.INFO, "Requeued to head.");
                            }
                            if (putResponse.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
                                queue.addLast(headers);
                                ElementaryDAAP.LOGGER.log(Level.INFO, "Requeued to tail.");
                            }
                        }
                        
                    } else {
                        ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while connecting to server. (GET: {0})", getResponse.getStatus());
                        // Same status rules as after the PUT, applied when the document could not
                        // be fetched.
                        if (getResponse.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                            credentials.remove(remoteAddr);
                            ElementaryDAAP.LOGGER.log(Level.INFO, "Processing suspended.");
                            queue.addFirst(headers);
                            ElementaryDAAP.LOGGER.log(Level.INFO, "Requeued to head.");
                        }
                        if (getResponse.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                            queue.addFirst(headers);
                            ElementaryDAAP.LOGGER.log(Level.INFO, "Requeued to head.");
                        }
                        if (getResponse.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
                            queue.addLast(headers);
                            ElementaryDAAP.LOGGER.log(Level.INFO, "Requeued to tail.");
                        }
                    }
                    
                } catch (Exception ex) {
                    // Reached by failures outside the extraction block, such as a failed
                    // connection, GET or PUT; the job goes to the tail so that other jobs run
                    // first.
                    ElementaryDAAP.LOGGER.log(Level.SEVERE, "Error while processing.", ex);
                    queue.addLast(headers);
                    ElementaryDAAP.LOGGER.log(Level.INFO, "Reverse added to queue.");
                } finally {
                    // Runs on every exit, the early returns included, closing both responses
                    // before the client that created them.
                    if (putResponse != null) putResponse.close();
                    if (getResponse != null) getResponse.close();
                    if (client != null) client.close();
                }
                
            }
            
        }
        
    }
    
}
