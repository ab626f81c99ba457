/*
 * Stand-in for Hanwha Techwin cameras on the network, which can't be had here. It listens on a
 * UDP port of this machine and answers each discovery request ("HT_DISCOVER") with one datagram
 * per camera given on its command line, each "model;mac;ip;httpPort".
 *
 * Start: java stubs/HanwhaCameraStandIn.java PORT "MODEL;MAC;IP;HTTP_PORT" ...
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

public class HanwhaCameraStandIn implements Runnable, AutoCloseable {

    private final DatagramSocket socket;
    private final String[] cameras;

    public HanwhaCameraStandIn(int port, String... cameras) throws IOException {
        this.socket = new DatagramSocket(port);
        this.cameras = cameras;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                if (!"HT_DISCOVER".equals(new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8))) {
                    continue;
                }
                for (String camera : cameras) {
                    byte[] reply = camera.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // Closed.
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        String[] cameras = new String[args.length - 1];
        System.arraycopy(args, 1, cameras, 0, cameras.length);
        System.out.println("Answering discovery on UDP port " + args[0] + " as " + cameras.length + " camera(s)");
        new HanwhaCameraStandIn(Integer.parseInt(args[0]), cameras).run();
    }
}
