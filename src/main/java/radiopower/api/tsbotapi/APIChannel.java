/*
 * Wraps one fetched Channel and deletes it through the bot's shared api. The bot is taken from the
 * TSBotAPI in the constructor, so createBot must already have run or the delete calls have no bot.
 */
package radiopower.api.tsbotapi;

import com.github.theholywaffle.teamspeak3.api.wrapper.Channel;

public class APIChannel
{

	private TSBot tsBot;
	private TSBotAPI tsBotAPI;
	private Channel channel;
	
	public APIChannel(Channel channel, TSBotAPI tsBotAPI) {
		
		this.tsBotAPI = tsBotAPI;
		this.tsBot = tsBotAPI.getBot();

		this.channel = channel;
		
	}
		
	public void delete(boolean force) {
	
		tsBot.api.deleteChannel(channel.getId(), force);
	}
	
	public void delete() {
		
		tsBot.api.deleteChannel(channel.getId());
	}

	public Channel getChannel() {
		return channel;
	}
	
	
}
