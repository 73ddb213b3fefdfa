/*
 * Supplies all Calendar operations except contains, built on a subclass's membership test by
 * stepping one calendar day at a time with a LocalDateCalculator. getNext and getPrevious move at
 * least one day, then keep moving until contains accepts the date. addDays and nbDaysDifference
 * repeat those hops. The set operations return nested calendars that keep both operands and
 * consult them on each contains call.
 */
package ch.daldano.common.date;

import ch.daldano.common.exceptions.CommonRTException;

import java.io.Serializable;

import net.objectlab.kit.datecalc.common.DateCalculator;
import net.objectlab.kit.datecalc.joda.LocalDateCalculator;

import org.joda.time.LocalDate;

abstract class AbstractCalendar implements Calendar {

	protected AbstractCalendar () {
		super ();
	}
	
	/**
	 * Starts from the given day itself, so a contained date comes back unchanged; otherwise it
	 * steps backwards one day per iteration until contains accepts a day.
	 */
	public LocalDate getMostRecent (LocalDate  date) {
		LocalDate returnedDate = new LocalDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()); 
		
		DateCalculator<LocalDate> dateCalculator = new LocalDateCalculator();
		dateCalculator.setCurrentBusinessDate(date);
			
		while (!contains(returnedDate)) {
			dateCalculator.moveByDays(-1);
			returnedDate = dateCalculator.getCurrentBusinessDate();
		}			
			
		return returnedDate;
	}
	
	public LocalDate getPrevious (LocalDate  pDate) {
		DateCalculator<LocalDate> dateCalculator = new LocalDateCalculator();
		dateCalculator.setCurrentBusinessDate(pDate);
			
		// This step before the loop makes the result strictly earlier, even when pDate is itself
		// contained.
		dateCalculator.moveByDays(-1);
		LocalDate returnedDate = dateCalculator.getCurrentBusinessDate();
		
		while (!contains(returnedDate)) {
			dateCalculator.moveByDays(-1);
			returnedDate = dateCalculator.getCurrentBusinessDate();
		}			
			
		return returnedDate;
	}
			
	public LocalDate getNext (LocalDate pDate) {
		DateCalculator<LocalDate> dateCalculator = new LocalDateCalculator();
		dateCalculator.setCurrentBusinessDate(pDate);
			
		// This step makes the result strictly later; on a WeekDayCalendar a Friday gives the
		// following Monday.
		dateCalculator.moveByDays(1);
		LocalDate returnedDate = dateCalculator.getCurrentBusinessDate();

		while (!contains(returnedDate)) {
			dateCalculator.moveByDays(1);
			returnedDate = dateCalculator.getCurrentBusinessDate();
		}			
			
		return returnedDate;
	}

	/**
	 * The start date must be contained. Each unit of days is one getNext or getPrevious hop, so on
	 * a WeekDayCalendar Friday plus 1 is Monday and Friday minus 5 is the previous Friday. Zero
	 * returns pDate unchanged.
	 */
	public LocalDate addDays (int days, LocalDate pDate) {
		LocalDate date = pDate;
		if (!contains (date)) {
			throw new CommonRTException ("Date " + date + " is not contained in calendar " + getClass() + ", cannot use 'add' method...");
		}
			
		if (days > 0) {
			for (int i = 0; i < days; i++) {
				date = getNext (date);
			}
		} else if (days < 0) {
			for (int i = 0; i < -days; i++) {
				date = getPrevious (date);
			}
		}
			
		return date;
	}

	/**
	 * Walks forward from the earlier date with getNext until it equals the later one, so the later
	 * date must be one that getNext lands on. The result is negative when date1 is earlier: on a
	 * WeekDayCalendar, Friday against the next Monday takes one step and gives -1.
	 */
	public int nbDaysDifference (LocalDate date1, LocalDate date2) {
		int days = 0;
			
		int comparison = date2.compareTo (date1);
		LocalDate d;
		if (comparison > 0) {
			d = date1;
			while (!d.equals (date2)) {
				days--;
				d = getNext (d);
			}
		} else if (comparison < 0) {
			d = date2;
			while (!d.equals (date1)) {
				days++;
				d = getNext (d);
			}
		}
		return days;
	}
		
	public Calendar calendarUnion (Calendar bc2) {
		checkParameters (this, bc2);
		return new CalendarUnion (this, bc2);
	}		
		
	public Calendar calendarIntersection (Calendar bc2) {
		checkParameters (this, bc2);
		return new CalendarIntersection (this, bc2);
	}		

	public Calendar calendarDifference (Calendar bc2) {
		checkParameters (this, bc2);
		return new CalendarDifference (this, bc2);
	}
	
	private static final void checkParameters (Calendar bc1, Calendar bc2) {
		if (bc1 == null) {
			throw new NullPointerException ("Invalid business calendar (bc1)");
		}
		if (bc2 == null) {
			throw new NullPointerException ("Invalid business calendar (bc2)");
		}
	}

	/**
	 * Holds dates in bc1 that are not in bc2; navigation comes from the inherited day-by-day
	 * stepping over this test.
	 */
	static class CalendarDifference extends AbstractCalendar implements Serializable {

    	private static final long serialVersionUID = 3256440317724078389L;
    	
    	private Calendar bc1;
		private Calendar bc2;
		
		public boolean contains (LocalDate date) {
			return bc1.contains (date) && !bc2.contains (date);
		}

		public CalendarDifference (Calendar bc1, Calendar bc2) {
			this.bc1 = bc1;
			this.bc2 = bc2;
		}
	}
	
	/**
	 * Holds dates in either operand.
	 */
	static class CalendarUnion extends AbstractCalendar implements Serializable {
  	
    	private static final long serialVersionUID = 3689916149957605685L;

    	public boolean contains (LocalDate date) {
			return bc1.contains (date) || bc2.contains (date);
		}	
    	
		public CalendarUnion (Calendar bc1, Calendar bc2) {
			this.bc1 = bc1;
			this.bc2 = bc2;
		}
    	
    	private Calendar bc1;
		private Calendar bc2;

	}
	
	/**
	 * Holds dates in both operands.
	 */
	static class CalendarIntersection extends AbstractCalendar implements Serializable {
  		
    	private static final long serialVersionUID = 3257566191844209975L;
		
    	public boolean contains (LocalDate date) {
    		return bc1.contains (date) && bc2.contains (date);
    	}
    	
		public CalendarIntersection (Calendar bc1, Calendar bc2) {
    		this.bc1 = bc1;
    		this.bc2 = bc2;
    	}
    	
    	private Calendar bc1;
		private Calendar bc2;

	}

}
