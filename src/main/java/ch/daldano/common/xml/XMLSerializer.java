/*
 * Converts between JavaBean-style objects and DOM trees by reflection. toXml creates a document
 * whose root element is named after the object's class, and processObject walks that class and
 * each superclass. For each class, processClassOnObject writes one child element per non-abstract
 * getter and recurses into nested beans, while a set of KeyStore entries cuts cycles. toObject
 * maps the element name back to a class, creates it with its no-argument constructor, and
 * processXmlNode converts each child element's text to the getter's return type before passing it
 * to the matching setter. toNode parses a string into its root element, and the listed checked
 * failures are logged and rethrown as XMLSerializerException.
 */
package ch.daldano.common.xml;

import ch.daldano.common.date.Timeshot;
import ch.daldano.common.date.TimeshotException;
import ch.daldano.common.exceptions.ExceptionFactory;
import ch.daldano.common.pojo.StringImageable;
import ch.daldano.common.utils.ReflectionUtils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLSerializer {
	
	private static final Logger logger = Logger.getLogger(XMLSerializer.class);

	public static Object toObject(Node xml) throws XMLSerializerException {
		// Every underscore in the element name becomes "$", so an element named Outer_Inner loads
		// the nested class Outer$Inner.
		String className = xml.getNodeName().replaceAll("_", "\\$");		
		return processXmlNode(className, xml); 
	}
	
	public static Node toXml(Object object) throws XMLSerializerException {
		
		Node rootNode = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder builder;
			
			builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			
			// XML names cannot contain "$", so a nested class such as Outer$Inner is written as
			// Outer_Inner, and toObject reverses this.
			rootNode = document.createElement(object.getClass().getName().replaceAll("\\$", "_"));
			document.appendChild(rootNode);					
			
			// A new empty set is made for each call, so separate toXml calls share no
			// cycle-tracking state.
			processObject(object, rootNode, document, new HashSet<Object>());
			
		} catch (ParserConfigurationException e) {
			logger.error(e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		} 
		
		// The root element stays attached to the new Document, which callers can reach through
		// getOwnerDocument.
		return rootNode;
	}
	
	@SuppressWarnings("unchecked")
	private static Object processXmlNode(String className, Node xml) throws XMLSerializerException {
		try {
			Class clazz = Class.forName(className);
			// The class needs an accessible no-argument constructor; otherwise
			// InstantiationException or IllegalAccessException is wrapped below.
			Object object = clazz.newInstance();
			
			NodeList childNodes = xml.getChildNodes();
			for (int i=0; i < childNodes.getLength(); i++) {
				Node child = childNodes.item(i);
				
				// Text, whitespace and comment children are skipped, so indentation in the input
				// does not matter.
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					// property names are written as they are, underscores included
					String propertyName = child.getNodeName();
					// an empty element stands for null
					String propertyValue = child.hasChildNodes() ? child.getTextContent() : null;
					
					Method propertyGetter = ReflectionUtils.getGetter(clazz, propertyName);
					// The getter's return type decides both which setter is looked up and how the
					// text is converted, so each element needs a getter as well as a setter for
					// its name.
					Class propertyClass = propertyGetter.getReturnType();
					Method propertySetter = ReflectionUtils.getSetter(clazz, propertyName, propertyClass);
					
					Object settedValue = propertyValue;
					if (propertyClass == null || String.class.isAssignableFrom(propertyClass)) {
						// value is kept as text
					} else if (Integer.class.isAssignableFrom(propertyClass) || int.class.isAssignableFrom(propertyClass)) {
						// An empty element gives null, which makes invoke throw
						// IllegalArgumentException for a primitive int setter; bad digits throw
						// NumberFormatException, also an IllegalArgumentException, so both are
						// wrapped below.
						settedValue = propertyValue != null ? Integer.valueOf(propertyValue) : null;					
					} else if (Long.class.isAssignableFrom(propertyClass) || long.class.isAssignableFrom(propertyClass)) {
						settedValue = propertyValue != null ? Long.valueOf(propertyValue) : null;
					} else if (Float.class.isAssignableFrom(propertyClass) || float.class.isAssignableFrom(propertyClass)) {
						settedValue = propertyValue != null ? Float.valueOf(propertyValue) : null;
					} else if (Double.class.isAssignableFrom(propertyClass) || double.class.isAssignableFrom(propertyClass)) {
						settedValue = propertyValue != null ? Double.valueOf(propertyValue) : null;
					} else if (Character.class.isAssignableFrom(propertyClass) || char.class.isAssignableFrom(propertyClass)) {
						// Only the first character is kept: the text "abc" sets 'a'.
						settedValue = propertyValue != null && propertyValue.length() > 0 ? Character.valueOf(propertyValue.charAt(0)) : null;
					} else if (Byte.class.isAssignableFrom(propertyClass) || byte.class.isAssignableFrom(propertyClass)) {
						settedValue = propertyValue != null ? Byte.valueOf(propertyValue) : null;					
					} else if (Boolean.class.isAssignableFrom(propertyClass) || boolean.class.isAssignableFrom(propertyClass)) {
						// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1"
						// become false.
						settedValue = propertyValue != null ? Boolean.valueOf(propertyValue) : null;
					} else if (BigDecimal.class.isAssignableFrom(propertyClass)) {
						settedValue = propertyValue != null ? new BigDecimal(propertyValue) : null;
					} else if (Timeshot.class.isAssignableFrom(propertyClass)) {
						try {
							// processClassOnObject writes a Timeshot with toString, and this
							// branch reads the text back through Timeshot.getMoment.
							settedValue = propertyValue != null ? Timeshot.getMoment(propertyValue) : null;
						} catch (TimeshotException e) {
							logger.error (e, e);
							throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
						}
					} else if (!propertyClass.getName().equals("java.lang.Object")) {
						settedValue = processXmlNode(propertyClass.getName(), child);
					}
				
					// Setters run in document order, so a repeated element overwrites the value
					// set by the earlier one.
					propertySetter.invoke(object, new Object[] {settedValue});
				}
				
			}
			
			return object;
		} catch (ClassNotFoundException e) {
			logger.error (e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		} catch (InstantiationException e) {
			logger.error (e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		} catch (IllegalAccessException e) {
			logger.error (e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			logger.error (e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			logger.error (e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		} catch (InvocationTargetException e) {
			logger.error (e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		}
	}

	private static void processObject(Object object, Node rootNode, Document document, Set<Object> processedObjects) throws XMLSerializerException {
		// Each level from the runtime class upward is handled separately. The walk stops at Object
		// or at a class whose simple name is StringImageable, so getters declared there and above
		// are not written.
		for (Class<?> clazz = object.getClass();
				(clazz != null) && (clazz != Object.class) && !clazz.getSimpleName().equals("StringImageable");
				clazz = clazz.getSuperclass()) {
			processClassOnObject (object, rootNode, document, clazz, processedObjects);
		}
	}

	private static void processClassOnObject(Object object, Node rootNode, Document document, Class<?> startingClass, Set<Object> processedObjects) throws XMLSerializerException {
		
		// The set holds the objects being written on the current path, by identity, so only a
		// cycle is cut; an object met again elsewhere, or an equal one, is written in full.
		KeyStore key = new KeyStore (object, startingClass);
		// The key pairs the object with the class level, so a cycle is cut separately at each
		// level it re-enters.
		if (!processedObjects.contains(key)) {
			processedObjects.add(key);
			for (Method getter : ReflectionUtils.getGetters(startingClass, false)) {
				
				if (!Modifier.isAbstract(getter.getModifiers())) {
					
					Object getterResult = null;
					try {
						getterResult = getter.invoke(object);
					} catch (IllegalArgumentException e) {
						logger.error (e, e);
						throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
					} catch (IllegalAccessException e) {
						logger.error (e, e);
						throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
					} catch (InvocationTargetException e) {
						logger.error (e, e);
						throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
					}
					
					String propertyName = null;
					if (getter.getName().startsWith("is")) {
						// The "is" prefix is stripped and the next letter lower-cased: isActive
						// becomes active.
						propertyName = getter.getName().substring(2,3).toLowerCase()+(getter.getName().length() > 3 ? getter.getName().substring(3) : "");
					} else {
						// Otherwise a three-letter prefix such as "get" is assumed: getFirstName
						// becomes firstName, and getX becomes x.
						propertyName = getter.getName().substring(3,4).toLowerCase()+(getter.getName().length() > 4 ? getter.getName().substring(4) : "");
					}
					// An element is created for every getter, null results included; with no
					// content, processXmlNode turns it back into null.
					Node propertyNode = document.createElement(propertyName);
	
					if (getterResult != null) {
						// Boxed primitives, any CharSequence and BigDecimal are written as their
						// toString text, which the valueOf parsers in processXmlNode read back; a
						// Double 3.5 becomes "3.5".
						if ((getterResult instanceof CharSequence) ||
							 (getterResult instanceof Integer) ||	(int.class.isAssignableFrom(getterResult.getClass())) ||
							 (getterResult instanceof Long) ||		(long.class.isAssignableFrom(getterResult.getClass())) ||
							 (getterResult instanceof Float) || 	(float.class.isAssignableFrom(getterResult.getClass())) ||
							 (getterResult instanceof Double) || 	(double.class.isAssignableFrom(getterResult.getClass())) ||
							 (getterResult instanceof Character) || (char.class.isAssignableFrom(getterResult.getClass())) ||
							 (getterResult instanceof Byte) || 		(byte.class.isAssignableFrom(getterResult.getClass())) ||
							 (getterResult instanceof BigDecimal) ||
							 (boolean.class.isAssignableFrom(getterResult.getClass())) ||	(getterResult instanceof Boolean) ) {
							
							propertyNode.setTextContent(getterResult.toString());
						} else if (getterResult instanceof Timeshot) {
							propertyNode.setTextContent(getterResult.toString());
						} else if (getterResult instanceof StringImageable) {
							// StringImageable values are written as their toString text rather
							// than expanded into child elements.
							propertyNode.setTextContent(getterResult.toString());
						} else if (!getterResult.getClass().getName().equals("java.lang.Object")) {
							// Shares processedObjects, so a reference back to an object already on
							// the path yields an element with no children.
							processObject (getterResult, propertyNode, document, processedObjects); // recursive call!!
						} else {
							// ignore Objects themselves !
						}
					}
					rootNode.appendChild(propertyNode);
				}
			}
			// The key is taken out once this level is written; leaving it in would turn a later
			// non-cyclic reference into an empty element.
			processedObjects.remove(key);
		}
		
	}
	
	/**
	 * Parses the given string and returns its document element.
	 */
	static Node toNode (String string) throws XMLSerializerException {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			// no DOCTYPE, so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
		    // Reading from a StringReader involves no byte decoding, and only the root element is
		    // returned to the caller.
		    return builder.parse(new InputSource(new StringReader(string))).getDocumentElement();
		} catch (ParserConfigurationException e) {
			logger.error (e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		} catch (SAXException e) {
			logger.error (e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		} catch (IOException e) {
			logger.error (e, e);
			throw ExceptionFactory.getException(XMLSerializerException.class, e.getMessage(), e);
		}
	}       

	/**
	 * A set key that compares the bean by reference and the class level by equals, so two equal
	 * but distinct beans get distinct keys.
	 */
	private static class KeyStore {
		private Object object;
		private Class<?> clazz;
		public KeyStore (Object object, Class<?> clazz) {
			this.object = object;
			this.clazz = clazz;
		}
		@Override
		public int hashCode() {
			int hash = 7;
			// identityHashCode keeps the hash consistent with the reference comparison in equals
			// and ignores any hashCode override on the bean.
			hash = 31 * hash + System.identityHashCode(object);
			hash = 31 * hash + clazz.hashCode();
			return hash;
		}
		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			if (!(other instanceof KeyStore)) {
				return false;
			}
			KeyStore otherKey = (KeyStore)other;
			return object == otherKey.object && clazz.equals(otherKey.clazz);  
		}
	}
	
}
