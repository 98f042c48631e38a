/*
 * Stand-in for the OpenVPN service (de.blinkt.openvpn.core): a VPN tunnel needs a device that no
 * machine here has, so no tunnel is ever up and connectionDetails names no server, unless a test
 * sets one.
 */
package de.blinkt.openvpn.core;

public class OpenVPNService {
    public static final ConnectionDetails connectionDetails = new ConnectionDetails();

    public static class ConnectionDetails {
        private String server;

        /** The server the tunnel is connected to, or null. */
        public String getServer() {
            return server;
        }

        public void setServer(String server) {
            this.server = server;
        }
    }
}
