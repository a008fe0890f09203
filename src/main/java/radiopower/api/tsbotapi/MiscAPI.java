/*
 * Runs channel operations that are not tied to a wrapper object, passing each one straight to the
 * given bot's api. The bot must have been set up first.
 */
package radiopower.api.tsbotapi;

import com.github.theholywaffle.teamspeak3.api.ChannelProperty;

import java.util.Map;

public class MiscAPI {

	private TSBot tsBot;
	
	public MiscAPI(TSBot tsBot) {
		
		this.tsBot = tsBot;
		
	}
	
	public void createChannel(String channelName, Map<ChannelProperty, String> channelProperty) {
		
		tsBot.api.createChannel(channelName, channelProperty);
		
	}
	
	public void deleteChannel(int channel) {
		
		tsBot.api.deleteChannel(channel);
	}
	
	public void deleteChannel(int channel, boolean force) {
		
		tsBot.api.deleteChannel(channel, force);
	}
	
}
