/*
 * Shows a Swing form for configuring and starting a terminal simulator, filled from the gateway
 * properties file. The file is read from the working directory, or from the classpath if it is not
 * there. On Start, the form's values are written back to that file in the working directory and a
 * SimulatorWorker is run; Stop stops it. The worker and the chosen simulator class name are
 * static, so they are shared by every instance of the dialog and outlive a dialog that has been
 * closed. Choosing a protocol calls setSettings, which switches which fields are editable.
 * Listeners are registered before the stored protocol is selected, which is why port and TID are
 * restored at the end of the constructor.
 */
package at.evronix.pos.ecr.testgui;

import at.evronix.helper.I18n;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
class TerminalSimulatorDialog extends JDialog {

	private static Logger log = Logger.getLogger(TerminalSimulatorDialog.class);

	/**
	 * Shared by all dialog instances; null means no simulator is running. A dialog opened later
	 * reads it to decide whether Start or Stop is enabled, and Stop sets it back to null.
	 */
	private static SimulatorWorker worker = null;
	/**
	 * Fully qualified simulator class name, set when a dialog loads the file and again when Start
	 * is pressed. getProtocol and the language listener read it. It is "" until the first dialog
	 * is built.
	 */
	private static String protocol = "";
	
	final JTextField portTextField = new JTextField();
    final JTextField timeoutTextField = new JTextField();
    final JTextField tidTextField = new JTextField();
    final JTextField passwordTextField = new JTextField();
    final JComboBox<String> languageCombo = new JComboBox<String>();
    final JComboBox<String> codePageCombo = new JComboBox<String>();
    final JComboBox<String> traceNumberCombo = new JComboBox<String>();
    final JCheckBox referenceCbx = new JCheckBox("Use Reference");
    final JCheckBox shortReceiptCbx = new JCheckBox("Use short customer receipt");
    final JComboBox<String> seasonsGreetingsCombo = new JComboBox<String>();
    final JCheckBox printByBlockCbx = new JCheckBox("Print by block");
    final JCheckBox unattendedModeCbx = new JCheckBox("Unattended Mode");
    final JCheckBox allowPartialCancelCbx = new JCheckBox("Partial Cancel");
    final JCheckBox terminalComputeNoWaitTimeCbx = new JCheckBox("No wait time");
    private final JComboBox<String> protocolCombo = new JComboBox<String>();	// 0 = tecs simulator, 1 = zvt simulator
    
    private MainFrame mainFrame = null;
    /**
     * Loaded once in the constructor and updated on Start before being stored. Keys that the form
     * does not touch keep their loaded values and are written back unchanged.
     */
    private Properties configFile = new Properties();
    /**
     * The fields from here down hold only the loaded values used to fill the form; Start reads the
     * widgets, not these fields.
     */
    private int port;
    private int timeout;
    private String tid = "";
    private String password = "";
    private boolean codepage437;
    private boolean useReference;
    private boolean useShortCustomerReceipt;
    private String seasonsGreetings = "";
    private int traceNumber;
    private boolean printByBlocks;
    private boolean unattendedMode;
    private boolean allowPartialCancel;
    private boolean terminalComputeNoWaitTime;
    private String terminalLanguage = "DE";

