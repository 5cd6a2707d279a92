/*
 * Runs the FIAS TCP listener. start binds a Netty server on the given port and gives each accepted
 * connection a pipeline of FiasPacketDecoder, FiasPacketEncoder and a FiasProtocolHandler built
 * with the PayTvDbHandler and the current decimalPlaces. Only one client stays connected, because
 * a new connection closes those already in the channel group before joining it. start returns once
 * bound without waiting for close, and stop shuts the event loop group down so start can run
 * again.
 */
package hr.selsano.hr.paytv.fias;

import hr.selsano.hr.paytv.AppContext;
import hr.selsano.hr.paytv.db.PayTvDbHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.logging.Logger;

public class FiasTcpServer {
    final Logger appLogger = Logger.getLogger("hr.selsano.paytv.proxy");

    /**
     * Open connections; DefaultChannelGroup removes a channel from the group when that channel
     * closes.
     */
    final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private EventLoopGroup group = null;
    private int port = 0;
    private PayTvDbHandler db = null;
    /**
     * Read when each connection is set up, so a change applies only to connections accepted
     * afterwards.
     */
    private int decimalPlaces = 2;

    public FiasTcpServer(PayTvDbHandler db, int port) {
        this.port = port;
        this.db = db;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public void start() throws Exception{
        // The single-argument group call makes this one group both accept and serve connections.
        group = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(group)
                .channel(NioServerSocketChannel.class)
                .localAddress(new InetSocketAddress(port))
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                            // close existing channels before making this one the only active one
                        for (Channel oldCh : channels) {
                            // If the group holds any channel, the whole group is closed and waited
                            // for, so the old client is gone before the new one is added.
                            channels.close().awaitUninterruptibly();
                        }

                            // add this new channel to the active list
                        channels.add(ch);

                        // Inbound bytes pass through the decoder and then the protocol handler,
                        // while packets the handler writes pass through the encoder.
                        ch.pipeline().addLast(
                                new FiasPacketDecoder(),
                                new FiasPacketEncoder(),
                                new FiasProtocolHandler(db, decimalPlaces));
                    }
                });

        // sync blocks until the port is bound and rethrows a bind failure; with port 0 the system
        // picks a port, which the log line shows.
        ChannelFuture f = b.bind().sync();
        if (AppContext.getContext().lrcEnabled()) {
            appLogger.info("Pokrenut je listener na adresi " + f.channel().localAddress() + "(lrc enabled)");
        } else {
            appLogger.info("Pokrenut je listener na adresi " + f.channel().localAddress() + "(lrc disabled)");
        }
        f.channel().closeFuture();
    }

    public void stop() throws Exception {
        // The null check makes a repeated stop do nothing.
        if (null != group) {
            group.shutdownGracefully().sync();
            group = null;
        }
    }
}
