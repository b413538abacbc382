/*
 * Declares what the broker needs from one SGA: path lookup, command execution and control. The
 * transport is left to subclasses, while the node map lives here and is replaced whole through
 * setNodes.
 */
package zalvoza.sga.rest;

import java.util.Map;
import java.util.logging.Logger;

import sgaidl.InvalidPathException;
import sgaidl.MissingParameterException;
import sgaidl.Pair;
import sgaidl.PathNotFoundException;
import sgaidl.SGACommand;
import sgaidl.SGAControlAction;
import sgaidl.SGAPath;
import sgaidl.SystemException;

/**
 * What the broker asks of one SGA, whatever the link to it.
 */
public abstract class AbstractDaemon {

	/* Set by the subclass's constructor. */

	protected Logger logger;

	/* The SGA's nodes, each mapped to its properties, e.g. cpu and mem. */

	private Map<String, Map<String, String>> nodes;

	public abstract SGAPath getPath(String path) throws InvalidPathException, PathNotFoundException;

	public abstract SGACommand executeCommand(String commandString, String commandId, Pair[] extraParams) throws SystemException, MissingParameterException;

	public abstract void control(SGAControlAction controlAction);

	/**
	 * Returns the stored map itself rather than a copy; it is null until setNodes is first called.
	 */
	public Map<String, Map<String, String>> getNodes() {
		return nodes;
	}

	public void setNodes(Map<String, Map<String, String>> nodes) {
		this.nodes = nodes;
	}
}
