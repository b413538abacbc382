/*
 * Entry of the retrieved list: a required command id and its action map.
 */
package zalvoza.sga.rest.messages.parts;

import java.util.Map;

import javax.validation.constraints.NotNull;

public class RetrievedJob {
	@NotNull
	public String cmd_id;
	@NotNull
	public Map<String,String> actions;
}
