/*
 * Successful registration reply whose inner Actions holder, created with each instance, carries
 * the heartbeat, status and completion actions.
 */
package zalvoza.sga.rest.messages;

import zalvoza.sga.rest.messages.parts.Action;
import zalvoza.sga.rest.messages.parts.HeartbeatAction;

public class RegistrationResponseActions extends RegistrationResponse {
	public class Actions {
		public HeartbeatAction heartbeat;
		public Action status;
		public Action completion;
	}
	
	public Actions actions = new Actions();
}
