/*
 * Proxies one remote SGA over HTTP/JSON, sending each call to the URI stored under a key ("path",
 * "job", "shutdown", "restart") in the action map given at construction. getPath asks for one path
 * and turns the JSON reply into an SGAPath. executeCommand posts a JobRequest and, on success,
 * tracks the resulting SGARestCommand in the commands map under its id. cleanupJobs reconciles
 * that map with the job lists the SGA reports, and control sends shutdown or restart requests.
 * Every request goes through one shared JAX-RS client.
 */
package zalvoza.sga.rest;

import zalvoza.sga.rest.messages.JobRequest;
import zalvoza.sga.rest.messages.JobResponse;
import zalvoza.sga.rest.messages.PathResponse;
import zalvoza.sga.rest.messages.parts.LostJob;
import zalvoza.sga.rest.messages.parts.PersistentData;
import zalvoza.sga.rest.messages.parts.RetrievedJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.jackson.JacksonFeature;

import sgaidl.InvalidPathException;
import sgaidl.MissingParameterException;
import sgaidl.Pair;
import sgaidl.PathNotFoundException;
import sgaidl.SGACommand;
import sgaidl.SGAControlAction;
import sgaidl.SGAPath;
import sgaidl.SystemException;

@SuppressWarnings("serial")
public class SGARestDaemon extends AbstractDaemon {

	/* Friendly name of this daemon; used for logging purposes only. */

	private String name;

	/* The actions URIs received at registration. */

	private Map<String, String> actions;

	/* A map from command identifiers to commands. */
	
	private Map<String, SGARestCommand> commands;

	/* The interval in seconds with which the SGA should send heartbeat requests. */

	private int heartbeatInterval;
	
	/* JAX-RS client object. */

	private Client client;
	
	/* Constructors. */
	public SGARestDaemon(String name, Map<String,String> actions) {
		this.name = name;
		this.actions = actions;
		this.commands = new HashMap<String,SGARestCommand>();
		// One logger per daemon, e.g. "zalvoza.sga.rest.SGARestDaemon.sga1", so each SGA's messages
		// can be told apart.
		logger = Logger.getLogger(this.getClass().getName() + "." + name);
		// Jackson support lets JobRequest, JobResponse and PathResponse bodies be read and written
		// as JSON, and this one client is reused for every request the daemon sends.
		client = ClientBuilder.newClient().register(JacksonFeature.class);
	}	
	
	public void setHeartbeatInterval(int seconds) {
		this.heartbeatInterval = seconds;
	}
	
	public int getHeartbeatInterval() {
		return heartbeatInterval;
	}

	@Override
	public SGAPath getPath(String path) throws InvalidPathException, PathNotFoundException {
		// Without a "path" action the SGA offers no lookups, so this is reported as
		// InvalidPathException, not as not-found.
		String url = actions.get("path");
		if (url == null) {
			throw new InvalidPathException("Can't query paths");
		}
		logger.info("Will query path " + path + " via " + url);

		/* Encode the query string */
		Response response = client.target(url)
				.queryParam("name", path)
				.request(MediaType.APPLICATION_JSON)
				.get();
		// Only 200 produces a result, 404 becomes PathNotFoundException, and any other status is
		// logged with its body and becomes InvalidPathException; each branch closes the response.
		int code = response.getStatus();
		if (code == Status.OK.getStatusCode()) {
			PathResponse pathResponse = response.readEntity(PathResponse.class);
			response.close();
			// Integer division truncates the size to whole kilobytes, e.g. 1536 bytes gives 1 and
			// 1023 gives 0, and the last argument is always the constant true.
			return new SGAPath(
				pathResponse.path,
				(int) (pathResponse.size_bytes/1024), /* bytes to kbytes */
				pathResponse.is_dir,
				pathResponse.is_symlink,
				pathResponse.link_path,
				pathResponse.is_readable,
				pathResponse.is_writable,
				pathResponse.is_executable,
				true
			);
		} else if (code == Status.NOT_FOUND.getStatusCode()) {
			response.close();
			throw new PathNotFoundException(path);
		} else {
			logger.severe("Error querying path " + path + ": " + code + " - " + response.readEntity(String.class));
			response.close();
			throw new InvalidPathException(path);
		}
	}

	/**
	 * A later pair with the same key overwrites an earlier one, e.g. [(a,1),(a,2)] gives {a=2},
	 * and an empty array gives an empty map.
	 */
	private Map<String, String> pairsToMap(Pair[] pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (Pair pair : pairs) {
			map.put(pair.key, pair.value);
		}		
		return map;
	}
	
	/**
	 * Used only for logging: pairs (a,1),(b,2) render as { "a" = "1", "b" = "2" }, and an empty
	 * array renders as "{ }".
	 */
	private String pairsToString(Pair[] pairs) {
		StringBuilder sb = new StringBuilder("{");
		String sep = " ";
		for (Pair pair : pairs) {
			sb.append(sep);
			sb.append("\"" + pair.key + "\" = \"" + pair.value + "\"");
			sep = ", ";
		}
		sb.append(" }");
		return sb.toString();
	}
	
