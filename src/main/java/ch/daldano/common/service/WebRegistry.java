package ch.daldano.common.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * Registry of a web application: application scope services are kept once for the application,
 * session scope services in the HTTP session, or in this registry when it has no session.
 */
public class WebRegistry implements Registry {

    private static final Map<Object, Object> applicationServices = new ConcurrentHashMap<Object, Object>();

    private final Map<Object, Object> sessionServices = new ConcurrentHashMap<Object, Object>();

    private final HttpSession session;

    public WebRegistry(HttpSession session) {
        this.session = session;
    }

    public Object getService(Object name) {
        Object service = null;
        if (session != null) {
            service = session.getAttribute(name.toString());
        } else {
            service = sessionServices.get(name);
        }
        return service != null ? service : applicationServices.get(name);
    }

    public void storeService(String name, Scope scope, Object service) {
        if (scope == Scope.APPLICATION) {
            applicationServices.put(name, service);
        } else if (session != null) {
            session.setAttribute(name, service);
        } else {
            sessionServices.put(name, service);
        }
    }
}
