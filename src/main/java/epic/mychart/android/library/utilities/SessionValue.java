package epic.mychart.android.library.utilities;

/**
 * SessionValue contains a typed object representing some piece of data we want to store in 
 * {@link Session}
 */
public class SessionValue {
	
	/*----------------------------------- Primary Properties -------------------------------------*/
	private Object value;
	/*--------------------------------------------------------------------------------------------*/
	
	/*------------------------------ Initializers and Finalizers -------------------------------*/
	/**
	 * Creates a SessionValue that stores some type of information.
	 * 
	 * @param value The value to be stored in this object.
	 */
	public SessionValue(Object value) {
		setValue(value);
	}
	/*--------------------------------------------------------------------------------------------*/
	
	/*------------------------------------------ Getters -------------------------------------------*/
	/**
	 * Gets the value of the encapsulated data.
	 * 
	 * @return The value of the encapsulated data.
	 */
	public Object getValue() {
		return value;
	}
	/*--------------------------------------------------------------------------------------------*/
	
	/*------------------------------------------ Setters -------------------------------------------*/
	/**
	 * Sets the value of this object.
	 * 
	 * @param val The value to set.
	 */
	public void setValue(Object val) {
		value = val;
	}
	/*--------------------------------------------------------------------------------------------*/
}
