/*
 * Holds at most one TSBot: createBot makes it only on the first call, and getBot returns null
 * before that.
 */
package radiopower.api.tsbotapi;

public class TSBotAPI {

	private TSBot bot				= null;
	
	public void createBot() {
		
		if(bot != null)
			return;
			
		this.bot = new TSBot();
			
	}

	public TSBot getBot() {
		
		return bot;
		
	}
	
}
