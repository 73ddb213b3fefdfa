package ch.daldano.common.db.relation;

import ch.daldano.common.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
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
 * Rewrites the setters of a property through Javassist and, when an intercepted setter runs,
 * writes the new value into every registered target in the order they were added.
 */
public class RelationWriter {

    private static final Logger logger = Logger.getLogger(RelationWriter.class);

    private final RelationDefinition propertyMapping;
    private final List<RelationWriterTarget> targetList = new ArrayList<RelationWriterTarget>();

    public RelationWriter(RelationDefinition propertyMapping) {
        this.propertyMapping = propertyMapping;
    }

    public List<RelationWriterTarget> getTargetList() {
        return targetList;
    }

    /**
     * This method is used to write the setter Backup method, a public copy of
     * the given setter under the original setter name.
     * 
     * @param clazz is the class we are trying to modify.
     * @param setter is the method involved in that process.
     */
    public void backupSetter(CtClass clazz, CtMethod setter) {
        try {
            // Fixing clazz and its superclass keeps references to them unchanged in the copied
            // method instead of renaming them to the target class.
            ClassMap fixedTypeMapping = getFixedMap(clazz);
            CtMethod backup = new CtMethod(setter, clazz, fixedTypeMapping);
            backup.setName(propertyMapping.getOriginalSetterName());
            backup.setModifiers(Modifier.PUBLIC);
            
            // When the setter is inherited, the copy's body is replaced by a call to the base
            // implementation; a setter declared in clazz keeps its own body.
            if (!setter.getDeclaringClass().equals(clazz)) {
                // setter is defined in a base class, I must set its body and call it ...
                
                if (!setterBelongsToParentClass(setter, clazz)) {
                    // This is unchecked and is not caught by the CannotCompileException handler
                    // below.
                    throw new RelationRTException("Setter '" +setter.getName() + "' doesn't belong to class '"+clazz.getName() + "' or one of its parent. I don't know what to do!");
                }
                
                StringBuilder body = new StringBuilder();
                
                body.append("{                                                   ").append("\n");
                // $1 is the first parameter, so only single-argument setters are supported.
                body.append("  super."+setter.getName()+"($1);")                  .append("\n");
                body.append("}                                                   ").append("\n");
                
                if (logger.isDebugEnabled())
                    logger.debug("Changing getter '"+setter.getName()+"'  with body : \n " +
                            body.toString());
                
                backup.setBody(body.toString());
            }
            
            // A method that already exists with the same name and signature is rejected by
            // Javassist as a CannotCompileException.
            clazz.addMethod(backup);

        } catch (CannotCompileException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        }
    }

    /**
     * Maps clazz and its direct superclass to themselves; a superclass the class pool cannot
     * resolve ends in RelationRTException.
     */
    private ClassMap getFixedMap(CtClass clazz) {
        ClassMap fixedTypeMapping = new ClassMap();
        
        fixedTypeMapping.fix(clazz);
        
        try {
            fixedTypeMapping.fix (clazz.getSuperclass());
        } catch (NotFoundException e) {
            throw new RelationRTException(e);
        }
        
        return fixedTypeMapping;
    }

