/*
 * java.util.logging handler that writes each record to a file whose name carries the record's day.
 * The constructor opens today's file. publish compares the record's day with fileDate, and when
 * the record's day is later it opens that day's file before writing and flushing. Every open also
 * runs the clean-up of the dated files.
 */
package hr.selsano.hr.paytv.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes to the file named by the pattern with %d replaced by the date (yyyy-MM-dd), goes on in a
 * new file when the date changes, and deletes its own files older than maxLogDays days.
 */
public class DateFileHandler extends StreamHandler {

    private final String pattern;
    private final int maxLogDays;
    /**
     * Day of the file now open; it is set by open and compared in publish.
     */
    private LocalDate fileDate = null;

    public DateFileHandler(String pattern, int maxLogDays) throws IOException {
        this.pattern = pattern;
        this.maxLogDays = maxLogDays;
        // the logger's level (app-log-level) decides what is written
        setLevel(Level.ALL);
        open(LocalDate.now());
    }

    private void open(LocalDate date) throws IOException {
        // The file is opened in append mode, so a restart on the same day keeps the earlier lines.
        // setOutputStream flushes and closes the previous file before switching.
        setOutputStream(new FileOutputStream(pattern.replace("%d", date.toString()), true));
        fileDate = date;
        deleteOldFiles(date);
    }

    private void deleteOldFiles(LocalDate date) {
        File file = new File(pattern).getAbsoluteFile();
        // The pattern's file name must contain %d, otherwise indexOf gives -1 and substring
        // throws. With paytv-%d.log the prefix is paytv- and the suffix is .log.
        String prefix = file.getName().substring(0, file.getName().indexOf("%d"));
        String suffix = file.getName().substring(file.getName().indexOf("%d") + 2);
        File[] files = file.getParentFile().listFiles();
        if (null == files) return;
        for (File f : files) {
            String name = f.getName();
            // A dated name is the prefix, exactly ten characters of yyyy-MM-dd, then the suffix.
            // Every other file in the folder is skipped.
            if (name.length() != prefix.length() + 10 + suffix.length() || !name.startsWith(prefix)
                    || !name.endsWith(suffix)) continue;
            try {
                // Deletes a file whose day is before the current day minus maxLogDays. With 3 on
                // the 10th, the file of the 6th goes and the file of the 7th stays. Ten characters
                // that are not a valid date throw, and that file is skipped.
                if (LocalDate.parse(name.substring(prefix.length(), prefix.length() + 10))
                        .isBefore(date.minusDays(maxLogDays))) {
                    f.delete();
                }
            } catch (DateTimeParseException e) {
            }
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // The day comes from the record's own instant in the system zone, not from the clock at
        // publish time.
        LocalDate date = LocalDate.ofInstant(record.getInstant(), ZoneId.systemDefault());
        // Only a later day switches files, so a record stamped before fileDate still goes to the
        // current file.
        if (date.isAfter(fileDate)) {
            try {
                open(date);
            } catch (IOException e) {
                // When the new file cannot be opened, fileDate and the old stream stay as they
                // were. The record goes to the previous file, and the next record tries to open
                // the new one again.
                reportError(null, e, ErrorManager.OPEN_FAILURE);
            }
        }
        super.publish(record);
        // A flush after every record keeps the file complete for anyone reading it while the
        // service runs, as the tests do through ServiceUnderTest.log.
        flush();
    }
}
