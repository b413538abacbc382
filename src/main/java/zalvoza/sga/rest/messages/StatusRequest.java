package zalvoza.sga.rest.messages;

import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * Node report from the SGA. The nodes map is required and maps node names to properties.
 */
public class StatusRequest {
	@NotNull public Map<String,Map<String,String>> nodes;
	
	/* Request:

	{ 
	   "nodes" : {
	             "node1": { "cpu": "4", "mem", "512" }
	             }
	}
	*/
	
	/* Response:

	{
	   "actions" : {
	               	"cmd_status" : { "uri": "/cmds_status" }
	               }
	}
	*/
}
