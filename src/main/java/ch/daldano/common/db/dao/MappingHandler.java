/*
 * Maps a bean class to a table name, column names, property paths, types and values, in one of two
 * modes. With no property mapping set, everything is derived from the class's getters by
 * reflection, and getters of non-simple types are flattened into dotted paths. Once same-package
 * code calls setPropertyMapping, the explicit property-to-column map, setTableName and the
 * read-only property set drive the lookups instead. In that mode readOnlyAccessorSet must also be
 * set, because several lookups consult it.
 */
package ch.daldano.common.db.dao;

import ch.daldano.common.date.Timeshot;
import ch.daldano.common.exceptions.CommonRTException;
import ch.daldano.common.utils.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MappingHandler {

    // Logger
    private static Logger logger = Logger.getLogger(MappingHandler.class);
    
    private Class<?> clazz  = null;

    /**
     * Null selects reflection mode; otherwise keys are property paths and values are column names.
     */
    private Map<String, String> propertyMapping = null;
    
    private String tableName = null;

    /**
     * Properties skipped by the column and value lookups in mapping mode, and by the list methods
     * when skipReadOnly is true.
     */
    private Set<String> readOnlyAccessorSet = null;
    
    MappingHandler (Class<?> clazz) {
        this.clazz = clazz;
    }

    protected String getClassName () {
        return clazz.getSimpleName();
    }
    
    /**
     * Reflection mode uses the simple class name, so a class Customer maps to table "Customer";
     * mapping mode returns tableName, which stays null if setTableName was never called.
     */
    protected String getTableName () {
        String retString = null;
        if (propertyMapping == null) {
            retString = getClassName();
        } else {
            retString = tableName;
        }
        return retString;
    }

    /**
     * Dots become underscores in both modes, so "address.city" gives "address_city"; in mapping
     * mode an unmapped property yields null rather than an exception.
     */
    protected String getColumnName (String property) {
        String retString = null;
        if (propertyMapping == null) {
            retString = property.replaceAll("\\.", "_");
        } else {
            // Gives null if the property is not a key of the mapping.
            retString = propertyMapping.containsKey(property) ? propertyMapping.get(property).replaceAll("\\.", "_") : null;
        }
        return retString;
    }

    /**
     * In reflection mode skipReadOnly is ignored and nested columns keep dotted paths such as
     * "address.city". In mapping mode the mapped column values come out unchanged, in the key-set
     * order of the supplied map.
     */
    protected List<String> getColumnListInSpecificOrder (boolean skipReadOnly) {
        List<String> retColumns = new ArrayList<>();
        if (propertyMapping == null) {
            getColumnsFromClass(clazz, "", retColumns);
        } else {
            for (String property : propertyMapping.keySet()) {
                if (skipReadOnly && readOnlyAccessorSet.contains(property)) {
                    continue;
                }
                retColumns.add (propertyMapping.get(property).replaceAll("\\.", "."));
            }
        }
        return retColumns;
    }

    /**
     * Walks getters depth first: a simple return type adds the prefix plus the property name, and
     * any other type recurses with that name and a dot appended, so getAddress().getCity() yields
     * "address.city".
     */
    private void getColumnsFromClass (Class<?> current, String prefix, List<String> retColumns) {
        List<Method> methodList = ReflectionUtils.getGetters (current, false);
        for (Method method : methodList) {
            String propertyName = ReflectionUtils.getPropertyName(method).replaceAll("\\.", "_");
            if (!isSimpleType (method.getReturnType())) {
                getColumnsFromClass(method.getReturnType(), prefix + propertyName + ".", retColumns);
            } else {
                if (!method.getName().equals("getClass")) {
                    retColumns.add(prefix + propertyName);
                }
            }
        }
    }
    
    /**
     * Types not listed here, such as BigDecimal or any bean, are treated as nested objects and
     * flattened; any CodedEnum implementor counts as a single column.
     */
    private boolean isSimpleType (Class<?> returnType) {
        return    returnType.equals(String.class) || returnType.equals(Long.class) || returnType.equals(long.class)
               || returnType.equals(Integer.class) || returnType.equals(int.class) 
               || returnType.equals(Short.class) || returnType.equals(short.class)
               || returnType.equals(Double.class) || returnType.equals(double.class)
               || returnType.equals(Float.class) || returnType.equals(float.class)
               || returnType.equals(Boolean.class) || returnType.equals(boolean.class)
               || returnType.equals(Character.class) || returnType.equals(char.class)
               || returnType.equals(Timeshot.class) 
               || returnType.equals(Date.class) || returnType.equals(java.sql.Date.class)
               || CodedEnum.class.isAssignableFrom(returnType);
    }

    /**
     * Reflection mode lists the same getter-derived paths as getColumnsFromClass and ignores
     * skipReadOnly; mapping mode returns the map keys, minus read-only ones when asked.
     */
    protected List<String> getPropertyList (boolean skipReadOnly) {
        List<String> retProperties = new ArrayList<>();
        if (propertyMapping == null) {
            List<Method> methodList = ReflectionUtils.getGetters (clazz, false);
            for (Method method : methodList) {
                String propertyName = ReflectionUtils.getPropertyName(method);
                if (!isSimpleType(method.getReturnType())) {
                    getColumnsFromClass (method.getReturnType(), propertyName + ".", retProperties);
                } else {
                    if (!method.getName().equals("getClass")){
                        retProperties.add(propertyName);
                    }
                }
            }
        } else {
            for (String property : propertyMapping.keySet()) {
                if (skipReadOnly && readOnlyAccessorSet.contains(property)) {
                    continue;
                }
                retProperties.add (property);
            }
        }
        return retProperties;
    }

    /**
     * Mapping mode takes the first writable property whose column equals columnName exactly, so a
     * read-only property's column is never found; reflection mode uses the column name as the
     * property path. With no match, CommonRTException is thrown.
     */
    protected Class<?> getTypeForColumn (String columnName) {
        String searchedProperty = null;
        if (propertyMapping != null) {
            for (String property : propertyMapping.keySet()) {
                if (readOnlyAccessorSet.contains(property)) {
                    continue;
                }
                String column = propertyMapping.get(property);
                if (column.equals(columnName)) {
                    searchedProperty = property;
                    break;
                }
            }
        } else {
            searchedProperty = columnName;
        }
        if (searchedProperty == null) {
            throw new CommonRTException("No property matching column " + columnName + " has been found");
        }
        return ReflectionUtils.getTypeOfPath(clazz, searchedProperty);
    }

    protected Class<?> getTypeForProperty (String propertyName) {
        return ReflectionUtils.getTypeOfPath(clazz, propertyName);
    }

    /**
     * Same column search as getTypeForColumn, then reads the value through the property path; a
     * miss throws the unchecked CommonRTException, not DAOException.
     */
    protected Object getValueForColumn (Object data, String columnName) throws DAOException {
        String searchedProperty = null;
        if (propertyMapping != null) {
            for (String property : propertyMapping.keySet()) {
                if (readOnlyAccessorSet.contains(property)) {
                    continue;
                }
                String propField = propertyMapping.get(property);
                if (propField.equals(columnName)) {
                    searchedProperty = property;
                    break;
                }
            }
        } else {
            searchedProperty = columnName;
        }
        if (searchedProperty == null) {
            throw new CommonRTException("No property matching column " + columnName + " has been found");
        }
        return ReflectionUtils.getValueFromPath(data, searchedProperty);
    }

    /**
     * In mapping mode the property must be a key and not read-only, otherwise CommonRTException is
     * thrown even when the getter exists.
     */
    protected Object getValueForProperty (Object data, String propertyName) throws DAOException {
        String searchedProperty = null;
        if (propertyMapping != null) {
            for (String property : propertyMapping.keySet()) {
                if (readOnlyAccessorSet.contains(property)) {
                    continue;
                }
                if (property.equals(propertyName)) {
                    searchedProperty = property;
                    break;
                }
            }
        } else {
            searchedProperty = propertyName;
        }
        if (searchedProperty == null) {
            throw new CommonRTException("No property matching property " + propertyName + " has been found");
        }
        return ReflectionUtils.getValueFromPath(data, searchedProperty);
    }

    /**
     * Package-private setters: mapping mode is configured by same-package code after construction
     * and before any lookup.
     */
    void setReadOnlyAccessorSet(Set<String> readOnlyAccessorSet) {
       this.readOnlyAccessorSet = readOnlyAccessorSet;
        
    }

    void setTableName(String tableName) {
        this.tableName = tableName;
    }

    void setPropertyMapping(Map<String, String> propertyMapping) {
        this.propertyMapping = propertyMapping;
    }
    
    /**
     * Reflection mode assumes "id" and logs a warning. Mapping mode returns "id" if mapped, else
     * every key starting with "id.", such as "id.orderNo" and "id.line" for a composite key; with
     * neither, the list is empty.
     */
    protected List<String> getIdProperties () {
        
        List<String> idProperties = new ArrayList<>();
        
        if (propertyMapping == null) {
            logger.warn ("I don't have any mapping for " + getClassName() + ", so I am assuming the ID is simply 'id'");
            idProperties.add("id");
        } else {
            if (propertyMapping.containsKey("id")) {
                idProperties.add("id");
            } else {
                for (String property : propertyMapping.keySet()) {
                    if (property.startsWith("id.")) {
                        idProperties.add(property);
                    }
                }
            }
        }
        
        return idProperties;
    }

}
