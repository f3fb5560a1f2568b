package factory;

/**
 * One reply of the server: State is true when a reply came and was read; ErrorCode and
 * ErrorMessage are the envelope's errorCode (-1 when absent) and errorMessage; Message is the
 * whole body.
 */
public class JSONExchange {

	public boolean State = false;

	public Integer ErrorCode = -1;

	public String ErrorMessage = "";

	public String Message = "";

}
