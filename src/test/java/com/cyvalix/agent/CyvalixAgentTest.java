/*
 * Runs the agent as a separate JVM against a TLS broker started by a shell script on a free
 * loopback port. A loopback HTTP server records registration calls and serves file downloads, and
 * a persistent MQTT subscriber turns each output line into a JSON object on the shared MESSAGES
 * queue. Tests publish commands to TOPIC + "/msgs" and read replies with until, which drains
 * MESSAGES in arrival order, so anything a test leaves unread is seen by the next one. The tests
 * must run in @Order sequence because they share one agent process, its home directory and the
 * SQLite database it creates there.
 */
package com.cyvalix.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.cyvalix.agent.AgentHome.freePort;
import static com.cyvalix.agent.AgentHome.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent as a user runs it: its own process on a home made by stubs/local-home.sh, a mosquitto
 * broker with mutual TLS on loopback, commands sent and replies read with mosquitto_pub/_sub.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CyvalixAgentTest {

    /**
     * The watcher subscribes here, so replies and acks arrive on this topic. Commands go to the
     * /msgs subtopic.
     */
    private static final String TOPIC = "cyvalix/agent1";
    /**
     * Filled only by the watcher's reader thread and drained only by until (and the probe loop in
     * start), so each message is consumed exactly once, in the order the broker delivered it.
     */
    private static final BlockingQueue<JSONObject> MESSAGES = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write because the HTTP handlers add entries from the server's pool threads. Each
     * entry is the x-api-key header, one space, then the raw request body.
     */
    private static final List<String> REGISTRATIONS = new CopyOnWriteArrayList<>();
    /**
     * Keeps any download of a file ending in slow.txt blocked until the broker-restart test counts
     * it down. The count is 1, so that single countDown releases every waiting handler.
     */
    private static final CountDownLatch SLOW_DOWNLOAD = new CountDownLatch(1);
    /**
     * The JUnit temporary directory shared by the broker script, the agent process and every MQTT
     * client, which all read their certificates from it.
     */
    private static Path home;
    /**
     * Chosen once, so a broker restarted by startBroker listens where the agent and the clients
     * already expect it.
     */
    private static int port;
    /**
     * Reassigned by each startBroker call, so stop only destroys the broker started most recently.
     */
    private static Process broker;
    private static Process watcher;
    private static Process agent;
    private static HttpServer http;

    /**
     * The order of steps matters. startBroker runs the script that builds the home. The properties
     * are then appended to a file that must already exist, because APPEND is given without CREATE.
     * The watcher must be subscribed before the agent starts, so none of the agent's early
     * messages are missed.
     */
    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        home = dir;
        port = freePort();
        startBroker();
        // Port 0 lets the system pick a free port. The properties and updateFile read the chosen
        // port back through getAddress.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/iot/api/v3/agent/create", exchange -> {
            // The API key and body are recorded for test 1, which expects exactly one
            // registration. The handler always answers {"code":0}.
            REGISTRATIONS.add(exchange.getRequestHeaders().getFirst("x-api-key") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            respond(exchange, "{\"code\":0}");
        });
        http.createContext("/files/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("slow.txt")) {
                try {
                    // Blocks this handler's pool thread only. Other downloads and registrations
                    // still go to other threads of the cached pool.
                    SLOW_DOWNLOAD.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and falls through, so the exchange is still
                    // answered.
                    Thread.currentThread().interrupt();
                }
            }
            // "file body" is 9 bytes, matching the fileSize that updateFile sends.
            respond(exchange, "file body");
        });
        // Without an executor, HttpServer handles exchanges on its single dispatcher thread, so
        // the blocked slow.txt download would stall every other request.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        // The url points the agent's registration at this server. The other keys are what test 1
        // checks in the recorded request.
        Files.writeString(home.resolve("cyvalix.properties"), "allowAutoAddition=true\nurl=http://127.0.0.1:" + http.getAddress().getPort()
                + "\napiKey=key1\ndisplayName=Test agent\n", StandardOpenOption.APPEND);

        // a persistent session, so the broker keeps replies for the watcher across its own restart
        watcher = mosquitto("mosquitto_sub", "-c", "-i", "watcher", "-q", "1", "-t", TOPIC).start();
        // lines() blocks until the watcher's stdout closes. The daemon flag stops this thread from
        // keeping the test JVM alive.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(watcher.getInputStream(), StandardCharsets.UTF_8)).lines()
                .forEach(line -> MESSAGES.add((JSONObject) JSONValue.parse(line))));
        reader.setDaemon(true);
        reader.start();
        // Publishes a probe each time a one-second poll comes back empty. A probe returning proves
        // the subscription is live before the agent starts. A probe that arrives late may still be
        // queued afterwards. until just passes over it, since its predicates never match a probe.
        do {
            mosquitto("mosquitto_pub", "-t", TOPIC, "-m", "{\"probe\":1}").start().waitFor();
        } while (MESSAGES.poll(1, TimeUnit.SECONDS) == null);

        // Starts the agent with the running JVM's java binary and the same classpath, with
        // cyvalix.home set to the temporary home. Its combined output goes to agent.out.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        agent = new ProcessBuilder(java, "-Dcyvalix.home=" + home, "-cp", System.getProperty("java.class.path"), CyvalixAgent.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve("agent.out").toFile()).start();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // The null checks cover a start that failed partway. The agent is stopped first, before
        // the broker it is connected to. Each waitFor lets that process exit before the next one
        // is stopped.
        for (Process process : new Process[] {agent, watcher, broker}) {
            if (process != null) {
                process.destroy();
                process.waitFor();
            }
        }
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        http.stop(0);
    }

    @Test
    @Order(1)
    void startRegistersConnectsSubscribesAndCreatesTheDatabase() throws Exception {
        // Waits for the first message with status 1, then for one with status 2 after it,
        // discarding anything in between.
        until(message -> Long.valueOf(1).equals(message.get("status")));
        until(message -> Long.valueOf(2).equals(message.get("status")));
        assertEquals(1, REGISTRATIONS.size());
        assertTrue(REGISTRATIONS.get(0).startsWith("key1 ") && REGISTRATIONS.get(0).contains("\"displayName\":\"Test agent\""), REGISTRATIONS.get(0));
        // The agent created cyvalix.db in the home. Its Properties table already holds the
        // interval row with the value 15 before any property command is sent.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + home.resolve("cyvalix.db"));
                ResultSet result = connection.createStatement().executeQuery("select value from Properties where key = 'interval'")) {
            assertTrue(result.next());
            assertEquals("15", result.getString(1));
        }
    }

    @Test
    @Order(2)
    void pingIsAckedReceivedProcessingThenSuccessAroundItsReply() throws Exception {
        // Each message carrying msgid 1 is mapped to its status, or to its message field when it
        // has no status. This gives one entry per message, in arrival order.
        List<Object> statuses = command(1, "\"command\":110").stream()
                .map(message -> message.containsKey("status") ? message.get("status") : message.get("message")).collect(Collectors.toList());
        assertEquals(List.of(120L, 130L, 4L, 140L), statuses);
    }

    @Test
    @Order(3)
    void statsReportsMemoryAndProcessors() throws Exception {
        JSONObject stats = reply(command(2, "\"command\":119"));
        assertTrue(stats.containsKey("heapMemory") && stats.containsKey("nonHeapMemory") && stats.containsKey("cpu"), stats.toJSONString());
        // The test JVM and the agent run on the same machine, so both should see the same
        // processor count. The JSON number arrives as a Long, hence the cast.
        assertEquals((long) Runtime.getRuntime().availableProcessors(), stats.get("processors"));
    }

    @Test
    @Order(4)
    void threadDumpListsTheAgentsThreads() throws Exception {
        JSONArray threads = (JSONArray) reply(command(3, "\"command\":118")).get("data");
        // Passes if any entry of the data array has a key named after the agent's queue-processor
        // thread.
        assertTrue(threads.stream().anyMatch(thread -> ((JSONObject) thread).containsKey("cyvalix-queue-processor")), threads.toJSONString());
    }

    @Test
    @Order(5)
    void propertyIntervalIsStoredAndReschedulesTheTimeseries() throws Exception {
        // The interval goes in as the number 5 but comes back as the string "5".
        JSONObject reply = reply(command(4, "\"command\":116,\"property\":{\"interval\":5}"));
        assertEquals("5", ((JSONObject) ((JSONArray) reply.get("data")).get(0)).get("interval"));
        // The agent's log file must already contain the reschedule line when the reply has been
        // read.
        assertTrue(Files.readString(home.resolve("log/agentlog")).contains("Rescheduled the time series with new interval: 5"));
    }

    @Test
    @Order(6)
    void updateFileDownloadsTheFileIntoTheHome() throws Exception {
        List<JSONObject> messages = command(5, updateFile("notes.txt"));
        // Indexes count positions in the msgid's own message sequence: the third message carries
        // progress 100.0 and the fourth carries status true.
        assertEquals(100.0, messages.get(2).get("progress"));
        assertEquals(true, messages.get(3).get("status"));
        assertEquals("file body", Files.readString(home.resolve("notes.txt")));
        // Downloads the same file again under a new msgid, 11. Its fourth message must also report
        // success while notes.txt already exists.
        assertEquals(true, command(11, updateFile("notes.txt")).get(3).get("status"));
    }

    @Test
    @Order(7)
    void upgradeIsWindowsOnlyAndNeedsItsKeys() throws Exception {
        JSONObject reply = reply(command(6, "\"command\":114,\"url\":\"http://127.0.0.1/a\",\"version\":\"2\",\"header\":\"h\",\"timestamp\":1"));
        // This expected text holds only when the tests run on a host other than Windows.
        assertEquals("Upgrade not supported other than Windows environment", reply.get("exception"));
        // Without the url, version, header and timestamp keys, the reply is the improper-input
        // exception.
        assertEquals("improper input", reply(command(7, "\"command\":114")).get("exception"));
    }

    @Test
    @Order(8)
    void badJsonAndNonObjectsAreReportedMessageWithoutMsgidIsInvalidAndOneForAnotherAgentGetsNothing() throws Exception {
        // at once, so they are queued while the bad ones are handled
        publish("x", "[1]", "{\"command\":110,\"agent\":\"other\",\"msgid\":8}", "{\"command\":110,\"agent\":\"agent1\"}");
        // Stops at the first message with a status. The line addressed to agent "other" adds
        // nothing, so exactly three messages are expected: two exceptions, then status 170 for the
        // line without a msgid.
        List<JSONObject> seen = until(message -> message.containsKey("status"));
        assertEquals(3, seen.size(), seen.toString());
        assertEquals(List.of("Invalid JSON message", "Invalid JSON message"), List.of(seen.get(0).get("exception"), seen.get(1).get("exception")));
        assertEquals(170L, seen.get(2).get("status"));
    }

    @Test
    @Order(9)
    void repliesMadeWhileTheBrokerIsAwayAreStoredThenPublishedInOrder() throws Exception {
        // The agent's download of slow.txt now blocks in the HTTP handler, which holds the rest of
        // msgid 9's replies back until the broker is gone.
        publish(message(9, updateFile("slow.txt")));
        until(message -> Long.valueOf(9).equals(message.get("msgid")) && Long.valueOf(130).equals(message.get("status")));
        // once the broker acked that reply to the agent, else the agent stores it too
        waitFor(() -> Files.readAllLines(home.resolve("log/agentlog")).stream()
                .anyMatch(line -> line.contains("Message sent :") && line.contains("\"msgid\":9") && line.contains("\"status\":130")));
        // Stopping the broker while the download is still blocked makes the agent produce the
        // remaining replies while it is disconnected.
        broker.destroy();
        broker.waitFor();
        waitFor(() -> Files.readString(home.resolve("log/agentlog")).contains("Connection lost"));
        // Released only after the agent has logged the lost connection, so the progress, result
        // and final ack can only go to the offline store.
        SLOW_DOWNLOAD.countDown();
        // Three stored rows: one each for the progress message, the result and the ack with status
        // 140.
        waitFor(() -> offlineRows() == 3);
        // The broker comes back on the same port. The agent reconnects and publishes the stored
        // rows. The watcher's persistent QoS 1 session receives them.
        startBroker();
        List<JSONObject> replayed = until(message -> Long.valueOf(9).equals(message.get("msgid")) && Long.valueOf(140).equals(message.get("status")))
                .stream().filter(message -> Long.valueOf(9).equals(message.get("msgid"))).collect(Collectors.toList());
        // Only msgid 9 messages are kept. There must be exactly three, in stored order: progress
        // first, then the result, with the final ack ending the until.
        assertEquals(3, replayed.size(), replayed.toString());
        assertEquals(100.0, replayed.get(0).get("progress"));
        assertEquals(true, replayed.get(1).get("status"));
        // The table is emptied once the stored rows have been published.
        waitFor(() -> offlineRows() == 0);
    }

    @Test
    @Order(10)
    void restartIsAckedThenTheAgentExits() throws Exception {
        // The reply's status is 3, and it must arrive before the process ends. After this test,
        // stop's destroy finds the agent already exited.
        assertEquals(3L, reply(command(10, "\"command\":112")).get("status"));
        assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
        // An exit code of 0 distinguishes an orderly exit from the destroy in stop, which never
        // runs before this.
        assertEquals(0, agent.exitValue());
    }

    private static void startBroker() throws Exception {
        // Output is appended, so a restarted broker keeps the first run's log in broker.out.
        broker = new ProcessBuilder("bash", "stubs/local-home.sh", home.toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("broker.out").toFile())).start();
        // The check passes once a plain TCP connect to the port succeeds. It does not wait for a
        // TLS handshake.
        waitFor(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private static ProcessBuilder mosquitto(String... command) {
        List<String> arguments = new ArrayList<>(List.of(command));
        // Every client gets the same loopback host and port plus the home's CA certificate, client
        // certificate and private key, as mutual TLS requires.
        arguments.addAll(List.of("-h", "127.0.0.1", "-p", String.valueOf(port), "--cafile", home.resolve("root.crt").toString(),
                "--cert", home.resolve("cyvalix.crt").toString(), "--key", home.resolve("cyvalix-private.key").toString()));
        // stderr is inherited, so client errors show in the test output. stdout stays piped for
        // the watcher and publish to use.
        return new ProcessBuilder(arguments).redirectError(ProcessBuilder.Redirect.INHERIT);
    }

    /** One message a line, sent back to back. */
    private static void publish(String... messages) throws Exception {
        // With -l, each stdin line becomes one QoS 1 message, so a message containing a newline
        // would be split in two.
        Process pub = mosquitto("mosquitto_pub", "-q", "1", "-t", TOPIC + "/msgs", "-l").start();
        pub.getOutputStream().write((String.join("\n", messages) + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends the client's input, and it exits after sending. The exit code 0
        // confirms the broker accepted every line.
        pub.getOutputStream().close();
        assertEquals(0, pub.waitFor());
    }

    private static String message(long msgid, String fields) {
        // The fields are spliced in raw, so they must be JSON members without braces. For example,
        // message(1, "\"command\":110") gives {"agent":"agent1","msgid":1,"command":110}.
        return "{\"agent\":\"agent1\",\"msgid\":" + msgid + "," + fields + "}";
    }

    private static String updateFile(String fileName) {
        // The URL points at this test's HTTP server, so a fileName ending in slow.txt is held by
        // SLOW_DOWNLOAD.
        return "\"command\":121,\"fileName\":\"" + fileName + "\",\"url\":\"http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + fileName
                + "\",\"fileSize\":9,\"token\":\"t\"";
    }

    /**
     * The messages carrying msgid, up to its final ack.
     */
    private static List<JSONObject> command(long msgid, String fields) throws Exception {
        publish(message(msgid, fields));
        // The && chain reads status only after the msgid and publishType 1 have matched. Messages
        // for other msgids that until passes are dropped by the filter.
        return until(message -> Long.valueOf(msgid).equals(message.get("msgid")) && Long.valueOf(1).equals(message.get("publishType"))
                && ((Long) message.get("status")) >= 140).stream().filter(message -> Long.valueOf(msgid).equals(message.get("msgid"))).collect(Collectors.toList());
    }

    private static JSONObject reply(List<JSONObject> messages) {
        // Any message whose publishType is not 1, including one that has none, counts as the
        // reply. Exactly one must be present.
        List<JSONObject> replies = messages.stream().filter(message -> !Long.valueOf(1).equals(message.get("publishType"))).collect(Collectors.toList());
        assertEquals(1, replies.size(), messages.toString());
        return replies.get(0);
    }

    /**
     * Every message seen up to the first that matches.
     */
    private static List<JSONObject> until(Predicate<JSONObject> last) throws InterruptedException {
        List<JSONObject> seen = new ArrayList<>();
        do {
            // Each poll waits up to 60 seconds. A null fails the test and lists what had been
            // seen.
            JSONObject message = MESSAGES.poll(60, TimeUnit.SECONDS);
            assertNotNull(message, "no message after " + seen);
            seen.add(message);
        } while (!last.test(seen.get(seen.size() - 1)));
        return seen;
    }

    private static int offlineRows() throws Exception {
        // Opens a fresh connection to the agent's database on each call, so each count is read
        // anew.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + home.resolve("cyvalix.db"));
                ResultSet result = connection.createStatement().executeQuery("select count(*) from OfflineData")) {
            return result.getInt(1);
        }
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Declaring the exact length sends a fixed-length body. close then ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
