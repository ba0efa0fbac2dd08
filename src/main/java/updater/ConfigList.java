/*
 * Keeps the local list of update packages and their installed timestamps in two tab-separated
 * files. init copies the remote list into patch.conf, and loadItems parses that file into
 * PatcherItem objects holding a key and a download URL. loadItems then fills each item's timestamp
 * from versions.conf, or creates that file with "0" for every item when it is absent.
 * saveVersionsFile rewrites versions.conf from the items' current timestamps.
 */
package updater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;

public class ConfigList {
	
	/**
	 * Loads config from configfile
	 */
	public static LinkedList<PatcherItem> loadItems() throws IOException {
		LinkedList<PatcherItem> items = new LinkedList<PatcherItem>();
		BufferedReader reader = new BufferedReader(new FileReader("patch.conf"));
		String line;
		while((line = reader.readLine()) != null) {
			if(line.length() == 0)
				continue;
			// Only the first two tab-separated columns are used; a line without a tab makes
			// parts[1] throw ArrayIndexOutOfBoundsException.
			String[] parts = line.split("\t");
			PatcherItem item = new PatcherItem();
			item.setKey(parts[0]);
			item.setDownloadURL(new URL(parts[1]));
			items.addLast(item);
		}
		reader.close();
		File versions = new File("versions.conf");
		// On a first run every item is recorded as "0"; otherwise stored timestamps are copied in.
		if(!versions.exists()) {
			saveVersionsFile(items);
		} else {
			setVersions(versions, items);
		}
		
		return items;
	}
	
	/**
	 * Saves current version numbers
	 */
	public static void saveVersionsFile(LinkedList<PatcherItem> items) throws IOException {
		File versions = new File("versions.conf");
		if(!versions.exists())
			versions.createNewFile();
		// FileWriter truncates, so keys not in the given list disappear from the file.
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(versions)));
		for(PatcherItem item : items) {
			// A null timestamp is written as "0" and also stored back, so the file and the items
			// agree.
			String line = item.getKey() + "\t" + (item.getTimestamp() == null ? "0" : item.getTimestamp());
			if(item.getTimestamp() == null)
				item.setTimestamp("0");
			writer.println(line);
		}
		writer.close();
	}

	private static void setVersions(File versions, LinkedList<PatcherItem> items) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(versions));
		HashMap<String, String> tmp = new HashMap<String, String>();
		String line;
		while((line = reader.readLine()) != null) {
			if(line.length() == 0)
				continue;
			String[] parts = line.split("\t");
			// A repeated key keeps the value from its last line.
			tmp.put(parts[0], parts[1]);
		}
		reader.close();
		for(PatcherItem item : items) {
			// Unknown keys get "0" so the later Long.parseLong in performActualityCheck always
			// receives a number.
			if(tmp.containsKey(item.getKey()))
				item.setTimestamp(tmp.get(item.getKey()));
			else
				item.setTimestamp("0");
		}
	}

	/**
	 * Downloads the config file
	 * @throws IOException
	 */
	public static void init() throws IOException {
		// download config file
		URL confFile = new URL(System.getProperty("patcher.url", "http://patch-server.example:8080/patcher/patch.conf"));
		File target = new File("patch.conf");
		URLConnection con = confFile.openConnection();
		con.connect();
		BufferedInputStream reader = new BufferedInputStream(con.getInputStream());
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target));
		// Copies in 4096-byte chunks, writing only the curr bytes each read returned.
		byte[] buffer = new byte[4096];
		int curr = -1;
		while((curr = reader.read(buffer)) != -1) {
			out.write(buffer, 0, curr);
		}
		out.close();
		reader.close();
	}

}
