/*
 * Appends events to event_journal.log in the app's files directory; the three public methods
 * differ only in the severity word they pass to write.
 */
package net.quaritor.mobicontrol.ap;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * The device's event journal: one line per event, with its time and severity, kept in the
 * app's files and echoed to the log.
 */
@Singleton
public class EventJournal {
    static final String FILE_NAME = "event_journal.log";

    private final File file;
    private final Logger logger;

    @Inject
    public EventJournal(final Context context, final Logger logger) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
        this.logger = logger;
    }

    public void log(final String text) {
        write("INFO", text);
    }

    public void logWarning(final String text) {
        write("WARN", text);
    }

    public void logError(final String text) {
        write("ERROR", text);
    }

    /**
     * Synchronized so lines from different threads do not interleave; the singleton scope makes
     * this the injector's only instance.
     */
    private synchronized void write(final String severity, final String text) {
        logger.info("[EventJournal][write] %s %s", severity, text);
        // The file is opened in append mode and closed after each line, so no handle is held
        // between events; each line is the epoch milliseconds, the severity and the text,
        // separated by spaces.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(System.currentTimeMillis() + " " + severity + " " + text + "\n");
        } catch (IOException e) {
            // A failed write is logged, not thrown, so callers never see it; the event still
            // reached the log through the line above.
            logger.error(e, "[EventJournal][write] can't write %s", file);
        }
    }
}
