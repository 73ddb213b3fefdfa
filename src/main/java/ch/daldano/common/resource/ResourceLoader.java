package ch.daldano.common.resource;

/**
 * Holds the class loader whose classpath is searched.
 */
public class ResourceLoader {

    private final ClassLoader classLoader;

    public ResourceLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
