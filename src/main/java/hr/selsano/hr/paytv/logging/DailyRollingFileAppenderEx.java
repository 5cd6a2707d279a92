/*
 * Adds clean-up of old rolled files to log4j's daily rolling appender. activateOptions and every
 * appended event both call deleteOldFiles, and the cleanedOn date lets its directory scan run at
 * most once per calendar day. Log4j calls setDaysToKeep from a DaysToKeep option in the
 * configuration.
 */
package hr.selsano.hr.paytv.logging;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * DailyRollingFileAppender that deletes its rolled files (file name plus DatePattern) dated more
 * than DaysToKeep days back, at start and once a day after.
 */
public class DailyRollingFileAppenderEx extends DailyRollingFileAppender {

    /**
     * Zero or a negative value turns the clean-up off, so without a DaysToKeep option no file is
     * ever deleted.
     */
    private int daysToKeep = 0;
    /**
     * Holds the last day a scan ran; null until the first scan.
     */
    private LocalDate cleanedOn = null;

    public void setDaysToKeep(int daysToKeep) {
        this.daysToKeep = daysToKeep;
    }

    @Override
    public void activateOptions() {
        super.activateOptions();
        deleteOldFiles();
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(event);
        deleteOldFiles();
    }

    private void deleteOldFiles() {
        LocalDate today = LocalDate.now();
        // These checks come before cleanedOn is set, so while no file name is set yet the scan is
        // tried again on the next event.
        if (today.equals(cleanedOn) || null == getFile() || daysToKeep <= 0) return;
        cleanedOn = today;
        File file = new File(getFile()).getAbsoluteFile();
        // The limit is midnight at the start of the day DaysToKeep days back. With 7 on the 10th
        // it is the 3rd at 00:00, so a file dated the 3rd is kept and one dated the 2nd is
        // deleted.
        Date limit = Date.from(today.minusDays(daysToKeep).atStartOfDay(ZoneId.systemDefault()).toInstant());
        SimpleDateFormat format = new SimpleDateFormat(getDatePattern());
        // Strict parsing, together with the check that the whole suffix was parsed, keeps the
        // active log and other files that share its name prefix from being read as dated files.
        format.setLenient(false);
        File[] files = file.getParentFile().listFiles();
        if (null == files) return;
        for (File f : files) {
            if (!f.getName().startsWith(file.getName())) continue;
            String suffix = f.getName().substring(file.getName().length());
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(suffix, position);
            // Files whose suffix does not parse give a null date or a short index and are left in
            // place.
            if (null != date && position.getIndex() == suffix.length() && date.before(limit)) {
                f.delete();
            }
        }
    }
}
