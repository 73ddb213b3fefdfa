package ch.daldano.common.db.relation;

import ch.daldano.common.db.dao.DataSession;
import ch.daldano.common.exceptions.CommonRTException;
import ch.daldano.common.service.Registry;
import ch.daldano.common.utils.ReflectionUtils;
import ch.daldano.common.utils.StringUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassMap;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;

import org.apache.log4j.Logger;

/**
 * A RelationReader defines the need for a reading facility for a relation property.
 * It is basically the glue between Db4Java and an external DAO providing reading facilities.
 */
public class RelationReader implements RelationParameterHolder {

    //********************************************************************************************
    // Class members
    //********************************************************************************************
    /** Logger for this class*/
    private static final Logger logger = Logger.getLogger(RelationReader.class);
    
    //********************************************************************************************
    // Instance members
    //********************************************************************************************
    private final RelationDefinition propertyMapping;

    private final String serviceName;
    private final String readMethodName;
    private final String prefetchMethodName;
    private final List<AbstractReaderParameter> parameterList = new ArrayList<>();

    //********************************************************************************************
    // Constructors (own)
    //********************************************************************************************

    public RelationReader(RelationDefinition propertyMapping, String serviceName,
                          String methodName, String prefetchMethodName) {
        this.propertyMapping = propertyMapping;
        this.serviceName = serviceName;
        this.readMethodName = methodName;
        this.prefetchMethodName = prefetchMethodName;
    }

    //********************************************************************************************
    // Methods (own)
    //********************************************************************************************
    int getParameterCount() {
        // Counts top-level parameters only; the children of a composite parameter are not
        // included.
        return parameterList.size();
    }

    public boolean hasPrefetchMethod () {
        // Both null and the empty string mean no prefetch method.
        return (prefetchMethodName != null) && (! prefetchMethodName.equals(""));
    }

    /**
     * Back up the original getter by duplicating it and naming it according to the rule of the
     * the corresponding property mapping (see {@link RelationDefinition#getOriginalGetterName()}).
     * The dulicate is then being made public.
     *
     * @param clazz the class model for which the original getter must be backed up
     * @param getter the initial getter
     *
     * @see RelationDefinition#getOriginalGetterName()
     */
    public void backupGetter(CtClass clazz, CtMethod getter) {
        try {
            ClassMap fixedTypeMapping = getFixedMap (clazz);

            // Do something aboout original getter
            CtMethod backup = new CtMethod(getter, clazz, fixedTypeMapping);
            // The backup takes the original getter name and is made public so the generated getter
            // can call it.
            backup.setName(propertyMapping.getOriginalGetterName());
            backup.setModifiers (Modifier.PUBLIC);

            // if getter belongs to current class, we're all set
            if (!getter.getDeclaringClass().equals(clazz)) {
                // check if belongs to any of the parents
                if (!getterBelongsToParentClass(getter, clazz)) {
                    throw new RelationRTException("Getter '"+getter.getName()+"' doesn't belong to class '"+clazz.getName()+"' or one of its parent. I don't know what to do!");
                } else {
                    // Adds a getter calling parent
                    StringBuilder body = new StringBuilder();
                    // For an inherited getter the copied body is replaced by a call to the
                    // inherited implementation, so the backup still reads the parent's value from
                    // within clazz.
                    body.append("{                                                   ").append("\n");
                    body.append("  return super."+getter.getName()+"();").append("\n");
                    body.append("}                                                   ").append("\n");

                    if (logger.isDebugEnabled()) {
                        logger.debug ("Changing getter '" + getter.getName() + "'  with body : \n " + body.toString());
                    }

                    backup.setBody(body.toString());
                }
            }

            clazz.addMethod(backup);

        } catch (CannotCompileException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        }
    }

    /**
     * Does not add any new methods to add to the class bean model.
     * The parameter is only used as a type object to get some type mappings.
     */
    private ClassMap getFixedMap(CtClass clazz) {
        ClassMap fixedTypeMapping = new ClassMap();
        try {
            // ClassMap.fix stops javassist from mapping the superclass name to another name while
            // the method is copied, so references to the superclass in a copied getter keep
            // pointing at it.
            fixedTypeMapping.fix(clazz.getSuperclass());
        } catch (NotFoundException e) {
            throw new RelationRTException(e);
        }
        return fixedTypeMapping;
    }

