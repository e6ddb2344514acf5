/*
 * Callback taking a message paired with an event name.
 */
package net.melvono.tunnelingbase.Services;

public interface IProxyVPNMessage {
    public void onProxyVPNServiceMessage(String message, String event);
}
