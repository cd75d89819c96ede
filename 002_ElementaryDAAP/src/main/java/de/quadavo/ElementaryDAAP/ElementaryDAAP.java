/*
 * Runs the service through the Apache Commons Daemon lifecycle. init, or the static
 * start(String[]), reads eleven positional settings and an optional log level into public static
 * fields that other classes read, and sends the shared logger to an appending daap.log file. start
 * runs a CleanOut pass, makes a fresh AES key, builds two worker pools and the polling schedules,
 * and starts the Camel routes, adding HTTPS routes when a keystore file is present. stop reverses
 * this, stopping the routes first and the pools last. The static methods all drive one shared
 * instance.
 */
package de.quadavo.ElementaryDAAP;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

public class ElementaryDAAP implements Daemon {
    static String hostname;

    /**
     * Created when the class loads, so it exists before start adds routes to it; stop stops it but
     * does not replace it.
     */
    static CamelContext context = new DefaultCamelContext();
    /** The HTTPS routes, started only when ./daap.jks exists; their rest configuration needs a context of its own. */
    static CamelContext sslContext;
    static ElementaryDAAP elementaryDAAP = new ElementaryDAAP();
    public final static Logger LOGGER = Logger.getLogger(ElementaryDAAP.class.getName());

    /**
     * Regenerated on every start, so anything encrypted with the previous key cannot be decrypted
     * with the new one after a restart.
     */
    public static SecretKey secretKey;
    public static String logPath;
    public static String tempPath;
    public static String tesseractPath;
    public static String tessdataPath;
    public static String imagemagickPath;
    public static String libreOfficePath;
    public static String ffmpegPath;
    public static String languages;
    /**
     * poolSize, timeout and cleanout are kept as strings. start parses poolSize: a non-numeric
     * value throws NumberFormatException, and zero is rejected when the first fixed pool is built.
     */
    public static String poolSize;
    public static String timeout;
    public static String cleanout;

    public static ExecutorService processExecutorService;
    public static ExecutorService highExecutorService;
    /**
     * Both scheduled pools are created in start and dereferenced in stop, so stop needs start to
     * have completed.
     */
    private ScheduledExecutorService reindexExecutorService;
    private ScheduledExecutorService cleanoutExecutorService;

    @Override
    public void init(DaemonContext dc) throws Exception {
        // Arguments are positional: indices 0 to 10 are required and index 11 is the optional log
        // level. With fewer than eleven, init logs to whatever handlers the logger has so far and
        // throws IllegalArgumentException.
        if (dc.getArguments().length < 11) {
            LOGGER.log(Level.SEVERE, "Missing arguments (logPath, tempPath, tesseractPath, tessdataPath, imagemagickPath, libreOfficePath, ffmpegPath, languages, poolSize, timeout, cleanout, (logLevel))");
            throw new IllegalArgumentException("Missing arguments");
        }
        logPath = dc.getArguments()[0];
        tempPath = dc.getArguments()[1];
        tesseractPath = dc.getArguments()[2];
        tessdataPath = dc.getArguments()[3];
        imagemagickPath = dc.getArguments()[4];
        libreOfficePath = dc.getArguments()[5];
        ffmpegPath = dc.getArguments()[6];
        languages = dc.getArguments()[7];
        poolSize = dc.getArguments()[8];
        timeout = dc.getArguments()[9];
        cleanout = dc.getArguments()[10];
        // Without a twelfth argument the level is SEVERE, so the INFO lines below are dropped. The
        // name is uppercased before Level.parse, so "info" works, while an unknown name throws
        // IllegalArgumentException.
        String logLevel = dc.getArguments().length > 11 ? dc.getArguments()[11] : Level.SEVERE.getName();
        // Appends to logPath plus the platform separator plus daap.log, e.g.
        // /var/log/daap/daap.log for a logPath of /var/log/daap.
        FileHandler fileHandler = new FileHandler(logPath + System.getProperty("file.separator") + "daap.log", true);
        fileHandler.setFormatter(new SimpleFormatter());
        LOGGER.addHandler(fileHandler);
        // With parent handlers off, records go only to the file and not to the console.
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.parse(logLevel.toUpperCase()));
        
