package hr.selsano.hr.paytv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

/** App started as a service wrapper does, in the working directory of the test run. */
public class ServiceUnderTest {

    public static final Path LOG = Path.of("paytv-" + LocalDate.now() + ".log");
    private static Thread service;

    public static void start() throws IOException {
        Files.deleteIfExists(LOG);
        service = new Thread(() -> App.windowsService(new String[] { "start" }));
        service.start();
    }

    public static String log() throws IOException {
        return Files.exists(LOG) ? Files.readString(LOG) : "";
    }

    public static void waitForLog(String text) throws Exception {
        for (int i = 0; i < 300 && !log().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(log().contains(text), "log without: " + text);
    }

    /** Stops as a service wrapper does, from another thread; start() must return. */
    public static void stop() throws Exception {
        App.windowsService(new String[] { "stop" });
        service.join(20000);
        assertFalse(service.isAlive());
    }
}
