/*
 * Checks the toString, equals and hashCode that StringImageable gives a subclass. A Resident
 * prints as (city=Bern,name=Bob,age=3), equals another with the same values, and differs once its
 * age or city differs.
 */
package ch.daldano.common.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StringImageableTest {

	public static class Person extends StringImageable {
		private final String name;
		private final int age;

		public Person (String name, int age) {
			this.name = name;
			this.age = age;
		}
		public String getName () {
			return name;
		}
		public int getAge () {
			return age;
		}
	}

	public static class Resident extends Person {
		private final String city;

		public Resident (String name, int age, String city) {
			super(name, age);
			this.city = city;
		}
		public String getCity () {
			return city;
		}
	}

	/**
	 * The subclass's properties come first, separated from its parent's like any others; equal
	 * values make equal objects, down to the parent's fields.
	 */
	@Test
	public void testToStringAndEquals () {
		Resident bob = new Resident("Bob", 3, "Bern");
		assertEquals("(city=Bern,name=Bob,age=3)", bob.toString());
		assertEquals(new Resident("Bob", 3, "Bern"), bob);
		assertEquals(new Resident("Bob", 3, "Bern").hashCode(), bob.hashCode());
		// age is declared in Person, so this shows the parent's fields take part in equals.
		assertNotEquals(new Resident("Bob", 4, "Bern"), bob);
		assertNotEquals(new Resident("Bob", 3, "Zug"), bob);
	}
}
