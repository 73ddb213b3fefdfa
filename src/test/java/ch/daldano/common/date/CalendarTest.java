/*
 * Tests Joda LocalDate parsing, construction, accessors and ordering, then drives three Calendar
 * implementations through one interface with fixed dates. Each calendar test builds dates around
 * weekend and month boundaries, checks membership with contains, and checks stepping with
 * getMostRecent, getNext and getPrevious. It then checks that addDays and nbDaysDifference move
 * and count in calendar steps rather than raw days. The expected values describe each calendar:
 * Monday-to-Friday days, the first weekday of each month, and the last weekday of each month.
 */
package ch.daldano.common.date;

import junit.framework.TestCase;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

public class CalendarTest extends TestCase {
    
    /**
     * Checks a date field by field against 1969-07-01, so parsing is verified without relying on
     * toString; LocalDate months are 1-based, so July is 7.
     */
    private static void assertMPOBirthday (LocalDate bdate) {

        assertEquals (1969, bdate.getYear());
        assertEquals (7, bdate.getMonthOfYear());
        assertEquals (1, bdate.getDayOfMonth());        
    }
    
    public void testLocalDateParsing () {
        // The String constructor parses the ISO yyyy-MM-dd form.
        assertMPOBirthday (new LocalDate ("1969-07-01"));
        System.out.println ("testLocalDateParsing ok");
    }

    public void testLocalDateConstruction () {
        LocalDate aDate = new LocalDate (2002, 6, 15);
        // The toString calls only use each built date; the test passes as long as none of these
        // three constructors throws.
        aDate.toString();
        LocalDate anotherDate = new LocalDate (2002, 5, 20);
        anotherDate.toString();
        LocalDate aFarDate = new LocalDate (2015, 1, 30);
        aFarDate.toString();

        try {
            // 2001 is not a leap year, so February has 28 days and day 31 must be rejected; fail
            // is reached only if the constructor returns normally.
            LocalDate anImpossibleDate = new LocalDate (2001, 2, 31);
            anImpossibleDate.toString();
            fail ("Impossible date should not be built : 2001, 2, 31");
        } catch (IllegalArgumentException e) {
        	// ok
        }

        try {
            // Month 14 lies outside 1 to 12 and must be rejected the same way.
            LocalDate anOtherImpossibleDate = new LocalDate (2001, 14, 2);
            anOtherImpossibleDate.toString();
            fail ("Impossible date should not be built : 2001, 14, 2");
        } catch (IllegalArgumentException e) {        	
        	// ok
        }
        System.out.println ("testLocalDateConstruction ok");
    }

    public void testLocalDateAccessors () throws Exception {
        LocalDate aDate = new LocalDate (2002, 6, 15);
        LocalDate anotherDate = new LocalDate (2002, 5, 20);
        LocalDate aFarDate = new LocalDate (2015, 1, 30);

        assertEquals ("getDay", aDate.getDayOfMonth(), 15);
        assertEquals ("getDay", anotherDate.getDayOfMonth(), 20);
        assertEquals ("getMonth", aDate.getMonthOfYear(), 6);
        assertEquals ("getMonth", anotherDate.getMonthOfYear(), 5);
        assertEquals ("getYear", aDate.getYear(), 2002);
        assertEquals ("getYear", aFarDate.getYear(), 2015);
        // Joda numbers weekdays from Monday = 1 to Sunday = 7 in DateTimeConstants; 2002-06-15 is
        // a Saturday, 2002-05-20 a Monday and 2015-01-30 a Friday.
        assertEquals ("getDayOfWeek", aDate.getDayOfWeek(), DateTimeConstants.SATURDAY);
        assertEquals ("getDayOfWeek", anotherDate.getDayOfWeek(), DateTimeConstants.MONDAY);
        assertEquals ("getDayOfWeek", aFarDate.getDayOfWeek(), DateTimeConstants.FRIDAY);
    }

