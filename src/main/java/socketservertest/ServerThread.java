/*
 * Serves one accepted client. run starts a ClientThread that opens the forward connection, then
 * reads the client line by line and hands each line to that ClientThread's SendText. The client
 * list is the Vector shared by every ServerThread of the listener. On end of stream or a read
 * error, the client is removed from that list and both sockets are closed.
 */
package socketservertest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Vector;

public class ServerThread extends Thread {

    public Socket socket = null;
    /**
     * Replaced in the constructor by the listener's Vector, which all ServerThreads share;
     * Vector's methods are synchronized.
     */
    private Vector clients = new Vector();
    private ClientThread ct;
    private String remoteaddr = "";
    private int remotep = 0;

    public ServerThread(Vector clients, Socket aSocket, String remoteaddr, int remotep) {
        super();
        socket = aSocket;
        this.clients = clients;
        this.remoteaddr = remoteaddr;
        this.remotep = remotep;

    }

    public void AddClient(Socket sAdd) {
        System.out.println("Client from " + GetAddress(sAdd) + " connected.");
        clients.addElement(sAdd);
    }

    public String GetAddress(Socket soc) {
        return soc.getInetAddress().getHostName();
    }

    private void RemoveClient(Socket sRemove, boolean Kicked) {
        try {
            if (sRemove == null) {
                return;
            }
            clients.removeElement(sRemove);
            sRemove.close();
            System.out.println("Forwarding socket disconnected...");
            // Closing the forward socket makes the ClientThread's pending readLine throw, which
            // ends that thread.
            ct.client.close();
            System.out.println("Client from " + GetAddress(sRemove) + " disconnected.");
        } catch (Exception ex) {
        }
    }

    @Override
    public void run() {

        try {
            if (socket == null) {
                return;
            }

            // The ClientThread is built and started in this thread, not the accepting one, before
            // the client is read, so the forward connection is attempted first.
            ct = new ClientThread(socket, socket, remoteaddr, remotep);
            ct.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String data;

            while (this.isAlive()) {
                if (socket == null) {
                    return;
                }
                // Blocks until a full line arrives; null means the client closed its end.
                data = reader.readLine();
                if (data == null) {
                    System.out.println("Client disconnected...");
                    RemoveClient(socket, false);
                    return;
                }
                if (data != null) {
                    ct.SendText(data);

                }
            }
        } catch (IOException ex) {
            RemoveClient(socket, false);
        }
    }
}
