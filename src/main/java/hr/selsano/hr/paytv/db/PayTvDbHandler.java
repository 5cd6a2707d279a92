/*
 * The contract for the database back ends that App chooses between, Oracle or ORDS. App calls init
 * until it succeeds and then hands the handler to the TCP listener. Every operation except
 * isOpened and the last four getters declares DatabaseErrorException.
 */
package hr.selsano.hr.paytv.db;

import hr.selsano.hr.paytv.db.entity.TPTV_ZAHTJEVI;
import hr.selsano.hr.paytv.db.entity.V_DbResync;
import hr.selsano.hr.paytv.db.entity.V_GuestBill;

import java.util.Date;
import java.util.List;

public interface PayTvDbHandler {

	Boolean isOpened();

	/**
	 * App calls this repeatedly, 10 seconds apart, until it returns without throwing or the
	 * service stops.
	 */
	void init() throws DatabaseErrorException;

	void insertPtvPog(String pogreska, String text) throws DatabaseErrorException;

	TPTV_ZAHTJEVI getRequest() throws DatabaseErrorException;

	/**
	 * Takes the object returned by getRequest.
	 */
	void deleteRequest(TPTV_ZAHTJEVI tptvZahtjev) throws DatabaseErrorException;

	List<V_DbResync> getResyncData() throws DatabaseErrorException;

	List<V_GuestBill> getGuestBill(String roomNumber, String guestNumber) throws DatabaseErrorException;

	/**
	 * total is a double; App sets the listener's decimal places from the configuration separately.
	 */
	Boolean postPayTvCharge(String roomNumber, double total, Date time) throws DatabaseErrorException;

	String postMinibarCharge(String roomNumber, String itemCode, Integer quantity, Date date) throws DatabaseErrorException;

	Boolean storeMessage(String roomNumber, String guestNumber, String messageType, String messageText, Date date) throws DatabaseErrorException;

	Boolean deleteMessage(String roomNumber, String guestNumber, String messageId, Date date) throws DatabaseErrorException;

	Boolean roomStatus(String roomNumber, String status, String message) throws DatabaseErrorException;

	String getVrstaPrograma(Long idPaytvPrograma) throws DatabaseErrorException;

	String getVrstaSustava();

	Long getIdSustava();

	Long getIdVrsteSustava();

	Long getIdDefaultJezik();

}
