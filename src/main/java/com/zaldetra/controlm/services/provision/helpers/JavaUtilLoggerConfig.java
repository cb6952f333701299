package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.logging.ConsoleFormatter;
import com.zaldetra.controlm.services.provision.logging.FileFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Configures java.util.logging for the provision main class.
 * <p>
 * Replaces the root {@link ConsoleHandler}s with two console
 * handlers — stdout receives INFO and above <em>except</em> SEVERE,
 * and stderr receives only SEVERE.
 * <p>
 * Loads {@code logging.properties} from the classpath to set the
 * global log level and per-logger overrides.  If that file is
 * absent, the JUL defaults apply.
 * <p>
 * Also installs a rotating {@link FileHandler} writing diagnostic
 * output to a date-stamped log file ({@code provision_yyyy-MM-dd_HHmmss_%g.log}).
 * If the file cannot be created, the failure is reported
 * to {@code logger.severe()}.
 * <p>
 * Static initializer runs at class-load time — no explicit call
 * needed.  Provides {@link #init()} as a convenience to ensure
 * the class is loaded before the first logging call.
 */
public class JavaUtilLoggerConfig {

    /**
     * Declared before the static block because static initializers run in source order and the
     * block logs through this logger.
     */
    private static final Logger logger = Logger.getLogger(JavaUtilLoggerConfig.class.getName());

    /**
     * Must also precede the static block, which builds the file name with it; a time of 14:07:09
     * becomes "140709".
     */
    static final DateTimeFormatter FILE_DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");

    static {
        // Load logging.properties if available — sets levels.
        final InputStream inputStream =
                JavaUtilLoggerConfig.class.getResourceAsStream("/logging.properties");
        if (null != inputStream) {
            try {
                // readConfiguration resets the LogManager and removes existing handlers, so it
                // must run before the console and file handlers are added.
                LogManager.getLogManager().readConfiguration(inputStream);
            } catch (final IOException e) {
                logger.severe("Failed to load JUL logging configuration: " + e.getMessage());
            }
        }

        // Always reconfigure console with routing handlers.
        configureConsoleHandler();

        // File logging with date-stamped name.
        addDateStampedFileHandler(LocalDateTime.now());
    }

    /**
     * Replaces any existing {@link ConsoleHandler}s on the root
     * logger with two {@link ConsoleStreamHandler}s: one routes
     * to stdout (allows everything except SEVERE), the other routes
     * to stderr (allows only SEVERE).
     */
    private static void configureConsoleHandler() {
        final Logger root = Logger.getLogger("");
        // Only ConsoleHandler instances are removed; any other root handler is left in place.
        for (final Handler h : root.getHandlers()) {
            if (h instanceof ConsoleHandler) {
                root.removeHandler(h);
                h.close();
            }
        }
        root.addHandler(new ConsoleStreamHandler(false)); // stdout
        root.addHandler(new ConsoleStreamHandler(true));   // stderr
    }

    /**
     * JUL {@link Handler} that routes log records to either
     * {@link System#out} (for levels below SEVERE) or
     * {@link System#err} (for SEVERE only).
     */
    private static class ConsoleStreamHandler extends Handler {

        private final boolean routeSevere;

        ConsoleStreamHandler(boolean routeSevere) {
            this.routeSevere = routeSevere;
            setFormatter(new ConsoleFormatter());
            // The stdout handler's INFO level also admits SEVERE, so publish must filter by
            // routeSevere too.
            setLevel(routeSevere ? Level.SEVERE : Level.INFO);
        }

        @Override
        public synchronized void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            // Records at SEVERE or above count as severe; each handler drops the records routed to
            // the other one.
            final boolean isSevere = record.getLevel().intValue() >= Level.SEVERE.intValue();
            if (isSevere != routeSevere) {
                return;
            }
            final PrintStream out = routeSevere ? System.err : System.out;
            out.print(getFormatter().format(record));
            out.flush();
        }

        @Override
        public void flush() {
            (routeSevere ? System.err : System.out).flush();
        }

        @Override
        public void close() {
            // Only flushes, because closing this handler must not close System.out or System.err.
            flush();
        }
    }


    /**
     * Adds a rotating file {@link FileHandler} with a date-stamped
     * file name.  The pattern contains a {@code %g} generation
     * token which the handler replaces when the size limit is
     * reached (10 MB per file, 10 generations).
     * <p>
     * On failure, the exception is logged via
     * {@code logger.severe()}.
     *
     * @param timestamp the date/time stamp for the file name
     */
    static void addDateStampedFileHandler(LocalDateTime timestamp) {
        addDateStampedFileHandler("", timestamp);
    }

    /**
     * Adds a rotating file {@link FileHandler} writing to the
     * given directory with a date-stamped file name.
     * <p>
     * On failure, the exception is logged via
     * {@code logger.severe()}.
     *
     * @param logDir    directory for the log file
     *                  (empty string for current directory)
     * @param timestamp the date/time stamp for the file name
     */
    static void addDateStampedFileHandler(String logDir, LocalDateTime timestamp) {
        try {
            final String pattern = buildLogFilePattern(logDir, timestamp);
            // Limit 10 * 1024 * 1024 = 10,485,760 bytes per file and 10 files; append false
            // overwrites an existing file.
            final FileHandler fh = new FileHandler(pattern, 10 * 1024 * 1024, 10, false);
            // UTF-8 regardless of the platform default encoding.
            fh.setEncoding(StandardCharsets.UTF_8.name());
            fh.setFormatter(new FileFormatter());
            Logger.getLogger("").addHandler(fh);
            logger.fine("File logging to: " + pattern);
        } catch (final IOException e) {
            // JUL's FileHandler inserts %g = 0 for first generation.
            final String filename =
                    buildLogFilePattern(logDir, timestamp).replace("%g", "0");
            // The reported name substitutes generation 0, the first file the handler would have
            // opened.
            logger.severe(formatFailureMessage(filename, e.getMessage()));
        }
    }

    /**
     * Formats the failure message for file handler creation
     * failures.
     *
     * @param filename         the resolved log file pattern
     * @param exceptionMessage the exception message, or
     *                         {@code null} if unavailable
     * @return the failure message
     */
    static String formatFailureMessage(String filename, String exceptionMessage) {
        // A null or blank message is left out, so the text never ends in a dangling " : ".
        if (exceptionMessage == null || exceptionMessage.isBlank()) {
            return "Failed to create log file " + filename;
        }
        return "Failed to create log file " + filename
                + " : " + exceptionMessage;
    }

    /**
     * Builds the JUL log file pattern using the default format
     * and current-directory path.
     *
     * @param timestamp the date/time stamp for the file name
     * @return the pattern with a {@code %g} generation token
     *         for the JUL {@link FileHandler}
     */
    static String buildLogFilePattern(LocalDateTime timestamp) {
        return buildLogFilePattern("", timestamp);
    }

    /**
     * Builds the JUL log file pattern using the given directory.
     * The pattern contains a {@code %g} generation token which
     * JUL's {@link FileHandler} replaces with a sequential number
     * (0, 1, 2, etc.) as files rotate.
     *
     * @param baseDir   directory for the log file
     *                  (empty string for current directory)
     * @param timestamp the date/time stamp for the file name
     * @return the pattern with a {@code %g} generation token
     */
    static String buildLogFilePattern(String baseDir, LocalDateTime timestamp) {
        final String name = "provision_" + timestamp.format(FILE_DATE_FMT) + "_%g.log";
        // A null or empty baseDir puts the file in the current directory.
        if (baseDir != null && !baseDir.isEmpty()) {
            return baseDir + "/" + name;
        }
        return name;
    }

    /**
     * Ensures the class is loaded (triggering the static
     * initializer).  No-op if already loaded.
     */
    public static void init() {
        // Force static initializer if not already run.
    }
}
