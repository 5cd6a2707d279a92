/*
 * Implements the pay-TV database handler by calling REST endpoints under the configured database
 * URL instead of a direct database connection. init must run first: it builds the HTTPS client,
 * loads the system record and the default language, and caches them in fields that the getters and
 * the resync and bill URLs read later. Every request carries the same three headers: two Basic
 * credentials and the API version. Every response goes through the same checks: a non-JSON content
 * type is treated as an HTTP error, status 200 is read as the expected entity, and any other
 * status is read as an OrdsGreska whose message is logged. Only init turns failures into
 * DatabaseErrorException; the other calls log them and return a fallback such as null, false, an
 * empty list or an error string.
 */
package hr.selsano.hr.paytv.db.ords;

import hr.selsano.hr.paytv.AppContext;
import hr.selsano.hr.paytv.db.DatabaseErrorException;
import hr.selsano.hr.paytv.db.PayTvDbHandler;
import hr.selsano.hr.paytv.db.entity.MPTV_SUSTAVI;
import hr.selsano.hr.paytv.db.entity.SPTV_VS_VPROG;
import hr.selsano.hr.paytv.db.entity.S_JEZICI;
import hr.selsano.hr.paytv.db.entity.TPTV_ZAHTJEVI;
import hr.selsano.hr.paytv.db.entity.V_DbResync;
import hr.selsano.hr.paytv.db.entity.V_GuestBill;
import hr.selsano.hr.paytv.db.ords.entity.OrdsBoolean;
import hr.selsano.hr.paytv.db.ords.entity.OrdsDbResync;
import hr.selsano.hr.paytv.db.ords.entity.OrdsGreska;
import hr.selsano.hr.paytv.db.ords.entity.OrdsGuestBill;
import hr.selsano.hr.paytv.db.ords.entity.OrdsGuestMessage;
import hr.selsano.hr.paytv.db.ords.entity.OrdsMinibarCharge;
import hr.selsano.hr.paytv.db.ords.entity.OrdsPayTvCharge;
import hr.selsano.hr.paytv.db.ords.entity.OrdsPtvPog;
import hr.selsano.hr.paytv.db.ords.entity.OrdsRoomStatusPost;
import hr.selsano.hr.paytv.db.ords.entity.OrdsString;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

/**
 * State lives in per-instance fields set by init. Only getRequest is synchronized, so concurrent
 * callers of the other methods share the client and the cached records without locking.
 */
public class OrdsHandler implements PayTvDbHandler {

	/**
	 * Reported through isOpened and written by init and by the public setOpened.
	 */
	private Boolean opened = false;
	
	/**
	 * Sent as the api_version header on every request, so changing it affects all endpoints at
	 * once.
	 */
	private String ordsApiVersion = "1";

	/**
	 * Prefixes log text so that entries from this handler can be told apart in the shared logger.
	 */
	private String loggerText(String text) {
		return "ORDS: " + text;
	}

	final Logger appLogger = Logger.getLogger("hr.selsano.paytv.proxy");

	/**
	 * Null until init builds it. Every request method calls client.target outside its try block,
	 * so calling any of them before init throws NullPointerException to the caller.
	 */
	private Client client = null;


	/**
	 * System record fetched by init from /sustav/{code}. The id and type getters read it without
	 * null checks, so they need a successful init.
	 */
	private MPTV_SUSTAVI mptvSustav;
	/**
	 * Default language fetched by init. It can stay null when that lookup returns a non-200
	 * status, and getIdDefaultJezik maps that case to 0.
	 */
	private S_JEZICI sJezik = null;
	@Override
	public Boolean isOpened() {
		
		return opened;
	}
	
