/*
 * Accepts a TLS host name only when it equals the single host taken from a configured address.
 * Only then does it let the platform's default HostnameVerifier check the session's certificate,
 * so both checks must pass.
 */
package com.sylatix.hyakume20;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HostMatchVerifier implements HostnameVerifier {
    private final String host;

    HostMatchVerifier(String host) {

        this.host = extractHost(host);

    }

    @Override
    public boolean verify(String hostname, SSLSession session) {

        // Accepted when the host name equals the host of the configured address and the
        // session's certificate is issued for it
        if (hostname == null) {
            return false;
        }
        String name = hostname;
        // Bracketed IPv6 literals such as "[::1]" are compared without brackets, the same form
        // extractHost stores.
        if (name.startsWith("[") && name.endsWith("]")) {
            name = name.substring(1, name.length() - 1);
        }
        // An address that yields an empty host accepts no connection.
        return !host.isEmpty() && host.equalsIgnoreCase(name)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    private static String extractHost(String address) {
        String s = address.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        int end = s.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        s = s.substring(0, end);
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            s = s.substring(at + 1);
        }
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            return close > 0 ? s.substring(1, close) : s;
        }
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(0, colon) : s;
    }
}
