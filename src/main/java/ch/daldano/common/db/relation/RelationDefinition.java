/*
 * Describes one relation-mapped property: its name, the class name of its value, and the reader
 * and writer that do the work. processPropertyModification finds the getter by exact signature and
 * the setter by signature or, failing that, by name up the superclass chain, then has the reader
 * and writer back up and rewrite them. The reader and writer must be set before
 * registerPropertyHandlers, processPropertyModification, isPrefetched or registerRelations are
 * called. CodedRelationDefinition wires a coded reader and writer at construction.
 */
package ch.daldano.common.db.relation;

import ch.daldano.common.db.dao.DataSession;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class RelationDefinition {

    private static final Logger logger = Logger.getLogger(RelationDefinition.class);

    private final String name;
    private final String propertyclassName;

    private RelationReader reader;
    private RelationWriter writer;

    /**
     * className is the property's value type, not the class that owns the property.
     */
    public RelationDefinition(String name, String className) {
        this.name = name;
        this.propertyclassName = className;
    }

    public void registerPropertyHandlers(String ownerClassName) {
        reader.registerPropertyReader(ownerClassName);
        writer.registerPropertyWriter(ownerClassName);
    }

    public void processPropertyModification (CtClass clazz, ClassPool pool) {

        //find getter and setter
        CtMethod getter = null;
        CtMethod setter = null;

        try {
            // The lookup needs the exact return type; e.g. name "owner" and class "a.b.Person"
            // look for getOwner with descriptor ()La/b/Person;. A missing getter is fatal.
            getter = clazz.getMethod (getGetterMethodName(), getGetterDescription());
        } catch (NotFoundException e) {
            logger.error(e, e);
            logger.error("Could not find getter for property '" + name + "' in class '"+clazz.getName()+"'");
            throw new RelationRTException(e);
        }

        try {
            // A failed exact lookup is only logged, leaving setter null for the name-only search
            // below.
            setter = clazz.getMethod(getSetterMethodName(), getSetterDescription());
        } catch (NotFoundException e) {
            logger.warn ("Could not find setter for property '" + name + "' in class '"+clazz.getName()+"'");
            logger.warn ("Will try to find a getter without considering the parameter type ...");
        }

        // Matches by name alone with getDeclaredMethod, from clazz up through its superclasses,
        // and stops at java.lang.Object. The first class declaring the name wins, whatever its
        // parameter type is.
        if (setter == null) {
            CtClass current = clazz;
            while (current != null && !current.getName().equals("java.lang.Object")) {
                try {
                    setter = current.getDeclaredMethod(getSetterMethodName());
                } catch  (NotFoundException e) {
                    logger.debug (e, e);
                }
                if (setter != null) {
                    break;
                }
                try {
                    current = current.getSuperclass();
                } catch (NotFoundException e) {
                    // An unresolvable superclass ends the walk instead of failing it.
                    current = null;
                }
            }
            if (setter == null) {
                logger.error("Could not find setter for property '" + name + "' in class '" + clazz.getName() + "'");
                throw new RelationRTException ("Could not find setter for property '" + name + "' in class '"+clazz.getName()+"'");
            }
        }

        // Both accessors are backed up before either of them is rewritten.
        reader.backupGetter (clazz, getter);
        writer.backupSetter (clazz, setter);

        reader.processGetterModification (clazz, getter, propertyclassName);
        writer.processSetterModification (clazz, setter, propertyclassName);
    }

    private String getGetterDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append("()L");
        // Turns the dotted class name into the JVM internal form, e.g. "a.b.Person" becomes
        // "a/b/Person".
        builder.append(propertyclassName.replaceAll("\\.", "/"));
        builder.append(";");
        return builder.toString();
    }

    private String getSetterDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append("(L");
        builder.append(propertyclassName.replaceAll("\\.", "/"));
        builder.append(";)V");
        return builder.toString();
    }

    private String getGetterMethodName() {
        return getAccessorMethodName("get");
    }

    private String getSetterMethodName() {
        return getAccessorMethodName("set");
    }

    /**
     * Capitalises the first letter, e.g. "set" and "owner" give "setOwner"; an empty name throws
     * StringIndexOutOfBoundsException.
     */
    private String getAccessorMethodName(String accessor) {
        StringBuilder builder = new StringBuilder();
        builder.append(accessor);
        builder.append(name.substring(0,1).toUpperCase());
        builder.append(name.substring(1));
        return builder.toString();
    }

    /**
     * Appends ORIGINAL to the accessor name, e.g. setOwnerORIGINAL.
     */
    public String getOriginalSetterName() {
        return getSetterMethodName()+"ORIGINAL";
    }

    public String getOriginalGetterName() {
        return getGetterMethodName()+"ORIGINAL";
    }

    public String getName() {
        return name;
    }

    public String getPropertyClassName() {
        return propertyclassName;
    }

    public RelationReader getReader() {
        return reader;
    }

    public void setReader(RelationReader reader) {
        this.reader = reader;
    }

    public RelationWriter getWriter() {
        return writer;
    }

    public void setWriter(RelationWriter writer) {
        this.writer = writer;
    }

    public boolean isPrefetched() {
        // Delegates to the reader, so it needs a reader to be set first.
        return reader.hasPrefetchMethod();
    }

    public void registerRelations(DataSession session, Object loadedObject) {
        reader.registerRelations (session, loadedObject);
    }

    /**
     * Lets a definition read extra settings from its own DOM mapping node.
     */
    public interface CustomRelationDefinition {
        void customMappingParsing (Node mappingNode);
    }

    public static class CodedRelationDefinition extends RelationDefinition {

        private final boolean flagNoWriter;

        public CodedRelationDefinition(String name, String className, String serviceName, boolean flagNoWriter) {
            super (name, className);
            this.flagNoWriter = flagNoWriter;

            init(serviceName);
        }

        /**
         * Builds "code" plus the capitalised property name, e.g. "country" gives "codeCountry",
         * and hands it to both the reader and the writer. It runs after flagNoWriter is assigned,
         * because the writer takes that flag.
         */
        private void init(String serviceName) {
            String propertyName = getName();
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append("code");
            pathBuilder.append(propertyName.substring(0, 1).toUpperCase());
            pathBuilder.append(propertyName.substring(1));

            setReader(new RelationReader.CodedRelationReader(this, serviceName, pathBuilder.toString()));
            setWriter(new RelationWriter.CodedRelationWriter(this, pathBuilder.toString(), flagNoWriter));
        }
    }


}
