/*
 * Entry point: main parses the local and remote [host]:port arguments, then starts the listener
 * thread. A missing remote host or a non-positive port prints usage and exits instead. The JVM
 * keeps running after main returns because the listener is a non-daemon thread.
 */
package socketservertest;

public class ssapp {
   
    StartServerThread sst = null;

    public ssapp(String localaddress, int localport, String remoteaddress, int remoteport) {

        try {
            sst = new StartServerThread(localaddress, localport, remoteaddress, remoteport);
            sst.start();
            System.out.println("NetBug++ running...");
            wait();
        } catch (Exception ex) {
        }

    }


    private static String GetAddress(String sData) {
        int iPos = sData.indexOf(":");
        if (iPos < 0) {
            return "";
        }
        return sData.substring(0, iPos);
    }

    private static int GetPort(String sData) {
        int iPos = sData.indexOf(":");
        if (iPos < 0) {
            // With no colon the whole argument is the port, so "8080" yields 8080; a non-numeric
            // port throws NumberFormatException, which main turns into the usage text.
            return Integer.parseInt(sData);
        }
        return Integer.parseInt(sData.substring(iPos + 1));
    }

    private static void ShowHelp() {
        System.out.println("Usage:");
        System.out.println("netbug [local_address]:port remote_address:port");
        System.out.println("");
        System.exit(0);
    }

    public static void main(String[] args) {
        try {

            String remoteaddress = "";
            int remoteport = 0;

            String localaddress = "";
            int localport = 0;

            localaddress = GetAddress(args[0]);
            localport = GetPort(args[0]);

            remoteaddress = GetAddress(args[1]);
            remoteport = GetPort(args[1]);

            if (remoteaddress.length() <= 0) {
                ShowHelp();
                return;
            }

            if (remoteport <= 0) {
                ShowHelp();
                return;
            }

            if (localport <= 0) {
                ShowHelp();
                return;
            }

            System.out.println("Listening at " + args[0] + ", forwarding to " + args[1] + "...");
            new ssapp(localaddress, localport, remoteaddress, remoteport);
        } catch (Exception ex) {
            // Also reached when fewer than two arguments are given, since reading args[1] then
            // throws.
            ShowHelp();
        }
    }
}
