package at.evronix.pos.ecr.data;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

/**
 * Class to access a lot of terminal data from 1 properties-file
 * The terminal.properties-file should have a entries for each terminal id in this form:
 * 		evronix.terminal.#tid#.password
 * 		evronix.terminal.#tid#.header1
 * 		..
 * 		evronix.terminal.#tid#.headerN
 *
 */
public class TerminalProperties implements InterfaceTerminal {
	
	private int ANZHEADERS = 3;
	private Properties properties;

	protected ILogger log = LogManager.getLogger();
	
	/**
	 * Create the TerminalProperties object with the specified File as the used properties-file and the highest header-number found in it as amount of headers
	 * @param filepath the absolute or the relative (relative to the program start) filepath.
	 * @throws IOException
	 */
	public TerminalProperties(String filepath) throws IOException {
		// Every terminal's values are loaded once into memory; a later change to the file is not
		// seen.
		this.properties = new Properties();
		this.properties.load(new FileInputStream(new File(filepath)));
		
		// The file is scanned a second time to derive the header count from its keys.
		getHeadersCount(filepath);
		log.info("Created class TerminalProperties with properties from " + filepath);
	}
	
	/**
	 * Create the TerminalProperties object with the specified File as the used properties-file and the specified amount of headers
	 * @param filepath the absolute or the relative (relative to the program start) filepath.
	 * @param headerscount how much headers should be read
	 * @throws IOException
	 */
	public TerminalProperties(String filepath, int headerscount) throws IOException {
		if (headerscount < 1) throw new IllegalArgumentException("Headerscount must be bigger than 0");
		this.properties = new Properties();
		this.properties.load(new FileInputStream(new File(filepath)));
		this.ANZHEADERS = headerscount;
		log.info("Created class TerminalProperties with properties-file " + filepath);
	}
	
	/**
	 * This method gets the highest found header-number in the properties-file and sets it as value for ANZHEADERS
	 * @throws FileNotFoundException
	 */
	private void getHeadersCount(String filepath) throws FileNotFoundException {
		// If the file has no header keys, max stays 0 and getHeaders returns an empty array.
		Scanner sc = new Scanner(new File(filepath));
		int max = 0;
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			// Keeps only the key, for example "evronix.terminal.T1.header4 = x # note" becomes
			// "evronix.terminal.T1.header4".
			line = line.split("#")[0].split("=")[0].trim(); //key of the line with comments removed
			// Any key containing "header" must be followed by a number, or parseInt throws; the
			// highest number across all terminals wins, for example header4 and header6 give 6.
			if (line.contains("header") && (max < Integer.parseInt(line.split("header")[1]))) {
				max = Integer.parseInt(line.split("header")[1]);
			}
		}
		this.ANZHEADERS = max;
		sc.close();
		
	}

	@Override
	public String getPassword(String tid) {
		// Returns null if the terminal has no password entry.
		return properties.getProperty("evronix.terminal." + tid + ".password");
	}

	@Override
	public String[] getHeaders(String tid) {
		// Headers missing for this terminal stay null in the array.
		String[] values = new String[ANZHEADERS];
		for (int i = 1; i <= ANZHEADERS; i++) {
			values[i-1] = properties.getProperty("evronix.terminal." + tid + ".header" + i);
		}
		return values;
	}

}
