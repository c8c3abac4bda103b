package io.github.zaltavel.mareshine;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.StandInServer;

/** The stand-in server, running for each test of a class that takes it as a rule. */
final class Serving extends ExternalResource {
    StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "server"));
    }

    @Override
    protected void after() {
        server.stop();
    }
}
