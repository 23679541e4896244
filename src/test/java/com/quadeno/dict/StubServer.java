package com.quadeno.dict;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Test helper: starts the stand-in server (stubs/server.py) on a free port, points the app at it
 * through the dict.server system property, and stops it afterwards. Use it as a {@code @ClassRule}.
 * The first start builds the sample databases and zips into target/stub-server (some seconds).
 */
public class StubServer extends ExternalResource {
    private static final File WORK = new File("target/stub-server");

    private Process process;
    private String url;

    /** The server's address, e.g. http://127.0.0.1:40123. */
    public String url() {
        return url;
    }

    @Override
    protected void before() throws IOException {
        WORK.mkdirs();
        File log = new File(WORK, "server.log");
        process = new ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--work", WORK.getPath())
                .redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
        url = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (url == null || !url.startsWith("http://")) {
            process.destroy();
            throw new IOException("the stand-in server did not start; see " + log);
        }
        System.setProperty("dict.server", url);
    }

    @Override
    protected void after() {
        System.clearProperty("dict.server");
        process.destroy();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
