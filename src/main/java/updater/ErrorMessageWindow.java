package updater;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows an error message to the user and returns once it has been closed.
 */
public class ErrorMessageWindow {
	
	private String message;
	
	public ErrorMessageWindow(String message) {
		this.message = message;
	}
	
	public void display() {
		display(null);
	}
	
	public void display(Component parent) {
		JOptionPane.showMessageDialog(parent, message, "Fehler", JOptionPane.ERROR_MESSAGE);
	}
}
