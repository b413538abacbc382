package zalvoza.sga.rest.messages;

import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * Reply to a job submission. Both the id and the action URIs must be present.
 */
public class JobResponse {
	@NotNull
	public String cmd_id;
	@NotNull
	public Map<String,String> actions;
}	

	/*
	{
	   "actions" : {
	                 "status"      : {"uri": "/status" },
	                 "completion"  : {"uri": "/completion" }
      	              }
	}
	*/
