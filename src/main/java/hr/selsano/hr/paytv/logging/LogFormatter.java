package hr.selsano.hr.paytv.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: date and time, level and message, then the stack trace of a thrown exception.
 */
public class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        String line = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(record.getMillis())) + " "
                + record.getLevel().getName() + " " + formatMessage(record) + System.lineSeparator();
        if (null != record.getThrown()) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line += trace;
        }
        return line;
    }
}
