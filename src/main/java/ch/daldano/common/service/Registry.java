package ch.daldano.common.service;

/**
 * A registry of named services. Services are stored in a scope: application scope services are
 * shared by the whole application, session scope services by one user session.
 */
public interface Registry {

    enum Scope {
        APPLICATION, SESSION
    }

    /**
     * Returns the service stored under that name in any scope, or null.
     */
    Object getService(Object name);

    void storeService(String name, Scope scope, Object service);
}
