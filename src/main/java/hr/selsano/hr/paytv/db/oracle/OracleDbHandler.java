/*
 * Implements the PayTV database operations against Oracle through Hibernate. Each database
 * operation opens its own session from HibernateUtil and runs one transaction in it, either
 * querying mapped entities or calling stored procedures and functions on the native connection
 * that OracleNativeExtractor unwraps. init must run first: it loads the system id, the system type
 * and the default language id from configured codes, and later queries filter by those cached
 * fields. On a HibernateException an operation rolls back, closes its session and calls init again
 * to re-check the connection, which can throw DatabaseErrorException to the caller; other
 * exceptions are only logged and become a null, false or failure result. Most public methods are
 * synchronized, so they run one at a time on one instance.
 */
package hr.selsano.hr.paytv.db.oracle;

import hr.selsano.hr.paytv.AppContext;
import hr.selsano.hr.paytv.db.DatabaseErrorException;
import hr.selsano.hr.paytv.db.PayTvDbHandler;
import hr.selsano.hr.paytv.db.entity.MPTV_SUSTAVI;
import hr.selsano.hr.paytv.db.entity.MPTV_TV;
import hr.selsano.hr.paytv.db.entity.SPTV_VS_VPOR;
import hr.selsano.hr.paytv.db.entity.SPTV_VS_VPROG;
import hr.selsano.hr.paytv.db.entity.S_JEZICI;
import hr.selsano.hr.paytv.db.entity.TPTV_PORUKE;
import hr.selsano.hr.paytv.db.entity.TPTV_ZAHTJEVI;
import hr.selsano.hr.paytv.db.entity.T_GOSTI;
import hr.selsano.hr.paytv.db.entity.V_DbResync;
import hr.selsano.hr.paytv.db.entity.V_GuestBill;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.hibernate.sql.JoinType;

/**
 * Keeps no session between calls; the only state shared between operations is the connection flag
 * and the identifiers cached by init.
 */
public class OracleDbHandler implements PayTvDbHandler {

    final Logger appLogger = Logger.getLogger("hr.selsano.paytv.proxy");

    /**
     * Set only by init, true after a successful commit and false after a Hibernate failure; read
     * and written through synchronized accessors.
     */
    private Boolean opened = false;
    /**
     * Holds the system type code, empty until init finds the configured system; getRequest matches
     * message mappings by this code.
     */
    private String vrstaSustava = "";
    /**
     * The numeric ids below default to 0 and keep that value until init finds the matching row, so
     * queries run before then filter by id 0.
     */
    private Long idVrsteSustava = 0L;
    private Long idSustava = 0L;
    private Long idDefaultJezik = 0L;

    /**
     * Provjerava da li je veza s bazom uspostavljena
     * 
     * @return true - veza uspostavljena; false - nije veze s bazom ili nije
     *         inicijliziran modul perzistentnosti
     */
    @Override
    public synchronized Boolean isOpened() {
        return opened;
    }

    private synchronized void setOpened(Boolean opened) {
        this.opened = opened;
    }

    /**
     * Radi rollback transakcije i zatvara sesiju
     * 
     * @param sess
     */
    private void rollbackAndClose(Session sess) {

        // Rollback and close each sit in their own try, so a failed rollback still lets the
        // session close; both failures are logged only at fine level because the caller already
        // logs the original error.
        try {
            if (null != sess && sess.isOpen() && null != sess.getTransaction()) {
                sess.getTransaction().rollback();
            }
        } catch (Exception e) {
            String err = "Rollback: " + e.getMessage();
            appLogger.fine(loggerText(err));
        }

        try {
            if (null != sess && sess.isOpen()) {
                sess.close();
            }
        } catch (Exception e) {
            String err = "Close after Rollback: " + e.getMessage();
            appLogger.fine(loggerText(err));
        }
    }

