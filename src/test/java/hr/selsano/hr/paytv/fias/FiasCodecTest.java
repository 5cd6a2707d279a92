package hr.selsano.hr.paytv.fias;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** FIAS framing without LRC (lrc-check=false in the root paytv.properties). */
class FiasCodecTest {

    private final EmbeddedChannel decoder = new EmbeddedChannel(new FiasPacketDecoder());

    private static ByteBuf bytes(String s) {
        return Unpooled.copiedBuffer(s, StandardCharsets.ISO_8859_1);
    }

    @Test
    void recordSplitOverReadsIsDecodedOnceComplete() {
        decoder.writeInbound(bytes("noise\u0002PS|RN101|TA"));
        assertNull(decoder.readInbound());
        decoder.writeInbound(bytes("1250|PTC|\u0003"));
        FiasPacket packet = decoder.readInbound();
        assertEquals("PS", packet.getCmd());
        assertEquals("101", packet.getFields().get("RN"));
        assertEquals("1250", packet.getFields().get("TA"));
        assertEquals("C", packet.getFields().get("PT"));
        assertNull(decoder.readInbound());
    }

    @Test
    void emptyRecordAndRecordRestartedBySTXAreDropped() {
        decoder.writeInbound(bytes("\u0002\u0003\u0002LS|DA26\u0002LA|\u0003"));
        FiasPacket packet = decoder.readInbound();
        assertEquals("LA", packet.getCmd());
        assertNull(decoder.readInbound());
    }

    @Test
    void encoderFramesRecordsAndControlBytes() {
        EmbeddedChannel encoder = new EmbeddedChannel(new FiasPacketEncoder());
        FiasPacket packet = new FiasPacket();
        packet.setCmd("LC");
        packet.getFields().put("A1", "11.2");
        FiasPacket ack = new FiasPacket();
        ack.setCmd("ACK");
        encoder.writeOutbound(packet, ack);
        ByteBuf record = encoder.readOutbound();
        byte[] data = new byte[record.readableBytes()];
        record.readBytes(data);
        assertArrayEquals("\u0002LC|A111.2|\u0003".getBytes(StandardCharsets.ISO_8859_1), data);
        ByteBuf control = encoder.readOutbound();
        assertEquals(FiasPacket.ACK, control.readByte());
    }
}