	public TerminalSimulatorDialog(MainFrame mainFrame) {
		// The cast selects the JDialog(Dialog) constructor, since a bare null would match several
		// owner overloads. With no owner, the dialog can also be shown from main without a main
		// frame.
		super((Dialog) null); // make a window for cmd and constructor call
		URL url = this.getClass().getResource("/icon.png");
		ImageIcon imgicon = new ImageIcon(url);
		super.setIconImage(imgicon.getImage());
		setResizable(true);
		
		//variables
		this.mainFrame = mainFrame;
		

		JPanel main = new JPanel();
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(main);
		main.setLayout(new GridBagLayout());

		// Relative file names resolve against the working directory, so this path is printed to
		// show where evronix.gateway.properties is expected.
		Path currentRelativePath = Paths.get("");
		String s = currentRelativePath.toAbsolutePath().toString();
		System.out.println("Current relative path is: " + s);
		Reader reader;
		try {
			reader = new FileReader("evronix.gateway.properties");
		} catch (FileNotFoundException ex) {
			// fall back to the properties bundled on the classpath
			InputStream fr = getClass().getClassLoader().getResourceAsStream("evronix.gateway.properties");
			// Properties.load(Reader) reads characters, so this reader decodes the classpath copy
			// with the platform's default charset.
			reader = new InputStreamReader(fr);
			
		}

		//  load properties
		try {
			configFile.load(reader);
			// A missing key falls back to these defaults, such as the ZVT simulator on port 20007
			// with a 180000 timeout. A non-numeric port, timeout or trace number throws
			// NumberFormatException, which the IOException handler below does not catch.
			protocol = configFile.getProperty("evronix.gateway.protocol", "at.evronix.pos.ecr.zvt.ZVTClientSimulator");
			port = Integer.valueOf(configFile.getProperty("evronix.gateway.com.port", "20007"));
			timeout = Integer.valueOf(configFile.getProperty("evronix.gateway.timeout", "180000"));
			tid = configFile.getProperty("evronix.tid", "000101");
			password = configFile.getProperty("evronix.tecs.password", "");
			// Boolean.valueOf is true only for "true" in any case; any other text reads as false.
			codepage437 = Boolean.valueOf(configFile.getProperty("evronix.zvt.codepage437","true"));
			useReference = Boolean.valueOf(configFile.getProperty("evronix.zvt.reference","false"));
			useShortCustomerReceipt = Boolean.valueOf(configFile.getProperty("evronix.zvt.shortCustomerReceipt","false"));
			seasonsGreetings = configFile.getProperty("evronix.zvt.seasonsGreetings", "");
			traceNumber = Integer.valueOf(configFile.getProperty("evronix.zvt.traceNumber","0"));
			printByBlocks = Boolean.valueOf(configFile.getProperty("evronix.zvt.printByBlocks", "true"));
			// Only block printing is supported here, so a stored false is overridden with a
			// warning.
			if(!printByBlocks) {
				log.warn("Terminal simulator is not supporting 'print by lines' at the moment - set printByBlocks true!");
				printByBlocks = true;
			}
			// Upper-cased so that a stored "en" or "de" matches the cases of the language switch
			// below.
			terminalLanguage = configFile.getProperty("evronix.terminalLanguage", "DE").toUpperCase();
			I18n.setLanguage(terminalLanguage);
			unattendedMode = Boolean.valueOf(configFile.getProperty("evronix.tecs.unattendedMode", "false"));
			allowPartialCancel = Boolean.valueOf(configFile.getProperty("evronix.tecs.partialCancelAllowed", "false"));
			// parseBoolean of a missing key (null) gives false, the same result as the other
			// flags' explicit "false" default.
			terminalComputeNoWaitTime = Boolean.parseBoolean(configFile.getProperty("evronix.terminalComputeNoWaitTime"));
		} catch (IOException ex) {
			log.warn("Can't read evronix.gateway.properties!");
			dispose();
		}
		
		// Each input row increments this before placing its field, and its label reuses the same
		// row in column 0.
		int gbcRow = 0;	// grid-bag-constraints row
		JLabel lbl;
		GridBagConstraints gbc;
			
        final JButton startButton = new JButton("Start");
        final JButton stopButton = new JButton("Stop");
        
        //------------------------------------------------------------------------------------------------------------------------------	
    // protocol combo box
        protocolCombo.addItem("TECS-Client Simulator");
        protocolCombo.addItem("ZVT-Client Simulator");
        
        // Fires on user changes and also on the setSelectedIndex call at the end of the
        // constructor. For example, picking TECS puts 9990 and 3510001 into port and TID, then
        // enables only the TECS fields.
        protocolCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	if(protocolCombo.getSelectedIndex() == 0) { // tecs client simulator
            		portTextField.setText("9990");
            		tidTextField.setText("3510001");
            		setSettings(true);
            	} else if(protocolCombo.getSelectedIndex() == 1) { // zvt client simulator
            		portTextField.setText("20007");
            		tidTextField.setText("000101");
            		setSettings(false);
            	}
            }
        });
        
        // The protocol selector alone occupies row 0 across four columns; the 90-pixel right inset
        // keeps it narrower than the rows below.
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 4;
        gbc.gridx = 0;
        gbc.gridy = gbcRow;
        gbc.insets = new Insets(0, 0, 0, 90);
        gbc.weightx = 1;
        main.add(protocolCombo, gbc);
	
		// port
		portTextField.setText("" + port);
		portTextField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(portTextField, gbc);

		lbl = new JLabel("Port:");
		lbl.setLabelFor(portTextField);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(lbl, gbc);
		
		//  timeout
		timeoutTextField.setText("" + timeout);
		timeoutTextField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(timeoutTextField, gbc);
		lbl = new JLabel("Timeout:");
		lbl.setLabelFor(timeoutTextField);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(lbl, gbc);
		
        //  terminal ID
		tidTextField.setText(tid);
		tidTextField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(tidTextField, gbc);
		lbl = new JLabel("TID (numeric):");
		lbl.setLabelFor(tidTextField);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(lbl, gbc);
		
		//TECS password
		passwordTextField.setText(password);
		passwordTextField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(passwordTextField, gbc);
		lbl = new JLabel("Password (8 digit AN):");
		lbl.setLabelFor(passwordTextField);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(lbl, gbc);
		
		// terminal-language
		languageCombo.addItem("EN");
		languageCombo.addItem("DE");
		
		// EN maps to index 0 and DE to 1. Any other language leaves the first entry, EN, selected.
		// The final setSettings call decides again whether seasons greetings is enabled.
		switch (terminalLanguage.toUpperCase()) {
		case "EN":
			languageCombo.setSelectedIndex(0);
			if(protocolCombo.getSelectedIndex() == 1) {	// zvt
				seasonsGreetingsCombo.setEnabled(false);
			}		
			break;
		case "DE":
			languageCombo.setSelectedIndex(1);
			if(protocolCombo.getSelectedIndex() == 1) {	// zvt
				seasonsGreetingsCombo.setEnabled(true);
			}
			break;

		default:
			break;
		} 
		
		// Compares the static class name, last loaded or started, not the current protocol
		// selection, and uses an exact, case-sensitive match. Choosing EN under ZVT disables
		// seasons greetings; choosing DE enables it.
		languageCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	if(languageCombo.getSelectedIndex() == 0 && protocol.equals("at.evronix.pos.ecr.zvt.ZVTClientSimulator")) {
            		seasonsGreetingsCombo.setEnabled(false);
            	} else if(languageCombo.getSelectedIndex() == 1 && protocol.equals("at.evronix.pos.ecr.zvt.ZVTClientSimulator")) {
            		seasonsGreetingsCombo.setEnabled(true);
            	}
            }
        });
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 4;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(languageCombo, gbc);
		lbl = new JLabel("Terminal-Language:");
		lbl.setLabelFor(languageCombo);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 10);
		gbc.weightx = 1;
		main.add(lbl, gbc);
		
		// codepage
		codePageCombo.addItem("CP437");
		codePageCombo.addItem("ISO8859");
		// true selects CP437 and false selects ISO8859. Start writes the index back the same way.
		if(codepage437) {
			codePageCombo.setSelectedIndex(0);
		} else {
			codePageCombo.setSelectedIndex(1);
		}
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 4;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(codePageCombo, gbc);
		
		lbl = new JLabel("Codepage:");
		lbl.setLabelFor(codePageCombo);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(lbl, gbc);

		// traceNumberCombo
		traceNumberCombo.addItem("NO");
		traceNumberCombo.addItem("LONG");
		traceNumberCombo.addItem("SHORT");
		
		// Stored values 0, 1 and 2 map straight to the NO, LONG and SHORT entries. Any other
		// number leaves NO, the first entry, selected. Start stores the index, so SHORT is saved
		// as "2" and reads back as SHORT.
		switch (traceNumber) {
		case 0:
			traceNumberCombo.setSelectedIndex(0);
			break;
		case 1:
			traceNumberCombo.setSelectedIndex(1);
			break;
		case 2:
			traceNumberCombo.setSelectedIndex(2);
			break;
		default:
			break;
		}
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 4;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(traceNumberCombo, gbc);
		
		lbl = new JLabel("Trace-Number:");
		lbl.setLabelFor(traceNumberCombo);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 10);
		gbc.weightx = 1;
		main.add(lbl, gbc);
		
		// Seasons Greetings
		seasonsGreetingsCombo.addItem("NO");
		seasonsGreetingsCombo.addItem("EASTER");
		seasonsGreetingsCombo.addItem("CHRISTMAS");
		
		// Matched case-insensitively; anything else, including an empty value, selects NO. Start
		// saves the entry text, so "EASTER" reads back as index 1.
		switch (seasonsGreetings.toUpperCase()) {
		case "EASTER":
			seasonsGreetingsCombo.setSelectedIndex(1);
			break;
		case "CHRISTMAS":
			seasonsGreetingsCombo.setSelectedIndex(2);
			break;
		default:
			seasonsGreetingsCombo.setSelectedIndex(0);
			break;
		}
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 4;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(seasonsGreetingsCombo, gbc);
		
		lbl = new JLabel("Seasons Greetings:");
		lbl.setLabelFor(seasonsGreetingsCombo);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 10);
		gbc.weightx = 1;
		main.add(lbl, gbc);
		
		// use reference
		referenceCbx.setSelected(useReference);
		// The ZVT-only checkboxes start disabled; setSettings enables them when ZVT is selected.
		referenceCbx.setEnabled(false);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(referenceCbx, gbc);
		
		// use short customer receipt
		shortReceiptCbx.setSelected(useShortCustomerReceipt);
		shortReceiptCbx.setEnabled(false);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(shortReceiptCbx, gbc);
		
		// print by Block
		printByBlockCbx.setSelected(printByBlocks);
		printByBlockCbx.setEnabled(false);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(printByBlockCbx, gbc);
		
		// Unattended Mode
		unattendedModeCbx.setSelected(unattendedMode);
		unattendedModeCbx.setEnabled(false);
		unattendedModeCbx.setToolTipText("Simulate an unattended Terminal. It sends intermediate status information (Card inserted, ..)");
		// Keeps partial cancel tied to unattended mode: unchecking unattended also clears and
		// disables partial cancel, and checking it enables partial cancel.
		unattendedModeCbx.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (unattendedModeCbx.isSelected()) {
                	allowPartialCancelCbx.setEnabled(true);
                } else {
                	allowPartialCancelCbx.setSelected(false);
                	allowPartialCancelCbx.setEnabled(false);
                }
            }
        });
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(unattendedModeCbx, gbc);
		
		// Allows Partial Cancel
		allowPartialCancelCbx.setSelected(allowPartialCancel);
		allowPartialCancelCbx.setToolTipText("Allows Partial Cancel (optional Feature, available only for unattended Terminals!");
		// Disabled here even if loaded as true; setSettings later enables it only when unattended
		// mode is checked.
		allowPartialCancelCbx.setEnabled(false);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(allowPartialCancelCbx, gbc);
		
		terminalComputeNoWaitTimeCbx.setSelected(terminalComputeNoWaitTime);
		// Unlike the other options, this one is editable for both protocols.
		terminalComputeNoWaitTimeCbx.setEnabled(true);
		terminalComputeNoWaitTimeCbx.setToolTipText("No wait time while terminal compute.");
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.weightx = 1;
		main.add(terminalComputeNoWaitTimeCbx, gbc);
		
		
		// start / stop
		gbc = new GridBagConstraints();
		// The buttons share the row after the last checkbox: Start in column 0 and Stop in column
		// 1.
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 0;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(30, 0, 0, 0);
		main.add(startButton, gbc);

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 1;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(30, 5, 0, 0);
		main.add(stopButton, gbc);
		

		// Pressing Enter in the dialog triggers Start.
		getRootPane().setDefaultButton(startButton);
		// Button state comes from the shared worker, so a dialog reopened while a simulator runs
		// offers only Stop.
		if (worker == null) {
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
		} else {
			startButton.setEnabled(false);
			stopButton.setEnabled(true);

		}

		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Creates or truncates the file in the working directory, even when the
					// settings were loaded from the classpath copy. If saving fails, the stack
					// trace is printed and the worker below is still started.
					BufferedWriter bw = new BufferedWriter(new FileWriter("evronix.gateway.properties"));
					String tmp = "";
					// The class name follows the selected index; an index outside 0 and 1 keeps
					// the previous name.
					switch (protocolCombo.getSelectedIndex()) {
					case 0: // TECS Client Simulator
						protocol = "at.evronix.pos.ecr.tecs.TecsClientSimulator";
						break;
					case 1: // ZVT Client Simulator
						protocol = "at.evronix.pos.ecr.zvt.ZVTClientSimulator";
						break;
					default:
						break;
					}
					configFile.setProperty("evronix.gateway.protocol", protocol);
					configFile.setProperty("evronix.gateway.com.port", portTextField.getText());
					configFile.setProperty("evronix.gateway.timeout", timeoutTextField.getText());
					configFile.setProperty("evronix.tid", tidTextField.getText());
					configFile.setProperty("evronix.tecs.password", passwordTextField.getText());
					// Index 0 (CP437) is saved as evronix.zvt.codepage437=true and index 1 (ISO8859)
					// as false, matching how it is read back.
					switch (codePageCombo.getSelectedIndex()) {
						case 0: // CP437
							tmp = "true";
							break;
						case 1: // ISO8859
							tmp = "false";
							break;
						default:
							break;
					}
					configFile.setProperty("evronix.zvt.codepage437",tmp);
					// Checkbox states are stored as the literal text "true" or "false", which
					// Boolean.valueOf reads back on the next load.
					configFile.setProperty("evronix.zvt.reference", (referenceCbx.isSelected()) ? "true" : "false");
					configFile.setProperty("evronix.zvt.shortCustomerReceipt", (shortReceiptCbx.isSelected()) ? "true" : "false");
					configFile.setProperty("evronix.zvt.traceNumber", "" + traceNumberCombo.getSelectedIndex());
					configFile.setProperty("evronix.zvt.seasonsGreetings", "" + seasonsGreetingsCombo.getSelectedItem().toString());
					configFile.setProperty("evronix.zvt.printByBlocks", (printByBlockCbx.isSelected()) ? "true" : "false");
					// Index 0 is saved as EN and index 1 as DE, matching the language switch used
					// when loading.
					switch (languageCombo.getSelectedIndex()) {
						case 0: // EN
							tmp = "EN";
							break;
						case 1: // DE
							tmp = "DE";
							break;
						default:
							break;
					}
				
					configFile.setProperty("evronix.terminalLanguage", tmp);
					configFile.setProperty("evronix.tecs.unattendedMode", (unattendedModeCbx.isSelected()) ? "true" : "false");
					configFile.setProperty("evronix.tecs.partialCancelAllowed", (allowPartialCancelCbx.isSelected()) ? "true" : "false");
					configFile.setProperty("evronix.terminalComputeNoWaitTime", (terminalComputeNoWaitTimeCbx.isSelected()) ? "true" : "false");
					
					// Writes every property held in configFile, including keys the form does not
					// show, with this text as a header comment.
					configFile.store(bw, "Generated by java-api TestGUI Terminalsimulator");
					bw.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// The settings are written before the worker is created, so a worker that reads
				// evronix.gateway.properties sees the values just saved.
				if (worker == null)
					worker = new SimulatorWorker();
				worker.execute();
				// The dialog closes once started. The static worker keeps running and can be
				// stopped from a later dialog. Started on its own (main), the dialog stays open for
				// Stop.
				if (mainFrame != null) {
					mainFrame.terminalSimulatorWorkStarts();
					dispose();
				} else {
					startButton.setEnabled(false);
					stopButton.setEnabled(true);
				}
			}
		});

		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Does nothing when no worker is running. Otherwise it stops the worker and clears
				// the reference, so the next Start builds a new SimulatorWorker. With a main
				// frame, it also signals completion and clears the frame's status and receipt text
				// areas.
				if (worker != null) {
					worker.stop();
					worker = null;
					if (mainFrame != null) {
						mainFrame.workDone();
						mainFrame.setIntermediateStatusInfoTextAreaTest("");
						mainFrame.setReceiptTextAreaText("");
					}
					startButton.setEnabled(true);
					stopButton.setEnabled(false);
				}
			}
		});
		
		// Runs after all listeners are registered, so the protocol listener may fire here and
		// overwrite the port and TID fields with its fixed per-protocol values; the loaded values
		// are put back below. The comparison is case-insensitive, and an unknown class name
		// leaves the first entry selected.
		switch (protocol.toLowerCase()) {
			case "at.evronix.pos.ecr.tecs.tecsclientsimulator":
				protocolCombo.setSelectedIndex(0);
				setSettings(true);
				break;
			case "at.evronix.pos.ecr.zvt.zvtclientsimulator":
				protocolCombo.setSelectedIndex(1);
				setSettings(false);
				break;
			default:
				break;
		}
		portTextField.setText("" + port);
		tidTextField.setText(tid);
		
		setTitle("Terminal Simulator");
		// Non-modal, so the main frame stays usable while this dialog is open.
		setModal(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		setResizable(false);
		pack();
		// With a null main frame (started from main), the dialog is centred on the screen.
		setLocationRelativeTo(mainFrame);
		setVisible(true);
		
	}
	
	/**
	 * Returns the class name shared by all dialogs: the one loaded from the file or last set by
	 * Start, or "" before any dialog has been built.
	 */
	public static String getProtocol() {
		return protocol;
	}
	
	/**
	 * Starts the dialog with no main frame, using the system look and feel. Look-and-feel failures
	 * are printed and the default is kept. Without a main frame, the dialog stays open after Start
	 * so that Stop can be used.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		new TerminalSimulatorDialog(null);
	}
	
	/**
	 * Enables only the fields that belong to the selected protocol. TECS gets password and
	 * unattended mode; ZVT gets language, code page, trace number, reference, short receipt and
	 * print by block. Partial cancel follows the unattended checkbox's selection, and no-wait
	 * stays enabled for both.
	 */
	private void setSettings(boolean isTecsClientSimulator) {
		languageCombo.setEnabled(!isTecsClientSimulator);				// zvt
		passwordTextField.setEnabled(isTecsClientSimulator);			// tecs
		codePageCombo.setEnabled(!isTecsClientSimulator);				// zvt
		traceNumberCombo.setEnabled(!isTecsClientSimulator);			// zvt
		// Seasons greetings is enabled only for ZVT with DE selected. For example, ZVT with EN, or
		// TECS with any language, leaves it disabled.
		if(languageCombo.getSelectedIndex() == 0 || isTecsClientSimulator) {	// EN
			seasonsGreetingsCombo.setEnabled(false);					
		} else if(languageCombo.getSelectedIndex() == 1 && !isTecsClientSimulator){	// zvt
			seasonsGreetingsCombo.setEnabled(true);						// zvt
		}
		referenceCbx.setEnabled(!isTecsClientSimulator);				// zvt
		shortReceiptCbx.setEnabled(!isTecsClientSimulator);				// zvt
		printByBlockCbx.setEnabled(!isTecsClientSimulator);				// zvt
		unattendedModeCbx.setEnabled(isTecsClientSimulator);			// tecs
		allowPartialCancelCbx.setEnabled(unattendedModeCbx.isSelected());			// tecs
		terminalComputeNoWaitTimeCbx.setEnabled(true);
	}
}
