package zalvoza.sga.rest.messages;

import zalvoza.sga.rest.messages.parts.PersistentData;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class RegistrationRequest {
	/* Required. */
	@NotNull public String name;
	@NotNull public String type;
	@NotNull public String platform;
	@NotNull public String project_root_dir;
	@NotNull public String algorithm_root_dir;
	@NotNull public String sandbox_root_dir;
	/**
	 * Maps each node name to its properties, e.g. cpu and mem.
	 */
	@NotNull public Map<String,Map<String,String>> nodes;
	/**
	 * The daemon later looks up the keys "path", "job", "shutdown" and "restart" here. A missing
	 * key disables that operation.
	 */
	@NotNull public Map<String,String> actions;
	@NotNull @Valid public PersistentData persistent_data;
	
	/* Optional. */
	public List<String> resources;
	public Map<String,String> extra_config;
}

/* Request:  

{
	 "name" : sgaXYZ, 
	 "type" : "jobagent",
	 "platform" : "linux", 
	 "actions" : {
	                "status": { "uri" : "/status" }, 
	                "job" : { "uri" : "/job" }, 
	                "completion" : { "uri" : "completion" }, 
	                "path" : { "uri" : "path" }, 
	                "shutdown" : { "uri" : "shutdown" }, 
	                "restart" : { "uri" : "restart" }, 
	                "heartbeat" : { "uri" : "heartbeat" }
	             }, 
	 "project_root_dir" : "/shared/project",
	 "algorithm_root_dir : "/shared/algorithm,
	 "sandbox_root_dir" : "/shared/sandbox",
	 "extra_config" : { "SANDBOX_PREFIX", "sandbox" },
	 "nodes" : { "node1": { "cpu": "4", "mem": "512" }, 
	             "node2": { "cpu": "2", "mem": "1024" }},
	 "resources" : ["node1", "node2"],
	 "persistent_data" : { "lost" : [{ "cmd_id" : "63287686" }], 
	                       "retrieved" : [{ "cmd_id" : "1321321" }] }
}
*/
