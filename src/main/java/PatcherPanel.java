/*
 * Lists the patch items with a status label each and starts the update when built: a
 * PatchingDispatcher checks which items are current, outdated ones are queued for download, and
 * the panel, as the dispatcher's Observer, reacts to its notifications. A notified
 * PatchDownloadJob or ExtractJob gets a listener that recolours and relabels the item's state
 * label and is then executed; a notified String key marks that item OK and rewrites the versions
 * file. When every item is up to date with no patch file left, client.exe is opened and the JVM
 * exits. itemStates, keyed by item key, is shared by update and both listeners.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import updater.ConfigList;
import updater.ErrorMessageWindow;
import updater.PatcherItem;
import updater.PatchingDispatcher;
import updater.extract.ExtractJob;
import updater.web.PatchDownloadJob;

/**
* GUI Panel for all items.
*/
public class PatcherPanel extends javax.swing.JPanel implements Observer {
	private static final long serialVersionUID = 957634279704569121L;
	
	private JPanel jPanel1;
	private JLabel jLabel3;
	private JLabel Minimierer;
	private JPanel jPanel2;
	private JLabel jLabel2;
	private JLabel jLabel1;
	
	/**
	 * Stays empty unless the constructor gets a non-null list; the layout and the readiness checks
	 * read this list.
	 */
	private LinkedList<PatcherItem> items = new LinkedList<PatcherItem>();
	
	/**
	 * Maps item key to its state label, filled by createItems; items sharing a key would leave
	 * only the last label in the map.
	 */
	private HashMap<String, JLabel> itemStates;
	
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.getContentPane().add(new PatcherPanel(null));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * initGUI runs before the dispatcher is created so every item's state label is in itemStates
	 * before a notification can reach update or a listener.
	 */
	public PatcherPanel(LinkedList<PatcherItem> items) {
		if ( items != null )
			this.items = items;
		itemStates = new HashMap<String, JLabel>();
		initGUI();
		
		PatchingDispatcher pd = new PatchingDispatcher(this.items);
		pd.addObserver(this);
		// A failed actuality check is reported but construction goes on, and the loop below queues
		// downloads for each item isUptodate still reports as outdated.
		try {
			pd.performActualityCheck();
		} catch (IOException e) {
			e.printStackTrace();
			new ErrorMessageWindow(e.getLocalizedMessage()).display(this.getParent());
		} catch (ParseException e) {
			e.printStackTrace();
			new ErrorMessageWindow(e.getLocalizedMessage()).display(this.getParent());
		}
		for (PatcherItem item : this.items) {
			if ( !item.isUptodate() )
				pd.enqueueDownloads(item);
		}
	}
	
