/*
 * Robolectric tests for the app's URL loader and XML class. They cover find-first URLs that try
 * several sources in order, asset and unknown schemes, XML serialise and parse round trips, and
 * http bitmap loads against a local server. Files written to the app's data directory take part in
 * later lookups, so the order of writes inside a test matters.
 */
package cz.dorvezo.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;

@RunWith(RobolectricTestRunner.class)
public class URLTest {
	/** The lookups the app makes for its plists and provisioning: the app's data first, then its assets. */
	@Test
	public void findFirstTakesTheAppsDataBeforeItsAssets() throws Exception {
		// find-first tries the sources left to right, the data directory and then the assets, with
		// the path after ? used for each of them.
		String plist = "find-first:file.data:asset?plists/Sound.plist";
		assertEquals("plist", new URL(plist).asXML().getName());
		// Writing a file at the same relative path in the data directory makes the next lookup
		// return that file instead of the asset.
		File mine = new File(AndroidUtil.getContext().getDir("data", 0), "plists/Sound.plist");
		mine.getParentFile().mkdirs();
		new XML("mine").save(mine.getPath());
		assertEquals("mine", new URL(plist).asXML().getName());

		// Here each source has its own path after =; the asset is tried first, and because neither
		// file exists yet, the result is null.
		String provisioning = "find-first:asset=Provisioning/Provisioning.xml:file.data=provisioning.xml";
		assertNull(new URL(provisioning).asString());
		new XML("provisioning").save(new File(AndroidUtil.getContext().getDir("data", 0), "provisioning.xml").getPath());
		assertEquals("<provisioning/>", new URL(provisioning).asString().trim());

		assertNotNull(new URL("asset:qr/light_on.png").asBitmap());
		assertNull(new URL("asset:qr/missing.png").asBitmap());
		assertNull(new URL("unknown:x").asString());
	}

	/** XML as the app stores and reads it back: attributes and text escaped, missing children null, bad text refused. */
	@Test
	public void xmlRoundTrips() {
		XML item = new XML("item");
		item.setAttribute("id", "1");
		item.setChildValue("name", "A & <B>");
		// The item is put inside the serialised root by text replacement, so the parse reads back
		// the escaped text and not the objects.
		XML back = XML.parse(new XML("items").toString().replace("<items/>", "<items>" + item + "</items>")).getChild("item");
		assertEquals("1", back.getAttribute("id"));
		assertEquals("A & <B>", back.getChildValue("name"));
		assertNull(back.getChildValue("label"));
		// Changing the clone leaves the original's child value as it was.
		XML copy = back.clone();
		copy.setChildValue("name", "C");
		assertEquals("A & <B>", back.getChildValue("name"));
		// Malformed XML gives null instead of throwing.
		assertNull(XML.parse("<items><item></items>"));
	}

	/** A picture loaded over http gives its connection back, so the next load goes over the same one. */
	@Test
	public void httpBitmapLoadsReuseTheirConnection() throws Exception {
		byte[] png = Files.readAllBytes(new File("src/main/assets/theme/silhouette.png").toPath());
		Set<Integer> connections = new HashSet<Integer>();
		// Port 0 lets the system choose a free port, and the handler records the client port of
		// each exchange.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.png", exchange -> {
			connections.add(exchange.getRemoteAddress().getPort());
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			for (int i = 0; i < 2; i++)
				assertNotNull(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/p.png").asBitmap());
		} finally {
			server.stop(0);
		}
		// A single distinct client port means both loads went over one connection.
		assertEquals(1, connections.size());
	}
}