	/**
	 * The command is stored under commandId, so a repeated id replaces the earlier entry.
	 */
	public SGARestCommand createCommand(String commandId, Map<String, String> actions) {
		SGARestCommand cmd = new SGARestCommand(commandId, actions);
		commands.put(commandId, cmd);
		return cmd;
	}

	@Override
	public SGACommand executeCommand(String commandString, String commandId, Pair[] extraParams) throws SystemException, MissingParameterException {
		// Without a "job" action the SGA cannot take submissions, so this fails before any request
		// is sent.
		String url = actions.get("job");
		if (url == null) {
			throw new SystemException("Can't submit job");
		}
		logger.info("Will submit job: " + commandString + " id: " + commandId + " extraParams: " + pairsToString(extraParams) + " via " + url);

		/* Encode the payload */

		Entity<JobRequest> entity = Entity.entity(new JobRequest(commandString, commandId, pairsToMap(extraParams)), MediaType.APPLICATION_JSON);
		logger.info("entity: " + entity);
		
		Response response = client.target(url)
				.request(MediaType.APPLICATION_JSON)
				.post(entity);
		// fromStatusCode returns null for codes that Status does not list, and such codes fall
		// through to the generic error branch.
		Status code = Status.fromStatusCode(response.getStatus());
		// A 201 Created reply carries the job's own action URIs, which become the new command's
		// actions.
		if (code == Status.CREATED) {
			JobResponse jobResponse = response.readEntity(JobResponse.class);
			SGARestCommand cmd = createCommand(commandId, jobResponse.actions);
			response.close();
			return cmd;
		} else if (code == Status.BAD_REQUEST) {
			response.close();
			throw new MissingParameterException();
		} else {
			/* The body must be read before the response is closed. */
			String error = response.readEntity(String.class);
			response.close();
			logger.severe("Error submitting command for execution.");
			throw new SystemException(error);
		}
	}

	/**
	 * Returns the removed command, or null if no command was tracked under that id.
	 */
	public SGARestCommand removeCommand(String commandId) {
		return commands.remove(commandId);
	}
	
	SGARestCommand getCommand(String commandId) {
		return commands.get(commandId);
	}

	/**
	 * The result holds every tracked id missing from retrieved, each of which is also dropped from
	 * commands, followed by every id from lost that the first pass did not already add. Example:
	 * commands {A,B}, retrieved [A], lost [B,C] removes B and returns [B, C].
	 */
	List<String> cleanupJobs(PersistentData persistentData) {
		List<String> lostJobs = new ArrayList<String>();
		Set<String> alive = new TreeSet<String>();
		Set<String> dead = new TreeSet<String>();
		
		
		/* Get the ids of jobs the SGA claimed it has */
		for (RetrievedJob rjob : persistentData.retrieved) {
			alive.add(rjob.cmd_id);
		}
		
		/* Get the ids of jobs the Broker believes are being executed. */
		for (Iterator<String> it = commands.keySet().iterator(); it.hasNext();) {
			String commandId = it.next();
			if (!alive.contains(commandId)) {
				lostJobs.add(commandId);
				it.remove();
				// dead records the ids already added so the lost pass below does not add them a
				// second time.
				dead.add(commandId);
			}
		}
		/* Get the ids of jobs we have already sent completion for */
		for (LostJob ljob : persistentData.lost) {
			if (!dead.contains(ljob.cmd_id)) {
				lostJobs.add(ljob.cmd_id);
			}
		}
		
		
		return lostJobs;
	}

	@Override	
	public void control(SGAControlAction controlAction) {
		// Every failure here (unknown action, missing URI, client error, non-200 reply) is caught
		// and only logged, so callers never receive an exception.
		try {
			final String action;
			if (controlAction.equals(SGAControlAction.SHUTDOWN)) {
				action = "shutdown";
			} else if (controlAction.equals(SGAControlAction.RESTART)) {
				action = "restart";
			} else {
				throw new Exception("Unknown control action: " + controlAction);
			}
			String url = actions.get(action);
			if (url == null) {
				throw new Exception("SGA didn't tell us URI for: " + action);
			}
			logger.info("Sending SGA control action '" + action + "' via " + url);
			Response response = client.target(url)
					.request()
					.get();
			int code = response.getStatus();
			// The response can be closed before the status check because its body is never read.
			response.close();
			if (code != Status.OK.getStatusCode()) {
				throw new Exception("SGA control action " + action + " response: " + code);
			}
			logger.info("SGA control action '" + action + "' response: " + code);
		} catch (Exception e) {
			logger.severe(e.getMessage());
		}
	}
}
