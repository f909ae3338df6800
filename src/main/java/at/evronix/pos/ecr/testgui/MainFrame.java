/*
 * Builds the Swing main window of a test tool that drives a payment terminal through the ECRBase
 * client held in the terminal field. Terminal menu items run their terminal call in a SwingWorker,
 * most of them after a modal dialog has collected and parsed input. The worker's doInBackground
 * calls workStarts to clear the output areas and lock the menus, and most workers store the
 * returned Response in lastTx and render it with printReceipt; done then calls workDone to unlock
 * them. lastTx is the shared state: the Cancel, Capture and Pre-Authorization Cancel dialogs
 * prefill their fields from it. Intermediate status messages arrive through the listener method
 * and are appended to a side panel, while the Extra menu parses pasted terminal messages without
 * talking to a terminal.
 */
package at.evronix.pos.ecr.testgui;

import at.evronix.apitester.helper.Helper;
import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.ecr.tecs.TecsResponse;
import at.evronix.pos.ecr.zvt.ConfigByte;
import at.evronix.pos.ecr.zvt.IntermediateStatusInformation;
import at.evronix.pos.ecr.zvt.IntermediateStatusInformationListener;
import at.evronix.pos.ecr.zvt.ZVTClient;
import at.evronix.pos.ecr.zvt.ZVTResponse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.security.KeyStore;
import java.util.IllegalFormatConversionException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public class MainFrame extends JFrame implements IntermediateStatusInformationListener {

    private static final long serialVersionUID = 3992891571806478060L;
    /**
     * Class-wide log4j logger. Most worker blocks catch every Exception and log only its message,
     * so a stack trace never reaches this log from those paths.
     */
    private static Logger log = Logger.getLogger(MainFrame.class);


	/**
	 * Static and assigned in main only after the MainFrame exists, because SettingFrame is built
	 * with the frame as its argument. The Settings menu click reads this field to show the window
	 * centred on the main frame.
	 */
	private static SettingFrame settingFrame;


	/**
	 * Static so that other classes can reach the log view through getLogTxtArea(). It is one pane,
	 * created with the class, so lines logged before any MainFrame is built reach it as well.
	 */
	private static JTextPane logTxtArea = new JTextPane();
    /**
     * Client that every Terminal menu action calls. It is not assigned in this class, and no
     * action checks it for null, so it must be set before any terminal item is used. instanceof
     * checks against ZVTClient and TecsClient decide which dialog fields appear, which branch a
     * purchase takes and how printReceipt renders a result.
     */
    protected ECRBase terminal;
    /**
     * Shows only a busy state: workStarts sets it to indeterminate and workDone clears that. No
     * numeric progress is ever set.
     */
    private JProgressBar progressBar;
    /**
     * Side panel for intermediate status lines. workStarts clears it at the start of each
     * operation, and intermediateStatusInformation appends to it while the operation runs.
     */
    private JTextArea intermediateStatusInfo;
    /**
     * Receipt output. printReceipt writes here, both message parsers write here directly, and
     * terminalSimulatorWorkStarts uses it for a help table.
     */
    private JTextArea receiptTextArea;
    /**
     * Kept as a field because workStarts, terminalSimulatorWorkStarts and workDone disable and
     * re-enable either the whole menu or its first two items by index.
     */
    private JMenu extra;
    /**
     * Disabled as a whole during every operation, so only one terminal call can be started from
     * the menus at a time.
     */
    private JMenu terminalFunctions;
    private JMenu settings;
    /**
     * Starts as an empty Response so that dialogs opened before any transaction can call its
     * getters for prefill values. Each successful terminal call replaces it, and printReceipt
     * always renders whatever it holds at that moment.
     */
    private Response lastTx = new Response();
    /**
     * Header lines passed to GenerateReceipt for the standard layout, receipt type 0. The
     * unattended layout, type 1, does not take a header.
     */
    private String[] receiptHeader = {"Acme Payments", "JAVA API Test GUI", "ecr@acme-payments.example"};
    /**
     * Line width in characters handed to both receipt generators. With 27, every generated line is
     * laid out for a 27-column printout, and the monospaced receipt area keeps the columns
     * aligned.
     */
    private int receiptColumns = 27;
    /**
     * Selects the layout used by printReceipt for clients that are not ZVTClient: 0 gives the
     * standard receipt with header and 1 the unattended one. Any other value writes nothing, so
     * the receipt area stays as workStarts cleared it.
     */
    private int receiptType = 0;
    /**
     * Held only for its getter and setter. The dialogs in this class parse their own Client-ID
     * text field and do not read this value.
     */
    private int clientId;
	/**
	 * Gates the Settings menu click handler. A disabled JMenu can still deliver mouse clicks to a
	 * MouseListener, so workStarts sets this false, terminalSimulatorWorkStarts does the same, and
	 * workDone sets it back to true.
	 */
	private boolean settingButtonListenerActive = true;


    /**
     * Create the JFrame and init components
     */
    public MainFrame() {
        super();

        // The version comes from the jar manifest. If the manifest cannot be opened,
        // getImplementationVersion returns " DEVELOP", so the title ends in "V DEVELOP".
        setTitle("acme-payments.example java-api TestGUI V" + getImplementationVersion());


        // The icon is loaded from the root of the classpath, so icon.png must be packaged at that
        // path next to the classes.
        URL url = this.getClass().getResource("/icon.png");
        ImageIcon imgicon = new ImageIcon(url);
        super.setIconImage(imgicon.getImage());
        // Closing the window does nothing by itself. The windowClosing handler at the end of the
        // constructor asks the user and decides whether to send a close command and exit, or to
        // keep the window open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        setResizable(true);
        // The minimum size stops the window from shrinking below 600 by 400 pixels. pack() at the
        // end of the constructor starts from the 1100 by 600 preferred size.
        setMinimumSize(new Dimension(600, 400));
        setPreferredSize(new Dimension(1100, 600));

        /* JPanel with GridBagLayout */
        JPanel main = new JPanel();
        // Two-column grid: column 0 holds the log and column 1 stacks the progress bar, the status
        // panel and the receipt area.
        main.setLayout(new GridBagLayout());
        main.setBackground(Color.white);
        setContentPane(main);

        // The log pane is display-only. Appends still work from code, because only user typing is
        // blocked.
        logTxtArea.setEditable(false);
        logTxtArea.setFont(new Font("Dialog", Font.PLAIN, 13));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // The pane sits inside a plain BorderLayout panel rather than directly in the scroll pane,
        // so the viewport sizes it to its preferred width. Long log lines then keep their length
        // and scroll sideways under the always-shown horizontal bar instead of wrapping.
        panel.add(logTxtArea);

        JScrollPane logScroller = new JScrollPane(panel);
        // Sixteen pixels per scroll step makes the mouse wheel move through the log at a usable
        // speed.
        logScroller.getVerticalScrollBar().setUnitIncrement(16);
        logScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        logScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);


        // The log scroller takes column 0 across rows 0 to 7, with weight 1 on both axes, so all
        // extra width and height of the window goes to it. The right column gets weightx 0 and
        // keeps its preferred width.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.SOUTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 8;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 15, 10, 5);
        gbc.weightx = 1;
        gbc.weighty = 1;
        main.add(logScroller, gbc);


        // Row 0 of the right column. With HORIZONTAL fill it stretches to the width of the widest
        // component in that column.
        progressBar = new JProgressBar();
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 5, 15);
        gbc.weightx = 0;
        gbc.weighty = 0;
        main.add(progressBar, gbc);


        /*
         * Intermediate Message about PIN etc.
         */
        intermediateStatusInfo = new JTextArea(8, 22);
        // With eight rows and 22 columns, the preferred size of the area fixes the width of the
        // whole right column.
        intermediateStatusInfo.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        intermediateStatusInfo.setEditable(false);
        JScrollPane intermediateScroller = new JScrollPane(intermediateStatusInfo);
        // No vertical bar is shown, so the newest lines stay visible only through the caret move
        // in intermediateStatusInformation, which scrolls the area to the end.
        intermediateScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        intermediateScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The minimum size is set equal to the preferred size. When the window is too small,
        // GridBagLayout falls back to minimum sizes, and without this the status panel could
        // collapse to almost nothing.
        intermediateScroller.setMinimumSize(new Dimension(intermediateScroller.getPreferredSize().width, intermediateScroller.getPreferredSize().height));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 5, 5, 15);
        gbc.weightx = 0;
        gbc.weighty = 0;
        main.add(intermediateScroller, gbc);


        receiptTextArea = new JTextArea();
        // A monospaced font keeps column-formatted receipt lines, such as the 27-character layout,
        // aligned as generated.
        receiptTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        receiptTextArea.setEditable(false);
        JScrollPane receiptScroller = new JScrollPane(receiptTextArea);
        receiptScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        receiptScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        // Four rows with weighty 1 give the receipt area all extra vertical space in the right
        // column, while the progress bar and the status panel keep their heights.
        gbc.gridheight = 4;
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.insets = new Insets(5, 5, 10, 15);
        gbc.weightx = 0;
        gbc.weighty = 1;
        main.add(receiptScroller, gbc);


        JMenuBar menuBar = new JMenuBar();


        /* Terminal Menu */
        terminalFunctions = new JMenu("Terminal");

        JMenuItem diagnosisItem = new JMenuItem("Diagnosis");
        diagnosisItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Terminal calls block until the terminal answers, so each one runs in a
                // SwingWorker and the event thread stays free. Any exception is logged by message
                // only, and done still calls workDone, so the menus unlock on failure too.
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        try {
                            workStarts();
                            // The diagnosis result becomes lastTx and is rendered at once; a later
                            // Repeat receipt or Cancel works from this response.
                            lastTx = terminal.diagnosis();
                            printReceipt();
                        } catch (Exception e) {
                            log.error(e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };
                worker.execute();
            }
        });

        JMenuItem eodItem = new JMenuItem("Close Batch");
        eodItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        try {
                            workStarts();
                            // The close-batch result replaces lastTx like any other transaction,
                            // so dialogs opened afterwards prefill from the batch response.
                            lastTx = terminal.closeBatch();
                            printReceipt();
                        } catch (Exception e) {
                            log.error(e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };
                worker.execute();
            }
        });


        JMenuItem turnoverItem = new JMenuItem("Batch Totals");
        turnoverItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        try {
                            workStarts();
                            // The batch totals call takes no input, so no dialog is needed; the
                            // response is rendered straight into the receipt area.
                            lastTx = terminal.batchTotals();
                            printReceipt();
                        } catch (Exception e) {
                            log.error(e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };
                worker.execute();
            }
        });


        JMenuItem openCommunicationItem = new JMenuItem("Logon");
        openCommunicationItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // For a ZVTClient, Logon first opens a modal dialog to edit the shared
                // configuration byte. Every other client calls openCommunication directly in the
                // worker of the else branch.
                if(terminal instanceof ZVTClient) {
                    final JDialog dialog = new JDialog(MainFrame.this, "Logon", true);
                    dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                    dialog.setResizable(false);
                    JPanel main = new JPanel();
                    dialog.add(main);
                    main.setLayout(new GridBagLayout());
                    GridBagConstraints c = new GridBagConstraints();

                    JLabel configByteLbl = new JLabel("Config-Byte:");
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 0;
                    c.gridy = 0;
                    c.insets = new Insets(10, 10, 15, 10);
                    main.add(configByteLbl, c);

                    // The field starts with the current text of the static ConfigByte state, so
                    // changes made in an earlier Logon dialog are shown again here.
                    final JTextField configByte = new JTextField(ConfigByte.getConfigByte());
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 1;
                    c.gridy = 0;
                    c.insets = new Insets(10, 10, 15, 10);
                    main.add(configByte, c);
                    final JCheckBox ecrPrintsPaymentReceipt = new JCheckBox("ecrPrintsPaymentReceipt", ConfigByte.isEcrPrintsPaymentReceipt());
                    // Each checkbox writes its flag into ConfigByte and then rewrites the text
                    // field from ConfigByte, so the field always shows the byte that results from
                    // all current flags.
                    ecrPrintsPaymentReceipt.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            ConfigByte.setEcrPrintsPaymentReceipt(ecrPrintsPaymentReceipt.isSelected());
                            configByte.setText(ConfigByte.getConfigByte());
                        }
                    });
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 2;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 0;
                    c.gridy = 1;
                    c.insets = new Insets(0, 10, 0, 10);
                    main.add(ecrPrintsPaymentReceipt, c);


                    // Same pattern as the box above: the flag is stored in ConfigByte, then the
                    // field text is regenerated from it.
                    final JCheckBox ecrPrintsAdministrativeReceipt = new JCheckBox("ecrPrintsAdministrativeReceipt", ConfigByte.isEcrPrintsAdministrativeReceipt());
                    ecrPrintsAdministrativeReceipt.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            ConfigByte.setEcrPrintsAdministrativeReceipt(ecrPrintsAdministrativeReceipt.isSelected());
                            configByte.setText(ConfigByte.getConfigByte());
                        }
                    });
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 2;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 0;
                    c.gridy = 2;
                    c.insets = new Insets(0, 10, 0, 10);
                    main.add(ecrPrintsAdministrativeReceipt, c);


                    // The flag goes straight into the static ConfigByte state, which outlives this
                    // dialog.
                    final JCheckBox ecrRequiredStatusInformation = new JCheckBox("ecrRequiredStatusInformation", ConfigByte.isEcrRequiredStatusInformation());
                    ecrRequiredStatusInformation.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            ConfigByte.setEcrRequiredStatusInformation(ecrRequiredStatusInformation.isSelected());
                            configByte.setText(ConfigByte.getConfigByte());
                        }
                    });
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 2;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 0;
                    c.gridy = 3;
                    c.insets = new Insets(0, 10, 0, 10);
                    main.add(ecrRequiredStatusInformation, c);

                    // Each of these boxes also re-renders the text field, so checkbox and text
                    // edits stay in step.
                    final JCheckBox ecrControlsPaymentFunctions = new JCheckBox("ecrControlsPaymentFunctions", ConfigByte.isEcrControlsPaymentFunctions());
                    ecrControlsPaymentFunctions.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            ConfigByte.setEcrControlsPaymentFunctions(ecrControlsPaymentFunctions.isSelected());
                            configByte.setText(ConfigByte.getConfigByte());
                        }
                    });
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 2;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 0;
                    c.gridy = 4;
                    c.insets = new Insets(0, 10, 0, 10);
                    main.add(ecrControlsPaymentFunctions, c);

                    // Writes the flag, then refreshes the text field from ConfigByte.
                    final JCheckBox ecrControlsAdministrativeFunctions = new JCheckBox("ecrControlsAdministrativeFunctions", ConfigByte.isEcrControlsAdministrativeFunctions());
                    ecrControlsAdministrativeFunctions.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            ConfigByte.setEcrControlsAdministrativeFunctions(ecrControlsAdministrativeFunctions.isSelected());
                            configByte.setText(ConfigByte.getConfigByte());
                        }
                    });
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 2;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 0;
                    c.gridy = 5;
                    c.insets = new Insets(0, 10, 0, 10);
                    main.add(ecrControlsAdministrativeFunctions, c);

                    // The sixth flag box; like the others it keeps the field text and ConfigByte
                    // in step.
                    final JCheckBox ecrRequestsReceipt = new JCheckBox("ecrRequestsReceipt", ConfigByte.isEcrRequestsReceipt());
                    ecrRequestsReceipt.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            ConfigByte.setEcrRequestsReceipt(ecrRequestsReceipt.isSelected());
                            configByte.setText(ConfigByte.getConfigByte());
                        }
                    });
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 2;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 0;
                    c.gridy = 6;
                    c.insets = new Insets(0, 10, 0, 10);
                    main.add(ecrRequestsReceipt, c);


                    // Going the other way, when the text field loses focus its text is parsed into
                    // ConfigByte and every checkbox is set from the parsed flags. setSelected
                    // fires a change listener only when the state really changes, and that
                    // listener rewrites the text in ConfigByte's own format.
                    configByte.addFocusListener(new FocusListener() {
                        public void focusGained(FocusEvent e) {
                        }

                        public void focusLost(FocusEvent e) {
                            ConfigByte.setConfigByte(configByte.getText());
                            ecrPrintsPaymentReceipt.setSelected(ConfigByte.isEcrPrintsPaymentReceipt());
                            ecrPrintsAdministrativeReceipt.setSelected(ConfigByte.isEcrPrintsAdministrativeReceipt());
                            ecrRequiredStatusInformation.setSelected(ConfigByte.isEcrRequiredStatusInformation());
                            ecrControlsPaymentFunctions.setSelected(ConfigByte.isEcrControlsPaymentFunctions());
                            ecrControlsAdministrativeFunctions.setSelected(ConfigByte.isEcrControlsAdministrativeFunctions());
                            ecrRequestsReceipt.setSelected(ConfigByte.isEcrRequestsReceipt());
                        }
                    });


                    JButton okButton = new JButton("OK");
                    okButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                                @Override
                                protected Object doInBackground() throws Exception {
                                    // Disposing the modal dialog lets its setVisible(true) call on
                                    // the event thread return, before the blocking logon starts.
                                    dialog.dispose();
                                    workStarts();
                                    // The text is applied again here because pressing Enter fires
                                    // the default OK button without moving focus, so focusLost may
                                    // never have parsed the latest text.
                                    ConfigByte.setConfigByte(configByte.getText());
                                    try {
                                        // The logon result is not stored in lastTx and
                                        // printReceipt is not called, so the receipt area stays
                                        // empty after workStarts. Failures are logged as warnings.
                                        terminal.logon();
                                    } catch (Exception e) {
                                        log.warn(e.getMessage());
                                    }
                                    return null;
                                }

                                @Override
                                protected void done() {
                                    workDone();
                                }
                            };

                            worker.execute();
                        }
                    });

                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 1;
                    c.gridy = 7;
                    c.insets = new Insets(30, 10, 5, 10);
                    main.add(okButton, c);
                    // Enter anywhere in the dialog triggers OK, which is why the text must be
                    // applied again inside the worker.
                    dialog.getRootPane().setDefaultButton(okButton);
                    dialog.pack();
                    dialog.setLocationRelativeTo(MainFrame.this);
                    dialog.setVisible(true);
                }else{
                    SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                        @Override
                        protected Object doInBackground() throws Exception {

                            workStarts();
                            try {
                                // For clients other than ZVTClient, Logon opens communication
                                // without any settings dialog. Failures are logged as warnings,
                                // not errors.
                                terminal.openCommunication();
                            } catch (Exception e) {
                                log.warn(e.getMessage());
                            }

                            return null;
                        }

                        @Override
                        protected void done() {
                            workDone();
                        }
                    };

                    worker.execute();
                }
            }
        });

        JMenuItem closeCommunicationItem = new JMenuItem("Logoff");
        closeCommunicationItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() throws Exception {

                        workStarts();
                        // An exception from logoff ends doInBackground. SwingWorker keeps that
                        // exception and still calls done, so workDone runs either way.
                        terminal.logoff();


                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };

                worker.execute();
            }
        });


        JMenuItem statusItem = new JMenuItem("Status");
        statusItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() {
                        try {
                            workStarts();
                            // The status response is rendered like a transaction and replaces
                            // lastTx.
                            lastTx = terminal.status();
                            printReceipt();
                        } catch (Exception e) {
                            log.error(e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };

                worker.execute();
            }
        });


            JMenuItem getTransactionStatusItem = new JMenuItem("Get Transaction Status");
        getTransactionStatusItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "Get Transaction Status", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);

                main.setLayout(new GridBagLayout());

                JLabel refLbl = new JLabel("Reference:");
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 3;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(refLbl, c);

                // The field is prefilled from the last response. Because of the string
                // concatenation, a null transaction id shows up as the text "null".
                final JTextField transactionId = new JTextField("" + lastTx.getTransactionId());
                transactionId.setColumns(15);
                transactionId.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(transactionId, c);


                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 4;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                try {
                                    dialog.dispose();
                                    workStarts();
                                    // An empty reference shows a message and skips the call.
                                    // workStarts has already run by then, so the receipt area
                                    // stays cleared and workDone in done unlocks the menus.
                                    if (transactionId.getText() == null || transactionId.getText().length() <= 0) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Transaction ID " + transactionId.getText() + " must not null or empty!");
                                    }
                                    if(inputOk) {
                                        // The typed id is sent as text. The result becomes lastTx,
                                        // so later Cancel or Capture dialogs prefill from the
                                        // looked-up transaction.
                                        lastTx = terminal.getTransactionDetails(transactionId.getText());
                                        printReceipt();
                                    }
                                } catch (Exception e) {
                                    log.error(e.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);


                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);


            }
        });



        JMenuItem repeatReceiptItem = new JMenuItem("Repeat receipt");
        repeatReceiptItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() {
                        try {
                            workStarts();
                            // The reprinted receipt comes back as a new response, and it replaces
                            // lastTx.
                            lastTx = terminal.repeatReceipt();
                            printReceipt();
                        } catch (Exception e) {
                            log.error(e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };

                worker.execute();
            }
        });


        JMenuItem abortItem = new JMenuItem("Abort");
        abortItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        // This worker sets the bar to indeterminate and makes no terminal call;
                        // done then clears it again through workDone.
                        progressBar.setIndeterminate(true);
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };

                worker.execute();
            }
        });
        // The item is built but starts disabled, and nothing in this class enables it.
        abortItem.setEnabled(false);


        JMenuItem openSystenMenuItem = new JMenuItem("Open System Menu");
        openSystenMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        try {
                            workStarts();
                            // The system menu response is handled like any other terminal result:
                            // it is stored in lastTx and rendered.
                            lastTx = terminal.openSystemMenu();
                            printReceipt();
                        } catch (Exception e) {
                            log.error(e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };

                worker.execute();
            }
        });
        openSystenMenuItem.setEnabled(true);


        JMenuItem restartPaymentAppItem = new JMenuItem("Restart Payment App");
        restartPaymentAppItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        try {
                            workStarts();
                            // Restarting the payment application also returns a Response, which
                            // replaces lastTx.
                            lastTx = terminal.restartPaymentApplication();
                            printReceipt();
                        } catch (Exception e) {
                            log.error(e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };

                worker.execute();
            }
        });
        restartPaymentAppItem.setEnabled(true);


        JMenuItem purchaseItem = new JMenuItem("Purchase");
        purchaseItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Each opening builds a new modal dialog, so fields always start from their
                // defaults: client 1, amount 1.0, tip 0.0, empty reference.
                final JDialog dialog = new JDialog(MainFrame.this, "Purchase", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                JLabel clientLbl = new JLabel("Client-ID:");
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(clientLbl, c);

                // The client id is typed as text and parsed in the worker; a value that is not a
                // whole number blocks the purchase.
                final JTextField client = new JTextField("1");
                client.setHorizontalAlignment(JTextField.RIGHT);
                client.setColumns(15);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(client, c);

                JLabel amountLbl = new JLabel("Amount:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amountLbl, c);

                final JTextField amount = new JTextField("1.0");
                amount.setColumns(15);
                // Selecting all on open means typing replaces the default amount instead of adding
                // to it. The tip field below registers a second listener of the same kind.
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        amount.selectAll();
                    }
                });
                amount.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amount, c);



                JLabel tipLbl = new JLabel("TIP:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(tipLbl, c);

                final JTextField tip = new JTextField("0.0");
                tip.setColumns(15);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        tip.selectAll();
                    }
                });
                tip.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(tip, c);


                JLabel refLbl = new JLabel("Reference:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 3;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(refLbl, c);

                // The reference is optional and is passed as typed, including as an empty string.
                final JTextField ref = new JTextField("");
                client.setColumns(15);
                ref.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(ref, c);


                // The cashback field is created for every client but added to the dialog only for
                // ZVTClient. The worker always reads it, so for other clients it stays at "0.0"
                // and parses to zero.
                JTextField cashback = new JTextField("0.0");
                if (terminal instanceof ZVTClient) {
                    JLabel CashbackLbl = new JLabel("Cashback:");
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 1;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 0;
                    c.gridy = 5;
                    c.insets = new Insets(5, 10, 0, 10);
                    main.add(CashbackLbl, c);
                    cashback.setColumns(15);
                    dialog.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowOpened(WindowEvent e) {
                            cashback.selectAll();
                        }
                    });
                    cashback.setHorizontalAlignment(JTextField.RIGHT);
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 1;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 1;
                    c.gridy = 5;
                    c.insets = new Insets(5, 10, 0, 10);
                    main.add(cashback, c);
                }



                JTextField hexField = new JTextField(10);
                hexField.setEditable(false);

                // The age dropdown is created for every client but shown only for a ZVTClient. For
                // other clients it keeps its initial selection, and the worker still reads it.
                JComboBox<AgeCheckDropDown.AgeCheckEnumOptions> ageCheckEnumOptions = new JComboBox<>(AgeCheckDropDown.AgeCheckEnumOptions.values());
                if (terminal instanceof ZVTClient) {
                    JLabel AgeCheckLabel = new JLabel("Altersüberprüfung für über: ");
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 1;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 0;
                    c.gridy = 6;
                    c.insets = new Insets(5, 10, 0, 10);
                    main.add(AgeCheckLabel, c);


                    // On each selection change, the age tag of the chosen option is written as
                    // text into hexField.
                    ageCheckEnumOptions.addActionListener(ef -> {
                        AgeCheckDropDown.AgeCheckEnumOptions selectedOption = (AgeCheckDropDown.AgeCheckEnumOptions) ageCheckEnumOptions.getSelectedItem();
                        if (selectedOption != null) {
                            hexField.setText(selectedOption.getAgeTagValue().toString());
                        }
                    });
                    c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridwidth = 1;
                    c.weightx = 1;
                    c.weighty = 1;
                    c.gridx = 1;
                    c.gridy = 6;
                    c.insets = new Insets(5, 10, 0, 10);
                    main.add(ageCheckEnumOptions, c);
                }


                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 7;
                c.insets = new Insets(15, 10, 15, 10);
                okButton.requestFocus();
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                // Defaults are used when a parse fails. inputOk collects the
                                // outcome, so every field is checked and each bad one gets its own
                                // message before the call is skipped.
                                boolean inputOk = true;
                                int c = 1;
                                double a = 0, tipValue = 0;
                                String r = "";
                                BigDecimal cashbackAmount = new BigDecimal(0.0);
                                try {
                                    dialog.dispose();
                                    workStarts();
                                    try {
                                        // Client must be a whole number; "1" gives 1, while "1.5"
                                        // or "abc" shows a message and sets inputOk to false.
                                        c = Integer.parseInt(client.getText());
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Client " + client.getText() + " is not allowed!");
                                    }
                                    try {
                                        // A comma is accepted as the decimal mark: "12,50" becomes
                                        // "12.50" and parses to 12.5.
                                        a = Double.parseDouble(amount.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Amount " + amount.getText() + " is not allowed!");
                                    }

                                    try {
                                        // The tip uses the same comma handling, so "0,5" becomes
                                        // 0.5.
                                        tipValue = Double.parseDouble(tip.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "TIP " + tip.getText() + " is not allowed!");
                                    }
                                    try {
                                        if (cashback != null) {
                                            // The cashback is parsed as a double and then wrapped
                                            // in a BigDecimal, so "2,5" gives 2.5. Only the double
                                            // value is used afterwards, in the checks and in the
                                            // ZVT call.
                                            cashbackAmount = new BigDecimal(Double.parseDouble(cashback.getText().replace(',', '.')));
                                        }
                                    } catch (NumberFormatException e) {
                                        if (cashbackAmount.toString() != "0.0") {
                                            inputOk = false;
                                            JOptionPane.showMessageDialog(MainFrame.this, "Cashback " + cashback.getText() + " is not allowed!");
                                        }
                                    }

                                    // selected age check option of the dropdown
                                    AgeCheckDropDown.AgeCheckEnumOptions selectedOption = (AgeCheckDropDown.AgeCheckEnumOptions) ageCheckEnumOptions.getSelectedItem();

                                    // Tip and cashback exclude each other: tip 1.0 with cashback
                                    // 5.0 is rejected, while tip 0 with cashback 5.0 passes. Any
                                    // age option other than NO_AGE also rejects a tip or a
                                    // cashback above zero.
                                    if (tipValue > 0 && cashbackAmount.doubleValue() > 0) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Tip and cashback is not allowed simultaneously!");
                                    } else if (!selectedOption.equals(AgeCheckDropDown.AgeCheckEnumOptions.NO_AGE) && (tipValue > 0 || cashbackAmount.doubleValue() > 0)) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "AGE_CHECK is not allowed with tip nor with cashback");
                                    }


                                    // Worked example: client "1", amount "12,50", tip "0",
                                    // cashback "0.0" and NO_AGE lead to purchase(12.5, 0.0, ref,
                                    // 1).
                                    r = (ref.getText() == null) ? "" : ref.getText();
                                    if (inputOk) {
                                        // A ZVT cashback goes through the cashback purchase.
                                        // NO_AGE sends a normal purchase with tip and client. Any
                                        // other age option goes only to a ZVT terminal, through
                                        // its own purchase overload with the age tag, and that
                                        // call takes no tip or client. On other terminals lastTx
                                        // is left unchanged, so printReceipt() shows the previous
                                        // response.
                                        if (cashbackAmount.doubleValue() > 0 && terminal instanceof ZVTClient) {
                                            lastTx = ((ZVTClient) terminal).purchase(a, r, cashbackAmount.doubleValue());
                                        } else if(selectedOption.equals(AgeCheckDropDown.AgeCheckEnumOptions.NO_AGE)) {
                                            lastTx = terminal.purchase(a, tipValue, r, c);
                                        } else if ( terminal instanceof ZVTClient){
                                            lastTx = ((ZVTClient) terminal).purchase(a, r, selectedOption.getAgeTagValue());
                                        }
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);

            }
        });


        JMenuItem cancelItem = new JMenuItem("Cancel");
        cancelItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {


                // The Cancel dialog is prefilled from lastTx, so by default it reverses the most
                // recent transaction.
                final JDialog dialog = new JDialog(MainFrame.this, "Cancel", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                JLabel clientLbl = new JLabel("Client-ID:");
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(clientLbl, c);

                // The last response's client id is used when it is not null or empty; otherwise
                // the field falls back to "1".
                final JTextField client = new JTextField(!StringHelper.isNullOrEmpty(lastTx.getClientId()) ? "" + lastTx.getClientId() : "1");
                client.setColumns(15);
                client.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(client, c);

                JLabel amountLbl = new JLabel("Amount:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amountLbl, c);

                // The amount is the last response's amount as text; an empty Response shows
                // whatever its getter returns.
                final JTextField amount = new JTextField("" + lastTx.getAmount());
                amount.setColumns(15);
                amount.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amount, c);

                final JTextField txID = new JTextField();
                txID.setHorizontalAlignment(JTextField.RIGHT);
                txID.setColumns(20);
                JLabel txIDLbl;

                // For ZVTClient the cancel is keyed by a four-digit receipt number. Other clients
                // use the transaction id.
                if (terminal instanceof ZVTClient) {
                    try {
                        // The receipt number is zero-padded to four digits: "42" gives "0042".
                        // Wider numbers are not cut, so "12345" stays "12345". A null or
                        // non-numeric value falls back to "0000".
                        txID.setText(String.format("%04d", Integer.parseInt(lastTx.getReceiptNo())));
                    } catch (IllegalFormatConversionException | NumberFormatException ex) {
                        //could not format the last receipt no as a 4 digit number, fall back to 0000
                        txID.setText("0000");
                    }
                    // When focus leaves the field, the verifier reformats its text the same way,
                    // so "7" becomes "0007". On bad text it shows an error and returns false, so
                    // Swing keeps the focus in the field until a number is entered.
                    txID.setInputVerifier(new InputVerifier() {
                        @Override
                        public boolean verify(JComponent input) {
                            boolean verified = false;
                            if (input instanceof JTextComponent) {
                                JTextComponent field = (JTextComponent) input;
                                try {
                                    field.setText(
                                            String.format("%04d", Integer.parseInt(field.getText())));
                                    verified = true;
                                } catch (IllegalFormatConversionException | NumberFormatException e) {
                                    JOptionPane.showMessageDialog(dialog, "Enter a 4 digit Receipt#", "Bad Receipt number!", JOptionPane.ERROR_MESSAGE);
                                    verified = false;
                                }
                            }
                            return verified;
                        }
                    });
                    txIDLbl = new JLabel("Receipt#:");
                } else {
                    // Other clients get the last transaction id unchanged and a matching label.
                    txID.setText(lastTx.getTransactionId());
                    txIDLbl = new JLabel("Transaction ID:");
                }
                txIDLbl.setLabelFor(txID);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(txIDLbl, c);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(txID, c);

                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                // In this worker workStarts runs before the dialog is disposed;
                                // both still happen before any parsing or terminal call.
                                workStarts();
                                boolean inputOk = true;
                                double a = 0;
                                int c = 1;
                                try {
                                    dialog.dispose();
                                    try {
                                        c = Integer.parseInt(client.getText());
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Client " + client.getText() + " is not allowed!");
                                    }
                                    try {
                                        a = Double.parseDouble(amount.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Amount " + amount.getText() + " is not allowed!");
                                    }

                                    if (inputOk) {
                                        // The amount, the receipt number or transaction id as
                                        // typed, and the client are passed; the response replaces
                                        // lastTx and is printed.
                                        lastTx = terminal.cancel(a, txID.getText(), c);
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);

            }
        });


        JMenuItem refundItem = new JMenuItem("Refund");
        refundItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "Refund", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                JLabel clientLbl = new JLabel("Client-ID:");
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(clientLbl, c);

                // Unlike Cancel, Refund does not prefill from lastTx: client 1, amount 1.0 and
                // reference "0" are fixed defaults.
                final JTextField client = new JTextField("1");
                client.setColumns(15);
                client.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(client, c);

                JLabel amountLbl = new JLabel("Amount:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amountLbl, c);

                final JTextField amount = new JTextField("1.0");
                amount.setColumns(15);
                amount.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amount, c);

                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        amount.selectAll();
                    }
                });

                JLabel refLbl = new JLabel("Reference:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(refLbl, c);

                final JTextField ref = new JTextField("0");
                ref.setHorizontalAlignment(JTextField.RIGHT);
                ref.setColumns(20);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(ref, c);

                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                int c = 1;
                                double a = 0;
                                String r = "";
                                try {
                                    dialog.dispose();
                                    workStarts();
                                    try {
                                        c = Integer.parseInt(client.getText());
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Client " + client.getText() + " is not allowed!");
                                    }
                                    try {
                                        a = Double.parseDouble(amount.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Amount " + amount.getText() + " is not allowed!");
                                    }
                                    // The reference is passed as typed; the default "0" goes to
                                    // the terminal unless the user changes it.
                                    r = (ref.getText() == null) ? "" : ref.getText();
                                    if (inputOk) {
                                        // Parameter order is amount, reference, client, which
                                        // differs from purchase, where the tip comes second.
                                        lastTx = terminal.refund(a, r, c);
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);

            }
        });


        JMenuItem preAuthItem = new JMenuItem("Pre-Authorization");
        preAuthItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "Preauth", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                JLabel clientLbl = new JLabel("Client-ID:");
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(clientLbl, c);

                // Pre-authorization uses the same fixed defaults as Refund.
                final JTextField client = new JTextField("1");
                client.setColumns(15);
                client.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(client, c);

                JLabel amountLbl = new JLabel("Amount:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amountLbl, c);

                final JTextField amount = new JTextField("1.0");
                amount.setColumns(15);
                amount.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amount, c);

                JLabel refLbl = new JLabel("Reference:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(refLbl, c);

                final JTextField ref = new JTextField("0");
                ref.setHorizontalAlignment(JTextField.RIGHT);
                ref.setColumns(20);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(ref, c);

                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                int c = 1;
                                double a = 0;
                                String r = "";
                                try {
                                    dialog.dispose();
                                    workStarts();
                                    try {
                                        c = Integer.parseInt(client.getText());
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Client " + client.getText() + " is not allowed!");
                                    }
                                    try {
                                        a = Double.parseDouble(amount.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Amount " + amount.getText() + " is not allowed!");
                                    }
                                    r = (ref.getText() == null) ? "" : ref.getText();
                                    if (inputOk) {
                                        // preauth receives only amount and reference. The client
                                        // field must still parse as an integer, because a parse
                                        // failure sets inputOk to false and skips this call.
                                        lastTx = terminal.preauth(a, r);
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);

            }
        });


        JMenuItem captureItem = new JMenuItem("Capture");
        captureItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "Capture", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                JLabel clientLbl = new JLabel("Client-ID:");
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(clientLbl, c);

                // Capture prefills client, amount and id from lastTx, so it finishes the
                // pre-authorization that was run last.
                final JTextField client = new JTextField(!StringHelper.isNullOrEmpty(lastTx.getClientId()) ? "" + lastTx.getClientId() : "1");
                client.setColumns(15);
                client.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(client, c);

                JLabel amountLbl = new JLabel("Amount:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amountLbl, c);

                final JTextField amount = new JTextField("" + lastTx.getAmount());
                amount.setColumns(15);
                amount.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amount, c);

                // Only the label changes with the client type: TecsClient shows "Transaction ID:",
                // and every other client shows "Trace Number:". The field is filled from
                // getTransactionId either way.
                JLabel txIDLabel = new JLabel((terminal instanceof TecsClient) ? "Transaction ID:" : "Trace Number:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(txIDLabel, c);

                final JTextField traceNumber = new JTextField(lastTx.getTransactionId());
                traceNumber.setHorizontalAlignment(JTextField.RIGHT);
                traceNumber.setColumns(20);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(traceNumber, c);

                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                int c = 1;
                                double a = 0;
                                try {
                                    workStarts();
                                    dialog.dispose();
                                    try {
                                        c = Integer.parseInt(client.getText());
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Client " + client.getText() + " is not allowed!");
                                    }
                                    try {
                                        a = Double.parseDouble(amount.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Amount " + amount.getText() + " is not allowed!");
                                    }

                                    if (inputOk) {
                                        // capture receives the amount and the id text. Like
                                        // preauth, it takes no client, although the client field
                                        // must still parse.
                                        lastTx = terminal.capture(a, traceNumber.getText());
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);

            }
        });

        JMenuItem preAuthCancelItem = new JMenuItem("Pre-Authorization Cancel");
        preAuthCancelItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "Preauth-Cancel", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                JLabel clientLbl = new JLabel("Client-ID:");
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(clientLbl, c);

                // Pre-Authorization Cancel prefills from lastTx like Capture, so it targets the
                // last pre-authorization by default.
                final JTextField client = new JTextField(!StringHelper.isNullOrEmpty(lastTx.getClientId()) ? "" + lastTx.getClientId() : "1");
                client.setColumns(15);
                client.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(client, c);

                JLabel amountLbl = new JLabel("Amount:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amountLbl, c);

                final JTextField amount = new JTextField("" + lastTx.getAmount());
                amount.setColumns(15);
                amount.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amount, c);

                JLabel txIDLabel = new JLabel((terminal instanceof TecsClient) ? "Transaction ID:" : "Trace Number:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(txIDLabel, c);

                final JTextField txID = new JTextField(lastTx.getTransactionId());
                txID.setHorizontalAlignment(JTextField.RIGHT);
                txID.setColumns(20);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(txID, c);

                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                int c = 1;
                                double a = 0;
                                try {
                                    workStarts();
                                    dialog.dispose();
                                    try {
                                        c = Integer.parseInt(client.getText());
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Client " + client.getText() + " is not allowed!");
                                    }
                                    try {
                                        a = Double.parseDouble(amount.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Amount " + amount.getText() + " is not allowed!");
                                    }

                                    if (inputOk) {
                                        // The call takes amount and id only; the response replaces
                                        // lastTx.
                                        lastTx = terminal.preauthCancel(a, txID.getText());
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);

            }
        });


        JMenuItem motoItem  = new JMenuItem("MO/TO");
        motoItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "MO/TO", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                JLabel clientLbl = new JLabel("Client-ID:");
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(clientLbl, c);

                // MO/TO uses the same fixed defaults as Refund and does not read lastTx.
                final JTextField client = new JTextField("1");
                client.setHorizontalAlignment(JTextField.RIGHT);
                client.setColumns(15);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 0;
                c.insets = new Insets(15, 10, 0, 10);
                main.add(client, c);

                JLabel amountLbl = new JLabel("Amount:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amountLbl, c);


                final JTextField amount = new JTextField("1.0");
                amount.setColumns(15);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                        amount.selectAll();
                    }
                });
                amount.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(amount, c);

                JLabel refLbl = new JLabel("Reference:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(refLbl, c);

                final JTextField ref = new JTextField("0");
                client.setColumns(15);
                ref.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 2;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(ref, c);

                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                int c = 1;
                                double a = 0;
                                String r = "";
                                try {
                                    dialog.dispose();
                                    workStarts();
                                    try {
                                        c = Integer.parseInt(client.getText());
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Client " + client.getText() + " is not allowed!");
                                    }
                                    try {
                                        a = Double.parseDouble(amount.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Amount " + amount.getText() + " is not allowed!");
                                    }
                                    r = (ref.getText() == null) ? "" : ref.getText();
                                    if (inputOk) {
                                        // moto takes the same arguments in the same order as
                                        // refund: amount, reference, client.
                                        lastTx = terminal.moto(a, r, c);
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);

            }
        });
        motoItem.setEnabled(true);


        JMenuItem loyaltyPointsCollect = new JMenuItem("PointsCollect");
        loyaltyPointsCollect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // PointsCollect asks only for a points value; no client or reference is collected.
                final JDialog dialog = new JDialog(MainFrame.this, "PointsCollect", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                GridBagConstraints c = new GridBagConstraints();


                JLabel pointsLbl = new JLabel("Points:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(pointsLbl, c);

                final JTextField pointsTextField = new JTextField("0.0");
                pointsTextField.setColumns(15);
                pointsTextField.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(pointsTextField, c);




                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                double points = 0;
                                try {
                                    workStarts();
                                    dialog.dispose();
                                    try {
                                        // Points are parsed as a double with comma handling, so
                                        // "2,5" becomes 2.5.
                                        points = Double.parseDouble(pointsTextField.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Points " + pointsTextField.getText() + " is not allowed!");
                                    }

                                    if (inputOk) {
                                        // The points response replaces lastTx and is rendered like
                                        // a payment receipt.
                                        lastTx = terminal.pointsCollect(points);
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);

            }
        });




        JMenuItem loyaltyPointsSpending = new JMenuItem("PointsSpending");
        loyaltyPointsSpending.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "PointsSpending", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                GridBagConstraints c = new GridBagConstraints();

                JLabel pointsLbl = new JLabel("Points:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(pointsLbl, c);

                final JTextField pointsTextField = new JTextField("0");
                pointsTextField.setColumns(15);
                pointsTextField.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(pointsTextField, c);

                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                int points = 0;
                                try {
                                    workStarts();
                                    dialog.dispose();
                                    try {
                                        // The comma is turned into a dot before Integer.parseInt,
                                        // so "1,5" becomes "1.5" and is rejected. Only whole
                                        // numbers such as the default "0" pass.
                                        points = Integer.parseInt(pointsTextField.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Points " + pointsTextField.getText() + " is not allowed!");
                                    }

                                    if (inputOk) {
                                        // TODO PointsSpending
                                        log.error("PointsSpending not supported!");
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);
            }
        });

        JMenuItem loyaltyPointsBalance = new JMenuItem("PointsBalance");
        loyaltyPointsBalance.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        try {
                            workStarts();
                            // TODO PointsBalance
                            log.error("PointsBalance not supported!");
                            printReceipt();
                        } catch (Exception e1) {
                            log.error(e1.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };

                worker.execute();
            }
        });


        JMenuItem loyaltyVoucherLoad = new JMenuItem("VoucherLoad");
        loyaltyVoucherLoad.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "VoucherLoad", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                GridBagConstraints c = new GridBagConstraints();


                // The label says Amount; the field below is named pointsTextField but holds a
                // currency amount here.
                JLabel pointsLbl = new JLabel("Amount:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(pointsLbl, c);

                final JTextField pointsTextField = new JTextField("0.0");
                pointsTextField.setColumns(15);
                pointsTextField.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(pointsTextField, c);


                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                double amount = 0;
                                try {
                                    workStarts();
                                    dialog.dispose();
                                    try {
                                        // The amount uses the same comma handling as the payment
                                        // dialogs, so "10,00" gives 10.0.
                                        amount = Double.parseDouble(pointsTextField.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Points " + pointsTextField.getText() + " is not allowed!");
                                    }

                                    if (inputOk) {
                                        // voucherLoad takes only the amount. Its response replaces
                                        // lastTx and is printed.
                                        lastTx = terminal.voucherLoad(amount);
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);
            }
        });

        JMenuItem loyaltyVoucherPay = new JMenuItem("VoucherPay");
        loyaltyVoucherPay.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "VoucherPay", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                dialog.setContentPane(main);
                main.setLayout(new GridBagLayout());

                GridBagConstraints c = new GridBagConstraints();

                JLabel pointsLbl = new JLabel("Amount:");
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 0;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(pointsLbl, c);

                final JTextField pointsTextField = new JTextField("0.0");
                pointsTextField.setColumns(15);
                pointsTextField.setHorizontalAlignment(JTextField.RIGHT);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridwidth = 1;
                c.weightx = 1;
                c.weighty = 1;
                c.gridx = 1;
                c.gridy = 1;
                c.insets = new Insets(5, 10, 0, 10);
                main.add(pointsTextField, c);

                JButton okButton = new JButton("OK");
                c = new GridBagConstraints();
                c.anchor = GridBagConstraints.SOUTHEAST;
                c.gridx = 1;
                c.gridy = 3;
                c.insets = new Insets(15, 10, 15, 10);
                main.add(okButton, c);

                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                boolean inputOk = true;
                                double amount = 0;
                                try {
                                    workStarts();
                                    dialog.dispose();
                                    try {
                                        // Same parsing as VoucherLoad; the error message still
                                        // says "Points".
                                        amount = Double.parseDouble(pointsTextField.getText().replace(',', '.'));
                                    } catch (NumberFormatException e) {
                                        inputOk = false;
                                        JOptionPane.showMessageDialog(MainFrame.this, "Points " + pointsTextField.getText() + " is not allowed!");
                                    }

                                    if (inputOk) {
                                        // voucherPay's response replaces lastTx like any other
                                        // payment.
                                        lastTx = terminal.voucherPay(amount);
                                        printReceipt();
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };

                        worker.execute();
                    }
                });


                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);
            }
        });


        JMenuItem loyaltyVoucherBalance = new JMenuItem("VoucherBalance");
        loyaltyVoucherBalance.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        try {
                            workStarts();
                            // The balance query needs no input, so it runs directly without a
                            // dialog.
                            lastTx = terminal.voucherBalance();
                            printReceipt();
                        } catch (Exception e1) {
                            log.error(e1.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        workDone();
                    }
                };

                worker.execute();
            }
        });




        // The loyalty items form a submenu placed at the end of the Terminal menu, so disabling
        // Terminal during work also locks them.
        JMenu loyaltyMenu = new JMenu("Loyalty");
        loyaltyMenu.add(loyaltyPointsCollect);
        // TODO PointsSpending
        loyaltyMenu.add(loyaltyPointsSpending);
        loyaltyMenu.add(loyaltyPointsBalance);
        loyaltyMenu.add(loyaltyVoucherLoad);
        loyaltyMenu.add(loyaltyVoucherPay);
        loyaltyMenu.add(loyaltyVoucherBalance);

        // Administrative functions come first; the separator below sets the payment functions
        // apart from them.
        terminalFunctions.add(openCommunicationItem);
        terminalFunctions.add(closeCommunicationItem);
        terminalFunctions.add(diagnosisItem);
        terminalFunctions.add(turnoverItem);
        terminalFunctions.add(eodItem);
        terminalFunctions.add(statusItem);
        terminalFunctions.add(getTransactionStatusItem);
        terminalFunctions.add(repeatReceiptItem);
        terminalFunctions.add(abortItem);
        terminalFunctions.add(openSystenMenuItem);
        terminalFunctions.add(restartPaymentAppItem);
        terminalFunctions.addSeparator();
        terminalFunctions.add(purchaseItem);
        terminalFunctions.add(cancelItem);
        terminalFunctions.add(refundItem);
        terminalFunctions.add(preAuthItem);
        terminalFunctions.add(captureItem);
        terminalFunctions.add(preAuthCancelItem);
        terminalFunctions.add(motoItem);
        terminalFunctions.add(loyaltyMenu);


        menuBar.add(terminalFunctions);



        extra = new JMenu("Extra");

        // Parses a pasted message offline, as hex text, into a ZVTResponse and shows its receipts.
        // No terminal is involved and lastTx is not changed.
        JMenuItem zvtMessageParser = new JMenuItem("ZVT Message Parser");
        zvtMessageParser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "ZVT Message Parser", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dialog.add(main);
                main.setLayout(new GridBagLayout());
                GridBagConstraints c = new GridBagConstraints();
                final JTextArea zvtMessage = new JTextArea(5, 100);
                zvtMessage.setWrapStyleWord(true);
                zvtMessage.setLineWrap(true);
                JScrollPane scroll = new JScrollPane(zvtMessage, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                JButton okButton = new JButton("OK");
                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                ZVTResponse response = new ZVTResponse();
                                try {
                                    // Empty input shows a message and leaves the dialog open,
                                    // because dispose is skipped. workStarts has not run, so the
                                    // workDone in done changes nothing visible.
                                    if (zvtMessage.getText().isEmpty()) {
                                        JOptionPane.showMessageDialog(MainFrame.this, "Check input!");
                                    } else {

                                        workStarts();
                                        dialog.dispose();

                                        try {
                                            // Input starting with this hex prefix still carries
                                            // its escaping, so the bytes are unescaped before
                                            // parsing. Any other text is parsed as raw message
                                            // bytes.
                                            if (zvtMessage.getText().startsWith("1002")) {
                                                byte[] tmp = Helper.unescapeResponse(Helper.hexStringToByteArray(zvtMessage.getText()));
                                                response.parse(tmp);
                                            } else {
                                                response.parse(Helper.hexStringToByteArray(zvtMessage.getText()));
                                            }

                                            // Both receipts are written straight into the receipt
                                            // area, bypassing printReceipt and lastTx.
                                            receiptTextArea.setText(response.getMerchantReceipt() + response.getCustomerReceipt());
                                        } catch (Exception ex) {
                                            // Any parse failure, including bad hex, produces only
                                            // this fixed log line; the exception itself is not
                                            // logged.
                                            log.error("INVALID INPUT!");
                                        }
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };
                        worker.execute();
                    }
                });
                // One column: the text area sits in row 0 and the OK button in row 2, aligned to
                // the right.
                c.weightx = 0.5;
                c.gridx = 0;
                c.gridy = 0;
                main.add(scroll, c);
                c.weightx = 1;
                c.anchor = GridBagConstraints.EAST;
                c.gridx = 0;
                c.gridy = 2;
                c.insets = new Insets(10, 0, 0, 0);
                main.add(okButton, c);
                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);
            }
        });
        extra.add(zvtMessageParser);


        JMenuItem tecsMessageParser = new JMenuItem("TECS Message Parser");
        tecsMessageParser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                final JDialog dialog = new JDialog(MainFrame.this, "TECS Message Parser", true);
                dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                JPanel main = new JPanel();
                main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dialog.add(main);
                main.setLayout(new GridBagLayout());
                GridBagConstraints c = new GridBagConstraints();
                final JTextArea tecsMessage = new JTextArea(5, 100);
                tecsMessage.setWrapStyleWord(true);
                tecsMessage.setLineWrap(true);
                JScrollPane scroll = new JScrollPane(tecsMessage, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                JButton okButton = new JButton("OK");
                okButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                try {
                                    if (tecsMessage.getText().isEmpty()) {
                                        JOptionPane.showMessageDialog(MainFrame.this, "Check input!");
                                    } else {

                                        workStarts();
                                        dialog.dispose();

                                        try {
                                            // TecsResponse parses the pasted text itself, so no
                                            // hex conversion happens here, unlike the ZVT parser.
                                            TecsResponse response = new TecsResponse(tecsMessage.getText());
                                            // As with the ZVT parser, the receipts go straight to
                                            // the receipt area without touching lastTx.
                                            receiptTextArea.setText(response.getMerchantReceipt() + response.getCustomerReceipt());
                                        } catch (Exception ex) {
                                            log.error("INVALID INPUT!");
                                        }
                                    }
                                } catch (Exception e1) {
                                    log.error(e1.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void done() {
                                workDone();
                            }
                        };
                        worker.execute();
                    }
                });
                c.weightx = 0.5;
                c.gridx = 0;
                c.gridy = 0;
                main.add(scroll, c);
                c.weightx = 1;
                c.anchor = GridBagConstraints.EAST;
                c.gridx = 0;
                c.gridy = 2;
                c.insets = new Insets(10, 0, 0, 0);
                main.add(okButton, c);
                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                dialog.setLocationRelativeTo(MainFrame.this);
                dialog.setVisible(true);
            }
        });
        extra.add(tecsMessageParser);


        JMenuItem terminalSimulator = new JMenuItem("Terminal Simulator");
        terminalSimulator.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the simulator dialog with this frame, which gives it access to the
                // protected terminalSimulatorWorkStarts and workDone.
                new TerminalSimulatorDialog(MainFrame.this);
            }
        });
        // The simulator is the third Extra item, index 2. terminalSimulatorWorkStarts disables
        // only indexes 0 and 1, so this item stays usable while the simulator runs.
        extra.add(terminalSimulator);


        menuBar.add(extra);


        settings = new JMenu("Settings");

        // The Settings menu has no items, so clicks on its header are handled with a mouse
        // listener instead of menu selection.
        settings.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
				// The flag is checked rather than the enabled state, because a disabled JMenu
				// still reports clicks to its mouse listeners.
				if(settingButtonListenerActive) {
					settingFrame.setLocationRelativeTo(MainFrame.this);
					settingFrame.setVisible(true);
				}
            }

            @Override
            public void mousePressed(MouseEvent e) {

            }

            @Override
            public void mouseReleased(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {

            }

            @Override
            public void mouseExited(MouseEvent e) {

            }
        });


        menuBar.add(settings);

        JMenu help = new JMenu("Help");
        // Help also has no items; a click on its header shows the version and the info box.
        help.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
				// The version in this text comes from the same manifest lookup as the window
				// title.
				JOptionPane.showMessageDialog(MainFrame.this, "JAVA-API-Testtool V" + getImplementationVersion() + "\nby Acme Payments\nwww.acme-payments.example\n\n"+"To edit evronix.properties or log4j.properties\nopen the JAR with 7-zip\n\necr@acme-payments.example", "Info", JOptionPane.INFORMATION_MESSAGE);
            }

            @Override
            public void mousePressed(MouseEvent e) {

            }

            @Override
            public void mouseReleased(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {

            }

            @Override
            public void mouseExited(MouseEvent e) {

            }
        });


        menuBar.add(help);


        setJMenuBar(menuBar);

        // Because the frame does nothing on close, this handler is the only way the window ends
        // the program.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
               String[] possibilities = { "with send logoff command?", "don't send logoff command?" };
                String s = (String)JOptionPane.showInputDialog(
                        MainFrame.this,
                        "Want to exit program\n",
                        "Close Window?",
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        possibilities,
                        0);

                // Only the first choice contains "with", so it sends the close command. The second
                // choice exits at once, and null, from Escape or closing the chooser, keeps the
                // window open.
                if ((s != null) && ( s.contains("with"))) {
                    SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
                        @Override
                        protected Object doInBackground() throws Exception {
                            // The close command runs in a worker so the event thread is not
                            // blocked; the exit after the wait ends the JVM from that worker
                            // thread.
                            terminal.closeCommunication();

                            Thread.sleep(2000);//wait for close communication command

                            System.exit(0);
                            return null;
                        }
                    };

                    worker.execute();
                } else if(s == null) {
                    // dialog cancelled by click outside of dialog or press ESC
                } else {
                    // Exit without notifying the terminal.
                    System.exit(0);
                }
            }
        });


        // pack sizes the frame to its preferred size, and setLocationRelativeTo(null) centres it
        // on the screen.
        pack();
        setLocationRelativeTo(null);
        // The frame is built hidden, and main only constructs it; nothing in this class calls
        // setVisible(true) on it.
        setVisible(false);
    }


    /**
     * Entry point. All window construction is queued to the event thread with invokeLater.
     */
    public static void main(String[] args) {

        // initialize main window - Swing stuff
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                try {
                    // The system look and feel must be set before any component is created so that
                    // every component picks it up. On failure the stack trace is printed and the
                    // default look and feel stays.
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

                // The frame must exist before SettingFrame, which takes it as its argument; the
                // static settingFrame is read later by the Settings click handler.
                MainFrame mainFrame = new MainFrame();
				settingFrame = new SettingFrame(mainFrame);
            }
        });

    }


    /**
     * Loading SSL Truststore and set as default
     */
    static void initSSL() {

        // First tries the truststore packaged on the classpath and installs it as the JVM-wide
        // default SSLContext. On any failure it falls back to the standard system properties that
        // name the same store as a file path.
        try {
            log.debug("Init SSL Trust Store");
            // The context class loader looks the name up on the classpath, including inside the
            // running jar.
            InputStream truststoreInput = Thread.currentThread().getContextClassLoader().getResourceAsStream("hpg-ecr-2018.ts");
            // A missing resource is turned into an exception so that it reaches the fallback in
            // the catch block below.
            if (truststoreInput == null) throw new FileNotFoundException("hpg-ecr-2018.ts");

            setSSLFactories(truststoreInput, "TRUSTSTORE_PASSWORD");
            truststoreInput.close();
        } catch (Exception ex) {
            // The standard javax.net.ssl properties are read by the default SSL setup when a
            // default context is first created, so they only take effect if that has not happened
            // yet.
            System.setProperty("javax.net.ssl.trustStore", "hpg-ecr-2018.ts");
            System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD");
        }

    }


    /**
     * TrustStore for SSL connection
     */
    private static void setSSLFactories(InputStream trustStream, String trustStreamPassword) throws Exception {

        // Get a KeyStore instance
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Load the TrustStore into the KeyStore, specifying the password that
        // protects it
        char[] trustPassword = trustStreamPassword.toCharArray();
        // Loading fails with an exception when the password does not match the store; that
        // exception reaches initSSL's catch.
        trustStore.load(trustStream, trustPassword);

        TrustManagerFactory trustFactory;

        // Get a TrustManagerFactory based on the TrustStore
        trustFactory =
                TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
        // The default trust algorithm is used, so certificates are checked against the loaded
        // store instead of the JVM's built-in store.
        trustFactory.init(trustStore);

        TrustManager[] trustManagers = trustFactory.getTrustManagers();

        // Create an SSL context that uses the created trust managers
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // The null key managers mean no client certificate is presented; the null random source
        // lets the provider choose its default.
        sslContext.init(null, trustManagers, null);

        // Setting the default replaces the SSLContext for every later connection in this JVM that
        // uses the default context.
        SSLContext.setDefault(sslContext);

    }


    /**
     * return reference to log text area component
     */
    public static JTextPane getLogTxtArea() {
        return logTxtArea;
    }


    /**
     * Reads Implementation-Version from the jar manifest. On an IOException, which includes a
     * malformed URL, it logs and returns " DEVELOP" with a leading space, so the title reads "V
     * DEVELOP".
     */
    private static String getImplementationVersion() {

        String manifestPath = "";

            manifestPath = "jar:rsrc:java-api-tester.jar!/META-INF/MANIFEST.MF";

        try {
            // The fixed jar:rsrc: URL names the packaged jar, so outside that jar the open fails
            // and the fallback is used.
            Manifest manifest = new Manifest(new URL(manifestPath).openStream());
            Attributes attr = manifest.getMainAttributes();
            // If the attribute is absent this returns null, and string concatenation in the title
            // then shows "null".
            return attr.getValue("Implementation-Version");
        } catch (IOException e) {
            log.error("getVersion: "+e.getMessage());
            return " DEVELOP";
        }

    }

	/**
	 * Called at the start of every operation worker. It clears both output areas so nothing from
	 * the previous call remains, starts the busy bar, and locks all menus. workDone reverses each
	 * step.
	 */
	private void workStarts() {
		receiptTextArea.setText("");
		intermediateStatusInfo.setText("");
		progressBar.setIndeterminate(true);
		terminalFunctions.setEnabled(false);
		extra.setEnabled(false);
		// The flag has to be cleared as well, because disabling the menu does not stop its mouse
		// listener from opening the settings window.
		settingButtonListenerActive = false;
		settings.setEnabled(false);
	}


	/**
	 * Simulator variant of workStarts. It disables only Extra items 0 and 1, the two parsers, and
	 * leaves the Extra menu and its simulator item usable. It also writes a help table into the
	 * receipt area instead of clearing it.
	 */
	protected void terminalSimulatorWorkStarts() {
		progressBar.setIndeterminate(true);
		terminalFunctions.setEnabled(false);
		extra.getItem(0).setEnabled(false);
		extra.getItem(1).setEnabled(false);
		settings.setEnabled(false);
		settingButtonListenerActive = false;

		// The leading line breaks and spaces place the notice roughly in the middle of the
		// eight-row status panel.
		intermediateStatusInfo.setText("\n\n\n   TERMINAL SIMULATOR IS RUNNING!");
		// The table lists the amounts the simulator reacts to and the kind of response each one
		// produces, shown for the user to read while the simulator runs.
		receiptTextArea.setText(
				"Send Amount:\n" +
						" 7.0 | 97.00 - Get Debitcard\n" +
						" 7.1 | 97.10 - Get Maestro\n" +
						" 7.2 | 97.20 - Get Mastercard Debit\n" +
						" 7.3 | 97.30 - Get MC D. CTLS NO CVM\n" +
						" 7.4 | 97.40 - Get MC D. CTLS&PIN\n" +
						" 7.5 | 97.50 - Get MC D. Chip&PIN\n" +
						" 8.0 | 98.00 - Get Creditcard\n" +
						" 8.1 | 98.10 - Get Mastercard\n" +
						" 8.2 | 98.20 - Get Visa\n" +
						" 8.3 | 98.30 - Get signature based TX\n" +
						" 9.9 | 99.00 - simulate abort\n" +
						"               (ZVT: no Receipt)\n" +
						" 9.1 | 99.10 - sim System error\n" +
						"               (error Receipt)\n" +
						"26,10| ---   - Get AgeResponse N.OK\n" +
						"26.20| ---   - Get AgeResponse OK\n" +
						"26.30| ---   - Get AgeResponse Card\n" +
						"               not supported\n" +
						"26.40| ---   - Get AgeResponse Verification\n" +
						"               not supported");
	}

	/**
	 * Undoes both start methods: it enables the whole Extra menu and also items 0 and 1 by index,
	 * so it works after either workStarts or terminalSimulatorWorkStarts.
	 */
	protected void workDone() {
		progressBar.setIndeterminate(false);
		terminalFunctions.setEnabled(true);
		extra.setEnabled(true);
		extra.getItem(0).setEnabled(true);
		extra.getItem(1).setEnabled(true);
		settings.setEnabled(true);
		settingButtonListenerActive = true;
	}

