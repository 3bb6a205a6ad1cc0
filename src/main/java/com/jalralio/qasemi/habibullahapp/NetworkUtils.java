/*
 * Tells whether any network interface other than loopback is up, using only java.net rather than
 * Android's connectivity service.
 */
package com.jalralio.qasemi.habibullahapp;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when a network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        // Reached when every interface is down or loopback, or when listing them threw.
        return false;
    }
}
