/*
 * Wraps a command running on an SGA as an SGACommand whose process list is fetched over HTTP from
 * the status URI the SGA supplied. The constructor keeps the action map and builds a JAX-RS client
 * with Jackson registered. Each getProcesses call then issues one GET, and a missing status action
 * or a non-200 reply becomes SystemException.
 */
package zalvoza.sga.rest;

import zalvoza.sga.rest.messages.CommandStatusResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.jackson.JacksonFeature;

import sgaidl.SGACommand;
import sgaidl.SystemException;

/**
 * A command that an SGA runs, reached through the action URIs the SGA gave for it.
 */
public class SGARestCommand implements SGACommand {

	/* The command identifier. */

	private String commandId;

	/* The actions URIs received with the job. */

	private Map<String, String> actions;

	/* JAX-RS client object. */

	private Client client;

	public SGARestCommand(String commandId, Map<String, String> actions) {
		this.commandId = commandId;
		this.actions = actions;
		client = ClientBuilder.newClient().register(JacksonFeature.class);
	}

	@Override
	public ArrayList<HashMap<String, String>> getProcesses() throws SystemException {
		// Without a "status" entry no request is made, and the caller gets SystemException
		// instead.
		String url = actions.get("status");
		if (url == null) {
			throw new SystemException("Can't query status");
		}
		Response response = client.target(url)
				.request(MediaType.APPLICATION_JSON)
				.get();
		if (response.getStatus() != Status.OK.getStatusCode()) {
			/* The body must be read before the response is closed. */
			String error = response.readEntity(String.class);
			response.close();
			throw new SystemException("Status of command " + commandId + ": " + error);
		}
		// Jackson, registered on the client in the constructor, maps the JSON body; the list
		// returned is the one in the parsed message.
		CommandStatusResponse status = response.readEntity(CommandStatusResponse.class);
		response.close();
		return status.processes;
	}
}
