/*
 * Builds a small Swing configuration window and links it to the shared rover state. init must run
 * first: it creates the toolbar widgets that refresh reads on every control pass. The widgets are
 * two LED toggles, a voltage-drop threshold box and four feature toggles. Toggling one of the four
 * feature buttons sets or clears one bit of Marsokhod.logic at once. refresh runs the other way:
 * it ORs the LED bits into Marsokhod.led, copies the chosen threshold into Marsokhod.UPS, moves
 * the feature buttons to match logic, and shows the current rolk mode.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class Config {
	static final int WIDTH = 550, HEIGHT = 53;
	/**
	 * Indexed like myJToggleButton: entry 0 has no button, entries 1 and 2 are the LEDs, and 3 to
	 * 6 are the feature toggles.
	 */
	static final String[] TTT = {
		"",
		"state of green led",
		"state of white led",
		"smart placement",
		"slant response",
		"turning contracts",
		"load distribution"
	};
	/**
	 * Each entry begins with a three-character number that refresh parses, so new entries must
	 * keep that form.
	 */
	static final String[] UPS = { "1.0 V", "1.5 V", "2.0 V", "2.5 V", "3.0 V" };
	/**
	 * Slots 1 to 6 are filled by init; slot 0 and slots 7 to 9 stay null.
	 */
	static JToggleButton[] myJToggleButton = new JToggleButton[10];
	static final int SMP = 3;
	static final int SRP = 4;
	static final int TCN = 5;
	static final int LOD = 6;
	static JComboBox myJComboBox;
	static JLabel myJLabel;

	public static void init() {
		JFrame myJFrame = new JFrame("Configuration");
		final Container myContainer = new Container();
		myContainer.setLayout(new BorderLayout());
		JPanel myJPanel = new JPanel();
		myJPanel.setLayout(new BorderLayout());
		JToolBar myJToolBar = new JToolBar();
		myJToolBar.add(myJToggleButton[1] = new JToggleButton("",new ImageIcon("res/icon.bbg.gif")));
		myJToolBar.add(myJToggleButton[2] = new JToggleButton("",new ImageIcon("res/icon.bby.gif")));
		myJToolBar.addSeparator();
		myJToolBar.add(myJComboBox = new JComboBox(UPS));
		myJComboBox.setToolTipText("threshold of voltage drop");
		// Index 1 starts the threshold at 1.5.
		myJComboBox.setSelectedIndex(1);
		myJToolBar.addSeparator();
		myJToolBar.add(myJToggleButton[SMP] = new JToggleButton("",new ImageIcon("res/icon.uta.gif")));
		myJToolBar.add(myJToggleButton[SRP] = new JToggleButton("",new ImageIcon("res/icon.sco.gif")));
		myJToolBar.add(myJToggleButton[TCN] = new JToggleButton("",new ImageIcon("res/icon.aba.gif")));
		myJToolBar.add(myJToggleButton[LOD] = new JToggleButton("",new ImageIcon("res/icon.fot.gif")));
		// Button i owns logic bit i - 2, so SMP (3) maps to value 2, SRP to 4, TCN to 8 and LOD to
		// 16.
		for (int i = SMP; i <= LOD; i++) myJToggleButton[i].addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) { // operator action
				// One listener serves all four buttons and finds its button by comparing the event
				// source.
				for (int i = SMP; i <= LOD; i++)  if (e.getSource() == myJToggleButton[i]) {
					if (myJToggleButton[i].isSelected()) {
						Marsokhod.logic |= 1 << (i - 2);
					} else {
						Marsokhod.logic &= ~ (1 << (i - 2));
					}
				}
			}
		});
		// The null check skips slot 0, which has no button.
		for (int i = 0; i <= 6; i++) if (myJToggleButton[i] != null) myJToggleButton[i].setToolTipText(TTT[i]);
		myJToolBar.addSeparator();
		myJToolBar.addSeparator();
		myJToolBar.add(myJLabel = new JLabel(" "));
		// A wide blank label pads the toolbar so the mode label keeps its room.
		myJToolBar.add(new JLabel("                                                                                                                                                                        "));
		myJToolBar.setFloatable(false);
		myJPanel.add(myJToolBar,BorderLayout.CENTER);
		myContainer.add(BorderLayout.NORTH,myJPanel);
		myJFrame.getContentPane().add(myContainer);
		myJFrame.setLocation(0, 130);
		myJFrame.setSize(WIDTH, HEIGHT);
		myJFrame.setVisible(true);
	}
	
	static void refresh() {
		// refresh only ORs bits in, so the caller must clear led beforehand for a deselected LED
		// to turn off.
		if (myJToggleButton[1].isSelected()) Marsokhod.led |= Marsokhod.LED_GREEN;
		if (myJToggleButton[2].isSelected()) Marsokhod.led |= Marsokhod.LED_WHITE;
		// For "2.5 V", substring(0, 3) gives "2.5", which is parsed to 2.5.
		Marsokhod.UPS = Double.parseDouble(UPS[myJComboBox.getSelectedIndex()].substring(0, 3));
		for (int i = SMP; i <= LOD; i++) {
			// Buttons follow logic, so bits changed elsewhere, such as by a joystick button or a
			// rover reply, show up here.
			myJToggleButton[i].setSelected((Marsokhod.logic & (1 << (i - 2))) == (1 << (i - 2)));
		}
		// Rolk.mode must be a valid index into Marsokhod.ROLK.
		myJLabel.setText("rolk mode: " + Marsokhod.ROLK[Rolk.mode]);
	}
}
