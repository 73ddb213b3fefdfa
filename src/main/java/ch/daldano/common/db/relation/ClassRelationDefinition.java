/*
 * Keeps, for one class name, the relation property mappings to apply and a set of dependency class
 * names, and rewrites that class's bytecode with Javassist. Callers can trim the dependencies to
 * the classes in play, remove them one by one with dependencyHandled, and poll stillHasDependecies
 * to decide when the class is ready. processClassModification adds a marker field, a static
 * registry with accessors, reader and writer maps, and a per-instance fetched-flag map. It makes
 * the class implement RelationHolder, lets each mapping rewrite its accessors, then defines the
 * class in the context class loader. Afterwards registerRegistry pushes a Registry into the loaded
 * class, and registerRelations hands each loaded object to the prefetched mappings.
 */
package ch.daldano.common.db.relation;

import ch.daldano.common.db.dao.DataSession;
import ch.daldano.common.service.Registry;
import ch.daldano.common.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;

import org.apache.log4j.Logger;

public class ClassRelationDefinition {
	
	private static final Logger logger = Logger.getLogger(ClassRelationDefinition.class);
	
	private final String className;
	/**
	 * Filled by addPropertyMapping; while it is empty, processClassModification and
	 * registerPropertyHandlersModification do nothing.
	 */
	private final List<RelationDefinition> propertyMappings = new ArrayList<RelationDefinition>();
	/**
	 * The set passed to the constructor is stored as is, so the mutators below also change the
	 * caller's set.
	 */
	private final Set<String> dependencies;
	
	public ClassRelationDefinition (String className, Set<String> dependencies) {
		this.className = className;
		this.dependencies = dependencies;
	}

	/**
	 * Collects the names first and removes them afterwards, because removing from a java.util set
	 * while iterating it throws ConcurrentModificationException; e.g. dependencies {A, B} with
	 * list [A] leaves {A}.
	 */
	public void limitDependenciesTo(Collection<String> effectiveClassNameList) {
		List<String> toBeRemoved = new ArrayList<String>();
		for (String dependency : dependencies) {
			if (!effectiveClassNameList.contains (dependency)) {
				toBeRemoved.add (dependency);
			}
		}
		for (String depToBeRemoved : toBeRemoved) {
			dependencies.remove(depToBeRemoved);
		}
	}

	/**
	 * Removing a name that is not present leaves the set unchanged.
	 */
	public void dependencyHandled(String dependency) {
		dependencies.remove(dependency);
	}

	public void addDependency(String dependency) {
		dependencies.add(dependency);
	}
	
	/**
	 * Becomes false once every dependency has been handled or trimmed away.
	 */
	public boolean stillHasDependecies() {
		return dependencies.size() > 0;
	}

	public void registerPropertyHandlersModification(ClassPool pool) {
		if (hasAnyPropertyMappings()) {
			for (RelationDefinition propertyMapping : propertyMappings) {
				// Each mapping registers its reader and writer under this owning class name.
				propertyMapping.registerPropertyHandlers (className);
			}
		}
	}
	
