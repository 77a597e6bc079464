/*
 * Stand-in for a device's OPC UA server, for runs and tests, built on Eclipse Milo's sdk-server.
 * Listens on 127.0.0.1 with two endpoints: one without security and one with Basic256Sha256
 * SignAndEncrypt (it makes its own self-signed certificate and accepts any client certificate).
 * Under Objects it holds the object "Boiler" (namespace urn:cyvalix:stubs:opcua, string node ids):
 *   Boiler.Setpoint    Double,  read/write
 *   Boiler.Running     Boolean, read only
 *   Boiler.Counter     Int32,   read only, goes up by one every 2 seconds
 * and the object "Pump" with a numeric node id (ns=2;i=100):
 *   Pump.Speed         Double 1450, read/write with history read
 *   Pump.Mode          String "Auto", read only
 * Run: java -cp <classes> com.cyvalix.stubs.OpcUaDeviceServer [port]   (0 or none: a free port)
 * and point a controller's url at opc.tcp://127.0.0.1:<port>
 */
package com.cyvalix.stubs;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator;

public class OpcUaDeviceServer {
    private static final String URI = "urn:cyvalix:stubs:opcua";
    private static final String APPLICATION_URI = URI + ":server";

    private final int port;
    private final OpcUaServer server;
    private final BoilerNamespace namespace;

    public OpcUaDeviceServer(int port) throws Exception {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        this.port = port;
        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair)
                .setCommonName("OPC UA stand-in")
                .setApplicationUri(APPLICATION_URI)
                .addIpAddress("127.0.0.1")
                .build();
        Set<EndpointConfiguration> endpoints = new LinkedHashSet<>();
        EndpointConfiguration.Builder builder = EndpointConfiguration.newBuilder()
                .setBindAddress("127.0.0.1")
                .setBindPort(port)
                .setHostname("127.0.0.1")
                .setCertificate(certificate)
                .addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS);
        endpoints.add(builder.copy().setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None).build());
        endpoints.add(builder.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256)
                .setSecurityMode(MessageSecurityMode.SignAndEncrypt).build());

        // The stand-in trusts every client certificate, as a device set to auto-accept does.
        ServerCertificateValidator acceptAll = new ServerCertificateValidator() {
            @Override
            public void validateCertificateChain(List<X509Certificate> chain) {
            }

            // Both overloads return without throwing, so no client chain and no application URI is
            // ever rejected; a Milo ServerCertificateValidator rejects by throwing UaException.
            @Override
            public void validateCertificateChain(List<X509Certificate> chain, String applicationUri) {
            }
        };
        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri(APPLICATION_URI)
                .setApplicationName(LocalizedText.english("Cyvalix OPC UA stand-in"))
                .setProductUri(URI)
                .setBuildInfo(new BuildInfo(URI, "Cyvalix", "OPC UA stand-in",
                        OpcUaServer.SDK_VERSION, "1", DateTime.now()))
                .setEndpoints(endpoints)
                .setCertificateManager(new DefaultCertificateManager(keyPair, certificate))
                .setCertificateValidator(acceptAll)
                .setIdentityValidator(AnonymousIdentityValidator.INSTANCE)
                .build();
        server = new OpcUaServer(config);
        namespace = new BoilerNamespace(server);
        namespace.startup();
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return "opc.tcp://127.0.0.1:" + port;
    }

    public void start() throws Exception {
        server.startup().get();
    }

    public void stop() throws Exception {
        namespace.shutdown();
        server.shutdown().get();
    }

    public Object getValue(String identifier) {
        return namespace.variable(identifier).getValue().getValue().getValue();
    }

    private static class BoilerNamespace extends ManagedNamespaceWithLifecycle {
        private final SubscriptionModel subscriptionModel;
        private ScheduledFuture<?> counterTask;

        BoilerNamespace(OpcUaServer server) {
            super(server, URI);
            subscriptionModel = new SubscriptionModel(server, this);
            getLifecycleManager().addLifecycle(subscriptionModel);
            getLifecycleManager().addStartupTask(this::addNodes);
            getLifecycleManager().addShutdownTask(() -> counterTask.cancel(false));
        }

        private void addNodes() {
            UaFolderNode boiler = new UaFolderNode(getNodeContext(), newNodeId("Boiler"),
                    newQualifiedName("Boiler"), LocalizedText.english("Boiler"));
            getNodeManager().addNode(boiler);
            boiler.addReference(new Reference(boiler.getNodeId(), Identifiers.Organizes,
                    Identifiers.ObjectsFolder.expanded(), false));
            boiler.addOrganizes(addVariable("Boiler.Setpoint", "Setpoint in degrees", Identifiers.Double, 21.5, AccessLevel.READ_WRITE));
            boiler.addOrganizes(addVariable("Boiler.Running", "Burner on", Identifiers.Boolean, true, AccessLevel.READ_ONLY));
            UaVariableNode counter = addVariable("Boiler.Counter", "Burner starts", Identifiers.Int32, 0, AccessLevel.READ_ONLY);
            boiler.addOrganizes(counter);
            counterTask = getServer().getScheduledExecutorService().scheduleAtFixedRate(() -> counter.setValue(
                    new DataValue(new Variant((Integer) counter.getValue().getValue().getValue() + 1))), 2, 2, TimeUnit.SECONDS);
            UaFolderNode pump = new UaFolderNode(getNodeContext(), newNodeId(100),
                    newQualifiedName("Pump"), LocalizedText.english("Pump"));
            getNodeManager().addNode(pump);
            pump.addReference(new Reference(pump.getNodeId(), Identifiers.Organizes,
                    Identifiers.ObjectsFolder.expanded(), false));
            pump.addOrganizes(addVariable("Pump.Speed", "Speed in rpm", Identifiers.Double, 1450.0,
                    Set.of(AccessLevel.CurrentRead, AccessLevel.CurrentWrite, AccessLevel.HistoryRead)));
            pump.addOrganizes(addVariable("Pump.Mode", "Operating mode", Identifiers.String, "Auto", AccessLevel.READ_ONLY));
        }

        private UaVariableNode addVariable(String id, String description, NodeId dataType, Object value, Set<AccessLevel> access) {
            UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                    .setNodeId(newNodeId(id))
                    .setBrowseName(newQualifiedName(id))
                    .setDisplayName(LocalizedText.english(id))
                    .setDescription(LocalizedText.english(description))
                    .setDataType(dataType)
                    .setTypeDefinition(Identifiers.BaseDataVariableType)
                    .setAccessLevel(access)
                    .setUserAccessLevel(access)
                    .setValue(new DataValue(new Variant(value)))
                    .build();
            getNodeManager().addNode(node);
            return node;
        }

        UaVariableNode variable(String identifier) {
            return (UaVariableNode) getNodeManager().get(newNodeId(identifier));
        }

        @Override
        public void onDataItemsCreated(List<DataItem> dataItems) {
            subscriptionModel.onDataItemsCreated(dataItems);
        }

        @Override
        public void onDataItemsModified(List<DataItem> dataItems) {
            subscriptionModel.onDataItemsModified(dataItems);
        }

        @Override
        public void onDataItemsDeleted(List<DataItem> dataItems) {
            subscriptionModel.onDataItemsDeleted(dataItems);
        }

        @Override
        public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
            subscriptionModel.onMonitoringModeChanged(monitoredItems);
        }
    }

    public static void main(String[] args) throws Exception {
        OpcUaDeviceServer server = new OpcUaDeviceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("OPC UA stand-in listening on " + server.getUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
