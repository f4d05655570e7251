/*
 * Serves the description, launcher and JRE archive from an in-process HttpServer on a free port,
 * runs Bootloader's main in a child JVM with user.home pointed at a temp directory, and checks the
 * files under keldaria/ and the paths requested. The fake bin/java in the archive records its
 * arguments instead of running a JVM, so a launch is seen by reading jre/launched.txt. Each test
 * stores the description through startBootloader before the child fetches it, and stop kills any
 * bootloader still running, such as one blocked on its error dialog.
 */
package fr.dormevio.keldaria.launcher.bootloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/*
 * Starts the bootloader in a new JVM, as a user does, against a local server holding its description, a launcher
 * and a jre.zip whose bin/java writes the arguments it is started with to jre/launched.txt.
 */
class BootloaderTest
{

    /**
     * Not a real jar: only these bytes and their MD5 matter, because the fake java never opens it.
     */
    private static final byte[] LAUNCHER = "launcher.jar".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path home;

    private HttpServer server;
    /**
     * Concurrent collections, because the server handles requests on its own threads while the
     * test thread reads them.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private Process process;

    @BeforeEach
    void serve() throws IOException
    {
        this.files.put("/launcher.jar", LAUNCHER);
        this.files.put("/jre.zip", jreZip());
        // Port 0 lets the system pick a free port, read back in startBootloader.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange ->
        {
            this.requested.add(exchange.getRequestURI().getPath());
            byte[] body = this.files.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, meaning no body; known paths get exactly the
            // stored bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
            {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        this.server.start();
    }

    @AfterEach
    void stop()
    {
        if (this.process != null)
        {
            // Kills a bootloader still waiting on a crash dialog so it does not outlive the test.
            this.process.destroyForcibly();
        }
        this.server.stop(0);
    }

    @Test
    void firstStartDownloadsExtractsAndLaunches() throws Exception
    {
        startBootloader(DigestUtils.md5Hex(LAUNCHER));

        assertExitsAndLaunches();
        assertArrayEquals(LAUNCHER, Files.readAllBytes(keldaria().resolve("launcher.jar")));
        assertTrue(Files.isRegularFile(keldaria().resolve("jre/bin/java")));
    }

    @Test
    void upToDateFilesAreKept() throws Exception
    {
        Files.createDirectories(keldaria().resolve("jre"));
        Files.write(keldaria().resolve("launcher.jar"), LAUNCHER);
        Files.write(keldaria().resolve("jre/jre.zip"), this.files.get("/jre.zip"));
        startBootloader(DigestUtils.md5Hex(LAUNCHER));

        assertExitsAndLaunches();
        // Only the description is fetched: both local files matched their sums, so neither
        // download ran.
        assertEquals(List.of("/bootloader.json"), this.requested);
    }

    @ParameterizedTest
    @ValueSource(strings = {"launcher.jar", "jre/jre.zip"})
    void downloadedFileWithWrongMd5IsDeletedAndNotLaunched(String wrong) throws Exception
    {
        Path file = keldaria().resolve(wrong);
        Files.createDirectories(file.getParent());
        // A delete event in the file's directory shows the bootloader downloaded the file,
        // rejected its sum and deleted it; the test cannot wait for the process, which does not
        // exit while its dialog is open.
        try (WatchService watcher = keldaria().getFileSystem().newWatchService())
        {
            file.getParent().register(watcher, StandardWatchEventKinds.ENTRY_DELETE);
            boolean wrongJre = wrong.endsWith("jre.zip");
            String another = DigestUtils.md5Hex("another");
            // Exactly one sum is wrong: for "launcher.jar" the launcher sum is the MD5 of
            // "another" while the JRE sum is correct, and for "jre/jre.zip" it is the reverse.
            startBootloader(wrongJre ? DigestUtils.md5Hex(LAUNCHER) : another,
                    wrongJre ? another : DigestUtils.md5Hex(this.files.get("/jre.zip")));
            assertNotNull(watcher.poll(60, TimeUnit.SECONDS), wrong + " was not deleted");
        }

        assertFalse(Files.exists(file));
        // The last request is the rejected file itself, so nothing was fetched after the
        // rejection.
        assertEquals("/" + file.getFileName(), this.requested.get(this.requested.size() - 1));
        assertFalse(Files.exists(keldaria().resolve("jre/launched.txt")));
        // crash waits on a modal dialog before exiting, so a live process shows the failure path
        // was taken rather than launch.
        assertTrue(this.process.isAlive(), "the bootloader should wait on its error dialog");
    }

    private void startBootloader(String md5) throws IOException
    {
        startBootloader(md5, DigestUtils.md5Hex(this.files.get("/jre.zip")));
    }

    private void startBootloader(String md5, String jreMd5) throws IOException
    {
        String url = "http://127.0.0.1:" + this.server.getAddress().getPort();
        String description = "{\"downloadLink\": \"" + url + "/launcher.jar\", \"md5\": \"" + md5 + "\", \"jreLink\": \""
                + url + "/jre.zip\", \"jreMd5\": \"" + jreMd5 + "\"}";
        this.files.put("/bootloader.json", description.getBytes(StandardCharsets.UTF_8));
        // Uses the same java binary and classpath as the test run; stdout and stderr together go
        // to bootloader.log in the temp home.
        this.process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + this.home, "-Dkeldaria.bootloader.url=" + url + "/bootloader.json",
                "-cp", System.getProperty("java.class.path"), Bootloader.class.getName())
                .redirectErrorStream(true)
                .redirectOutput(this.home.resolve("bootloader.log").toFile())
                .start();
    }

    private void assertExitsAndLaunches() throws Exception
    {
        // Exit status 0 within 60 s is what launch does after starting the child.
        assertTrue(this.process.waitFor(60, TimeUnit.SECONDS), "the bootloader did not exit");
        assertEquals(0, this.process.exitValue());
        Path launched = keldaria().resolve("jre/launched.txt");
        // The fake java runs as a separate process that may finish after the bootloader exits, so
        // the file is polled for up to 100 x 100 ms = 10 s.
        for (int i = 0; i < 100 && !Files.exists(launched); i++)
        {
            Thread.sleep(100);
        }
        // The expected lines are the command ExternalLauncher builds without the java path: -cp,
        // the launcher.jar path, the main class, and the jre directory as the only argument.
        assertEquals(List.of("-cp", keldaria().resolve("launcher.jar").toString(),
                "fr.dormevio.keldaria.launcher.KeldariaLauncher", keldaria().resolve("jre").toString()),
                Files.readAllLines(launched));
    }

    private Path keldaria()
    {
        // Matches the directory Bootloader picks when the OS name contains neither "win" nor
        // "mac", since the child gets user.home set to the temp directory.
        return this.home.resolve("keldaria");
    }

    private static byte[] jreZip() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            zip.putNextEntry(new ZipEntry("bin/java"));
            // The script writes its arguments one per line to launched.tmp and then renames it to
            // launched.txt, so the test never reads a half-written file; it runs only because
            // ExternalLauncher marks bin/java executable, as this zip stores no Unix permissions.
            zip.write(("#!/bin/sh\nd=\"$(dirname \"$0\")/..\"\n"
                    + "printf '%s\\n' \"$@\" > \"$d/launched.tmp\" && mv \"$d/launched.tmp\" \"$d/launched.txt\"\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

}
