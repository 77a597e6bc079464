/*
 * Writes a certificate and private key as PEM files with AgentHome.certificate and loads them
 * through SampleUtil into a key store. It then checks that the stored certificate equals the
 * file's certificate and that the stored key signs data the certificate verifies. A key file that
 * does not exist yields null.
 */
package com.cyvalix.mqtt.util;

import com.cyvalix.agent.AgentHome;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SampleUtilTest {

    @Test
    void keyStoreFromOpensslPemFilesServesTheClientKey(@TempDir Path dir) throws Exception {
        System.setProperty("cyvalix.home", dir.toString()); // where the log goes
        AgentHome.certificate(dir);
        Path cert = dir.resolve("cyvalix.crt");
        Path key = dir.resolve("cyvalix-private.key");

        SampleUtil.KeyStorePasswordPair pair = SampleUtil.getKeyStorePasswordPair(cert.toString(), key.toString());

        String alias = pair.keyStore.aliases().nextElement();
        try (InputStream in = Files.newInputStream(cert)) {
            assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(in), pair.keyStore.getCertificate(alias));
        }
        // SHA256withECDSA needs an EC key; a signature made with the stored key that verifies
        // under the stored certificate shows that the two form a pair.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) pair.keyStore.getKey(alias, pair.keyPassword.toCharArray()));
        signature.update(new byte[] {1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(pair.keyStore.getCertificate(alias));
        signature.update(new byte[] {1, 2, 3});
        assertTrue(signature.verify(signed));

        // A missing key file gives null rather than an exception.
        assertNull(SampleUtil.getKeyStorePasswordPair(cert.toString(), dir.resolve("missing.key").toString()));
    }
}
