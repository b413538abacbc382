/*
 * Entry of the lost list: one required command id, read by cleanupJobs.
 */
package zalvoza.sga.rest.messages.parts;

import javax.validation.constraints.NotNull;

public class LostJob {
	@NotNull public String cmd_id;
}
