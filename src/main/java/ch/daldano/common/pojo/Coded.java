package ch.daldano.common.pojo;

import java.io.Serializable;

/**
 * A coded object is an object which has a certain code value which is used
 *      to map the type in database
 */
public interface Coded extends Serializable {

    /**
     * Returns the code associated to the object
     * @return the code
     */
    String getCode();
}
