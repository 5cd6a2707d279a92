/*
 * Holds the service settings, read once from paytv.properties in the JVM's working directory into
 * a lazily created singleton. getContext builds the instance under the class lock and loads it;
 * loadProperties sets every field, using a default for each missing key; the getters then return
 * those values. Number keys go through parseInt or parseLong and the app log level through
 * Level.parse, so a malformed value raises IllegalArgumentException, which is logged and passed on
 * to the caller of getContext.
 */
package hr.selsano.hr.paytv;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppContext {
	private static AppContext appContext = null;
	/**
	 * Used only as the lock object in loadProperties.
	 */
	private final Boolean propertiesAccess = false;

	/**
	 * These initial values match the defaults in loadProperties; the load overwrites them.
	 */
	private Integer maxLogDays = 60;
	private Integer timeOut = 10;

	private String sifraSustava;

	private Integer decimalPlaces = 2;

	private String workstation;
	private String dbType;
	private String dbUrl;
	private String dbUser;
	private String dbPassword;
	private String restUser;
	private String restPassword;
	private String showSql;
	private String dbTrace;
	private String dbLogLevel;
	private int listenerPort;
	private String dbShema;
	private Boolean lrcEnabled = false;
	private Boolean sendLSFlag = false;
	private Level logLevel;
	private String defaultLanguage;
	private long dbSwapTimewait;
	private boolean roomBillAlways;
	private long requestFreq;

	/**
	 * The instance is stored before loading. If the file cannot be read, the error is only printed
	 * and every setting takes its default. Nothing is reloaded later.
	 */
	public static synchronized AppContext getContext() {
		if (appContext == null) {
			appContext = new AppContext();
			// Because the instance is stored first, a call after a failed parse gets the partly
			// filled instance and no exception.
			appContext.loadProperties();
		}
		return appContext;
	}

	/**
	 * NumberFormatException from the parse calls is a subclass of IllegalArgumentException, so it
	 * takes the same logging path.
	 */
	private void loadProperties() throws IllegalArgumentException {
		Logger logger = Logger.getLogger("hr.selsano.paytv.request");
		Properties properties = new Properties();
		// A missing or unreadable file leaves the Properties empty, so every getProperty below
		// returns its default.
		try (FileInputStream fIn = new FileInputStream("paytv.properties")) {
			properties.load(fIn);
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (propertiesAccess) {
			try {
				logger.fine("Učitavanje parametara servisa");
				// Only "true" in any letter case enables the flag; any other value, such as "yes",
				// gives false.
				if (properties.getProperty("lrc-check", "false").equalsIgnoreCase("true")) {
					lrcEnabled = true;
				} else {
					lrcEnabled = false;
				}
				listenerPort = Integer.parseInt(properties.getProperty("listener-port", "8888"));
				maxLogDays = Integer.parseInt(properties.getProperty("max-log-days", "60"));
				timeOut = Integer.parseInt(properties.getProperty("timeout", "10"));
				decimalPlaces = Integer.parseInt(properties.getProperty("decimal-places", "2"));
				sifraSustava=properties.getProperty("sifra-paytv-sustava","");
				if (properties.getProperty("room_bill_always", "false").equalsIgnoreCase("true")) {
					roomBillAlways = true;
				} else {
					roomBillAlways = false;
				}
				if (properties.getProperty("send_ls", "false").equalsIgnoreCase("true")) {
					sendLSFlag = true;
				} else {
					sendLSFlag = false;
				}
				workstation = properties.getProperty("workstation", "MISH");
				// App compares this case-insensitively with "oracle" and "ords"; the default
				// "Oracle" picks the Oracle handler.
				dbType = properties.getProperty("db-type", "Oracle");
				dbUrl = properties.getProperty("db-url", "");
				dbShema = properties.getProperty("db-shema", "");
				dbUser = properties.getProperty("db-user", "");
				dbPassword = properties.getProperty("db-password", "");
				restUser = properties.getProperty("rest-user", "");
				restPassword = properties.getProperty("rest-password", "");

				showSql = properties.getProperty("db-show-sql", "false");
				dbTrace = properties.getProperty("db-trace-sql", "false");
				// Upper-cased because App passes it directly as the log4j level for org.hibernate;
				// for example, "debug" becomes "DEBUG".
				dbLogLevel = properties.getProperty("db-log-level", "INFO").toUpperCase();
				// The default ALL lets every record through until the file sets a stricter level.
				logLevel = Level.parse(properties.getProperty("app-log-level", "ALL"));
				defaultLanguage = properties.getProperty("default-language", "en");
				dbSwapTimewait = Long.parseLong(properties.getProperty("dbswap-timewait", "500"));
				requestFreq = Long.parseLong(properties.getProperty("request-freq", "10"));
			} catch (IllegalArgumentException ex) {
				logger.severe("Neuspjelo čitanje parametara aplikacije");
				// Rethrown so the failure reaches getContext's caller instead of leaving wrong
				// defaults unnoticed.
				throw ex;
			}
		}
	}

	public Integer getMaxLogDays() {
		return maxLogDays;
	}

	public Integer getTimeOut() {
		return timeOut;
	}

	public String getSifraSustava() {
		return sifraSustava;
	}

	public Integer getDecimalPlaces() {
		return decimalPlaces;
	}

	public String getWorkstation() {
		return workstation;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public String getDbUser() {
		return dbUser;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public String getRestUser() {
		return restUser;
	}

	public String getRestPassword() {
		return restPassword;
	}

	public String getShowSql() {
		return showSql;
	}

	public String getDbTrace() {
		return dbTrace;
	}

	public String getDbLogLevel() {
		return dbLogLevel;
	}

	public int getListenerPort() {
		return listenerPort;
	}

	public String getDbShema() {
		return dbShema;
	}

	public Boolean lrcEnabled() {
		return lrcEnabled;
	}

	public Boolean getSendLSFlag() {
		return sendLSFlag;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public long getDbSwapTimewait() {
		return dbSwapTimewait;
	}

	public String getDbType() {
		return dbType;
	}

	public boolean isRoomBillAlways() {
		return roomBillAlways;
	}

	/**
	 * Changes the single shared instance, so every later caller of isRoomBillAlways sees the new
	 * value.
	 */
	public void setRoomBillAlways(boolean roomBillAlways) {
		this.roomBillAlways = roomBillAlways;
	}

	public long getRequestFreq() {
		return requestFreq;
	}

	/**
	 * Like the other setter, this affects all users of the singleton.
	 */
	public void setRequestFreq(long requestFreq) {
		this.requestFreq = requestFreq;
	}

}
