/*
 * Job completion body: a required command id plus wall, user and system time in seconds.
 */
package zalvoza.sga.rest.messages;

import javax.validation.constraints.NotNull;

public class CompletionRequest {
	@NotNull public String cmd_id;
	public int walltime_s; /* seconds */
	public int usertime_s; /* seconds */
	public int systime_s; /* seconds */
}
