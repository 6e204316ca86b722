import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-ins for the outside servers, set up from conf/config.conf (run from the project root):
 * - the video sites: answers "/" + original URL, as routes.regular sends it, with the page saved
 *   for that URL under stubs/sites/ (host/path, "?query" kept in the file name, a folder served
 *   by its index.html), byte for byte, and 404 for a URL with no page;
 * - MongoDB: mongo-java-server in memory on mongo.host/mongo.port;
 * - mail: GreenMail's SMTP server on mail.smtp.port (and POP3 on mail.pop3.port), printing each
 *   mail it receives.
 * "load COLLECTION FILE" instead fills COLLECTION of mongo.db on the running stand-in with the JSON
 * lines of FILE (what was there is removed), as the production pipeline fills the store.
 */
public class Stubs {
	static final Path SITES = Paths.get("stubs/sites");

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		conf.load(new InputStreamReader(new FileInputStream("conf/config.conf"), StandardCharsets.UTF_8));
		String mongoHost = conf.getProperty("mongo.host");
		int mongoPort = Integer.parseInt(conf.getProperty("mongo.port"));
		if(args.length == 3 && args[0].equals("load")) {
			MongoClient mc = new MongoClient(mongoHost, mongoPort);
			DBCollection coll = mc.getDB(conf.getProperty("mongo.db")).getCollection(args[1]);
			coll.remove(new BasicDBObject());
			for(String line : Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8))
				if(!line.trim().isEmpty()) coll.insert((DBObject) JSON.parse(line));
			System.out.println(coll.count() + " records in " + args[1]);
			mc.close();
			return;
		}

		URI route = URI.create(conf.getProperty("routes.regular").split("=", 2)[1].trim().replace("%s", ""));
		HttpServer sites = HttpServer.create(new InetSocketAddress(route.getHost(), route.getPort()), 0);
		sites.createContext("/", ex -> {
			String url = ex.getRequestURI().getRawPath().substring(1);
			if(ex.getRequestURI().getRawQuery() != null) url += "?" + ex.getRequestURI().getRawQuery();
			String name = url.replaceFirst("^https?:/+", "");
			Path page = SITES.resolve(name).normalize();
			if(Files.isDirectory(page)) page = page.resolve("index.html");
			boolean found = page.startsWith(SITES) && Files.isRegularFile(page);
			byte[] body = found ? Files.readAllBytes(page) : new byte[0];
			System.out.println((found ? "200 " : "404 ") + url);
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try(OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		sites.start();

		// Unlike a real MongoDB server, mongo-java-server's memory backend keeps nothing on disk,
		// so collections filled with "load" are lost when this process stops and must be loaded
		// again.
		new MongoServer(new MemoryBackend()).bind(mongoHost, mongoPort);

		String mailHost = conf.getProperty("mail.smtp.host");
		GreenMail mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(Integer.parseInt(conf.getProperty("mail.smtp.port")), mailHost, "smtp"),
				new ServerSetup(Integer.parseInt(conf.getProperty("mail.pop3.port")), mailHost, "pop3") });
		mail.start();
		System.out.println("stand-ins up: sites " + route + ", mongo " + mongoHost + ":" + mongoPort + ", smtp " + mailHost);
		for(int n = 1; ; n++) {
			while(!mail.waitForIncomingEmail(60000, n));
			System.out.println("mail received:\n" + GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[n - 1]));
		}
	}
}
