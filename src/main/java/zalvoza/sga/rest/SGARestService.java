/*
 * Runs the broker's side of the SGA protocol as a Jersey resource on the JDK HTTP server. An SGA
 * first posts to sga/register and gets back its own URIs for heartbeat, status and completion,
 * then posts its reports there. Registration creates or reuses the SGA's SGARestDaemon in a
 * concurrent map that every later request looks up by the name in its path. A report for an
 * unknown name is answered 404, and a body that fails Bean Validation is answered 400.
 */
package zalvoza.sga.rest;

import zalvoza.sga.rest.messages.CompletionRequest;
import zalvoza.sga.rest.messages.ErrorResponse;
import zalvoza.sga.rest.messages.RegistrationRequest;
import zalvoza.sga.rest.messages.RegistrationResponseActions;
import zalvoza.sga.rest.messages.RegistrationResponseError;
import zalvoza.sga.rest.messages.StatusRequest;
import zalvoza.sga.rest.messages.parts.Action;
import zalvoza.sga.rest.messages.parts.HeartbeatAction;
import zalvoza.sga.rest.messages.parts.RetrievedJob;

import java.net.URI;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import com.sun.net.httpserver.HttpServer;

/**
 * Broker-side REST service through which SGAs register, then send heartbeats, node status and
 * job completions. Each registered SGA is kept by name with its SGARestDaemon.
 */
@Path("sga")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SGARestService {

	private static final Logger logger = Logger.getLogger(SGARestService.class.getName());

	/* The interval in seconds with which every SGA should send heartbeat requests. */

	private int heartbeatInterval;

	/* A map from SGA names to their daemons. */

	private Map<String, SGARestDaemon> daemons = new ConcurrentHashMap<String, SGARestDaemon>();

	/* Checks each request body against its own annotations. */

	private Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

	/**
	 * The interval is handed to every daemon at registration and sent back to the SGA in its
	 * heartbeat action.
	 */
	public SGARestService(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	/**
	 * Gives null for a name that has never registered; this class never removes entries, so a
	 * daemon once found stays found.
	 */
	public SGARestDaemon getDaemon(String name) {
		return daemons.get(name);
	}

	/**
	 * Publishes this service at a base URI such as http://localhost:8080/.
	 */
	public HttpServer start(URI uri) {
		// Registering this instance rather than the class makes Jersey serve every request with
		// this one object, so all requests share the daemon map; a class registration would get a
		// fresh instance per request.
		ResourceConfig config = new ResourceConfig().registerInstances(this).register(JacksonFeature.class);
		logger.info("Publishing SGA REST service at " + uri);
		// The server is already started when this returns, and the caller must stop it.
		return JdkHttpServerFactory.createHttpServer(uri, config);
	}

	/**
	 * Names each violated field, e.g. "name must not be null"; null when the body is valid.
	 */
	private String violations(Object body) {
		if (body == null) {
			return "body must not be null";
		}
		// A TreeSet sorts and removes duplicates, so the text is stable: violations on nodes and
		// then name would read "name must not be null, nodes must not be null".
		TreeSet<String> messages = new TreeSet<String>();
		for (ConstraintViolation<Object> violation : validator.validate(body)) {
			messages.add(violation.getPropertyPath() + " " + violation.getMessage());
		}
		return messages.isEmpty() ? null : String.join(", ", messages);
	}

	private String actionUri(UriInfo uriInfo, String name, String action) {
		return uriInfo.getBaseUriBuilder().path("sga").path(name).path(action).build().toString();
	}

	private Response unknownSGA(String name) {
		return Response.status(Status.NOT_FOUND).entity(new ErrorResponse("Unknown SGA: " + name)).build();
	}

	/**
	 * The answer to a report from an unknown SGA or with an invalid body; null when neither.
	 */
	private Response refuse(String name, Object request) {
		// The SGA is checked before the body, so an unknown SGA with an invalid body gets 404, not
		// 400.
		if (getDaemon(name) == null) {
			return unknownSGA(name);
		}
		String error = violations(request);
		return error == null ? null : Response.status(Status.BAD_REQUEST).entity(new ErrorResponse(error)).build();
	}

	@POST
	@Path("register")
	public Response register(RegistrationRequest request, @Context UriInfo uriInfo) {
		// Validation comes before the map is touched, so a bad registration never creates a
		// daemon; its error uses RegistrationResponseError rather than ErrorResponse.
		String error = violations(request);
		if (error != null) {
			logger.warning("Invalid registration: " + error);
			return Response.status(Status.BAD_REQUEST).entity(new RegistrationResponseError(error)).build();
		}
		// An SGA that registers again keeps its daemon, so its commands are reconciled below.
		SGARestDaemon daemon = daemons.computeIfAbsent(request.name, name -> new SGARestDaemon(name, request.actions));
		// request.actions are used only when the daemon is created; a repeat registration keeps
		// the first ones but replaces the nodes and the interval.
		daemon.setNodes(request.nodes);
		daemon.setHeartbeatInterval(heartbeatInterval);
		// Ids returned by cleanupJobs are logged as lost, and only after that are the jobs the SGA
		// reports as retrieved tracked, with the action URIs it sent for them.
		for (String commandId : daemon.cleanupJobs(request.persistent_data)) {
			logger.warning("SGA " + request.name + " lost command " + commandId);
		}
		for (RetrievedJob job : request.persistent_data.retrieved) {
			daemon.createCommand(job.cmd_id, job.actions);
		}
		logger.info("Registered SGA " + request.name);

		RegistrationResponseActions response = new RegistrationResponseActions();
		// The heartbeat action carries the interval read back from the daemon along with its URI;
		// status and completion carry only a URI.
		response.actions.heartbeat = new HeartbeatAction(daemon.getHeartbeatInterval(), actionUri(uriInfo, request.name, "heartbeat"));
		response.actions.status = new Action(actionUri(uriInfo, request.name, "status"));
		response.actions.completion = new Action(actionUri(uriInfo, request.name, "completion"));
		return Response.ok(response).build();
	}

	@POST
	@Path("{name}/heartbeat")
	public Response heartbeat(@PathParam("name") String name) {
		if (getDaemon(name) == null) {
			return unknownSGA(name);
		}
		return Response.ok().build();
	}

	@POST
	@Path("{name}/status")
	public Response status(@PathParam("name") String name, StatusRequest request) {
		Response refusal = refuse(name, request);
		if (refusal != null) {
			return refusal;
		}
		// The daemon that refuse found is still present, since the map never shrinks; its nodes
		// are replaced whole by the reported ones.
		getDaemon(name).setNodes(request.nodes);
		return Response.ok().build();
	}

	@POST
	@Path("{name}/completion")
	public Response completion(@PathParam("name") String name, CompletionRequest request) {
		Response refusal = refuse(name, request);
		if (refusal != null) {
			return refusal;
		}
		SGARestDaemon daemon = getDaemon(name);
		// A completion for a command the daemon does not track is answered 404 and changes
		// nothing; otherwise the command is dropped, and its times are only logged.
		if (daemon.getCommand(request.cmd_id) == null) {
			return Response.status(Status.NOT_FOUND).entity(new ErrorResponse("Unknown command: " + request.cmd_id)).build();
		}
		daemon.removeCommand(request.cmd_id);
		logger.info("SGA " + name + " completed command " + request.cmd_id + ": walltime " + request.walltime_s
				+ " s, usertime " + request.usertime_s + " s, systime " + request.systime_s + " s");
		return Response.ok().build();
	}
}
