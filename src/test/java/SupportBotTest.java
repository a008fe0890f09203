import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.api.ChannelProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import radiopower.api.tsbotapi.MiscAPI;
import radiopower.bot.SupportBot;

/**
 * The support bot and the Test program, started by their own main methods against the ServerQuery
 * stand-in; events are typed into the stand-in as a person would cause them.
 */
public class SupportBotTest
{
	/**
	 * The two names channel 10623 carries; the bot's open and close edits are expected to set
	 * exactly these.
	 */
	static final String OPEN = "➜ Support • Geöffnet", CLOSED = "➜ Support • Geschlossen";
	static final String BOT = "E X Λ M P L Ξ × Support";
	static TS3QueryServer server;
	static String printed;

	static synchronized TS3QueryServer server() throws IOException
	{
		// Created only once, because a second ServerSocket on port 10011 in the same JVM would
		// fail with a BindException; the method is synchronized so two first callers cannot both
		// try.
		if (server == null)
		{
			server = new TS3QueryServer(10011);
			type("channel 1 Lobby", "channel 10623 " + CLOSED, "channel 10637 AFK", "client 5 15 uidA= 818 Sup One",
					"client 6 16 uidB= 818 Sup Two", "client 7 17 uidC= 826 Chef", "client 9 19 uidE= 788 Admin");
			// Set before start() calls SupportBot.main; startLogsInUnderItsNameAndSaysSo then
			// expects the bot to report 127.0.0.1.
			System.setProperty("ts3.host", "127.0.0.1");
		}
		return server;
	}

	static void type(String... lines)
	{
		// input() answers an empty string for every understood line, so a typo or an unknown id
		// fails the test here instead of passing silently.
		for (String line : lines)
			assertEquals("", server.input(line));
	}

	static List<String> actions(int from)
	{
		// A subList of a synchronized list must be read under the list's lock, because query
		// threads append actions while tests read them.
		synchronized (server.actions)
		{
			return new ArrayList<>(server.actions.subList(from, server.actions.size()));
		}
	}

	/** Waits at most 5 s for the action after position from; answers its position. */
	static int await(int from, String action) throws InterruptedException
	{
		// 250 tries 20 ms apart make the 5 s; the answer is an absolute index, so callers can
		// compare the order of two actions.
		for (int i = 0; i < 250; i++, Thread.sleep(20))
		{
			int at = actions(from).indexOf(action);
			if (at >= 0)
				return from + at;
		}
		// fail throws, so this return never yields a value; it only lets the method compile.
		return fail("no \"" + action + "\" in " + actions(from));
	}

