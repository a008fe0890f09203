/*
 * Int codes read by APIClient.kickClient: 1 kicks from the server, 0 from the channel.
 */
package radiopower.api.tsbotapi;

public class KickType {

	public static final int SERVER = 1;
	public static final int CHANNEL = 0;
	
}
