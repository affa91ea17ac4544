package belletec.frame.http.async;

/**
 * How a BelletecHttpThread sends its request.
 */
public enum BelletecHttpAsyncMode {
	/**
	 * The constant's name is sent as the HTTP method, so each must be a valid method name.
	 */
	GET, POST
}