	@BeforeAll
	static void start() throws IOException
	{
		server();
		// System.out is swapped to catch the bot's start message and is restored in finally even
		// if main throws; start() relies on main returning.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try
		{
			SupportBot.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		printed = bytes.toString("UTF-8");
	}

	@Test
	void startLogsInUnderItsNameAndSaysSo()
	{
		assertTrue(printed.contains("Conneceted to 127.0.0.1 with nickname " + BOT), printed);
		// Query threads change the clients map under the server's lock.
		synchronized (server)
		{
			assertTrue(server.clients.values().stream().anyMatch(c -> c.get("client_nickname").equals(BOT)));
		}
	}

	@Test
	void openByEitherGroupThenAlreadyOpen() throws InterruptedException
	{
		// Set to closed first, since another test may have left the channel open.
		type("channel 10623 " + CLOSED);
		int mark = server.actions.size();
		type("say 7 !open");
		await(mark, "message to Chef: Der Support wurde nun Geöffnet!");
		await(mark, "channel 10623 edited: {channel_maxclients=5, channel_name=" + OPEN + "}");
		type("say 9 !open");
		await(mark, "message to Admin: Der Support ist bereits Geöffnet!");
	}

	@Test
	void closeByEitherGroupThenAlreadyClosed() throws InterruptedException
	{
		type("channel 10623 " + OPEN);
		int mark = server.actions.size();
		type("say 9 !close");
		await(mark, "message to Admin: Der Support wurde nun Geschlossen!");
		await(mark, "channel 10623 edited: {channel_maxclients=0, channel_name=" + CLOSED + "}");
		type("say 7 !close");
		await(mark, "message to Chef: Der Support ist bereits Geschlossen!");
	}

	@Test
	void outsiderGetsNoReplyToOpenOrCloseButTheSupporterCount() throws InterruptedException
	{
		type("channel 10623 " + CLOSED, "client 20 30 uidU= 8 Gast");
		int mark = server.actions.size();
		type("say 20 !open", "say 20 !close", "say 20 !online");
		// Equal to mark means the count reply is the first action after the three lines, so
		// neither !open nor !close from the group-8 client caused a message or an edit.
		assertEquals(mark, await(mark, "message to Gast: Es sind [b]2[/b] Supporter online"));
	}

	@Test
	void userInOpenSupportGetsOwnChannelAndSupportersArePoked() throws Exception
	{
		type("channel 10623 " + OPEN, "client 21 31 uidV= 8 Neu");
		TS3Api api = SupportBot.getInstance().getBot().api;
		// A channel already named after Neu, whose description holds uidA=, the uid of the online
		// Sup One; the bot is expected to rename it after that owner before making a fresh channel
		// for Neu.
		new MiscAPI(SupportBot.getInstance().getBot()).createChannel("➜ Support • Neu",
				Map.of(ChannelProperty.CHANNEL_DESCRIPTION, "uidA="));
		int old = api.getChannelByNameExact("➜ Support • Neu", false).getId();
		int mark = server.actions.size();
		type("move 21 10623");
		await(mark, "poke Sup One: Der User [color=#ff6427][b]Neu[/b][/color] braucht Support");
		await(mark, "poke Sup Two: Der User [color=#ff6427][b]Neu[/b][/color] braucht Support");
		await(mark, "poke Admin: Der User [color=#ff6427][b]Neu[/b][/color] braucht Support");
		await(mark, "message to Neu: Es wurden [b]3 [/b]Supporter angeschrieben");
		await(mark, "message to Neu: Ein Supporter wird sich gleich um dein Anliegen kümmern!");
		await(mark, "channel " + old + " edited: {channel_name=➜ Support • Sup One}");
		// The bot ends by moving itself to channel 10637, and Neu must be moved into the new
		// channel before that.
		int last = await(mark, "move " + BOT + " to 10637");
		int made = api.getChannelByNameExact("➜ Support • Neu", false).getId();
		assertTrue(await(mark, "move Neu to " + made) < last);
		// The new channel stores Neu's uid in its description, is ordered after the support
		// channel and has maxclients 0 and a deletion delay of 1.
		await(mark, "channel " + made + " created: {cid=" + made + ", pid=0, channel_order=10623, channel_name=➜ Support • Neu, "
				+ "channel_topic=Support Channel für Neu, channel_description=uidV=, channel_maxclients=0, channel_delete_delay=1}");
		// Neu leaves and another client takes the name: the old channel is renamed after the offline uid.
		type("client 21 31 uidN= 8 Neu", "move 21 1");
		mark = server.actions.size();
		type("move 21 10623");
		await(mark, "channel " + made + " edited: {channel_name=➜ Support • uidV=}");
		assertTrue(await(mark, "move Neu to " + (made + 1)) < await(mark, "move " + BOT + " to 10637"));
	}

	@Test
	void userWithNoSupporterOnlineIsKickedAndSupportCloses() throws InterruptedException
	{
		// Sup One, Sup Two and Admin are retyped with group 8 alone, so that, as the test expects,
		// no supporter is online; finally restores their groups from server() for later tests.
		type("channel 10623 " + OPEN, "client 22 32 uidW= 8 Allein", "client 5 15 uidA= 8 Sup One", "client 6 16 uidB= 8 Sup Two",
				"client 9 19 uidE= 8 Admin");
		try
		{
			int mark = server.actions.size();
			type("move 22 10623");
			await(mark, "message to Allein: Es sind momentan keine Supporter online");
			await(mark, "kick Allein from channel: ");
			await(mark, "channel 10623 edited: {channel_maxclients=0, channel_name=" + CLOSED + "}");
		}
		finally
		{
			type("client 5 15 uidA= 818 Sup One", "client 6 16 uidB= 818 Sup Two", "client 9 19 uidE= 788 Admin");
		}
	}

	@Test
	void teamMemberIsIgnoredAndKicked() throws InterruptedException
	{
		type("channel 10623 " + OPEN, "client 23 33 uidX= 805 Team");
		int mark = server.actions.size();
		type("move 23 10623");
		// The warning is the first action after mark, which shows that no supporter was poked
		// before it.
		assertEquals(mark, await(mark, "message to Team: Da du ein Teammitglied bist, wirst du ignoriert!"));
		await(mark, "kick Team from channel: ");
	}

	@Test
	void moveWhileClosedOrElsewhereDoesNothing() throws InterruptedException
	{
		type("channel 10623 " + CLOSED, "client 24 34 uidY= 8 Zu");
		int mark = server.actions.size();
		type("move 24 10623", "say 24 !online");
		// The move into the closed support channel causes nothing, as the !online reply is the
		// first action after mark.
		assertEquals(mark, await(mark, "message to Zu: Es sind [b]2[/b] Supporter online"));
		type("channel 10623 " + OPEN, "move 24 10637", "say 24 !online");
		// mark + 1 skips that first reply, so the move to 10637 while support is open must also
		// cause nothing before the second reply.
		assertEquals(mark + 1, await(mark + 1, "message to Zu: Es sind [b]2[/b] Supporter online"));
	}

	@Test
	void testProgramConnectsAsWww() throws InterruptedException
	{
		radiopower.api.tsbotapi.Test.main(new String[0]);
		synchronized (server)
		{
			assertTrue(server.clients.values().stream().anyMatch(c -> c.get("client_nickname").equals("www")));
		}
	}
}
