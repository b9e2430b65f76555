/*
 * Stand-in for the management server, which can't be had here (see StubServer).
 * The remote VM side: a plain TCP endpoint on 127.0.0.1 that the login's "unia" address names and
 * that the stand-in engine (stubs/native, libvmi_client) connects to.
 *
 * Wire format (as at the top of stubs/native/vmi_client.c): UTF-8 text lines
 * ending in "\n" (a trailing "\r" is ignored); fields split by one space, the last field is the
 * rest of the line; inside text/JSON fields "\" "\n" "\r" are escaped as "\\" "\n" "\r".
 *   client -> server: TOKEN <token> (first line) | QEMU <channel> <text> | SETTING <json> |
 *                     RAW <type> <hex> | MOTION <action> <time> <x,y,...> | KEY <keycode> <1/0> |
 *                     QUALITY <n> | READY | BYE
 *   server -> client: OK | REFUSE <type> | MSG <channel> <text> | NETQ <n> | SLOW <n> |
 *                     DISCONNECT <type>
 * The first line must carry the VNC token (or the session token) of a live session whose VM is
 * running: the answer is OK, else REFUSE 1 and the socket is closed. After OK every line the
 * client sends is logged, and every line the person types on the server's console (or each line
 * of a file named as "@path" on the console) is sent as it is to every connected client, e.g.
 *   MSG 0 connect:vime:1a2b
 *   MSG 5 some channel text
 *   DISCONNECT 2
 */
package com.pelsavio.stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VmEndpoint {

    /** One engine connection, owned by the session whose token it sent. */
    class Connection {
        final Socket socket;
        final OutputStream out;
        StubServer.Session session;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                server.log("vm " + name() + " <- " + line);
            } catch (IOException e) {
                server.log("vm " + name() + " send failed: " + e.getMessage());
            }
        }

        String name() {
            return session == null ? socket.getRemoteSocketAddress().toString() : session.account.username;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final StubServer server;
    private final ServerSocket serverSocket;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    VmEndpoint(StubServer server, int port) throws IOException {
        this.server = server;
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptLoop, "vm-endpoint");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> serve(s), "vm-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    server.log("vm accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket s) {
        Connection c;
        try {
            c = new Connection(s);
        } catch (IOException e) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String first = in.readLine();
            if (first == null) {
                return;
            }
            first = stripCr(first);
            server.log("vm " + c.name() + " -> " + (first.startsWith("TOKEN ") ? "TOKEN ..." : first));
            StubServer.Session session = first.startsWith("TOKEN ") ? server.sessionForVmToken(first.substring(6)) : null;
            if (session == null) {
                c.send("REFUSE 1");
                return;
            }
            c.session = session;
            connections.add(c);
            c.send("OK");
            String line;
            while ((line = in.readLine()) != null) {
                line = stripCr(line);
                received.add(line);
                server.log("vm " + c.name() + " -> " + line);
                if (line.equals("BYE")) {
                    break;
                }
            }
        } catch (IOException e) {
            server.log("vm " + c.name() + " connection: " + e.getMessage());
        } finally {
            connections.remove(c);
            c.close();
            server.log("vm " + c.name() + " closed");
        }
    }

    private static String stripCr(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    /** Sends one wire line to every connected engine; returns how many got it. */
    public int sendLine(String line) {
        int n = 0;
        for (Connection c : connections) {
            c.send(line);
            n++;
        }
        if (n == 0) {
            server.log("vm: no connected client for: " + line);
        }
        return n;
    }

    /** Lines the clients sent after OK, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Ends the connections of a session that has ended. */
    void endSession(StubServer.Session session, int type) {
        for (Connection c : connections) {
            if (c.session == session) {
                c.send("DISCONNECT " + type);
                c.close();
            }
        }
    }

    /** Reads console lines: "@path" sends the lines of that file, any other line is sent as it is. */
    void runConsole() {
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = stripCr(line);
                    if (line.isEmpty()) {
                        continue;
                    }
                    if (line.startsWith("@")) {
                        try {
                            for (String l : Files.readAllLines(Paths.get(line.substring(1).trim()), StandardCharsets.UTF_8)) {
                                if (!l.isEmpty() && !l.startsWith("#")) {
                                    sendLine(l);
                                }
                            }
                        } catch (IOException e) {
                            server.log("console: " + e);
                        }
                    } else {
                        sendLine(line);
                    }
                }
            } catch (IOException ignored) {
            }
        }, "vm-console");
        t.setDaemon(true);
        t.start();
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Connection c : connections) {
            c.close();
        }
    }
}
