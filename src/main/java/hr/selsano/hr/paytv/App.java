/*
 * Runs the service: sets up log4j for the Hibernate database layer and a dated java.util.logging
 * file for the app logger, then builds a database handler from the configured type. It retries
 * that handler's init every 10 seconds until it succeeds, then starts the TCP listener on the
 * configured port and idles. Shutdown goes through stop(), which clears the volatile running flag
 * that start() polls; start() then stops the listener and closes the logger's handlers. main and
 * windowsService share one static instance.
 */
package hr.selsano.hr.paytv;

import hr.selsano.hr.paytv.db.DatabaseErrorException;
import hr.selsano.hr.paytv.db.PayTvDbHandler;
import hr.selsano.hr.paytv.db.oracle.OracleDbHandler;
import hr.selsano.hr.paytv.db.ords.OrdsHandler;
import hr.selsano.hr.paytv.fias.FiasTcpServer;
import hr.selsano.hr.paytv.logging.DateFileHandler;
import hr.selsano.hr.paytv.logging.LogFormatter;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class App {
	private static String version = "2.5.4";
	/**
	 * Volatile so that a stop() called from another thread, such as a service-control call, is
	 * seen by the polling loops in start().
	 */
	private volatile boolean running = false;
	private static App app = new App();

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Verzija aplikacije
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * With no argument the command defaults to "start", which blocks until the service stops; any
	 * other first argument calls stop() on the shared instance.
	 */
	public static void windowsService(String args[]) {
		String cmd = "start";
		if (args.length > 0) {
			cmd = args[0];
		}
		if ("start".equals(cmd)) {
			try {
				System.out.println("Pokretanje PayTv servisa");
				app.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			app.stop();
		}

	}

	public void start() {

		// log4j
		Properties props = new Properties();
		props.put("log4j.appender.RollingAppender", "hr.selsano.hr.paytv.logging.DailyRollingFileAppenderEx");
		props.put("log4j.appender.RollingAppender.File", "hibernate.log");
		props.put("log4j.appender.RollingAppender.DatePattern", "'.'yyyyMMdd");
		// Uses the same max-log-days setting as the app's dated file handler, so both logs keep
		// the same number of days.
		props.put("log4j.appender.RollingAppender.DaysToKeep", AppContext.getContext().getMaxLogDays().toString());
		props.put("log4j.appender.RollingAppender.layout", "org.apache.log4j.PatternLayout");
		props.put("log4j.appender.RollingAppender.layout.ConversionPattern",
				"%d{dd.MM.yyyy HH:mm:ss} %-5p %c{1}:%L - %m%n");
		props.put("log4j.rootLogger", "INFO, RollingAppender");
		props.put("log4j.logger.org.hibernate", AppContext.getContext().getDbLogLevel());
		if (AppContext.getContext().getDbTrace().equalsIgnoreCase("true")) {
			props.put("log4j.logger.org.hibernate.type", "trace");
		}
		if (AppContext.getContext().getShowSql().equalsIgnoreCase("true")) {
			props.put("log4j.logger.org.hibernate.SQL", "DEBUG");
		}
		// Clearing any earlier log4j configuration first stops appenders from being added twice
		// when configure runs again.
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(props);

		Logger appLogger = Logger.getLogger("hr.selsano.paytv.proxy");
		Handler appFileHandler = null;
		try {
			appFileHandler = new DateFileHandler("paytv-%d.log", AppContext.getContext().getMaxLogDays());
			appFileHandler.setFormatter(new LogFormatter());
			appFileHandler.setEncoding("UTF-8");
			appLogger.addHandler(appFileHandler);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The level is forced to INFO so the startup line is always written; the configured level
		// replaces it right after.
		appLogger.setLevel(Level.INFO);
		appLogger.info("Pokretanje FiasPayTv servisa (Ver. " + getVersion() + ")");
		// koji level
		appLogger.setLevel(AppContext.getContext().getLogLevel());

		// database
		PayTvDbHandler db = null;
		if (AppContext.getContext().getDbType().equalsIgnoreCase("oracle")) {
			db = new OracleDbHandler();
		} else if (AppContext.getContext().getDbType().equalsIgnoreCase("ords")) {
			db = new OrdsHandler();
		} else {
			appLogger.severe("Nepoznati tip baze podataka: " + AppContext.getContext().getDbType());
			// running has not been set yet, so stop() only prints, and the return skips the retry
			// loop and the listener.
			stop();
			return;
		}

		// Must be set before the retry loop, which runs only while this flag is true.
		setRunning(true);
		// start database

		while (isRunning()) {
			// A failed init is printed and retried after 10000 ms; an interrupt during that wait
			// stops the service and returns before any listener exists.
			try {
				db.init();
				break;
			} catch (DatabaseErrorException e) {
				e.printStackTrace();
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ie) {
					stop();
					return;
				}
			}
		}

		FiasTcpServer fias = new FiasTcpServer(db, AppContext.getContext().getListenerPort());
		fias.setDecimalPlaces(AppContext.getContext().getDecimalPlaces());
		try {
			fias.start();
		} catch (Exception e) {
			e.printStackTrace();
			// without its listener the service has nothing to serve
			stop();
		}

		// Checks the flag every 10 ms; an interrupt also ends the wait and goes on to shutdown.
		while (isRunning()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				break;
			}
		}

		appLogger.info("Zaustavljanje FiasPayTv servisa");
		try {
			fias.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		appLogger.info("FiasPayTv servis je zaustavljen");

		// Closing the handlers flushes and releases the dated log file.
		for (Handler h : appLogger.getHandlers()) {
			h.close();
		}
		System.out.println("FiasPayTv servis je zaustavljen");

	}

	/**
	 * The notify wakes any thread waiting on this instance's monitor; start() itself does not
	 * wait, it polls the flag.
	 */
	public void stop() {
		System.out.println("Zaustavljanje PayTv servisa");
		setRunning(false);
		synchronized (this) {
			notify();
		}
		System.out.println("PayTv servis je zaustavljen");
	}

	public static void main(String[] args) {

		System.out.println("Pokretanje PayTv servisa (Ver. " + getVersion() + ")");
		app.start();
		// Exits the JVM once start() returns, even if threads created by the listener are still
		// alive.
		System.exit(0);

	}

}
