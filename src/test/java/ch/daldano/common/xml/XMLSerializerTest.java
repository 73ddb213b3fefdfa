/*
 * Tests XMLSerializer on small beans. An A holding a nested B must serialize to an exactly known
 * DOM tree. Serializing, printing with XMLHelper, parsing back with toNode and rebuilding with
 * toObject must give an equal object. A second part uses C to check a null Integer and two
 * properties that point at one B.
 */
package ch.daldano.common.xml;

import ch.daldano.common.pojo.Equalizable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLSerializerTest extends TestCase {
	
	@Test
	public void testToXml () throws Exception {
	
		// Préparation de document xml attendu
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();
		
		// The root element is named after the class: its binary name with the dollar sign of the
		// nested class written as an underscore.
		Node expectedNode = document.createElement("ch.daldano.common.xml.XMLSerializerTest_A");
		document.appendChild(expectedNode);
		
		// Elements follow the order in which A declares its fields, and the nested B becomes a
		// child element holding B's own fields; because both trees are compared as strings, order
		// and text must match exactly.
		Node propBNode = document.createElement("propB");
		expectedNode.appendChild(propBNode);
		
		Node maStringNode = document.createElement("maString");
		maStringNode.appendChild(document.createTextNode("abc"));
		expectedNode.appendChild(maStringNode);
		
		Node monIntNode = document.createElement("monInt");
		monIntNode.appendChild(document.createTextNode("123"));
		expectedNode.appendChild(monIntNode);
		
		// monBoolean has only an is-getter, so boolean properties read through isX are expected in
		// the output too.
		Node monBooleanNode = document.createElement("monBoolean");
		monBooleanNode.appendChild(document.createTextNode("true"));
		expectedNode.appendChild(monBooleanNode);
		
		Node maStringBNode = document.createElement("maStringB");
		maStringBNode.appendChild(document.createTextNode("xyz"));
		propBNode.appendChild(maStringBNode);
		
		Node monIntBNode = document.createElement("monIntB");
		monIntBNode.appendChild(document.createTextNode("987"));
		propBNode.appendChild(monIntBNode);
		
		Node monBooleanBNode = document.createElement("monBooleanB");
		monBooleanBNode.appendChild(document.createTextNode("false"));
		propBNode.appendChild(monBooleanBNode);
		
		// Processing !!
		Node resultNode = XMLSerializer.toXml(new A());
		
		// Comparing printed forms rather than nodes makes the check depend on XMLHelper printing
		// both trees the same way.
		assertEquals(XMLHelper.toString(expectedNode), XMLHelper.toString(resultNode));
	}

	@Test
	public void testToObject () throws Exception {
		
		A a = new A();
		
		Node aAsXml = XMLSerializer.toXml(a);
		
		String aAsString = XMLHelper.toString(aAsXml);
		
		Node aAsXmlImage = XMLSerializer.toNode(aAsString);
		
		// Equality is decided by the equals that A inherits, as A declares none of its own.
		A aImage = (A)XMLSerializer.toObject(aAsXmlImage);
		
		assertEquals(a, aImage);

		// a null Integer is written as an empty element, which gives null back
		C c = new C();
		// The change made through getFirst is also seen through getSecond, since second is set to
		// the same B as first.
		c.getFirst().setMaStringB("shared");
		Node cAsXml = XMLSerializer.toNode(XMLHelper.toString(XMLSerializer.toXml(c)));
		C cImage = (C)XMLSerializer.toObject(cAsXml);
		assertNull(cImage.getAge());
		// both properties hold the same B, and both are written
		assertEquals("shared", cImage.getFirst().getMaStringB());
		// Only the strings are checked, not whether the rebuilt first and second are one instance.
		assertEquals("shared", cImage.getSecond().getMaStringB());
	}
	
	public static class A extends Equalizable {
		private B propB = new B();
		private String maString = "abc";
		private int monInt = 123;
		private boolean monBoolean = true;
		
		public B getPropB() {
			return propB;
		}
		public void setPropB(B propB) {
			this.propB = propB;
		}
		public String getMaString() {
			return maString;
		}
		public void setMaString(String maString) {
			this.maString = maString;
		}
		public int getMonInt() {
			return monInt;
		}
		public void setMonInt(int monInt) {
			this.monInt = monInt;
		}
		public boolean isMonBoolean() {
			return monBoolean;
		}
		public void setMonBoolean(boolean monBoolean) {
			this.monBoolean = monBoolean;
		}
	}
	
	/**
	 * C does not extend Equalizable, so its round trip is checked field by field instead of with
	 * assertEquals.
	 */
	public static class C {
		private Integer age;
		private B first = new B();
		/**
		 * Field initializers run in declaration order, so first already holds its B when second is
		 * set.
		 */
		private B second = first;

		public Integer getAge() {
			return age;
		}
		public void setAge(Integer age) {
			this.age = age;
		}
		public B getFirst() {
			return first;
		}
		public void setFirst(B first) {
			this.first = first;
		}
		public B getSecond() {
			return second;
		}
		public void setSecond(B second) {
			this.second = second;
		}
	}

	public static class B extends Equalizable {
		private String maStringB = "xyz";
		private int monIntB = 987;
		private boolean monBooleanB = false;
		
		public String getMaStringB() {
			return maStringB;
		}
		public void setMaStringB(String maStringB) {
			this.maStringB = maStringB;
		}
		public int getMonIntB() {
			return monIntB;
		}
		public void setMonIntB(int monIntB) {
			this.monIntB = monIntB;
		}
		public boolean isMonBooleanB() {
			return monBooleanB;
		}
		public void setMonBooleanB(boolean monBooleanB) {
			this.monBooleanB = monBooleanB;
		}
	}
}
