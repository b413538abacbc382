package zalvoza.sga.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

	public SGARestCommand(String commandId, Map<String, String> actions) {
		this.commandId = commandId;
		this.actions = actions;
	}

	@Override
	public ArrayList<HashMap<String, String>> getProcesses() throws SystemException {
		throw new SystemException("Can't query status");
	}
}
