/*
 * Runs the support workflow through one anonymous listener, added straight to the library api
 * after subscribing to all events. Chat commands !open and !close rename channel 10623 and set its
 * client limit, and !online counts members of group 818. When a client moves into channel 10623
 * while it carries the open name, the handler pokes clients in group 818 or 788, creates a channel
 * for the mover and moves them into it. The name of channel 10623 is the only open-or-closed
 * state, and it is read fresh from the server each time.
 */
package radiopower.bot.listener;

import com.github.theholywaffle.teamspeak3.api.ChannelProperty;
import com.github.theholywaffle.teamspeak3.api.event.ChannelCreateEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDeletedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDescriptionEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelPasswordChangedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientJoinEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientLeaveEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.PrivilegeKeyUsedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ServerEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.TS3Listener;
import com.github.theholywaffle.teamspeak3.api.event.TextMessageEvent;
import com.github.theholywaffle.teamspeak3.api.wrapper.Channel;
import com.github.theholywaffle.teamspeak3.api.wrapper.ChannelInfo;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import radiopower.api.tsbotapi.APIClient;
import radiopower.api.tsbotapi.KickType;
import radiopower.api.tsbotapi.MiscAPI;
import radiopower.bot.SupportBot;

public class Join
{
	public static void setup()
	{
		SupportBot.getInstance().getBot().api.registerAllEvents();
		// The listener goes to the library directly rather than through TSBot.addListener, so
		// TSBot.removeListener cannot take it out again.
		SupportBot.getInstance().getBot().api.addTS3Listeners(new TS3Listener() {
			
			@Override
			public void onTextMessage(TextMessageEvent e) 
			{
				
				// Both lookups run for every text message, command or not, and use the sender's
				// id.
				Client c = SupportBot.getInstance().getBot().api.getClientInfo(e.getInvokerId());
				ChannelInfo channel = SupportBot.getInstance().getBot().api.getChannelInfo(10623);

				// startsWith matches any text that begins with the command, so "!opennow" also
				// opens the channel.
				if (e.getMessage().startsWith("!open"))
				{
					// Only clients in group 826 or 788 may open or close, and others get no reply.
					if (c.isInServerGroup(826) || c.isInServerGroup(788))
					{
	
						// The case-insensitive name check turns a repeated !open into a notice
						// only, with no edit.
						if(channel.getName().equalsIgnoreCase("➜ Support • Geöffnet")) {
					
							SupportBot.getInstance().getBot().api.sendPrivateMessage(c.getId(), "Der Support ist bereits Geöffnet!");
							
						} else {
							
							SupportBot.getInstance().getBot().api.sendPrivateMessage(c.getId(), "Der Support wurde nun Geöffnet!");
							
							Map<ChannelProperty, String> property = new HashMap<ChannelProperty, String>();
							property.put(ChannelProperty.CHANNEL_NAME, "➜ Support • Geöffnet");
							// Name and limit change together in one editChannel call.
							property.put(ChannelProperty.CHANNEL_MAXCLIENTS, "5");
							SupportBot.getInstance().getBot().api.editChannel(10623, property);
						}
					}	
				}
				else if (e.getMessage().startsWith("!close"))
				{
					if (c.isInServerGroup(826) || c.isInServerGroup(788))
					{	
						
						if(channel.getName().equalsIgnoreCase("➜ Support • Geschlossen")) {
					
							SupportBot.getInstance().getBot().api.sendPrivateMessage(c.getId(), "Der Support ist bereits Geschlossen!");
							
						} else {
							
							SupportBot.getInstance().getBot().api.sendPrivateMessage(c.getId(), "Der Support wurde nun Geschlossen!");

							Map<ChannelProperty, String> property = new HashMap<ChannelProperty, String>();
							property.put(ChannelProperty.CHANNEL_NAME, "➜ Support • Geschlossen");
							// Once the name differs from the open one, onClientMoved ignores moves
							// into 10623, so closing also stops the support flow.
							property.put(ChannelProperty.CHANNEL_MAXCLIENTS, "0");
							SupportBot.getInstance().getBot().api.editChannel(10623, property);
						}
					}	
				}
				else if (e.getMessage().startsWith("!online"))
				{
					// !online has no group check. Each client in group 818 counts once, so three
					// such clients give "Es sind [b]3[/b] Supporter online".
					int onlinesups = 0;
					for(Client sup : SupportBot.getInstance().getBot().api.getClients())
					{
						if(sup.isInServerGroup(818))
						{
							onlinesups += 1;
						}
					}
					SupportBot.getInstance().getBot().api.sendPrivateMessage(c.getId(), "Es sind [b]"+ onlinesups +"[/b] Supporter online");
				}
				
			}
			
			public void onClientJoin(ClientJoinEvent clientJoinEvent)
			{
			}

			public void onClientLeave(ClientLeaveEvent clientLeaveEvent)
			{

			}

			public void onServerEdit(ServerEditedEvent serverEditedEvent)
			{

			}

			public void onChannelEdit(ChannelEditedEvent channelEditedEvent)
			{

			}

			public void onChannelDescriptionChanged(ChannelDescriptionEditedEvent channelDescriptionEditedEvent)
			{
				
			}

			public void onClientMoved(ClientMovedEvent e)
			{

				// c comes from the moved client's id, and apiClient wraps a second lookup of that
				// same id.
				Client c = SupportBot.getInstance().getBot().api.getClientInfo(e.getClientId());
				
				APIClient apiClient = new APIClient(SupportBot.getInstance().getBot().api.getClientInfo(c.getId()),
						SupportBot.getInstance().getTsBotAPI());

				// The name is fetched on each move, so !open and !close take effect on the next
				// move without a restart.
				if(e.getTargetChannelId() == 10623 && SupportBot.getInstance().getBot().api.getChannelInfo(10623).getName().equalsIgnoreCase("➜ Support • Geöffnet")) {
					
	                // Clients in any of these seven groups take the last branch, which sends a
	                // notice and kicks them from the channel.
	                if (!c.isInServerGroup(818) && !c.isInServerGroup(825) && !c.isInServerGroup(804)
	                        && !c.isInServerGroup(805) && !c.isInServerGroup(819) && !c.isInServerGroup(806) && !c.isInServerGroup(788)){
	                    int onlinesups = 0;
	                    // A client in both 818 and 788 is poked and counted once. For example, two
	                    // in 818 plus one in 788 give three pokes and the message "3".
	                    for (Client sup : SupportBot.getInstance().getBot().api.getClients()) {
	                        if (sup.isInServerGroup(818) || sup.isInServerGroup(788)) {
	                            SupportBot.getInstance().getBot().api.pokeClient(sup.getId(),
	                                    "Der User [color=#ff6427][b]" + c.getNickname() + "[/b][/color] braucht Support");
	                            onlinesups += 1;
	                        }
	                    }

	                    if (onlinesups > 0) {
	                        apiClient.sendPrivateMessage("Es wurden [b]" + onlinesups + " [/b]Supporter angeschrieben");
	                        apiClient.sendPrivateMessage("Ein Supporter wird sich gleich um dein Anliegen kümmern!");

	                        Map<ChannelProperty, String> propertysup = new HashMap<ChannelProperty, String>();
	                        propertysup.put(ChannelProperty.CHANNEL_TOPIC, "Support Channel für " + c.getNickname());
	                        // The mover's unique id is stored in the description, which lets a
	                        // later name clash rename this channel after that client in the branch
	                        // below.
	                        propertysup.put(ChannelProperty.CHANNEL_DESCRIPTION, c.getUniqueIdentifier());
	                        propertysup.put(ChannelProperty.CHANNEL_MAXCLIENTS, "0");
	                        propertysup.put(ChannelProperty.CHANNEL_ORDER, "10623");
	                        propertysup.put(ChannelProperty.CHANNEL_DELETE_DELAY, "1");

	                        MiscAPI miscAPI = new MiscAPI(SupportBot.getInstance().getBot());
	                        
	                        
	                        // A channel already holding the target name is renamed after the owner
	                        // in its description first, or after that unique id while the owner is
	                        // offline, so the name is free for the new one.
	                        Channel ch = SupportBot.getInstance().getBot().api
	                                .getChannelByNameExact("➜ Support • " + c.getNickname(), true);
	                        
	                        //Vorhandenen Channel gleichen Namens nach dem Client umbenennen, dessen UID in der Beschreibung steht
	                        if(ch != null) {
	                        
		                        ChannelInfo ci = SupportBot.getInstance().getBot().api.getChannelInfo(ch.getId());
		                        
		                        Map<ChannelProperty, String> p = new HashMap<ChannelProperty, String>();
		                        // The description is treated as a unique id. If its owner is
		                        // online as Max, the channel becomes "➜ Support • Max", otherwise
		                        // it takes the id itself.
		                        p.put(ChannelProperty.CHANNEL_NAME, "➜ Support • " + (SupportBot.getInstance().getBot().api.isClientOnline(ci.getDescription())
		                                ? SupportBot.getInstance().getBot().api.getClientByUId(ci.getDescription()).getNickname() : ci.getDescription()));
		                        
		                        SupportBot.getInstance().getBot().api.editChannel(ci.getId(), p);
		                        
	                        }
	                        
	                        miscAPI.createChannel("➜ Support • " + c.getNickname(), propertysup);

	                        // The new channel's id is found by that same name, which the rename
	                        // above has left to this channel alone.
	                        Channel suppch = SupportBot.getInstance().getBot().api
	                                .getChannelByNameExact("➜ Support • " + c.getNickname(), true);
	                        SupportBot.getInstance().getBot().api.moveClient(c.getId(), suppch.getId());

	    					// An interrupt during the 200 ms pause is only printed, and the query
	    					// still moves to channel 10637.
	    					try {
	    						TimeUnit.MILLISECONDS.sleep(200L);
	    					}
	    					catch (InterruptedException ex) {
	    						ex.printStackTrace();
	    					}
	    					
	                        SupportBot.getInstance().getBot().api.moveQuery(10637);
	                    } else {
	                    	
	                        apiClient.sendPrivateMessage("Es sind momentan keine Supporter online");
	                        // The kick takes the mover out of channel 10623, and the edit below
	                        // closes it, so later moves there are ignored until someone sends
	                        // !open.
	                        apiClient.kickClient(KickType.CHANNEL, "");
	                        
	                        Map<ChannelProperty, String> property = new HashMap<ChannelProperty, String>();
	                        property.put(ChannelProperty.CHANNEL_NAME, "➜ Support • Geschlossen");
	                        property.put(ChannelProperty.CHANNEL_MAXCLIENTS, "0");
	                        
	                        SupportBot.getInstance().getBot().api.editChannel(10623, property);
	                    }
	                    
	                } else {
	                    // The notice and the kick go through the raw api, and the kick has an
	                    // empty reason.
	                    SupportBot.getInstance().getBot().api.sendPrivateMessage(c.getId(), "Da du ein Teammitglied bist, wirst du ignoriert!");
	                    SupportBot.getInstance().getBot().api.kickClientFromChannel("", c.getId());
	                }
					
				}

			}

			public void onChannelCreate(ChannelCreateEvent channelCreateEvent)
			{

			}

			public void onChannelDeleted(ChannelDeletedEvent channelDeletedEvent)
			{

			}

			public void onChannelMoved(ChannelMovedEvent channelMovedEvent)
			{

			}

			public void onChannelPasswordChanged(ChannelPasswordChangedEvent channelPasswordChangedEvent)
			{

			}

			public void onPrivilegeKeyUsed(PrivilegeKeyUsedEvent privilegeKeyUsedEvent)
			{

			}
		});
	}
}