/*** some Getters and Setters ***/

    /**
     * prints the receipt. If source is zvt the already generated strings provided by the terminal are printed.
     * for other devices the receipt type selects the standard or the unattended printout of the receipt
     */
    private void printReceipt() {

        // Only ZVTClient responses carry ready-made receipt text. For all other clients the
        // receipt is generated here from lastTx in its own language, at receiptColumns width.
        if (terminal instanceof ZVTClient == false) {
            // Type 0 gives a standard receipt with header, type 1 an unattended one. Any other
            // value matches no case and leaves the area unchanged.
            switch (receiptType) {
                case 0: {
                    // The sales copy comes first and the customer copy is appended directly below
                    // it.
                    String tmp = lastTx.GenerateReceipt(ReceiptHeader.SALES, receiptHeader, lastTx.getLanguage(), receiptColumns);
                    tmp += lastTx.GenerateReceipt(ReceiptHeader.CUSTOMER, receiptHeader, lastTx.getLanguage(), receiptColumns);
                    receiptTextArea.setText(tmp);
                    break;
                }

                case 1: {
                    String tmp = lastTx.GenerateUnattendedReceipt(ReceiptHeader.SALES, lastTx.getLanguage(), receiptColumns);
                    tmp += lastTx.GenerateUnattendedReceipt(ReceiptHeader.CUSTOMER, lastTx.getLanguage(), receiptColumns);
                    receiptTextArea.setText(tmp);
                    break;
                }
            }
        } else {
            // Merchant receipt followed by customer receipt, concatenated as delivered with no
            // separator added.
            receiptTextArea.setText(lastTx.getMerchantReceipt() + lastTx.getCustomerReceipt());
        }
    }


    public JTextArea getReceiptTextArea() {
        // The same component the constructor placed in the layout, unless setReceiptTextArea
        // replaced the reference.
        return receiptTextArea;
    }


    public void setReceiptTextArea(JTextArea receiptTextArea) {
        // Only the field is replaced. printReceipt and the parsers then write to the new area,
        // while the component added in the constructor stays in the layout.
        this.receiptTextArea = receiptTextArea;
    }


    public String[] getReceiptHeader() {
        // The live array used by printReceipt is returned, not a copy.
        return receiptHeader;
    }


    public void setReceiptHeader(String[] receiptHeader) {
        // Takes effect on the next standard receipt printed by printReceipt.
        this.receiptHeader = receiptHeader;
    }


    public int getReceiptColumns() {
        return receiptColumns;
    }


    public void setReceiptColumns(int receiptColumns) {
        // Takes effect on the next receipt generated for a client other than ZVTClient.
        this.receiptColumns = receiptColumns;
    }


    public int getReceiptType() {
        return receiptType;
    }


    public void setReceiptType(int receiptType) {
        // Set 0 for the standard layout or 1 for the unattended one; other values make
        // printReceipt print nothing.
        this.receiptType = receiptType;
    }


    public int getClientId() {
        return clientId;
    }


    public void setClientId(int clientId) {
        this.clientId = clientId;
    }


    public void setIntermediateStatusInfoTextAreaTest(String intermediateStatusInfoText) {
        // Replaces the whole status text, unlike intermediateStatusInformation, which appends.
        this.intermediateStatusInfo.setText(intermediateStatusInfoText);
    }


    /**
     * Writes directly, bypassing printReceipt and lastTx.
     */
    public void setReceiptTextAreaText(String receiptText) {
        this.receiptTextArea.setText(receiptText);
    }


    @Override
    public void intermediateStatusInformation(IntermediateStatusInformation status) {
        // Each status is logged and also shown in the side panel, so it stays available after
        // workStarts clears the panel.
        log.info("INTERMEDIATE STATUS INFO: " + status.toString());
        // Lines accumulate for the running operation, one status per line, until the next
        // workStarts clears them.
        this.intermediateStatusInfo.append(status + System.lineSeparator());
        // Moving the caret to the end of the document scrolls the area to the newest line, because
        // the panel has no vertical scroll bar.
        this.intermediateStatusInfo.setCaretPosition(this.intermediateStatusInfo.getDocument().getLength());
    }



}