    public void testLocalDateUsage () throws Exception {
        LocalDate aDate = new LocalDate (2002, 6, 15);
        LocalDate anotherDate = new LocalDate (2002, 5, 20);
        LocalDate aFarDate = new LocalDate (2015, 1, 30);

        // compareTo orders by date: positive when the receiver is later (June 15 against May 20),
        // negative when earlier (against 2015), and zero for an equal value built separately.
        assertTrue ("Compare dates >", aDate.compareTo (anotherDate) > 0);
        assertTrue ("Compare dates <", aDate.compareTo (aFarDate) < 0);
        assertTrue ("Compare dates =", aDate.compareTo (new LocalDate (2002, 6, 15)) == 0);
        assertTrue ("Different representations", !aDate.toString().equals(anotherDate.toString()));
        // toString writes back the same ISO form that was parsed.
        assertEquals ("1969-07-01", new LocalDate ("1969-07-01").toString());
        System.out.println("testLocalDateUsage ok");
    }

    public void testWeekDayCalendar () throws Exception {
        // Only the Calendar interface is used, so the same calls serve every implementation; the
        // expected values here treat members as Monday-to-Friday days.
        Calendar calendar = new WeekDayCalendar();
        LocalDate aDate = new LocalDate (2002, 5, 20);
        // Friday 2002-06-14 and Monday 2002-06-17 bracket the weekend of the 15th and 16th, the
        // case where stepping must skip days.
        LocalDate aFriday = new LocalDate (2002, 6, 14);
        LocalDate aSaturday = new LocalDate (2002, 6, 15);
        LocalDate aMonday = new LocalDate (2002, 6, 17);

        // basics
        assertTrue ("WeekDayCalendar : does not contain saturdays", !calendar.contains (aSaturday));
        assertTrue ("WeekDayCalendar : does contain mondays", calendar.contains (aMonday));
        
        // getPrevious and getNext
        assertEquals (
        		"WeekDayCalendar : the most recent date for a date of the calendar is itself",
        		calendar.getMostRecent (aDate), aDate
        );
        // For a date outside the calendar, getMostRecent falls back to the latest member before
        // it: Saturday 15 gives Friday 14.
        assertEquals (
        		"WeekDayCalendar : the most recent date based on 2002-6-15 is 2002-6-14",
        		calendar.getMostRecent (aSaturday), aFriday
        );
        assertEquals (
        		"WeekDayCalendar : the date after 2002-6-14 is 2002-6-17",
        		calendar.getNext (aFriday), aMonday
        );
        // getNext and getPrevious also accept non-member dates and return the nearest member
        // strictly after or before them.
        assertEquals (
        		"WeekDayCalendar : the date after 2002-6-15 is 2002-6-17",
        		calendar.getNext (aSaturday), aMonday
        );
        assertEquals (
        		"WeekDayCalendar : the date before 2002-6-17 is 2002-6-14",
        		calendar.getPrevious (aMonday), aFriday
        );
        assertEquals (
        		"WeekDayCalendar : the date before 2002-6-15 is 2002-6-14",
        		calendar.getPrevious (aSaturday), aFriday
        );
        
        // addDays
        LocalDate aFollowingFriday = new LocalDate (2002, 6, 21);
        // addDays counts calendar steps, not raw days: one step from Friday 14 skips the weekend
        // to Monday 17, five steps land on Friday 21, and negative counts go backwards.
        assertEquals ("WeekDayCalendar : 2002-6-14 + 1 is 2002-6-17", aMonday, calendar.addDays (1, aFriday));
        assertEquals ("WeekDayCalendar : 2002-6-14 + 5 is 2002-6-21", aFollowingFriday, calendar.addDays (5, aFriday));
        assertEquals ("WeekDayCalendar : 2002-6-17 - 1 is 2002-6-14", aFriday, calendar.addDays (-1, aMonday));
        assertEquals ("WeekDayCalendar : 2002-6-21 - 5 is 2002-6-14", aFriday, calendar.addDays (-5, aFollowingFriday));

        // nbDaysDifference
        assertEquals ("WeekDayCalendar : 2002-6-17 subtract 2002-6-14 = 1", 1, calendar.nbDaysDifference (aMonday, aFriday));
        // nbDaysDifference(a, b) counts calendar steps from b to a, matching addDays: Friday 14 to
        // Friday 21 is 5 weekdays though 7 days apart, and swapping the arguments flips the sign.
        assertEquals ("WeekDayCalendar : 2002-6-21 subtract 2002-6-14 = 5", 5, calendar.nbDaysDifference (aFollowingFriday, aFriday));
        assertEquals ("WeekDayCalendar : 2002-6-14 subtract 2002-6-17 = -1", -1, calendar.nbDaysDifference (aFriday, aMonday));
        assertEquals ("WeekDayCalendar : 2002-6-14 subtract 2002-6-21 = -5", -5, calendar.nbDaysDifference (aFriday, aFollowingFriday));
        System.out.println("testWeekDayCalendar ok");
    }

