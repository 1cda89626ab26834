package com.zalvator.harness;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import stubs.services.GameServices;

/**
 * Starts the game-services stand-in (stubs/server) on 127.0.0.1:443 (or the address -Dstubs.services.address names) with its data in the dir the
 * JVM flags name (-Dstubs.services.data, set by pom.xml), unless one already listens there (run.sh
 * starts it beside the app). Call before the app's first network use.
 */
public final class Services {
    private static GameServices running;

    private Services() {}

    public static synchronized void up() throws Exception {
        if (running != null || busy()) return;
        running = GameServices.start(new File(System.getProperty("stubs.services.data", "target/services")), 443);
    }

    private static boolean busy() {
        try (ServerSocket probe = new ServerSocket()) {
            probe.bind(new InetSocketAddress(InetAddress.getByName(GameServices.ADDRESS), 443));
            return false;
        } catch (Exception inUse) {
            return true;
        }
    }
}