    private void logError(Exception ex) {

        String err = "";

        // For a Hibernate exception wrapping an SQLException, the logged text is the driver's
        // numeric error code followed by the driver message, which says more than the Hibernate
        // wrapper message.
        if (ex instanceof HibernateException) {
            if (ex.getCause() instanceof SQLException) {
                SQLException se = (SQLException) ex.getCause();
                err = se.getErrorCode() + " " + se.getMessage();
            } else {
                err = ex.getMessage();
            }
        } else {
            err = ex.getMessage();
        }

        appLogger.severe(loggerText(err));
    }

    private String loggerText(String text) {
        return "DB: " + text;
    }

    /**
     * Uspostavlja vezu s bazom, provjerava da li su osnovne tablice dostupne,
     * postavlja opened na true kod uspjeha inace na false
     * 
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized void init() throws DatabaseErrorException {

        Session sess = null;
        // Captured before anything changes so the same call can tell a first connection from a
        // re-check and choose its log messages.
        Boolean bNotOpened = !isOpened();

        try {
            if (bNotOpened) {
                appLogger.info(loggerText("Uspostava  veze s bazom..."));
            } else {
                appLogger.info(loggerText("Provjera veze s bazom..."));
            }

            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            // Dohvat id-a sustava i vrste sustava
            Criteria crit = sess.createCriteria(MPTV_SUSTAVI.class).add(
                    Restrictions.eq("sifra", AppContext.getContext().getSifraSustava()));

            // uniqueResult throws a HibernateException if more than one system row has the
            // configured code, so a duplicate code makes init fail.
            MPTV_SUSTAVI sustav = (MPTV_SUSTAVI) crit.uniqueResult();

            // If no system row matches, the previously cached type and ids stay as they were, 0
            // and empty on the first call.
            if (null != sustav) {
                vrstaSustava = sustav.getSptvVsustava().getSifra();
                idVrsteSustava = sustav.getSptvVsustava().getId();
                idSustava = sustav.getId();
            }

            // Dohvat id-a defaultnog jezika
            S_JEZICI defaultJezik = (S_JEZICI) sess.createCriteria(S_JEZICI.class)
                    .add(Restrictions.eq("oznaka", AppContext.getContext().getDefaultLanguage())).uniqueResult();

            if (null != defaultJezik) {
                idDefaultJezik = defaultJezik.getId();
            } else {
                // Reset to 0 when the configured language code is not found, so an id from an
                // earlier successful init is not reused.
                idDefaultJezik = 0L;
            }

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

            // The flag turns true only after the commit and close succeed, so a failure anywhere
            // above leaves it false via the catch block.
            setOpened(true);

            if (bNotOpened) {
                appLogger.info("Veza s bazom je uspostavljena");
            }

        } catch (HibernateException ex) {

            // A failed re-check logs one short info line, while a failed first connection logs the
            // full database error.
            if (!bNotOpened) {
                appLogger.info("Provjera veze: Veza s bazom je prekinuta  !!");
            } else {
                logError(ex);
            }
            setOpened(false);
            rollbackAndClose(sess);

            if (bNotOpened) {
                appLogger.info(loggerText("Nije uspjelo uspostavljanje veze s bazom"));
            }

            // Always rethrown, so callers that call init from their own catch blocks pass this
            // exception on to their callers.
            throw new DatabaseErrorException(ex.getMessage());
        }

    }

    /**
     * Zapisuje poruku o pogreski u bazu
     * 
     * @param pogreska
     * @param text
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized void insertPtvPog(final String pogreska, final String text) throws DatabaseErrorException {

        Session sess = null;
        appLogger.info(loggerText("Spemanje pogreške: " + pogreska + " - " + text));

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();
            // doWork runs on the session's JDBC connection, so the procedure call belongs to the
            // transaction committed below.
            sess.doWork(new Work() {
                @Override
                public void execute(Connection conn) throws SQLException {

                    OracleNativeExtractor oraConn = new OracleNativeExtractor();
                    CallableStatement stmt = oraConn.getNativeConnection(conn)
                            .prepareCall("{call BM_REC6030.PTV_INSERT_PTVPOG(?,?)}");

                    try {
                        stmt.setString(1, pogreska);
                        stmt.setString(2, text);
                        stmt.execute();
                    } finally {
                        stmt.close();
                    }
                }
            });

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            // Only Hibernate failures trigger a reconnect check; a DatabaseErrorException from
            // init leaves this method instead of being swallowed.
            init();
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
        }
    }

    /**
     * Vraća prvi zahtjev (uzlazno po id-u) za sustav, zajedno s pripadnom
     * vrstom poruke za vrstu sustava
     * 
     * @return prvi slijedni zahtjev ili null
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized TPTV_ZAHTJEVI getRequest() throws DatabaseErrorException {

        Session sess = null;
        appLogger.fine(loggerText("Dohvaćanje novog zahtjeva"));
        TPTV_ZAHTJEVI returnValue = null;

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            Criteria crit = sess.createCriteria(TPTV_ZAHTJEVI.class);

            // Joins each request to its TV and the TV to its system, keeping only requests whose
            // TV belongs to the system id cached by init.
            crit.createCriteria("mptvTv", JoinType.LEFT_OUTER_JOIN).createCriteria("mptvSustavi", JoinType.LEFT_OUTER_JOIN)
                    .add(Restrictions.eq("id", getIdSustava()));

            // Ascending id with at most one result means uniqueResult sees a single row, the
            // request with the lowest id, or none.
            crit.addOrder(Order.asc("id"));

            crit.setFirstResult(0);
            crit.setMaxResults(1);

            returnValue = (TPTV_ZAHTJEVI) crit.uniqueResult();

            if (null != returnValue) {

                // Looks up how this request's message type maps onto the cached system type code;
                // the result may be null when no mapping exists.
                Criteria critPoruka = sess.createCriteria(SPTV_VS_VPOR.class);

                critPoruka.createCriteria("sptvVPoruka", JoinType.LEFT_OUTER_JOIN)
                        .add(Restrictions.eq("id", returnValue.getSptvVPoruka().getId()));

                critPoruka.createCriteria("sptvVSustava", JoinType.LEFT_OUTER_JOIN).add(
                        Restrictions.eq("sifra", getVrstaSustava()));

                // If this second lookup throws, the request already found is still returned at the
                // end, without its mapping.
                returnValue.setSptvVsVPor((SPTV_VS_VPOR) critPoruka.uniqueResult());
            }

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
        }

        return returnValue;
    }

    /**
     * Briše zahtjev iz baze
     * 
     * @param zahtjev
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized void deleteRequest(TPTV_ZAHTJEVI zahtjev) throws DatabaseErrorException {

        Session sess = null;
        // toString is called before the try, so a null request throws a NullPointerException out
        // of this method unlogged.
        appLogger.info(loggerText("Brisanje zahtjeva: " + zahtjev.toString()));

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            // The request usually comes from getRequest, whose session is already closed, so it is
            // deleted here as a detached instance by its identifier.
            sess.delete(zahtjev);

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
        }
    }

    /**
     * Vraća podatke za sinkronizaciju s vanjskim sustavom
     * 
     * @return lista podataka ili null
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized List<V_DbResync> getResyncData() throws DatabaseErrorException {

        Session sess = null;
        appLogger.info(loggerText("Dohvaćanje podataka za sinronizaciju s vanjskim sustavom"));

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            // Runs the native SQL text supplied by V_DbResync, maps each row onto that entity and
            // binds the named parameter to the cached system id.
            Query query = sess.createSQLQuery(V_DbResync.getSql()).addEntity(V_DbResync.class)
                    .setParameter("P_ID_SUSTAVA", getIdSustava());

            List<V_DbResync> returnValue = query.list();

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

            return returnValue;

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
            // Failure returns null rather than an empty list, so callers can tell an error from an
            // empty result.
            return null;
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
            return null;
        }

    }

    /**
     * Vraća račun gosta za sobu
     * 
     * @param room
     *            - broj sobe
     * @param guest
     *            - broj gosta
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized List<V_GuestBill> getGuestBill(String room, String guest) throws DatabaseErrorException {

        Session sess = null;
        Query query = null;
        appLogger.info(loggerText("Dohvaćanje računa gosta"));

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            // Ukoliko je zadan broj gosta u zahtjevu
            if (null != guest && !guest.isEmpty() && !AppContext.getContext().isRoomBillAlways()) {

                appLogger.info(loggerText("Dohvaćanje računa za gosta: " + guest));
                // Both queries bind the default language id cached by init, which is 0 when the
                // configured language was not found.
                query = sess.createSQLQuery(V_GuestBill.getSqlByGuest()).addEntity(V_GuestBill.class)
                        .setParameter("P_JEZIK_ID", getIdDefaultJezik()).setParameter("P_GOST", guest);
            } else {
                appLogger.info(loggerText("Dohvaćanje računa za sobu: " + room));
                query = sess.createSQLQuery(V_GuestBill.getSqlByTv()).addEntity(V_GuestBill.class)
                        .setParameter("P_JEZIK_ID", getIdDefaultJezik()).setParameter("P_ROOM", room);
            }

            List<V_GuestBill> returnValue = query.list();

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

            return returnValue;

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
            return null;
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
            return null;
        }

    }

    /**
     * Zapisuje trošak pay-tv u bazu
     * 
     * @param room
     *            - broj sobe
     * @param ammount
     *            - iznos
     * @param date
     *            - datum
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized Boolean postPayTvCharge(final String room, final double ammount, final Date date)
            throws DatabaseErrorException {

        Session sess = null;
        appLogger.info(loggerText("Spremanje PayTV troška"));
        // Read before the callback so the anonymous class captures a final local.
        final String sifraSustava = AppContext.getContext().getSifraSustava();

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            sess.doReturningWork(new ReturningWork<Integer>() {

                @Override
                public Integer execute(Connection conn) throws SQLException {

                    OracleNativeExtractor oraConn = new OracleNativeExtractor();
                    // A stored function call: placeholder 1 receives the integer result, and the
                    // five inputs are the system code, room, an empty string, the fixed text
                    // "PayTV" and the amount.
                    CallableStatement stmt = oraConn.getNativeConnection(conn).prepareCall("{?=call BM_REC6030.PTV_POST(?,?,?,?,?)}");

                    try {
                        stmt.registerOutParameter(1, Types.INTEGER);
                        stmt.setString(2, sifraSustava);
                        stmt.setString(3, room);
                        stmt.setString(4, "");
                        stmt.setString(5, "PayTV");
                        stmt.setDouble(6, ammount);
                        stmt.execute();

                        return stmt.getInt(1);
                    } finally {
                        stmt.close();
                    }
                }
            });

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

            // Reaching this line means the call ran and the transaction committed.
            return true;

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
        }

        return false;
    }

    /**
     * Zapisuje trošak mini bara u bazu
     * 
     * @param room
     *            - broj sobe
     * @param article
     *            - broj artikla
     * @param articleNum
     *            - broj artikla
     * @param dateTime
     *            - vrijeme
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized String postMinibarCharge(final String room, final String article, final Integer articleNum,
            final Date dateTime) throws DatabaseErrorException {

        Session sess = null;
        String retVal = null;
        appLogger.info(loggerText("Spremanje minibar troška"));

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            retVal = sess.doReturningWork(new ReturningWork<String>() {

                @Override
                public String execute(Connection conn) throws SQLException {

                    OracleNativeExtractor oraConn = new OracleNativeExtractor();
                    // A stored function call whose first placeholder receives a text status; the
                    // inputs are the system code, room, article, article count and date.
                    CallableStatement stmt = oraConn.getNativeConnection(conn).prepareCall("{?=call PRA_GAS_PKA.UPIS_RACUNA_PTV(?,?,?,?,?)}");

                    try {
                        stmt.registerOutParameter(1, Types.VARCHAR);
                        stmt.setString(2, AppContext.getContext().getSifraSustava());
                        stmt.setString(3, room);
                        stmt.setString(4, article);
                        // articleNum is unboxed here and dateTime read below, so a null value of
                        // either throws inside the call and ends in the fixed failure message.
                        stmt.setInt(5, articleNum);
                        stmt.setDate(6, new java.sql.Date(dateTime.getTime()));
                        stmt.execute();

                        return stmt.getString(1);
                    } finally {
                        stmt.close();
                    }
                }
            });

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

            // Maps the function's reply to this method's contract: "OK" in any letter case or an
            // empty or null reply gives null for success, and any other text is logged and
            // returned as the error.
            if (null != retVal && retVal.equalsIgnoreCase("OK")) {
                return null;
            } else if (null != retVal && !retVal.isEmpty()) {
                appLogger.severe("Neuspjelo spremanje minibar troška: " + retVal);
                return retVal;
            } else {
                return null;
            }

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
        }

        // Reached only from the catch blocks, since every path through the try returns.
        return "Neuspjelo spremanje minibar troška";

    }

    /**
     * Bilježi poruku sobi
     * 
     * @param room
     *            - broj sobe
     * @param guest
     *            - broj gosta
     * @param messageId
     *            - id poruke
     * @param messageText
     *            - tekst poruke
     * @param datum
     *            - datum
     * @return boolean - true - uspjeh; false - neuspjeh
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized Boolean storeMessage(String room, String guest, String messageId, String messageText, Date datum)
            throws DatabaseErrorException {

        Session sess = null;

        // A null room returns false before any session is opened.
        if (null == room) {
            return false;
        }

        appLogger.info(loggerText("Spremanje poruke gosta"));
        Boolean retVal = false;

        try {

            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            // Finds the TV by room code among the TVs of the cached system; more than one match
            // throws from uniqueResult.
            Criteria critRoom = sess.createCriteria(MPTV_TV.class);
            critRoom.add(Restrictions.eq("sifra", room));
            critRoom.createCriteria("mptvSustavi", JoinType.LEFT_OUTER_JOIN).add(Restrictions.eq("id", getIdSustava()));
            MPTV_TV tv = (MPTV_TV) critRoom.uniqueResult();

            if (null != tv) {

                // The business year comes from a database function and, with the zero-filled guest
                // number, identifies the guest row.
                String poslovnaGodina = PoslovnaGodina(sess);

                Criteria critGuest = sess.createCriteria(T_GOSTI.class);
                // ZeroFill throws NumberFormatException for a null or non-numeric guest; that
                // lands in the generic catch and the method returns false.
                critGuest.add(Restrictions.eq("rbr", ZeroFill(guest)));
                critGuest.add(Restrictions.eq("god_poslovna", poslovnaGodina));
                T_GOSTI gost = (T_GOSTI) critGuest.uniqueResult();

                // A message is created only when the TV exists; when no guest matches it is still
                // saved, just without a guest id.
                TPTV_PORUKE poruka = new TPTV_PORUKE();

                if (null == datum) {
                    poruka.setDatum(new Date());
                } else {
                    poruka.setDatum(datum);
                }

                if (null != gost) {
                    poruka.setGost_id(gost.getId());
                }

                // Paytv podrazumijeva poruke za tv uredjaj
                poruka.setOzn_primatelja(2);
                // Links the message to the TV found above, so the message belongs to the room's
                // device.
                poruka.setPtvtv_id(tv.getId());
                poruka.setTekst(messageText);

                // The primary key is taken from a database sequence function before save, inside
                // the same transaction.
                poruka.setId(PraRacZajSekvenca(sess));

                sess.save(poruka);
                retVal = true;
            }

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
        }
        return retVal;
    }

    /**
     * Briše poruku gosta
     * 
     * @param room
     *            - broj sobe
     * @param guest
     *            - broj gosta
     * @param messageId
     *            - id poruke
     * @param vrijeme
     *            - vrijeme
     * @return boolean - true - uspjeh; false - neuspjeh
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized Boolean deleteMessage(String room, String guest, final String messageId, final Date vrijeme)
            throws DatabaseErrorException {

        Session sess = null;
        Boolean retVal = false;

        appLogger.info(loggerText("Brisanje poruke gosta"));

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            // Uses the same business year and zero-filled guest lookup as storeMessage, but here a
            // missing guest means nothing is called.
            String poslovnaGodina = PoslovnaGodina(sess);

            Criteria critGuest = sess.createCriteria(T_GOSTI.class);
            critGuest.add(Restrictions.eq("rbr", ZeroFill(guest)));
            critGuest.add(Restrictions.eq("god_poslovna", poslovnaGodina));
            T_GOSTI gost = (T_GOSTI) critGuest.uniqueResult();

            if (null != gost) {

                // Passes the guest's stored number, already zero-filled, rather than the raw
                // argument.
                final String rbrGost = gost.getRbr();

                sess.doWork(new Work() {
                    @Override
                    public void execute(Connection conn) throws SQLException {

                        OracleNativeExtractor oraConn = new OracleNativeExtractor();
                        CallableStatement stmt = oraConn.getNativeConnection(conn).prepareCall(
                                "{call BM_REC6030.PTV_UPDATE_PTVPOR(?,?,?)}");

                        try {
                            stmt.setString(1, rbrGost);
                            stmt.setString(2, messageId);

                            // A null time falls back to the current moment, sent as an SQL date.
                            if (null != vrijeme) {
                                stmt.setDate(3, new java.sql.Date(vrijeme.getTime()));
                            } else {
                                stmt.setDate(3, new java.sql.Date(new Date().getTime()));
                            }

                            stmt.execute();
                        } finally {
                            stmt.close();
                        }
                    }
                });

                retVal = true;
            }

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
        }
        return retVal;
    }

    /**
     * Zapisuje status sobe u bazu
     * 
     * @param room
     *            - broj sobe
     * @param status
     *            - status sobe
     * @param message
     *            - poruka
     * @throws DatabaseErrorException
     */
    @Override
    public synchronized Boolean roomStatus(String room, final String status, final String message)
            throws DatabaseErrorException {

        Session sess = null;
        appLogger.info(loggerText("Dohvat statusa sobe"));
        final String sifraSustava = AppContext.getContext().getSifraSustava();

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            sess.doReturningWork(new ReturningWork<Integer>() {

                @Override
                public Integer execute(Connection conn) throws SQLException {

                    // The call always uses the current moment for its date.
                    Date today = new Date();

                    OracleNativeExtractor oraConn = new OracleNativeExtractor();
                    CallableStatement stmt = oraConn.getNativeConnection(conn).prepareCall(
                            "{call BM_REC6030.PTV_PUNI_RECIDOM(?,?,?,?,?)}");

                    try {
                        stmt.setString(1, sifraSustava);
                        stmt.setString(2, room);
                        stmt.setDate(3, new java.sql.Date(today.getTime()));
                        stmt.setString(4, status);

                        // An empty or null message is sent as SQL NULL rather than as an empty
                        // string.
                        if (null != message && !message.isEmpty()) {
                            stmt.setString(5, message);
                        } else {
                            stmt.setNull(5, java.sql.Types.VARCHAR);
                        }
                        stmt.execute();

                        // The constant return only fits ReturningWork; the procedure has no result
                        // to pass back.
                        return 0;
                    } finally {
                        stmt.close();
                    }
                }
            });

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

            return true;

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
        }

