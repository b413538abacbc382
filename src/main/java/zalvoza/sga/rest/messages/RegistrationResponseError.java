/*
 * Registration reply variant that carries only an error message.
 */
package zalvoza.sga.rest.messages;

public class RegistrationResponseError extends RegistrationResponse {
	public String error;
	
	public RegistrationResponseError(String error) {
		this.error = error;
	}
}
