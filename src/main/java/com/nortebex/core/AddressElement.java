package com.nortebex.core;

import java.net.InetAddress;

/**
 * One server address of an AddressList: the host as given, its resolved address (null until
 * looked up) and the port.
 */
public class AddressElement {
    private final String m_ipAddrStr;
    private InetAddress m_inetAddr;
    private final int m_port;
    private boolean m_dnsFail;

    /**
     * inetAddr may be null until the host is looked up; the host string and the port never change.
     */
    public AddressElement(String host, InetAddress inetAddr, int port) {
        m_ipAddrStr = host;
        m_inetAddr = inetAddr;
        m_port = port;
    }

    /** The host string as given. */
    public String getIPAddrStr() {
        return m_ipAddrStr;
    }

    public InetAddress getInetAddr() {
        return m_inetAddr;
    }

    public void setInetAddr(InetAddress inetAddr) {
        m_inetAddr = inetAddr;
    }

    public int getPort() {
        return m_port;
    }

    public boolean getDNSFail() {
        return m_dnsFail;
    }

    /**
     * One-way: nothing here clears the flag once it is set.
     */
    public void setDNSFail() {
        m_dnsFail = true;
    }
}
