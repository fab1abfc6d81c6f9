/*
 * Lets a user type a password and some text, then turns the text area's contents into Base64
 * ciphertext or back into plain text. Encrypting derives a DES key from the password, DES-encrypts
 * the text and Base64-encodes the result. Decrypting runs the same steps in reverse order:
 * Base64-decode, derive the same key, DES-decrypt. Each click builds fresh CryptoDES and
 * CryptoBase64 objects, so the text area is the only state carried between clicks. Hiding the
 * dialog or pressing Exit ends the process.
 */
package com.EvvaLio;

import java.awt.Button;
import java.awt.Dimension;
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

/**
 *<br><br>
 * Encryption and Decryption Example.
 *<br><br>
 *
 */

public class CryptoDesDlg extends JDialog
{
	//**********************************************************************
	//  I N S T A N C E   D A T A
	//**********************************************************************
	private TextArea text_to_encrypt = new TextArea("",0,0,TextArea.SCROLLBARS_VERTICAL_ONLY );
  /**
   * Both handlers derive the key from this field, so text can only be decrypted with the same
   * password that encrypted it.
   */
  private TextField password = new TextField();
  private Button exit_btn = new Button();
  private Button decrypt_btn = new Button();
  private Button encrypt_btn = new Button();
  private Label password_label = new Label();

  //**********************************************************************
	//  M A I N
	//**********************************************************************
	public static void main(String[] argv)
	{
		CryptoDesDlg dlg = new CryptoDesDlg();

		dlg.show();
	}

  public CryptoDesDlg()
	{
		// Creates a dialog with no owner frame, an empty title and no modality.
		this(null, "", false);
	}

	public CryptoDesDlg(Frame frame, String title, boolean modal)
	{
		super(frame, title, modal);

		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	//**********************************************************************
	//  I N I T
	//**********************************************************************
	private void jbInit() throws Exception
	{

    // With a null layout, the setBounds calls below fix each component's absolute position, and
    // resizing the dialog does not move anything.
    getContentPane().setLayout(null);
    setSize(new Dimension(516, 360));
    // Closing or hiding the dialog ends the JVM through onHidden, not just this window.
    addComponentListener(new ComponentAdapter()
      {
        public void componentHidden(ComponentEvent e)
        {
          onHidden(e);
          }
        }
      );
    text_to_encrypt.setBounds(new Rectangle(15, 60, 475, 210));
    password.setBounds(new Rectangle(15, 30, 245, 25));
    exit_btn.setLabel("Exit");
    exit_btn.setBounds(new Rectangle(420, 285, 71, 23));
    exit_btn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          exit_btn_actionPerformed(e);
          }
      }
    );
    decrypt_btn.setLabel("Decrypt");
    decrypt_btn.setBounds(new Rectangle(340, 285, 71, 23));
    decrypt_btn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          decrypt_btn_actionPerformed(e);
          }
      }
    );
    encrypt_btn.setLabel("Encrypt");
    encrypt_btn.setBounds(new Rectangle(260, 285, 71, 23));
    encrypt_btn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          encrypt_btn_actionPerformed(e);
          }
      }
    );
    password_label.setText("Encryption password");
    password_label.setBounds(new Rectangle(15, 15, 120, 15));
    getContentPane().add(password_label, null);
    getContentPane().add(encrypt_btn, null);
    getContentPane().add(decrypt_btn, null);
    getContentPane().add(exit_btn, null);
    getContentPane().add(password, null);
    getContentPane().add(text_to_encrypt, null);
  }

  //**********************************************************************
	//  E X I T   B T N  _ P R E S S E D
	//**********************************************************************
	private void exit_btn_actionPerformed(ActionEvent e)
	{
		dispose();
		System.exit(0);
	}

  //**********************************************************************
	//  E N C R Y P T   B T N  _ P R E S S E D
	//**********************************************************************
	private void encrypt_btn_actionPerformed(ActionEvent e)
	{
    try
    {
      // The no-argument constructor selects ECB mode with no IV. The decrypt handler makes the
      // same choice, which is what lets the two round-trip.
      CryptoDES des = new CryptoDES();

      // The salt is null and there are 1000 MD5 rounds. Both handlers must pass the same values or
      // they derive different keys.
      des.DeriveKeyFromPassword(password.getText(),null,1000);
      // The text is zero-padded to a multiple of 8 bytes. For example, 5 ASCII characters become
      // an 8-byte ciphertext, which Base64 turns into 12 characters ending in one '='.
      des.encryptText(text_to_encrypt.getText());
      CryptoBase64 base64 = new CryptoBase64();
      text_to_encrypt.setText(base64.encrypt(des.getResult()));
      }
    catch (Exception ex)
    {
    }
	}

  //**********************************************************************
	//  D E C R Y P T   B T N  _ P R E S S E D
	//**********************************************************************
	private void decrypt_btn_actionPerformed(ActionEvent e)
	{
    try
	{
      CryptoBase64 base64 = new CryptoBase64();
      // Input whose length is not a multiple of 4 throws here. Because setText is the last step,
      // the text area then keeps its contents.
      base64.decrypt(text_to_encrypt.getText());
      CryptoDES des = new CryptoDES();
      des.DeriveKeyFromPassword(password.getText(),null,1000);
      // The trim removes the zero padding, but it also strips any leading or trailing whitespace
      // that was in the original text.
      text_to_encrypt.setText(des.decryptText(base64.getResult()));
	  }
	  catch (Exception ex)
    {}
	}


  private void onHidden(ComponentEvent e)
	{
		System.exit(0);
	}
}
