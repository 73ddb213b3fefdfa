/*
 * Tests Timeshot conversions: from and to java.util.Date, from date and time components, and to
 * and from its string form. It also tests ordering with before and after, and equality with
 * hashCode. A concurrent test checks that string round trips hold under parallel use, and a final
 * test expects TimeshotException for text that cannot be parsed.
 */
package ch.daldano.common.date;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

public class TimeshotTest extends TestCase {
    
    private static Logger logger = Logger.getLogger (TimeshotTest.class);
    
    public void testBase () throws Exception {
        // get current
        Date date1 = new Date ();
        // The round trip Date to Timeshot to Date must give an equal Date; Date.equals compares
        // milliseconds, so the moment must keep full precision.
        Timeshot moment1 = Timeshot.getMoment (date1);
        Date date2 = moment1.getUtilDate ();
        
        assertTrue ("both setted and retrieved dates are the same.", date1.equals (date2));
        
        // The pause leaves more than a second between the two moments, so the before and after
        // checks hold.
        Thread.sleep (1200);
        
        Timeshot moment2 = Timeshot.getCurrent ();
    
        assertTrue ("moment 1 is before moment 2", moment1.before (moment2));
        assertTrue ("moment 2 is after moment 1", moment2.after (moment1));
    }

    public void testComponentConstructor () throws Exception {
        // birthdate (bad example of course)
        Timeshot birthDate = Timeshot.getMoment (1978, 7, 17, 19, 30, 0);
        // getInstance starts from the current time in the default time zone; every field down to
        // MILLISECOND is set so no part of the current time leaks into the compared value.
        java.util.Calendar calendar = java.util.Calendar.getInstance ();
        calendar.set (java.util.Calendar.DAY_OF_MONTH, 17);
        // Calendar months are 0-based (JULY is 6), while getMoment above is given 7 for July.
        calendar.set (java.util.Calendar.MONTH, java.util.Calendar.JULY);
        calendar.set (java.util.Calendar.YEAR, 1978);
        calendar.set (java.util.Calendar.HOUR_OF_DAY, 19);
        calendar.set (java.util.Calendar.MINUTE, 30);
        calendar.set (java.util.Calendar.SECOND, 0);
        calendar.set (java.util.Calendar.MILLISECOND, 0);
        
        // utilDate
        assertTrue ("both birthdates are equals", birthDate.equals (Timeshot.getMoment (calendar.getTime ())));
        // Equal moments must also produce equal hash codes.
        assertEquals ("equal moments hash alike", birthDate.hashCode (), Timeshot.getMoment (calendar.getTime ()).hashCode ());
    }

    public void testStringConversions () throws Exception {

        // string
        Timeshot timeshot = Timeshot.getCurrent ();
        // The moment's string form must parse back to an equal moment, so it has to keep every
        // field that equals compares.
        String momentImage = timeshot.toString ();
        logger.debug("moment image : " + momentImage);
        Timeshot moment2 = Timeshot.getMoment (momentImage);
        assertTrue ("both moments are equals", timeshot.equals (moment2));
    }

    /**
     * Four threads format and parse moments at the same time; each gets its own moments back.
     */
    public void testStringConversionsInThreads () throws Exception {
        // Failures from all threads go into one atomic counter; exceptions are counted too, so an
        // error inside a thread still fails the test.
        final AtomicInteger wrong = new AtomicInteger ();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            // Each thread gets its own 50-year block: 1900, 1950, 2000 and 2050 onwards.
            final int offset = i * 50;
            threads[i] = new Thread (() -> {
                for (int j = 0; j < 4000; j++) {
                    // Day 1 + j % 28 is valid in every month; for example, j = 13 in the second
                    // thread gives 1963-02-14 13:13:13.
                    Timeshot moment = Timeshot.getMoment (1900 + offset + j % 50, 1 + j % 12, 1 + j % 28, j % 24, j % 60, j % 60);
                    try {
                        if (!moment.equals (Timeshot.getMoment (moment.toString ()))) {
                            wrong.incrementAndGet ();
                        }
                    } catch (Exception e) {
                        wrong.incrementAndGet ();
                    }
                }
            });
            threads[i].start ();
        }
        for (Thread thread : threads) {
            // Joining every thread before the assertion ensures all counts are in.
            thread.join ();
        }
        assertEquals (0, wrong.get ());
    }

    public void testExceptions () throws Exception {
        Timeshot timeshot = null;
        try {
            // The text does not follow the form toString produces, so parsing must fail.
            String stringMoment = "17 Jully 1978 - 19h30 0sec";
            timeshot = Timeshot.getMoment (stringMoment);
            // The hashCode call only uses the result; fail is reached only if getMoment returned
            // without throwing.
            timeshot.hashCode ();
            fail ("The moment should be unparseable");
        } catch (TimeshotException me) {
            logger.debug ("Exception correctly catched");
            // ok
        }
    }
}
