/*
 * JSON body carrying one error message, set by its constructor.
 */
package zalvoza.sga.rest.messages;

public class ErrorResponse {
	public String error;
	
	public ErrorResponse(String error) {
		this.error = error;
	}
}
