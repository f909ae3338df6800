/*
 * Builds and shows a modal settings dialog that picks a payment-terminal client (TECS, ZVT or
 * Open-Comm) and a connection mode, then creates that client on the shared MainFrame when OK is
 * pressed. The two combo boxes drive everything: choosing a client refills the connection combo,
 * and each connection choice enables just the text fields and check boxes that the matching client
 * constructor reads. On OK the text fields are copied into the settings fields, the client is
 * built and stored in mainFrame.terminal, and the dialog closes and shows the main frame. Whether
 * mainFrame.terminal is already set decides if a notice is shown and whether closing the window
 * asks to exit the program. Because the dialog is modal and the constructor ends with
 * setVisible(true), the constructor does not return until the dialog is disposed.
 */
package at.evronix.pos.ecr.testgui;

import at.evronix.pos.ecr.fdi.FirstDataOCP;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.ecr.zvt.ZVTClient;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Dialog-Window for Terminal settings.
 */
public class SettingFrame extends JDialog {

	private static final long serialVersionUID = 1L;
	
	// JComboBox
	private final JComboBox<String> clientCombo = new JComboBox<String>();
	/**
	 * Its items depend on clientCombo: TECS offers Resource file and TCP/IP, ZVT adds Serial,
	 * Open-Comm offers Resource file and Serial; its action listener sets which inputs are
	 * enabled.
	 */
	private final JComboBox<String> connectionSettingsCombo = new JComboBox<String>();

	// JTextField
	private final JTextField tidTxtField = new JTextField("00000000");
	/**
	 * The initial texts are the values OK parses when a field stays disabled, so every numeric
	 * field must hold a parseable integer or OK throws NumberFormatException.
	 */
	private final JTextField passwordTxtField = new JTextField("");
	/**
	 * The connection listener overwrites this text for each TCP/IP or Serial choice, so the user's
	 * entry is replaced whenever the connection mode changes.
	 */
	private final JTextField hostTxtField = new JTextField("COMX");
	private final JTextField portTxtField = new JTextField("20007");
	private final JTextField timeout3TxtField = new JTextField("5000");
	/**
	 * Initial text is 180000, while the matching timeout4 setting starts at 18000 until OK copies
	 * this field into it.
	 */
	private final JTextField timeout4txtField = new JTextField("180000");
	private final JTextField configByteTxtField = new JTextField("BE");
	private final JTextField baudRateTxtField = new JTextField("9600");
	private final JTextField stopBitsTxtField = new JTextField("2");
	private final JTextField languageTxtField = new JTextField("EN");

	// JCheckBox
	private final JCheckBox ecrPrintsCkBx = new JCheckBox("ECR Prints Receipt", true);
	/**
	 * Only the TECS TCP/IP choice enables and ticks it; its item listener rewrites the port text
	 * whenever its state changes.
	 */
	private final JCheckBox sslCkBx = new JCheckBox("SSL", false);

	// Console output
	private static Logger log = Logger.getLogger(SettingFrame.class);

	// the entered settings
	private String tid = "00000000";
	/**
	 * These settings are written only by the OK listener and the setters, and are passed from
	 * there into the client constructors.
	 */
	private String password = "";
	private String host = "COM4";
	private int port = 20007;
	private int timeout3 = 5000;
	private int timeout4 = 18000;
	private String configByte = "BE";
	private int baudRate = 9600;
	private int stopBits = 2;
	private boolean ssl = false;
	private String language = "EN";
	private boolean ecrPrintReceipt = true;
	
	// JLabels
	private JLabel tidLbl = new JLabel("TID:");
	/**
	 * Each label goes in column 0 of the row holding its text field, which spans columns 1 to 3.
	 */
	private JLabel passwordLbl = new JLabel("Password:");
	private JLabel hostLbl = new JLabel("Host/Com-Port:");
	private JLabel portLbl = new JLabel("Port:");
	private JLabel timeout3Lbl = new JLabel("Timeout3:");
	private JLabel timeout4Lbl = new JLabel("Timeout4:"); 
	private JLabel configByteLbl = new JLabel("Config-Byte:");
	private JLabel baudRateLbl = new JLabel("Baud:");
	private JLabel stopBitsLbl = new JLabel("Stopbit:");
	private JLabel languageLbl = new JLabel("Language:");
	
