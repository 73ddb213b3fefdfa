/*
 * Exercises ReflectionUtils against the small DummyBO and DummyID beans. It lists getters and
 * setters with and without those of transient fields, looks up single methods, fields and
 * accessors by name, reads and writes values along dot-separated property paths, and writes a
 * static field. Lookups of absent names must throw the checked reflection exceptions rather than
 * return null.
 */
package ch.daldano.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import junit.framework.TestCase;

import org.junit.Test;

public class ReflectionUtilsTest extends TestCase {
	
	@Test
	public void testGetGetters() {
		// The true flag keeps accessors of transient fields, so getTransientString must be listed;
		// the loop only checks that these four are present and ignores any other methods in the
		// list.
		List<Method> methodList = ReflectionUtils.getGetters(DummyBO.class, true);
		boolean getBidonStringFound = false;
		boolean getBidonLongFound = false;
		boolean getTransientStringFound = false;
		boolean getIdFound = false;
		for (Method method : methodList) {
			if (method.getName().equals("getBidonString")) getBidonStringFound = true;
			if (method.getName().equals("getBidonLong")) getBidonLongFound = true;
			if (method.getName().equals("getTransientString")) getTransientStringFound = true;
			if (method.getName().equals("getId")) getIdFound = true;
		}
		assertTrue (getBidonStringFound);
		assertTrue (getBidonLongFound);
		assertTrue (getTransientStringFound);
		assertTrue (getIdFound);
	}
	
	@Test
	public void testGetGettersNoTransient() {
		// With false, the getter of the transient field is left out while the getters of the other
		// three fields remain.
		List<Method> methodList = ReflectionUtils.getGetters(DummyBO.class, false);
		boolean getBidonStringFound = false;
		boolean getBidonLongFound = false;
		boolean getTransientStringFound = false;
		boolean getIdFound = false;
		for (Method method : methodList) {
			if (method.getName().equals("getBidonString")) getBidonStringFound = true;
			if (method.getName().equals("getBidonLong")) getBidonLongFound = true;
			if (method.getName().equals("getTransientString")) getTransientStringFound = true;
			if (method.getName().equals("getId")) getIdFound = true;
		}
		assertTrue (getBidonStringFound);
		assertTrue (getBidonLongFound);
		assertTrue (!getTransientStringFound);
		assertTrue (getIdFound);
	}
	
	@Test
	public void testGetSetters() {
		List<Method> methodList = ReflectionUtils.getSetters(DummyBO.class, true);
		boolean setBidonStringFound = false;
		boolean setBidonLongFound = false;
		boolean setTransientStringFound = false;
		for (Method method : methodList) {
			if (method.getName().equals("setBidonString")) setBidonStringFound = true;
			if (method.getName().equals("setBidonLong")) setBidonLongFound = true;
			if (method.getName().equals("setTransientString")) setTransientStringFound = true;
		}
		assertTrue (setBidonStringFound);
		assertTrue (setBidonLongFound);
		assertTrue (setTransientStringFound);
	}
	
	@Test
	public void testGetSettersNoTransient() {
		// With false, setTransientString must be absent while the two plain setters are still
		// found.
		List<Method> methodList = ReflectionUtils.getSetters(DummyBO.class, false);
		boolean setBidonStringFound = false;
		boolean setBidonLongFound = false;
		boolean setTransientStringFound = false;
		for (Method method : methodList) {
			if (method.getName().equals("setBidonString")) setBidonStringFound = true;
			if (method.getName().equals("setBidonLong")) setBidonLongFound = true;
			if (method.getName().equals("setTransientString")) setTransientStringFound = true;
		}
		assertTrue (setBidonStringFound);
		assertTrue (setBidonLongFound);
		assertTrue (!setTransientStringFound);
	}
	
	@Test
	public void testGetMethod() throws Exception {
		// setBidonLong declares a String parameter, yet this lookup with Long.class must succeed,
		// so getMethod is expected to find the method without an exact parameter type match.
		Method method = ReflectionUtils.getMethod(DummyBO.class, "setBidonLong", new Class[] {Long.class});
		assertNotNull(method);
		assertEquals("setBidonLong", method.getName());
		
		// An unknown name must raise NoSuchMethodException; reaching fail means a value was
		// returned instead.
		try {
			method = ReflectionUtils.getMethod(DummyBO.class, "setTrucMachin", new Class[] {Long.class});
			fail ("NoSuchMethodError expected");
		} catch (NoSuchMethodException e) {
			assertNotNull (e);
		}
	}
	
	@Test
	public void testGetField() throws Exception {
		Field field = ReflectionUtils.getField(DummyBO.class, "bidonLong");
		assertNotNull(field);
		assertEquals("bidonLong", field.getName());
		
		try {
			field = ReflectionUtils.getField(DummyBO.class, "trucMachin");
			fail ("NoSuchFieldException expected");
		} catch (NoSuchFieldException e) {
			assertNotNull (e);
		}
	}
	
