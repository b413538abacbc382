/*
 * JSON part with one URI, which the no-argument constructor leaves null.
 */
package zalvoza.sga.rest.messages.parts;

public class Resource {
	public String uri;
	
	public Resource() {
		
	}
	
	public Resource(String uri) {
		this.uri = uri;
	}
}
