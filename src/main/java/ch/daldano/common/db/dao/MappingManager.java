/*
 * Scans the class path for mapping files ending in .map.xml and builds from them a singleton that
 * getService stores in the registry. Relation elements become per-class relation definitions.
 * Those definitions are applied through a javassist class pool in dependency order, and the ones
 * the pool step accepts are wired to the registry and later used by registerRelations on loaded
 * objects. Field, id and component elements become one MappingHandler per class, which maps
 * property paths to table columns and records read-only paths; getMappingHandler returns it. All
 * of this runs in the constructor, and the public lookups only read the maps it filled.
 */
package ch.daldano.common.db.dao;

import ch.daldano.common.db.relation.ClassRelationDefinition;
import ch.daldano.common.db.relation.RelationDefinition;
import ch.daldano.common.db.relation.RelationDefinitionException;
import ch.daldano.common.db.relation.RelationParameterHolder;
import ch.daldano.common.db.relation.RelationReader;
import ch.daldano.common.db.relation.RelationWriter;
import ch.daldano.common.db.relation.resource.ClassPathResourceFinder;
import ch.daldano.common.db.relation.resource.ResourceFinder;
import ch.daldano.common.exceptions.CommonBusinessException;
import ch.daldano.common.exceptions.CommonRTException;
import ch.daldano.common.resource.Resource;
import ch.daldano.common.service.Registry;
import ch.daldano.common.utils.StringUtils;
import ch.daldano.common.xml.XMLException;
import ch.daldano.common.xml.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.LoaderClassPath;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MappingManager {

    private static Logger logger = Logger.getLogger(MappingManager.class);

    // mapping files related
    private static final String RESOURCE_PATTERN = "classpath*:/**/*.map.xml";

    /**
     * Element and attribute names for relation markup; S_TAG_ATTR_CLASS has the same text as
     * S_TAG_ATT_CLASS below, which the root-element and property parsing use instead.
     */
    private static final String S_TAG_ATTR_PACKAGE = "package";
    private static final String S_TAG_ATTR_KIND = "kind";
    private static final String S_TAG_ATTR_DEST_PATH = "dest-path";
    private static final String S_TAG_ATTR_SOURCE_PATH = "source-path";
    private static final String S_TAG_ATTR_METHOD = "method";
    private static final String S_TAG_EL_RELATION = "relation";
    private static final String S_TAG_ATTR_CLASS = "class";
    private static final String S_TAG_ATTR_NO_WRITER = "no-writer";
    private static final String S_TAG_EL_WRITER = "writer";
    private static final String S_TAG_EL_TARGET = "target";
    private static final String S_TAG_EL_READER = "reader";
    private static final String S_TAG_ATTR_SERVICE = "service";
    private static final String S_TAG_ATTR_PREFETCH = "prefetch";
    private static final String S_TAG_EL_READER_PARAM = "reader-param";
    private static final String S_TAG_ATTR_TYPE = "type";
    private static final String S_TAG_ATTR_VALUE = "value";
    private static final String S_TAG_ATTR_PATH = "path";
    private static final String S_TAG_ATTR_ABORT_IF_NULL = "abort-if-null";
    private static final String S_TAG_EL_OBJECT_PARAM = "object-param";
    private static final String S_TAG_ATTR_NAME = "name";

    /**
     * Key under which getService looks up and stores the single instance, with application scope.
     */
    public static final String SERVICE_APPLICATION_CONTEXT_KEY = "MappingHandler";
    /**
     * Names read from the root element and from its field, id and component children when building
     * MappingHandler instances.
     */
    private static final String S_TAG_ATT_TABLE = "table";
    private static final String S_TAG_ATT_CLASS = "class";
    private static final String S_TAG_ATT_PACKAGE = "package";
    private static final String S_TAG_ELT_FIELD = "field";
    private static final String S_TAG_ATT_READONLY = "readonly";
    private static final String S_TAG_ELT_PROPERTY = "property";
    private static final String	S_TAG_ELT_ID = "id";
    private static final String S_TAG_ELT_COMPONENT = "component";
    private static final String	S_TAG_ELT_COLUMN = "column";
    private static final String S_TAG_ATT_PROPERTY = "property";
    public static final String S_MAPPING_FILE_SUFIX = ".map.xml";

    /**
     * javassist pool created in initialize and handed to every class modification and property
     * handler registration step.
     */
    private ClassPool pool = null;

    /**
     * Keyed by the Class object returned from Class.forName, so getMappingHandler matches only
     * that exact class object and returns null for anything else.
     */
    private Map<Class<?>,MappingHandler> mappings = null;

    /**
     * Keyed by fully qualified class name; holds only the definitions whose
     * processClassModification returned true, and only these are registered with the registry and
     * consulted by registerRelations.
     */
    private final Map<String, ClassRelationDefinition> relationsDefinition = new HashMap<String, ClassRelationDefinition>();

    /**
     * Check-then-store under the class lock, so two callers going through this method cannot both
     * build an instance. The first call pays for the whole scan and enhancement; if it throws,
     * nothing is stored and the next call tries again.
     */
    public static synchronized MappingManager getService(Registry serviceManager) throws CommonBusinessException {
    	MappingManager service = (MappingManager) serviceManager.getService(MappingManager.SERVICE_APPLICATION_CONTEXT_KEY);
        if (service == null) {
        	service = new MappingManager(serviceManager);
            serviceManager.storeService(MappingManager.SERVICE_APPLICATION_CONTEXT_KEY, Registry.Scope.APPLICATION, service);
            logger.info("Created service " + MappingManager.SERVICE_APPLICATION_CONTEXT_KEY);
        }
        return service;
    }

    /**
     * All setup happens in initialize; a failure there leaves no instance behind.
     */
    MappingManager(Registry serviceManager) throws CommonBusinessException {
        initialize(serviceManager);
    }

    /**
     * This function loads all resources whose name matches {@link #RESOURCE_PATTERN} and
     * initializes mappings accordingly.
     */
    private void initialize(Registry serviceManager) throws CommonBusinessException {

        // Recreated on every initialization, so the handlers always come from the scan done by
        // this instance.
        mappings = new HashMap<Class<?>, MappingHandler>();

        Map<String, Resource> mappingFiles = new HashMap<String, Resource>();

        // The loop below reads only what the search puts into mappingFiles, keyed by name.
        ResourceFinder finder = new ClassPathResourceFinder(mappingFiles);
        finder.searchAndProcessResources(RESOURCE_PATTERN);

        // 1. collect definitions
        ClassPool.doPruning = true;
        // doPruning, set just above, is a static javassist switch, so it applies JVM-wide.
        // Appending the context class loader lets the shared default pool find classes that the
        // calling thread can see.
        pool = ClassPool.getDefault();
        pool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));

        // Keeps each parsed root so step 3 reuses it instead of parsing the file a second time.
        Map<Resource, Element> loadedMapping = new HashMap<Resource, Element>();

        // Keyed by qualified class name; when two files map the same class, the file read later
        // replaces the earlier definition.
        Map<String, ClassRelationDefinition> tempPreparedDefinitions = new HashMap<String, ClassRelationDefinition>();

        // Order follows HashMap iteration and is not fixed; enhancement order comes from
        // dependencies, not from this loop.
        for (Resource mappingFile : mappingFiles.values()) {

            // load XML definition
            Element mapping = loadMappingFile (mappingFile);
            // loadMappingFile throws rather than returning null, so every stored root is a parsed
            // element.
            loadedMapping.put(mappingFile, mapping);

            // An XMLException inside is only logged, so that file contributes no relation
            // definition but still reaches property mapping in step 3.
            buildClassMapping(tempPreparedDefinitions, mapping);
        }

        // 1.5 limit dependency set to known classes
        for (ClassRelationDefinition definition : tempPreparedDefinitions.values()) {
            // Each definition receives the names of all mapped classes. enhanceClasses only ever
            // clears dependencies on names in this set, so any other dependency left in place
            // would stall it and be reported as a cycle.
            definition.limitDependenciesTo(tempPreparedDefinitions.keySet());
        }

        // 2. enhance classes with loaded informations in correct order
        enhanceClasses(tempPreparedDefinitions);

        // 3. handle property mappings
        for (Resource mappingFile : loadedMapping.keySet()) {

            // This runs only after enhanceClasses has handled every definition, and it is the step
            // that loads each mapped class with Class.forName.
            Element mapping = loadedMapping.get(mappingFile);
            handlePropertyMapping(mapping);
        }

        // 4. register relation service for generated classes
        for (ClassRelationDefinition definition : relationsDefinition.values()) {

            // Only the definitions kept by enhanceClasses reach this call.
            definition.registerRegistry(serviceManager);
        }
    }

    /**
     * Looks up by the object's exact runtime class name, so an instance of a subclass or of a
     * generated subtype is ignored unless that name has its own kept definition.
     */
    public void registerRelations(DataSession session, Object loadedObject) {
        ClassRelationDefinition definition = relationsDefinition.get(loadedObject.getClass().getName());
        if (definition != null) {
            definition.registerRelations(session, loadedObject);
        }
    }

	/**
	 * Both attributes on the root element are optional here. Any XMLException is logged and
	 * swallowed, so no definition is added for that file.
	 */
	public void buildClassMapping(Map<String, ClassRelationDefinition> tempPreparedDefinitions, Element mapping) {
        try {
            String packageName = XMLHelper.getAttribute (mapping, S_TAG_ATT_PACKAGE, false);
            String className = XMLHelper.getAttribute (mapping, S_TAG_ATT_CLASS, false);

            internalBuildRelationMapping(tempPreparedDefinitions, mapping, className, packageName);

        } catch (XMLException e) {
            logger.error (e, e);
        }
    }

    /**
     * With package "p" and class "Order" the result is "p.Order"; "q.Order" stays as given because
     * it already has a dot; with no package the class name is returned unchanged.
     */
    private String getMappingClassName(String packageName, String className) {
    	if (packageName != null // package specified
    			&& !className.contains(".")) { // class not fully qualified
    		// prepend class name with package
    		return packageName + "." + className;
    	} else {
    		return className;
    	}
    }

    /**
     * Resolves the class name, collects the names of related classes, parses every relation into
     * the new definition and stores it in the prepared map under the resolved name.
     */
    private ClassRelationDefinition internalBuildRelationMapping(final Map<String, ClassRelationDefinition> tempPreparedDefinitions, final Node classMapping,
            String className, String packageName) throws XMLException {

    	className = getMappingClassName(packageName, className);

        ClassRelationDefinition classRelationDef = null;

        // discover dependencies
        Set<String> dependencies = new HashSet<String>();
        // Relations without a class attribute are skipped here. A relation to the class itself is
        // left out so that enhanceClasses never makes a class wait on itself.
        for (Node childNode : XMLHelper.listSubNodes (classMapping, S_TAG_EL_RELATION)) {
            Node dependencyClassNameNode = childNode.getAttributes().getNamedItem(S_TAG_ATTR_CLASS);
            if (dependencyClassNameNode != null) {
            	String dependencyClassName = dependencyClassNameNode.getNodeValue();
            	if (dependencyClassName != null) {
            		dependencyClassName = getMappingClassName(packageName, dependencyClassName);
            		if (!dependencyClassName.equals(className)) {
            			dependencies.add(dependencyClassName);
            		}
            	}
            }
        }

        classRelationDef = new ClassRelationDefinition(className, dependencies);
        // Any exception from relation parsing leaves the class out of the prepared map, because
        // the put below is never reached.
        buildRelationsMapping(classMapping, classRelationDef, packageName);

        tempPreparedDefinitions.put(className, classRelationDef);

        // Every relation must carry a class attribute, and a missing one fails here. The value is
        // resolved as above, and a relation to the class itself adds no dependency.
        for (Node relationNode : XMLHelper.listSubNodes (classMapping, S_TAG_EL_RELATION)) {
            Node depClassNameNode = relationNode.getAttributes().getNamedItem(S_TAG_ATTR_CLASS);
            if (depClassNameNode == null) {
                throw new RelationDefinitionException("No '" + S_TAG_ATTR_CLASS + "' attribute under '" + relationNode.getNodeName() + "' for class " + className);
            }
            String dependencyClassName = getMappingClassName(packageName, depClassNameNode.getNodeValue());
            if (!dependencyClassName.equals(className)) {
                classRelationDef.addDependency(dependencyClassName);
            }
        }

        return classRelationDef;
    }

    /**
     * The kind decides the definition type. "default" needs a class and takes its reader and
     * writer from child elements; "coded" needs a class and uses the optional service and
     * no-writer attributes. Any other non-empty kind is loaded as a class name and built
     * reflectively. Definitions are added in document order.
     */
    private void buildRelationsMapping(Node classMapping, ClassRelationDefinition classRelationDefinition, String packageName) throws XMLException {

        for (Node relationMapping : XMLHelper.listSubNodes(classMapping, S_TAG_EL_RELATION)) {

            String name = XMLHelper.getAttribute(relationMapping, S_TAG_ATTR_NAME, "No '" + S_TAG_ATTR_NAME + "' attribute under '" + S_TAG_EL_RELATION + "' tag in mapping file");

            String className = XMLHelper.getAttribute(relationMapping, S_TAG_ATTR_CLASS);
            if (className != null) {
            	className = getMappingClassName(packageName, className);
            }

            String kind = XMLHelper.getAttribute(relationMapping, S_TAG_ATTR_KIND, "No '" + S_TAG_ATTR_KIND + "' attribute under '" + S_TAG_EL_RELATION + "' tag in mapping file");

            String serviceName = XMLHelper.getAttribute(relationMapping, S_TAG_ATTR_SERVICE, false);

            boolean flagNoWriter = XMLHelper.getAttributeAsBoolean (relationMapping, S_TAG_ATTR_NO_WRITER, false);

            RelationDefinition relationDef = null;

            if (kind.equals("default")) {

                if (className == null) {
                    throw new RelationDefinitionException("Atribute '" + S_TAG_ATTR_CLASS + "' under '" + S_TAG_EL_RELATION + "' tag is missing or has no value in mapping file");
                }

                relationDef = new RelationDefinition(name, className);

                buildReaderMapping(relationMapping, relationDef);
                buildWriterMapping(relationMapping, relationDef);

            } else if (kind.equals("coded")) {

                if (className == null) {
                    throw new RelationDefinitionException("Atribute '" + S_TAG_ATTR_CLASS + "' under '" + S_TAG_EL_RELATION + "' tag is missing or has no value in mapping file");
                }

                relationDef = new RelationDefinition.CodedRelationDefinition(name, className, serviceName, flagNoWriter);

            } else if (StringUtils.isEmpty(kind)) {
                throw new RelationDefinitionException("Atribute '" + S_TAG_ATTR_KIND + "' under '" + S_TAG_EL_RELATION + "' tag has an unknown value in mapping file " + kind);
            } else {

                try {
                    // For kind "pkg.MyRelation" the class must be loadable, have a public
                    // constructor taking one String and be a RelationDefinition. Any failure,
                    // including one thrown inside customMappingParsing, is rewrapped below with
                    // the original as its cause.
                    Class<?> kindClazz = Class.forName(kind);

                    Constructor<?> constructorWithName = kindClazz.getConstructor(String.class);

                    relationDef = (RelationDefinition)constructorWithName.newInstance(name);

                    if (relationDef instanceof RelationDefinition.CustomRelationDefinition) {
                        ((RelationDefinition.CustomRelationDefinition)relationDef).customMappingParsing(relationMapping);
                    }

                } catch (Exception e) {
                    logger.error(e, e);
                    throw new RelationDefinitionException("Atribute '" + S_TAG_ATTR_KIND + "' under '" + S_TAG_EL_RELATION + "' tag has an invalid value in mapping file " + kind, e);
                }
            }

            classRelationDefinition.addPropertyMapping(relationDef);
        }
    }

    /**
     * Zero writer elements leave the writer unset. A second writer element aborts parsing with a
     * RelationDefinitionException.
     */
    private void buildWriterMapping(Node relationMapping, RelationDefinition relationDefinition) throws XMLException {
        boolean writerFound = false;

        for (Node writerMapping : XMLHelper.listSubNodes (relationMapping, S_TAG_EL_WRITER)) {

            if (writerFound) {
                throw new RelationDefinitionException("Found several '" + S_TAG_EL_WRITER + "' tags under same '" + S_TAG_EL_RELATION + "' tag");
            }
            writerFound = true;

            // Targets are added before setWriter, so the definition receives a fully built writer.
            RelationWriter writer = new RelationWriter(relationDefinition);
            buildTargetsMapping(writerMapping, writer);
            relationDefinition.setWriter (writer);
        }
    }

    /**
     * Each target needs both dest-path and source-path. Targets are added in document order.
     */
    private void buildTargetsMapping(Node writerMapping, RelationWriter writer) throws XMLException {
        for (Node targetMapping : XMLHelper.listSubNodes (writerMapping, S_TAG_EL_TARGET)) {

            String destPath = XMLHelper.getAttribute(targetMapping, S_TAG_ATTR_DEST_PATH, "No '" + S_TAG_ATTR_DEST_PATH + "' attribute under '" + S_TAG_EL_TARGET + "' tag in mapping file");

            String sourcePath = XMLHelper.getAttribute(targetMapping, S_TAG_ATTR_SOURCE_PATH, "No '" + S_TAG_ATTR_SOURCE_PATH + "' attribute under '" + S_TAG_EL_TARGET + "' tag in mapping file");

            RelationWriter.RelationWriterTarget target = new RelationWriter.RelationWriterTarget(destPath, sourcePath);

            writer.addTarget(target);
        }
    }

    /**
     * At most one reader is allowed. Its service and method attributes are required and prefetch
     * is optional; a missing prefetch is passed on as null.
     */
    private void buildReaderMapping(Node relationMapping, RelationDefinition relationDefinition) throws XMLException {
        boolean readerFound = false;

        for (Node readerMapping : XMLHelper.listSubNodes (relationMapping, S_TAG_EL_READER)) {

            if (readerFound) {
                throw new RelationDefinitionException("Found several '" + S_TAG_EL_READER + "' tags under same '" + S_TAG_EL_RELATION + "' tag");
            }
            readerFound = true;

            String serviceName = XMLHelper.getAttribute(readerMapping, S_TAG_ATTR_SERVICE, "No '" + S_TAG_ATTR_SERVICE + "' attribute under '" + S_TAG_EL_READER + "' tag in mapping file");

            String methodName = XMLHelper.getAttribute(readerMapping, S_TAG_ATTR_METHOD, "No '" + S_TAG_ATTR_METHOD + "' attribute under '" + S_TAG_EL_READER + "' tag in mapping file");

            String prefetchMethodName = XMLHelper.getAttribute(readerMapping, S_TAG_ATTR_PREFETCH);

            RelationReader reader = new RelationReader(relationDefinition, serviceName, methodName, prefetchMethodName);
            // Top-level reader parameters use reader-param; nested ones under a composite use
            // object-param.
            buildParametersMapping(readerMapping, reader, S_TAG_EL_READER_PARAM);
            relationDefinition.setReader(reader);
        }
    }

    /**
     * Picks the parameter kind from which attributes are present. With neither path nor value it
     * is composite, and its object-param children are parsed recursively into it. A value alone
     * gives a literal. A path gives a path parameter even if a value is also set. For example,
     * path="a.b" with value="5" yields a path parameter and ignores the value.
     */
    private void buildParametersMapping(Node paramHolderMapping,
            RelationParameterHolder paramHolder, String paramTag) throws XMLException {
        for (Node parameterMapping : XMLHelper.listSubNodes (paramHolderMapping, paramTag)) {

            String type = XMLHelper.getAttribute(parameterMapping, S_TAG_ATTR_TYPE);
            String value = XMLHelper.getAttribute(parameterMapping, S_TAG_ATTR_VALUE);
            String path = XMLHelper.getAttribute(parameterMapping, S_TAG_ATTR_PATH);

            boolean abortIfNull = XMLHelper.getAttributeAsBoolean (parameterMapping, S_TAG_ATTR_ABORT_IF_NULL, false);

            RelationReader.AbstractReaderParameter parameter = null;
            if (path == null && value == null) {
                parameter = new RelationReader.CompositeRelationReaderParameter (type, abortIfNull);
                buildParametersMapping (parameterMapping, (RelationReader.CompositeRelationReaderParameter)parameter, S_TAG_EL_OBJECT_PARAM);
            } else if (path == null) {
                parameter = new RelationReader.RelationReaderParameterValue(type, value, abortIfNull);
            } else {
                parameter = new RelationReader.RelationReaderParameterPath(type, path, abortIfNull);
            }

            String paramName = XMLHelper.getAttribute(parameterMapping, S_TAG_ATTR_NAME);
            if (paramName != null) {
                parameter.setName(paramName);
            }

            paramHolder.addParameter(parameter);
        }
    }

    /**
     * Works in passes. Each pass handles every definition with no remaining dependency, clears
     * that class from all definitions and removes it afterwards. A dependency cleared earlier in
     * the same pass can let a later class run in that pass too. With A→B and B→A, the first pass
     * handles nothing and records a size of 2; the second pass sees 2 again and throws.
     */
    private void enhanceClasses(Map<String, ClassRelationDefinition> tempPreparedDefinitions) {

        // Starts at -1, so the first pass can never match the size and throw.
        int oldCount = -1;

        while (tempPreparedDefinitions.size() > 0) {

            // if stagnating ... ensure we are doing the correct cleanup work
            if (oldCount == tempPreparedDefinitions.size()) {
                throw new RelationDefinitionException("A cycle has been detected. I cannot provide you with more informations so please debug me");
            }
            oldCount = tempPreparedDefinitions.size();

            List<String> toBeRemoved = new ArrayList<String>();
            for (String className : tempPreparedDefinitions.keySet()) {

                ClassRelationDefinition definition = tempPreparedDefinitions.get(className);
                if (!definition.stillHasDependecies()) {
                    // Classes where this returns false still count as handled for their
                    // dependants, but they are not kept for relation registration.
                    if (definition.processClassModification(pool)) {
                        relationsDefinition.put(className, definition);
                    }

                    for (ClassRelationDefinition other : tempPreparedDefinitions.values()) {
                        other.dependencyHandled(className);
                    }

                    toBeRemoved.add(className);
                }
            }

            // Removal waits until the pass ends, because removing entries while iterating keySet
            // would throw ConcurrentModificationException.
            for (String classToBeRemoved : toBeRemoved) {
                tempPreparedDefinitions.remove(classToBeRemoved);
            }
        }

        // Runs only after every class modification has finished, and only for the kept
        // definitions.
        for (ClassRelationDefinition definition : relationsDefinition.values()) {
            definition.registerPropertyHandlersModification(pool);
        }

    }

    /**
     * Builds a flat property-path-to-column map from top-level fields, the id and components, then
     * stores one handler per class. An XMLException aborts initialization. A class that cannot be
     * loaded is only logged, and that file gets no handler.
     */
    private void handlePropertyMapping(Element mapping) {

        // 1. handle simple class mapping
        try {
            if (mapping != null) {
                Map<String, String> propertyMapping = new HashMap<String, String>();
                Set<String> readOnlyAccessorSet = new HashSet<String>();

                String className = XMLHelper.getAttribute (mapping, S_TAG_ATT_CLASS, true);

                String packageName = XMLHelper.getAttribute (mapping, S_TAG_ATT_PACKAGE, false);
                // Unlike getMappingClassName, any non-blank package is prepended here, whether or
                // not the class name already contains dots.
                String realClassName = !StringUtils.isBlank(packageName) ? packageName+"."+className : className;

		Class<?> clazz = Class.forName(realClassName);

                String tableName = XMLHelper.getAttribute (mapping, S_TAG_ATT_TABLE, true);

                // The empty root keeps top-level fields under their plain property names.
                handleProperties(propertyMapping, readOnlyAccessorSet, mapping, "");

                // The id element is optional; when present without a property attribute, its
                // property defaults to "id".
                Element id = (Element) XMLHelper.findSubNode (mapping, S_TAG_ELT_ID, false);
                if (id != null) {
                    // handle id
                    String idProperty = XMLHelper.getAttribute (id, S_TAG_ATT_PROPERTY, false);
                    if (idProperty == null) {
                        idProperty = "id";
                    }

                    List<Node> subNodes = XMLHelper.listSubNodes (id, S_TAG_ELT_FIELD);
                    // A composite id prefixes its fields with the id property; for example, id
                    // property "key" with field "part" gives "key.part".
                    if (subNodes != null && subNodes.size() > 0) {
                        // handle id with multiple columns
                        handleProperties(propertyMapping, readOnlyAccessorSet, id, idProperty + ".");
                    } else {
                        // Simple id with only one field
                        String idColumn = XMLHelper.getChildText (id, S_TAG_ELT_COLUMN, true);
                        // A single-column id maps the id property directly to the required column
                        // text.
                        propertyMapping.put(idProperty, idColumn);

                        // For a single-column id, readonly is read from the id element itself; for
                        // a composite id, it is read from each field instead.
                        Boolean readonly = XMLHelper.getAttributeAsBoolean (id, S_TAG_ATT_READONLY, false);
                        if (readonly != null && readonly) {
                            readOnlyAccessorSet.add(idProperty);
                        }
                    }
                }

                // Every component needs a property attribute, which becomes the prefix of its
                // fields; for example, "addr" with field "city" gives "addr.city".
                List<Node> componentNodes = XMLHelper.listSubNodes (mapping, S_TAG_ELT_COMPONENT);
                for (Node componentNode : componentNodes) {
                    String componentProperty = XMLHelper.getAttribute (componentNode, S_TAG_ATT_PROPERTY, false);
                    if (componentProperty == null) {
                        throw new CommonRTException ("A component in mapping file for class " + clazz + " is missing the " + S_TAG_ATT_PROPERTY + ".");
                    }
                    handleProperties(propertyMapping, readOnlyAccessorSet, (Element)componentNode, componentProperty + ".");
                }

                MappingHandler mappingHandler = new MappingHandler(clazz);
                mappingHandler.setTableName(tableName);
                mappingHandler.setPropertyMapping(propertyMapping);
                mappingHandler.setReadOnlyAccessorSet(readOnlyAccessorSet);

                // A second file mapping the same class replaces the handler stored from the
                // earlier one.
                mappings.put (clazz, mappingHandler);
            }
        } catch (XMLException e) {
            logger.error (e, e);
            throw new CommonRTException (e);
        } catch (ClassNotFoundException e) {
            logger.error (e, e);
        }
    }

    /**
     * Returns null for any class with no handler, including a class whose file failed to load it.
     */
    public MappingHandler getMappingHandler (Class<?> clazz) {
        return mappings.get (clazz);
    }

	/**
	 * Each field needs column and property child text. Property "city" under root "addr." with
	 * column "CITY" stores "addr.city" → "CITY". A later field with the same path overwrites the
	 * column, but the read-only set only ever grows.
	 */
	private void handleProperties(Map<String, String> propertyMapping,
            Set<String> readOnlyAccessorSet, Element mapping, String root) throws XMLException {
        List<Node> subNodes = XMLHelper.listSubNodes (mapping, S_TAG_ELT_FIELD);
        for (Node fieldElement : subNodes) {
            String column = XMLHelper.getChildText (fieldElement, S_TAG_ELT_COLUMN, true);
            String property = XMLHelper.getChildText (fieldElement, S_TAG_ELT_PROPERTY, true);
            propertyMapping.put(root+property, column);

            Boolean readonly = XMLHelper.getAttributeAsBoolean (fieldElement, S_TAG_ATT_READONLY, false);
            if (readonly != null && readonly) {
                readOnlyAccessorSet.add(root+property);
            }
        }
    }

    /**
     * Returns the root element. Read and parse failures are wrapped in CommonRTException, which
     * aborts initialization. The file is closed either way.
     */
    private Element loadMappingFile(Resource mappingFile) {
        Element retElement = null;
        try (InputStream inStream = mappingFile.getInputStream()) {
            Document document = XMLHelper.getDocumentFromStream(inStream);
            retElement = document.getDocumentElement();
            return retElement;
        } catch (XMLException e) {
            logger.error (e, e);
            throw new CommonRTException (e);
        } catch (IOException e) {
            logger.error (e, e);
            throw new CommonRTException (e);
        }
    }

}