	/**
	 * The grid is given items + 3 rows and two columns, but GridLayout ignores the column count
	 * when rows are non-zero, so header, item rows and separator stack in one column: 3 items give
	 * 6 rows in a (3 + 3) * 20 = 120 px box, 20 px each, the last row empty.
	 */
	private void initGUI() {
		try {
			// The height uses at least two item rows.
			int size = 2;
			if ( items.size() > 0 )
				size = items.size();
			{
				this.setPreferredSize(new java.awt.Dimension(700, 400));
				this.setSize(700, 400);
				this.setOpaque(false);
				
				this.setLayout(null);
				
				{
					jPanel1 = new JPanel();
					GridLayout jPanel1Layout = new GridLayout(2, 2);
					jPanel1Layout.setColumns(2);
					jPanel1Layout.setHgap(5);
					jPanel1Layout.setVgap(0);
					jPanel1Layout.setRows(items.size() + 3);
					jPanel1.setLayout(jPanel1Layout);
					this.add(jPanel1);
					jPanel1.setBounds(425, 24, 252, (size + 3) * 20);
					jPanel1.setBackground(new java.awt.Color(0, 0, 0, 64));
					{
						jPanel2 = new JPanel();
						BorderLayout jPanel2Layout = new BorderLayout();
						jPanel2.setLayout(jPanel2Layout);
						jPanel1.add(jPanel2);
						jPanel2.setPreferredSize(new java.awt.Dimension(252, 50));
						jPanel2.setOpaque(false);
						{
							jLabel1 = new JLabel();
							jPanel2.add(jLabel1, BorderLayout.WEST);
							jLabel1.setText("    Patches");
							jLabel1.setFont(new java.awt.Font("Arial", 4, 20));
							jLabel1.setForeground(new java.awt.Color(0, 0, 255));
							jLabel1.setBackground(new java.awt.Color(255, 255, 255));
						}
						{
							jLabel3 = new JLabel();
							jPanel2.add(jLabel3, BorderLayout.EAST);
							jLabel3.setText("Status   ");
							jLabel3.setFont(new java.awt.Font("Arial", 4, 20));
							jLabel3.setForeground(new java.awt.Color(0, 0, 255));
						}
					}
					createItems();
					{
						jLabel2 = new JLabel();
						jPanel1.add(jLabel2);
						jLabel2.setText("  ______________________________");
						jLabel2.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
						jLabel2.setForeground(new java.awt.Color(0, 0, 255));
					}
				}
				{
					Minimierer = new JLabel();
					this.add(Minimierer);
					Minimierer.setText(" -");
					Minimierer.setBounds(676, 24, 16, 18);
					Minimierer.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 20));
					Minimierer.setBackground(new java.awt.Color(255, 255, 255, 64));
					Minimierer.setOpaque(true);
					Minimierer.setToolTipText("minimieren");
					// A left click iconifies the window; the cast relies on the root pane's parent
					// being a JFrame, as it is inside TransparentBackground's frame.
					Minimierer.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent evt) {
							if(evt.getButton() == MouseEvent.BUTTON1){
								JComponent source = (JComponent)evt.getSource();
								((JFrame)source.getRootPane().getParent()).setExtendedState(JFrame.ICONIFIED);
							}
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	* Creates JLabels and JPanels for each item.
	*/
	private void createItems() {
		// Each row shows the key on the left and a state label starting at CHECKING on the right;
		// that label is what update and the listeners change later.
		for (PatcherItem item : items) {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			jPanel1.add(panel);
			panel.setOpaque(false);
			JLabel itemLabel = new JLabel();
			panel.add(itemLabel, BorderLayout.WEST);
			itemLabel.setText("    " + item.getKey());
			itemLabel.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
			itemLabel.setForeground(new java.awt.Color(255, 255, 255));
			itemLabel.setBackground(new java.awt.Color(0, 0, 0));
			JLabel stateLabel = new JLabel();
			panel.add(stateLabel, BorderLayout.EAST);
			stateLabel.setText("CHECKING    ");
			stateLabel.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD | java.awt.Font.ITALIC, 14));
			stateLabel.setForeground(new java.awt.Color(0, 255, 0));
			stateLabel.setBackground(new java.awt.Color(0, 0, 0));
			itemStates.put(item.getKey(), stateLabel);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// a String is the key of an item that has been brought up to date
		if ( observable instanceof PatchingDispatcher && data instanceof String ) {
			// if there is the key, then set the label state to uptodate
			String key = (String) data;
			if ( itemStates.containsKey(key) ) {
				JLabel label = itemStates.get(key);
				label.setText("OK    ");
				repaint();
				try {
					// The versions file is rewritten after each finished item, not only once all
					// are done.
					ConfigList.saveVersionsFile(items);
				} catch (IOException e) {
					e.printStackTrace();
					// show error message
					new ErrorMessageWindow(e.getLocalizedMessage()).display(this.getParent());
				}
			}
			// check for finished state of all items
			boolean ready = true;
			// With no items the loop never clears ready, so the first String notification already
			// starts the client and exits.
			for (PatcherItem item : items) {
				// finished: the item is up to date and has no pending patch file
				ready &= item.isUptodate() && item.getPatchFile() == null;
			}
			if ( ready ) {
				System.out.println("Done");
				try {
					// execute the gameclient
					java.awt.Desktop.getDesktop().open(new File("client.exe"));
				} catch (IOException e) {
					// show error message
					e.printStackTrace();
					new ErrorMessageWindow(e.getLocalizedMessage()).display(this.getParent());
				}
				// Exits whether or not opening the client succeeded, right after any error window
				// is shown.
				System.exit(0);
			}
		} else if ( observable instanceof PatchingDispatcher && data instanceof PatchDownloadJob ) {
			// if data is a PatchDownloadJob, then attach a DownloadListener and execute the job
			PatchDownloadJob job = (PatchDownloadJob) data;
			DownloadListener listener = new DownloadListener(job.getItem());
			job.addPropertyChangeListener(listener);
			job.execute();
		}
		if ( observable instanceof PatchingDispatcher && data instanceof ExtractJob ) {
			// if data is a ExtractJob, then attach an ExtractListener and execute the extraction
			ExtractJob job = (ExtractJob) data;
			ExtractListener listener = new ExtractListener(job.getItem());
			job.addPropertyChangeListener(listener);
			job.execute();
		}
	}
	
	/**
	* The Download Property Listener.
	* Changes the display value of the item according to the download progress.
	*/
	class DownloadListener implements PropertyChangeListener {
		private PatcherItem item;
		
		/**
		 * The item's key must already be in itemStates, as createItems puts it; the label turns
		 * red while the download runs.
		 */
		public DownloadListener(PatcherItem item) {
			this.item = item;
			itemStates.get(item.getKey()).setForeground(Color.RED);
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ( evt.getPropertyName().equals("progress") ) {
				int progress = (Integer) evt.getNewValue();
				itemStates.get(item.getKey()).setText(progress + "% download ");
				getParent().repaint();
				if ( progress > 99 ) {
					// download complete
					boolean ready = true;
					// Looser than update's test: an outdated item counts once its patch file
					// exists, e.g. A current and B outdated with a patch file gives ready true.
					for (PatcherItem curr : items) {
						// current items, or outdated ones whose patch file has arrived
						ready &= curr.isUptodate() || curr.getPatchFile() != null;
					}
					if ( ready ) {
						// every outdated item has its patch file
						System.out.println("extract!");
					}
				}
			} else if ( evt.getPropertyName().equals("reconnect") ) {
	            // A reconnect event replaces the percentage text until the next progress event.
	            itemStates.get(item.getKey()).setText("RECONNECT");
	            getParent().repaint();
			}
		}
	}
	
	/**
	 * Marks the item orange with the text patchen when created; propertyChange ignores every
	 * event, so the label keeps that text until a String notification sets it to OK.
	 */
	class ExtractListener implements PropertyChangeListener {
		
		private PatcherItem item;
		
		public ExtractListener(PatcherItem item) {
			this.item = item;
			itemStates.get(this.item.getKey()).setForeground(Color.ORANGE);
			itemStates.get(this.item.getKey()).setText("patchen   ");
			getParent().repaint();
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
		}
	}
	
}
