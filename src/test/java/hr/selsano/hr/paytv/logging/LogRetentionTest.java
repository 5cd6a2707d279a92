/*
 * Tests log retention of two handlers, each in a temporary directory that JUnit removes
 * afterwards. DateFileHandler is expected to write to one file per day named from a %d pattern,
 * switch files by the time of each record, and delete older files of its own pattern.
 * DailyRollingFileAppenderEx, a log4j appender, is expected to delete rolled files whose date
 * suffix is more than daysToKeep days old and to leave files without a date suffix alone.
 */
package hr.selsano.hr.paytv.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogRetentionTest {

    @TempDir
    Path dir;

    private File file(String name) {
        return dir.resolve(name).toFile();
    }

    @Test
    void dateFileHandlerGoesOnInNewFileAndDeletesOldOnes() throws Exception {
        LocalDate today = LocalDate.now();
        Files.writeString(dir.resolve("paytv-" + today.minusDays(3) + ".log"), "old");
        Files.writeString(dir.resolve("paytv-" + today.minusDays(2) + ".log"), "kept");
        // The "other-" file is 30 days old but must survive because it does not match the
        // handler's pattern.
        Files.writeString(dir.resolve("other-" + today.minusDays(30) + ".log"), "not ours");

        DateFileHandler handler = new DateFileHandler(dir + "/paytv-%d.log", 2);
        handler.setFormatter(new LogFormatter());
        handler.publish(new LogRecord(Level.INFO, "danas"));
        LogRecord tomorrow = new LogRecord(Level.WARNING, "sutra");
        // The record is stamped 00:05 tomorrow, so the file is chosen by the record's own time,
        // not the clock, and today's file must not contain it.
        tomorrow.setInstant(today.plusDays(1).atTime(0, 5).atZone(ZoneId.systemDefault()).toInstant());
        handler.publish(tomorrow);
        handler.close();

        String first = Files.readString(dir.resolve("paytv-" + today + ".log"));
        assertTrue(first.contains("INFO danas"), first);
        assertFalse(first.contains("sutra"));
        assertTrue(Files.readString(dir.resolve("paytv-" + today.plusDays(1) + ".log")).contains("WARNING sutra"));
        assertFalse(file("paytv-" + today.minusDays(3) + ".log").exists());
        // With 2 as the retention argument, both older files are gone once today's and tomorrow's
        // files exist.
        assertFalse(file("paytv-" + today.minusDays(2) + ".log").exists());
        assertTrue(file("other-" + today.minusDays(30) + ".log").exists());
    }

    @Test
    void dateFileHandlerFailsWhenFileCannotBeOpened() {
        // The missing directory is not created, so opening the first file fails in the
        // constructor.
        assertThrows(IOException.class, () -> new DateFileHandler(dir + "/missing/p-%d.log", 5));
    }

    @Test
    void rollingAppenderDeletesRolledFilesPastDaysToKeep() throws Exception {
        SimpleDateFormat suffix = new SimpleDateFormat("'.'yyyyMMdd");
        long day = 24L * 60 * 60 * 1000;
        String log = dir + "/hibernate.log";
        // The suffix uses the same pattern as the appender's datePattern, so these names match
        // rolled files: 10 days is past daysToKeep 5, 2 days is within it, and ".notadate" has no
        // date to parse.
        Files.writeString(Path.of(log + suffix.format(new Date(System.currentTimeMillis() - 10 * day))), "old");
        Files.writeString(Path.of(log + suffix.format(new Date(System.currentTimeMillis() - 2 * day))), "kept");
        Files.writeString(Path.of(log + ".notadate"), "kept");

        DailyRollingFileAppenderEx appender = new DailyRollingFileAppenderEx();
        appender.setFile(log);
        appender.setDatePattern("'.'yyyyMMdd");
        appender.setDaysToKeep(5);
        appender.setLayout(new PatternLayout("%m%n"));
        // In log4j, activateOptions opens the file using the values set above, so it must come
        // after the setters.
        appender.activateOptions();
        Logger logger = Logger.getLogger("retention-test");
        logger.addAppender(appender);
        logger.info("zapis");
        appender.close();

        assertFalse(new File(log + suffix.format(new Date(System.currentTimeMillis() - 10 * day))).exists());
        assertTrue(new File(log + suffix.format(new Date(System.currentTimeMillis() - 2 * day))).exists());
        assertTrue(new File(log + ".notadate").exists());
        // The active file has no date suffix and holds only the new message.
        assertEquals("zapis", Files.readString(Path.of(log)).trim());
    }
}
