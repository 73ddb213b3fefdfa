/*
 * Exception carrying a message and an optional array of parameters, which defaults to empty. The
 * second constructor turns any single argument into that array.
 */
package ch.daldano.common.exceptions;

import java.util.Collection;

public class InvalidValueException extends CommonRTException {

    /** Version UID */
    private static final long serialVersionUID = 7754945735181373410L;
    
    private Object[] parameters = new Object[0]; 

    public InvalidValueException(String messageHandler) {
        super(messageHandler);
    }
    
    public InvalidValueException(String messageHandler, Object parameters) {
        super(messageHandler);
        
        // A null argument keeps the empty array. A Collection of "a" and "b" becomes the array
        // ["a", "b"]. An Object[] is stored as the same array, not a copy. Any other value, such
        // as 5, becomes the one-element array [5].
        if (parameters != null) {
            if (parameters instanceof Collection) {
                this.parameters = ((Collection<?>)parameters).toArray(new Object[0]);
            } else if (parameters instanceof Object[]) {
                this.parameters = (Object[])parameters;
            } else {
                this.parameters = new Object[]{parameters};
            }
        }
    }

    /**
     * @return the parameters
     */
    public Object[] getParameters() {
        return parameters;
    }

    /**
     * toString, equals and hashCode only delegate, so they behave exactly as the parent class's
     * versions.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public boolean equals(Object test) {
        return super.equals(test);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
