/*
 * A Netty inbound decoder that turns a byte stream into FiasPacket objects by keeping framing
 * state across calls. Bytes after STX accumulate into the packet text and a running XOR, and ETX
 * closes the frame. When AppContext reports LRC enabled, the byte after ETX must equal that XOR.
 * Completed frames go through FiasPacket.Parse into the output list, while interrupted or bad
 * frames are logged and dropped. The state persists between decode calls, so a frame split across
 * TCP reads is still assembled, and each channel needs its own instance.
 */
package hr.selsano.hr.paytv.fias;

import hr.selsano.hr.paytv.AppContext;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;
import java.util.logging.Logger;

public class FiasPacketDecoder extends ByteToMessageDecoder {
    final Logger appLogger = Logger.getLogger("hr.selsano.paytv.proxy");

    /**
     * inPacket is true from STX until the frame ends; foundEtx marks that ETX was seen and the LRC
     * byte is still awaited.
     */
    boolean foundEtx = false, inPacket = false;
    byte calculatedLrc = 0;
    String packet = null;

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
        // Bytes read while not inPacket are consumed and ignored, including single ACK, NACK or
        // ENQ bytes from the peer.
        while (byteBuf.readableBytes() > 0) {
            byte b = byteBuf.readByte();

            switch (b) {
                case FiasPacket.STX:
                    // after ETX the next byte is the LRC, whatever its value
                    if (foundEtx) break;
                    // A new STX before the frame ended discards the partial text after logging it.
                    if (null != packet && inPacket) {
                        appLogger.info("RX: " + FiasPacket.dump(packet.getBytes()) + " - primljen je neispravan paket");
                    }
                    reset();
                    inPacket = true;
                    continue;
                case FiasPacket.ETX:
                    // ETX outside a frame, or ETX while the LRC is awaited, breaks to the code
                    // below. There it is checked as the LRC, since the XOR can equal 3: payload
                    // "AB" gives 0x41 ^ 0x42 = 0x03.
                    if (inPacket && !foundEtx) {
                        foundEtx = true;
                        // Without LRC the frame is complete at ETX and is emitted at once; with
                        // LRC, emission waits for the next byte.
                        if (!AppContext.getContext().lrcEnabled()) {
                            // STX directly followed by ETX leaves packet null, so no message is
                            // produced.
                            if (null != packet) {
                                list.add(FiasPacket.Parse(packet));
                                appLogger.info("RX:  " + FiasPacket.dump(packet.getBytes()));
                            } else {
                                appLogger.info("RX:  primljen je prazan paket");
                            }
                            reset();
                        }
                        continue;
                    }
                    break;
            }

            if (inPacket) {
                // This byte is the LRC: a mismatch drops the frame and a match emits it. Either
                // way, reset returns the decoder to waiting for STX.
                if (foundEtx && AppContext.getContext().lrcEnabled()) {
                    foundEtx = false;
                    if (calculatedLrc != b){
                        appLogger.info("RX: " + (null != packet ? FiasPacket.dump(packet.getBytes()) : "")
                                + " - primljen je paket sa neispravnim LRC-om ("
                                + FiasPacket.dump(calculatedLrc) + "<>"
                                + FiasPacket.dump(b));
                        reset();
                        continue;
                    }

                    if (null != packet) {
                        list.add(FiasPacket.Parse(packet));
                        appLogger.info("RX:  " + FiasPacket.dump(packet.getBytes()));
                    } else {
                        appLogger.info("RX:  primljen je prazan paket");
                    }
                    reset();
                } else {
                    // Payload bytes extend both the text and the XOR, so calculatedLrc covers
                    // exactly the text later handed to Parse.
                    if (null == packet)
                        packet = "";
                    packet += (char) b;
                    calculatedLrc = (byte) (calculatedLrc ^ b);
                }
            }
        }
    }

    void reset() {
        packet = null;
        foundEtx = false;
        inPacket = false;
        calculatedLrc = 0;
    }
}
