/*
 * Starts the service in a directory whose settings name an unknown database type. It checks that
 * the start call returns, that the SEVERE line is logged and that nothing listens on port 8890
 * afterwards.
 */
package hr.selsano.hr.paytv.db;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.selsano.hr.paytv.App;
import hr.selsano.hr.paytv.ServiceUnderTest;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Runs in src/test/resources/unknown-db-type, whose paytv.properties names db-type=xyz. */
class UnknownDbTypeTest {

    @Test
    void unknownDbTypeIsLoggedAndTheServiceEnds() throws Exception {
        Files.deleteIfExists(ServiceUnderTest.LOG);
        // The start call runs on the test thread itself, so this test would hang if the service
        // kept running after refusing the type.
        App.windowsService(new String[] { "start" });
        assertTrue(ServiceUnderTest.log().contains("SEVERE Nepoznati tip baze podataka: xyz"));
        assertThrows(ConnectException.class, () -> new Socket("localhost", 8890).close());
    }
}
