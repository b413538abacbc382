/*
 * Action that also carries a heartbeat interval in seconds.
 */
package zalvoza.sga.rest.messages.parts;

public class HeartbeatAction extends Action {
	public int interval_s;
	
	public HeartbeatAction(int interval, String uri) {
		super(uri);
		this.interval_s = interval;
	}
}
