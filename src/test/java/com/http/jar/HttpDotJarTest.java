/*
 * Tests drive HttpDotJar.main through its command line in two ways: runMain swaps System.out and
 * System.err for buffers to check help and parsing errors, while startInBackground runs a server
 * on a daemon thread that get then queries over HTTP. Servers started this way keep running on
 * their threads until the JVM exits.
 */
package com.http.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpDotJarTest {
    /**
     * Each test gets fresh folders that are deleted after it finishes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Returns what main printed: { stdout, stderr }. */
    private static String[] runMain(final String... args) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // The original streams are kept so the finally block restores them even when main throws;
        // otherwise later output would still go into these buffers.
        final PrintStream originalOut = System.out, originalErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            HttpDotJar.main(args);
        } finally {
            System.setOut(originalOut);
            System.setErr(originalErr);
        }
        return new String[] { out.toString(), err.toString() };
    }

    private static void startInBackground(final String... args) {
        // With -start, main keeps serving instead of returning, so it runs here; the daemon flag
        // lets the JVM exit with the server still running, and a wrapped exception only ends this
        // thread.
        final Thread thread = new Thread(() -> {
            try {
                HttpDotJar.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Returns "status body", retrying while the server is still starting. */
    private static String get(final int port, final String path) throws Exception {
        // A refused connection means the server is not listening yet: attempts 0 to 99 each sleep
        // 100 ms, so the wait is about 10 seconds before attempt 100 rethrows.
        for (int attempt = 0; ; attempt++) {
            final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            try {
                final int status = connection.getResponseCode();
                // HttpURLConnection throws from getInputStream on statuses of 400 or more, so
                // those bodies come from the error stream, giving for example "404 " plus the
                // error page.
                try (InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    return status + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (java.net.ConnectException e) {
                if (attempt == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * The timeout fails the test if main blocks instead of returning.
     */
    @Test(timeout = 10000)
    public void helpIsPrintedWithoutStartAndWinsOverStart() throws Exception {
        final String usage = runMain()[0];
        assertTrue(usage, usage.startsWith("usage: http.jar"));
        for (String option : new String[] { "-help", "-start", "--port <PORT>", "--files.base", "--welcome.file <FILE>" }) {
            assertTrue(option, usage.contains(option));
        }
        // main returns instead of blocking in server.join().
        assertEquals(usage, runMain("-start", "-help")[0]);
    }

    @Test
    public void badCommandLineReportsParsingFailure() throws Exception {
        assertTrue(runMain("-bogus")[1].startsWith("Parsing failed.  Reason: Unrecognized option: -bogus"));
        assertTrue(runMain("-start", "--welcome.file")[1].startsWith("Parsing failed.  Reason: Missing argument"));
    }

    @Test
    public void servesFoldersMergedWithWelcomeFileListingAnd404() throws Exception {
        final File a = tmp.newFolder("A"), b = tmp.newFolder("B");
        Files.writeString(new File(a, "home.html").toPath(), "welcome");
        Files.writeString(new File(a, "a.txt").toPath(), "from A");
        Files.writeString(new File(b, "b.txt").toPath(), "from B");
        new File(b, "sub").mkdir();
        Files.writeString(new File(b, "sub/inner.txt").toPath(), "inner");
        final int port;
        // Port 0 lets the OS pick a free port, and the socket is closed so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The folders are given as one comma-separated value; the checks below expect files from
        // both A and B at the root.
        startInBackground("-start", "--port", String.valueOf(port),
                "--files.base", a.getPath() + "," + b.getPath(), "--welcome.file", "home.html");

        assertEquals("200 from A", get(port, "/a.txt"));
        assertEquals("200 from B", get(port, "/b.txt"));
        // The root path answers with the welcome file's content rather than a listing.
        assertEquals("200 welcome", get(port, "/"));
        final String listing = get(port, "/sub/");
        // sub exists only in B and has no home.html, so a listing naming its file is expected.
        assertTrue(listing, listing.startsWith("200 ") && listing.contains("inner.txt"));
        assertTrue(get(port, "/missing.txt").startsWith("404 "));
    }

    @Test
    public void startWithoutOptionsServesTheCurrentFolderOnPort8082() throws Exception {
        startInBackground("-start");
        // This relies on the working directory holding a pom.xml, as when tests run from the
        // project root.
        assertTrue(get(8082, "/pom.xml").startsWith("200 <?xml"));
    }
}
