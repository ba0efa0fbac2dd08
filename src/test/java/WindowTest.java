/*
 * Opens TransparentBackground's window without a patch list and checks its frame, size and labels.
 * It then sends a press, a left drag and a release as synthetic mouse events and checks that the
 * frame moves by the drag distance. A second test clicks the " -" label of a PatcherPanel and
 * expects its frame to become iconified. All Swing work runs on the event thread through
 * invokeAndWait.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The launcher window with an empty patch list, and its mouse handling.
 */
public class WindowTest {

	/**
	 * Collects every JLabel at any depth, in component order, descending into every container,
	 * labels included.
	 */
	private static void labels(Container container, List<JLabel> found) {
		for (Component child : container.getComponents()) {
			if (child instanceof JLabel)
				found.add((JLabel) child);
			if (child instanceof Container)
				labels((Container) child, found);
		}
	}

	private static List<String> texts(Container container) {
		List<JLabel> found = new ArrayList<JLabel>();
		labels(container, found);
		List<String> texts = new ArrayList<String>();
		for (JLabel label : found)
			texts.add(label.getText());
		return texts;
	}

	private static MouseEvent mouse(Component source, int id, int button, int xOnScreen, int yOnScreen) {
		// A drag carries BUTTON1_DOWN_MASK so the handler sees the left button held; press and
		// release name the button instead.
		int modifiers = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		// The position in the component is always 10,10, so only the screen coordinates can drive
		// the move.
		return new MouseEvent(source, id, System.currentTimeMillis(), modifiers, 10, 10, xOnScreen, yOnScreen, 1, false, button);
	}

	@Test
	void emptyWindowOpensAndMovesWithLeftDrag() throws Exception {
		// A one-element array lets the lambda hand the window out of invokeAndWait.
		TransparentBackground[] window = new TransparentBackground[1];
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new TransparentBackground(null);
			window[0].initGUI();
		});
		// initGUI puts the component into a JFrame, found here as its window ancestor.
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(window[0]);
		try {
			assertTrue(frame.isShowing());
			assertTrue(frame.isUndecorated());
			assertEquals(769, frame.getWidth());
			assertEquals(503, frame.getHeight());
			List<String> texts = texts(frame);
			assertTrue(texts.containsAll(List.of("    Patches", "Status   ", " -")), texts.toString());
			// Four labels in all: the three checked above plus one more.
			assertEquals(4, texts.size(), texts.toString());

			// Events go to the first child, which holds the mouse handling.
			Component panel = window[0].getComponent(0);
			SwingUtilities.invokeAndWait(() -> {
				Point start = frame.getLocation();
				panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 300, 300));
				panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_DRAGGED, MouseEvent.NOBUTTON, 330, 320));
				panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 330, 320));
				// Pressing at (300,300) and dragging to (330,320) must move the frame 30 right and
				// 20 down.
				assertEquals(new Point(start.x + 30, start.y + 20), frame.getLocation());
			});
		} finally {
			// Disposed on the event thread even when an assertion fails.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void minusLabelMinimisesFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			PatcherPanel panel = new PatcherPanel(null);
			frame.getContentPane().add(panel);
			List<JLabel> found = new ArrayList<JLabel>();
			labels(panel, found);
			JLabel minus = found.stream().filter(label -> label.getText().equals(" -")).findFirst().get();
			// A single click event suffices, and the frame need not be shown for its state to read
			// ICONIFIED.
			minus.dispatchEvent(mouse(minus, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 0, 0));
			assertEquals(Frame.ICONIFIED, frame.getExtendedState());
			frame.dispose();
		});
	}
}
