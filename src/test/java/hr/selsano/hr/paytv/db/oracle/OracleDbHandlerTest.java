/*
 * Tests OracleDbHandler in a fixed order on the database of this run. Test 1 runs the whole
 * service behind a FiasTestClient; the later tests call one static handler directly. The handler's
 * init runs once, after the database file is deleted. Rows that test 1 and each later test write
 * or remove are therefore what the next test sees. query and update open their own JDBC
 * connections as sa to check and change rows around the handler.
 */
package hr.selsano.hr.paytv.db.oracle;

import static hr.selsano.hr.paytv.ServiceUnderTest.waitForLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.selsano.hr.paytv.AppContext;
import hr.selsano.hr.paytv.ServiceUnderTest;
import hr.selsano.hr.paytv.db.entity.TPTV_ZAHTJEVI;
import hr.selsano.hr.paytv.fias.FiasPacket;
import hr.selsano.hr.paytv.fias.FiasTestClient;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * OracleDbHandler on the H2 stand-in of stubs/oracle (the working directory of this run, whose
 * paytv.properties also sets lrc-check and send_ls). The database is made anew for the run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OracleDbHandlerTest {

    /**
     * Shared by every test, so the ids that init stores carry over from test to test.
     */
    static final OracleDbHandler db = new OracleDbHandler();

    @BeforeAll
    static void newDatabase() throws Throwable {
        // The result of delete is ignored, so a missing file is fine. The delete must come before
        // init, which opens the database at the configured URL.
        new File("paytv-h2.mv.db").delete();
        db.init();
    }

    /**
     * Returns all rows as text, with each value followed by | and each row by a newline; SQL NULL
     * turns into "null" through string concatenation. Rows 20 and 21 give "20|\n21|\n", and no
     * rows give "".
     */
    static String query(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(AppContext.getContext().getDbUrl(), "sa", "");
                Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            String rows = "";
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) rows += rs.getString(i) + "|";
                rows += "\n";
            }
            return rows;
        }
    }

    /**
     * Runs one statement on its own connection, which commits by itself because JDBC connections
     * start in auto-commit mode.
     */
    static void update(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(AppContext.getContext().getDbUrl(), "sa", "");
                Statement st = conn.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    @Test
    @Order(1)
    void serviceForwardsQueuedRequestsAndStoresErrorRows() throws Exception {
        // The service runs on a background thread, so the handler is driven through a real link.
        ServiceUnderTest.start();
        waitForLog("Pokrenut je listener na adresi");
        try (FiasTestClient client = new FiasTestClient()) {
            client.readFor(1000);
            // LS arrives first, unasked, because send_ls is set in this run's properties.
            assertEquals("LS", client.received.remove(0).getCmd(), "send_ls: the proxy starts with LS");
            // The zero check byte does not match this record, so with lrc-check on the record must
            // be dropped without an answer.
            client.sendRaw("LD|DA261217|TI120000|V#1.0|IFPY|RT4|", (byte) 0);
            client.readFor(1000);
            assertTrue(client.received.isEmpty(), "record with a wrong LRC dropped: " + client.received);
            client.handshake("GI:G#RNGNGFTVA0GL", "XL:G#RNMIMT");
            FiasPacket gi = client.expect("GI");
            assertEquals("101", gi.getFields().get("RN"));
            assertEquals("TX", gi.getFields().get("TV"));
            assertEquals("1", gi.getFields().get("A0"));
            assertEquals("Horvat", gi.getFields().get("GN"));
            client.expect("XD");
            // records whose LRC byte is STX (XC|RN14|) and ETX (XC|RN15|)
            client.send("XC|RN14|");
            // Each XC must come back whole, which shows that the framing does not take an STX or
            // ETX check byte for a record boundary.
            assertEquals("14", client.expect("XC").getFields().get("RN"));
            client.send("XC|RN15|");
            assertEquals("15", client.expect("XC").getFields().get("RN"));
            // The queue is emptied on the service's own thread, so the test polls up to 50 times
            // 100 ms before the final check.
            for (int i = 0; i < 50 && !query("SELECT ID FROM TPTV_ZAHTJEVI").isEmpty(); i++) Thread.sleep(100);
            assertEquals("", query("SELECT ID FROM TPTV_ZAHTJEVI"));
            client.send("XL|RN109|G#42|MTTaxi|DA261217|TI120600|");
            // Room 109 is unknown to the seeded data, as test 4 also shows, so this XL is expected
            // to end as a 9001 error row.
            waitForLog("DB: Spemanje pogreške: 9001 - XL");
        }
        // stop must return within 20 seconds. After it, the tests use the handler directly without
        // the service.
        ServiceUnderTest.stop();
        String errors = query("SELECT POGRESKA, TEKST FROM TPTV_POGRESKE ORDER BY ID");
        // The WR row from forwarding the queue must come before the XL row, and the XL row keeps
        // the record's fields, RN109 and MTTaxi among them.
        assertTrue(errors.startsWith("9001|Poruka: WR nije implementirana u vanjskom sustavu|\n9001|XL|"), errors);
        assertTrue(errors.contains("RN109") && errors.contains("MTTaxi"), errors);
    }

    @Test
    @Order(2)
    void initFindsSystemAndLanguageAndKeepsIdsOfAMissingCode() throws Throwable {
        // These ids and the kind FIAS were stored by the init in newDatabase from the seeded rows.
        assertEquals(1L, db.getIdSustava());
        assertEquals("FIAS", db.getVrstaSustava());
        assertEquals(1L, db.getIdVrsteSustava());
        assertEquals(1L, db.getIdDefaultJezik());
        // With no MPTV_SUSTAVI row left under the configured code, a second init must keep the ids
        // found before rather than fail or clear them.
        update("UPDATE MPTV_SUSTAVI SET SIFRA = 'DRUGI'");
        try {
            db.init();
            assertEquals(1L, db.getIdSustava());
            assertEquals("FIAS", db.getVrstaSustava());
        } finally {
            // Restores PTV1 even when an assert fails, since test 6 expects that code in the
            // SUSTAV column.
            update("UPDATE MPTV_SUSTAVI SET SIFRA = 'PTV1'");
        }
    }

    @Test
    @Order(3)
    void oldestRequestComesWithItsMessageKindAndIsDeleted() throws Throwable {
        // Row 21 is inserted before row 20, yet getRequest must return 20 first.
        update("INSERT INTO TPTV_ZAHTJEVI VALUES (21, 1, 1, 1, NULL, FALSE, FALSE, NULL, CURRENT_TIMESTAMP),"
                + " (20, 3, 2, 2, 3, FALSE, FALSE, NULL, CURRENT_TIMESTAMP)");
        TPTV_ZAHTJEVI request = db.getRequest();
        assertEquals(20L, request.getId());
        // The message kind code, the old TV code and the guest's language code are each read from
        // a joined row of the request.
        assertEquals("GC", request.getSptvVsVPor().getSifra());
        assertEquals("103", request.getMptvTvOld().getSifra());
        assertEquals("en", request.getGost().getSjezici().getOznaka());
        // Deleting 20 leaves only 21. Deleting that as well empties the queue, and getRequest then
        // gives null instead of throwing.
        db.deleteRequest(request);
        assertEquals("21|\n", query("SELECT ID FROM TPTV_ZAHTJEVI"));
        db.deleteRequest(db.getRequest());
        assertNull(db.getRequest());
    }

    @Test
    @Order(4)
    void guestMessageIsStoredForRoomAndMarkedRead() throws Throwable {
        assertTrue(db.storeMessage("101", "42", null, "Trebam taxi", null));
        assertEquals("1|1|2|\n", query("SELECT GOST_ID, PTVTV_ID, OZN_PRIMATELJA FROM TPTV_PORUKE WHERE TEKST = 'Trebam taxi'"));
        // Both a null room and the unknown room 109 must give false rather than throw.
        assertFalse(db.storeMessage(null, "42", null, "bez sobe", null));
        assertFalse(db.storeMessage("109", "42", null, "nepoznata soba", null));
        assertTrue(db.deleteMessage("101", "42", "7", new Date()));
        // deleteMessage for number 7 sets SAT_PRIMITKA on that row, and the check fails while the
        // value reads null.
        assertFalse(query("SELECT SAT_PRIMITKA FROM TPTV_PORUKE WHERE RBR = '7'").startsWith("null"));
    }

    @Test
    @Order(5)
    void chargesAreStoredOrRefusedWithTheProcedureText() throws Throwable {
        // Clears charges from earlier work so that the final query sees only this test's rows.
        update("DELETE FROM TPTV_TROSKOVI");
        assertTrue(db.postPayTvCharge("101", 12.5, new Date()));
        // postPayTvCharge reports success as a boolean. postMinibarCharge gives null on success
        // and otherwise the refusal text.
        assertFalse(db.postPayTvCharge("109", 1, new Date()));
        assertNull(db.postMinibarCharge("101", "10", 2, new Date()));
        assertEquals("Nepoznati artikl: 99", db.postMinibarCharge("101", "99", 1, new Date()));
        assertEquals("Nepoznata soba: 109", db.postMinibarCharge("109", "10", 1, new Date()));
        // Only the two accepted charges are in the table; the three refusals leave no row.
        assertEquals("101|null|PayTV|12.50|\n101|10|Mineralna voda|5.00|\n",
                query("SELECT SOBA, ARTIKL, OPIS, IZNOS FROM TPTV_TROSKOVI ORDER BY ID"));
    }

    @Test
    @Order(6)
    void roomStatusErrorRowAndProgramKindGoThroughTheDatabase() throws Throwable {
        // The empty message text is stored as NULL in PORUKA, and SUSTAV takes the system code
        // PTV1.
        assertTrue(db.roomStatus("102", "1", ""));
        assertEquals("PTV1|102|1|null|\n", query("SELECT SUSTAV, SOBA, STATUS, PORUKA FROM TPTV_RECIDOM"));
        db.insertPtvPog("9002", "Provjera");
        assertTrue(query("SELECT POGRESKA, TEKST FROM TPTV_POGRESKE").contains("9002|Provjera|"));
        // Row 2 gives the code TU, while id 3 gives null rather than an exception.
        assertEquals("TU", db.getVrstaPrograma(2L));
        assertNull(db.getVrstaPrograma(3L));
    }
}
