/* Stand-in for the broker's IDL type sgaidl.MissingParameterException: only what this project calls. */
package sgaidl;

@SuppressWarnings("serial")
public class MissingParameterException extends Exception {
	public MissingParameterException() {
	}
}
