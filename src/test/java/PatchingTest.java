/*
 * Exercises the patcher against a local HTTP server on 127.0.0.1. It covers ConfigList reading
 * patch.conf and versions.conf, PatchingDispatcher's Last-Modified check, PatchDownloadJob
 * downloads with cut connections and Range resumes, and ExtractJob unpacking a 7z archive. The
 * download and extract helpers run one SwingWorker job and wait on a CountDownLatch for its end.
 * Meanwhile closeErrorWindow disposes each error dialog the job shows, since the job cannot end
 * while the dialog is open. All tests share the working folder, so patch.conf, versions.conf and
 * patchtmp outlive a test, and tests that read a conf file write or delete it first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import updater.ConfigList;
import updater.PatcherItem;
import updater.PatchingDispatcher;
import updater.extract.ExtractJob;
import updater.web.PatchDownloadJob;

/**
 * The patching jobs, run in the working folder that the build gives the tests (target/test-work).
 */
public class PatchingTest {

	/**
	 * A whole number of seconds, so it survives the RFC 1123 header, which only has second
	 * precision. It is not a whole minute: 1700000000000 % 60000 is 20000.
	 */
	static final long LAST_MODIFIED = 1700000000000L;

	/**
	 * Set by the tests that need a server, so stopServer can free its port even when an assertion
	 * fails.
	 */
	private HttpServer server;

	@AfterEach
	void stopServer() {
		// JUnit makes a new instance per test, so tests without a server leave this null.
		if (server != null)
			server.stop(0);
	}

