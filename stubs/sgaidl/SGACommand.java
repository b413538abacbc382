/* Stand-in for the broker's IDL type sgaidl.SGACommand: only what this project calls. */
package sgaidl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The broker's handle on a command that an SGA runs.
 */
public interface SGACommand {
	ArrayList<HashMap<String, String>> getProcesses() throws SystemException;
}
