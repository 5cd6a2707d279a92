/*
 * A Netty outbound encoder that writes FiasPacket objects to the socket. Packets whose command is
 * ACK, NACK or ENQ, in any letter case, become that single control byte with no framing. Any other
 * packet is framed as STX, its getBytes text, ETX and, when AppContext reports LRC enabled, the
 * getLrc byte, which is the layout FiasPacketDecoder expects. Each write is logged through dump.
 */
package hr.selsano.hr.paytv.fias;

import hr.selsano.hr.paytv.AppContext;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.logging.Logger;

public class FiasPacketEncoder extends MessageToByteEncoder {
    final Logger appLogger = Logger.getLogger("hr.selsano.paytv.proxy");

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Object o, ByteBuf byteBuf) throws Exception {
        // Objects that are not FiasPacket produce no bytes.
        if (!(o instanceof FiasPacket))
            return;

        FiasPacket packet = (FiasPacket)o;
        if (packet.getCmd().equalsIgnoreCase("ACK")){
            byteBuf.writeByte(FiasPacket.ACK);
            appLogger.info("TX: " + FiasPacket.dump(FiasPacket.ACK));
        } else
        if (packet.getCmd().equalsIgnoreCase("NACK")){
            byteBuf.writeByte(FiasPacket.NACK);
            appLogger.info("TX: " + FiasPacket.dump(FiasPacket.NACK));
        } else
        if (packet.getCmd().equalsIgnoreCase("ENQ")){
            byteBuf.writeByte(FiasPacket.ENQ);
            appLogger.info("TX: " + FiasPacket.dump(FiasPacket.ENQ));
        } else {
            // The log line is built from the same pieces that are written next, so it mirrors the
            // bytes on the wire.
            String dump = "TX: "
                    + FiasPacket.dump(FiasPacket.STX)
                    + FiasPacket.dump(packet.getBytes())
                    + FiasPacket.dump(FiasPacket.ETX);
            if (AppContext.getContext().lrcEnabled()){
                dump += FiasPacket.dump(packet.getLrc());
            }
            byteBuf.writeByte(FiasPacket.STX);
            byteBuf.writeBytes(packet.getBytes());
            byteBuf.writeByte(FiasPacket.ETX);
            if (AppContext.getContext().lrcEnabled()){
                byteBuf.writeByte(packet.getLrc());
            }
            appLogger.info(dump);
        }
    }
}
