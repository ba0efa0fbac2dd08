/*
 * Starts the launcher's main class Elantharil in a separate JVM, inside a temporary game folder,
 * with patcher.url pointing at a local server for patch.conf and the archive. Once the process
 * exits with 0, the test checks the extracted files and the versions.conf entry holding the
 * server's Last-Modified. It then checks that client.started appears in the game folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The launcher started as a user starts it, in a game folder of its own: it installs the patch
 * and opens the stand-in game client.
 */
public class StartTest {

	@Test
	void launcherInstallsPatchAndStartsClient(@TempDir File game) throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/patcher/spiel.7z", PatchingTest.archive());
		HttpServer served = PatchingTest.serve(files);
		String base = PatchingTest.base(served);
		// Added after the server starts because the list needs its port; the handler reads the
		// mutable map on each request, so the new entry is served.
		files.put("/patcher/patch.conf", ("Spiel\t" + base + "/patcher/spiel.7z\n").getBytes(StandardCharsets.UTF_8));
		try {
			// The basedir system property gives the project folder that holds stubs/client.
			File stubs = new File(System.getProperty("basedir"), "stubs/client");
			Files.copy(new File(stubs, "client.exe").toPath(), new File(game, "client.exe").toPath());
			ProcessBuilder builder = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dpatcher.url=" + base + "/patcher/patch.conf",
				"-cp", System.getProperty("java.class.path"), "Elantharil");
			// The launcher's output goes to launcher.log in the game folder, which helps when the
			// exit value is wrong.
			builder.directory(game).redirectErrorStream(true).redirectOutput(new File(game, "launcher.log"));
			builder.environment().put("XDG_DATA_HOME", stubs.getAbsolutePath());
			Process launcher = builder.start();
			assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, launcher.exitValue());
			PatchingTest.assertExtracted(game);
			// The stored version must equal the server's Last-Modified, LAST_MODIFIED.
			assertEquals("Spiel\t" + PatchingTest.LAST_MODIFIED + "\n",
				Files.readString(new File(game, "versions.conf").toPath()).replace("\r", ""));
			Path started = new File(game, "client.started").toPath();
			// The client may start after the launcher has exited, so the file is polled up to 100
			// times, 100 ms apart.
			for (int i = 0; i < 100 && !Files.exists(started); i++)
				Thread.sleep(100);
			assertTrue(Files.exists(started));
		} finally {
			served.stop(0);
		}
	}
}
