package ch.daldano.common.date;

import ch.daldano.common.exceptions.CommonBusinessException;

/**
 * <p>
 * The TimeshotException class is the general one for the TimeShot structure. It
 * basically define a TimeshotException as an exception that is checked and that
 * is needed to be catched. Exceptions that came from that module should not be
 * propagated and replaced by other exception of general catching scope.
 * </p>
 * 
 */
public class TimeshotException extends CommonBusinessException {

	private static final long serialVersionUID = -8541387082633330755L;

	/**
	 * Thrown by getMoment(String) when the text matches neither accepted pattern.
	 */
	public TimeshotException(String message) {
		super(message);
	}

	/**
	 * Carries the underlying failure, such as the ParseException from getMoment, as its cause.
	 */
	public TimeshotException(String pMessage, Throwable pThrowable) {
		super(pMessage, pThrowable);
	}

}
