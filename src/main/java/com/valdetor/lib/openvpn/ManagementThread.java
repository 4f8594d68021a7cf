package com.valdetor.lib.openvpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import core.lib.ConnectTimeUpdater;
import core.lib.VpnState;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;

// The app's side of the OpenVPN management interface: the process connects to our socket
// (management-client), and we answer its hold, password and NEED-OK requests.
public class ManagementThread extends Thread {

    private final LocalServerSocket serverSocket;
    private final OVService service;
    private final ConnectTimeUpdater stateUpdater;
    private volatile LocalSocket socket = null;
    private volatile Writer writer = null;
    // descriptors received as ancillary data, oldest first
    private final LinkedList<FileDescriptor> receivedFds = new LinkedList<>();

    public ManagementThread(LocalServerSocket serverSocket, OVService service, ConnectTimeUpdater stateUpdater) {
        this.serverSocket = serverSocket;
        this.service = service;
        this.stateUpdater = stateUpdater;
        setName(ManagementThread.class.getSimpleName());
    }

    @Override
    public void run() {
        try {
            socket = serverSocket.accept();
            serve(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)),
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeSockets();
        }
    }

    // Talks to a connected process until its stream ends.
    void serve(BufferedReader reader, Writer out) throws IOException {
        writer = out;
        send("state on");
        String line;
        while (!isInterrupted() && (line = reader.readLine()) != null) {
            FileDescriptor[] fds = socket == null ? null : socket.getAncillaryFileDescriptors();
            if (fds != null) {
                Collections.addAll(receivedFds, fds);
            }
            processLine(line);
        }
    }

    // Handles one line from the process and writes the answer, if any.
    void processLine(String line) throws IOException {
        if (line.startsWith(">HOLD:")) {
            send("hold release");
        } else if (line.startsWith(">PASSWORD:Need '")) {
            String type = quoted(line);
            VpnCredentials credentials = VpnCredentials.getInstance();
            if (line.contains("username/password")) {
                send("username '" + type + "' " + escape(credentials.getUsername()));
            }
            send("password '" + type + "' " + escape(credentials.getPassword()));
        } else if (line.startsWith(">STATE:")) {
            String[] parts = line.substring(7).split(",");
            if (parts.length > 1) {
                stateUpdater.updateState(VpnState.Companion.getCommandCode(parts[1]));
            }
        } else if (line.startsWith(">FATAL:")) {
            stateUpdater.updateState(8L);
        } else if (line.startsWith(">NEED-OK:")) {
            processNeedOk(line);
        }
        // >INFO:, SUCCESS: and ERROR: lines need no answer
    }

    // >NEED-OK:Need 'NAME' confirmation MSG:arguments
    private void processNeedOk(String line) throws IOException {
        String need = quoted(line);
        int msgAt = line.indexOf("MSG:");
        String msg = msgAt < 0 ? "" : line.substring(msgAt + 4);
        String[] args = msg.split(" ");
        String answer = "ok";
        try {
            switch (need) {
                case "PROTECTFD":
                    protectReceivedFd();
                    break;
                case "DNSSERVER":
                case "DNS6SERVER":
                    service.addDnsServer(msg);
                    break;
                case "DNSDOMAIN":
                    service.setSearchDomain(msg);
                    break;
                case "ROUTE": // network netmask [gateway dev iface]
                    service.addIpRoute(args[0], args[1]);
                    break;
                case "ROUTE6": // network/bits [...]
                    service.addRoute(args[0]);
                    break;
                case "IFCONFIG": // local remoteOrNetmask mtu topology
                    service.setLocalAddress(args[0], args[1], Integer.parseInt(args[2]), args[3]);
                    break;
                case "IFCONFIG6": // address/bits mtu
                    service.setLocalCidr(args[0]);
                    break;
                case "PERSIST_TUN_ACTION":
                    answer = "OPEN_BEFORE_CLOSE";
                    break;
                case "OPENTUN":
                    sendTunnel();
                    return;
                default:
                    answer = "cancel";
            }
        } catch (RuntimeException e) {
            answer = "cancel";
        }
        send("needok '" + need + "' " + answer);
    }

    private void protectReceivedFd() throws IOException {
        FileDescriptor fd = receivedFds.pollFirst();
        if (fd == null) {
            return;
        }
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd)) {
            service.protect(pfd.getFd());
        }
        try {
            Os.close(fd);
        } catch (ErrnoException ignore) {
        }
    }

    // The tunnel's descriptor goes to the process as ancillary data of the reply.
    private synchronized void sendTunnel() throws IOException {
        ParcelFileDescriptor tunnel = service.establishTunnel();
        if (tunnel == null) {
            send("needok 'OPENTUN' cancel");
            return;
        }
        if (socket != null) {
            socket.setFileDescriptorsForSend(new FileDescriptor[]{tunnel.getFileDescriptor()});
        }
        send("needok 'OPENTUN' ok");
        if (socket != null) {
            socket.setFileDescriptorsForSend(null);
        }
        // The answer is sent: closing our copy of the tunnel must not answer again.
        try {
            tunnel.close();
        } catch (IOException | RuntimeException ignore) {
        }
    }

    private synchronized void send(String command) throws IOException {
        if (writer != null) {
            writer.write(command + "\n");
            writer.flush();
        }
    }

    public void shutdown() {
        try {
            send("signal SIGTERM");
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeSockets();
    }

    private void closeSockets() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignore) {
        }
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignore) {
        }
    }

    // The text between the first pair of single quotes.
    private static String quoted(String line) {
        int start = line.indexOf('\'') + 1;
        return line.substring(start, line.indexOf('\'', start));
    }

    // Double quotes with backslash escapes, as the management command parser reads them.
    private static String escape(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