    public void testMonthStartCalendar () throws Exception {
        // Members here are expected to be the first weekday of each month.
        Calendar calendar = new MonthStartCalendar();
        LocalDate beginningMay = new LocalDate (2002, 5, 1); 
        // June 1 and 2 of 2002 are a Saturday and a Sunday, so June's first weekday is Monday
        // 2002-06-03; May 1 (Wednesday) and July 1 (Monday) are already weekdays.
        LocalDate beginningJune = new LocalDate (2002, 6, 3); 
        LocalDate beginningJuly = new LocalDate (2002, 7, 1);
        LocalDate aSaturday = new LocalDate (2002, 6, 15);
        LocalDate aWeekDay = new LocalDate (2002, 6, 17);
        LocalDate secOfJune = new LocalDate (2002, 6, 2);

        // basics
        assertTrue ("MonthStartCalendar : does not contain aWeekDay", !calendar.contains (aWeekDay));
        assertTrue ("MonthStartCalendar : does not contain saturdays", !calendar.contains (aSaturday));
        assertTrue ("MonthStartCalendar : does contain beginningJune", calendar.contains (beginningJune));
        
        // getPrevious and getNext
        assertEquals (
        		"MonthStartCalendar : the most recent date for a date of the calendar is itself",
        		calendar.getMostRecent (beginningJune), beginningJune
        );
        // Any date from June 3 up to June 30 maps back to June 3, here Saturday the 15th.
        assertEquals (
        		"MonthStartCalendar : the most recent date based on 2002-6-15 is 2002-6-3",
        		calendar.getMostRecent (aSaturday), beginningJune
        );
        assertEquals (
        		"MonthStartCalendar : the date after beginning June is beginning July",
        		calendar.getNext (beginningJune), beginningJuly
        );
        assertEquals (
        		"MonthStartCalendar : the date after 2002-6-15 is beginning July",
        		calendar.getNext (aSaturday), beginningJuly
        );
        // June 1 falls before June's first member, so the next member is June 3 in that same
        // month, not July 1.
        assertEquals ("MonthStartCalendar : the date after Saturday 2002-6-1 is beginning June", beginningJune, calendar.getNext (new LocalDate (2002, 6, 1)));
        assertEquals (
        		"MonthStartCalendar : the date before beginning July is beginning June",
        		calendar.getPrevious (beginningJuly), beginningJune
        );
        assertEquals (
        		"MonthStartCalendar : the date before 2002-6-15 is beginning June",
        		calendar.getPrevious (aSaturday), beginningJune
        );
        assertEquals (
        		"MonthStartCalendar : the date before 2002-6-15 is beginning June",
        		calendar.getPrevious (aWeekDay), beginningJune
        );
        // Sunday June 2 also precedes June 3, so the previous member lies in May: 2002-05-01.
        assertEquals ("MonthStartCalendar : the date before 2002-6-1 is beginning May", calendar.getPrevious (secOfJune), beginningMay);
        
        // addDays
        LocalDate beginningNov = new LocalDate (2002, 11, 1);
        assertEquals ("MonthStartCalendar : beginningJune + 1 is beginningJuly", beginningJuly, calendar.addDays (1, beginningJune));
        // Steps go one month at a time: five from June 3 reach November's first weekday, Friday
        // 2002-11-01.
        assertEquals ("MonthStartCalendar : beginningJune + 5 is beginningNov", beginningNov, calendar.addDays (5, beginningJune));
        assertEquals ("MonthStartCalendar : beginningJuly - 1 is beginningJune", beginningJune, calendar.addDays (-1, beginningJuly));
        assertEquals ("MonthStartCalendar : beginningNov - 5 is beginningJune", beginningJune, calendar.addDays (-5, beginningNov));

        // nbDaysDifference
        assertEquals ("MonthStartCalendar : beginningJuly subtract beginningJune = 1", 1, calendar.nbDaysDifference (beginningJuly, beginningJune));
        // The difference counts month steps between members: June to November is 5.
        assertEquals ("MonthStartCalendar : beginningNov subtract beginningJune = 5", 5, calendar.nbDaysDifference (beginningNov, beginningJune));
        assertEquals ("MonthStartCalendar : beginningJune subtract beginningJuly = -1", -1, calendar.nbDaysDifference (beginningJune, beginningJuly));
        assertEquals ("MonthStartCalendar : beginningJune subtract beginningNov = -5", -5, calendar.nbDaysDifference (beginningJune, beginningNov));
        System.out.println("testMonthStartCalendar ok");
    }

