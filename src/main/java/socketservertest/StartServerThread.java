/*
 * Listens on the configured local address and port. For each accepted connection it creates,
 * registers and starts a ServerThread that forwards the connection to the remote host, and every
 * ServerThread shares this thread's clients Vector. A bind or accept failure ends the loop and
 * stops listening.
 */
package socketservertest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class StartServerThread extends Thread {

    private Vector clients = new Vector();
    private ServerSocket server = null;
    private ServerThread st = null;
    private String localaddr = "";
    private int localp = 0;
    private String remoteaddr = "";
    private int remotep = 0;

    public StartServerThread(String localaddress, int localport, String remoteaddress, int remoteport) {
      
        super();
        localaddr = localaddress;
        remoteaddr = remoteaddress;
        localp = localport;
        remotep = remoteport;
    }

    @Override
    public void run() {

        try {
            Socket socket = null;

            InetSocketAddress localAddress = new InetSocketAddress(localaddr, localp);

            // An explicit local address needs an unbound socket; otherwise listen on all interfaces
            if(localaddr.length()>0)
            {
                server = new ServerSocket();
                server.bind(localAddress);
            }
            else
            {
                server = new ServerSocket(localp);
            }

            while (this.isAlive()) {
                // Blocks until a client connects; each client gets its own ServerThread, so the
                // loop returns to accepting at once.
                socket = server.accept();

                st = new ServerThread(clients, socket, remoteaddr,remotep);

                st.AddClient(socket);
                st.start();

            }
        } catch (IOException E) {
            E.printStackTrace();
        }
    }
}
