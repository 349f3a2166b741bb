/*
 * Builds the "vpn_connect" event through chainable setters.
 */
package me.zallefen.go.event;

public class VpnConnectEvent extends BaseEvent {
    public VpnConnectEvent() {
        this.init("vpn_connect");
    }

    public VpnConnectEvent withAction() {
        this.put("action", 1);
        return this;
    }

    public VpnConnectEvent withAdProxyOff() {
        this.put("ad_proxy", 0);
        return this;
    }

    public VpnConnectEvent withAdProxy(boolean adpx) {
        // ad_proxy is 0 from withAdProxyOff, 1 for false and 2 for true, and whichever setter runs
        // last wins.
        this.put("ad_proxy", adpx ? 2 : 1);
        return this;
    }
}
