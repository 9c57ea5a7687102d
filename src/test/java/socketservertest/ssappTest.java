package socketservertest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts ssapp's main in a child java process on target/classes, as a user runs it, against a
 * line target of the test's own on 127.0.0.1.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ssappTest {

    /**
     * Holds every process Start launches, so StopAll can destroy them all even when a test fails
     * partway through.
     */
    private final List<Process> relays = new ArrayList<>();
    /**
     * StringBuffer is synchronized, so the reader thread can append while the test thread reads.
     */
    private StringBuffer log;
    private final ServerSocket target;

    public ssappTest() throws IOException {
        // Port 0 picks a free port, and the backlog of 50 lets forward connections queue until the
        // test accepts them.
        target = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    @AfterEach
    public void StopAll() throws IOException {
        relays.forEach(Process::destroy);
        target.close();
    }

    private Process Start(String... args) throws IOException {
        // Uses the JVM that runs the tests, with the classpath given relative to the working
        // directory.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "socketservertest.ssapp"));
        command.addAll(List.of(args));
        // Merging stderr into stdout puts messages from either stream into the log.
        Process relay = new ProcessBuilder(command).redirectErrorStream(true).start();
        relays.add(relay);
        StringBuffer output = new StringBuffer();
        log = output;
        // Drains output as it arrives, so the child never blocks on a full pipe; the loop ends at
        // end of stream when the process exits.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(relay.getInputStream()))) {
                for (String line; (line = in.readLine()) != null;) {
                    output.append(line).append('\n');
                }
            } catch (IOException ex) {
            }
        });
        // As a daemon, the thread cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return relay;
    }

    private String Remote() {
        return "127.0.0.1:" + target.getLocalPort();
    }

    private static int FreePort() throws IOException {
        // The port is free again once probe closes, so the relay can bind it, though another
        // process could take it first.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /** Connects once the relay listens. */
    private static Socket Connect(String host, int port) throws Exception {
        // Makes at most 101 attempts 100 ms apart, about ten seconds, while the child JVM starts
        // and binds; the last ConnectException propagates.
        for (int i = 0;; i++) {
            try {
                return new Socket(host, port);
            } catch (ConnectException ex) {
                if (i == 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    private static void Send(Socket socket, String sText) throws IOException {
        // Autoflush makes println send at once; the writer is left unclosed so that the socket
        // stays open.
        new PrintWriter(socket.getOutputStream(), true).println(sText);
    }

    /** Reads one line, or null at end of stream. */
    private static String Read(Socket socket) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads single bytes straight from the socket, so nothing after the newline is consumed;
        // each byte becomes one char.
        for (int c; (c = socket.getInputStream().read()) != '\n'; line.append((char) c)) {
            // -1 means end of stream; the tests use a null result to detect a closed peer.
            if (c < 0) {
                return null;
            }
        }
        return line.toString();
    }

    private void AssertLogged(String sText) throws InterruptedException {
        // Polls for up to ten seconds, since the relay writes its log asynchronously.
        for (int i = 0; i < 100 && !log.toString().contains(sText); i++) {
            Thread.sleep(100);
        }
        assertTrue(log.toString().contains(sText), sText + " not in:\n" + log);
    }

    @Test
    public void WrongArgumentsPrintTheUsage() throws Exception {
        // Covers no arguments, a non-numeric local port and a remote with no host part; each relay
        // must exit with 0 and print the usage.
        for (String[] args : new String[][] {{}, {"70x1", Remote()}, {"7001", "7000"}}) {
            Process relay = Start(args);
            assertEquals(0, relay.waitFor());
            AssertLogged("netbug [local_address]:port remote_address:port");
        }
    }

    @Test
    public void RelaysLinesBothWaysForTwoClientsAtOnce() throws Exception {
        int port = FreePort();
        Start("127.0.0.1:" + port, Remote());
        Socket first = Connect("127.0.0.1", port);
        Socket firstForward = target.accept();
        Socket second = Connect("127.0.0.1", port);
        Socket secondForward = target.accept();

        Send(first, "one");
        Send(second, "two");
        assertEquals("one", Read(firstForward));
        assertEquals("two", Read(secondForward));
        // The replies go in reverse order, so the answers cannot simply follow the order of
        // sending.
        Send(secondForward, "2");
        Send(firstForward, "1");
        assertEquals("2", Read(second));
        assertEquals("1", Read(first));
        AssertLogged("OUT: one");
        AssertLogged("IN: 1");

        // A target that is slow to answer holds up no other client.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            // Connects until one times out after 300 ms; slow never accepts, so its backlog of 1
            // is then full and later connects to it stall.
            for (Socket filler = new Socket();; filler = new Socket()) {
                filler.connect(slow.getLocalSocketAddress(), 300);
            }
        } catch (SocketTimeoutException ex) {
        }
        int slowPort = FreePort();
        Start("127.0.0.1:" + slowPort, "127.0.0.1:" + slow.getLocalPort());
        // Two clients reach a relay whose target stalls; the second is logged as connected only if
        // the first's stalled forward connect holds nothing up.
        Connect("127.0.0.1", slowPort);
        Connect("127.0.0.1", slowPort);
        String connected = "Client from " + InetAddress.getByName("127.0.0.1").getHostName() + " connected.";
        // indexOf and lastIndexOf match while the text occurs once or not at all (both -1), so the
        // loop waits for a second occurrence.
        for (int i = 0; i < 100 && log.lastIndexOf(connected) == log.indexOf(connected); i++) {
            Thread.sleep(100);
        }
        assertTrue(log.lastIndexOf(connected) > log.indexOf(connected), log.toString());
        slow.close();
    }

    @Test
    public void PortAloneListensOnAllInterfacesAndAnAddressThereAlone() throws Exception {
        int port = FreePort();
        Start(String.valueOf(port), Remote());
        Connect("127.0.0.2", port).close();

        int addressPort = FreePort();
        Start("127.0.0.1:" + addressPort, Remote());
        Connect("127.0.0.1", addressPort).close();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", addressPort));
    }

    @Test
    public void ClientHangUpClosesItsForwardConnection() throws Exception {
        int port = FreePort();
        Start(String.valueOf(port), Remote());
        Connect("127.0.0.1", port).close();
        // A null result shows that the forward side reached end of stream after the client closed.
        assertNull(Read(target.accept()));

        // A second client still gets its own forward connection, so the relay keeps serving after
        // a hang-up.
        Connect("127.0.0.1", port);
        target.accept();
    }

    @Test
    public void TargetHangUpClosesTheClient() throws Exception {
        int port = FreePort();
        Start(String.valueOf(port), Remote());
        Socket client = Connect("127.0.0.1", port);
        target.accept().close();
        // Closing the target's end must end the client's stream.
        assertNull(Read(client));
    }

    @Test
    public void RefusedTargetClosesTheClient() throws Exception {
        int port = FreePort();
        // The second FreePort call yields a port with no listener, so the forward connect is
        // refused.
        Start(String.valueOf(port), "127.0.0.1:" + FreePort());
        assertNull(Read(Connect("127.0.0.1", port)));
        AssertLogged("Forward socket failed to connect!");
        String client = "Client from " + InetAddress.getByName("127.0.0.1").getHostName();
        AssertLogged(client + " disconnected.");
        int connected = log.indexOf(client + " connected.");
        // The connect message must come before the disconnect message.
        assertTrue(connected >= 0 && connected < log.indexOf(client + " disconnected."), log.toString());
    }
}
