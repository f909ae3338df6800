/*
 * Log4j appender that formats each event as a timestamped line and appends it, coloured by level
 * or content, to the main window's log pane. append picks the colour, appendToPane inserts the
 * styled text, and the caret is then moved to the end.
 */
package at.evronix.apitester.helper;

import at.evronix.pos.ecr.testgui.MainFrame;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This class appends the log-messages to the text-area of the main-window. 
 *
 */
public class TextAreaAppender extends AppenderSkeleton {

	@Override
	protected void append(LoggingEvent event) {
		// The layout is rebuilt on each event, so any layout set in configuration is replaced;
		// requiresLayout returning false fits this.
		layout = new PatternLayout("%d - %m%n");
		String msg = layout.format(event);
		JTextPane textArea = MainFrame.getLogTxtArea();
		
		Color color = Color.BLACK;
		if(event.getLevel() == Level.INFO)
	    color = Color.BLUE;
		else if(event.getLevel() == Level.WARN || event.getLevel() == Level.ERROR || event.getLevel() == Level.FATAL)
		  color = Color.RED;
		
		// This check runs after the level checks, so it overrides their colour.
		if(msg.contains("INTERMEDIATE STATUS INFO:"))
		  color = Color.MAGENTA;

		// NULs are stripped only when the line ends in a NUL plus separator, and then every NUL in
		// the line is removed.
		if(msg.endsWith("\0" + System.lineSeparator()))
		  msg = msg.replace("\0", "");
		  
		appendToPane(textArea, msg, color);
    // Moving the caret to the document end scrolls the pane to the newest line.
    MainFrame.getLogTxtArea().setCaretPosition(MainFrame.getLogTxtArea().getDocument().getLength());
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
	
  private void appendToPane(JTextPane tp, String msg, Color c)
  {
    int len = tp.getDocument().getLength();
    Style style = tp.addStyle("", null);
    try {
      StyleConstants.setForeground(style, c);
      tp.getStyledDocument().insertString(len, msg, style);
    } catch (BadLocationException e) {
      // On an invalid offset the message is not shown and the trace goes to stderr.
      e.printStackTrace();
    }

  }
}
