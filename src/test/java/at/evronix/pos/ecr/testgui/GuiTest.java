package at.evronix.pos.ecr.testgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.SimulatorGateway;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.ecr.tecs.TecsMessageParserTest;
import at.evronix.pos.ecr.tecs.TecsResponse;
import at.evronix.pos.ecr.zvt.ZVTClient;
import at.evronix.pos.ecr.zvt.ZVTClientSimulator;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Test;

/**
 * The test GUI's own screens, driven through their components as a user would (runs under Xvfb).
 */
public class GuiTest {

	private MainFrame mainFrame;

	@After
	public void closeWindows() throws Exception {
		// Disposed windows stay in Window.getWindows, which is why every lookup also checks
		// isShowing.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s. null and FALSE count as not yet. Returns null
	 * when time runs out, so callers must assert on the result.
	 */
	private static <T> T waitFor(Callable<T> found) throws Exception {
		for (int i = 0; i < 100; i++) {
			T t = found.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Depth-first, returning the first match. With a text, only AbstractButtons with exactly that
	 * text match.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, type, text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * getDeclaredField sees only the runtime class's own fields, not inherited ones.
	 */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** MainFrame.main's start: the main window, then the modal Settings dialog. */
	private SettingFrame openSettings() throws Exception {
		// invokeLater, because the modal Settings dialog blocks the call that shows it.
		// invokeAndWait would hang the test thread.
		SwingUtilities.invokeLater(() -> {
			mainFrame = new MainFrame();
			new SettingFrame(mainFrame);
		});
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof SettingFrame && w.isShowing()) {
					return (SettingFrame) w;
				}
			}
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	private static void choose(SettingFrame settings, String client, String connection) throws Exception {
		// The combos are private, so they are reached by reflection and set on the EDT.
		onEdt(() -> {
			try {
				((JComboBox<String>) field(settings, "clientCombo")).setSelectedItem(client);
				((JComboBox<String>) field(settings, "connectionSettingsCombo")).setSelectedItem(connection);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static boolean portOpen(int port) {
		// A connection that succeeds means something listens on the port.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void settingsZvtTcpShowsMainWindowWithLog() throws Exception {
		SettingFrame settings = openSettings();
		choose(settings, "ZVT-Client", "TCP/IP");
		((JTextField) field(settings, "hostTxtField")).setText("127.0.0.1");
		onEdt(() -> find(settings, AbstractButton.class, "OK").doClick());
		assertTrue(waitFor(() -> mainFrame.isShowing()));
		assertTrue(mainFrame.terminal instanceof ZVTClient);
		// The ZVT client's main window has four menus.
		assertEquals(4, mainFrame.getJMenuBar().getMenuCount());
		assertTrue(MainFrame.getLogTxtArea().getText().contains("Initializing ZVT Client"));
	}

	@Test
	public void zvtPurchaseWithCashback() throws Exception {
		SimulatorGateway.start(ZVTClientSimulator.class.getName(), 20023);
		try {
			SettingFrame settings = openSettings();
			choose(settings, "ZVT-Client", "TCP/IP");
			((JTextField) field(settings, "hostTxtField")).setText("127.0.0.1");
			((JTextField) field(settings, "portTxtField")).setText("20023");
			onEdt(() -> find(settings, AbstractButton.class, "OK").doClick());
			assertTrue(waitFor(() -> mainFrame.isShowing()));
			Object before = field(mainFrame, "lastTx");
			JMenuBar bar = mainFrame.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				for (Component item : bar.getMenu(i).getMenuComponents()) {
					if (item instanceof JMenuItem && "Purchase".equals(((JMenuItem) item).getText())) {
						// invokeLater, so the test thread can go on to look for the Purchase
						// dialog while the click is still running.
						SwingUtilities.invokeLater(((JMenuItem) item)::doClick);
					}
				}
			}
			JDialog dialog = waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && "Purchase".equals(((JDialog) w).getTitle())) {
						return (JDialog) w;
					}
				}
				return null;
			});
			assertNotNull(dialog);
			onEdt(() -> {
				// client, amount, tip, reference, cashback
				Component[] fields = java.util.Arrays.stream(dialog.getContentPane().getComponents()).filter(f -> f instanceof JTextField).toArray(Component[]::new);
				((JTextField) fields[1]).setText("20.00");
				((JTextField) fields[4]).setText("5.00");
				find(dialog, AbstractButton.class, "OK").doClick();
			});
			// A new Response is recognised by reference, against the lastTx taken before the
			// click.
			Response sale = (Response) waitFor(() -> field(mainFrame, "lastTx") != before ? field(mainFrame, "lastTx") : null);
			assertNotNull(sale);
			assertTrue(sale.getResponseText(), sale.isOk());
			assertEquals(TransactionType.PURCHASE_WITH_CASHBACK, sale.getTransactionType());
		} finally {
			SimulatorGateway.stop();
		}
	}

	@Test
	public void unparsablePortKeepsSettingsOpen() throws Exception {
		SettingFrame settings = openSettings();
		choose(settings, "TECS-Client", "TCP/IP");
		((JTextField) field(settings, "portTxtField")).setText("20o7");
		onEdt(() -> {
			// doClick runs the listener at once, so the port's NumberFormatException comes out
			// here.
			try {
				find(settings, AbstractButton.class, "OK").doClick();
			} catch (NumberFormatException expected) {
				// Integer.parseInt of the port, thrown out of the OK button
			}
		});
		assertTrue(settings.isShowing());
		assertFalse(mainFrame.isShowing());
		assertNull(mainFrame.terminal);
	}

	@Test
	public void receiptSettingsReachMainFrame() throws Exception {
		SettingFrame settings = openSettings();
		SwingUtilities.invokeLater(() -> new ReceiptDialog(mainFrame, settings));
		ReceiptDialog dialog = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof ReceiptDialog && w.isShowing()) {
					return (ReceiptDialog) w;
				}
			}
			return null;
		});
		assertNotNull(dialog);
		// the columns field sits below the header, not over it
		assertFalse(find(dialog, JTextField.class, null).getBounds().intersects(find(dialog, JScrollPane.class, null).getBounds()));
		onEdt(() -> {
			find(dialog, JComboBox.class, null).setSelectedIndex(1);
			// The first text field found is the columns field.
			find(dialog, JTextField.class, null).setText("32");
			// lines as joined on Windows
			find(dialog, JTextArea.class, null).setText("Shop A\r\nMain Street 1");
			find(dialog, AbstractButton.class, "OK").doClick();
		});
		assertEquals(1, mainFrame.getReceiptType());
		assertEquals(32, mainFrame.getReceiptColumns());
		assertEquals("Shop A", mainFrame.getReceiptHeader()[0]);
		assertEquals("Main Street 1", mainFrame.getReceiptHeader()[1]);
		// the next TECS receipt is the unattended one, 32 columns wide, without the header
		java.lang.reflect.Field lastTx = MainFrame.class.getDeclaredField("lastTx");
		lastTx.setAccessible(true);
		// The captured TECS answer is set as the last transaction, so printing needs no terminal.
		lastTx.set(mainFrame, new TecsResponse(TecsMessageParserTest.CAPTURED));
		java.lang.reflect.Method printReceipt = MainFrame.class.getDeclaredMethod("printReceipt");
		printReceipt.setAccessible(true);
		onEdt(() -> {
			try {
				printReceipt.invoke(mainFrame);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		String receipt = ((JTextArea) field(mainFrame, "receiptTextArea")).getText();
		assertTrue(receipt, receipt.contains("11.50") && !receipt.contains("Shop A"));
		// At least one line fills exactly the 32 columns set above.
		assertTrue(receipt, receipt.lines().anyMatch(line -> line.length() == 32));
	}

	@Test
	public void terminalSimulatorStartsAndStops() throws Exception {
		onEdt(() -> mainFrame = new MainFrame());
		// Once with the main window as owner and once without, since the two close differently on
		// Start.
		for (MainFrame owner : new MainFrame[] {mainFrame, null}) {
			TerminalSimulatorDialog[] dialog = new TerminalSimulatorDialog[1];
			SwingUtilities.invokeLater(() -> dialog[0] = new TerminalSimulatorDialog(owner));
			assertNotNull(waitFor(() -> dialog[0] != null && dialog[0].isShowing()));
			onEdt(() -> {
				dialog[0].portTextField.setText("20019");
				find(dialog[0], AbstractButton.class, "Start").doClick();
			});
			assertTrue(waitFor(() -> portOpen(20019)));
			// with the main window the dialog closes on Start; Stop is in the next dialog
			TerminalSimulatorDialog stopDialog = owner == null ? dialog[0] : null;
			if (owner != null) {
				assertFalse(dialog[0].isShowing());
				TerminalSimulatorDialog[] next = new TerminalSimulatorDialog[1];
				SwingUtilities.invokeLater(() -> next[0] = new TerminalSimulatorDialog(owner));
				assertNotNull(waitFor(() -> next[0] != null && next[0].isShowing()));
				// the port saved by Start is shown again
				assertEquals("20019", next[0].portTextField.getText());
				stopDialog = next[0];
			}
			// An effectively final copy for the lambda below.
			TerminalSimulatorDialog stop = stopDialog;
			onEdt(() -> find(stop, AbstractButton.class, "Stop").doClick());
			assertTrue(waitFor(() -> !portOpen(20019)));
		}
	}

	@Test
	public void closingAsksWhetherToSendLogoff() throws Exception {
		SettingFrame settings = openSettings();
		choose(settings, "ZVT-Client", "TCP/IP");
		onEdt(() -> find(settings, AbstractButton.class, "OK").doClick());
		assertTrue(waitFor(() -> mainFrame.isShowing()));
		SwingUtilities.invokeLater(() -> mainFrame.dispatchEvent(new WindowEvent(mainFrame, WindowEvent.WINDOW_CLOSING)));
		JOptionPane question = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w.isShowing() && w instanceof JDialog ? find((JDialog) w, JOptionPane.class, null) : null;
				if (pane != null) {
					return pane;
				}
			}
			return null;
		});
		assertNotNull(question);
		assertEquals("with send logoff command?", question.getSelectionValues()[0]);
		// cancelling the question keeps the program running (the other answers end the JVM)
		onEdt(() -> SwingUtilities.getWindowAncestor(question).dispose());
		assertTrue(mainFrame.isShowing());
	}

	@Test
	public void missingPropertiesFileGivesItsMessage() throws Exception {
		// the program's classes and libraries, but no evronix.properties on the classpath
		java.nio.file.Path classes = java.nio.file.Files.createTempDirectory("classes");
		// Resolved against the working directory of the test run.
		java.nio.file.Path built = new java.io.File("../classes").toPath();
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(built)) {
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
				if (!f.endsWith("evronix.properties") && java.nio.file.Files.isRegularFile(f)) {
					java.nio.file.Path copy = classes.resolve(built.relativize(f).toString());
					java.nio.file.Files.createDirectories(copy.getParent());
					java.nio.file.Files.copy(f, copy);
				}
			}
		}
		java.util.List<java.net.URL> urls = new java.util.ArrayList<>();
		urls.add(classes.toUri().toURL());
		for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				urls.add(new java.io.File(entry).toURI().toURL());
			}
		}
		// The platform loader as parent keeps the test classpath, which holds evronix.properties,
		// out of the lookup. Only jars are taken from it.
		ClassLoader loader = new java.net.URLClassLoader(urls.toArray(new java.net.URL[0]), ClassLoader.getPlatformClassLoader());
		Class<?> mainFrameClass = loader.loadClass(MainFrame.class.getName());
		Class<?> settingFrameClass = loader.loadClass(SettingFrame.class.getName());
		SwingUtilities.invokeLater(() -> {
			try {
				settingFrameClass.getConstructor(mainFrameClass).newInstance(mainFrameClass.getConstructor().newInstance());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Window settings = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.getClass() == settingFrameClass && w.isShowing()) {
					return w;
				}
			}
			return null;
		});
		assertNotNull(settings);
		// TECS-Client with its resource file is the first choice
		SwingUtilities.invokeLater(() -> find(settings, AbstractButton.class, "OK").doClick());
		JOptionPane message = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// The settings window itself is skipped, so only the message dialog can match.
				JOptionPane pane = w.isShowing() && w instanceof JDialog && w != settings ? find((JDialog) w, JOptionPane.class, null) : null;
				if (pane != null) {
					return pane;
				}
			}
			return null;
		});
		assertNotNull(message);
		assertEquals("evronix.properties file not found, choose serial, tcp/ip or create file!", message.getMessage());
		onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
		assertTrue(settings.isShowing());
	}
}
