/* Stand-in for the broker's IDL type sgaidl.InvalidPathException: only what this project calls. */
package sgaidl;

@SuppressWarnings("serial")
public class InvalidPathException extends Exception {
	public InvalidPathException(String message) {
		super(message);
	}
}