        LOGGER.log(Level.INFO, "Log path: {0}", logPath);
        LOGGER.log(Level.INFO, "Temp path: {0}", tempPath);
        LOGGER.log(Level.INFO, "Tesseract path: {0}", tesseractPath);
        LOGGER.log(Level.INFO, "Tessdata path: {0}", tessdataPath);
        LOGGER.log(Level.INFO, "ImageMagick path: {0}", imagemagickPath);
        LOGGER.log(Level.INFO, "LibreOfficePath path: {0}", libreOfficePath);
        LOGGER.log(Level.INFO, "FFmpegPath path: {0}", ffmpegPath);
        LOGGER.log(Level.INFO, "Languages: {0}", languages);
        LOGGER.log(Level.INFO, "Pool size: {0}", poolSize);
        LOGGER.log(Level.INFO, "Timeout: {0}", timeout);
        LOGGER.log(Level.INFO, "Cleanout: {0}", cleanout);
        LOGGER.log(Level.INFO, "LogLevel: {0}", logLevel);
        LOGGER.log(Level.INFO, "Start DAAP...done");
    }

    @Override
    public void start() throws Exception {
        // One synchronous CleanOut pass runs before any pool or route exists; the same task is
        // then scheduled every minute below.
        new CleanOut().cleanAll();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        secretKey = keyGenerator.generateKey();
        // Each pool gets poolSize threads, so poolSize 4 gives 4 process threads, 4 high threads
        // and 4 scheduled reindex threads.
        processExecutorService = Executors.newFixedThreadPool(Integer.parseInt(poolSize));
        LOGGER.log(Level.INFO, "Start process thread...done");
        highExecutorService = Executors.newFixedThreadPool(Integer.parseInt(poolSize));
        LOGGER.log(Level.INFO, "Start high thread...done");
        reindexExecutorService = Executors.newScheduledThreadPool(Integer.parseInt(poolSize));
        // One ReIndexPolling is scheduled per thread, numbered from 1, so poolSize 3 schedules
        // pollers 1, 2 and 3. Each runs at once and then every second; a fixed-rate task never
        // overlaps itself, and one that throws is not run again.
        for (int i = 0; i < Integer.parseInt(poolSize); i++) {
            reindexExecutorService.scheduleAtFixedRate(new ReIndexPolling(i+1), 0, 1, TimeUnit.SECONDS);
        }
        LOGGER.log(Level.INFO, "Start reindex threads ({0})...done", Integer.parseInt(poolSize));
        cleanoutExecutorService = Executors.newScheduledThreadPool(1);
        cleanoutExecutorService.scheduleAtFixedRate(new CleanOut(), 0, 1, TimeUnit.MINUTES);
        LOGGER.log(Level.INFO, "Start cleanout thread...done");
        context.addRoutes(new SystemRoutes(context));
        context.start();
        LOGGER.log(Level.INFO, "Start camel route...done");
        // The keystore is looked up relative to the working directory. Without it only the plain
        // context runs and sslContext stays null.
        if (new File("daap.jks").exists()) {
            sslContext = new DefaultCamelContext();
            sslContext.addRoutes(new SystemRoutesSSL(sslContext));
            sslContext.start();
            LOGGER.log(Level.INFO, "Start camel ssl route...done");
        }
    }

    @Override
    public void stop() throws Exception {
        // Routes stop before the pools, so no route is still taking requests while the executors
        // are torn down. shutdownNow interrupts running tasks and drops queued ones instead of
        // waiting for them.
        context.stop();
        LOGGER.log(Level.INFO, "Stop camel route...done");
        if (sslContext != null) {
            sslContext.stop();
            LOGGER.log(Level.INFO, "Stop camel ssl route...done");
        }
        cleanoutExecutorService.shutdownNow();
        LOGGER.log(Level.INFO, "Stop cleanout thread...done");
        reindexExecutorService.shutdownNow();
        LOGGER.log(Level.INFO, "Stop reindex thread...done");
        highExecutorService.shutdownNow();
        LOGGER.log(Level.INFO, "Stop high thread...done");
        processExecutorService.shutdownNow();
        LOGGER.log(Level.INFO, "Stop process thread...done");
    }

    @Override
    public void destroy() {
        LOGGER.log(Level.INFO, "Destroy DAAP...done");
    }

    /**
     * Same argument handling as init, then the shared instance's start. A launcher that calls this
     * does not go through init.
     */
    public static void start(String[] args) throws Exception {
        if (args.length < 11) {
            LOGGER.log(Level.SEVERE, "Missing arguments (logPath, tempPath, tesseractPath, tessdataPath, imagemagickPath, libreOfficePath, ffmpegPath, languages, poolSize, timeout, cleanout, (logLevel))");
            throw new IllegalArgumentException("Missing arguments");
        }
        logPath = args[0];
        tempPath = args[1];
        tesseractPath = args[2];
        tessdataPath = args[3];
        imagemagickPath = args[4];
        libreOfficePath = args[5];
        ffmpegPath = args[6];
        languages = args[7];
        poolSize = args[8];
        timeout = args[9];
        cleanout = args[10];
        String logLevel = args.length > 11 ? args[11] : Level.SEVERE.getName();
        FileHandler fileHandler = new FileHandler(logPath + System.getProperty("file.separator") + "daap.log", true);
        fileHandler.setFormatter(new SimpleFormatter());
        LOGGER.addHandler(fileHandler);
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.parse(logLevel.toUpperCase()));
        
        LOGGER.log(Level.INFO, "Log path: {0}", logPath);
        LOGGER.log(Level.INFO, "Temp path: {0}", tempPath);
        LOGGER.log(Level.INFO, "Tesseract path: {0}", tesseractPath);
        LOGGER.log(Level.INFO, "Tessdata path: {0}", tessdataPath);
        LOGGER.log(Level.INFO, "ImageMagick path: {0}", imagemagickPath);
        LOGGER.log(Level.INFO, "LibreOfficePath path: {0}", libreOfficePath);
        LOGGER.log(Level.INFO, "FFmpegPath path: {0}", ffmpegPath);
        LOGGER.log(Level.INFO, "Languages: {0}", languages);
        LOGGER.log(Level.INFO, "Pool size: {0}", poolSize);
        LOGGER.log(Level.INFO, "Timeout: {0}", timeout);
        LOGGER.log(Level.INFO, "Cleanout: {0}", cleanout);
        LOGGER.log(Level.INFO, "LogLevel: {0}", logLevel);
        elementaryDAAP.start();
        LOGGER.log(Level.INFO, "Start DAAP...done");
    }

    public static void stop(String[] args) throws Exception {
        elementaryDAAP.stop();
        LOGGER.log(Level.INFO, "Stop DAAP...done");
    }

    public static void destroy(String[] args) {
        elementaryDAAP.destroy();
        LOGGER.log(Level.INFO, "Destroy DAAP...done");
    }
}
