package app.ui;

import server.ApiServer;
import server.EndpointSettings;

/**
 * The app as it starts on a device whose end-point setting names the replacement API server
 * (stubs/server) on this machine: the server is started and the setting written before the app's
 * own start reads it. Tests and the start example run on it with @Config(application = ...).
 */
public class LocalServerApp extends MainApplication {
    static ApiServer server;

    @Override
    public void onCreate() {
        // Each test's start is a new process: none of an earlier test's in-memory state.
        app.ui.testing.FreshProcess.reset();
        try {
            if (server != null) server.stop();
            server = ApiServer.start(0);
            server.trustCertificate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        EndpointSettings.pointAt(this, server.getBaseUrl());
        super.onCreate();
    }
}
