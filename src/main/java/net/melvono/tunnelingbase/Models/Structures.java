/*
 * Holds shared constants: a static string, plus enums naming proxy types, tunnel services and the
 * two OpenVPN transport protocols.
 */
package net.melvono.tunnelingbase.Models;

public class Structures {
    static public String RandomString = "5C6HVFseudqnAY0Q";
    public enum ProxyTypes{
        SOCKS5,
        HTTPS
    }
    public enum Services{
        StunnelForTelegram,
        STUNNEL,
        OPENVPN,
        CISCO,
        SSR,
        SSRForTelegram,
        IKEv2,
        None
    }
    public enum OpenVPNTypes {
        TCP,
        UDP,
    }
}
