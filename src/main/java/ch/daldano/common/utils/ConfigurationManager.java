/*
 * Loads a properties file through the context class loader when constructed, then serves its
 * values. getService only looks the instance up and never creates one, so the application must
 * construct it and store it under SERVICE_APPLICATION_CONTEXT_KEY before anyone asks.
 */
package ch.daldano.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import ch.daldano.common.exceptions.CommonBusinessException;
import ch.daldano.common.exceptions.ExceptionFactory;
import ch.daldano.common.resource.ResourceUtils;
import ch.daldano.common.service.Registry;

/**
 * The application's settings, read from a properties file on the classpath.
 */
public class ConfigurationManager {

    private static final Logger logger = Logger.getLogger(ConfigurationManager.class);

    public static final String SERVICE_APPLICATION_CONTEXT_KEY = "ConfigurationManager";

    private final Properties configuration = new Properties();

    /**
     * Returns the configuration that the application stored in the registry.
     */
    public static ConfigurationManager getService(Registry serviceManager) throws CommonBusinessException {
        // Looked up in any registry scope; a missing instance is an error, since no resource name
        // is known here to build one.
        ConfigurationManager service = (ConfigurationManager) serviceManager.getService(SERVICE_APPLICATION_CONTEXT_KEY);
        if (service == null) {
            throw ExceptionFactory.getException(CommonBusinessException.class,
                    "No " + SERVICE_APPLICATION_CONTEXT_KEY + " in the registry");
        }
        return service;
    }

    public ConfigurationManager(String resourceName) throws CommonBusinessException {
        InputStream stream = ResourceUtils.getResourceAsStream(resourceName);
        if (stream == null) {
            // The context class loader returns null for a missing resource, which is turned into a
            // business exception.
            throw ExceptionFactory.getException(CommonBusinessException.class, "Configuration not found: " + resourceName);
        }
        try {
            // Properties.load reads key=value lines as ISO 8859-1; a repeated key keeps its last
            // value.
            configuration.load(stream);
            stream.close();
        } catch (IOException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(CommonBusinessException.class, e.getMessage(), e);
        }
    }

    public Properties getConfiguration() {
        // The live Properties, not a copy: changes made by one caller are seen by all users of the
        // service.
        return configuration;
    }

    public String getCfgProperty(String key) {
        // Null when the key is absent.
        return configuration.getProperty(key);
    }
}
