package talvator.dars;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A deliberately small, embedded MQTT broker.
 *
 * Only the subset of MQTT this bridge needs is implemented — CONNECT, PUBLISH (QoS 0/1),
 * SUBSCRIBE, UNSUBSCRIBE, PINGREQ, DISCONNECT — with QoS 2 granted as 1 on
 * subscription and no retain/will support.
 *
 * <p>
 * <strong>Authentication is mandatory.</strong> A client's CONNECT is rejected (and its
 * socket closed) unless it presents the configured username/password. A client that does
 * not authenticate cannot subscribe, publish, or receive anything. This is in addition to
 * the TCP-level {@link DarsSettingsStore#isAllowedAddress} check.
 * </p>
 */
public class MqttBroker {

    private static final String TAG = "";

    /** Callbacks for broker activity. */
    public interface BrokerListener {
        void onClientConnected(String clientId);

        void onClientDisconnected(String clientId, int clientsRemaining);

        void onPublish(String topic, String payload);
    }

    // MQTT control packet types (the upper nibble of the fixed header's first byte)
    private static final int PACKET_CONNECT = 1;
    private static final int PACKET_CONNACK = 2;
    private static final int PACKET_PUBLISH = 3;
    private static final int PACKET_PUBACK = 4;
    private static final int PACKET_SUBSCRIBE = 8;
    private static final int PACKET_SUBACK = 9;
    private static final int PACKET_UNSUBSCRIBE = 10;
    private static final int PACKET_UNSUBACK = 11;
    private static final int PACKET_PINGREQ = 12;
    private static final int PACKET_PINGRESP = 13;
    private static final int PACKET_DISCONNECT = 14;

    private static final class PacketReader {
        private final byte[] data;
        private int position;

        PacketReader(byte[] data) {
            this.data = data;
        }

        int readByte() {
            return data[position++] & 0xff;
        }

        int readUInt16() {
            return (readByte() << 8) | readByte();
        }

        String readString() {
            int length = readUInt16();
            String value = new String(data, position, length, StandardCharsets.UTF_8);
            position += length;
            return value;
        }

        int remaining() {
            return data.length - position;
        }

        byte[] readRemaining() {
            byte[] out = new byte[data.length - position];
            System.arraycopy(data, position, out, 0, out.length);
            position = data.length;
            return out;
        }

        void skip(int n) {
            position += n;
        }
    }

    private volatile ServerSocket serverSocket;
    private Thread acceptThread;
    private final List<ClientHandler> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    private final InetAddress bindAddress;
    private final int port;
    private final String username;
    private final String password;
    private final BrokerListener listener;

    /**
     * @param username required CONNECT username.
     * @param password required CONNECT password.
     */
    public MqttBroker(InetAddress bindAddress, int port,
                      String username, String password,
                      BrokerListener listener) {
        this.bindAddress = bindAddress;
        this.port = port;
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    /**
     * Start listening. Binds synchronously (surfacing bind errors to the caller),
     * then runs the accept loop on a background thread.
     */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        // Bind to the configured interface rather than the wildcard address.
        serverSocket = new ServerSocket(port, 8, bindAddress);
        running = true;
        acceptThread = new Thread(this::acceptLoop, "");
        acceptThread.setDaemon(true);
        acceptThread.start();
        Log.i(TAG, "MQTT broker listening on " + bindAddress.getHostAddress() + ":" + port);
    }

    public synchronized void stop() {
        running = false;
        for (ClientHandler client : clients) {
            client.closeSocket();
        }
        clients.clear();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        // The port is released only once the accept thread has left accept().
        try {
            if (acceptThread != null) {
                acceptThread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        acceptThread = null;
        serverSocket = null;
    }

    // -------------------------------------------------------------------------
    // Accept loop
    // -------------------------------------------------------------------------

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                // Reject any client that isn't explicitly allowed, before any traffic is read.
                if (!DarsSettingsStore.isAllowedAddress(socket.getInetAddress())) {
                    Log.w(TAG, "refused MQTT from " + socket.getInetAddress().getHostAddress());
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    continue;
                }
                socket.setTcpNoDelay(true);
                Log.i(TAG, "TCP connection from " + socket.getInetAddress().getHostAddress());
                ClientHandler client = new ClientHandler(socket);
                clients.add(client);
                Thread clientThread = new Thread(client, "");
                clientThread.setDaemon(true);
                clientThread.start();
            } catch (IOException e) {
                if (running) {
                    Log.w(TAG, "accept failed: " + e.getMessage());
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Wire format helpers
    // -------------------------------------------------------------------------

    /** MQTT variable-length "remaining length" encoding. */
    private static byte[] encodeRemainingLength(int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value = length;
        do {
            int encodedByte = value % 128;
            value /= 128;
            if (value > 0) {
                encodedByte |= 128;
            }
            out.write(encodedByte);
        } while (value > 0);
        return out.toByteArray();
    }

    private static int decodeRemainingLength(InputStream in) throws IOException {
        int length = 0;
        int multiplier = 1;
        while (true) {
            int encodedByte = in.read();
            if (encodedByte < 0) {
                throw new IOException("eof in remaining length");
            }
            length += (encodedByte & 127) * multiplier;
            multiplier *= 128;
            if (multiplier > 128 * 128 * 128) {
                throw new IOException("malformed remaining length");
            }
            if ((encodedByte & 128) == 0) {
                break;
            }
        }
        return length;
    }

    // -------------------------------------------------------------------------
    // Per-client session
    // -------------------------------------------------------------------------

    private class ClientHandler implements Runnable {
        private final Socket socket;
        private final OutputStream output;
        private final DataInputStream input;
        /** Product IDs (topic segment 3) this client subscribed to. */
        final List<String> subscriptions = new CopyOnWriteArrayList<>();
        /** True only once this client has presented valid credentials in CONNECT. */
        volatile boolean authenticated;
        private String clientId = "?";

        ClientHandler(Socket socket) throws IOException {
            this.socket = socket;
            this.output = socket.getOutputStream();
            this.input = new DataInputStream(socket.getInputStream());
        }

        @Override
        public void run() {
            try {
                while (running && !socket.isClosed()) {
                    int headerByte = input.read();
                    if (headerByte < 0) {
                        break; // clean EOF
                    }
                    int packetType = (headerByte >> 4) & 0x0F;
                    int length = decodeRemainingLength(input);
                    if (length > 256 * 1024) {
                        throw new IOException("packet too large");
                    }
                    byte[] payload = new byte[length];
                    input.readFully(payload);

                    // Before CONNECT completes, only a CONNECT packet is accepted; anything
                    // else (SUBSCRIBE, PUBLISH, etc.) means the client is unauthenticated
                    // and gets dropped immediately.
                    if (!authenticated && packetType != PACKET_CONNECT) {
                        throw new IOException("not authenticated");
                    }
                    handlePacket(packetType, headerByte, payload);
                }
            } catch (IOException e) {
                if (running) {
                    Log.d(TAG, "client stream ended: " + e.getMessage());
                }
            } catch (RuntimeException e) {
                // A crafted packet (e.g. out-of-bounds read) must cost us this
                // connection, never the whole embedded broker.
                Log.w(TAG, "malformed packet from " + clientId + " — dropping connection", e);
            } finally {
                clients.remove(this);
                closeSocket();
                if (authenticated && listener != null) {
                    listener.onClientDisconnected(clientId, clients.size());
                }
                Log.i(TAG, "client disconnected: " + clientId);
            }
        }

        private void handlePacket(int packetType, int flags, byte[] payload) throws IOException {
            switch (packetType) {
                case PACKET_CONNECT: {
                    PacketReader reader = new PacketReader(payload);
                    reader.readString(); // protocol name
                    reader.readByte(); // protocol level
                    int connectFlags = reader.readByte();
                    int keepAlive = reader.readUInt16();
                    clientId = reader.readString();
                    if (keepAlive > 0) {
                        // 1.5x keep-alive, enforced as a socket read timeout.
                        socket.setSoTimeout(keepAlive * 1500);
                    }
                    if ((connectFlags & 0x04) != 0) { // will flag — skip its fields
                        reader.skip(reader.readUInt16()); // will topic
                        reader.skip(reader.readUInt16()); // will message
                    }
                    String presentedUser = (connectFlags & 0x80) != 0 ? reader.readString() : "";
                    String presentedPass = (connectFlags & 0x40) != 0 ? reader.readString() : "";
                    boolean credentialsOk = DarsSettingsStore.constantTimeEquals(username, presentedUser)
                            && DarsSettingsStore.constantTimeEquals(password, presentedPass);
                    if (!credentialsOk) {
                        write(new byte[]{0x20, 0x02, 0x00, 0x04});
                        Log.w(TAG, "rejected MQTT client " + clientId + " (bad credentials)");
                        closeSocket(); // unauthorized — drop the connection entirely.
                        return;
                    }
                    authenticated = true;
                    write(new byte[]{0x20, 0x02, 0x00, 0x00});
                    Log.i(TAG, "client connected: " + clientId);
                    if (listener != null) {
                        listener.onClientConnected(clientId);
                    }
                    break;
                }
                case PACKET_SUBSCRIBE: {
                    PacketReader reader = new PacketReader(payload);
                    int packetId = reader.readUInt16();
                    List<Integer> grantedQos = new ArrayList<>();
                    while (reader.remaining() > 0) {
                        String filter = reader.readString();
                        int requestedQos = reader.readByte();
                        grantedQos.add(Math.min(requestedQos, 1));
                        String productId = extractProductId(filter);
                        if (productId != null && !subscriptions.contains(productId)) {
                            subscriptions.add(productId);
                        }
                    }
                    byte[] suback = new byte[2 + grantedQos.size()];
                    suback[0] = (byte) (packetId >> 8);
                    suback[1] = (byte) packetId;
                    for (int i = 0; i < grantedQos.size(); i++) {
                        suback[2 + i] = grantedQos.get(i).byteValue();
                    }
                    sendPacket(0x90, suback);
                    break;
                }
                case PACKET_UNSUBSCRIBE: {
                    PacketReader reader = new PacketReader(payload);
                    int packetId = reader.readUInt16();
                    while (reader.remaining() > 0) {
                        subscriptions.remove(extractProductId(reader.readString()));
                    }
                    sendPacket(0xB0, new byte[]{(byte) (packetId >> 8), (byte) packetId});
                    break;
                }
                case PACKET_PUBLISH: {
                    int qos = (flags >> 1) & 0x03;
                    PacketReader reader = new PacketReader(payload);
                    String topic = reader.readString();
                    int packetId = qos > 0 ? reader.readUInt16() : -1;
                    String message = new String(reader.readRemaining(), StandardCharsets.UTF_8);
                    if (qos == 1 && packetId >= 0) {
                        write(new byte[]{0x40, 0x02, (byte) (packetId >> 8), (byte) packetId});
                    }
                    if (listener != null) {
                        listener.onPublish(topic, message);
                    }
                    break;
                }
                case PACKET_PINGREQ:
                    write(new byte[]{(byte) 0xD0, 0x00});
                    break;
                case PACKET_DISCONNECT:
                    closeSocket();
                    break;
                case PACKET_PUBACK:
                default:
                    Log.d(TAG, "ignoring packet type " + packetType);
                    break;
            }
        }

        private synchronized void write(byte[] data) throws IOException {
            output.write(data);
            output.flush();
        }

        private void sendPacket(int headerByte, byte[] payload) throws IOException {
            byte[] lengthBytes = encodeRemainingLength(payload.length);
            byte[] packet = new byte[1 + lengthBytes.length + payload.length];
            packet[0] = (byte) headerByte;
            System.arraycopy(lengthBytes, 0, packet, 1, lengthBytes.length);
            System.arraycopy(payload, 0, packet, 1 + lengthBytes.length, payload.length);
            write(packet);
        }

        void closeSocket() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /** Sends a PUBLISH for the given topic and message to this client. */
        void publish(String topic, String message) {
            try {
                byte[] topicBytes = topic.getBytes(StandardCharsets.UTF_8);
                byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
                byte[] payload = new byte[2 + topicBytes.length + messageBytes.length];
                payload[0] = (byte) (topicBytes.length >> 8);
                payload[1] = (byte) topicBytes.length;
                System.arraycopy(topicBytes, 0, payload, 2, topicBytes.length);
                System.arraycopy(messageBytes, 0, payload, 2 + topicBytes.length, messageBytes.length);
                sendPacket(0x30, payload); // PUBLISH, QoS 0, no retain, no dup
            } catch (IOException e) {
                Log.w(TAG, "publish failed: " + e.getMessage());
            }
        }
    }

    // -------------------------------------------------------------------------
    // Topic helpers
    // -------------------------------------------------------------------------

    /**
     * Extracts the product ID from a topic whose second segment is {@code "product"},
     * e.g. {@code "x/product/{product_id}/..."}, returning {@code null} if the topic
     * doesn't match that shape.
     */
    static String extractProductId(String topic) {
        String[] parts = topic.split("/");
        if (parts.length >= 3 && "product".equals(parts[1])) {
            return parts[2];
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Publish
    // -------------------------------------------------------------------------

    /**
     * Routes a message to clients subscribed to the topic's product ID. If no client
     * has subscribed a matching ID (or the topic's product ID can't be determined),
     * the message is broadcast to all authenticated clients instead as a safe fallback.
     */
    public void publish(String topic, String message) {
        String productId = extractProductId(topic);
        boolean delivered = false;
        for (ClientHandler client : clients) {
            if (!client.authenticated) {
                continue;
            }
            if (productId != null && client.subscriptions.contains(productId)) {
                client.publish(topic, message);
                delivered = true;
            }
        }
        if (!delivered) {
            // Fallback: nothing matched by product ID — deliver to every authenticated
            // client rather than silently dropping the message.
            for (ClientHandler client : clients) {
                if (client.authenticated) {
                    client.publish(topic, message);
                }
            }
        }
    }

    /** Number of currently connected TCP/MQTT clients. */
    public int clientCount() {
        return clients.size();
    }
}
