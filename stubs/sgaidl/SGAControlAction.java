/* Stand-in for the broker's IDL type sgaidl.SGAControlAction: only what this project calls. */
package sgaidl;

public enum SGAControlAction {
	SHUTDOWN, RESTART
}
