package ch.daldano.common.date;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Contains every date, so getNext and getPrevious move by exactly one day.
 */
public class FullCalendar extends AbstractCalendar implements Serializable {
	
	private static final long serialVersionUID = 3544671771895936049L;
	
	/**
	 * As the name means. All the dates are contained in the calendar.
	 * 
	 * @param pDate any date (not null).
	 * @return true.
	 * 
	 */
	public boolean contains (LocalDate pDate) {
		return true;
	}
}
