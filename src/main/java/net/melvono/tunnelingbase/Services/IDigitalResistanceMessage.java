/*
 * Callback receiving a service event and its payload, such as a port.
 */
package net.melvono.tunnelingbase.Services;

public interface IDigitalResistanceMessage {
    public void onResistanceServiceMessage(String localPort,String event);
}