	/**
	 * Getter for host name or com port
	 * 
	 * @return host name or com port
	 */
	public String getHost() {
		// Returns the host from the last OK press; before any OK it is COM4, not the COMX shown in
		// the text field.
		return host;
	}

	/**
	 * Setter for host name or com port
	 * 
	 * @param host host name or com port
	 */
	public void setHost(String host) {
		// Sets only the stored value; the text field is not updated, and the next OK press
		// overwrites this with the field's text.
		this.host = host;
	}

	
	/**
	 * Getter for port
	 * 
	 * @return port as int
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Setter for port
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Getter for timeout3.
	 * 
	 * @return the timeout3
	 */
	public int getTimeout3() {
		// Holds 5000 until OK parses the Timeout3 field; ZVT clients receive it, TECS and
		// Open-Comm do not.
		return timeout3;
	}

	/**
	 * Setter for timeout3.
	 * 
	 * @param timeout3 the timeout3 to set
	 */
	public void setTimeout3(int timeout3) {
		this.timeout3 = timeout3;
	}

	/**
	 * Getter for timeout4.
	 * 
	 * @return the timeout4
	 */
	public int getTimeout4() {
		// Returns 18000 until OK is pressed, then the parsed Timeout4 field, whose initial text is
		// 180000.
		return timeout4;
	}

	/**
	 * Setter for timeout4.
	 * 
	 * @param timeout4 the timeout4 to set
	 */
	public void setTimeout4(int timeout4) {
		this.timeout4 = timeout4;
	}

	/**
	 * Getter for configuration byte.
	 * 
	 * @return the configByte
	 */
	public String getConfigByte() {
		return configByte;
	}

	/**
	 * Setter for configuration byte.
	 * 
	 * @param configByte the configByte to set
	 */
	public void setConfigByte(String configByte) {
		this.configByte = configByte;
	}

	/**
	 * Getter for baud-rate
	 * 
	 * @return the baudRate
	 */
	public int getBaudRate() {
		// Used only by the ZVT serial client; OK still parses the field in every mode.
		return baudRate;
	}

	/**
	 * Setter for baud-rate
	 * 
	 * @param baudRate the baudRate to set
	 */
	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	/**
	 * Getter for stop bits
	 * 
	 * @return the stopBits
	 */
	public int getStopBits() {
		return stopBits;
	}

