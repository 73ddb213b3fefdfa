package ch.daldano.common.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A resource found on the classpath, in a directory or in a jar.
 */
public class Resource {

    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    public InputStream getInputStream() throws IOException {
        return url.openStream();
    }

    /**
     * The last segment of the path, e.g. "A.map.xml".
     */
    public String getFilename() {
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
