/*
 * Thrown by XMLSerializer when conversion or parsing fails, usually wrapping the underlying
 * exception as its cause.
 */
package ch.daldano.common.xml;

public class XMLSerializerException extends XMLException {

	private static final long serialVersionUID = -8541387012633330722L;

	public XMLSerializerException(String message) {
		super(message);
	}

	public XMLSerializerException(String message, Throwable cause) {
		super (message, cause);
	}
	
}
