/*
 * Static settings for the agent, fixed at class initialization. The home and the properties file
 * are resolved and read once, and every getter reads that snapshot. Typed getters parse on each
 * call and fall back to a default when a key is absent. With no file, every string getter returns
 * null and typed getters return their defaults.
 */
package com.cyvalix.mqtt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's settings, read once from cyvalix.properties in the home directory. The home is the
 * system property cyvalix.home (the working directory when it is not set).
 */
public class CyvalixProperties {

    private static final String PROPERTIES_FILE_NAME = "cyvalix.properties";
    /**
     * Must come before PROPERTIES: load reads HOME, which would still be null if declared after
     * it.
     */
    private static final String HOME = getHome();
    private static final Properties PROPERTIES = load();

    private static String getHome() {
        String home = new File(System.getProperty("cyvalix.home", ".")).getAbsolutePath();
        // Ensures a trailing separator, so "/opt/agent" becomes "/opt/agent/" before the file name
        // is appended.
        return home.endsWith(File.separator) ? home : home + File.separator;
    }

    private static Properties load() {
        Properties properties = new Properties();
        if (exists()) {
            try (InputStream in = new FileInputStream(HOME + PROPERTIES_FILE_NAME)) {
                properties.load(in);
            } catch (IOException e) {
                // Thrown during static initialization, so first use of the class fails with
                // ExceptionInInitializerError.
                throw new IllegalStateException("Cannot read " + HOME + PROPERTIES_FILE_NAME, e);
            }
        }
        return properties;
    }

    public static boolean exists() {
        // Checked anew on each call, while PROPERTIES keeps whatever was found at load time.
        return new File(HOME + PROPERTIES_FILE_NAME).isFile();
    }

    public static String getCyvalixHome() {
        return HOME;
    }

    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    public static String getClient() {
        return getProperty("clientId");
    }

    public static String getTopic() {
        return getProperty("topic");
    }

    public static String getSubscriptionTopic() {
        // With topic "t" this is "t/msgs"; with no topic it becomes "null/msgs".
        return getTopic() + "/msgs";
    }

    public static String getEndpoint() {
        return getProperty("endpoint");
    }

    public static int getInteger(String key, int defaultValue) {
        String value = getProperty(key);
        // Surrounding spaces are ignored; a non-numeric value throws NumberFormatException instead
        // of falling back to the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getLong(String key, long defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public static boolean getBoolean(String key) {
        // A missing key, or anything but "true" in any letter case, gives false.
        return Boolean.parseBoolean(getProperty(key));
    }

    public static boolean isAllowAutoAddition() {
        return getBoolean("allowAutoAddition");
    }

    public static String getAgentName() {
        return getProperty("agentName");
    }

    public static String getDisplayName() {
        return getProperty("displayName");
    }

    public static String getApiKey() {
        return getProperty("apiKey");
    }

    public static String getUrl() {
        return getProperty("url");
    }
}
