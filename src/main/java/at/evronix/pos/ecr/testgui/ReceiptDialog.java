/*
 * Modal dialog that edits three receipt settings held by the main frame: receipt type, column
 * count and header lines. The constructor fills a combo box, a text field and a text area from
 * MainFrame's current values, lays them out in a grid and shows the dialog. Because it is modal,
 * the constructor returns only once the dialog closes. The OK button writes all three values back
 * to MainFrame and closes the dialog only when the column text parses as an integer.
 */
package at.evronix.pos.ecr.testgui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ReceiptDialog extends JDialog {

  private static final long serialVersionUID = 1L;
  /**
   * The selected index is stored as the receipt type, so item order defines it: 0 is
   * GenerateReceipt, 1 is GenerateUnattendedReceipt.
   */
  private JComboBox<String> combo = new JComboBox<String>();
  private JTextArea         header = new JTextArea();
  private JTextField        cols   = new JTextField();
  
  public ReceiptDialog(final MainFrame mainFrame, SettingFrame settingFrame) {
    setTitle("Receipt settings");
    setModal(true);
    setResizable(false);
    
    JPanel north = new JPanel();
    JLabel text = new JLabel("In ZVTClient these settings takes no effect!");
    Font newLabelFont=new Font(text.getFont().getName(),Font.BOLD,text.getFont().getSize());
    text.setFont(newLabelFont);
    north.add(text);
    
    combo.addItem("GenerateReceipt");
    combo.addItem("GenerateUnattendedReceipt");
    // The stored type must be -1, 0 or 1; any other index makes setSelectedIndex throw
    // IllegalArgumentException.
    combo.setSelectedIndex(mainFrame.getReceiptType());
    JLabel typeLbl = new JLabel("Receipt type:");
    typeLbl.setLabelFor(combo);
    
    cols.setText(""+mainFrame.getReceiptColumns());
    JLabel colsLbl = new JLabel("Columns:");
    colsLbl.setLabelFor(cols);
    
    // The header lines are joined with the platform separator and no trailing one, e.g. {"A","B"}
    // becomes "A" + separator + "B"; an empty array leaves the area empty.
    String tmp = "";
    if(mainFrame.getReceiptHeader().length > 0) {
      for(int i=0;i<mainFrame.getReceiptHeader().length;i++) {
        tmp += mainFrame.getReceiptHeader()[i];
        if(i<mainFrame.getReceiptHeader().length-1)
         tmp += System.lineSeparator();
      }
    }
    header.setText(tmp);
    JScrollPane headerScroller = new JScrollPane(header);
    headerScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    headerScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    headerScroller.setPreferredSize(new Dimension(50, 90));
    JLabel headerLbl = new JLabel("Header:");
    headerLbl.setLabelFor(header);
    
    //dialog icon
    URL url = this.getClass().getResource("/icon.png");
    ImageIcon imgicon = new ImageIcon(url);
    super.setIconImage(imgicon.getImage());
    
    JPanel main = new JPanel();
    JButton okBtn = new JButton("OK");
    okBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean isOk = true;
        // The type is saved even when the column text later fails to parse.
        mainFrame.setReceiptType(combo.getSelectedIndex());
        int tmp = 0;
        try {
          tmp = Integer.parseInt(cols.getText());
        }catch(Exception ex){
          isOk = false;
        }
        // On a parse failure 0 is still stored as the column count and the header is still saved,
        // but the dialog stays open for correction; an empty header text splits into one empty
        // line.
        mainFrame.setReceiptColumns(tmp);
        // The lines were joined with the platform separator, "\r\n" on Windows.
        mainFrame.setReceiptHeader(header.getText().split("\r?\n"));
        
        if(isOk) {
          ReceiptDialog.this.dispose();
        }
      }
    });
    
    main.setLayout(new GridBagLayout());
    // One constraints object is shared by all components, so any field changed for one component
    // stays set until reset.
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 0.5;
    c.weighty = 0.5;
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(10, 10, 5, 10);
    main.add(typeLbl, c);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 0.5;
    c.weighty = 0.5;
    c.gridx = 1;
    c.gridy = 0;
    c.insets = new Insets(10, 10, 5, 10);
    main.add(combo, c);
    
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 0.5;
    c.weighty = 0.5;
    c.gridx = 0;
    c.gridy = 1;
    c.insets = new Insets(10, 10, 5, 10);
    main.add(headerLbl, c);
    c.fill = GridBagConstraints.HORIZONTAL;
    // ipady adds 40 pixels of internal height to the header scroller beyond its 90-pixel preferred
    // size.
    c.ipady = 40;
    c.weightx = 0.0;
    // The header spans rows 1 to 3, so the columns row follows at gridy 4.
    c.gridheight = 3;
    c.gridx = 1;
    c.gridy = 1;
    c.insets = new Insets(10, 10, 5, 10);
    main.add(headerScroller, c);
    
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 0.5;
    c.weighty = 0.0;
    c.ipady = 0;
    // The header's ipady and gridheight are reset here so the columns row takes a single
    // normal-height cell.
    c.gridheight = 1;
    c.gridx = 0;
    c.gridy = 4;
    c.insets = new Insets(10, 10, 5, 10);
    main.add(colsLbl, c);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 0.5;
    c.weighty = 0.0;
    c.ipady = 0;
    c.gridx = 1;
    c.gridy = 4;
    c.insets = new Insets(10, 10, 5, 10);
    main.add(cols, c);
    
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.ipady = 0;
    c.gridx = 1;
    c.gridy = 5;
    // The 100-pixel left inset pushes the OK button toward the right of column 1.
    c.insets = new Insets(10, 100, 10, 10);
    main.add(okBtn, c);
    
    // Enter in any field triggers OK.
    getRootPane().setDefaultButton(okBtn);
    add(north, BorderLayout.NORTH);
    add(main, BorderLayout.CENTER);
    pack();
    setLocationRelativeTo(settingFrame);
    // Being modal, this call blocks until the dialog is disposed.
    setVisible(true);
  }
}
