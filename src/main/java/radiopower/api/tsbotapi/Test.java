/*
 * Starts a bot by hand with the host from the ts3.host property or a fallback and server id 42.
 * The query port flag is off, so 10011 goes unused.
 */
package radiopower.api.tsbotapi;

public class Test {
	
	public static TSBotAPI tsBotAPI = null;
	public static TSBot tsBot = null;
	
	public static void main(String[] args) {
		
		//Für Zugriff zum Bot einfach auf tsBotAPI.getBot();
		
		tsBotAPI = new TSBotAPI();
		tsBotAPI.createBot();
		tsBot = tsBotAPI.getBot();
		
		tsBot.setValues(System.getProperty("ts3.host", "203.0.113.10"), 42, 10011, "www", false);
		tsBot.setupBot();
		tsBot.setUserandPassword("<query-username>", "<query-password>");
		tsBot.connect();
				
	}
	
}
