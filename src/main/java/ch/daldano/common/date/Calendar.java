package ch.daldano.common.date;

import org.joda.time.LocalDate;

/**
 * Contract of a set of numbered days. getMostRecent may return its argument. getPrevious and
 * getNext never do, and their result is always contained. addDays rejects a start date that is not
 * contained. nbDaysDifference is negative when its first date is earlier, and counts calendar
 * steps rather than civil days. The three combinators reject a null argument and return a new
 * calendar built from both.
 */
public interface Calendar {

	/**
	 * @param pDate date from which most recent date is required.
	 * @return the greatest date that is inferior or equal to the parameter and that 
	 * is contained in this business calendar.
	 * 
	*/
	LocalDate getMostRecent(LocalDate pDate);
	
	/**
	 * @param pDate date from which previous date is required.
	 * @return the greatest date that is inferior the parameter and that is contained
	 * in this business calendar
	 * 
	*/
 	LocalDate getPrevious(LocalDate pDate);

	/**
	 * @param pDate date from which next date is required.
	 * @return the lowest date that is strictly superior at the parameter and that is
	 * contained in this business calendar
	 * 
	*/
	LocalDate getNext(LocalDate pDate);

	/**
	 * @param pDate date that is investigated
	 * 
	 * @return true if this calendar implementation considers this date as one of its 
	 * numerated days.
	*/
	boolean contains(LocalDate pDate);

	/**
	 * @param pDays number of days to add (or substract if negative) to the date.
	 * @param pDate date to which to add <code>pDays</code> number of days
	 * 
	 * @return the date that is obtained by adding the parametized number of days 
	 * to the starting date.
	 * 
	 * Note that it will call itself successively the <code>getNext</code> or <code>getPrevious</code>
	 * methods that guarantee two things : 
	 * <ul><li>the date added is contained in the business calendar.</li>
	 *  <li>Some calendars can accept some exceptions, that's why this method is part of the contract.</li>
     * </ul>
     * 
     * Note that if the day passed as parameter is not contained in the date, throws an exception.
     * 
	*/
	LocalDate addDays(int pDays, LocalDate pDate);

	/**
	 * Computes the number of days separating two business dates.
	 * 
	 * @param bd1 the first date
	 * @param bd2 the second date
	 * 
	 * @return an int indicating the number of days between bd1 and bd2. 
	 * 
	 * the return value is :
	 * <ul><li>negative if bd1 is before bd2</li>
	 *  <li>0 if bd1 and bd2 are equal.</li>
	 *  <li>positive if bd1 is after bd2</li>
     * </ul>
     * 
	*/
	int nbDaysDifference(LocalDate bd1, LocalDate bd2);

	/**
	 * @param bc2 the business calendar to add.Cannot be null.
	 * 
	 * @return a new Calendar that is the union of self and 
	 * the parameter <code>bc2</code>
	 * 
	*/
	Calendar calendarUnion(Calendar bc2);

	/**
	 * @param bc2 the business calendar to intersect.Cannot be null.
	 * 
	 * @return a new Calendar that is the intersection of self and 
	 * the parameter <code>bc2</code>
	 * 
	 */
	Calendar calendarIntersection(Calendar bc2);

	/**
	 * @param bc2 the business calendar to subtract.Cannot be null.
	 * 
	 * @return a new Calendar that is the difference between self
	 * and the parameter <code>bc2</code>
	 * 
	*/
	Calendar calendarDifference(Calendar bc2);
	
}
