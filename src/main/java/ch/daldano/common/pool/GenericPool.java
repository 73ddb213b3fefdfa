package ch.daldano.common.pool;

import ch.daldano.common.exceptions.ExceptionFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * This object is a simple implementation of a synchronized pool
 *
 *
 */
public class GenericPool <KeyType, ValueType> {

    private static final Logger logger = Logger.getLogger(GenericPool.class);

	 // Members
    private Map<KeyType, Collection<EncapsulatedObject>> keyMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the pooled value itself, so release finds its wrapper through the value's equals
     * and hashCode. Equal values share one entry.
     */
    private Map<ValueType, EncapsulatedObject> objectMap = new ConcurrentHashMap<>();

    /**
     * This method will retrieve an object of the given type-key and lock it
     *
     * @param key is the key of the type of object you want to get out of pool
     * @return the locked object
     * @throws NoObjectInPoolException if there's no any object of specified kind
     * @throws NoAvailableObjectInPoolException if all objects of specified kind are locked
     */
    public ValueType getAndLock(KeyType key) throws NoObjectInPoolException, NoAvailableObjectInPoolException {

        ValueType retObject = null;

        Collection<EncapsulatedObject> objectList = keyMap.get(key);
        // Double-checked under the keyMap monitor so two threads never install two lists for one
        // key.
        if (objectList == null) {
            synchronized(keyMap) {
                objectList = keyMap.get(key);
                if (objectList == null) {
                    // The first call for an unknown key registers an empty list, which the check
                    // below finds empty, as for every later call for that key.
                    objectList = new LinkedList<EncapsulatedObject>();
                    keyMap.put(key, objectList);
                }
            }
        }

        // The list monitor keeps putNewInPool and removeFromPool from changing the list during
        // iteration.
        synchronized(objectList) {
    		Iterator<EncapsulatedObject> iterator = objectList.iterator();
            while (iterator.hasNext()) {
                EncapsulatedObject encapsObject = iterator.next();

                // First check to see if is locked without acquiring a lock for 
                //   optimisation
                if (encapsObject.isLocked()) {
                    // in this case, no need to make the call
                    continue;
                }
                
                // The unlocked check above is only a shortcut. The state is re-read under the
                // object's monitor, which unlock also holds, so only one caller can take a given
                // object.
                synchronized(encapsObject) {
                	
                    // once more check because we acquired the monitor in the mean time
                    if (encapsObject.isLocked()) {
                        // in this case, no need to make the call
                    	continue;
                    }
                    
                    // we really got one, need to lock again and break
                    retObject = encapsObject.getObject();
                    encapsObject.lock();
                }
                // Reached only after a successful lock; the continue statements skip it for locked
                // objects.
                break;
            }
        }

        if (retObject == null) {
            // An empty list holds no object of this kind, as for an unknown key.
            if (objectList.isEmpty()) {
                logger.warn("No object of kind " + key + " in the pool");
                throw ExceptionFactory.getException(NoObjectInPoolException.class, " No object of kind " + key + " in the pool");
            }
            logger.warn("No more free object of kind " + key + " in the pool");
            throw ExceptionFactory.getException (NoAvailableObjectInPoolException.class, "No more free object of kind " + key + " in the pool");
        }
        
        return retObject;
    }

    /**
     * This method will simply release the object (calling EncapsulatedObject.unlock on it)
     *
     * @param object is the object to release
     * @throws NoObjectInPoolException if the object is unknown from the pool
     */
    public void release(ValueType object) throws NoObjectInPoolException {

        // The lookup is by value, not by key. The key a value was put under plays no part here.
        EncapsulatedObject encapsObject = objectMap.get (object);
        if (encapsObject == null) {
            logger.warn(object + " is unkown from the pool");
            throw ExceptionFactory.getException(NoObjectInPoolException.class, " No object of kind " + object + " in the pool");
        }
        encapsObject.unlock();
    }

