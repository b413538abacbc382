package zalvoza.sga.rest.messages;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Status reply for a running command. Each process entry maps field names such as process_no and
 * cpu_time to strings.
 */
public class CommandStatusResponse {
	public ArrayList<HashMap<String,String>> processes;
}	
	
	/* Response (when in progress):	
	{
	   "actions" : {"completion": {"uri": "/completion"}},
	   "processes" : [{
	                    "process_no": "1",
	                    "identifier": "12345678",
	                    "elapsed_time": "a.b",
	                    "cpu_time": "c.d"
	                 }]
	}
	*/
