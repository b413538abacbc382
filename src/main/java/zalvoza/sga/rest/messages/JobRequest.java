/*
 * Job submission body built by SGARestDaemon.executeCommand from a command string, an id and a
 * parameter map; the empty constructor leaves all three null.
 */
package zalvoza.sga.rest.messages;

import java.util.Map;

public class JobRequest {
	public String cmd_string;
	public String cmd_id;
	public Map<String,String> parameters;
	
	public JobRequest(String cmd_string, String cmd_id, Map<String,String> parameters) {
		this.cmd_string = cmd_string;
		this.cmd_id = cmd_id;
		this.parameters = parameters;
		
	}
	
	public JobRequest() {
		
	}
	
	
	
}