	@Test
	public void testGetGetter() throws Exception {
		// The getter name is built from the field name with a get prefix and its first letter
		// upper-cased: bidonLong gives getBidonLong.
		Method method = ReflectionUtils.getGetter(DummyBO.class, "bidonLong");
		assertNotNull(method);
		assertEquals("getBidonLong", method.getName());
		
		try {
			method = ReflectionUtils.getGetter(DummyBO.class, "trucMachin");
			fail ("NoSuchMethodError expected");
		} catch (NoSuchMethodException e) {
			assertNotNull (e);
		}
	}
	
	@Test
	public void testGetSetter() throws Exception {
		// As in testGetMethod, Long.class does not match the declared String parameter of
		// setBidonLong, yet the setter must be found.
		Method method = ReflectionUtils.getSetter(DummyBO.class, "bidonLong", Long.class);
		assertNotNull(method);
		assertEquals("setBidonLong", method.getName());
		
		try {
			method = ReflectionUtils.getSetter(DummyBO.class, "trucMachin", Long.class);
			fail ("NoSuchMethodError expected");
		} catch (NoSuchMethodException e) {
			assertNotNull (e);
		}
	}
	
	@Test
	public void testGetValueFromPath () {
		DummyBO bidon = new DummyBO();
		bidon.setBidonString("essai");
		
		byte[] originalBytes = bidon.getBidonString().getBytes();
		// The path is followed one step per dot: bidonString gives "essai", then bytes is read
		// through String.getBytes, so the result equals the same call made directly with the
		// default charset.
		byte[] exctractedBytes = (byte[])ReflectionUtils.getValueFromPath(bidon, "bidonString.bytes");

		assertEquals (originalBytes.length, exctractedBytes.length);
		for (int i = 0; i < originalBytes.length; i++) {
			assertEquals (originalBytes[i], exctractedBytes[i]);
		}
		
		String originalString = bidon.getBidonString();
		String exctractedString = (String)ReflectionUtils.getValueFromPath(bidon, "bidonString");
		assertEquals(originalString, exctractedString);
		
		// A path of a single dot yields the root object itself.
		DummyBO second = (DummyBO)ReflectionUtils.getValueFromPath(bidon, ".");
		assertEquals (bidon, second);
	}
	
	@Test
	public void testSetValueOnDestinationPath () throws Exception  {
		DummyBO bidon = new DummyBO();
		
		ReflectionUtils.setValueOnDestinationPath("essai", bidon, "bidonString");
		assertEquals ("essai", bidon.getBidonString());
		
		// Each step before the last is read through its getter and only the last is set, so this
		// writes through getId, which works because DummyBO creates its id when constructed.
		ReflectionUtils.setValueOnDestinationPath("essai_id", bidon, "id.myString");
		assertEquals ("essai_id", bidon.getId().getMyString());
		
		// The long literal is boxed to Long, matching the parameter of setMyLong.
		ReflectionUtils.setValueOnDestinationPath(1234L, bidon, "id.myLong");
		assertEquals (Long.valueOf(1234L), bidon.getId().getMyLong());
	}
	
	@Test
	public void testSetFailsafeFieldValue () throws Exception {
		Field staticFinalField = ReflectionUtils.getField(StaticFinalFieldHolder.class, "stringArray");
		assertNotNull(staticFinalField);
		
		// The target object is null because the field is static; Field.get below likewise ignores
		// the object it is given for a static field.
		ReflectionUtils.setFailsafeFieldValue(staticFinalField, null, new String[]{"sample_one", "sample_two"});
		String[] stringArray = (String[])staticFinalField.get(StaticFinalFieldHolder.class);
		assertNotNull(stringArray);
		assertEquals(2, stringArray.length);
	}
	
	public static class StaticFinalFieldHolder {
		private static String[] stringArray;
	}
	
	public static class DummyBO {
		/**
		 * Created up front so that paths starting with id have a non-null object to descend into.
		 */
		private DummyID id = new DummyID();
		private String bidonString;
		/**
		 * Held as a String, although the getMethod and getSetter tests pass Long.class when
		 * looking up its setter.
		 */
		private String bidonLong;
		/**
		 * Transient so that the listings called with false have an accessor pair to drop.
		 */
		private transient String transientString;
		
		public DummyID getId() {
			return id;
		}
		public void setId(DummyID id) {
			this.id = id;
		}
		public String getTransientString() {
			return transientString;
		}
		public void setTransientString(String transientString) {
			this.transientString = transientString;
		}
		public String getBidonLong() {
			return bidonLong;
		}
		public void setBidonLong(String bidonLong) {
			this.bidonLong = bidonLong;
		}
		public String getBidonString() {
			return bidonString;
		}
		public void setBidonString(String bidonString) {
			this.bidonString = bidonString;
		}
		
		
	}
	
	public static class DummyID {
		private String myString;
		private Long myLong;
		
		public String getMyString() {
			return myString;
		}
		public void setMyString(String myString) {
			this.myString = myString;
		}
		public Long getMyLong() {
			return myLong;
		}
		public void setMyLong(Long myLong) {
			this.myLong = myLong;
		}
		
		
	}
}
