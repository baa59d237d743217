package com.meldevik;

import java.nio.file.Paths;

import standin.StandInServer;

/**
 * Starts the stand-in server (stubs/) once for the whole test run, on free local ports, and
 * points the component's server settings at it. Call before anything touches Environment.
 */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized StandInServer start() throws Exception {
        if (null == server) {
            server = StandInServer.start(0, 0, Paths.get("stubs", "data"));
            System.setProperty("meldevik.server.host", "localhost");
            System.setProperty("meldevik.server.port", Integer.toString(server.getTcpPort()));
            System.setProperty("meldevik.server.url",
                "http://localhost:" + server.getHttpPort() + "/tunnel");
        }
        return server;
    }
}
