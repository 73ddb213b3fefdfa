/*
 * Signals circular buffer failures: a write after done(), a non-blocking write without enough
 * space, or an interrupted blocked write.
 */
package ch.daldano.common.buffer;

import ch.daldano.common.exceptions.CommonBusinessException;

public class CircularBufferException extends CommonBusinessException {

	private static final long serialVersionUID = 445178022268395229L;

	public CircularBufferException (String msg) {
		super (msg);
	}
	
	public CircularBufferException (String msg, Throwable cause) {
		super (msg, cause);
	}
	
}
