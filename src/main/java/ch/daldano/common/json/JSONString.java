package ch.daldano.common.json;

/**
 * The <code>JSONString</code> interface allows a <code>toJSONString()</code>
 * method so that a class can override the behavior of <code>JSONObject.toJSONString()</code>, 
 * <code>JSONArray.toJSONString()</code> and <code>JSONWriter.value</code>(Object).
 *
 */

public interface JSONString {


	/**
	   Return a JSON string representation of an object.
	   
	   @return the JSON text representing this object.
	*/
    public String toJSONString();
}
