package stubs;

import com.caltarel.insight.ConnectServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Stand-in for the camera device; the real device is not rebuilt. It listens on 127.0.0.1 at one
 * port for TCP and UDP, prints each command it gets, and streams JPEG frames of the size last asked,
 * a solid colour that changes from frame to frame, five a second: over TCP until the app closes,
 * over UDP to the sender of the last command until STOP comes or FRAMES are sent.
 * Run: java -cp target/classes stubs/CameraDevice.java [port]
 */
public class CameraDevice implements Closeable {
    static final int FRAMES = 100;
    /** Each command got, after "TCP " or "UDP ". */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket server;
    private final DatagramSocket datagram;
    private volatile int width = 352, height = 288, frame, udpFramesLeft;
    private volatile SocketAddress udpPeer;

    interface Job {
        void run() throws Exception;
    }

    public static void main(String[] args) throws IOException {
        new CameraDevice(args.length > 0 ? Integer.parseInt(args[0]) : ConnectServer.PORT);
    }

    public CameraDevice(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket(port, 4, loopback);
        datagram = new DatagramSocket(port, loopback);
        start(() -> {
            while (true) {
                serve(server.accept());
            }
        });
        start(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            while (true) {
                datagram.receive(packet);
                udpPeer = packet.getSocketAddress();
                boolean stop = command("UDP", new String(packet.getData(), 0, packet.getLength()));
                udpFramesLeft = stop ? 0 : FRAMES;
            }
        });
        start(() -> {
            while (!datagram.isClosed()) {
                if (udpFramesLeft > 0) {
                    udpFramesLeft--;
                    byte[] jpeg = nextFrame();
                    datagram.send(new DatagramPacket(jpeg, jpeg.length, udpPeer));
                }
                Thread.sleep(200);
            }
        });
    }

    /** Reads the link's commands until STOP or its end, and streams frames to it meanwhile. */
    private void serve(Socket socket) {
        start(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            while ((line = in.readLine()) != null && !command("TCP", line)) {
            }
            socket.close();
        });
        start(() -> {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (!socket.isClosed()) {
                byte[] jpeg = nextFrame();
                out.writeInt(jpeg.length);
                out.write(jpeg);
                Thread.sleep(200);
            }
        });
    }

    /** Records and prints the command, takes the size it asks for; returns whether it is STOP. */
    private boolean command(String link, String command) {
        System.out.println("device got " + link + " " + command);
        commands.add(link + " " + command);
        String[] words = command.trim().split(" ");
        if (words[0].equals("RESOLUTION") && words.length == 3 && !words[1].equals("0")) {
            width = Integer.parseInt(words[1]);
            height = Integer.parseInt(words[2]);
        }
        return words[0].equals("STOP");
    }

    private byte[] nextFrame() throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor(frame++ / 12f, 1, 1));
        graphics.fillRect(0, 0, width, height);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static void start(Job job) {
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // A socket closed by either side ends its loop.
            }
        }).start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        datagram.close();
    }
}
