/*
 * Wraps one fetched ClientInfo and forwards each action to the bot's shared api. The bot is looked
 * up once in the constructor from the TSBotAPI.
 */
package radiopower.api.tsbotapi;

import com.github.theholywaffle.teamspeak3.api.wrapper.ClientInfo;
import com.github.theholywaffle.teamspeak3.api.wrapper.ServerGroup;

/**
 * Acts on one client: messages and kicks use its session id, channel and server group changes
 * its database id.
 */
public class APIClient {

	private TSBot tsBot;
	private TSBotAPI tsBotAPI;
	private ClientInfo client;
	
	public APIClient(ClientInfo client, TSBotAPI tsBotAPI) {
		
		this.tsBotAPI = tsBotAPI;
		this.tsBot = tsBotAPI.getBot();

		this.client = client;
		
	}
	
	public void sendPrivateMessage(String message) {
		
		tsBot.api.sendPrivateMessage(client.getId(), message);
		
	}
	
	public void setNickname(String nickname) {
	
		// Names of two characters or fewer are dropped with no call and no error, while a
		// three-character name such as "abc" is sent.
		if(!(nickname.length() > 2))
			return;
		
		tsBot.api.setNickname(nickname);
	}
	
	public void banClient(int duration) {
		
		tsBot.api.banClient(client.getId(), duration);
		
	}
	
	public void banClient(String reason, int duration) {
		
		tsBot.api.banClient(client.getId(), duration, reason);
		
	}
	
	/**
	 * kicktype is compared only with the KickType constants, so any other number, such as 2, sends
	 * nothing.
	 */
	public void kickClient(int kicktype, String reason) {
			
		if(kicktype == KickType.SERVER) {
			
			tsBot.api.kickClientFromServer(reason, client.getId());
			
		} else if(kicktype == KickType.CHANNEL) {
			
			tsBot.api.kickClientFromChannel(reason, client.getId());
		}
	}
	
	/**
	 * The arguments are reordered for the library call, which takes the group first, then the
	 * channel, then the client's database id.
	 */
	public void setChannelGroup(int channelid, int groupid) {
		
		tsBot.api.setClientChannelGroup(groupid, channelid, client.getDatabaseId());
		
	}
	
	public void addServerGroupToClient(int servergroupid) {
		
		tsBot.api.addClientToServerGroup(servergroupid, client.getDatabaseId());
	}
	
	public void removeServergroupFromClient(int servergroup) {
		
		tsBot.api.removeClientFromServerGroup(servergroup, client.getDatabaseId());
		
	}
	
	/**
	 * This overload hands over the group and client wrappers and leaves the id lookup to the
	 * library.
	 */
	public void removeServergroupFromClient(ServerGroup servergroup) {
		
		tsBot.api.removeClientFromServerGroup(servergroup, client);
		
	}
	
}