    /**
     * Walks from clazz upwards, stopping before java.lang.Object, so a setter declared on Object
     * returns false; an unresolvable superclass also ends the walk with false.
     */
    private boolean setterBelongsToParentClass(CtMethod setter, CtClass clazz) {
        
        CtClass current = clazz;
        
        while (current != null && !current.getName().equals("java.lang.Object")) {
            if (setter.getDeclaringClass().equals(current)) {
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
     * This method is used by intercepted setters in order to write back the
     * property's value to the registered targets.
     * 
     * @param object is the object whose setter is intercepted.
     * @param param is the value set on the setter.
     */
    public void process(Object object, Object param) {
        
        // A null object or value writes nothing, so setting a property to null leaves the targets
        // unchanged.
        if (object == null) {
            return;
        }

        if (param == null) {
            return;
        }

        for (RelationWriterTarget target : targetList) {
            target.process(object, param);
        }
    }

    /**
     * This method registers this writer in the propertyWritersMap of the given
     *  class, under the name of the property it was created for.
     *  
     * @param className is the name of the object the registration is processed for.
     */
    public void registerPropertyWriter(String className) {
        try {
            // The class must expose a static getter for propertyWritersMap, because the getter is
            // invoked with a null instance.
            Class<?> javaClazz = Class.forName(className);

            Method method = ReflectionUtils.getGetter(javaClazz, "propertyWritersMap");

            Object uncastedMap = method.invoke(null);
            Map<String, RelationWriter> propertyWritersMap = (Map<String, RelationWriter>)uncastedMap;

            // A later writer registered under the same property name replaces the earlier one.
            propertyWritersMap.put(propertyMapping.getName(), this);

        } catch (ClassNotFoundException e) {
            logger.error(e, e);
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
     * This method is used to write the property's value on the intercepted
     * setter.
     * 
     * @param clazz is the class we are trying to modify.
     * @param setter is the method involved in that process.
     * @param className is the name of the completly modified class
     */
    public void processSetterModification(CtClass clazz, CtMethod setter, String className) {
        try {
            // The generated body first calls the copy made by backupSetter, so backupSetter must
            // already have run on clazz. The class must also declare propertyFetchedFlagMap and
            // getPropertyWritersMap(), and a writer must be registered under this property name
            // before the setter is called, otherwise writer is null when process is called.
            StringBuilder body = new StringBuilder();

            body.append("{                                                   ").append("\n");
            body.append("  "+propertyMapping.getOriginalSetterName()+"($1); ").append("\n");
            
            body.append("                                                    ").append("\n");
            body.append("  propertyFetchedFlagMap.remove(\""+propertyMapping.getName()+"\");").append("\n");

            body.append("                                                    ").append("\n");
            body.append("  java.util.Map propertyWritersMap = getPropertyWritersMap(); ").append("\n");
            body.append("  " + RelationWriter.class.getName() + " writer = (" 
                    + RelationWriter.class.getName() 
                    + ") propertyWritersMap.get(\""+propertyMapping.getName()+"\");").append("\n");
            body.append("                                                    ").append("\n");
            // $0 is the object being modified and $1 the new value, so targets read from the value
            // and write into the object.
            body.append("  writer.process($0, $1);                           ").append("\n");
            body.append("}                                                   ").append("\n");
            
            if (logger.isDebugEnabled())
                logger.debug("Changing setter '"+setter.getName()+"'  with body : \n " +
                            body.toString());
            
            
            // A setter declared in clazz is changed in place; an inherited one gets an override in
            // clazz, and the base class is left untouched.
            if (setter.getDeclaringClass().equals(clazz)) {
                setter.setBody(body.toString());
            } else {
                // setter is defined in a base class, I must set its body and call it ...
                
                // I have to add a new method in clazz mapped on setter
                ClassMap fixedTypeMapping = getFixedMap(clazz);
                CtMethod newSetter = CtNewMethod.copy(setter, clazz, fixedTypeMapping);
                newSetter.setBody(body.toString());
                clazz.addMethod(newSetter);
            }

        } catch (CannotCompileException e) {
            logger.error(e, e);
            throw new RelationRTException(e);
        }
    }

    /**
     * This method add a target to be written back when the given setter is called.
     * 
     * @param target
     */
    public void addTarget(RelationWriterTarget target) {
        targetList.add(target);
    }

    /**
     * This class represent an object and property to be written back when
     * the property this writer was created for is set.
     */
    public static class RelationWriterTarget {
        private final String destPath;
        private final String sourcePath;

        public RelationWriterTarget(String destPath, String sourcePath) {
            this.destPath = destPath;
            this.sourcePath = sourcePath;
        }

        public String getDestPath() {
            return destPath;
        }

        public String getSourcePath() {
            return sourcePath;
        }

        /**
         * Reads sourcePath from source and writes it to destPath on destination; a null value is
         * still written and is only logged at debug level.
         */
        public void process(Object destination, Object source) {
            Object value = ReflectionUtils.getValueFromPath(source, sourcePath);
            if ((value == null) && (logger.isDebugEnabled())) {
                logger.debug("Value for path '"+sourcePath+"' on object '"+source.getClass().getName()+"' was null !");
            }
            ReflectionUtils.setValueOnDestinationPath(value, destination, destPath);
        }
    }

    /**
     * This writer is meant for values that are manually computed (i.e. enumerated
     * fields of some sort). Unless flagNoWriter is set, it registers a single target
     * whose source path is the constant "code".
     */
    public static class CodedRelationWriter extends RelationWriter {
        public CodedRelationWriter(RelationDefinition propertyMapping, String destPath, boolean flagNoWriter) {
            super(propertyMapping);

            // With flagNoWriter set, no target is registered, so process writes nothing.
            if (!flagNoWriter)
                super.addTarget(new RelationWriterTarget(destPath, "code"));
        }
    }
}
