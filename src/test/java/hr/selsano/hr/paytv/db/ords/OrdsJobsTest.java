/*
 * Drives the running service end to end through FiasTestClient links, with OrdsStandIn serving the
 * back end from its JSON data. Each test checks the records sent on the link and the rows left in
 * that data. The service starts before any test, and the back end starts only after the service
 * has logged a refused connection. Tests then run in Order, each relying on what the earlier ones
 * left. The last test stops the service.
 */
package hr.selsano.hr.paytv.db.ords;

import static hr.selsano.hr.paytv.ServiceUnderTest.log;
import static hr.selsano.hr.paytv.ServiceUnderTest.waitForLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.selsano.hr.paytv.ServiceUnderTest;
import hr.selsano.hr.paytv.db.DatabaseErrorException;
import hr.selsano.hr.paytv.fias.FiasPacket;
import hr.selsano.hr.paytv.fias.FiasTestClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ords.OrdsStandIn;

/**
 * The jobs of JOBS.md through the service as App joins it, with the ORDS stand-in of stubs/ords
 * (the working directory of this run). The first link drains the stand-in's queued requests.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrdsJobsTest {

    /**
     * Each entry is a record type, a colon and two-letter field codes that handshake sends when a
     * link opens. Job 4 passes only GI:G#RNGN and checks only RN, G# and GN.
     */
    static final String[] RECORDS = { "GI:G#RNGNGFGLGAGDTVA0", "GC:G#RNRO", "XL:G#RNMIMT", "XD:G#RNMI",
            "PA:RNASP#CT", "XI:RNG#BDBI", "XB:RNG#BA", "XC:RNG#ASCT" };
    static OrdsStandIn standIn;

    @BeforeAll
    static void startServiceBeforeBackEnd() throws Exception {
        // OrdsStandIn is created on the working directory of the run but started only after the
        // service has failed to reach it.
        standIn = new OrdsStandIn(new File("."));
        ServiceUnderTest.start();
        // Waiting for the logged ConnectException makes sure the service began while the back end
        // was down, which job 1 relies on.
        waitForLog("ORDS: java.net.ConnectException");
        standIn.start();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Copies a table's JSON array into a list. withArray adds an empty array for a missing table,
     * so such a table reads as empty.
     */
    static List<JsonNode> rows(String table) {
        List<JsonNode> rows = new ArrayList<>();
        standIn.data.withArray(table).forEach(rows::add);
        return rows;
    }

    /**
     * keyValues alternates a field code and its expected value, so it needs an even count. A field
     * absent from the packet compares as null.
     */
    static void assertFields(FiasPacket packet, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            assertEquals(keyValues[i + 1], packet.getFields().get(keyValues[i]), keyValues[i] + " of " + packet);
        }
    }

    @Test
    @Order(1)
    void job1StartRetriesTheBackEndThenListens() throws Exception {
        waitForLog("Pokrenut je listener na adresi");
        assertTrue(log().contains("Pokretanje FiasPayTv servisa (Ver. 2.5.4)"));
        // The listener line must come after the refused connection, so the service keeps trying
        // the back end before it listens.
        assertTrue(log().indexOf("ORDS: java.net.ConnectException") < log().indexOf("Pokrenut je listener"));
        assertTrue(new File("hibernate.log").exists());
    }

    @Test
    @Order(2)
    void job4QueuedRequestsAreForwardedThenDeleted() throws Exception {
        // Queued tptv_zahtjevi requests are sent right after the handshake in this order, with G#
        // padded to six digits.
        try (FiasTestClient client = new FiasTestClient().handshake(RECORDS)) {
            assertFields(client.expect("GI"), "RN", "101", "G#", "000042", "GN", "Horvat", "GF", "Ana", "GL", "hr",
                    "TV", "TX", "A0", "1", "GA", "261214", "GD", "261221");
            assertFields(client.expect("GC"), "RN", "102", "G#", "000043", "RO", "103");
            assertFields(client.expect("GO"), "RN", "103", "G#", "000044", "GS", "N");
            assertFields(client.expect("XL"), "RN", "101", "G#", "000042", "MI", "7", "MT", "Dobrodošli u hotel!");
            assertFields(client.expect("XD"), "RN", "101", "MI", "7");
            // The service deletes sent requests on its own thread, so the queue is polled for up
            // to 5 seconds.
            for (int i = 0; i < 50 && !rows("tptv_zahtjevi").isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(rows("tptv_zahtjevi").isEmpty());
            client.readFor(1500);
            // request 6 is 10 days old: deleted, never sent
            assertTrue(client.received.isEmpty(), client.received.toString());
            // The WR request is not sent. It becomes the first ptvpog row, with code 9001.
            assertEquals("Poruka: WR nije implementirana u vanjskom sustavu", rows("ptvpog").get(0).path("tekst").asText());
            assertEquals("9001", rows("ptvpog").get(0).path("pogreska").asText());
        }
    }

    @Test
    @Order(3)
    void job3LinkAnswersAndEnds() throws Exception {
        // A second link must end the first one while it is still open. readFor is expected to
        // return true within 3 seconds once that happens.
        try (FiasTestClient first = new FiasTestClient().handshake(RECORDS)) {
            // An LS on an open link is answered with LA before the second link opens.
            first.send("LS|DA261217|TI120100|");
            first.expect("LA");
            try (FiasTestClient second = new FiasTestClient().handshake()) {
                assertTrue(first.readFor(3000), "the new connection replaces the old one");
                second.send("LE|DA261217|TI120200|");
                second.expect("LE");
                assertTrue(second.readFor(3000), "LE ends the link");
            }
        }
    }

    @Test
    @Order(4)
    void job4GuestWithoutFirstNameIsSentWithSurnameAsName() throws Exception {
        // The first guest's ime is removed and then put back in finally, so later jobs see the
        // guest unchanged even when an assert fails.
        ObjectNode guest = (ObjectNode) rows("t_gosti").get(0);
        JsonNode firstName = guest.remove("ime");
        // Queues request 8 for kind 1, TV row 1 and guest 1 with starost_dana 0, so it is sent
        // rather than dropped the way the 10-day-old request was.
        standIn.data.withArray("tptv_zahtjevi").addObject().put("id", 8).put("ptvvpor_id", 1).put("ptvtv_id", 1)
                .put("gost_id", 1).put("starost_dana", 0);
        try (FiasTestClient client = new FiasTestClient().handshake("GI:G#RNGN")) {
            // Without ime, GN is the surname followed by a space.
            assertFields(client.expect("GI"), "RN", "101", "G#", "000042", "GN", "Horvat ");
        } finally {
            guest.set("ime", firstName);
        }
    }

    @Test
    @Order(5)
    void job5ResyncSendsGuestsAndEmptyRooms() throws Exception {
        try (FiasTestClient client = new FiasTestClient().handshake(RECORDS)) {
            // expect takes records in the order they arrive. After DR the order is fixed: DS, then
            // GI per guest, GO with an empty G# for room 103, then DE, with nothing after it.
            client.send("DR|DA261217|TI120000|");
            client.expect("DS");
            assertFields(client.expect("GI"), "RN", "101", "G#", "000042", "TV", "TX", "A0", "1", "GL", "hr");
            assertFields(client.expect("GI"), "RN", "102", "G#", "000043", "TV", "TU", "A0", "0", "GL", "en");
            assertFields(client.expect("GO"), "RN", "103", "G#", "");
            client.expect("DE");
            assertTrue(client.received.isEmpty(), client.received.toString());
        }
    }

    @Test
    @Order(6)
    void job6GuestBillGivesItemsAndTotal() throws Exception {
        try (FiasTestClient client = new FiasTestClient().handshake(RECORDS)) {
            client.send("XR|RN102|G#43|");
            // Amounts are in hundredths: 95.00 is 9500 and 25.50 is 2550, and XB's BA of 12050 is
            // their sum.
            assertFields(client.expect("XI"), "BD", "Noćenje", "BI", "9500", "DA", "261215");
            assertFields(client.expect("XI"), "BD", "Restoran", "BI", "2550");
            assertFields(client.expect("XB"), "RN", "102", "G#", "43", "BA", "12050");
        }
    }

    @Test
    @Order(7)
    void job7RemoteCheckOutIsRefused() throws Exception {
        try (FiasTestClient client = new FiasTestClient().handshake(RECORDS)) {
            client.send("XC|RN101|G#42|");
            // The answer repeats RN and G# with AS UR, the same refusal status that postings use.
            assertFields(client.expect("XC"), "AS", "UR", "RN", "101", "G#", "42");
        }
    }

    @Test
    @Order(8)
    void job8PostingsAreStoredOrRefusedWithReason() throws Exception {
        try (FiasTestClient client = new FiasTestClient().handshake(RECORDS)) {
            // TA1250 is 12.50 in hundredths; it is stored as the PayTV charge of 12.5 checked at
            // the end.
            client.send("PS|RN101|PTC|TA1250|P#11|DA261217|TI120500|");
            assertFields(client.expect("PA"), "AS", "OK", "P#", "11", "RN", "101");
            client.send("PS|RN101|PTM|MA10|M#2|P#12|DA261217|TI120500|");
            assertFields(client.expect("PA"), "AS", "OK", "P#", "12");
            client.send("PS|RN101|PTM|MA99|M#1|P#13|DA261217|TI120500|");
            // An unknown item is refused with the back end's text in CT, while the unknown type X
            // gets a fixed text from the service.
            assertFields(client.expect("PA"), "AS", "UR", "CT", "Nepoznati artikl: 99");
            client.send("PS|RN101|PTX|P#14|");
            assertFields(client.expect("PA"), "AS", "UR", "CT", "Posting Type <X> not supported");
            // Half a second of silence checks that no posting was answered twice.
            client.readFor(500);
            assertTrue(client.received.isEmpty(), "one PA a posting: " + client.received);
            assertFalse(log().contains("NullPointerException"));
        }
        // The first three racun rows were there before this test, so the charges start at index 3.
        List<JsonNode> charges = rows("racun").subList(3, rows("racun").size());
        assertEquals(2, charges.size());
        // The charges are compared as maps, so they may be stored in either order.
        assertEquals(Map.of("PayTV", 12.5, "Mineralna voda", 5.0),
                Map.of(charges.get(0).path("opis").asText(), charges.get(0).path("iznos").asDouble(),
                        charges.get(1).path("opis").asText(), charges.get(1).path("iznos").asDouble()));
        assertEquals(1, charges.get(0).path("gost_id").asInt());
    }

    @Test
    @Order(9)
    void job9GuestMessagesAreStoredAndMarkedRead() throws Exception {
        try (FiasTestClient client = new FiasTestClient().handshake(RECORDS)) {
            client.send("XL|RN101|G#42|MTTrebam taxi|DA261217|TI120600|");
            client.send("XD|RN101|G#42|MI7|DA261217|TI120700|");
            // Polls until the first tptv_poruke row, message 7, has sat_primitka, which the XD
            // sets.
            for (int i = 0; i < 50 && !rows("tptv_poruke").get(0).has("sat_primitka"); i++) {
                Thread.sleep(100);
            }
        }
        // The stored XL is the second row, after the message that was already there.
        JsonNode stored = rows("tptv_poruke").get(1);
        assertEquals("Trebam taxi", stored.path("tekst").asText());
        assertEquals(1, stored.path("gost_id").asInt());
        assertEquals(1, stored.path("ptvtv_id").asInt());
        // sat_primitka holds the XD's DA and TI written in the yyyy-MM-dd'T'HH:mm:ss'Z' form.
        assertEquals("2026-12-17T12:07:00Z", rows("tptv_poruke").get(0).path("sat_primitka").asText());
    }

    @Test
    @Order(10)
    void job10RoomStatusIsStored() throws Exception {
        try (FiasTestClient client = new FiasTestClient().handshake(RECORDS)) {
            client.send("RE|RN101|RS2|CTCTclean|");
            // The status is written on the service's thread, so the rows are read only after its
            // log line appears.
            waitForLog("Status sobe je spremljen u bazu");
        }
        JsonNode status = rows("statusi_soba").get(0);
        assertEquals("101", status.path("soba").asText());
        assertEquals("2", status.path("status").asText());
        assertEquals("clean", status.path("poruka").asText());
    }

    @Test
    @Order(11)
    void initFailsWithoutBackEndAndLogsRefusedCredentials() throws Throwable {
        standIn.stop();
        // A new OrdsHandler must fail init while no back end runs.
        assertThrows(DatabaseErrorException.class, () -> new OrdsHandler().init());
        // A second server on the same directory differs only in its rest-password, so the
        // service's credentials are refused.
        OrdsStandIn refusing = new OrdsStandIn(new File("."));
        refusing.settings.setProperty("rest-password", "drugo");
        refusing.start();
        try {
            OrdsHandler refused = new OrdsHandler();
            assertThrows(DatabaseErrorException.class, refused::init);
            assertFalse(refused.isOpened());
        } finally {
            refusing.stop();
            // The usual back end is started again in finally, so the running service has it for
            // the last job.
            standIn.start();
        }
        assertTrue(log().contains("Neuspjelo incijaliziranje ORDS konekcije: Neispravni podaci za prijavu (Authorization)"));
    }

    @Test
    @Order(12)
    void job2StopClosesTheListener() throws Exception {
        // Stops the service started in startServiceBeforeBackEnd. Afterwards nothing may accept
        // connections on port 8888.
        ServiceUnderTest.stop();
        assertTrue(log().contains("FiasPayTv servis je zaustavljen"));
        assertThrows(ConnectException.class, () -> new Socket("localhost", 8888).close());
    }
}