	/** Starts a local server for the given files, each with the same fixed Last-Modified. */
	static HttpServer serve(Map<String, byte[]> files) throws IOException {
		// Looks up the request path, for example "/a.7z", in the map and sends Last-Modified on
		// every answer, 404s included.
		return serve(exchange -> {
			byte[] data = files.get(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(LAST_MODIFIED).atOffset(ZoneOffset.UTC)));
			if (data == null) {
				// A length of -1 means no body, so a missing path gets an empty 404.
				exchange.sendResponseHeaders(404, -1);
			} else if (exchange.getRequestMethod().equals("HEAD")) {
				// A HEAD request gets the status and headers, Last-Modified among them, but no
				// body.
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
			}
			// Closing ends the exchange; without it the client would keep waiting for the
			// response.
			exchange.close();
		});
	}

	static HttpServer serve(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which base reads back; a backlog of 0 takes the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context at "/" sends every path to the one handler.
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A 7z archive holding a file at the top and one in a subfolder. */
	static byte[] archive() throws IOException {
		// SevenZOutputFile writes to a file, so the archive is built in a temporary file and read
		// back as bytes.
		File file = File.createTempFile("patch", ".7z");
		SevenZOutputFile out = new SevenZOutputFile(file);
		for (String name : new String[] { "info.txt", "daten/karte.map" }) {
			// The File only supplies entry attributes and need not exist; the name with its slash
			// puts karte.map under the folder daten.
			out.putArchiveEntry(out.createArchiveEntry(new File(name), name));
			out.write(("Inhalt von " + name).getBytes(StandardCharsets.UTF_8));
			out.closeArchiveEntry();
		}
		// Closing finishes the archive; reading the bytes before it would give an incomplete file.
		out.close();
		byte[] data = Files.readAllBytes(file.toPath());
		file.delete();
		return data;
	}

	/**
	 * Used both for extraction into "." and into a game folder, so the folder is passed in.
	 */
	static void assertExtracted(File folder) throws IOException {
		for (String name : new String[] { "info.txt", "daten/karte.map" })
			assertEquals("Inhalt von " + name, Files.readString(new File(folder, name).toPath()));
	}

	private static void write(String name, String content) throws IOException {
		// A relative path puts the file in the working folder, where ConfigList looks.
		Files.writeString(Path.of(name), content);
	}

	@Test
	void initFetchesPatchListFromConfiguredServer() throws Exception {
		String list = "Spiel\thttp://127.0.0.1:1/spiel.7z\n";
		server = serve(Map.of("/patcher/patch.conf", list.getBytes(StandardCharsets.UTF_8)));
		// Points ConfigList.init at the local server; it is cleared in finally so later tests do
		// not inherit it.
		System.setProperty("patcher.url", base(server) + "/patcher/patch.conf");
		try {
			ConfigList.init();
		} finally {
			System.clearProperty("patcher.url");
		}
		// The fetched list must be stored in patch.conf exactly as served.
		assertEquals(list, Files.readString(Path.of("patch.conf")));
	}

	@Test
	void loadItemsReadsPatchListAndVersions() throws Exception {
		// The blank line between the entries must be skipped, giving two items.
		write("patch.conf", "Spiel\thttp://127.0.0.1:1/spiel.7z\n\nKarten\thttp://127.0.0.1:1/karten.7z\n");
		// Deleted so that loadItems starts without versions and has to create the file.
		Files.deleteIfExists(Path.of("versions.conf"));
		LinkedList<PatcherItem> items = ConfigList.loadItems();
		assertEquals(2, items.size());
		assertEquals("Karten", items.get(1).getKey());
		assertEquals("http://127.0.0.1:1/karten.7z", items.get(1).getDownloadURL().toString());
		// Each new item gets version 0 in list order; removing \r keeps the check valid with
		// Windows line ends.
		assertEquals("Spiel\t0\nKarten\t0\n", Files.readString(Path.of("versions.conf")).replace("\r", ""));

		// Spiel has a known time stamp and Karten has none, so it falls back to 0; Alt is not in
		// the list and yields no item.
		write("versions.conf", "Spiel\t1234\nAlt\t99\n");
		items = ConfigList.loadItems();
		assertEquals("1234", items.get(0).getTimestamp());
		assertEquals("0", items.get(1).getTimestamp());
	}

	private static PatcherItem item(String key, String url, String timestamp) throws Exception {
		PatcherItem item = new PatcherItem();
		item.setKey(key);
		item.setDownloadURL(new java.net.URL(url));
		item.setTimestamp(timestamp);
		return item;
	}

	@Test
	void actualityCheckComparesLastModifiedByMinute() throws Exception {
		server = serve(Map.of("/a.7z", new byte[1], "/b.7z", new byte[1]));
		// The time stamp rounded down to the minute: 1700000000000 - 20000 = 1699999980000, the
		// same minute as the server's time, so the item counts as current.
		PatcherItem current = item("A", base(server) + "/a.7z", Long.toString(LAST_MODIFIED - LAST_MODIFIED % 60000));
		// 1699999940000 lies in the previous minute, so the item is outdated; its new time stamp
		// takes the server value unrounded.
		PatcherItem outdated = item("B", base(server) + "/b.7z", Long.toString(LAST_MODIFIED - 60000));
		PatchingDispatcher pd = new PatchingDispatcher(new LinkedList<PatcherItem>(List.of(current, outdated)));
		List<Object> notified = new ArrayList<Object>();
		pd.addObserver((o, data) -> notified.add(data));
		pd.performActualityCheck();
		assertTrue(current.isUptodate());
		assertFalse(outdated.isUptodate());
		assertEquals(Long.toString(LAST_MODIFIED), outdated.getNew_timestamp());
		// Only the up-to-date item is reported, by its key.
		assertEquals(List.of("A"), notified);

		// a server that can't be reached gives no time stamp, so a never installed item stays outdated
		PatcherItem unreachable = item("C", "http://127.0.0.1:1/c.7z", "0");
		PatchingDispatcher down = new PatchingDispatcher(new LinkedList<PatcherItem>(List.of(unreachable)));
		// A refused connection makes the check throw, and the item stays not up to date.
		assertThrows(IOException.class, down::performActualityCheck);
		assertFalse(unreachable.isUptodate());
	}

	@Test
	void dispatcherMainChecksConfiguredItems() throws Exception {
		server = serve(Map.of("/a.7z", new byte[1]));
		write("patch.conf", "A\t" + base(server) + "/a.7z\n");
		Files.deleteIfExists(Path.of("versions.conf"));
		PatchingDispatcher.main(new String[0]);
		assertEquals("A\t0\n", Files.readString(Path.of("versions.conf")).replace("\r", ""));
	}

	/**
	 * Queues the item and runs its download job the way PatcherPanel.update does, closes the given
	 * number of error windows and gives the names of the job's events once it has ended.
	 */
	private static List<String> download(PatcherItem item, int errorWindows, int seconds) throws Exception {
		PatchingDispatcher pd = new PatchingDispatcher(new LinkedList<PatcherItem>(List.of(item)));
		// Property listeners run on the Swing event thread while the test thread reads the list,
		// hence a concurrent list.
		List<String> events = new CopyOnWriteArrayList<String>();
		CountDownLatch done = new CountDownLatch(1);
		List<PatchDownloadJob> jobs = new ArrayList<PatchDownloadJob>();
		// Only PatchDownloadJob notifications are handled; any other data the dispatcher sends is
		// ignored.
		pd.addObserver((o, data) -> {
			if (data instanceof PatchDownloadJob) {
				PatchDownloadJob job = (PatchDownloadJob) data;
				// Records each property name, such as "state" or "finish", and releases the latch
				// once the worker's state reaches DONE.
				job.addPropertyChangeListener(evt -> {
					events.add(evt.getPropertyName());
					if (evt.getNewValue() == SwingWorker.StateValue.DONE)
						done.countDown();
				});
				jobs.add(job);
				// Nothing else starts the job; it runs only because the observer executes it.
				job.execute();
			}
		});
		pd.enqueueDownloads(item);
		// showMessageDialog blocks the worker, so every expected dialog has to be closed before
		// DONE can come.
		for (int i = 0; i < errorWindows; i++)
			assertTrue(closeErrorWindow(seconds));
		assertTrue(done.await(seconds, TimeUnit.SECONDS));
		// get rethrows an exception from inside the job, so a crash fails the test instead of only
		// missing "finish".
		jobs.get(0).get();
		return events;
	}

	@Test
	void downloadLandsInPatchtmp() throws Exception {
		byte[] data = archive();
		server = serve(Map.of("/dl/spiel.7z", data));
		PatcherItem item = item("Spiel", base(server) + "/dl/spiel.7z", "0");
		assertTrue(download(item, 0, 10).contains("finish"));
		// The file is named after the last URL path segment and stored under patchtmp.
		assertEquals(new File("patchtmp", "spiel.7z"), item.getPatchFile());
		assertArrayEquals(data, Files.readAllBytes(Path.of("patchtmp", "spiel.7z")));
	}

	@Test
	void unreachableServerOrUnwritableTargetShowsErrorAndDoesNotFinish() throws Exception {
		// Nothing listens on port 1, so the connection is refused, one error is shown, and no
		// patch file is set.
		PatcherItem unreachable = item("Spiel", "http://127.0.0.1:1/spiel.7z", "0");
		assertFalse(download(unreachable, 1, 10).contains("finish"));
		assertNull(unreachable.getPatchFile());

		server = serve(Map.of("/ordner.7z", archive()));
		// A folder in the target's place makes writing the download fail.
		File folder = new File("patchtmp", "ordner.7z");
		folder.mkdirs();
		PatcherItem unwritable = item("Spiel", base(server) + "/ordner.7z", "0");
		try {
			assertFalse(download(unwritable, 1, 10).contains("finish"));
		} finally {
			// delete works only on an empty folder, which this one is; removing it keeps later
			// downloads of ordner.7z possible.
			folder.delete();
		}
		assertNull(unwritable.getPatchFile());
	}

	/** Serves data, cutting the connection at cut bytes for a request without range; ranges as asked or, if ignoreRange, the whole file. */
	static HttpHandler breaking(byte[] data, int cut, boolean ignoreRange, List<String> ranges) {
		return exchange -> {
			// Each request's Range header is recorded, null when absent, so tests can check how
			// the client reconnected.
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			OutputStream body = exchange.getResponseBody();
			// Without a Range header the full length is announced but only cut bytes are sent
			// before closing, so the client sees a short read.
			if (range == null) {
				exchange.sendResponseHeaders(200, data.length);
				body.write(data, 0, cut);
				body.flush();
				exchange.close();
				return;
			}
			// Takes N from "bytes=N-" by dropping the prefix and the trailing dash, so
			// "bytes=16778217-" gives 16778217.
			int from = ignoreRange ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
			// A start of 0 is answered like a fresh request, with no Content-Range.
			if (from > 0)
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			// A real range gets 206 and the remaining length. With ignoreRange the whole file
			// comes again with 200, and the client must not append it.
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
			body.write(data, from, data.length - from);
			exchange.close();
		};
	}

	@Test
	void brokenDownloadResumesWithRange() throws Exception {
		// past 16 MiB, where a float no longer holds every byte count
		byte[] data = new byte[(1 << 24) + 20000];
		// The fixed seed makes the content repeatable, and random bytes expose any misplaced byte.
		new Random(1).nextBytes(data);
		// 16777216 + 1001 = 16778217, an odd number past 2^24 that a float cannot hold exactly.
		int cut = (1 << 24) + 1001;
		List<String> ranges = new CopyOnWriteArrayList<String>();
		server = serve(breaking(data, cut, false, ranges));
		assertTrue(download(item("Spiel", base(server) + "/resume.7z", "0"), 0, 60).contains("finish"));
		// The first request has no range, and the second resumes exactly after the 16778217 bytes
		// already received.
		assertEquals(java.util.Arrays.asList(null, "bytes=" + cut + "-"), ranges);
		assertArrayEquals(data, Files.readAllBytes(Path.of("patchtmp", "resume.7z")));
	}

	@Test
	void serverIgnoringRangeStillGivesWholeFile() throws Exception {
		byte[] data = new byte[20000];
		new Random(2).nextBytes(data);
		// The connection is cut at 5000 of 20000 bytes. The retry gets all 20000 with 200, and the
		// file must equal the data, not 5000 plus 20000 bytes.
		server = serve(breaking(data, 5000, true, new CopyOnWriteArrayList<String>()));
		assertTrue(download(item("Spiel", base(server) + "/ganz.7z", "0"), 0, 60).contains("finish"));
		assertArrayEquals(data, Files.readAllBytes(Path.of("patchtmp", "ganz.7z")));
	}

	@Test
	void serverGoneAfterBreakShowsErrorAndDoesNotFinish() throws Exception {
		HttpHandler handler = breaking(new byte[20000], 5000, false, new CopyOnWriteArrayList<String>());
		server = serve(exchange -> {
			try {
				handler.handle(exchange);
			} finally {
				// After the first cut answer the server is stopped on a new thread, so every
				// reconnect is refused.
				new Thread(() -> server.stop(0)).start();
			}
		});
		// five reconnects, each after 15 s
		PatcherItem item = item("Spiel", base(server) + "/weg.7z", "0");
		// 120 seconds covers the five waits of 15 s each.
		assertFalse(download(item, 1, 120).contains("finish"));
		assertNull(item.getPatchFile());
	}

	@Test
	void endlessBreaksShowOneErrorAndDoNotFinish() throws Exception {
		List<String> ranges = new CopyOnWriteArrayList<String>();
		byte[] data = new byte[20000];
		server = serve(exchange -> {
			// every answer is cut after 100 bytes
			ranges.add(exchange.getRequestHeaders().getFirst("Range"));
			// Announces 20000 bytes but sends 100 and closes, whatever Range was asked.
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data, 0, 100);
			exchange.getResponseBody().flush();
			exchange.close();
		});
		// ten reconnects, each after 15 s
		PatcherItem item = item("Spiel", base(server) + "/instabil.7z", "0");
		assertFalse(download(item, 1, 240).contains("finish"));
		assertNull(item.getPatchFile());
		// The first request plus ten reconnects gives 11 requests.
		assertEquals(11, ranges.size());
	}

	/** Runs an ExtractJob on the archive; tells whether it fired "extracted". */
	private static boolean extract(byte[] archive, boolean broken) throws Exception {
		// Written to the working folder and set as the item's patch file directly; the item's URL
		// is never contacted.
		File pack = new File("extract-test.7z");
		try (FileOutputStream out = new FileOutputStream(pack)) {
			out.write(archive);
		}
		PatcherItem item = item("Spiel", "http://127.0.0.1:1/spiel.7z", "0");
		item.setPatchFile(pack);
		ExtractJob job = new ExtractJob(item);
		CountDownLatch extracted = new CountDownLatch(1);
		job.addPropertyChangeListener(evt -> {
			if (evt.getPropertyName().equals("extracted"))
				extracted.countDown();
		});
		job.execute();
		// An archive that cannot be opened shows an error dialog, and the job only ends once it is
		// closed.
		if (broken)
			assertTrue(closeErrorWindow(10));
		// get rethrows a failure from inside the job, and it times out after 10 s.
		job.get(10, TimeUnit.SECONDS);
		// The event arrives on the event thread and may come after get returns, hence the short
		// extra wait.
		return extracted.await(2, TimeUnit.SECONDS);
	}

	@Test
	void extractJobUnpacksArchiveIntoWorkingFolder() throws Exception {
		assertTrue(extract(archive(), false));
		// Entries land relative to the working folder, so "." must hold info.txt and
		// daten/karte.map.
		assertExtracted(new File("."));
	}

	@Test
	void brokenArchiveShowsErrorAndIsNotExtracted() throws Exception {
		assertFalse(extract("kein Archiv".getBytes(StandardCharsets.UTF_8), true));
	}

	/** Waits for the error window and closes it, as the user would. */
	static boolean closeErrorWindow(int seconds) {
		// Polls every 100 ms, seconds * 10 times, so 10 seconds gives 100 checks.
		for (int i = 0; i < seconds * 10; i++) {
			for (Window window : Window.getWindows()) {
				// The first showing JDialog is taken, since JOptionPane shows its message in a
				// JDialog.
				if (window instanceof JDialog && window.isShowing()) {
					// Disposing closes the dialog as a user would, which lets the blocked
					// showMessageDialog call return.
					window.dispose();
					return true;
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt counts as no window found.
				return false;
			}
		}
		return false;
	}
}
