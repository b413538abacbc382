/* Stand-in for the broker's IDL type sgaidl.Pair: only what this project calls. */
package sgaidl;

public class Pair {
	public String key;
	public String value;

	public Pair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
