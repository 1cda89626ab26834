package com.zalvator.harness;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import stubs.services.GameServices;

/**
 * Starts the game-services stand-in (stubs/server) on 127.0.0.1:443 (or the address -Dstubs.services.address names) with its data in the dir the
 * JVM flags name (-Dstubs.services.data, set by pom.xml), from the shipped data, unless one already listens there (run.sh
 * starts it beside the app). Call before the app's first network use.
 */
public final class Services {
    private static GameServices running;

    private Services() {}

    public static synchronized void up() throws Exception {
        if (running != null || busy()) return;
        File data = new File(System.getProperty("stubs.services.data", "target/services"));
        // each test JVM starts from the shipped data (the certificate is kept), as run.sh does
        File[] stored = data.listFiles();
        if (stored != null) for (File f : stored) if (!f.getName().equals("tls")) delete(f);
        running = GameServices.start(data, 443);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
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
