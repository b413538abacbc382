package zalvoza.sga.rest.messages;

/**
 * Common base type, so a registration reply can be either actions or an error.
 */
public abstract class RegistrationResponse {
}
	
/* Response (if logically correct): 

{
	 "actions" : {
	                "heartbeat" : { "interval_s" : "60" }
	             }
}
*/
