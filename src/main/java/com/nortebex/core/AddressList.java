package com.nortebex.core;

import com.nortebex.support.LogUtilities;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

/**
 * AddressList takes a list of IP addresses in the form of Strings, and will
 * generate a stack of IP addresses as they are needed by the connection
 * factories when opening the network stream. If an address fails, it isn't
 * added back into the stack. When this stack is exhausted, getNext will return
 * null, and isLastAddress will return true. DNS entries are shuffled
 * every time they're looked up and placed into the stack.
 */
public class AddressList {
    /**
     * Elements still to try; the target is pushed last so it is popped first, and the bottom
     * element is only peeked, never popped.
     */
    private Stack<AddressElement> m_addressStack;
    /**
     * Set once the stack is down to one element and never cleared, so isLastAddress stays true
     * from then on.
     */
    private boolean m_peekedLast;
    private VConnection m_conn;
    private VConnectionPropertyValue.AddressFamilyPreference m_afp;
    private ArrayList<FailedSocketEntry> m_failedSocketList;
    private AddressElement m_connected;

    // Constructor taking the target host and port, the backup node address
    // strings and the address family preference.
    public AddressList(String host, int port, String[] backupNodeAddrStrList,
            VConnectionPropertyValue.AddressFamilyPreference afp, VConnection conn) {
        // Room for every backup plus the target itself.
        List<String> urls = new ArrayList<>(1 + backupNodeAddrStrList.length);

        m_addressStack = new Stack<>();
        m_failedSocketList = new ArrayList<>();
        m_conn = conn;
        m_afp = afp;
        m_peekedLast = false;

        // Add backups in reverse order, they shouldn't be shuffled!
        for (int i = backupNodeAddrStrList.length - 1; i >= 0; i--){
            urls.add(backupNodeAddrStrList[i]);
        }

        // Add target node last with port, to be part of randomization
        try {
            // Builds host and port into one "host:port" string, so the target is parsed in the
            // loop below the same way as the backup entries.
            URL tmpUrl = new URL("http", host, port, "");
            urls.add(tmpUrl.getHost() + ":" + port);
        } catch (MalformedURLException ex) {
            LogUtilities.logWarning("Error creating URL for " + host + ":" + port +
                    " : " + ex.getLocalizedMessage(), m_conn.getConnectionLog());
        }

        for (String url : urls) {
            try {
                // URL:Port will be checked here all together, does not parse
                // out the issue, so in order to at least get the port we create
                // a separate URL object.  Pass in port value as default to URL
                // object for when no port is specified from the connection
                // string.
                URL tmpUrl = new URL("http://" + url);
                // getPort gives -1 when the entry has no port, and then the target's port applies.
                // For example, "node2" gets port while "node2:5434" keeps 5434.
                int addrPort = tmpUrl.getPort();
                if (addrPort == -1) {
                    addrPort = port;
                }
                // A null address defers the DNS lookup to getNext.
                this.add(tmpUrl.getHost(), null, addrPort);
            } catch (MalformedURLException ex) {
                LogUtilities.logWarning("Error creating URL for " + url + ":" + port +
                        " : " + ex.getLocalizedMessage(), m_conn.getConnectionLog());
            }
        }
    }

    /** Add a new address, if InetAddress is null, it will be looked up when the
     *  address is processed in the getNext method.  If a FQDN is given, it
     *  will be looked up via a DNS query, and the results shuffled into the
     *  stack.
     */
    public void add(String host, InetAddress inetAddr, int port) {
        AddressElement addrElem = new AddressElement(host, inetAddr, port);
        m_addressStack.push(addrElem);
    }

