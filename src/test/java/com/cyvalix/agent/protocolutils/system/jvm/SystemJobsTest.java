/*
 * Drives the System controller's discovery, configure, unconfigure, configure-all and get jobs
 * through the command callbacks, against an agent started once in a temporary home. The tests run
 * in @Order because each one leaves configured points that the next one reads: the second test
 * ends with all 14 points configured, and the third test needs that. Before the agent starts, a
 * keytool key pair becomes the JVM's key store and trust store, and a daemon thread answers TLS
 * handshakes on a loopback port, so the sslHandshake point's settings can name a live endpoint.
 * get() runs the Get job and passes its reply to values.
 */
package com.cyvalix.agent.protocolutils.system.jvm;

import com.cyvalix.agent.fw.cb.controller.Configure;
import com.cyvalix.agent.fw.cb.controller.ConfigureAllPoints;
import com.cyvalix.agent.fw.cb.controller.DiscoverControllers;
import com.cyvalix.agent.fw.cb.controller.DiscoverPoints;
import com.cyvalix.agent.fw.cb.controller.Get;
import com.cyvalix.agent.fw.cb.controller.UnConfigure;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.cyvalix.agent.AgentHome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The System controller's jobs (controllerType 12) through the command callbacks. The sslHandshake
 * point is pointed by its settings at a TLS endpoint on 127.0.0.1 whose key the JVM trusts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SystemJobsTest {
    /**
     * A JSON fragment without outer braces, so callers can add more keys after a comma, as the
     * Configure and UnConfigure bodies do.
     */
    private static final String CONTROLLER = "'controllerType':12,'controller':{'name':'System'}";

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        String keyStore = home.resolve("local.p12").toString();
        // Uses the keytool of the running JDK, and waitFor blocks until it exits, so the PKCS12
        // file exists before the system properties below name it.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "changeit").start().waitFor();
        // One self-signed store serves as both key store and trust store, so the server's
        // certificate is one that the JVM's default SSL context accepts. The properties are set
        // before SSLServerSocketFactory.getDefault() because the default context reads them when
        // it is first created.
        for (String store : List.of("keyStore", "trustStore")) {
            System.setProperty("javax.net.ssl." + store, keyStore);
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
        }
        // Port 0 lets the system pick a free port, which getLocalPort reads back later; binding to
        // the loopback address keeps the endpoint off other interfaces.
        ServerSocket tls = SSLServerSocketFactory.getDefault().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            while (true) {
                try (SSLSocket socket = (SSLSocket) tls.accept()) {
                    socket.startHandshake();
                } catch (IOException e) {
                    // the next connection is served
                }
            }
        });
        // A daemon thread, because the accept loop never ends and would otherwise keep the JVM
        // alive after the tests.
        server.setDaemon(true);
        server.start();

        // The settings name the handshake host and the port chosen above, one key=value pair per
        // line.
        startAgent(home, "sslHandshakeHost=127.0.0.1\nsslHandshakePort=" + tls.getLocalPort() + "\n");
    }

    private static JSONObject get() throws Exception {
        return values(call(new Get(), CONTROLLER));
    }

    @Test
    @Order(1)
    void discoveryStoresOneSystemControllerAndItsPointsOnce() throws Exception {
        // Two rounds check that repeating discovery still reports one System controller and 14
        // points rather than duplicates.
        for (int round = 0; round < 2; round++) {
            assertEquals(List.of("System"), names(call(new DiscoverControllers(), "'controllerType':12")));
            assertEquals(14, names(call(new DiscoverPoints(), CONTROLLER)).size());
        }
    }

    @Test
    @Order(2)
    void configureUnConfigureAndConfigureAllDecideWhatGetReads() throws Exception {
        // Interval 1 with two named points; Get must then return exactly those two keys.
        call(new Configure(), CONTROLLER + ",'interval':1,'points':[{'name':'FreeDiskSpace'},{'name':'LiveThreadCount'}]");
        assertEquals(Set.of("FreeDiskSpace", "LiveThreadCount"), get().keySet());

        call(new UnConfigure(), CONTROLLER + ",'msgid':1,'points':[{'name':'LiveThreadCount'}]");
        assertEquals(Set.of("FreeDiskSpace"), get().keySet());

        // An empty controllers list still configures all 14 points here, which the next test
        // relies on.
        call(new ConfigureAllPoints(), "'controllerType':12,'interval':1,'controllers':[]");
        assertEquals(14, get().size());
    }

    @Test
    @Order(3)
    void getReadsTheJvmAndTheMachine() throws Exception {
        JSONObject values = get();
        for (String point : List.of("FreeHeapMemory", "LiveThreadCount", "PeakThreadCount", "TotalLoadedClassCount", "FreeDiskSpace")) {
            // Each value must be a positive number; the whole map goes into the failure message.
            assertTrue(((Number) values.get(point)).longValue() > 0, point + " in " + values);
        }
        // True only if the agent completed a handshake with the thread started in start.
        assertEquals(true, values.get("sslHandshake"), values.toJSONString());
    }
}
