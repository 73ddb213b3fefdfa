/*
 * Checks DateUtils against one fixed date: building a date from fields, the round trip to and from
 * the database text form, month fields, month-end clamping and finding the previous Monday.
 */
package ch.daldano.common.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {

	@Test
	public void testDateHelpers () throws Exception {
		// Friday 2002-06-14 10:20:30
		Date date = DateUtils.getDate(2002, 6, 14, 10, 20, 30);
		assertEquals("14.06.2002-10:20:30", DateUtils.getDbImage(date));
		assertEquals(date, DateUtils.getDbDate("14.06.2002-10:20:30"));
		// Months are counted from 1 here, as the "06" in the database text shows, so June reads as
		// 6 and not as the 0-based 5 that Calendar uses.
		assertEquals(6, DateUtils.getMonth(date));
		assertEquals(30, DateUtils.getDaysNumberInMonth(date));

		// 31 January + 1 month is 28 February, + 1 day is 1 March
		Date moved = DateUtils.moveDate(DateUtils.getDate(2002, 1, 31, 0, 0, 0), 0, 1, 1, 0, 0, 0);
		assertEquals(DateUtils.getDate(2002, 3, 1, 0, 0, 0), moved);

		Date monday = DateUtils.getPrevMonday(date);
		// Friday 14 June steps back four days to Monday 10 June, and the time of day is cleared to
		// midnight.
		assertEquals(DateUtils.getDate(2002, 6, 10, 0, 0, 0), monday);
		assertTrue(DateUtils.isMonday(monday));
		assertFalse(DateUtils.isMonday(date));
	}
}
