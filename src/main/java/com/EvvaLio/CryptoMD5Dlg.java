/*
 * Builds a fixed-layout dialog with two parts: one passes typed text to CryptoMD5.encryptText, the
 * other passes a file path to CryptoMD5.encryptFile, and each shows the returned string in its own
 * result field. The file path is typed in directly or filled in by the Browse button, which opens
 * an AWT FileDialog; the file Encrypt button reads only the field, so Browse is optional. Both the
 * Exit button and hiding the dialog end the whole JVM, so the dialog is meant to be the
 * application's only window.
 */
package com.EvvaLio;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;

public class CryptoMD5Dlg extends JDialog {

  private Button encrypt_btn = new Button();
  private Button exit_btn = new Button();
  private TextArea text_to_encrypt = new TextArea();
  private TextField md5_result = new TextField();
  private TextField filename = new TextField();
  private TextField md5_file_result = new TextField();
  private Button browse_btn = new Button();
  private Button encrypt_file_btn = new Button();
  private Label label1 = new Label();
  private Label label2 = new Label();

  public CryptoMD5Dlg(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
    try {
      // If building the components fails, the stack trace is printed and the dialog is still
      // created, possibly with only some components in place.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    CryptoMD5Dlg p = new CryptoMD5Dlg();
    // The no-argument constructor makes the dialog non-modal, so show returns at once; the AWT
    // event thread keeps the program running until Exit or onHidden calls System.exit.
    p.show();
  }

// Constructor - invoked from main()
  public CryptoMD5Dlg() {
    this(null, "", false);
  }

  private void jbInit() throws Exception {
    this.setSize(new Dimension(512, 445));
    // With a null layout, each component must get explicit bounds. The 512x445 size leaves room
    // for the button column, which spans x 415 to 485.
    this.getContentPane().setLayout( null );
    // Closing the window hides a JDialog by default, so this listener turns the close box into a
    // program exit.
    this.addComponentListener(new ComponentAdapter() {
      public void componentHidden(ComponentEvent e) {
        onHidden(e);
      }
    });
    encrypt_btn.setLabel( "Encrypt" );
    encrypt_btn.setBounds( new Rectangle( 415, 250, 70, 25 ) );
    encrypt_btn.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e) {
        encrypt_btn_actionPerformed( e );
      }
    });
    exit_btn.setLabel( "Exit" );
    exit_btn.setBounds( new Rectangle( 415, 380, 70, 25 ) );
    exit_btn.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e) {
        exit_btn_actionPerformed( e );
      }
    });
    text_to_encrypt.setBounds( new Rectangle( 10, 30, 475, 210 ) );
    md5_result.setBounds( new Rectangle( 10, 250, 390, 20 ) );
    filename.setBounds( new Rectangle( 10, 305, 390, 20 ) );
    md5_file_result.setBounds( new Rectangle(10, 335, 390, 20) );
    browse_btn.setLabel( "Browse" );
    browse_btn.setBounds( new Rectangle( 415, 300, 70, 25 ) );
    browse_btn.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e) {
        browse_btn_actionPerformed( e );
      }
    });
    encrypt_file_btn.setLabel( "Encrypt" );
    encrypt_file_btn.setBounds( new Rectangle( 415, 330, 70, 25 ) );
    encrypt_file_btn.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e) {
        encrypt_file_btn_actionPerformed( e );
      }
    });
    label1.setText( "Test to encode" );
    label1.setBounds( new Rectangle( 10, 15, 210, 15 ) );
    label2.setText( "File to encode" );
    label2.setBounds( new Rectangle( 10, 290, 160, 15 ) );
    this.getContentPane().add( label2, null );
    this.getContentPane().add( label1, null );
    this.getContentPane().add( encrypt_file_btn, null );
    this.getContentPane().add( browse_btn, null );
    this.getContentPane().add( md5_file_result, null );
    this.getContentPane().add( filename, null );
    this.getContentPane().add( md5_result, null );
    this.getContentPane().add( text_to_encrypt, null );
    this.getContentPane().add( exit_btn, null );
    this.getContentPane().add( encrypt_btn, null );
  }

  private void encrypt_btn_actionPerformed(ActionEvent evt) {
    try {
      CryptoMD5 md5 = new CryptoMD5();
      // Any exception from CryptoMD5 is swallowed, and md5_result keeps its previous text.
      md5_result.setText(md5.encryptText(text_to_encrypt.getText()));
    }
    catch(Exception e) {
    }
  }

  private void exit_btn_actionPerformed(ActionEvent evt) {
    this.dispose();
    System.exit(0);
  }

  private void encrypt_file_btn_actionPerformed( ActionEvent evt ) {
    String md5="";
    try {
      CryptoMD5 fmd5 = new CryptoMD5();
      // An empty path does nothing, so the last file result stays on screen; failures show the
      // exception message in the result field instead.
      if (filename.getText().length() > 0){
        md5 = fmd5.encryptFile(filename.getText());
        md5_file_result.setText( md5 );
      }
    }
    catch (Exception e) {
      md5_file_result.setText( e.getMessage() );
    }
  }

  private void browse_btn_actionPerformed( ActionEvent evt ) {
    FileDialog dlg;
    try {
      // The dialog itself is not a Frame, so _getFrame climbs its parents to find an owner for the
      // FileDialog.
      dlg = new FileDialog( _getFrame(this), "Open File to Encrypt", FileDialog.LOAD);
      dlg.show();
      // If the user cancels, getFile returns null and length() throws; the empty catch then leaves
      // the filename field unchanged.
      if (dlg.getFile().length() > 0) {
        filename.setText( dlg.getDirectory() + dlg.getFile() );
      }
    }
    catch( Exception ex) {
    }
  }

  /**
   * Returns the nearest Frame among the component and its parents. A Frame passed in is returned
   * as is.
   */
  static public Frame _getFrame( Component component) {
    Component comp = component;
    Frame frame = null;
    try {
      // walk up the parents until a Frame is found
      while( !(comp instanceof Frame) ) {
        comp = comp.getParent();
      }
      frame = (Frame)comp;
    }
    catch( java.lang.NullPointerException npe ){ // no Frame among the parents
    }
    // If no parent is a Frame, getParent eventually returns null and the next call throws
    // NullPointerException. The catch then leaves frame as null.
    return frame;
  }

  private void onHidden(ComponentEvent e) {
    System.exit(0);
  }

}
