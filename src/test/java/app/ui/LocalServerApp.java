package app.ui;

import android.app.Application;

import app.ui.testing.FreshProcess;

import server.ApiServer;
import server.EndpointSettings;

/**
 * The app as it starts on a device whose end-point setting names the replacement API server
 * (stubs/server) on this machine: the server is started and the setting written before the app's
 * own start reads it. Tests and the start example run on it with @Config(application = ...); a
 * test's subclass writes in beforeStart what the device kept from an earlier run.
 */
public class LocalServerApp extends MainApplication {
    static ApiServer server;

    @Override
    public void onCreate() {
        startServer(this);
        beforeStart();
        super.onCreate();
    }

    /** Writes what an earlier run of the app left on the device (its preferences). */
    protected void beforeStart() {
    }

    /** A new process (FreshProcess) whose end-point setting names a new local API server. */
    public static void startServer(Application app) {
        FreshProcess.reset();
        try {
            if (server != null) server.stop();
            server = ApiServer.start(0);
            server.trustCertificate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        EndpointSettings.pointAt(app, server.getBaseUrl());
    }
}
