/* Stand-in for the broker's IDL type sgaidl.SystemException: only what this project calls. */
package sgaidl;

@SuppressWarnings("serial")
public class SystemException extends Exception {
	public SystemException(String message) {
		super(message);
	}
}
