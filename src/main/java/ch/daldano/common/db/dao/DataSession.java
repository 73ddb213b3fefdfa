/*
 * Keeps a per-thread cache of loaded objects keyed by effective class name and "id" value, plus a
 * queue of ids that relations point to but that are not yet loaded. The constructor binds the
 * instance to the current thread, getDataSession finds it, and closeDataSession must run before
 * another session can be built on that thread. registerRelation queues unloaded ids,
 * getPrefetchList drains them in batches, and registering loaded objects removes their ids from
 * the queue. The per-class methods other than getPrefetchList skip classes without an "id"
 * property.
 */
package ch.daldano.common.db.dao;

import ch.daldano.common.exceptions.CommonRTException;
import ch.daldano.common.utils.ReflectionUtils;
import ch.daldano.common.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A DataSession is a class that encapsulates several objects linked with the current processing to
 * transparently perform optimizations and caching whenever possible.
 *
 * There should be one per processing (that is one per thread and per user session).
 *
 * It later on provides several caching mechanisms and because of the bound to thread
 * it can do so transparently.
 *
 */
public class DataSession {

    /**
     * Upper bound on the number of ids one getPrefetchList call returns.
     */
    private static final int PREFETCH_SIZE = 50;

    /**
     * Plain ThreadLocal with no initial value, so getDataSession returns null on a thread where no
     * session was built or after closeDataSession.
     */
    protected static final ThreadLocal<DataSession> sessions = new ThreadLocal<>();

    public static DataSession getDataSession () {
        return sessions.get();
    }

    /**
     * Ids queued by registerRelation, per effective class name; the sets drop duplicate ids.
     */
    protected Map<String, Set<Object>> idsCollector = new HashMap<>();

    protected Map<String, Map<Object, Object>> loadedBusinessObjects = new HashMap<>();

    /**
     * Create and bind a new data session to current thread.
     *
     * @throws CommonRTException if a previous session was bound to current thread an has not been closed.
     */
    public DataSession () {
        // Building a second session on a thread without closing the first throws, so a thread
        // never silently swaps sessions.
        if (sessions.get() != null) {
            throw new CommonRTException ("Previous DataSession bound to thread has not been removed. This is a severe programming issue !");
        }
        sessions.set(this);
    }

    public void closeDataSession () {
        // Only unbinds the thread; the caches in this instance are not cleared.
        sessions.remove();
    }

    public <T> void registerLoadedObject (T loadedObject) {
        // Objects whose class lacks an "id" property are neither cached nor removed from the
        // queue.
        if (ReflectionUtils.hasProperty(loadedObject.getClass(), "id")) {
            String effClassName = StringUtils.extractEffectiveClass(loadedObject).getName();
            Map<Object, Object> loadedMap = loadedBusinessObjects.get(effClassName);
            if (loadedMap == null) {
                loadedMap = new HashMap<>();
                loadedBusinessObjects.put(effClassName, loadedMap);
            }
            // Dropping the id from the queue keeps an already loaded object out of a later
            // prefetch batch.
            Set<Object> prefetchList = idsCollector.get(effClassName);
            Object id = ReflectionUtils.getValueFromPath(loadedObject, "id");
            if (prefetchList != null) {
                prefetchList.remove(id);
            }
            // A later object with an equal id replaces the earlier one.
            loadedMap.put(id, loadedObject);
        }
    }

    /**
     * Gives null when the class has no "id" property, nothing of that class is cached, or the id
     * is absent; ids match by equals, so Long 5 does not find an entry stored under Integer 5.
     */
    public <T> T getLoadedObject (Class<T> clazz, Object id) {
        if (ReflectionUtils.hasProperty(clazz, "id")) {
            Map<Object, Object> loadedMap = loadedBusinessObjects.get(StringUtils.extractEffectiveClass(clazz).getName());
            if (loadedMap != null) {
                //noinspection unchecked
                return (T) loadedMap.get(id);
            }
        }
        return null;
    }

