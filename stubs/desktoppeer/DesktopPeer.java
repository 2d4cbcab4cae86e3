/*
 * Stand-in for the desktop side of the PC sync over Wi-Fi (the desktop application cannot be
 * had). It speaks the protocol the phone's AndroidClient and CommandManager speak, from the other
 * side: it announces itself in a UDP datagram ("host:port name[$UUID$uuid]"), accepts the phone's
 * TCP connection, reads its hello, then sends the commands its caller gives it one by one (each a
 * "<command>...</command>" text followed by "\n") and reads the phone's replies, which end at
 * "</command>". STATE_CHANGED commands (type 4), such as DONE, get no reply. Queries are repeated
 * with GET_NEXT_PORTION (id 1) until a reply says FINISHED (id 0). It answers nothing on its own:
 * what it sends is the caller's script.
 *
 * Run: java -cp <classes> desktoppeer.DesktopPeer <script file> [announce host] [announce port]
 * Each non-empty line of the script is one command; the line "DONE" sends the end of session. The
 * program prints the hello and every reply to standard output.
 */
package desktoppeer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DesktopPeer {
    public static final String END_OF_MESSAGE = "</command>";
    public static final String DONE = "<command><type>4</type><id>2</id></command>";

    private final String name;
    private ServerSocket serverSocket;
    private Socket socket;
    private BufferedReader in;
    private BufferedWriter out;
    private String hello;
    private int readTimeoutMillis = 20000;

    public DesktopPeer(String name) {
        this.name = name;
    }

    /** Listens on loopback on a free port and returns it. */
    public int start() throws IOException {
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return serverSocket.getLocalPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void setReadTimeout(int millis) {
        readTimeoutMillis = millis;
    }

    /** The announcement line the desktop sends for discovery. */
    public String announcement(String uuid) {
        String line = serverSocket.getInetAddress().getHostAddress() + ":" + getPort() + " " + name;
        return uuid == null ? line : line + "$UUID$" + uuid;
    }

    /** Sends one announcement datagram to host:port. */
    public void announce(String host, int port, String uuid) throws IOException {
        byte[] data = announcement(uuid).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket ds = new DatagramSocket()) {
            ds.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        }
    }

    /** Waits for the phone to connect and returns its hello. */
    public String accept(int timeoutMillis) throws IOException {
        serverSocket.setSoTimeout(timeoutMillis);
        socket = serverSocket.accept();
        socket.setSoTimeout(readTimeoutMillis);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        hello = readMessage();
        return hello;
    }

    public boolean isConnected() {
        return socket != null;
    }

    public String getHello() {
        return hello;
    }

    /** Sends a command that gets no reply (STATE_CHANGED). */
    public void post(String command) throws IOException {
        out.write(command);
        out.write("\n");
        out.flush();
    }

    /** Sends a command and returns the phone's reply. */
    public String send(String command) throws IOException {
        post(command);
        return readMessage();
    }

    /**
     * Sends a query of the given type (id READ or READ_ID, with the optional filter items), then
     * GET_NEXT_PORTION until the phone says FINISHED, and returns every reply.
     */
    public List<String> query(int type, int id, String items) throws IOException {
        List<String> replies = new ArrayList<>();
        String reply = send("<command><type>" + type + "</type><id>" + id + "</id>"
                + (items == null ? "" : items) + "</command>");
        replies.add(reply);
        while (topLevel(reply, "id").equals("1")) {
            reply = send("<command><type>" + type + "</type><id>1</id></command>");
            replies.add(reply);
        }
        return replies;
    }

    /** Sends DONE, which ends the session on the phone. */
    public void done() throws IOException {
        post(DONE);
    }

    /** Reads one message, up to and including "</command>". */
    public String readMessage() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        try {
            while ((c = in.read()) != -1) {
                sb.append((char) c);
                if (sb.length() >= END_OF_MESSAGE.length() && sb.lastIndexOf(END_OF_MESSAGE) == sb.length() - END_OF_MESSAGE.length()) {
                    return sb.toString().trim();
                }
            }
        } catch (SocketTimeoutException e) {
            throw new IOException("no reply from the phone; read so far: " + sb, e);
        }
        throw new IOException("the phone closed the connection; read so far: " + sb);
    }

    /** Text of the root's direct child with this tag ("" if none). */
    public static String topLevel(String message, String tag) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(message.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) {
                    return n.getTextContent().trim();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("not a command: " + message, e);
        }
        return "";
    }

    public void close() {
        try {
            if (socket != null) socket.close();
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DesktopPeer <script file> [announce host] [announce port]");
            System.exit(2);
        }
        List<String> script = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        DesktopPeer peer = new DesktopPeer("DesktopPeer");
        int port = peer.start();
        System.out.println("listening on " + peer.announcement(null));
        if (args.length >= 3) {
            peer.announce(args[1], Integer.parseInt(args[2]), null);
        }
        System.out.println(peer.accept(0));
        for (String line : script) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("DONE")) {
                peer.done();
            } else if (topLevel(line, "type").equals("4")) {
                peer.post(line);
            } else {
                System.out.println(peer.send(line));
            }
        }
        peer.close();
    }
}
