/*
 * Stores the connection settings and owns the library's config, query and api objects for one
 * query session. The calls must come in order: setValues and setUserandPassword store settings,
 * setupBot builds config, query and api from them, and connect opens the session and logs in.
 * Other classes send every command through the public api field. Events reach the listener list
 * kept by addListener and removeListener through a single forwarder that setupBot installs.
 */
package radiopower.api.tsbotapi;

import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.TS3Config;
import com.github.theholywaffle.teamspeak3.TS3Query;
import com.github.theholywaffle.teamspeak3.api.event.TS3Listener;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.RandomStringUtils;

public class TSBot 
{

	private String			host;
	private String			botname;
	private String			username;
	private String			password;
	private int				serverid;
	private int				queryport;
	private boolean			qportenabled;
	public TS3Config		config;
	public TS3Query			query;
	public TS3Api 			api;
	/**
	 * Copy-on-write, so the forwarder loops over a snapshot and a listener added or removed during
	 * dispatch does not disturb it.
	 */
	private final List<TS3Listener> listeners = new CopyOnWriteArrayList<TS3Listener>();
	
	public void setValues(String host, int serverid, int queryport, String botname, boolean queryportenabled) {
		
		this.botname		= botname;
		this.host			= host;
		this.serverid		= serverid;
		this.queryport		= queryport;
		this.qportenabled	= queryportenabled;
		
	}
	
	public void setupBot() {
		
		config = new TS3Config();
		config.setHost(host);
		config.setFloodRate(TS3Query.FloodRate.UNLIMITED);
		
		// Without the flag the config keeps its own default query port, and queryport is only
		// reported back by getQueryport.
		if(qportenabled)
			config.setQueryPort(queryport);
			
		query = new TS3Query(config);
			
		api = query.getApi();
		
		// teamspeak3-api 1.2.0 cannot remove a listener it holds, so one forwarder to this bot's
		// listeners stays registered and removeListener takes them out of that list.
		api.addTS3Listeners((TS3Listener) Proxy.newProxyInstance(TS3Listener.class.getClassLoader(),
				new Class<?>[] { TS3Listener.class }, (proxy, method, args) -> {
					for (TS3Listener listener : listeners)
						method.invoke(listener, args);
					return null;
				}));
		
	}
	
	/**
	 * Needs setupBot first, because query and api are null until then. Username and password are
	 * read only here, so setUserandPassword may come before or after setupBot.
	 */
	public void connect() {
		
		this.query.connect();
		
		this.api.selectVirtualServerById(serverid);
				
		this.api.login(username, password);
		
		//Set a temporary random nickname before the real one
        this.api.setNickname(RandomStringUtils.randomAlphanumeric(16));
		this.api.setNickname(botname);
	
		System.out.println("Conneceted to " + this.getHost() + " with nickname " + this.getBotname());
		
	}
	
	public void disconnect() {
		
		api.logout();
		query.exit();
		
	}
	
	public String getHost() {

		return host;
		
	}
	
	public int getQueryport() {
		
		return queryport;
		
	}
	
	public String getBotname() {

		return botname;
	}
	
	/**
	 * The rename is sent at once, so api must already exist.
	 */
	public void setBotname(String botname) {
		
		this.botname = botname;
		this.api.setNickname(botname);
		
	}
	
	public int getServerId() {
		
		return serverid;
	}
	
	public void setUserandPassword(String username, String password) {
		
		this.username = username;
		this.password = password;
		
	}

	public void addListener(TS3Listener listener) {
		
		listeners.add(listener);

	}
	
	public void removeListener(TS3Listener listener) {
		
		listeners.remove(listener);
		
	}
	
	public boolean isConnected() {
		
		return query.isConnected();
		
	}
	
}