        return false;
    }

    /**
     * Dohvaća šifru vrste programa za vrstu sustava
     * 
     * @param id
     *            - id programa
     * @return sifra - Vrsta programa
     * @throws DatabaseErrorException
     */
    @Override
    public String getVrstaPrograma(Long id) throws DatabaseErrorException {

        Session sess = null;
        String retVal = null;

        try {
            sess = HibernateUtil.getSession();

            sess.beginTransaction();

            Criteria crit = sess.createCriteria(SPTV_VS_VPROG.class);
            // Matches on the system type id cached by init and the given program id; null is
            // returned when no row matches or the query fails.
            crit.add(Restrictions.eq("ptvvs_id", getIdVrsteSustava()));
            crit.add(Restrictions.eq("ptvvprog_id", id));

            SPTV_VS_VPROG prog = (SPTV_VS_VPROG) crit.uniqueResult();

            if (null != prog) {
                retVal = prog.getSifra();
            }

            sess.flush();
            sess.getTransaction().commit();
            sess.close();

        } catch (HibernateException ex) {
            logError(ex);
            rollbackAndClose(sess);
            init();
        } catch (Exception ex) {
            logError(ex);
            rollbackAndClose(sess);
        }

        return retVal;
    }

    /**
     * Vraća šifru vrste sustava
     * 
     * @return vrstaSustava
     */
    @Override
    public synchronized String getVrstaSustava() {
        return vrstaSustava;
    }

    /**
     * Vraća id sustava
     * 
     * @return idSustava
     */
    @Override
    public synchronized Long getIdSustava() {
        return idSustava;
    }

    /**
     * Vraća id vrste sustava
     * 
     * @return idVrsteSustava
     */
    @Override
    public synchronized Long getIdVrsteSustava() {
        return idVrsteSustava;
    }

    /**
     * Vraća id podrazumijevanog jezika
     * 
     * @return idDefaultJezik
     */
    @Override
    public Long getIdDefaultJezik() {
        return idDefaultJezik;
    }

    /**
     * Dohvat slijedne oznake zajednice iz DB
     * 
     * @return retVal
     */
    private Long PraRacZajSekvenca(Session sess) {
        // Runs on the caller's session and joins its open transaction without committing, so the
        // caller must begin a transaction first and commit it afterwards.
        return sess.doReturningWork(new ReturningWork<Long>() {

            @Override
            public Long execute(Connection conn) throws SQLException {

                OracleNativeExtractor oraConn = new OracleNativeExtractor();
                CallableStatement stmt = oraConn.getNativeConnection(conn)
                        .prepareCall("{? = call PRA_REC_ZAJ.SEKVENCA(?)}");

                try {
                    stmt.registerOutParameter(1, Types.BIGINT);
                    stmt.setNull(2, Types.BIGINT);
                    stmt.execute();

                    // getLong gives 0 when the function returns SQL NULL.
                    return stmt.getLong(1);
                } finally {
                    stmt.close();
                }
            }
        });
    }

    /**
     * Dohvaća tekuću poslovnu godinu
     * 
     * @return Tekuća poslovna godina
     */
    private String PoslovnaGodina(Session sess) {
        // Like PraRacZajSekvenca, this joins the caller's transaction; a NULL reply from the
        // function becomes a null string.
        return sess.doReturningWork(new ReturningWork<String>() {

            @Override
            public String execute(Connection conn) throws SQLException {

                OracleNativeExtractor oraConn = new OracleNativeExtractor();
                CallableStatement stmt = oraConn.getNativeConnection(conn)
                        .prepareCall("{? = call PRA_PKA_ZAJ.POSLOVNA_GODINA(?)}");

                try {
                    stmt.registerOutParameter(1, Types.VARCHAR);
                    stmt.setNull(2, Types.VARCHAR);
                    stmt.execute();

                    return stmt.getString(1);
                } finally {
                    stmt.close();
                }
            }
        });
    }

    private String ZeroFill(String str) {
        // Parses the text as an int and left-pads it to six digits, for example "42" becomes
        // "000042"; a null or non-numeric value throws NumberFormatException, and a number longer
        // than six digits is not cut.
        return String.format("%06d", Integer.parseInt(str));

    }
}