    /**
     * Bulk form of registerLoadedObject; an empty list only creates the class map.
     */
    public <T> void registerAllLoadedObject (Class<T> clazz, List<T> loadedObjectList) {
        if (ReflectionUtils.hasProperty(clazz, "id")) {
            String effClassName = StringUtils.extractEffectiveClass(clazz).getName();
            Map<Object, Object> loadedMap = loadedBusinessObjects.get(effClassName);
            if (loadedMap == null) {
                loadedMap = new HashMap<>();
                loadedBusinessObjects.put(effClassName, loadedMap);
            }
            Set<Object> prefetchList = idsCollector.get(effClassName);
            for (T loadedObject : loadedObjectList) {
                Object id = ReflectionUtils.getValueFromPath(loadedObject, "id");
                if (prefetchList != null) {
                    prefetchList.remove(id);
                }
                loadedMap.put(id, loadedObject);
            }
        }
    }

    public <T> void registerRelation (Class<T> relationClass, Object targetId) {
        if (ReflectionUtils.hasProperty(relationClass, "id")) {
            String effClassName = StringUtils.extractEffectiveClass(relationClass).getName();
            Set<Object> prefetchList = idsCollector.get(effClassName);
            if (prefetchList == null) {
                prefetchList = new HashSet<>();
                idsCollector.put(effClassName, prefetchList);
            }
            Map<Object, Object> loadedMap = loadedBusinessObjects.get(effClassName);
            // Only uncached ids are queued, so registerRelation(Foo.class, 7) adds nothing once
            // Foo 7 is registered, and two calls before that leave one entry.
            if (loadedMap == null || !loadedMap.containsKey(targetId)) {
                prefetchList.add(targetId);
            }
        }
    }

    /**
     * Removes and returns up to PREFETCH_SIZE queued ids in set iteration order; with 120 queued,
     * successive calls yield 50, 50, 20, then an empty list. Returned ids leave the queue, so the
     * caller has to load them or register the relation again.
     */
    public <T> Collection<Object> getPrefetchList (Class<T> relationClass) {
        String effClassName = StringUtils.extractEffectiveClass(relationClass).getName();
        Collection<Object> prefetchedIds = new ArrayList<>();
        Set<Object> prefetchList = idsCollector.get(effClassName);
        int prefetchCount = 0;
        while (prefetchList != null && prefetchList.size() > 0) {
            Object nextId = prefetchList.iterator().next();
            prefetchedIds.add(nextId);
            prefetchList.remove(nextId);

            prefetchCount++;
            if (prefetchCount >= PREFETCH_SIZE){
                break;
            }
        }
        return prefetchedIds;
    }

    /**
     * Evicts every cached object and queued id for the class, then drops both map entries.
     */
    public <T> void deleteAllDatas (Class<T> clazz) {
        if (ReflectionUtils.hasProperty(clazz, "id")) {
            String effClassName = StringUtils.extractEffectiveClass(clazz).getName();
            Map<Object, Object> loadedMap = loadedBusinessObjects.get(effClassName);
            if (loadedMap != null) {
                loadedMap.clear();
            }
            loadedBusinessObjects.remove(effClassName);
            Set<Object> prefetchList = idsCollector.get(effClassName);
            if (prefetchList != null) {
                prefetchList.clear();
            }
            idsCollector.remove(effClassName);
        }
    }

    /**
     * Evicts one object, by its "id" value, from both the cache and the queue.
     */
    public <T> void deleteData (T data) {
        if (ReflectionUtils.hasProperty(data.getClass(), "id")) {
            String effClassName = StringUtils.extractEffectiveClass(data.getClass()).getName();
            Object id = ReflectionUtils.getValueFromPath(data, "id");
            Map<Object, Object> loadedMap = loadedBusinessObjects.get(effClassName);
            if (loadedMap != null) {
                loadedMap.remove(id);
            }
            Set<Object> prefetchList = idsCollector.get(effClassName);
            if (prefetchList != null) {
                prefetchList.remove(id);
            }
        }
    }

    /**
     * Same eviction by id alone; the id must equal the key used at registration.
     */
    public void deleteDataById (Class<?> clazz, Serializable id) {
        if (ReflectionUtils.hasProperty(clazz, "id")) {
            String effClassName = StringUtils.extractEffectiveClass(clazz).getName();
            Map<Object, Object> loadedMap = loadedBusinessObjects.get(effClassName);
            if (loadedMap != null) {
                loadedMap.remove(id);
            }
            Set<Object> prefetchList = idsCollector.get(effClassName);
            if (prefetchList != null) {
                prefetchList.remove(id);
            }
        }
    }
}
