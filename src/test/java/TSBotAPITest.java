import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.theholywaffle.teamspeak3.api.ChannelProperty;
import com.github.theholywaffle.teamspeak3.api.event.TS3EventAdapter;
import com.github.theholywaffle.teamspeak3.api.event.TextMessageEvent;
import com.github.theholywaffle.teamspeak3.api.exception.TS3CommandFailedException;
import com.github.theholywaffle.teamspeak3.api.wrapper.ServerGroup;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import radiopower.api.tsbotapi.APIChannel;
import radiopower.api.tsbotapi.APIClient;
import radiopower.api.tsbotapi.KickType;
import radiopower.api.tsbotapi.MiscAPI;
import radiopower.api.tsbotapi.TSBot;
import radiopower.api.tsbotapi.TSBotAPI;

/** The bot library as a caller uses it, acting on the ServerQuery stand-in's state. */
public class TSBotAPITest
{
	static TS3QueryServer server;
	static TSBotAPI tsBotAPI = new TSBotAPI();
	static TSBot bot;

	static TSBot connect(TSBotAPI api, String name)
	{
		api.createBot();
		TSBot created = api.getBot();
		created.setValues("127.0.0.1", 42, 10011, name, true);
		created.setupBot();
		created.setUserandPassword("<query-username>", "<query-password>");
		created.connect();
		return created;
	}

	static Map<String, String> client(int clid)
	{
		// Query threads change clients under the server's lock.
		synchronized (server)
		{
			return server.clients.get(clid);
		}
	}

	static APIClient apiClient(int clid)
	{
		return new APIClient(bot.api.getClientInfo(clid), tsBotAPI);
	}

	@BeforeAll
	static void start() throws Exception
	{
		server = SupportBotTest.server();
		bot = connect(tsBotAPI, "Bibliothek");
		SupportBotTest.type("client 40 50 uidL1= 8 Eins", "client 41 51 uidL2= 8 Zwei", "client 42 52 uidL3= 8 Drei");
	}

	@Test
	void botIsKeptRenamedListensAndDisconnects() throws Exception
	{
		TSBotAPI api = new TSBotAPI();
		TSBot own = connect(api, "Eigen");
		api.createBot();
		// A second createBot on the same TSBotAPI keeps the existing bot.
		assertSame(own, api.getBot());
		own.setBotname("Umbenannt");
		assertEquals("Umbenannt", own.api.whoAmI().getNickname());

		List<String> heard = new CopyOnWriteArrayList<>(), kept = new CopyOnWriteArrayList<>();
		TS3EventAdapter listener = new TS3EventAdapter() {
			public void onTextMessage(TextMessageEvent e) { heard.add(e.getMessage()); }
		};
		own.api.registerAllEvents();
		own.addListener(listener);
		own.addListener(new TS3EventAdapter() {
			public void onTextMessage(TextMessageEvent e) { kept.add(e.getMessage()); }
		});
		SupportBotTest.type("say 40 eins");
		// Waits up to 5 s (250 × 20 ms) for the first message to reach the listener that stays
		// registered.
		for (int i = 0; i < 250 && kept.isEmpty(); i++)
			Thread.sleep(20);
		own.removeListener(listener);
		SupportBotTest.type("say 40 zwei");
		for (int i = 0; i < 250 && kept.size() < 2; i++)
			Thread.sleep(20);
		assertEquals(List.of("eins", "zwei"), kept);
		// After removeListener, only the kept listener hears zwei.
		assertEquals(List.of("eins"), heard);

		assertTrue(own.isConnected());
		own.disconnect();
		// The disconnect may finish after the call returns, so isConnected is polled.
		for (int i = 0; i < 250 && own.isConnected(); i++)
			Thread.sleep(20);
		assertFalse(own.isConnected());
	}

	@Test
	void clientIsMessagedKickedBannedAndRegrouped()
	{
		int mark = server.actions.size();
		apiClient(40).sendPrivateMessage("Hallo Welt");
		// The expected log below has no entry for kickClient(3, ...), so that call must produce no
		// action.
		apiClient(40).kickClient(3, "nichts");
		apiClient(40).kickClient(KickType.CHANNEL, "raus");
		apiClient(40).setChannelGroup(10637, 5);
		apiClient(40).addServerGroupToClient(900);
		apiClient(40).removeServergroupFromClient(8);
		assertEquals("900", client(40).get("client_servergroups"));
		apiClient(40).removeServergroupFromClient(new ServerGroup(Map.of("sgid", "900")));
		assertEquals("8", client(40).get("client_servergroups"));
		// Keyed by the database id 50 of Eins and channel 10637.
		assertEquals("5", server.channelGroups.get("50/10637"));
		apiClient(41).banClient(60);
		apiClient(42).banClient("Spam", 120);
		assertNull(client(42));
		assertEquals(List.of("message to Eins: Hallo Welt", "kick Eins from channel: raus", "channel group 5 in 10637 for Eins",
				"server groups of Eins: 8,900", "server groups of Eins: 900", "server groups of Eins: 8",
				"ban Zwei for 60s: ", "ban Drei for 120s: Spam"), SupportBotTest.actions(mark));
		SupportBotTest.type("client 43 53 uidL4= 8 Vier");
		apiClient(43).kickClient(KickType.SERVER, "weg");
		assertNull(client(43));
	}

	@Test
	void nicknameOfTwoCharactersOrFewerIsDropped()
	{
		APIClient anyone = apiClient(40);
		anyone.setNickname("ab");
		assertEquals("Bibliothek", bot.api.whoAmI().getNickname());
		anyone.setNickname("abc");
		assertEquals("abc", bot.api.whoAmI().getNickname());
	}

	static int made(String name, Map<ChannelProperty, String> properties)
	{
		new MiscAPI(bot).createChannel(name, properties);
		return bot.api.getChannelByNameExact(name, false).getId();
	}

	@Test
	void channelIsDeletedWhileOccupiedOnlyWithForce()
	{
		int cid = made("Besetzt", Map.of());
		APIChannel occupied = new APIChannel(bot.api.getChannelByNameExact("Besetzt", false), tsBotAPI);
		SupportBotTest.type("client 44 54 uidL5= 8 Fünf", "move 44 " + cid);
		assertThrows(TS3CommandFailedException.class, () -> occupied.delete(false));
		occupied.delete(true);
		assertNull(server.channels.get(cid));
		int empty = made("Leer", Map.of());
		new APIChannel(bot.api.getChannelByNameExact("Leer", false), tsBotAPI).delete();
		assertNull(server.channels.get(empty));
	}

	@Test
	void miscMakesChannelsWithPropertiesAndDeletesThem()
	{
		int cid = made("Besprechung", Map.of(ChannelProperty.CHANNEL_TOPIC, "Thema", ChannelProperty.CHANNEL_MAXCLIENTS, "3"));
		assertEquals("Thema", server.channels.get(cid).get("channel_topic"));
		assertEquals("3", server.channels.get(cid).get("channel_maxclients"));
		SupportBotTest.type("client 45 55 uidL6= 8 Sechs", "move 45 " + cid);
		new MiscAPI(bot).deleteChannel(cid);
		assertNull(server.channels.get(cid));
		int empty = made("Leer auch", Map.of());
		// With false, it still removes an empty channel.
		new MiscAPI(bot).deleteChannel(empty, false);
		assertNull(server.channels.get(empty));
	}
}
