/*
 * Fakes a transparent window: the whole screen is captured with Robot before the undecorated frame
 * appears, and paintComponent draws the part of that screenshot lying under the component, so
 * areas the gui.ela image leaves uncovered show the desktop behind. run, on its own thread,
 * recaptures the screen when a focus regain has requested it, hiding the frame meanwhile. The
 * frame holds a panel drawing gui.ela with the PatcherPanel in its centre; dragging with the left
 * button moves the frame and a right-button release ends the application.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import updater.PatcherItem;

public class TransparentBackground extends JComponent implements ComponentListener, WindowFocusListener, Runnable {

    private static final long serialVersionUID = 3442090294466005894L;

    /**
     * Set on the event thread by windowGainedFocus and read and cleared by run on its own thread,
     * hence volatile.
     */
    private volatile boolean refreshRequested;

    private long lastupdate;

    /**
     * -1 in both currentX and currentY means no drag is in progress; otherwise they hold the
     * screen point of the last press or drag step.
     */
    private volatile int currentX = -1;

    private volatile int currentY = -1;
    
    /**
     * Same frame as the frame field once initGUI has called setBackground; the mouse handlers use
     * this field.
     */
    private JFrame mainFrame;
   
    private static final int FOCUS_INTERVAL = 1000;
    
    @Override
    public void componentShown(ComponentEvent evt) {
        repaint();
    }
    
    @Override
    public void componentResized(ComponentEvent evt) {
        repaint();
    }
    
    @Override
    public void componentMoved(ComponentEvent evt) {
        repaint();
    }
    
    @Override
    public void componentHidden(ComponentEvent evt) {
    }
    
    private long focusGainedTime = Integer.MAX_VALUE;
    
    /**
     * focusGainedTime starts at Integer.MAX_VALUE, so the first gain only records its time. A
     * later gain more than FOCUS_INTERVAL ms after the last recorded one updates the time and, if
     * the opposite window is null as for focus from another application, requests a refresh: gains
     * at 5000, 5600 and 6200 ms record 5000, ignore 5600, record 6200.
     */
    @Override
    public void windowGainedFocus(WindowEvent evt) {
        if(this.focusGainedTime == Integer.MAX_VALUE){
            this.focusGainedTime = System.currentTimeMillis();
            return;
        }
        long focusTime = System.currentTimeMillis();
        if ((focusTime - this.focusGainedTime) > FOCUS_INTERVAL){
            this.focusGainedTime = focusTime;
            Window oppWin = evt.getOppositeWindow();
            if(oppWin == null){
                this.refreshRequested = true;
            }
        }
    }
    
    @Override
    public void windowLostFocus(WindowEvent evt) {
    }

    public void refresh() {
       if (this.frame.isVisible()) {
           repaint();
       }
    }


    /**
     * Polls every 333 ms. The frame is hidden while the screen is captured so the screenshot shows
     * only what lies behind it, then shown at its old location. A request made while the frame is
     * invisible stays set for later ticks; any exception, including an interrupt, ends the loop.
     */
    public void run() {
        try {
            while (true) {
                Thread.sleep(333);
                long now = new Date().getTime();

                if (this.refreshRequested && ((now - this.lastupdate) > 1000)) {
                    if (this.frame.isVisible()) {
                        Point location = this.frame.getLocation();

                        this.frame.setVisible(false);
                        updateBackground();
                        this.frame.setVisible(true);
                        this.frame.setLocation(location);
                        
                        repaint();
                        this.lastupdate = now;    
                        this.refreshRequested = false;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Must be set, via setBackground, before run or refresh is called; Elantharil calls initGUI
     * before starting the thread.
     */
    private JFrame frame;
    
    private Image background;
    
    public void setBackground(JFrame frame){
        this.frame = frame;
        updateBackground();
    }

    /**
     * Captures the default screen size from (0,0); if capturing fails the previous image stays.
     */
    public void updateBackground(){
        try {
            Robot rbt = new Robot();
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension dim = tk.getScreenSize();
            this.background = rbt.createScreenCapture(new Rectangle(0,0,dim.width,dim.height));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void paintComponent(Graphics g) {
        // Drawing at minus the on-screen position lines the screenshot up with what lies behind.
        Point pos = getLocationOnScreen();
        g.drawImage(this.background, -pos.x, -pos.y, null);
    }

    
    
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TransparentBackground inst = new TransparentBackground(null);
                inst.initGUI();
            }
        });
    }
    
    private LinkedList<PatcherItem> items;
    
    public TransparentBackground(LinkedList<PatcherItem> items) {
    	this.items = items;
    }
    
    /**
     * The screenshot is taken before the frame is shown, so it contains no part of the frame; the
     * inner panel reloads gui.ela on every paint and draws it over this component.
     */
    public void initGUI() {
    	this.mainFrame = new JFrame("Elantharil Starter");
        mainFrame.setUndecorated(true);
        setBackground(mainFrame);
        updateBackground();
        
        setLayout(new BorderLayout());
        
        JPanel panel = new JPanel() {
            private static final long serialVersionUID = -3151925306853978484L;
        
            @Override
            public void paintComponent(Graphics g) {
                g.setColor(Color.blue);
                Image img = new ImageIcon("gui.ela").getImage();
                g.drawImage(img, 0, 0, null);
            }
        };
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout());
        // add items to panel
        panel.add("Center", new PatcherPanel(items));
        add("Center", panel);
        
        mainFrame.addWindowFocusListener(this);
        mainFrame.getContentPane().add("Center", this);
        mainFrame.pack();
        // Centres the 769×503 frame in the usable screen area.
        Rectangle screensize =
            GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getMaximumWindowBounds();
        mainFrame.setSize(769, 503);
        // For usable bounds of 1920 x 1040 this gives (1920 - 769) / 2 = 575 and (1040 - 503) / 2
        // = 268.
        mainFrame.setLocation(
            (screensize.width - 769) / 2,
            (screensize.height - 503) / 2);
        mainFrame.setVisible(true);
        
        panel.addMouseListener(new MouseAdapter() {
        	public void mousePressed(MouseEvent evt) {
        		jPanel1MousePressed(evt);
        	}
        	public void mouseReleased(MouseEvent evt) {
        		jPanel1MouseReleased(evt);
        	}
        });
        panel.addMouseMotionListener(new MouseMotionAdapter() {
        	public void mouseDragged(MouseEvent evt) {
        		jPanel1MouseDragged(evt);
        	}
        	public void mouseMoved(MouseEvent evt) {
        		jPanel1MouseMoved(evt);
        	}
        });
    }
    
    /**
     * Moves the frame by the offset from the anchor without moving the anchor itself.
     */
    protected void jPanel1MouseMoved(MouseEvent evt) {
    	if ( currentX != -1 && currentY != -1 ) {
	    	mainFrame.setLocation(
	    			mainFrame.getX() + evt.getXOnScreen() - currentX,
	    			mainFrame.getY() + evt.getYOnScreen() - currentY
	    	);
	        refresh();
    	}
    }

    /**
     * Anchor (100,100) and a drag to (110,95) move the frame by +10, -5 and set the anchor to
     * (110,95).
     */
    protected void jPanel1MouseDragged(MouseEvent evt) {
    	if ( currentX != -1 && currentY != -1 ) {
	    	mainFrame.setLocation(
	    			mainFrame.getX() + evt.getXOnScreen() - currentX,
	    			mainFrame.getY() + evt.getYOnScreen() - currentY
	    	);
	    	// Moving the anchor after each step keeps moves relative.
	    	currentX = evt.getXOnScreen();
	    	currentY = evt.getYOnScreen();
	        refresh();
    	}
    }

    /**
     * A left release applies the last offset and clears the anchor; a right release disposes the
     * frame and exits the JVM.
     */
    protected void jPanel1MouseReleased(MouseEvent evt) {
    	if (evt.getButton() == MouseEvent.BUTTON1) {
	    	mainFrame.setLocation(
	    			mainFrame.getX() + evt.getXOnScreen() - currentX,
	    			mainFrame.getY() + evt.getYOnScreen() - currentY
	    	);
    		currentX = -1;
    		currentY = -1;
    	}
    	if ( evt.getButton() == MouseEvent.BUTTON3 ) {
    		mainFrame.dispose();
    		System.exit(0);
    	}
    }

    /**
     * Only a left press sets the anchor that the drag and move handlers need.
     */
    protected void jPanel1MousePressed(MouseEvent evt) {
    	if ( evt.getButton() == MouseEvent.BUTTON1 ) {
	    	currentX = evt.getXOnScreen();
			currentY = evt.getYOnScreen();
    	}
    }
    
}
