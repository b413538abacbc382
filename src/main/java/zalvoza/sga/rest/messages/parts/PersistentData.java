/*
 * The lost and retrieved job lists, both required, that cleanupJobs reads.
 */
package zalvoza.sga.rest.messages.parts;

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

public class PersistentData {
	@NotNull public ArrayList<LostJob> lost;
	@NotNull public ArrayList<RetrievedJob> retrieved;
}
