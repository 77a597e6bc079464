/*
 * Builds an in-memory key store of the platform's default type from a PEM certificate chain and a
 * PEM private key. The key is stored under a password generated per call. The store and password
 * are returned together so a TLS key manager can be initialised from them. Any failure is logged
 * and yields null.
 */
package com.cyvalix.mqtt.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Builds the client key store for mutual TLS from PEM files.
 */
public class SampleUtil {

	private static final Logger LOGGER = LogManager.getLogger(SampleUtil.class.getName());

	public static class KeyStorePasswordPair {
		public KeyStore keyStore;
		public String keyPassword;

		public KeyStorePasswordPair(KeyStore keyStore, String keyPassword) {
			this.keyStore = keyStore;
			this.keyPassword = keyPassword;
		}
	}

	/**
	 * A key store holding the PEM certificate chain with its PKCS#8 PEM private key under a fresh
	 * random password; null (logged) when either file cannot be read.
	 */
	public static KeyStorePasswordPair getKeyStorePasswordPair(String certificateFile, String privateKeyFile) {
		try (InputStream in = new FileInputStream(certificateFile)) {
			// The first certificate must be the client's own; its key algorithm (for example EC or
			// RSA) picks the KeyFactory.
			Certificate[] chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
			String pem = new String(Files.readAllBytes(Paths.get(privateKeyFile)), StandardCharsets.US_ASCII);
			// Removes every dash-framed armor line; the MIME decoder skips the line breaks. The
			// remaining bytes must be PKCS#8.
			byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
			PrivateKey privateKey = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(der));
			// 128 random bits written in base 32, at most 26 characters.
			String keyPassword = new BigInteger(128, new SecureRandom()).toString(32);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty store, which setKeyEntry requires.
			keyStore.load(null);
			keyStore.setKeyEntry("alias", privateKey, keyPassword.toCharArray(), chain);
			return new KeyStorePasswordPair(keyStore, keyPassword);
		} catch (Exception e) {
			LOGGER.error("Unable to load key store from " + certificateFile + " and " + privateKeyFile, e);
			return null;
		}
	}
}
