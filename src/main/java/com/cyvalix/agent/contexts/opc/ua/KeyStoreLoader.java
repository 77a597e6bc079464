/*
 * Loads the agent's client RSA key and self-signed X.509 certificate from a PKCS12 key store, or
 * creates and saves them when the file is absent, then exposes them as a certificate and a key
 * pair. Call load first: the getters return what load stored on this instance, and they stay null
 * until load finds a private key under the alias. Generating once and writing the file means later
 * runs reuse the same client identity. One password protects both the store and its key entry.
 */
package com.cyvalix.agent.contexts.opc.ua;

import com.cyvalix.mqtt.util.CyvalixProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.slf4j.LoggerFactory;

public class KeyStoreLoader {
	
	private static final Logger LOGGER = LogManager.getLogger(KeyStoreLoader.class.getName());
	
    private static final Pattern IP_ADDR_PATTERN = Pattern.compile(
        "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    /**
     * Alias used both to write the generated key entry and to read it back, so the two branches
     * must agree on it.
     */
    private static final String CLIENT_ALIAS = "cyvalix-agent";

    // The setting opcUaKeyStorePassword in cyvalix.properties; the default opens stores made before it.
    private static final char[] PASSWORD = Objects.toString(CyvalixProperties.getProperty("opcUaKeyStorePassword"), "keystore-password").toCharArray();

    private final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());

    private X509Certificate clientCertificate;
    private KeyPair clientKeyPair;

    /**
     * Returns this so a caller can chain, as in new KeyStoreLoader().load(dir,
     * name).getClientKeyPair().
     */
    public KeyStoreLoader load(Path baseDir, String filename) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        Path clientKeyStore = baseDir.resolve(filename);

        logger.info("GET CLIENT :: Loading KeyStore at {}", clientKeyStore);

        if (!Files.exists(clientKeyStore)) {
            // Loading with a null stream initializes an empty store, which setKeyEntry needs
            // first.
            keyStore.load(null, PASSWORD);

            KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);

            SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(keyPair)
                    .setCommonName("Example Agent")
                    .setOrganization("Example Corp.,")
                    .setOrganizationalUnit("Agent")
                    .setLocalityName("Springfield")
                    .setStateName("Example State")
                    .setCountryCode("IN")
                    .setApplicationUri("urn:example:agent:opc-ua:java-client")
                    .addDnsName("agent.example");

            X509Certificate certificate = builder.build();

            // The certificate chain holds only the self-signed certificate, stored with the
            // private key under the alias.
            keyStore.setKeyEntry(CLIENT_ALIAS, keyPair.getPrivate(), PASSWORD, new X509Certificate[]{certificate});
            try (OutputStream out = Files.newOutputStream(clientKeyStore)) {
                keyStore.store(out, PASSWORD);
            }
        } else {
            // A failure to read or decrypt the file is logged here rather than rethrown to the
            // caller.
            try {
				try (InputStream in = Files.newInputStream(clientKeyStore)) {
				    keyStore.load(in, PASSWORD);
				}
			} catch (Exception exception) {
				LOGGER.error("GET CLIENT :: Exception ",exception);
			}
        }

        Key clientPrivateKey = keyStore.getKey(CLIENT_ALIAS, PASSWORD);
        // instanceof is false for null, so a store with no key under the alias leaves both fields
        // unchanged.
        if (clientPrivateKey instanceof PrivateKey) {
            clientCertificate = (X509Certificate) keyStore.getCertificate(CLIENT_ALIAS);

            // Taking the public key from the stored certificate keeps the pair consistent with the
            // certificate presented to servers.
            PublicKey clientPublicKey = clientCertificate.getPublicKey();
            clientKeyPair = new KeyPair(clientPublicKey, (PrivateKey) clientPrivateKey);
        }

        return this;
    }

    public X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    public KeyPair getClientKeyPair() {
        return clientKeyPair;
    }

}