    /**
     * Returns the next address not on the failed list, resolving names on demand, or null once
     * nothing usable is left. The bottom element is peeked rather than popped, so later calls come
     * back to it and the loop stops on it.
     */
    public AddressElement getNext() {
        AddressElement nextAddr = null;
        boolean setNew = false;
        while (!setNew) {
          try{
            if (m_addressStack.size() > 1) {
                nextAddr = m_addressStack.pop();
            } else {
                m_peekedLast = true;
                nextAddr = m_addressStack.peek();
                // A bottom element whose lookup already failed can't yield anything, so this ends
                // the loop instead of repeating the lookup.
                if (nextAddr.getDNSFail() == true) {
                    return null;
                }
            }
          }catch(EmptyStackException ex){
            // Reached when no entry was ever added.
            return null;
          }
            if (nextAddr.getInetAddr() != null) {
                if (goodAddrAndPort(
                        nextAddr.getInetAddr(),
                        nextAddr.getPort())) {
                    // if no previous Address for this nextAddr has failed, then
                    // returned this one.
                    return nextAddr;
                } else {
                    // If we're down to the last address, and this address had a
                    // failure, return null immediately, there isn't anything
                    // more to do.
                    if (m_peekedLast) {
                        // A failed entry that isn't the last one was already popped, so the loop
                        // moves on.
                        return null;
                    }
                }
            } else {
                // Do DNS lookup while checking the address family
                // preference. If it matches, shuffle DNS entries into stack.
                try {
                    InetAddress inetAddrTmp[] =
                            InetAddress.getAllByName(nextAddr.getIPAddrStr());
                    // Shuffled so that repeated connections spread over all the records of a name.
                    shuffleDNSEntries(inetAddrTmp);
                    // Each record that matches the family and hasn't failed becomes its own
                    // element. One of them is returned now, and the rest stay on top for later
                    // calls.
                    if (inetAddrTmp.length > 1) {
                        int addrTmpPort = nextAddr.getPort();
                        String ipAddrStrTmp = nextAddr.getIPAddrStr();
                        for (InetAddress item : inetAddrTmp) {
                            // An IPv6 preference skips IPv4 records and an IPv4 preference skips
                            // IPv6 ones. Any other preference keeps both.
                            if ((m_afp ==
                                    VConnectionPropertyValue.AddressFamilyPreference.IPv6 &&
                                    item instanceof Inet4Address) ||
                                (m_afp ==
                                    VConnectionPropertyValue.AddressFamilyPreference.IPv4 &&
                                    item instanceof Inet6Address)) {
                                continue;
                            } else {
                                if (goodAddrAndPort(item, addrTmpPort)) {
                                    AddressElement addrElemTmp =
                                            new AddressElement(
                                                ipAddrStrTmp,
                                                item,
                                                addrTmpPort);
                                    m_addressStack.push(addrElemTmp);
                                    setNew = true;
                                }
                            }
                        }
                        // If no record qualified and this was the bottom element, there is nothing
                        // left. Otherwise the loop goes on to the next entry.
                        if (setNew) {
                            nextAddr = m_addressStack.pop();
                        } else if (m_peekedLast) {
                            return null;
                        }
                    } else {
                        // A single record fills in the existing element instead of being pushed. A
                        // popped element is returned off the stack, while the bottom one stays on
                        // it.
                        if ((m_afp ==
                                VConnectionPropertyValue.AddressFamilyPreference.IPv6 &&
                                inetAddrTmp[0] instanceof Inet4Address) ||
                            (m_afp ==
                                    VConnectionPropertyValue.AddressFamilyPreference.IPv4 &&
                                    inetAddrTmp[0] instanceof Inet6Address)) {
                            if (m_peekedLast) {
                                return null;
                            }
                        } else {
                            if (goodAddrAndPort(
                                    inetAddrTmp[0],
                                    nextAddr.getPort())) {
                                nextAddr.setInetAddr(inetAddrTmp[0]);
                                setNew = true;
                            } else if (m_peekedLast) {
                                return null;
                            }
                        }
                    }
                } catch (UnknownHostException ex) {
                    // A popped entry is dropped here. The bottom entry makes the next pass return
                    // null.
                    nextAddr.setDNSFail();
                }
            }
        }
        // The loop only exits with setNew true, so the address is always returned here.
        if (setNew) {
            // return whatever address was generated
            return nextAddr;
        } else {
            return null;
        }
    }

    // Return stack size.
    public int size() {
        return m_addressStack.size();
    }

    // Is this the last address that will be processed
    // in the stack.
    public boolean isLastAddress() {
        return m_peekedLast;
    }


    /**
     * Fisher-Yates shuffle in place, with every ordering equally likely. Arrays of length 0 or 1
     * are left as they are.
     */
    private void shuffleDNSEntries(InetAddress inetAddr[]) {
        SecureRandom rnd = new SecureRandom();
        for (int i = inetAddr.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            InetAddress tmp = inetAddr[index];
            inetAddr[index] = inetAddr[i];
            inetAddr[i] = tmp;
        }
    }

    // The address a stream connected to.
    public void reportConnected(AddressElement elem) {
        m_connected = elem;
    }

    // Makes the last connected address the next one, so that a further stream of a connected
    // session (a cancel) reaches the session's node rather than the next backup.
    public void reuseConnected() {
        if (m_connected != null) {
            // Pushed on top, so the next getNext returns it before any backup.
            m_addressStack.push(m_connected);
        }
    }

    // Add InetAddress and port to failure list
    public void reportSocketFailure(AddressElement elem) {
        m_failedSocketList.add(new FailedSocketEntry(elem.getInetAddr(), elem.getPort()));
    }

    // Goes through the failed list to see if this address and port has failed
    // previously.
    private boolean goodAddrAndPort(InetAddress inetAddrParam, int portnum) {
        boolean foundFailedEntry = false;
        for (FailedSocketEntry entry : m_failedSocketList) {
            if (entry.getInetAddress().equals(inetAddrParam) &&
                    entry.getPort() == portnum) {
                foundFailedEntry = true;
                break;
            }
        }
        return foundFailedEntry == false;
    }

    // Helper class to create failed entry list, for when connection fails
    // for an IP address with the associated port.
    private class FailedSocketEntry {
        InetAddress m_inetAddr;
        int m_port;
        protected FailedSocketEntry(InetAddress inetAddrParam, int p) {
            m_inetAddr = inetAddrParam;
            m_port = p;
        }
        public InetAddress getInetAddress(){
            return m_inetAddr;
        }
        public int getPort(){
            return m_port;
        }
   }
  }