	/**
	 * Returns true only when this call rewrote and defined the class; it returns false when there
	 * are no mappings or the marker field already exists.
	 */
	public boolean processClassModification (ClassPool pool) {
		boolean hasMadeChange = false;
		if (hasAnyPropertyMappings()) {
			try {
				CtClass clazz = pool.get(className);
				
				// make sure pruning is stopped
				clazz.stopPruning(true);
				
				// Make sure the class definition is in a defrozen state
				clazz.defrost();
				
				// Let's check if the class has already been modified
				CtField modificationMarkerField = null;
				// getDeclaredField throws NotFoundException instead of returning null, so absence
				// is turned into null here; an existing marker means an earlier call already
				// rewrote the class and everything below is skipped.
				try {
					modificationMarkerField = clazz.getDeclaredField("modificationMarker");
				} catch (NotFoundException e) {
					// ignored
				}
				
				if (modificationMarkerField == null) {
					// If not we update it
					logger.info ("Processing modifications on class " + className);
					
					// First add marker field
					CtClass booleanClass = pool.get ("java.lang.Boolean");
					// The marker field is never assigned; only its presence is checked.
					modificationMarkerField = new CtField(booleanClass, "modificationMarker", clazz);
					modificationMarkerField.setModifiers (Modifier.setPrivate(Modifier.STATIC));
					clazz.addField (modificationMarkerField);
					
					// Then registry field
					CtField registryField = null;
					try {
						// Javassist's getField also searches superclasses and interfaces, so a
						// registry field inherited from a parent suppresses the new field and its
						// accessors.
						registryField = clazz.getField("registry");
					} catch (NotFoundException e) {
						// ignored, this is expected
					}
					if (registryField == null) {
						CtClass registryClass = pool.get (Registry.class.getName());
						registryField = new CtField(registryClass, "registry", clazz); 
						registryField.setModifiers (Modifier.setPrivate(Modifier.STATIC));
						clazz.addField(registryField, "null");
						
						CtMethod registryGetter = CtNewMethod.getter("getRegistry", registryField);
						registryGetter.setModifiers(Modifier.PUBLIC);
						clazz.addMethod(registryGetter);
						
						// Compiled from Java source against clazz; it writes the static field, so
						// one Registry is shared by every instance of the class.
						CtMethod registrySetter = CtNewMethod.make(
								"public static void setRegistry ("+Registry.class.getName()+" holder) { registry = holder; } ", 
								clazz);
						clazz.addMethod(registrySetter);					
					}
					
					// Then propertyWritersMap fields
					CtField propertyWritersMapField = null;
					try {
						propertyWritersMapField = clazz.getField("propertyWritersMap");
					} catch (NotFoundException e) {
						// ignored, this is expected
					}
					if (propertyWritersMapField == null) {
						CtClass propertyWritersMapClass = pool.get("java.util.HashMap");
						propertyWritersMapField = new CtField(propertyWritersMapClass, "propertyWritersMap", clazz); 
						propertyWritersMapField.setModifiers (Modifier.setPrivate(Modifier.STATIC));
						
						clazz.addField(propertyWritersMapField, "new java.util.HashMap()");
						
						CtMethod propertyWritersGetter = CtNewMethod.getter("getPropertyWritersMap", propertyWritersMapField);
						propertyWritersGetter.setModifiers(Modifier.setPublic(Modifier.STATIC));
						clazz.addMethod(propertyWritersGetter);					
					}
					
					// Then propertyReadersMap fields
					CtField propertyReadersMapField = null;
					try {
						propertyReadersMapField = clazz.getField("propertyReadersMap");
					} catch (NotFoundException e) {
						// ignored, this is expected
					}
					if (propertyReadersMapField == null) {
						CtClass propertyReadersMapClass = pool.get("java.util.HashMap");
						propertyReadersMapField = new CtField(propertyReadersMapClass, "propertyReadersMap", clazz); 
						propertyReadersMapField.setModifiers (Modifier.setPrivate(Modifier.STATIC));
						
						clazz.addField(propertyReadersMapField, "new java.util.HashMap()");
						
						CtMethod propertyReadersGetter = CtNewMethod.getter("getPropertyReadersMap", propertyReadersMapField);
						propertyReadersGetter.setModifiers(Modifier.setPublic(Modifier.setPrivate(Modifier.STATIC)));
						clazz.addMethod(propertyReadersGetter);					
					}
					
					// Then propertyFetchedFlagMap fields
					CtField propertyFetchedFlagMapField = null;
					try {
						propertyFetchedFlagMapField = clazz.getField("propertyFetchedFlagMap");
					} catch (NotFoundException e) {
						// ignored, this is expected
					}
					if (propertyFetchedFlagMapField == null) {
						CtClass propertyFetchedFlagMapClass = pool.get("java.util.HashMap");
						propertyFetchedFlagMapField = new CtField(propertyFetchedFlagMapClass, "propertyFetchedFlagMap", clazz); 
						// Unlike the maps above, this field is not static, so each object carries
						// its own fetched-flag map.
						propertyFetchedFlagMapField.setModifiers(Modifier.PROTECTED);
						
						clazz.addField(propertyFetchedFlagMapField, "new java.util.HashMap()");
						
						CtMethod propertyFetchedFlagMapGetter = CtNewMethod.getter("getPropertyFetchedFlagMap", propertyFetchedFlagMapField);
						propertyFetchedFlagMapGetter.setModifiers(Modifier.setPublic(Modifier.PRIVATE));
						clazz.addMethod(propertyFetchedFlagMapGetter);					
						
						// The setter stores a shallow clone, so later changes to the caller's map
						// do not reach the object; a null argument fails on the clone call.
						CtMethod propertyFetchedFlagMapSetter = CtNewMethod.make(
								"public void setPropertyFetchedFlagMap (java.util.HashMap fetchedFlagMap) { propertyFetchedFlagMap = (java.util.HashMap) fetchedFlagMap.clone(); } ", 
								clazz);
						clazz.addMethod(propertyFetchedFlagMapSetter);
					}
					
					// implementing RelationHolder
					CtClass relationHolderInterface = pool.get(RelationHolder.class.getName());
					// RelationHolder requires getRegistry, which the generated getter supplies;
					// registerRegistry uses this interface to tell rewritten classes apart.
					clazz.addInterface(relationHolderInterface);
					
					// Then we process each property for which it has been asked to be processed
					for (RelationDefinition propertyMapping : propertyMappings) {
						// Each mapping finds and rewrites its own getter and setter on this same
						// CtClass before the class is defined below.
						propertyMapping.processPropertyModification (clazz, pool);
					}

					// Roll this up
					pool.toClass(clazz,  Thread.currentThread().getContextClassLoader(), null);

					// re-enable pruning
					clazz.stopPruning(false);
					
					// Reached only after toClass has defined the rewritten class in the context
					// class loader and pruning has been turned back on.
					hasMadeChange = true;
				}
				
			} catch (NotFoundException e) {
				// Both Javassist checked exceptions are logged and rethrown unchecked, so a
				// failure aborts the caller's processing.
				logger.error (e, e);
				throw new RelationRTException (e);
			} catch (CannotCompileException e) {
				logger.error (e, e);
				throw new RelationRTException (e);
			}
		}
		return hasMadeChange;
	}

