package com.priralor.android.essentialpim.sync;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Where the Google API clients connect. The system property "google.server" (unset by default),
 * an address such as "http://127.0.0.1:8080", sends the Calendar, Tasks and Drive clients and the
 * reachability probe to that machine instead of www.googleapis.com.
 */
public class GoogleApiHost {

    public static String rootUrl(String defaultRootUrl) {
        String server = System.getProperty("google.server");
        return server != null ? server + "/" : defaultRootUrl;
    }

    public static InetSocketAddress probeAddress() {
        String server = System.getProperty("google.server");
        if (server == null) {
            return new InetSocketAddress("www.googleapis.com", 80);
        }
        URI uri = URI.create(server);
        return new InetSocketAddress(uri.getHost(), uri.getPort());
    }
}
