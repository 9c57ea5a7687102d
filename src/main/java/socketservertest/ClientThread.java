/*
 * Carries the remote-to-client half of one forwarded connection. The constructor connects a fresh
 * socket to the remote host, and run copies each line read from that socket onto the accepted
 * client socket held in pSocket. The owning ServerThread calls SendText to push client lines the
 * other way. Failures close the client socket, which ends that ServerThread's read loop as well.
 */
package socketservertest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientThread extends Thread {
    public Socket client = null;
    public Socket pSocket = null;

    public ClientThread(Socket aSocket, Socket apSocket, String remoteaddr, int remotep) {
        try {
            pSocket = apSocket;
            System.out.println("Connecting forward socket to " + remoteaddr + "...");
            InetSocketAddress socketAddress = new InetSocketAddress(remoteaddr, remotep);
            client = new Socket();
            client.connect(socketAddress);
            System.out.println("Forward socket connected...");
        } catch (IOException ex) {
            System.out.println("Forward socket failed to connect!");
            // If the connect fails, the accepted client socket is closed so its ServerThread stops
            // reading instead of waiting on a client whose data has nowhere to go.
            CloseSocket();
        }
    }

    public void CloseSocket() {
        try {
            if (pSocket != null) {
                pSocket.close();
            }
        } catch (IOException ex) {
        }
    }

    public void SendServerText(String sText) {
        try {
            if (pSocket == null) {
                return;
            }
            System.out.println("IN: " + sText);
            // A new auto-flushing writer is made on each call, so println flushes at once;
            // readLine stripped the original terminator, so each line goes out ending in the
            // platform line separator.
            PrintWriter out = new PrintWriter(pSocket.getOutputStream(), true);
            out.println(sText);
        } catch (Exception ex) {
        }
    }

    public void SendText(String sText) {
        try {
            System.out.println("OUT: " + sText);
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            out.println(sText);
            // PrintWriter does not throw on write failure, so checkError is what detects a broken
            // forward socket.
            if (out.checkError()) {
                CloseSocket();
            }
        } catch (Exception ex) {
            CloseSocket();
        }
    }

    @Override
    public void run() {
        try {
            if (client == null) {
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));

            String data;

            // isAlive is true while run executes, so the loop only ends on end of stream or an
            // exception.
            while (this.isAlive()) {
                if (client == null) {
                    return;
                }
                data = reader.readLine();
                if (data == null) {
                    client.close();
                    pSocket.close();
                    break;
                }
                if (data != null) {
                    this.SendServerText(data);
                }

            }
        } catch (Exception ex) {
            CloseSocket();
        }

    }
}