    /**
     * A quick test to determine if the getter being referred belongs to the class being modelled
     * or one of its parent classes in the chain of hierarchy
     * @param getter the getter to have its inclusion in the model chack
     * @param clazz the class model
     * @return a boolean indicating if the getter belongs to the model
     */
    private boolean getterBelongsToParentClass(CtMethod getter, CtClass clazz) {
        // Walks up from clazz itself; a superclass that cannot be resolved ends the walk with
        // false, and a getter declared on java.lang.Object is never matched.
        CtClass current = clazz;
        while ((current != null) && !current.getName().equals("java.lang.Object")) { // for safety, let's hand a special check for java.lang.Object
            if (getter.getDeclaringClass().equals(current)) {
                return true;
            }
            try {
                current = current.getSuperclass();
            } catch (NotFoundException e) {
                current = null;
            }
        }
        return false;
    }

    /**
     * Get the DAO service doing the reading
     * @param registry the service registry to get the service from
     * @return the read service
     */
    private Object getService(Registry registry) {
        try {

            // Registry.getService(Object) is called reflectively with the configured service name.
            Method getDaoMethod = ReflectionUtils.getMethod(Registry.class,
                    "getService",
                    new Class[] {Object.class});

            return ReflectionUtils.invokeMethod(getDaoMethod, registry, new Object[] {serviceName});

        } catch (SecurityException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (NoSuchMethodException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        }
    }

    /**
     * When a relation obejct is created, register it against the relation system in order to
     * have the possibility of prefetching it.
     * @param session the session in which the relation is being registered
     * @param loadedObject the loaded object being set a relation into.
     */
    public void registerRelations (DataSession session, Object loadedObject) {
        String propertyClassName = propertyMapping.getPropertyClassName();
        try {
            // loadedObject must implement RelationHolder, otherwise the cast throws
            // ClassCastException.
            Object[] paramArray = this.buildParameterArray((RelationHolder) loadedObject);
            if (paramArray.length != 2) {
                throw new RelationRTException("Expected one single parameter per loaded object, got " + (paramArray.length - 1));
            }

            Object targetId = paramArray[1];

            session.registerRelation(Class.forName(propertyClassName), targetId);

        } catch (AbortException e) {
            // well, not much we can do -> get out and don't manage to resolve
        } catch (ClassNotFoundException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        }
    }

    public List<Object> prefetch (RelationHolder holder, Collection<Object> idList) {

        List<Class<?>> classesList = new ArrayList<>();
        classesList.add(Class.class);
        classesList.add(List.class);

        Class<?>[] classArray = classesList.toArray(new Class[0]);

        try {
            // The prefetch method is looked up on the service, like the read method, and takes the
            // property class and the list of ids; any result that is not a List is rejected.
            Object service = getService(holder.getRegistry());
            Method method = ReflectionUtils.getMethod(service.getClass(), prefetchMethodName, classArray);
            Object result = method.invoke(service, Class.forName(propertyMapping.getPropertyClassName()), new ArrayList<>(idList));
            if (!(result instanceof List)) {
                throw new RelationRTException("Unexpected prefetching result");
            }

            return (List) result;

        } catch (AbortException e) {
            // well, not much we can do -> get out and don't manage to resolve
            logger.debug(e, e);
            // Returns null when a parameter aborts; resolve ignores the result either way.
            return null;
        } catch (IllegalArgumentException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (IllegalAccessException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (InvocationTargetException e) {
            logger.error (e, e);
            throw new RelationRTException(e);
        } catch (SecurityException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (NoSuchMethodException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (ClassNotFoundException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        }
    }

    /**
     * Resolve returns the expected relation object using service and method provided during initialization
     * of the model definition file
     * @param holder the loaded holder which getter is being called for relation resolution
     * @return the read-in relation expected object
     */
    public Object resolve(RelationHolder holder) {

        Object[] paramArray = null;

        DataSession session;
        try {
            paramArray = this.buildParameterArray(holder);

            // Assigned inside the try so session is definitely assigned afterwards; the catch
            // leaves the method.
            session = null;
        } catch (AbortException e) {
            // well, not much we can do -> get out and don't manage to resolve
            return null;
        }

        // check if current object id has to be pre-fetched
        try {
            // If the lookup throws IllegalStateException, session stays null and prefetching is
            // skipped.
            session = DataSession.getDataSession();
        } catch (IllegalStateException e) {
            // no session, no pre-fetching ...
        }

        if (session != null && propertyMapping.isPrefetched()) {
            try {
                // find ids to prefetch
                if (paramArray.length != 2) {
                    throw new RelationRTException("Expected one single parameter per loaded object, got " + (paramArray.length - 1));
                }
                Object targetId = paramArray[1];

                Collection<Object> idsToPrefetch = session.getPrefetchList(Class.forName(propertyMapping.getPropertyClassName()));
                if (idsToPrefetch != null) {
                    // Prefetch only runs when other ids are already waiting, and the current id is
                    // added to that same collection. The prefetch result is discarded here; the
                    // plain read below still runs.
                    if (idsToPrefetch.size() > 0) {
                        idsToPrefetch.add(targetId);
                        this.prefetch(holder, idsToPrefetch);
                    }
                }
            } catch (AbortException e) {
                // prefetching aborted, go on with the plain resolution
            } catch (ClassNotFoundException e) {
                logger.error (e, e);
                throw new RelationRTException(e);
            }
        }

        // Then classes
        Class<?>[] classArray = this.buildClassArray(holder);

        try {
            Registry registry = holder.getRegistry();

            Object service = getService(registry);

            Method method = ReflectionUtils.getMethod(service.getClass(), readMethodName, classArray);
            // paramArray starts with the property Class, then one value per parameter, matching
            // classArray.
            return method.invoke(service, paramArray);

        } catch (AbortException e) {
            // well, not much we can do -> get out and don't manage to resolve
            logger.debug(e, e);
            // An AbortException from a parameter whose value is null or blank ends resolution with
            // null instead of an error.
            return null;
        } catch (IllegalArgumentException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (IllegalAccessException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (InvocationTargetException e) {
            logger.error (e, e);
            throw new RelationRTException(e);
        } catch (SecurityException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (NoSuchMethodException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        }
    }

    /**
     * Build the actual read parameter evaluating them based on the models
     * @param holder the holder for which the relation read is beeing performed
     * @return the read and evaluated parameters
     */
    private Object[] buildParameterArray (RelationHolder holder) {

        List<Object> objectList = new ArrayList<>();

        // add first the java class name
        try {
            // The property class always comes first, so the array is one longer than
            // parameterList; with two parameters it holds three entries.
            objectList.add(Class.forName(propertyMapping.getPropertyClassName()));
        } catch (ClassNotFoundException e) {
            logger.error (e, e);
            throw new RelationRTException(e);
        }

        // Then all actual object parameters (that's it in case of basic db reading
        for (AbstractReaderParameter parameter : parameterList) {
            objectList.add(parameter.getObject(holder));
        }

        return objectList.toArray(new Object[0]);
    }

    /**
     * Build a related class array for reflection support based on methodd names
     * @return the class table as made expected for reflection mechanisms
     */
    private Class<?>[] buildClassArray (RelationHolder holder) {
        List<Class<?>> classesList = new ArrayList<>();
        // Class.class pairs with the Class object that buildParameterArray puts first; both arrays
        // must keep the same order and length, or the read method lookup or its invocation fails.
        classesList.add(Class.class); // starting with first parameter

        for (AbstractReaderParameter parameter : parameterList) {
            classesList.add(parameter.getTypeClass(holder));
        }

        return classesList.toArray(new Class[0]);
    }

    /**
     * To avoid code duplication in the produced bean class, the static property readers map
     * is built only once for all the objects implemented in a given class tree.
     * Each actual object is then registered from the static Db4Java constructor (built-in into the
     * bean classes produced)
     *
     * There's a small performance hit of extraneous indired. calls caused bu this architecture,
     * however, as this is being made only once per class and object at construction time, it
     * is not considered a major concern.
     * @param className the name of the bean class holding the static property readers map
     */
    public void registerPropertyReader (String className) {
        try {
            Class<?> javaClazz = Class.forName(className);
            Method method = ReflectionUtils.getGetter(javaClazz, "propertyReadersMap");
            // Invoked with a null target, so the propertyReadersMap getter must be static; the map
            // it returns is shared by every instance of that class.
            Object uncastedMap = method.invoke(null);
            Map<String, RelationReader> propertyReadersMap = (Map<String, RelationReader>) uncastedMap;
            // Keyed by property name, the same key the generated getter uses for its lookup;
            // registering the same property again replaces the earlier reader.
            propertyReadersMap.put(propertyMapping.getName(), this);
        } catch (ClassNotFoundException e) {
            logger.error (e, e);
            throw new RelationRTException(e);
        } catch (IllegalArgumentException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (IllegalAccessException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (InvocationTargetException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (SecurityException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        } catch (NoSuchMethodException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        }
    }

    /**
     * Once the getter being modified, we need to alter it so that it resolves the relation
     * when not already done or returns the currently defined relation reference object
     * @param clazz the class model of the code being altered
     * @param getter the getter method to alter
     */
    public void processGetterModification(CtClass clazz, CtMethod getter, String className) {
        // Only the top-level parameter count is checked, so a composite parameter counts as one.
        // An empty name means no prefetch, as in hasPrefetchMethod.
        if (hasPrefetchMethod() && getParameterCount() > 1) {
            throw new RelationRTException("The 'prefetch' setting can only be set to true on property readers with one single parameter (it may be composite though)");
        }

        try {
            // The generated getter calls the backup made by backupGetter under the original getter
            // name, so backupGetter must have run on clazz first. It also needs a
            // propertyFetchedFlagMap field and a static getPropertyReadersMap() on the bean, with
            // this reader registered under the property name by registerPropertyReader.
            StringBuilder body = new StringBuilder();
            body.append("{                                                   ").append("\n");

            // Retrieve current reference value
            body.append("  Object resolvedValue = " + propertyMapping.getOriginalGetterName()+"(); ").append("\n");

            // if reference is null
            body.append("  if (resolvedValue == null) {                      ").append("\n");
            body.append("                                                    ").append("\n");

            // if not already fetched
            body.append("    Boolean fetchedFlag = (Boolean) propertyFetchedFlagMap.get(\""+propertyMapping.getName()+"\");").append("\n");

            // A null flag means never fetched. Once a fetch has been attempted the flag stays
            // TRUE, so a relation that resolved to null is not read again on later calls; a
            // non-null backing value skips the whole block.
            body.append("    if (fetchedFlag == null || !fetchedFlag.booleanValue()) {").append("\n");
            body.append("                                                    ").append("\n");

            // Fetch reference using static Map which holds readers
            body.append("      java.util.Map propertyReadersMap = getPropertyReadersMap(); ").append("\n");
            body.append("      "+RelationReader.class.getName()+" reader = ("+RelationReader.class.getName()+") propertyReadersMap.get(\""+propertyMapping.getName()+"\");").append("\n");
            body.append("                                                    ").append("\n");

            // resolve reference using stored reader
            body.append("      resolvedValue = reader.resolve(this);         ").append("\n");

            // mark reference as already
            body.append("      propertyFetchedFlagMap.put (\""+propertyMapping.getName()+"\", Boolean.TRUE);").append("\n");
            // The original setter below stores the resolved value, so later calls return it
            // through the original getter without going through the reader.
            body.append("                                                    ").append("\n");

            // call original setter using new value
            body.append("      " + propertyMapping.getOriginalSetterName()+"(("+className+")resolvedValue); ").append("\n");

            body.append("    }                                                 ").append("\n");
            body.append("  }                                                   ").append("\n");
            // returns original value resolved (or newly computed)
            body.append("  return (" + className+")resolvedValue;                             ").append("\n");

            body.append("}                                                   ").append("\n");

            if (logger.isDebugEnabled()) {
                logger.debug ("Changing getter '" + getter.getName() + "'  with body : \n " + body.toString());
            }

            // A getter declared on clazz is rewritten in place; an inherited one is left untouched
            // and a copy with the new body is added to clazz, overriding it.
            if (getter.getDeclaringClass().equals(clazz)) {
                getter.setBody(body.toString());
            } else {
                ClassMap fixedTypeMapping = getFixedMap (clazz);

                CtMethod newGetter = CtNewMethod.copy(getter, clazz, fixedTypeMapping);
                newGetter.setBody(body.toString());
                clazz.addMethod(newGetter);
            }

        } catch (CannotCompileException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        }
    }

    public String getMethodName() {
        return this.readMethodName;
    }

    @Override
    public void addParameter(AbstractReaderParameter parameter) {
        // Order of addition is the order of the read method's arguments after the leading Class.
        parameterList.add(parameter);
    }

    //********************************************************************************************
    // Property accessors
    //********************************************************************************************
    public List<AbstractReaderParameter> getParameterList() {
        return parameterList;
    }

    //********************************************************************************************
    // Inner classes
    //********************************************************************************************

    public static abstract class AbstractReaderParameter {

        private final String type;
        private final boolean abortIfNull;
        private String name;

        public AbstractReaderParameter (String type, boolean abortIfNull) {
            this.type = type;
            this.abortIfNull = abortIfNull;
        }

        public String getType() {
            return type;
        }

        protected boolean shouldAbortIfNull() {
            return abortIfNull;
        }

        public Class<?> getTypeClass(RelationHolder holder) {
            try {
                return Class.forName(getType());
            } catch (ClassNotFoundException e) {
                logger.error(e, e);
                throw new RelationRTException(e);
            }
        }

        public abstract Object getObject(RelationHolder holder);

        protected String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class RelationReaderParameterPath extends AbstractReaderParameter {

        private String path;

        public RelationReaderParameterPath (String type, String path, boolean abortIfNull) {
            super (type, abortIfNull);
            this.path = path;
        }

        @Override
        public Class<?> getTypeClass (RelationHolder holder) {
            if (getType() != null) {
                return super.getTypeClass(holder);
            } else {
                // With no declared type the class comes from the current value, so the path is
                // read once for the type and again when the value itself is built.
                return StringUtils.extractEffectiveClass(getObject(holder));
            }
        }

        @Override
        public Object getObject(RelationHolder holder) {
            Object value = ReflectionUtils.getValueFromPath(holder, path);
            // Blank strings count as missing, same as null. Without abortIfNull the value is
            // returned unchanged, so a blank string is passed on as it is.
            if ((value != null) && (!(value instanceof String) || !StringUtils.isBlank((String) value))) {
                return value;
            } else {
                if (shouldAbortIfNull()) {
                    throw new AbortException("value on path '"+path+"' is null.");
                }
                return value;
            }
        }
    }

    public static class RelationReaderParameterValue extends AbstractReaderParameter {

        private final String value;

        public RelationReaderParameterValue (String type, String value, boolean abortIfNull) {
            super (type, abortIfNull);

            this.value = value;
        }

        @Override
        public Object getObject(RelationHolder holder) {
            Object retValue = null;
            Class<?> typeClass = getTypeClass(holder);
            // The string is converted according to the declared type; a malformed number throws
            // NumberFormatException. Types not listed here yield null.
            if (typeClass.equals(Integer.class)) {
                retValue = Integer.valueOf(value);
            } else if (typeClass.equals(Long.class)) {
                retValue = Long.valueOf(value);
            } else if (typeClass.equals(Short.class)) {
                retValue = Short.valueOf(value);
            } else if (typeClass.equals(Double.class)) {
                retValue = Double.valueOf(value);
            } else if (typeClass.equals(Float.class)) {
                retValue = Float.valueOf(value);

            } else if (typeClass.equals(Character.class)) {
                // Only the first character is kept; an empty value throws
                // StringIndexOutOfBoundsException.
                retValue = Character.valueOf(value.charAt(0));
            } else if (typeClass.equals(Class.class)) {
                try {
                    return Class.forName(value);
                } catch (ClassNotFoundException e) {
                    logger.error (e, e) ;

                    throw new RuntimeException ();
                }
            }

            return retValue;
        }
    }

    public static class CompositeRelationReaderParameter extends AbstractReaderParameter implements RelationParameterHolder {

        private final List<AbstractReaderParameter> parameterList = new ArrayList<>();

        public CompositeRelationReaderParameter (String type, boolean abortIfNull) {
            super (type, abortIfNull);
        }

        @Override
        public Class<?> getTypeClass (RelationHolder holder) {
            // The read method sees every composite parameter as Serializable, whatever concrete
            // class getObject builds.
            return Serializable.class;
        }

        protected Class<?> getInternalTypeClass(RelationHolder holder) {
            if (getType() != null) {
                return super.getTypeClass(holder);
            } else {
                // The composite object is built from its type, so without one there is nothing to
                // build.
                throw new RelationRTException("A composite reader parameter needs a type");
            }
        }

        @Override
        public Object getObject(RelationHolder holder) {
            try {
                Class<?> typeClass = getInternalTypeClass(holder);

                // The concrete type needs an accessible no-argument constructor.
                Object newObject = typeClass.newInstance();

                for (AbstractReaderParameter parameter : parameterList) {

                    Class<?> parameterTypeClass = parameter.getTypeClass(holder);

                    Method paramSetter = null;
                    // A named child parameter uses the setter for that name; an unnamed one takes
                    // the first setter whose argument type accepts its type class, so setter order
                    // decides between candidates.
                    if (parameter.getName() != null) {
                        paramSetter = ReflectionUtils.getSetter(typeClass, parameter.getName(), parameterTypeClass);
                    } else {
                        // find first setter taking param type class
                        paramSetter = findSetter (typeClass, parameterTypeClass);
                    }

                    paramSetter.invoke(newObject, parameter.getObject(holder));
                }

                return newObject;

            } catch (SecurityException e) {
                logger.error (e, e);
                throw new RelationRTException(e);
            } catch (NoSuchMethodException e) {
                logger.error (e, e);
                throw new RelationRTException(e);
            } catch (IllegalArgumentException e) {
                logger.error (e, e);
                throw new RelationRTException(e);
            } catch (InvocationTargetException e) {
                logger.error (e, e);
                throw new RelationRTException(e);
            } catch (InstantiationException e) {
                logger.error (e, e);
                throw new RelationRTException(e);
            } catch (IllegalAccessException e) {
                logger.error (e, e);
                throw new RelationRTException(e);
            }
        }

        private Method findSetter (Class<?> typeClass, Class<?> paramTypeClass) {

            List<Method> setterList = ReflectionUtils.getSetters(typeClass, true);

            Method setter = null;
            for (Method method : setterList) {
                // Setters with no parameter are skipped; only the first argument type is compared.
                if (method.getParameterTypes().length < 1) {
                    continue;
                }
                Class<?> methodParamType = method.getParameterTypes()[0];
                if (methodParamType.isAssignableFrom(paramTypeClass)) {
                    setter = method;
                    break;
                }
            }

            if (setter == null) {
                throw new RelationRTException("Could not find any setter for value type '"+paramTypeClass+"' on type '"+typeClass+"'");
            }
            return setter;
        }

        @Override
        public void addParameter(AbstractReaderParameter parameter) {
            parameterList.add(parameter);
        }
    }

    /**
     * Thrown by path parameters with abortIfNull set; resolve then returns null and
     * registerRelations registers nothing.
     */
    static class AbortException extends CommonRTException {

        /** Identifies class as serializable */
        private static final long serialVersionUID = -3541201918808762761L;

        //**********************************************************************************************
        // Constructors
        //**********************************************************************************************

        public AbortException (String message) {
            super (message);
        }
    }

    public static class CodedRelationReader extends RelationReader {

        public CodedRelationReader(RelationDefinition propertyMapping, String serviceName,
                                   String sourcePath) {
            // Fixed to a "read" method and a "readAll" prefetch method, with one Serializable
            // parameter taken from sourcePath that aborts resolution when null or blank.
            super(propertyMapping, serviceName, "read", "readAll");

            super.addParameter(new RelationReaderParameterPath("java.io.Serializable", sourcePath, true));
        }
    }

}