    /**
     * This method will put a new object in the pool
     *
     * @param key is the key to which we want to insert he object
     * @param object is the object to insert
     */
    public void putNewInPool(KeyType key, ValueType object) {

        Collection<EncapsulatedObject> objectList = keyMap.get(key);

        if (objectList == null) {
            synchronized(keyMap) {
                objectList = keyMap.get(key);
                if (objectList == null) {
                    objectList = new LinkedList<EncapsulatedObject>();
                    keyMap.put(key, objectList);
                }
            }
        }

        // Nothing checks whether this value is already pooled. Re-adding an equal value replaces
        // its objectMap entry while the list gains a second wrapper.
        EncapsulatedObject encapsObject = new EncapsulatedObject (object);
        synchronized(objectList) {
            objectList.add(encapsObject);
        }
        objectMap.put (object, encapsObject);
    }

    /**
     * This method will remove definitively an object from the pool
     *
     * @param key is the key to the object to remove
     * @param object is the object to remove
     * @return always null
     * @throws NoObjectInPoolException if there's no object of specified kind
     */
    public ValueType removeFromPool(KeyType key, Object object) throws NoObjectInPoolException {

        ValueType retObject = null;

        // An unknown value yields a null wrapper, and removing null from the list then matches
        // nothing.
        EncapsulatedObject encapsObject = objectMap.get(object);

        Collection<EncapsulatedObject> objectList = keyMap.get(key);
        if (objectList == null) {
            synchronized(keyMap) {
                objectList = keyMap.get(key);
                if (objectList == null) {
                    objectList = new LinkedList<EncapsulatedObject>();
                    keyMap.put(key, objectList);
                    logger.warn("No object of kind " + key + " in the pool");
                    throw ExceptionFactory.getException(NoObjectInPoolException.class, " No object of kind " + key + " in the pool");
                }
            }
        }

        synchronized(objectList) {
            // Removal goes through EncapsulatedObject.equals, which compares wrapped values, so
            // any wrapper around an equal value is removed.
            objectList.remove (encapsObject);
        }
        objectMap.remove (object);

        return retObject;
    }

    /**
     * This method returns the number of object in the pool of given type
     *
     * @param key is the key of the type of object you want to count
     * @return the number of objects in pool for a given key
     */
    public int getNumberInPool(KeyType key) {

        int retValue = 0;

        // An unknown key gets an empty list registered as a side effect and counts 0.
        Collection<EncapsulatedObject> objectList = keyMap.get(key);
        if (objectList == null) {
            synchronized(keyMap) {
                objectList = keyMap.get(key);
                if (objectList == null) {
                    objectList = new LinkedList<EncapsulatedObject>();
                    keyMap.put(key, objectList);
                }
            }
        }
        // Counts locked and free objects alike.
        retValue = objectList.size();

        return retValue;
    }

    /**
     * This class is a simple object which wraps the object put in the pool
     * This one offers mainly the capacity to lock the object
     *
     * By default, an EncapsulatedObject is not locked
     *
     *
     */
    private class EncapsulatedObject {

    	// Members
        // the object to encapsulate
        private ValueType object = null;

        // lock state, volatile as getAndLock reads it first without the monitor
        private volatile boolean locked = false;

        /**
         * This is the class simple constructor taking in argument
         *
         * @param object is the object to encapsulate
         */
        public EncapsulatedObject (ValueType object) {
            this.object = object;
        }

        /**
         * This method allows to get the encapsulated object
         * @return the encapsulated object
         */
        public ValueType getObject() {
            return this.object;
        }

        /**
         * This method allows to know if the object is locked or not
         *
         * @return true if the object is locked
         */
        public boolean isLocked() {
            return this.locked;
        }

        /**
         * This method locks the object
         */
        public void lock() {
            // Called only inside synchronized(this) in getAndLock, the same monitor that unlock
            // takes.
            this.locked = true;
        }

        /**
         * This method unlocks the object
         */
        public synchronized void unlock() {
            this.locked = false;
        }

        /**
         * @see Object#equals(Object)
         */
        public boolean equals (Object other) {
            EncapsulatedObject encapsulated = null;
            try {
                encapsulated = (EncapsulatedObject) other;
            } catch (Exception e) {
                return false;
            }
          return object.equals(encapsulated.getObject());
        }
    }
}
