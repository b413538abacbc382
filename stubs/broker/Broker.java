/*
 * Stand-in for the broker, the host program that loads this project: it publishes SGARestService
 * and, for each line typed on standard input, calls a registered SGA's daemon and prints the result.
 */
package broker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import sgaidl.Pair;
import sgaidl.SGACommand;
import sgaidl.SGAControlAction;
import sgaidl.SGAPath;
import zalvoza.sga.rest.SGARestDaemon;
import zalvoza.sga.rest.SGARestService;

public class Broker {

	private static final String USAGE = "Commands: path SGA NAME | job SGA ID COMMAND... | status ID | nodes SGA | shutdown SGA | restart SGA";

	/* The commands submitted from here, by id. */

	private static Map<String, SGACommand> commands = new HashMap<String, SGACommand>();

	public static void main(String[] args) throws Exception {
		SGARestService service = new SGARestService(args.length > 1 ? Integer.parseInt(args[1]) : 60);
		HttpServer server = service.start(URI.create(args[0]));
		System.out.println("Broker listening at " + args[0] + "\n" + USAGE);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				System.out.println(run(service, line.trim().split("\\s+", 4)));
			} catch (Exception e) {
				System.out.println(e.getClass().getName() + ": " + e.getMessage());
			}
		}
		server.stop(0);
		System.exit(0);
	}

	private static String run(SGARestService service, String[] words) throws Exception {
		if (words[0].equals("status")) {
			SGACommand command = commands.get(words[1]);
			return command == null ? "Unknown command: " + words[1] : "Processes: " + command.getProcesses();
		}
		if (words.length < 2) {
			return USAGE;
		}
		SGARestDaemon daemon = service.getDaemon(words[1]);
		if (daemon == null) {
			return "Unknown SGA: " + words[1];
		}
		switch (words[0]) {
		case "path":
			SGAPath path = daemon.getPath(words[2]);
			return "Path " + path.path + ": " + path.sizeKB + " kbytes, dir " + path.isDir + ", symlink " + path.isSymlink
					+ (path.isSymlink ? " to " + path.linkPath : "") + ", readable " + path.readable + ", writable "
					+ path.writable + ", executable " + path.executable + ", exists " + path.exists;
		case "job":
			commands.put(words[2], daemon.executeCommand(words[3], words[2], new Pair[0]));
			return "Submitted " + words[2];
		case "nodes":
			return "Nodes: " + daemon.getNodes();
		case "shutdown":
		case "restart":
			daemon.control(SGAControlAction.valueOf(words[0].toUpperCase()));
			return "Sent " + words[0];
		default:
			return USAGE;
		}
	}
}