    public void testMonthEndCalendar () throws Exception {
        // Members here are expected to be the last weekday of each month.
        Calendar calendar = new MonthEndCalendar();
        // June 29 and 30 of 2002 are a Saturday and a Sunday, so June's end is Friday the 28th;
        // July 31 is a Wednesday.
        LocalDate endJune = new LocalDate (2002, 6, 28); 
        LocalDate endJuly = new LocalDate (2002, 7, 31);
        LocalDate aSaturday = new LocalDate (2002, 7, 20);
        LocalDate aWeekDay = new LocalDate (2002, 7, 17);
        // In 2000 April 30 is a Sunday, so April's end is Friday April 28, while May 31 is a
        // Wednesday.
        LocalDate endApril = new LocalDate (2000, 4, 28);
        LocalDate anEndSunday = new LocalDate (2000, 4, 30);
        LocalDate endMay = new LocalDate (2000, 5, 31);

        // basics
        assertTrue ("MonthEndCalendar : does not contain aWeekDay", !calendar.contains (aWeekDay));
        assertTrue ("MonthEndCalendar : does not contain saturdays", !calendar.contains (aSaturday));
        assertTrue ("MonthEndCalendar : does contain endJune", calendar.contains (endJune));
        
        // getPrevious and getNext
        assertEquals (
        		"MonthEndCalendar : the most recent date for a date of the calendar is itself",
        		calendar.getMostRecent (endJune), endJune
        );
        // July 20 comes before July's end, so the most recent member is June's end, June 28.
        assertEquals (
        		"MonthEndCalendar : the most recent date based on 2002-7-31 is 2002-6-28",
        		calendar.getMostRecent (aSaturday), endJune
        );
        assertEquals (
        		"MonthEndCalendar : the date after endJune is endJuly",
        		calendar.getNext (endJune), endJuly
        );
        assertEquals (
        		"MonthEndCalendar : the date after 2002-7-20 is endJuly",
        		calendar.getNext (aSaturday), endJuly
        );
        assertEquals (
        		"MonthEndCalendar : the date before endJuly is endJune",
        		calendar.getPrevious (endJuly), endJune
        );
        assertEquals (
        		"MonthEndCalendar : the date before 2002-7-20 is endJune",
        		calendar.getPrevious (aSaturday), endJune
        );
        // Sunday April 30 lies after April's end, so getNext gives May's end and getPrevious gives
        // April 28, two days back.
        assertEquals (
        		"MonthEndCalendar : the date after 2000-4-30 is endMay",
        		calendar.getNext (anEndSunday), endMay
        );
        assertEquals (
        		"MonthEndCalendar : the date before 2000-4-30 is endApril",
        		calendar.getPrevious (anEndSunday), endApril
        );

        // addDays
        LocalDate endNov = new LocalDate (2002, 11, 29);
        // November 30 2002 is a Saturday, so five month steps from June's end land on Friday
        // November 29.
        assertEquals ("MonthEndCalendar : endJune + 1 is endJuly", endJuly, calendar.addDays (1, endJune));
        assertEquals ("MonthEndCalendar : endJune + 5 is endNov", endNov, calendar.addDays (5, endJune));
        assertEquals ("MonthEndCalendar : endJuly - 1 is endJune", endJune, calendar.addDays (-1, endJuly));
        assertEquals ("MonthEndCalendar : endNov - 5 is endJune", endJune, calendar.addDays (-5, endNov));

        // nbDaysDifference
        assertEquals ("MonthEndCalendar : endJuly subtract endJune = 1", 1, calendar.nbDaysDifference (endJuly, endJune));
        assertEquals ("MonthEndCalendar : endNov subtract endJune = 5", 5, calendar.nbDaysDifference (endNov, endJune));
        assertEquals ("MonthEndCalendar : endJune subtract endJuly = -1", -1, calendar.nbDaysDifference (endJune, endJuly));
        assertEquals ("MonthEndCalendar : endJune subtract endNov = -5", -5, calendar.nbDaysDifference (endJune, endNov));
        System.out.println("testMonthEndCalendar ok");
    }

}
