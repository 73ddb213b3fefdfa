package ch.daldano.common.db.dao;

import ch.daldano.common.exceptions.CommonRTException;

/**
 * Application RuntimeException class.
 * <p>This class defines an instance of application runtime exception.
 * 
 * @see RuntimeException
 */
public class DAORTException extends CommonRTException {
	/** Unique id for serialization */
	private static final long serialVersionUID = 3686937129933977947L;
	
	/**
	 * Constructor with message only.
	 * 
	 * @param messageHandler the message.
	 */
	public DAORTException (String messageHandler) {
	    // Unchecked, so it can be thrown from code that declares no exceptions.
	    super (messageHandler);
	}

	/**
	 * Contructor with message and cause enclosed.
	 * 
	 * @param s the message.
	 * @param e the cause linked to the exception.
	 */
	public DAORTException (String s, Throwable e) {
	    super (s, e);
	}
	
	/**
	 * to string for display.
	 * 
	 * @return display string.
	 */
	@Override
    public String toString () {
		// This override and the two below only delegate to the parent, so display, equality and
		// hashing stay those of CommonRTException.
		return super.toString();
	}
	
	/**
	 * Equals method.
	 * 
	 * @return <t>true</t> if both objects are equal.
	 */
	@Override
    public boolean equals (Object test) {
		return super.equals(test);
	}

	/**
	 * Defines an hashcode also for this object.
	 * 
	 * @return he hashcode.
	 */
	@Override
    public int hashCode () {
		return super.hashCode();
	}
}
