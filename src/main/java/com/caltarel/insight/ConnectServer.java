package com.caltarel.insight;

import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * The one link to the camera device, over TCP (type 0) or UDP (type 1) on PORT. Commands go out as
 * text, one a line on TCP and one a datagram on UDP. Frames come back as JPEG images: on TCP each
 * after its length as a 4-byte big-endian int, on UDP one a datagram.
 */
public class ConnectServer {
    public static final int PORT = 5600;
    private static final String TAG = "ConnectServer";
    private static final ConnectServer mInstance = new ConnectServer();
    private Socket mSocket;
    private volatile DataInputStream mInput;
    private volatile DatagramSocket mDatagram;

    public static ConnectServer getInstance() {
        return mInstance;
    }

    /**
     * Ends any open link and opens a new one. An empty address fails rather than naming this host.
     */
    public synchronized void open(String ip, int type) throws IOException {
        close();
        if (ip == null || ip.isEmpty()) {
            throw new IOException("no server ip");
        }
        if (type == 1) {
            mDatagram = new DatagramSocket();
            mDatagram.connect(InetAddress.getByName(ip), PORT);
        } else {
            mSocket = new Socket(ip, PORT);
            mInput = new DataInputStream(mSocket.getInputStream());
        }
    }

    /**
     * Sends one command on the open link; with no link it is logged and dropped.
     */
    public synchronized void send(String command) {
        try {
            if (mDatagram != null) {
                byte[] data = command.getBytes();
                mDatagram.send(new DatagramPacket(data, data.length));
            } else if (mSocket != null) {
                mSocket.getOutputStream().write((command + "\n").getBytes());
            } else {
                Log.d(TAG, "no link, dropped " + command);
            }
        } catch (IOException e) {
            Log.d(TAG, "send " + command + " got exception " + e.toString());
        }
    }

    public void set_camera(int camera, int angle) {
        send("CAMERA " + camera + " " + angle);
    }

    /**
     * Blocks until the next frame comes. Returns null once the link is closed; a link that breaks
     * throws.
     */
    public byte[] readFrame() throws IOException {
        DatagramSocket datagram = mDatagram;
        DataInputStream input = mInput;
        if (datagram != null) {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            datagram.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
        if (input == null) {
            return null;
        }
        byte[] frame = new byte[input.readInt()];
        input.readFully(frame);
        return frame;
    }

    /**
     * Tells the device STOP and closes the link, if one is open.
     */
    public synchronized void close() {
        Closeable link = mDatagram != null ? mDatagram : mSocket;
        if (link == null) {
            return;
        }
        send("STOP");
        try {
            link.close();
        } catch (IOException e) {
            Log.d(TAG, "close got exception " + e.toString());
        }
        mDatagram = null;
        mSocket = null;
        mInput = null;
    }
}
