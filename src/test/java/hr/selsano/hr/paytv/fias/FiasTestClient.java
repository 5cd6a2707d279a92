/*
 * Acts as the pay-TV end of a FIAS link over a TCP socket to the local listener port. send puts
 * each record between STX and ETX and adds an XOR LRC byte when lrcEnabled is on. read takes one
 * byte per call and rebuilds frames into FiasPacket objects in received. expect and readFor call
 * read in loops bounded by wall-clock time, and the 50 ms socket timeout keeps each call short so
 * those deadlines are checked often. closed turns true at end of stream and stops both loops.
 */
package hr.selsano.hr.paytv.fias;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.selsano.hr.paytv.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The pay-TV side of a FIAS link on localhost, framing as lrc-check of paytv.properties says. */
public class FiasTestClient implements Closeable {

    private final Socket socket;
    private final InputStream in;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame = false, lrcNext = false, closed = false;
    /** Records read and not yet taken by expect. */
    public final List<FiasPacket> received = new ArrayList<>();

    public FiasTestClient() throws IOException {
        socket = new Socket("localhost", AppContext.getContext().getListenerPort());
        socket.setSoTimeout(50);
        in = socket.getInputStream();
    }

    /**
     * XOR of every byte, for example {0x41, 0x42} gives 0x03; STX and ETX are not included,
     * matching the check in read, where frame holds only the bytes between them.
     */
    static byte lrc(byte[] data) {
        byte lrc = 0;
        for (byte b : data) lrc ^= b;
        return lrc;
    }

    public void send(String record) throws IOException {
        sendRaw(record, AppContext.getContext().lrcEnabled() ? lrc(record.getBytes(StandardCharsets.UTF_8)) : null);
    }

    /**
     * A null lrc sends no trailing byte, and any byte may be passed, so a frame with a wrong LRC
     * can be sent.
     */
    public void sendRaw(String record, Byte lrc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FiasPacket.STX);
        out.writeBytes(record.getBytes(StandardCharsets.UTF_8));
        out.write(FiasPacket.ETX);
        if (null != lrc) out.write(lrc);
        socket.getOutputStream().write(out.toByteArray());
    }

    /** LS, LD with RT, the given LR records as "RI:FL", LA; each answer checked. */
    public FiasTestClient handshake(String... records) throws IOException {
        send("LS|DA261217|TI120000|");
        expect("LS");
        send("LD|DA261217|TI120000|V#1.0|IFPY|RT4|");
        expect("LC");
        for (String record : records) {
            // Each argument "RI:FL" is split on the colon, so an argument without one throws
            // ArrayIndexOutOfBoundsException; no reply is awaited for the LR records, only for the
            // closing LA.
            send("LR|RI" + record.split(":")[0] + "|FL" + record.split(":")[1] + "|");
        }
        send("LA|DA261217|TI120000|");
        expect("LA");
        return this;
    }

    /** The first record of that type, the records before it kept in received. */
    public FiasPacket expect(String cmd) throws IOException {
        // Gives up after 20 seconds or once the peer has closed, then fails with the records still
        // unclaimed.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !closed) {
            for (FiasPacket packet : received) {
                if (packet.getCmd().equals(cmd)) {
                    // Removing inside the for-each is fine here because the method returns at once
                    // and the iterator is never advanced again.
                    received.remove(packet);
                    return packet;
                }
            }
            read();
        }
        throw new AssertionError("No " + cmd + " record; received " + received);
    }

    /** Reads for that long; true when the proxy has closed the connection. */
    public boolean readFor(long millis) throws IOException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !closed) read();
        return closed;
    }

    private void read() throws IOException {
        int b;
        try {
            b = in.read();
        } catch (SocketTimeoutException e) {
            // A timeout returns with no state change, so the caller's loop can check its deadline
            // again.
            return;
        }
        if (b < 0) {
            closed = true;
        } else if (lrcNext) {
            // With LRC on, whatever byte follows ETX is taken as the LRC, even an STX.
            lrcNext = false;
            assertEquals(lrc(frame.toByteArray()), (byte) b, "LRC of " + frame);
            received.add(FiasPacket.Parse(frame.toString(StandardCharsets.UTF_8)));
        } else if (b == FiasPacket.STX) {
            // A new STX discards any unfinished frame, and bytes outside a frame are ignored.
            frame.reset();
            inFrame = true;
        } else if (b == FiasPacket.ETX && inFrame) {
            inFrame = false;
            if (AppContext.getContext().lrcEnabled()) {
                lrcNext = true;
            } else {
                received.add(FiasPacket.Parse(frame.toString(StandardCharsets.UTF_8)));
            }
        } else if (inFrame) {
            frame.write(b);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
