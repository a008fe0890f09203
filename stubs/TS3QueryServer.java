// Stand-in for the TeamSpeak 3 server's ServerQuery interface, for running and testing this project.
// It is no TeamSpeak server: one virtual server with the channels and clients typed into it, and only
// the query commands that the bot and its library send. Start: java stubs/TS3QueryServer.java
// (127.0.0.1:10011). Lines on standard input, or input() from a test:
//   channel <cid> <name>                                   (the first one is the default channel)
//   client <clid> <dbid> <uid> <group,group,...> <nickname>
//   say <clid> <text>        a private text message to each query that registered for events
//   move <clid> <cid>        the client moves; queries that registered for events are told
//   show                     channels and clients
// What the queries do to clients and channels is printed and kept in actions.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class TS3QueryServer
{
	static final String LOGIN = "<query-username>", PASSWORD = "<query-password>";
	static final String OK = "error id=0 msg=ok";
	static final String RAW = "\\/ |\7\b\f\n\r\t\13", ESCAPED = "\\/spabfnrtv";

	public final Map<Integer, Map<String, String>> channels = new TreeMap<>();
	public final Map<Integer, Map<String, String>> clients = new TreeMap<>();
	/** Channel groups by "client database id/channel id". */
	public final Map<String, String> channelGroups = new TreeMap<>();
	public final List<String> actions = Collections.synchronizedList(new ArrayList<>());
	private final List<Query> queries = new ArrayList<>();
	private int defaultChannel, nextId = 1000;

	public static void main(String[] args) throws IOException
	{
		TS3QueryServer server = new TS3QueryServer(10011);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; )
			System.out.print(server.input(line));
	}

	public TS3QueryServer(int port) throws IOException
	{
		ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			try
			{
				while (true)
					new Query(socket.accept()).start();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		});
		accept.setDaemon(true);
		accept.start();
		System.out.println("ServerQuery stand-in on 127.0.0.1:" + port);
	}

	/** One line of setup or event; answers what is printed for it. */
	public synchronized String input(String line)
	{
		String[] w = line.trim().split(" +", 2);
		String[] a = w.length > 1 ? w[1].split(" ", 5) : new String[0];
		try
		{
			switch (w[0])
			{
			case "channel":
				if (defaultChannel == 0)
					defaultChannel = Integer.parseInt(a[0]);
				channels.put(Integer.parseInt(a[0]), channel(a[0], w[1].substring(a[0].length() + 1)));
				return "";
			case "client":
				clients.put(Integer.parseInt(a[0]), client(a[0], a[1], a[2], a[3], a[4], 0));
				return "";
			case "say":
				a = w[1].split(" ", 2);
				Map<String, String> c = known(clients, a[0]);
				// Every query that sent servernotifyregister gets the text message, whatever event
				// it asked for; a real server sends notifytextmessage only to queries registered
				// for text events.
				for (Query q : queries)
					if (q.events)
						q.send("notifytextmessage targetmode=1 msg=" + escape(a[1]) + " target=" + q.clid + " invokerid=" + a[0]
								+ " invokername=" + escape(c.get("client_nickname")) + " invokeruid=" + escape(c.get("client_unique_identifier")));
				return "";
			case "move":
				known(channels, a[1]);
				move(known(clients, a[0]), Integer.parseInt(a[1]), 0);
				return "";
			case "show":
				StringBuilder out = new StringBuilder();
				channels.forEach((id, ch) -> out.append("channel ").append(ch).append('\n'));
				clients.forEach((id, cl) -> out.append("client ").append(cl).append('\n'));
				channelGroups.forEach((k, g) -> out.append("channel group ").append(k).append('=').append(g).append('\n'));
				return out.toString();
			}
		}
		catch (RuntimeException e)
		{
			return "not understood: " + e.getMessage() + '\n';
		}
		return "not understood; see the top of TS3QueryServer.java\n";
	}

	private Map<String, String> channel(String cid, String name)
	{
		Map<String, String> ch = new LinkedHashMap<>();
		ch.put("cid", cid);
		ch.put("pid", "0");
		ch.put("channel_order", "0");
		ch.put("channel_name", name);
		ch.put("channel_topic", "");
		ch.put("channel_description", "");
		ch.put("channel_maxclients", "-1");
		ch.put("channel_delete_delay", "0");
		return ch;
	}

	private Map<String, String> client(String clid, String dbid, String uid, String groups, String nickname, int type)
	{
		Map<String, String> cl = new LinkedHashMap<>();
		cl.put("clid", clid);
		cl.put("cid", String.valueOf(defaultChannel));
		cl.put("client_database_id", dbid);
		cl.put("client_unique_identifier", uid);
		cl.put("client_nickname", nickname);
		cl.put("client_servergroups", groups);
		cl.put("client_type", String.valueOf(type));
		return cl;
	}

	private Map<String, String> known(Map<Integer, Map<String, String>> map, String id)
	{
		Map<String, String> found = map.get(Integer.parseInt(id));
		if (found == null)
			throw new IllegalArgumentException(map == clients ? "512 invalid clientID" : "768 invalid channelID");
		return found;
	}

	private void act(String action)
	{
		System.out.println(action);
		actions.add(action);
	}

	private void move(Map<String, String> client, int cid, int reason)
	{
		client.put("cid", String.valueOf(cid));
		for (Query q : queries)
			if (q.events)
				q.send("notifyclientmoved ctid=" + cid + " reasonid=" + reason + " clid=" + client.get("clid"));
	}

	private Map<String, String> byDatabaseId(String dbid)
	{
		for (Map<String, String> c : clients.values())
			if (c.get("client_database_id").equals(dbid))
				return c;
		throw new IllegalArgumentException("512 invalid clientID");
	}

	private String command(Query q, String line)
	{
		String[] words = line.split("\\|")[0].split(" ");
		Map<String, String> p = new LinkedHashMap<>();
		for (String word : Arrays.copyOfRange(words, 1, words.length))
		{
			String[] kv = word.split("=", 2);
			p.put(kv[0], kv.length > 1 ? unescape(kv[1]) : "");
		}
		try
		{
			for (Map<String, String> ch : channels.values())
				if (ch.get("channel_name").equals(p.get("channel_name")) && !ch.get("cid").equals(p.get("cid")))
					return "error id=771 msg=channel\\sname\\sis\\salready\\sin\\suse";
			switch (words[0])
			{
			case "use":
				// Only virtual server id 42 exists here; a real server accepts the id of any
				// virtual server it runs.
				return "42".equals(p.get("sid")) ? OK : "error id=1024 msg=invalid\\sserverID";
			case "servernotifyregister":
				// The event parameter is ignored and one flag turns on every notification, whereas
				// a real server registers each event type on its own.
				q.events = true;
				return OK;
			case "login":
				if (words.length < 3 || !LOGIN.equals(unescape(words[1])) || !PASSWORD.equals(unescape(words[2])))
					return "error id=520 msg=invalid\\sloginname\\sor\\spassword";
				return OK;
			case "logout":
			case "quit":
				return OK;
			case "whoami":
				Map<String, String> me = clients.get(q.clid);
				// The query's clid doubles as its database id here, while a real server reports
				// the database id of the login account.
				return "virtualserver_status=online virtualserver_id=42 client_channel_id=" + me.get("cid") + " client_nickname="
						+ escape(me.get("client_nickname")) + " client_database_id=" + q.clid + " client_id=" + q.clid
						+ " client_unique_identifier=" + me.get("client_unique_identifier") + "\n\r" + OK;
			case "clientupdate":
				// Any property is copied onto the query's client without checks; a real server
				// rejects, for example, a nickname shorter than three characters or one already in
				// use.
				clients.get(q.clid).putAll(p);
				return OK;
			case "clientinfo":
				return rows(List.of(known(clients, p.get("clid"))));
			case "clientlist":
				return rows(clients.values());
			case "clientgetids":
				for (Map<String, String> c : clients.values())
					if (c.get("client_unique_identifier").equals(p.get("cluid")))
						return "cluid=" + escape(p.get("cluid")) + " clid=" + c.get("clid") + " name=" + escape(c.get("client_nickname")) + "\n\r" + OK;
				return "error id=1281 msg=database\\sempty\\sresult\\sset";
			case "channelinfo":
				return rows(List.of(known(channels, p.get("cid"))));
			case "channellist":
				return rows(channels.values());
			case "channelcreate":
				String cid = String.valueOf(Collections.max(channels.keySet()) + 1);
				Map<String, String> created = channel(cid, p.get("channel_name"));
				created.putAll(p);
				channels.put(Integer.valueOf(cid), created);
				act("channel " + cid + " created: " + created);
				return "cid=" + cid + "\n\r" + OK;
			case "channeledit":
				known(channels, p.get("cid")).putAll(p);
				act("channel " + p.remove("cid") + " edited: " + new TreeMap<>(p));
				return OK;
			case "channeldelete":
				known(channels, p.get("cid"));
				for (Map<String, String> c : clients.values())
					if (c.get("cid").equals(p.get("cid")))
					{
						if (!"1".equals(p.get("force")))
							return "error id=772 msg=channel\\snot\\sempty";
						move(c, defaultChannel, 4);
					}
				channels.remove(Integer.valueOf(p.get("cid")));
				act("channel " + p.get("cid") + " deleted");
				return OK;
			case "sendtextmessage":
				// targetmode is ignored and target is always taken as a client id, whereas a real
				// server can also send to a channel (mode 2) or the whole server (mode 3).
				act("message to " + known(clients, p.get("target")).get("client_nickname") + ": " + p.get("msg"));
				return OK;
			case "clientpoke":
				act("poke " + known(clients, p.get("clid")).get("client_nickname") + ": " + p.get("msg"));
				return OK;
			case "clientmove":
				known(channels, p.get("cid"));
				// clid 0 is the query itself
				Map<String, String> moved = known(clients, p.get("clid").equals("0") ? String.valueOf(q.clid) : p.get("clid"));
				act("move " + moved.get("client_nickname") + " to " + p.get("cid"));
				move(moved, Integer.parseInt(p.get("cid")), 1);
				return OK;
			case "clientkick":
				Map<String, String> kicked = known(clients, p.get("clid"));
				boolean server = "5".equals(p.get("reasonid"));
				act("kick " + kicked.get("client_nickname") + " from " + (server ? "server" : "channel") + ": " + p.get("reasonmsg"));
				if (server)
					clients.remove(Integer.valueOf(p.get("clid")));
				else
					move(kicked, defaultChannel, 4);
				return OK;
			case "banclient":
				Map<String, String> banned = known(clients, p.get("clid"));
				// No ban entry is kept, so the same uid can be typed in again; a real server
				// records the ban and refuses that client's later connections.
				clients.remove(Integer.valueOf(p.get("clid")));
				act("ban " + banned.get("client_nickname") + " for " + p.get("time") + "s: " + p.getOrDefault("banreason", ""));
				return "banid=" + nextId++ + "\n\r" + OK;
			case "setclientchannelgroup":
				channelGroups.put(p.get("cldbid") + "/" + p.get("cid"), p.get("cgid"));
				act("channel group " + p.get("cgid") + " in " + p.get("cid") + " for " + byDatabaseId(p.get("cldbid")).get("client_nickname"));
				return OK;
			case "servergroupaddclient":
			case "servergroupdelclient":
				Map<String, String> member = byDatabaseId(p.get("cldbid"));
				List<String> groups = new ArrayList<>(Arrays.asList(member.get("client_servergroups").split(",")));
				groups.remove(p.get("sgid"));
				if (words[0].equals("servergroupaddclient"))
					groups.add(p.get("sgid"));
				// with no group left the client falls back to the default group 8
				member.put("client_servergroups", groups.isEmpty() ? "8" : String.join(",", groups));
				act("server groups of " + member.get("client_nickname") + ": " + member.get("client_servergroups"));
				return OK;
			}
		}
		catch (IllegalArgumentException e)
		{
			String[] error = e.getMessage().split(" ", 2);
			return "error id=" + error[0] + " msg=" + escape(error[1]);
		}
		return "error id=256 msg=command\\snot\\sfound";
	}

	private static String rows(Iterable<Map<String, String>> rows)
	{
		StringJoiner out = new StringJoiner("|", "", "\n\r" + OK);
		for (Map<String, String> row : rows)
		{
			StringJoiner line = new StringJoiner(" ");
			row.forEach((k, v) -> line.add(k + "=" + escape(v)));
			out.add(line.toString());
		}
		return out.toString();
	}

	static String escape(String s)
	{
		StringBuilder out = new StringBuilder();
		for (char c : s.toCharArray())
		{
			int i = RAW.indexOf(c);
			out.append(i < 0 ? String.valueOf(c) : "\\" + ESCAPED.charAt(i));
		}
		return out.toString();
	}

	static String unescape(String s)
	{
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				int k = ESCAPED.indexOf(s.charAt(++i));
				c = k < 0 ? s.charAt(i) : RAW.charAt(k);
			}
			out.append(c);
		}
		return out.toString();
	}

	private class Query extends Thread
	{
		private final Socket socket;
		private final Writer out;
		private final int clid;
		private boolean events;

		Query(Socket socket) throws IOException
		{
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			synchronized (TS3QueryServer.this)
			{
				clid = nextId++;
				clients.put(clid, client(String.valueOf(clid), String.valueOf(clid), "query" + clid, "2", "query" + clid, 1));
				queries.add(this);
			}
			setDaemon(true);
		}

		public void run()
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
			{
				send("TS3\n\rWelcome to the TeamSpeak 3 ServerQuery interface, type \"help\" for a list of commands and \"help <command>\" for information on a specific command.");
				for (String line; (line = in.readLine()) != null; )
				{
					if (line.isEmpty())
						continue;
					synchronized (TS3QueryServer.this)
					{
						send(command(this, line));
					}
					if (line.equals("quit"))
						break;
				}
			}
			catch (IOException e)
			{
				// the query went away
			}
			synchronized (TS3QueryServer.this)
			{
				clients.remove(clid);
				queries.remove(this);
			}
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}

		void send(String text)
		{
			try
			{
				synchronized (out)
				{
					out.write(text + "\n\r");
					out.flush();
				}
			}
			catch (IOException e)
			{
				// read side ends the query
			}
		}
	}
}
