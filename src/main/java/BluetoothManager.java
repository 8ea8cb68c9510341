/*
 * Carries one game link between two phones. hostServer or connectClient makes a new Link current
 * and starts its thread, which connects, reports 3, then reads framed messages until the stream
 * fails. Every event from that thread passes through report, which drops it unless its link is
 * still the current one, so a replaced or closed link falls silent. Outgoing frames are dropped
 * until the link's output stream exists.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * One serial link to one peer over JSR-82. A message on the link is its type, two bytes of length
 * and its data; the link's own thread reads them and hands them to the listener in order.
 */
public final class BluetoothManager {
    /**
     * Made lazily under the class lock by getInstance, so every caller shares one link and one
     * listener.
     */
    private static BluetoothManager instance;
    /**
     * Volatile because link threads read these in report while the game thread replaces them.
     */
    private volatile DataListener listener;
    private volatile Link link;

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    /**
     * Offers the service uuid and waits, on the link's thread, for one client: one link is all it
     * keeps, whatever maxClients says.
     */
    public void hostServer(int maxClients, String uuid, DataListener listener) {
        this.open(uuid, true, listener);
    }

    /** Finds a phone offering the service uuid and links to it. */
    public void connectClient(String uuid, DataListener listener) {
        this.open(uuid, false, listener);
    }

    /**
     * The link is made current before its thread starts, so its first report already passes the
     * identity check in report; reports from any earlier link are dropped from then on.
     */
    private synchronized void open(String uuid, boolean host, DataListener listener) {
        this.listener = listener;
        this.link = new Link(uuid, host);
        new Thread(this.link).start();
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /** Sends the message to the peer and hands it to this phone's own listener as well. */
    public void broadcast(byte type, byte[] data) {
        // The listener must already be set through open or setListener. With no link only the
        // local listener hears the message; with one, it is written to the peer before the local
        // listener runs.
        Link current = this.link;
        if (current != null) {
            current.send(type, data);
        }
        this.listener.onMessage(type, data);
    }

    /** Sends status to the peer as a message type, then closes the link. */
    public synchronized void closeWithStatus(byte status) {
        // The peer's listener gets status as the type with an empty array. Clearing link after the
        // close means report drops whatever the reading thread raises once its stream is gone.
        if (this.link != null) {
            this.link.send(status, new byte[0]);
            this.link.close();
            this.link = null;
        }
    }

    private void report(Link from, int type, byte[] data) {
        // A link that was closed or replaced reports nothing more.
        if (from == this.link) {
            this.listener.onMessage(type, data);
        }
    }

    private final class Link implements Runnable {
        private final String uuid;
        private final boolean host;
        private Connection connection;
        private OutputStream out;

        Link(String uuid, boolean host) {
            this.uuid = uuid;
            this.host = host;
        }

        public void run() {
            try {
                LocalDevice device = LocalDevice.getLocalDevice();
                StreamConnection stream;
                if (this.host) {
                    device.setDiscoverable(DiscoveryAgent.GIAC);
                    // The notifier is kept as connection so that close can end the wait in
                    // acceptAndOpen, which then throws into the IOException branch.
                    StreamConnectionNotifier notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + this.uuid + ";name=vs");
                    this.connection = notifier;
                    stream = notifier.acceptAndOpen();
                    // Closing the notifier after the first client accepts no further clients.
                    notifier.close();
                } else {
                    // uuid is parsed as a full 128-bit hex UUID; a null url means no device
                    // offered the service, reported as 1.
                    String url = device.getDiscoveryAgent().selectService(new UUID(this.uuid, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    if (url == null) {
                        report(this, 1, null);
                        return;
                    }
                    stream = (StreamConnection)Connector.open(url);
                }
                this.connection = stream;
                DataInputStream in = stream.openDataInputStream();
                this.out = stream.openOutputStream();
                // Reported only after out is set, so a listener may send as soon as it hears 3.
                report(this, 3, null);
                while (true) {
                    // Example: the frame 04 00 02 AB CD gives type 4 and two data bytes. readByte
                    // is signed, so types above 127 arrive negative; end of stream or a broken
                    // link throws IOException and reports 2.
                    int type = in.readByte();
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    report(this, type, data);
                }
            } catch (BluetoothStateException e) {
                report(this, 5, null);
            } catch (IOException e) {
                report(this, 2, null);
            }
        }

        /**
         * Synchronized so frames sent from different threads never interleave; the length must fit
         * 16 bits to match readUnsignedShort on the reading side.
         */
        synchronized void send(byte type, byte[] data) {
            if (this.out == null) {
                return;
            }
            byte[] message = new byte[data.length + 3];
            message[0] = type;
            message[1] = (byte)(data.length >> 8);
            message[2] = (byte)data.length;
            System.arraycopy(data, 0, message, 3, data.length);
            try {
                this.out.write(message);
                this.out.flush();
            } catch (IOException e) {
                // The reading thread reports the lost link.
            }
        }

        void close() {
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (IOException e) {
                // Closing a link that is already down.
            }
        }
    }
}
