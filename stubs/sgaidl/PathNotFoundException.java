/* Stand-in for the broker's IDL type sgaidl.PathNotFoundException: only what this project calls. */
package sgaidl;

@SuppressWarnings("serial")
public class PathNotFoundException extends Exception {
	public PathNotFoundException(String message) {
		super(message);
	}
}
