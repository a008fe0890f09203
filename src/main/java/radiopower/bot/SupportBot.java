/*
 * Entry point of the support bot. main stores the singleton before rmain runs, so the Join
 * listener can reach the bot and its api through getInstance. rmain configures, sets up and
 * connects the bot, then installs the listener.
 */
package radiopower.bot;

import radiopower.api.tsbotapi.TSBot;
import radiopower.api.tsbotapi.TSBotAPI;
import radiopower.bot.listener.Join;

public class SupportBot {

	private TSBotAPI tsBotAPI;
	private TSBot tsBot;
	
	private static SupportBot supportBot;

	public static void main(String[] args)
	{

		supportBot = new SupportBot();
		supportBot.rmain(args);
		
	}

	private void rmain(String[] args)
	{
		
		tsBotAPI = new TSBotAPI();
		tsBotAPI.createBot();
		tsBot = tsBotAPI.getBot();
		
		tsBot.setValues(System.getProperty("ts3.host", "203.0.113.10"), 42, 10011, "E X \u039b M P L \u039e \u00d7 Support", false);
		tsBot.setUserandPassword("<query-username>", "<query-password>");
		
		// setupBot must come before connect, and Join.setup comes after both, so its event
		// registration goes to a logged-in session.
		tsBot.setupBot();
		tsBot.connect();
				
		//Listener für Nachrichten und Channelwechsel registrieren
		Join.setup();
		
		
		
		
	}
	
	public static SupportBot getInstance() {
		
		return supportBot;
		
	}
	
	public TSBot getBot() {
		
		return tsBot;
		
	}
	
	public TSBotAPI getTsBotAPI() {
		
		return tsBotAPI;
		
	}
}
