package ch.daldano.common.resource;

import java.io.InputStream;

public class ResourceUtils {

    /**
     * Opens a classpath resource through the context class loader; null when it does not exist.
     */
    public static InputStream getResourceAsStream(String name) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
    }
}