	/**
	 * Setter for stop bits
	 * 
	 * @param stopBits the stopBits to set
	 */
	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	/**
	 * Dialog-Constructor 
	 * 
	 * @param mainFrame Takes the parent frame for location
	 */
	public SettingFrame(final MainFrame mainFrame) {
		// The cast picks the JDialog(Dialog) overload among the null-accepting constructors,
		// giving a dialog with no owner window.
		super((Dialog) null);
		setTitle("Settings");
		// Modality makes the final setVisible(true) block until dispose is called from OK or from
		// window closing.
		setModal(true);
		setResizable(false);
		// The icon is loaded from the classpath root; the resource must be packaged for the
		// ImageIcon to be built.
		URL url = this.getClass().getResource("/icon.png");
		ImageIcon imgicon = new ImageIcon(url);
		super.setIconImage(imgicon.getImage());

		JPanel main = new JPanel();
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Rows are laid out by gbcRow: label at gridx 0, input at gridx 1 spanning three columns,
		// one row per setting.
		main.setLayout(new GridBagLayout());

		// Incremented before each new row, so every pair of label and input shares one gridy
		// value.
		int gbcRow = 0;
		// Adding the first item selects it, so TECS-Client is selected before the listener below
		// is attached and no event fires.
		clientCombo.addItem("TECS-Client");
		clientCombo.addItem("ZVT-Client");
		clientCombo.addItem("Open-Comm");
		clientCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The strings are compared with ==, which matches here because the items and the
				// comparisons use the same string literals.
				if (clientCombo.getSelectedItem() == "TECS-Client") {
					// Clearing and refilling fires the connection listener for the new entries;
					// finishing on index 0 leaves Resource file selected, which disables every
					// input.
					connectionSettingsCombo.removeAllItems();
					connectionSettingsCombo.addItem("Resource file");
					connectionSettingsCombo.addItem("TCP/IP");
					connectionSettingsCombo.setSelectedIndex(0);
				}
				else if (clientCombo.getSelectedItem() == "ZVT-Client") {
					connectionSettingsCombo.removeAllItems();
					connectionSettingsCombo.addItem("Resource file");
					connectionSettingsCombo.addItem("TCP/IP");
					connectionSettingsCombo.addItem("Serial");
					connectionSettingsCombo.setSelectedIndex(0);
				}
				else if (clientCombo.getSelectedItem() == "Open-Comm") {
					connectionSettingsCombo.removeAllItems();
					connectionSettingsCombo.addItem("Resource file");
					connectionSettingsCombo.addItem("Serial");
					connectionSettingsCombo.setSelectedIndex(0);
				}
			}
		});
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// The 90-pixel right inset keeps the combo narrower than the row of text fields below it.
		gbc.insets = new Insets(5, 0, 10, 90);
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.weightx = 1.f;
		main.add(clientCombo, gbc);

		// These two items match the TECS list, keeping the connection combo consistent with the
		// initial client choice.
		connectionSettingsCombo.addItem("Resource file");
		connectionSettingsCombo.addItem("TCP/IP");
		connectionSettingsCombo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The enabled set mirrors the arguments each client constructor takes in the OK
				// listener, e.g. ZVT over TCP/IP uses host, port, both timeouts, config byte and
				// language.
				if (clientCombo.getSelectedItem() == "TECS-Client") {
					if (connectionSettingsCombo.getSelectedItem() == "Resource file") {
						// Resource file mode reads settings elsewhere, so every input here is
						// disabled.
						tidTxtField.setEnabled(false);
						passwordTxtField.setEnabled(false);
						hostTxtField.setEnabled(false);
						portTxtField.setEnabled(false);
						timeout3TxtField.setEnabled(false);
						timeout4txtField.setEnabled(false);
						configByteTxtField.setEnabled(false);
						baudRateTxtField.setEnabled(false);
						stopBitsTxtField.setEnabled(false);
						languageTxtField.setEnabled(false);
						sslCkBx.setEnabled(false);
						ecrPrintsCkBx.setEnabled(false);
					} else if (connectionSettingsCombo.getSelectedItem() == "TCP/IP") {
						tidTxtField.setEnabled(true);
						passwordTxtField.setEnabled(true);
						hostTxtField.setEnabled(true);
						// Host and port are reset to fixed values on each TCP/IP choice, so
						// earlier edits are lost.
						hostTxtField.setText("tca.terminal.example");
						portTxtField.setEnabled(true);
						portTxtField.setText("9991");
						timeout3TxtField.setEnabled(false);
						timeout4txtField.setEnabled(true);
						configByteTxtField.setEnabled(false);
						baudRateTxtField.setEnabled(false);
						stopBitsTxtField.setEnabled(false);
						languageTxtField.setEnabled(true);
						sslCkBx.setEnabled(true);
						// Ticking the box fires the SSL item listener when the state changes,
						// which writes 9991 to the port, the same value set just above.
						sslCkBx.setSelected(true);
						ecrPrintsCkBx.setEnabled(false);
					}
				} else if (clientCombo.getSelectedItem() == "ZVT-Client") {
					if (connectionSettingsCombo.getSelectedItem() == "Resource file") {
						tidTxtField.setEnabled(false);
						passwordTxtField.setEnabled(false);
						hostTxtField.setEnabled(false);
						portTxtField.setEnabled(false);
						timeout3TxtField.setEnabled(false);
						timeout4txtField.setEnabled(false);
						configByteTxtField.setEnabled(false);
						baudRateTxtField.setEnabled(false);
						stopBitsTxtField.setEnabled(false);
						languageTxtField.setEnabled(false);
						sslCkBx.setEnabled(false);
						ecrPrintsCkBx.setEnabled(false);
					} else if (connectionSettingsCombo.getSelectedItem() == "TCP/IP") {
						// ZVT over TCP/IP takes no TID or password, so those stay disabled while
						// both timeouts and the config byte are enabled.
						tidTxtField.setEnabled(false);
						passwordTxtField.setEnabled(false);
						hostTxtField.setEnabled(true);
						hostTxtField.setText("127.0.0.1");
						portTxtField.setEnabled(true);
						portTxtField.setText("20007");
						timeout3TxtField.setEnabled(true);
						timeout4txtField.setEnabled(true);
						configByteTxtField.setEnabled(true);
						baudRateTxtField.setEnabled(false);
						stopBitsTxtField.setEnabled(false);
						languageTxtField.setEnabled(true);
						sslCkBx.setEnabled(false);
						ecrPrintsCkBx.setEnabled(false);
					} else if (connectionSettingsCombo.getSelectedItem() == "Serial") {
						// Serial mode uses the host field as the COM port name and enables baud
						// rate and stop bits, which the ZVT serial constructor needs.
						tidTxtField.setEnabled(false);
						passwordTxtField.setEnabled(false);
						hostTxtField.setEnabled(true);
						hostTxtField.setText("COMX");
						portTxtField.setEnabled(false);
						timeout3TxtField.setEnabled(true);
						timeout4txtField.setEnabled(true);
						configByteTxtField.setEnabled(true);
						baudRateTxtField.setEnabled(true);
						stopBitsTxtField.setEnabled(true);
						languageTxtField.setEnabled(true);
						sslCkBx.setEnabled(false);
						ecrPrintsCkBx.setEnabled(false);
					}
				} else if (clientCombo.getSelectedItem() == "Open-Comm") {
					if (connectionSettingsCombo.getSelectedItem() == "Resource file") {
						tidTxtField.setEnabled(false);
						passwordTxtField.setEnabled(false);
						hostTxtField.setEnabled(false);
						portTxtField.setEnabled(false);
						timeout3TxtField.setEnabled(false);
						timeout4txtField.setEnabled(false);
						configByteTxtField.setEnabled(false);
						baudRateTxtField.setEnabled(false);
						stopBitsTxtField.setEnabled(false);
						languageTxtField.setEnabled(false);
						sslCkBx.setEnabled(false);
						ecrPrintsCkBx.setEnabled(false);
					} else if (connectionSettingsCombo.getSelectedItem() == "Serial") {
						// Open-Comm serial passes only the host and the receipt flag, so timeout4
						// is enabled here although the constructor call below does not read it.
						tidTxtField.setEnabled(false);
						passwordTxtField.setEnabled(false);
						hostTxtField.setEnabled(true);
						hostTxtField.setText("COMX");
						portTxtField.setEnabled(false);
						timeout3TxtField.setEnabled(false);
						timeout4txtField.setEnabled(true);
						configByteTxtField.setEnabled(false);
						baudRateTxtField.setEnabled(false);
						stopBitsTxtField.setEnabled(false);
						languageTxtField.setEnabled(false);
						sslCkBx.setEnabled(false);
						ecrPrintsCkBx.setEnabled(true);
					}
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(0, 0, 10, 90); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(connectionSettingsCombo, gbc);

		// TID
		tidTxtField.setEnabled(false);
		// Every input starts disabled, matching the initial TECS plus Resource file selection that
		// the listener would otherwise set.
		tidTxtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// A width of three columns lines each input up with the full width taken by the combos,
		// which span two.
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(tidTxtField, gbc);
		tidLbl.setLabelFor(tidTxtField);
		tidLbl.setLabelFor(passwordTxtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(tidLbl, gbc);

		// Host/Com-Port
		hostTxtField.setEnabled(false);
		// Right alignment keeps values flush with the dialog edge; the same pattern repeats for
		// every text field row.
		hostTxtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(hostTxtField, gbc);
		hostLbl.setLabelFor(hostTxtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(hostLbl, gbc);

		// Password
		passwordTxtField.setEnabled(false);
		passwordTxtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(passwordTxtField, gbc);
		passwordLbl.setLabelFor(passwordTxtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(passwordLbl, gbc);

		// Port
		portTxtField.setEnabled(false);
		portTxtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(portTxtField, gbc);
		portLbl.setLabelFor(portTxtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(portLbl, gbc);

		// Timeout3
		timeout3TxtField.setEnabled(false);
		timeout3TxtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(timeout3TxtField, gbc);
		timeout3Lbl.setLabelFor(timeout3TxtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(timeout3Lbl, gbc);

		// Timeout4
		timeout4txtField.setEnabled(false);
		timeout4txtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(timeout4txtField, gbc);
		timeout4Lbl.setLabelFor(timeout4txtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(timeout4Lbl, gbc);

		// Configuration-Byte for ZVT
		configByteTxtField.setEnabled(false);
		configByteTxtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(configByteTxtField, gbc);
		configByteLbl.setLabelFor(configByteTxtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(configByteLbl, gbc);

		// Baud-Rate for ZVT
		baudRateTxtField.setEnabled(false);
		baudRateTxtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(baudRateTxtField, gbc);
		baudRateLbl.setLabelFor(baudRateTxtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(baudRateLbl, gbc);

		// Stop-Bits for ZVT
		stopBitsTxtField.setEnabled(false);
		stopBitsTxtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(stopBitsTxtField, gbc);
		stopBitsLbl.setLabelFor(stopBitsTxtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(stopBitsLbl, gbc);

		// language-code for ZVT, TECS
		languageTxtField.setEnabled(false);
		languageTxtField.setHorizontalAlignment(JTextField.RIGHT);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(languageTxtField, gbc);
		languageLbl.setLabelFor(languageTxtField);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(languageLbl, gbc);

		// ssl-connection for TECS
		sslCkBx.setEnabled(false);
		// The SSL box takes column 0 of a new row, and the ECR receipt box shares that row in
		// column 1.
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(sslCkBx, gbc);
		// Toggling switches the port between 9991 with SSL and 9990 without it, e.g. unticking in
		// TECS TCP/IP turns 9991 into 9990.
		sslCkBx.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (sslCkBx.isSelected()) {
					portTxtField.setText("9991");
				} else {
					portTxtField.setText("9990");
				}
			}
		});

		// ECR-Prints-Receipt for Open-Comm
		ecrPrintsCkBx.setEnabled(false);
		// No ++ here, so this check box sits on the same row as the SSL box.
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
		gbc.weightx = 1.f; // to stretch horizontally remaining space
		main.add(ecrPrintsCkBx, gbc);

		// defining content
		if (mainFrame.terminal == null) {
			// Shown only when no terminal client exists yet, i.e. on the first settings dialog
			// before any OK press.
			JTextPane noticeTxt = new JTextPane();
			noticeTxt.setBackground(getBackground());
			noticeTxt.setEditable(false);
			noticeTxt.setText("Notice: To use the Terminal-Simulator\n" + "ignore these settings and press \"OK\".\n"
					+ "Go to \"Menu\" -> \"Extras\" -> \"Terminal Simulator\" ");
			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 3;
			gbc.gridx = 0;
			gbc.gridy = ++gbcRow;
			gbc.insets = new Insets(10, 0, 0, 0); // padding at top and bottom
			gbc.weightx = 1.f; // to stretch horizontally remaining space
			main.add(noticeTxt, gbc);
		} 

		// The button is placed on its own row below the last setting or the notice.
		JButton receiptBtn = new JButton("Receipt settings");
		receiptBtn.addActionListener (new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Passes both the main frame and this dialog so the receipt dialog can work with
				// either.
				new ReceiptDialog(mainFrame, SettingFrame.this);
			}
		});
		// Reuses the last constraint object, so fill HORIZONTAL carries over from the previous
		// row.
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.weightx=1.f;
		gbc.gridy = ++gbcRow;
		gbc.insets = new Insets(20, 10, 0, 5);
		main.add(receiptBtn, gbc);

		// With DO_NOTHING_ON_CLOSE, this listener alone decides what closing the window does.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {

				// Without a terminal client the program has nothing to run, so closing offers to
				// end the whole JVM instead of just the dialog.
				if (mainFrame.terminal == null) {
					int i = JOptionPane.showConfirmDialog(SettingFrame.this, "Want to exit programm?", "Close Window?",
							JOptionPane.YES_NO_OPTION);
					if (i == JOptionPane.YES_OPTION) {
						// Choosing No leaves the dialog open, because the default close operation
						// does nothing.
						System.exit(0);
					}
				} else {
					// When a client already exists, closing discards any edits and leaves
					// mainFrame.terminal as it was.
					SettingFrame.this.dispose();
				}
			}
		});

		JButton okBtn = new JButton("OK");
		okBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Every field is copied whether enabled or not, so disabled fields contribute
				// their default or last-set text.
				tid = tidTxtField.getText();
				password = passwordTxtField.getText();
				host = hostTxtField.getText();
				// A non-numeric entry in any numeric field throws NumberFormatException here,
				// before any client is built, and the dialog stays open.
				port = Integer.parseInt(portTxtField.getText());
				timeout3 = Integer.parseInt(timeout3TxtField.getText());
				timeout4 = Integer.parseInt(timeout4txtField.getText());
				baudRate = Integer.parseInt(baudRateTxtField.getText());
				stopBits = Integer.parseInt(stopBitsTxtField.getText());
				configByte = configByteTxtField.getText();
				language = languageTxtField.getText();
				ssl = sslCkBx.isSelected();
				ecrPrintReceipt = ecrPrintsCkBx.isSelected();
				// Set to false only when a resource-file client constructor throws
				// IllegalArgumentException, which keeps the dialog open for another choice.
				boolean isOk = true;

				if (clientCombo.getSelectedItem() == "TECS-Client") {
					// Called for both TECS connection modes before the client is created.
					MainFrame.initSSL();
					if (connectionSettingsCombo.getSelectedItem() == "Resource file") {
						try {
							// The no-argument constructor is the Resource file path; the
							// properties-file message below is shown when it throws
							// IllegalArgumentException.
							mainFrame.terminal = new TecsClient();
						} catch (IllegalArgumentException e1) {
							JOptionPane.showMessageDialog(SettingFrame.this,"evronix.properties file not found, choose serial, tcp/ip or create file!");
							isOk = false;
						}
					} else if (connectionSettingsCombo.getSelectedItem() ==  "TCP/IP") {
						// Passes the TID, password, host, port, timeout4, SSL flag and language,
						// plus the currency code EUR.
						mainFrame.terminal = new TecsClient(tid, password, host, port, timeout4, ssl, language, "EUR");
					}
				} else if (clientCombo.getSelectedItem() == "ZVT-Client") {
					if (connectionSettingsCombo.getSelectedItem() == "Resource file") {
						try {
							// The main frame is registered as a listener on each ZVT client right
							// after creation, in all three ZVT modes.
							mainFrame.terminal = new ZVTClient();
							 ((ZVTClient) mainFrame.terminal).addListener(mainFrame);
						} catch (IllegalArgumentException e1) {
							JOptionPane.showMessageDialog(SettingFrame.this,"evronix.properties file not found, choose serial, tcp/ip or create file!");
							isOk = false;
						}
					} else if (connectionSettingsCombo.getSelectedItem() == "Serial") {
						// Example with defaults: host COMX, baud 9600, stop bits 2, timeout3 5000,
						// timeout4 180000, config byte BE.
						mainFrame.terminal = new ZVTClient(host, baudRate, stopBits, timeout3, timeout4, configByte);
						mainFrame.terminal.setLanguage(language);
						( (ZVTClient) mainFrame.terminal).addListener(mainFrame);
					} else if (connectionSettingsCombo.getSelectedItem() ==  "TCP/IP") {
						// Language is applied after construction with setLanguage, since neither
						// ZVT constructor takes it.
						mainFrame.terminal = new ZVTClient(host, port, timeout3, timeout4,  configByte);
						mainFrame.terminal.setLanguage(language);
						( (ZVTClient) mainFrame.terminal).addListener(mainFrame);
					}
				} else if (clientCombo.getSelectedItem() == "Open-Comm") {

					if (connectionSettingsCombo.getSelectedItem() == "Resource file") {
						try {
							// Same resource-file pattern as TECS and ZVT, with a message that
							// offers only the serial alternative.
							mainFrame.terminal = new FirstDataOCP();
						} catch (IllegalArgumentException e1) {
							JOptionPane.showMessageDialog(SettingFrame.this,"evronix.properties file not found, choose serial or create file!");
							isOk = false;
						}
					} else if (connectionSettingsCombo.getSelectedItem() == "Serial") {
						// Takes the host text as the serial port and 0 as the second argument; the
						// receipt flag from the check box is applied right after.
						mainFrame.terminal = new FirstDataOCP(host,0 );
						((FirstDataOCP) mainFrame.terminal).setECRPrinting(ecrPrintReceipt);
					}
				}
				// On success the dialog is disposed, which returns control from the blocking
				// setVisible call in this constructor, and the main frame is shown.
				if (isOk) {
					SettingFrame.this.dispose();
					mainFrame.setVisible(true);
				}
			}
		});
		// OK shares the receipt button's row in column 1, pushed to the right edge.
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 1;
		gbc.gridy = gbcRow;
		gbc.insets = new Insets(20, 5, 5, 10);
		main.add(okBtn, gbc);
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okBtn);

		// default close operation
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// setting content-pane and defining size
		setContentPane(main);
		// Sizes the dialog to its laid-out contents, which suits the non-resizable window set
		// above.
		pack();
		setLocationRelativeTo(mainFrame);
		// Blocks here until the modal dialog is disposed, so the caller sees the chosen settings
		// once the constructor returns.
		setVisible(true);
	}
}