	/**
	 * The TLS context is initialised with nulls, which makes JSSE use the default key managers,
	 * trust managers and random source. Each call returns a fresh client, and init stores it in
	 * client, replacing any earlier one.
	 */
	public Client getClient() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		return ClientBuilder.newBuilder()
			    .sslContext(context)
			    .build();			 
	}
	
	@Override
	public void init() throws DatabaseErrorException {
		// Clears the flag first so that, if any step below throws, isOpened reports false rather
		// than a state left over from an earlier successful init.
		setOpened(false);
		if (!isOpened()) {
			appLogger.info(loggerText("Uspostava  veze s ORDS servisom..."));
		} else {
			appLogger.info(loggerText("Provjera veze s ORDS servisom..."));
		}

		try {
			// A failure to create the TLS context or client is rethrown as DatabaseErrorException,
			// so init either throws or ends with opened set to true.
			client = getClient();
		} catch (Exception e) {
			appLogger.severe("Neuspjelo incijaliziranje ORDS konekcije: " + e.getMessage());
			throw new DatabaseErrorException(e.getMessage());
		}
		
		WebTarget webTarget = client
				.target(AppContext.getContext().getDbUrl() + "/sustav/" + AppContext.getContext().getSifraSustava());
		// Authorization carries the REST credentials and it_auth the database credentials, each as
		// Basic plus the base64 of user:password; for user a and password b the value is Basic
		// YTpi. The same header block is rebuilt in every request method below, so a change to
		// authentication must be made in each copy.
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());

		try {
			Response response = invocationBuilder.get();
			// The content type is checked before the status, so a reply that is not JSON is
			// reported by its status code alone instead of being read as OrdsGreska. In init this
			// case, like every exception in the block, ends in DatabaseErrorException through the
			// catch below.
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				throw new DatabaseErrorException("Http error " + response.getStatus());
			}
			if (response.getStatus() != 200) {
				// A non-200 JSON reply is read as OrdsGreska, and its text becomes both the log
				// entry and the exception message.
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspjelo incijaliziranje ORDS konekcije: " + ordsGreska.getGreska());
				throw new DatabaseErrorException(ordsGreska.getGreska());
			} else {
				mptvSustav = response.readEntity(MPTV_SUSTAVI.class);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			appLogger.severe(loggerText(ex.getMessage()));
			throw new DatabaseErrorException(ex.getMessage());
		}
		
		// dohvat default  jezika
		webTarget = client
				.target(AppContext.getContext().getDbUrl() + "/jezik/" + AppContext.getContext().getDefaultLanguage());
		invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());

		try {
			Response response = invocationBuilder.get();
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				throw new DatabaseErrorException("Http error " + response.getStatus());
			}
			if (response.getStatus() != 200) {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspjelo incijaliziranje ORDS konekcije: " + ordsGreska.getGreska());
			} else {
				sJezik = response.readEntity(S_JEZICI.class);
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
			throw new DatabaseErrorException(ex.getMessage());
		}
		// The handler is marked opened only after both lookups return without an exception. A
		// non-200 reply to the system lookup fails init; one to the language lookup is only logged,
		// so sJezik can keep its earlier value (null on the first run) while opened still becomes
		// true.
		setOpened(true);
	}

	private String getOrdsApiVersion() {
		return ordsApiVersion;
	}

	@Override
	public void insertPtvPog(String pogreska, String text) throws DatabaseErrorException {
		appLogger.info(loggerText("Spremanje pogreške: " + pogreska + " - " + text));
		WebTarget webTarget = client.target(AppContext.getContext().getDbUrl() + "/pogreska");
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());
		try {
			OrdsPtvPog body = new OrdsPtvPog(pogreska, text);
			Response response = invocationBuilder.post(Entity.json(body));
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return;
			}
			// A 200 reply needs no further handling, and its body is not read.
			if (response.getStatus() == 200) {

			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspjelo zapisivanje pogreške: " + ordsGreska.getGreska());
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
	}

	@Override
	public synchronized TPTV_ZAHTJEVI getRequest() throws DatabaseErrorException {
		appLogger.fine(loggerText("Dohvaćanje novog zahtjeva"));
		TPTV_ZAHTJEVI returnValue = null;
		WebTarget webTarget = client.target(
				AppContext.getContext().getDbUrl() + "/sustav/" + AppContext.getContext().getSifraSustava() + "/zahtjev");
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());
		try {
			Response response = invocationBuilder.get();
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return null;
			}
			if (response.getStatus() != 200) {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspio dohvat zahtjeva: " + ordsGreska.getGreska());
			} else {
				returnValue = response.readEntity(TPTV_ZAHTJEVI.class);
				// A 200 entity whose id is null is treated as no request and turned into null, so
				// callers only see entries that have an id.
				if (returnValue.getId() == null) {
					returnValue = null;
				}
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
		return returnValue;
	}

	@Override
	public void deleteRequest(TPTV_ZAHTJEVI zahtjev) throws DatabaseErrorException {
		appLogger.info(loggerText("Brisanje zahtjeva: " + zahtjev.toString()));
		WebTarget webTarget = client.target(AppContext.getContext().getDbUrl() + "/zahtjev/" + zahtjev.getId());
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());
		try {
			Response response = invocationBuilder.delete();
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return;
			}
			if (response.getStatus() == 200) {
			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspjelo brisanje zahtjeva: " + ordsGreska.getGreska());
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
	}

	@Override
	public List<V_DbResync> getResyncData() throws DatabaseErrorException {
		appLogger.info(loggerText("Dohvaćanje podataka za sinronizaciju s vanjskim sustavom"));
		WebTarget webTarget = client
				.target(AppContext.getContext().getDbUrl() + "/db/resync/" + getIdSustava().toString());
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());
		try {
			Response response = invocationBuilder.get();
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return new ArrayList <V_DbResync>();
			}
			if (response.getStatus() == 200) {
				OrdsDbResync returnValue = response.readEntity(OrdsDbResync.class);
				return returnValue.getResync_data();
			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspio dohvat podataka za resinhronizaciju: " + ordsGreska.getGreska());
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
		return new ArrayList <V_DbResync>();
	}

	@Override
	public List<V_GuestBill> getGuestBill(String room, String guest) throws DatabaseErrorException {
		WebTarget webTarget;
		if(null != guest && !guest.isEmpty() &&  !AppContext.getContext().isRoomBillAlways()) {
			webTarget = client
					.target(AppContext.getContext().getDbUrl() + "/guest/" + guest + "/bill/" + getIdDefaultJezik().toString());
		} else {
			webTarget = client
					.target(AppContext.getContext().getDbUrl() + "/room/" + room + "/bill/" + getIdDefaultJezik().toString());
		}
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());
		try {
			Response response = invocationBuilder.get();
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return new ArrayList <V_GuestBill>();
			}
			if (response.getStatus() == 200) {
				OrdsGuestBill returnValue = response.readEntity(OrdsGuestBill.class);
				return returnValue.getBill();
			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspio dohvat računa: " + ordsGreska.getGreska());
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
		// Failures return an empty list, the same result as a bill with no items.
		return new ArrayList <V_GuestBill>();
	}

	@Override
	public Boolean postPayTvCharge(String room, double ammount, Date date)
			throws DatabaseErrorException {
		appLogger.info(loggerText("Spremanje PayTV troška"));
		WebTarget webTarget = client.target(
				AppContext.getContext().getDbUrl() + "/sustav/" + AppContext.getContext().getSifraSustava() + "/charge/paytv");
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());
		try {
			OrdsPayTvCharge body = new OrdsPayTvCharge (room, ammount);
			Response response = invocationBuilder.post(Entity.json(body));
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return false;
			}
			if (response.getStatus() == 200) {
				OrdsBoolean ordsBoolean = response.readEntity(OrdsBoolean.class);
				return ordsBoolean.getValue();
			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspjelo spremanje PayTv troška: " + ordsGreska.getGreska());
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
		return false;
	}
	
	@Override
	public String postMinibarCharge(String room, String article, Integer articleNum, Date dateTime) throws DatabaseErrorException {
		appLogger.info(loggerText("Spremanje minibar troška"));
		WebTarget webTarget = client.target(
				AppContext.getContext().getDbUrl() + "/sustav/" + AppContext.getContext().getSifraSustava() + "/charge/minibar");
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());
		try {
			OrdsMinibarCharge body = new OrdsMinibarCharge (room, article, articleNum, dateTime);
			Response response = invocationBuilder.post(Entity.json(body));
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return "Neuspjelo spremanje minibar troška";
			}
			if (response.getStatus() == 200) {
				OrdsString ordsString  = response.readEntity(OrdsString.class);
				// A null value in the reply throws NullPointerException here, which the catch
				// turns into the fixed failure message returned at the end.
				if (ordsString.getValue().equalsIgnoreCase("OK")) {
					return null;
				} else {
					appLogger.severe("Neuspjelo spremanje minibar troška: " + ordsString.getValue());
					return ordsString.getValue(); 
				}
			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspjelo spremanje minibar troška: " + ordsGreska.getGreska());
				return ordsGreska.getGreska(); 
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
		return "Neuspjelo spremanje minibar troška";
	}

	@Override
	public Boolean storeMessage(String room, String guest, String messageId, String messageText, Date datum)
			throws DatabaseErrorException {
		if (null == room) {
			return false; 
		}
		appLogger.info(loggerText("Spremanje poruke gosta"));

		WebTarget webTarget = client.target(AppContext.getContext().getDbUrl() + "/sustav/" + AppContext.getContext().getSifraSustava() + "/room/"+ room + "/guest/"+ guest +"/message");
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());

		try {
			OrdsGuestMessage body = new OrdsGuestMessage(messageText, datum);
			Response response = invocationBuilder.post(Entity.json(body));
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return false;
			}
			if (response.getStatus() == 200) {
				OrdsBoolean ordsBoolean = response.readEntity(OrdsBoolean.class);
				return ordsBoolean.getValue();
			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspjelo spremanje PayTv troška: " + ordsGreska.getGreska());
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
		return false;
	}

	@Override
	public Boolean deleteMessage(String room, String guest, String messageId, Date vrijeme)
			throws DatabaseErrorException {
		appLogger.info(loggerText("Brisanje poruke gosta"));
		// yyyy-MM-dd'T'HH:mm:ss'Z', in UTC as the Z says
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		// A missing time is replaced by the current time, so the path always has a timestamp
		// segment.
		if (null==vrijeme) {
			vrijeme = new Date();
		}
		String strVrijeme = df.format(vrijeme);

		WebTarget webTarget = client.target(AppContext.getContext().getDbUrl() + "/sustav/" + AppContext.getContext().getSifraSustava() + "/room/"+ room + "/guest/"+ guest +"/message/" + messageId  + "/" + strVrijeme);
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());
		try {
			Response response = invocationBuilder.delete();
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return false;
			}
			if (response.getStatus() == 200) {
				return true;
			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspjelo brisanje zahtjeva: " + ordsGreska.getGreska());
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
		return false;
	}

	@Override
	public Boolean roomStatus(String room, String status, String message)
			throws DatabaseErrorException {
		appLogger.info(loggerText("Dohvat statusa sobe"));
		WebTarget webTarget = client.target(
				AppContext.getContext().getDbUrl() + "/sustav/" + AppContext.getContext().getSifraSustava() + "/roomstatus");
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());

		try {
			OrdsRoomStatusPost body = new OrdsRoomStatusPost(room, new Date(), status, message);
			Response response = invocationBuilder.post(Entity.json(body));
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return false;
			}
			if (response.getStatus() == 200) {
				return true;
			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspjelo zapisivanje statusa sobe: " + ordsGreska.getGreska());
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
		return false;
	}

	@Override
	public String getVrstaPrograma(Long id) throws DatabaseErrorException {
		appLogger.fine(loggerText("Dohvaćanje vrste programa"));
		WebTarget webTarget = client.target(
				AppContext.getContext().getDbUrl() + "/sustav/" + AppContext.getContext().getSifraSustava() + "/vrstaprograma/" + id.toString());
		Invocation.Builder invocationBuilder = webTarget.request("application/json")
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(
								(AppContext.getContext().getRestUser() + ":" + AppContext.getContext().getRestPassword()).getBytes()))
				.header("it_auth", "Basic " + Base64.getEncoder().encodeToString(
						(AppContext.getContext().getDbUser() + ":" + AppContext.getContext().getDbPassword()).getBytes())).header("api_version", getOrdsApiVersion());
		try {
			Response response = invocationBuilder.get();
			if (!response.getMediaType().toString().equalsIgnoreCase("application/json")) {
				appLogger.severe("Http error: " + response.getStatus());
				return null;
			}
			if (response.getStatus() == 200) {
				SPTV_VS_VPROG sptvVsVprog = response.readEntity(SPTV_VS_VPROG.class);
				return sptvVsVprog.getSifra();
			} else {
				OrdsGreska ordsGreska = response.readEntity(OrdsGreska.class);
				appLogger.severe("Neuspio dohvat vrste programa: " + ordsGreska.getGreska());
			}
		} catch (Exception ex) {
			appLogger.severe(loggerText(ex.getMessage()));
		}
		return null;

	}
	
	@Override
	public String getVrstaSustava() {
		return mptvSustav.getSptvVsustava().getSifra();
	}
	
	@Override
	public Long getIdSustava() {
		return mptvSustav.getId();
	}
	
	@Override
	public Long getIdVrsteSustava() {
		return mptvSustav.getSptvVsustava().getId();
	}

	@Override
	public Long getIdDefaultJezik() { 
		if(null!=sJezik) {
			return sJezik.getId();
		}
		return 0L;
	}

	/**
	 * Public, so code outside init can change the flag that isOpened reports without any
	 * connection check.
	 */
	public void setOpened(Boolean opened) {
		this.opened = opened;
	}
}
