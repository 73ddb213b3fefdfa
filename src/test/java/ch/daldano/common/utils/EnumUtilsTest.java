/*
 * Checks that EnumUtils grows an enum at run time: a new constant gets the given name and the next
 * ordinal, is found by valueOf and counted by values(), and for a CodedEnum it also carries the
 * given code.
 */
package ch.daldano.common.utils;

import ch.daldano.common.db.dao.CodedEnum;

import java.util.EnumSet;

import junit.framework.TestCase;

import org.junit.Test;

public class EnumUtilsTest extends TestCase {

	public enum MyEnum {
		AAA, BBB, CCC;
	}

	public enum Direction implements CodedEnum {

		NORTH("N"), SOUTH("S"), EAST("E"), WEST("W");

		private String code;

		Direction(String pSymbol) {
			this.code = pSymbol;
		}

		@Override
		public String getCode() {
			return code;
		}

		/**
		 * Scans the constants and returns the first whose code equals pCode, or null when none
		 * matches.
		 */
		public Direction fromCode(final String pCode) {
			for (Direction t : EnumSet.allOf(Direction.class)) {
				if (t.getCode().equals(pCode)) {
					return t;
				}
			}
			return null;
		}

		public String toString() {
			return getCode();
		}
	}
	
	@Test
	public void testAddEnum() {
		
		// Added constants stay for the rest of the JVM, so these counts assume MyEnum starts with
		// its three declared constants and that no other test extends it.
		EnumUtils.addEnum(MyEnum.class, "DDD");
		assertEquals(4, MyEnum.values().length);
		
		MyEnum newOne = MyEnum.valueOf("DDD");
		assertNotNull(newOne);
		
		assertEquals("DDD", newOne.name());
		assertEquals(3, newOne.ordinal());
		
		EnumUtils.addEnum(MyEnum.class, "EEE");
		assertEquals(5, MyEnum.values().length);
		
		newOne = MyEnum.valueOf("EEE");
		assertNotNull(newOne);
		
		assertEquals("EEE", newOne.name());
		assertEquals(4, newOne.ordinal());
		
		EnumUtils.addEnum(MyEnum.class, "FFF");
		assertEquals(6, MyEnum.values().length);
		
		newOne = MyEnum.valueOf("FFF");
		assertNotNull(newOne);
		
		assertEquals("FFF", newOne.name());
		assertEquals(5, newOne.ordinal());
	}

	@Test
	public void testAddEnumWithCodeOnCodedEnum() {

		EnumUtils.addEnumWithCode(Direction.class, "CENTER", "center");
		// Direction is extended only in this test, so four declared constants plus CENTER give
		// five, and CENTER takes ordinal 4.
		assertEquals(5, Direction.values().length);
		
		Direction newOne = Direction.valueOf("CENTER");
		assertNotNull(newOne);
		
		assertEquals("CENTER", newOne.name());
		assertEquals(4, newOne.ordinal());
		
		assertEquals("center", newOne.getCode());
		
	}
}
