/*
 * Launcher entry point: it initialises ConfigList, loads the patch items, then builds the
 * transparent window on the Swing event thread and starts that window's refresh loop on a thread
 * of its own.
 */
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import updater.ConfigList;
import updater.ErrorMessageWindow;
import updater.PatcherItem;

public class Elantharil {
	
	public static void main(String[] args) {
		try {
			ConfigList.init();
		} catch (IOException e) {
			e.printStackTrace();
			new ErrorMessageWindow("Verbindung fehlgeschlagen: " + e.getLocalizedMessage()).display();
		}
		LinkedList<PatcherItem> items = null;
		try {
			items = ConfigList.loadItems();
		} catch (IOException e) {
			e.printStackTrace();
			// show error window
			new ErrorMessageWindow(e.getLocalizedMessage()).display();
		}
		// Failed loading leaves null here; PatcherPanel then keeps its own empty list.
		final LinkedList<PatcherItem> finalItems = items;
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					TransparentBackground inst = new TransparentBackground(finalItems);
					inst.initGUI();
					new Thread(inst).start();
				}
			}
		);
	}
}
