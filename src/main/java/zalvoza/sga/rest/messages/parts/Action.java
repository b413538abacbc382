/*
 * JSON part holding a single URI, which the empty constructor leaves null.
 */
package zalvoza.sga.rest.messages.parts;

public class Action {
	public String uri;
	
	public Action() {
		
	}
	
	public Action(String uri) {
		this.uri = uri;
	}
}
