/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): no such class in the platform. Reads a registry resource
 * (every copy on the classpath, lines key=value; a key in several copies gets the values joined by ",") for the
 * stand-in's service registry (kdservices.properties) and extension-point registry (kdextplugins.properties).
 * The stand-in's own copy is named x-stubs.properties (stubs/ and src/ resources share one output folder).
 */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceRegistry {

    private static final Map<String, Properties> LOADED = new ConcurrentHashMap<>();

    private ResourceRegistry() {
    }

    public static String get(String resource, String key) {
        return LOADED.computeIfAbsent(resource, ResourceRegistry::load).getProperty(key);
    }

    private static Properties load(String resource) {
        Properties all = new Properties();
        try {
            for (String name : new String[] {resource, resource.replace(".properties", "-stubs.properties")}) {
                Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(name);
                while (urls.hasMoreElements()) {
                    Properties one = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        one.load(in);
                    }
                    for (String k : one.stringPropertyNames()) {
                        String prev = all.getProperty(k);
                        all.setProperty(k, prev == null ? one.getProperty(k).trim() : prev + "," + one.getProperty(k).trim());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        return all;
    }
}