	private boolean hasAnyPropertyMappings() {
		return propertyMappings.size() > 0;
	}

	public void addPropertyMapping(RelationDefinition mapping) {
		propertyMappings.add(mapping);
	}

	public List<RelationDefinition> getPropertyMappings() {
		return propertyMappings;
	}

	public String getClassName() {
		return className;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		
		if (!(o instanceof ClassRelationDefinition)) {
			return false;
		}
		
		// Equality uses the class name alone, so two definitions for one class with different
		// mappings or dependencies count as equal.
		return getClassName().equals(((ClassRelationDefinition)o).getClassName());
	}
	
	@Override
	public int hashCode() {
		return getClassName().hashCode();
	}

	/**
	 * Loads the class with Class.forName and sets its registry only if it implements
	 * RelationHolder; any other class is skipped silently.
	 */
	public void registerRegistry (Registry registry) {
		
		try {
			Class<?> clazz = Class.forName (getClassName());
			if (RelationHolder.class.isAssignableFrom(clazz)) {
				Method setter = ReflectionUtils.getSetter (clazz, "registry", Registry.class);
				// The generated setRegistry is static, so the Class passed as target is ignored
				// and one call covers every instance.
				setter.invoke(clazz, registry);
			}				
		} catch (ClassNotFoundException e) {
			logger.error (e, e);
			// Each reflective failure is logged and wrapped in a plain RuntimeException rather
			// than RelationRTException.
			throw new RuntimeException (e);
		} catch (SecurityException e) {
			logger.error (e, e);
			throw new RuntimeException (e);
		} catch (NoSuchMethodException e) {
			logger.error (e, e);
			throw new RuntimeException (e);
		} catch (IllegalArgumentException e) {
			logger.error (e, e);
			throw new RuntimeException (e);
		} catch (IllegalAccessException e) {
			logger.error (e, e);
			throw new RuntimeException (e);
		} catch (InvocationTargetException e) {
			logger.error (e, e);
			throw new RuntimeException (e);
		}

	}

	public void registerRelations(DataSession session, Object loadedObject) {
        for (RelationDefinition propertyMapping : propertyMappings) {
        	// Mappings whose reader has no prefetch method are skipped.
        	if (propertyMapping.isPrefetched()) {
        		propertyMapping.registerRelations (session, loadedObject);
        	}
        }
	}

}
