/*
 * Runs a command-line suite of round-trip and known-answer checks for the DES, Triple DES, Base64
 * and MD5 helpers in this package, picking one test by the number in the first argument. Each test
 * builds a fresh helper, optionally sets a key, calls an encrypt method, then reads the bytes back
 * through getResult and compares them with a hard-coded table. Where a test decrypts, it feeds
 * getResult straight back in, so the helpers must keep the output of their latest call until the
 * next one. A failing test prints the exception and exits with its own test number as the status,
 * so the exit code tells which check broke.
 */
package com.EvvaLio;

/**
 * 
 * Encryption/Decryption test cases.
 *     
 */
public class EvvaLioTests {

	
	/**
	 * Runs exactly one test per invocation; extra arguments after the test number are file names
	 * passed to the file-based tests.
	 */
	public static void main( String [] args )
	{
		EvvaLioTests tests = new EvvaLioTests();
		System.out.println( "EvvaLio Java tests starting ..."  );
		
		// With no arguments the value stays 102, which matches no case, so a bare run prints the
		// unknown-test message and exits with status -102 rather than running anything.
		int testCaseNumber = 102; //Test case number should be the first argument Defaults to 102 if no arg.

		// A non-numeric first argument makes parseInt throw NumberFormatException outside any try
		// block, ending the program with a stack trace instead of a test-number exit code.
		if( args.length > 0 ) testCaseNumber = Integer.parseInt( args[0] );
		// Cases 4, 5, 7 and 10 index args directly, so running them with too few file names throws
		// ArrayIndexOutOfBoundsException here in main, before the test's own try block can catch
		// it.
		switch ( testCaseNumber ) 
		{
			case 1:  tests.Test01();                         break;
			case 2:  tests.Test02();                         break;
			case 3:  tests.Test03();                         break;
			case 4:  tests.Test04( args[1], args[2], args[3] );   break; //args: input filename, encryption filename, output filename
			case 5:  tests.Test05( args[1], args[2] );            break; //args: input filename, output filename
			case 6:  tests.Test06();                         break;
			case 7:  tests.Test07( args[1], args[2], args[3] );   break; //args: input filename, encryption filename, output filename
			case 8:  tests.Test08();                         break;
			case 9:  tests.Test09();                         break;
			case 10: tests.Test10( args[1] );                     break; //args: input filename
			case 11: tests.Test11();                         break;
			case 12: tests.Test12();                         break;
			case 13: tests.Test13();                         break;
			case 14: tests.Test14();                         break;
			case 15: tests.Test15();                         break;
			case 16: tests.Test16();                         break;
			case 17: tests.Test17();                         break;
			case 18: tests.Test18();                         break;
			default:
				
				System.out.println( "Unknown test number [" + testCaseNumber + "]." );
				// Negating the number keeps unknown-test exits apart from test failures, which
				// exit with positive codes 1 to 18.
				System.exit( testCaseNumber * -1 );
		}
		
		// Reached only when the selected test returns normally, because every test's failure path
		// calls System.exit before returning.
		System.out.println( "EvvaLio Java tests succeeded ..."  );
	}		
	
	/**
	 * Test case #1
	 * 
	 * Test a DES encryption and decryption method. Test passes if the result expected 
	 * result is returned. 
	 */
	public void Test01() 
	{
		try 
		{
			System.out.println( "Test01 ..."  );
			CryptoDES cryptoDES = new CryptoDES();
			// An 8-byte input paired with an 8-byte key; the expected table fixes the exact
			// ciphertext, so any change to the cipher setup or byte order in CryptoDES shows up
			// here.
			byte []origBytes = new byte[]{(byte)16,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)1};
			byte []expectedResult = new byte[]{(byte)-107,(byte)-114,(byte)110,(byte)98,(byte)122,(byte)5,(byte)85,(byte)123}; 
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};
			
			// setKey must come before encrypt; each test sets the key once and reuses it for both
			// directions.
			cryptoDES.setKey( key );
			
			cryptoDES.encrypt( origBytes );
			byte []encryptedBytes = cryptoDES.getResult();
			
			int i = 0;
			// The loop stops at the shorter of the result length and 8, so it checks at most the
			// first 8 result bytes against the table.
			for( i=0;i<encryptedBytes.length && i<8; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test01: Result does not match expected result!" );
			
			
			// Decrypting the bytes just returned by getResult checks the round trip with the same
			// key and object state.
			cryptoDES.decrypt( cryptoDES.getResult() );
			byte []decryptedBytes = cryptoDES.getResult();
			for( i=0;i<decryptedBytes.length && i<8; i++ )
				if( origBytes[i] != decryptedBytes[i] )
					throw new Exception( "Test01: Decryption failed!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			// Exit status 1 marks this test; main never prints its success line after this.
			System.exit( 1 );
		}
		
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #2
	 * 
	 * Test a 2-chunks encryption and decryption method. Test passes if the decrypted bytes match the 
	 * original bytes. 
	 */	
	public void Test02() 
	{
		try 
		{
			System.out.println( "Test02 ..."  );
			CryptoDES cryptoDES = new CryptoDES();
			// Two identical 8-byte halves, 16 bytes in all, so the round trip goes through more
			// than one 8-byte unit of input.
			byte []origBytes = new byte[]{(byte)0x10,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)1,(byte)0x10,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)1};
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};

			cryptoDES.setKey( key );

            // No known-answer table here: the test only checks that decrypt restores the original
            // 16 bytes.
            cryptoDES.encrypt( origBytes );
			cryptoDES.decrypt( cryptoDES.getResult() );

			byte []decryptedBytes = cryptoDES.getResult();
			int i = 0;
			// getResult is called on each pass for the bound, while the bytes come from the array
			// captured above; both refer to the result of the latest decrypt.
			for( i=0;i<cryptoDES.getResult().length && i<16; i++ )
				if( origBytes[i] != decryptedBytes[i] )
					throw new Exception( "Test02 failed!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			// Exit status 2 identifies this test.
			System.exit( 2 );
		}
		
		System.out.println( "Done."  );
	}

	/**
	 * Test case #3
	 * 
	 * Test with empty array. Test fails if the decrypted value does not match the original
	 * value
	 * 
	 */	
	public void Test03() 
	{
		try 
		{
			System.out.println( "Test03 ..."  );
			CryptoDES cryptoDES = new CryptoDES();
			byte []origBytes = new byte[]{(byte)0x10,(byte)0,(byte)0,(byte)0,(byte)1,(byte)0,(byte)0,(byte)0,(byte)0,(byte)1,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};

			cryptoDES.setKey( key );
			
			// The 16-byte origBytes array is never encrypted; only this empty array goes through
			// the helper.
			byte [] emptyArr = {};
			// Encrypting zero bytes must not throw; any exception reaches the catch and exits with
			// status 3.
			cryptoDES.encrypt(emptyArr);

			cryptoDES.decrypt( cryptoDES.getResult() );

			byte []decryptedBytes = cryptoDES.getResult();
			int i = 0;
			// The comparison runs only over the decrypted result's length capped at 16, so its
			// outcome depends on how many bytes decrypt returns for the empty input.
			for( i=0;i<cryptoDES.getResult().length && i<16; i++ )
				if( origBytes[i] != decryptedBytes[i] )
					throw new Exception( "Test03 failed!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 3 );
		}
		
		System.out.println( "Done."  );
	}	
	
	/**
	 * Test case #4
	 * 
	 * Test a file encryption and decryption method. Test passes if no exception is thrown. 
	 */
	public void Test04( String inFile, String outEncryptedFile, String outDecryptedFile ) 
	{
		try 
		{
			System.out.println( "Test04 ..."  );
			CryptoDES cryptoDES = new CryptoDES();
			// Same 8-byte key as Tests 1 to 3 and Test 5, so a file encrypted by this test can
			// also be decrypted by Test 5.
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};

			cryptoDES.setKey( key );

			// The outputs are never compared; the test passes as long as neither file call throws,
			// for example on a missing input file.
			cryptoDES.encryptFile( inFile, outEncryptedFile );
			// Reads back the file written by the previous call, so the two calls must stay in this
			// order.
			cryptoDES.decryptFile( outEncryptedFile, outDecryptedFile );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 4 );
		}
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #5
	 * 
	 * Test a file decryption method. Test passes if no exception is thrown. 
	 */
	public void Test05( String inEncryptedFile, String outDecryptedFile ) 
	{
		try 
		{
			System.out.println( "Test05 ..."  );
			CryptoDES cryptoDES = new CryptoDES();
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};
			
			cryptoDES.setKey( key );

			// Only decrypts, so the input must be a file encrypted with this same key, such as the
			// encrypted output of Test 4.
			cryptoDES.decryptFile( inEncryptedFile, outDecryptedFile );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 5 );
		}
		
		System.out.println( "Done."  );
	}	
	
	/**
	 * Test case #6
	 * 
	 * Test a Base64 encryption and decryption method. Test passes if the result expected 
	 * result is returned. 
	 */
	public void Test06() 
	{
		try 
		{
			System.out.println( "Test06 ..."  );
			// Base64 needs no key, so no setKey call precedes encrypt in this test or in Test 7
			// and Test 14.
			CryptoBase64 cb64 = new CryptoBase64();
			
			byte []origBytes = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};
			// Worked example: 8 input bytes form two full 3-byte groups plus one 2-byte group,
			// giving 3 × 4 = 12 characters with one '=' pad; 48 is 00110000, whose top six bits
			// 001100 = 12 map to 'M', and the remaining zero bits map to 'A'.
			byte []expectedResult = new byte[]{(byte)'M',(byte)'A',(byte)'A',(byte)'A',(byte)'A',(byte)'A',
											   (byte)'A',(byte)'A',(byte)'A',(byte)'A',(byte)'A',(byte)'='};
						
			//Test encrypt
			String encryptedString = cb64.encrypt( origBytes );
			// encrypt returns the encoded text as a String, while getResult gives the same
			// characters as bytes; both forms are checked.
			if( !encryptedString.equals( "MAAAAAAAAAA=" ) )
				throw new Exception( "Test06: Text result does not match expected result!" );
			
			byte []encryptedBytes = cb64.getResult();			
			int i = 0;
			// Checks at most the 12 encoded bytes, matching the length of the expected table.
			for( i=0;i<encryptedBytes.length && i<12; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test06: Binary result does not match expected result!" );			
			
			
			//Test decrypt
			cb64.decrypt( cb64.getResult() );
			// decrypt was fed the encoded bytes from getResult, so this result should be the 8
			// original bytes again.
			byte []decryptedBytes = cb64.getResult();
			for( i=0;i<decryptedBytes.length && i<8; i++ )
				if( origBytes[i] != decryptedBytes[i] )
					throw new Exception( "Test06: Decryption failed!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 6 );
		}
		
		System.out.println( "Done."  );
	}
	
	
	/**
	 * Test case #7
	 * 
	 * Test a Base64 file encryption and decryption method. Test passes if no exception is thrown. 
	 */
	public void Test07( String inFile, String outEncryptedFile, String outDecryptedFile ) 
	{
		try 
		{
			System.out.println( "Test07 ..."  );
			CryptoBase64 cb64 = new CryptoBase64();

			// Like Test 4, the encoded and decoded files are not compared; only an exception fails
			// the test.
			cb64.encryptFile( inFile, outEncryptedFile );
			cb64.decryptFile( outEncryptedFile, outDecryptedFile );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 7 );
		}
		
		System.out.println( "Done."  );
	}	

	/**
	 * Test case #8
	 * 
	 * Test a Triple DES encryption and decryption method. Test passes if the result expected 
	 * result is returned. 
	 */
	public void Test08() 
	{
		try 
		{
			System.out.println( "Test08 ..."  );
			CryptoTripleDES cryptoTripleDES = new CryptoTripleDES();
			
			byte []origBytes = new byte[]{(byte)16,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)1};
			byte []expectedResult = new byte[]{(byte)119,(byte)-96,(byte)26,(byte)-59,(byte)-7,(byte)-28,(byte)90,(byte)-49};
			
			// 24 bytes read as three 8-byte parts, where the first and third parts are equal and
			// the middle one differs.
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
									(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)3,
									(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};
			
			cryptoTripleDES.setKey( key );
			
			
			cryptoTripleDES.encrypt( origBytes );
			byte []encryptedBytes = cryptoTripleDES.getResult();
			
			int i = 0;
			// The bound 24 covers the key length, but the loop still ends at the result's length.
			for( i=0;i<encryptedBytes.length && i<24; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test08: Result does not match expected result!" );
			
			
			// Decrypts with the same object, so the same 24-byte key applies in both directions.
			cryptoTripleDES.decrypt( cryptoTripleDES.getResult() );
			byte []decryptedBytes = cryptoTripleDES.getResult();
			for( i=0;i<decryptedBytes.length && i<24; i++ )
				if( origBytes[i] != decryptedBytes[i] )
					throw new Exception( "Test08: Decryption failed!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 8 );
		}
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #9
	 * 
	 * Test an MD5 encryption method. Test passes if the result expected 
	 * result is returned. 
	 */
	public void Test09() 
	{
		try 
		{
			System.out.println( "Test09 ..."  );
			
			CryptoMD5 md5 = new CryptoMD5();
			byte []origBytes = new byte[]{};
			//MD5 expected result for the empty input (RFC 1321)
			byte []expectedResult = new byte[]{(byte)-44,(byte)29,(byte)-116,(byte)-39,(byte)-113,(byte)0,(byte)-78,(byte)4,(byte)-23,(byte)-128,(byte)9,(byte)-104,(byte)-20,(byte)-8,(byte)66,(byte)126};

			//Test encrypt
			String encryptedString = md5.encrypt(origBytes);
			
			// The equality is case-sensitive, so encrypt must return the 16-byte digest as 32
			// lowercase hex digits.
			if( ! encryptedString.equals("d41d8cd98f00b204e9800998ecf8427e") )
				throw new Exception( "Test09: Text result does not match expected text result!" );
			
			// getResult holds the raw 16 digest bytes, not the hex text returned above.
			byte []encryptedBytes = md5.getResult();			
			int i = 0;
			for( i=0;i<encryptedBytes.length && i<16; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test09: Binary result does not match expected result!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 9 );
		}
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #10
	 * 
	 * Test an MD5 file encryption method. Test passes if the result expected 
	 * result is returned. 
	 */
	public void Test10( String inFile ) 
	{
		try 
		{
			System.out.println( "Test10 ..."  );
			
			CryptoMD5 md5 = new CryptoMD5();
			//MD5 expected result for a file holding 'message digest' (RFC 1321)
			byte []expectedResult = new byte[]{(byte)-7,(byte)107,(byte)105,(byte)125,(byte)124,(byte)-73,(byte)-109,(byte)-115,(byte)82,(byte)90,(byte)47,(byte)49,(byte)-86,(byte)-15,(byte)97,(byte)-48};

			//Test encrypt
			String encryptedString = md5.encryptFile(inFile);
			
			// encryptFile hashes the file's contents, so the file given as the argument must hold
			// exactly the text named in the comment above, with no trailing newline or other extra
			// bytes.
			if( ! encryptedString.equals("f96b697d7cb7938d525a2f31aaf161d0") )
				throw new Exception( "Test10: Text result does not match expected text result!" );
			
			byte []encryptedBytes = md5.getResult();			
			int i = 0;
			for( i=0;i<encryptedBytes.length && i<16; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test10: Binary result does not match expected result!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 10 );
		}
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #11
	 * 
	 * Test the constructor with a byte[] 
	 */
	public void Test11() 
	{
		try 
		{
			System.out.println( "Test11 ..."  );
			byte []origBytes = new byte[]{(byte)16,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)1};
			byte []expectedResult = new byte[]{(byte)-91,(byte)-23,(byte)-5,(byte)-71,(byte)120,(byte)80,(byte)-108,(byte)59}; 
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};
			
			// Same input and key as Test 1, but the expected table differs, so the 8-byte array
			// given to this constructor changes the ciphertext.
			CryptoDES cryptoDES = new CryptoDES( new byte[]{(byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90,(byte)0xab,(byte)0xcd,(byte)0xef} );
			
			// The key is still set separately; the constructor argument does not replace setKey.
			cryptoDES.setKey( key );
			
			cryptoDES.encrypt( origBytes );
			byte []encryptedBytes = cryptoDES.getResult();
			
			int i = 0;
			for( i=0;i<encryptedBytes.length && i<8; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test11: Result does not match expected result!" );
			
			
			cryptoDES.decrypt( cryptoDES.getResult() );
			byte []decryptedBytes = cryptoDES.getResult();
			for( i=0;i<decryptedBytes.length && i<8; i++ )
				if( origBytes[i] != decryptedBytes[i] )
					throw new Exception( "Test11: Decryption failed!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 11 );
		}
		
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #12
	 * 
	 * Test the Triple DES constructor with a byte[] 
	 */
	public void Test12() 
	{
		try 
		{
			System.out.println( "Test12 ..."  );
			
			byte []origBytes = new byte[]{(byte)16,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)1};
			// Same input and key as Test 8 but a different expected table, because the Triple DES
			// object is built with the 8-byte constructor argument below.
			byte []expectedResult = new byte[]{(byte)15,(byte)42,(byte)-78,(byte)37,(byte)23,(byte)66,(byte)-78,(byte)37};
			
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
									(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)3,
									(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};

			CryptoTripleDES cryptoTripleDES = new CryptoTripleDES( new byte[]{(byte)0x12,(byte)0x34,(byte)0x56,(byte)0x78,(byte)0x90,(byte)0xab,(byte)0xcd,(byte)0xef} );
			
			cryptoTripleDES.setKey( key );
			
			cryptoTripleDES.encrypt( origBytes );
			byte []encryptedBytes = cryptoTripleDES.getResult();
			
			int i = 0;
			for( i=0;i<encryptedBytes.length && i<24; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test12: Result does not match expected result!" );
			
			
			cryptoTripleDES.decrypt( cryptoTripleDES.getResult() );
			byte []decryptedBytes = cryptoTripleDES.getResult();
			for( i=0;i<decryptedBytes.length && i<24; i++ )
				if( origBytes[i] != decryptedBytes[i] )
					throw new Exception( "Test12: Decryption failed!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 12 );
		}
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #13
	 * 
	 * Test des encryption/decryption on text
	 */
	public void Test13() 
	{
		try 
		{			
			System.out.println( "Test13 ..."  );

			// The input text is 10 characters while the table holds 16 bytes, so the check covers
			// up to 16 bytes of the text's ciphertext.
			byte []expectedResult = new byte[]{(byte)-89,(byte)-37,(byte)110,(byte)60,(byte)-84,(byte)-8,(byte)14,(byte)116,(byte)20,(byte)-56,(byte)115,(byte)-46,(byte)-110,(byte)33,(byte)9,(byte)-13};
			
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};
			String origText = "ABCDEFGHIJ";
			
			CryptoDES cryptoDES = new CryptoDES();
			cryptoDES.setKey( key );
			
			// encryptText takes a String and leaves the ciphertext bytes in getResult, which the
			// check below reads.
			cryptoDES.encryptText(origText);
			byte []encryptedBytes = cryptoDES.getResult();
			
			int i = 0;
			for( i=0;i<encryptedBytes.length && i<16; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test13: Result does not match expected result!" );
						
			// decryptText takes the ciphertext bytes and returns a String, which must equal the
			// original text exactly, so any bytes added during encryption must be gone after
			// decryption.
			String decryptedText = cryptoDES.decryptText( cryptoDES.getResult() );
			
			if( !decryptedText.equals(origText) )
			{
				throw new Exception( "Test13: Decrypted text does not match the original text!" );
			}
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 13 );
		}
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #14
	 * 
	 * Test Base64 encryption/decryption on text
	 */
	public void Test14() 
	{
		try 
		{			
			System.out.println( "Test14 ..."  );

			byte []expectedResult = new byte[]{(byte)'Q',(byte)'U',(byte)'J',(byte)'D',(byte)'R',(byte)'E',(byte)'V',(byte)'G',(byte)'R',(byte)'0',(byte)'h',(byte)'J',(byte)'S',(byte)'g',(byte)'=',(byte)'='};
			
			String origText = "ABCDEFGHIJ";
			
			CryptoBase64 cryptoBase64 = new CryptoBase64();
			
			// Worked example: "ABCDEFGHIJ" is 10 bytes, three full 3-byte groups plus one single
			// byte, giving 16 characters ending in "==".
			String encryptedText = cryptoBase64.encryptText(origText);
			
			if( !encryptedText.equals( "QUJDREVGR0hJSg==" ) )
			{
				throw new Exception( "Test14: Text result does not match expected result!" );
			}
			
			byte []encryptedBytes = cryptoBase64.getResult();
			
			int i = 0;
			// The table has 16 entries but the loop checks only the first 12 bytes of the result.
			for( i=0;i<encryptedBytes.length && i<12; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test14: Binary result does not match expected result!" );
						
			// decryptText accepts the encoded bytes here and the encoded String below; both calls
			// must return the same text.
			String decryptedText = cryptoBase64.decryptText( cryptoBase64.getResult() );
			
			if( !decryptedText.equals(origText) )
			{
				throw new Exception( "Test14: Decryption failed!" );
			}
			
			//Test decrypt with string param
			decryptedText = cryptoBase64.decryptText( encryptedText );
			// The String overload must decode the text returned by encryptText to the same result
			// as the byte overload.
			if( !decryptedText.equals(origText) )
			{
				throw new Exception( "Test14: Decryption failed!" );
			}			
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 14 );
		}
		
		System.out.println( "Done."  );
	}
	
	
	/**
	 * Test case #15
	 * 
	 * Test Triple-des encryption/decryption on text
	 */
	public void Test15() 
	{
		try 
		{			
			System.out.println( "Test15 ..."  );

			byte []expectedResult = new byte[]{(byte)-55,(byte)-103,(byte)-80,(byte)-45,(byte)1,(byte)12,(byte)-7,(byte)80,(byte)-60,(byte)-6,(byte)125,(byte)125,(byte)37,(byte)123,(byte)13,(byte)26};

			// Same 24-byte key as Test 8 and Test 12.
			byte []key = new byte[]{(byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
								   (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)3,
								   (byte)48,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};		
			
			String origText = "ABCDEFGHIJ";

			CryptoTripleDES cryptoTripleDES = new CryptoTripleDES();
			cryptoTripleDES.setKey( key );

			// The returned value is ignored; the test reads the ciphertext through getResult
			// instead.
			cryptoTripleDES.encryptText(origText);
			
			byte []encryptedBytes = cryptoTripleDES.getResult();
			
			int i = 0;
			for( i=0;i<encryptedBytes.length && i<16; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test15: Result does not match expected result!" );
						
			String decryptedText = cryptoTripleDES.decryptText( cryptoTripleDES.getResult() );
			
			if( !decryptedText.equals(origText) )
			{
				throw new Exception( "Test15: Decrypted text does not match the original text!" );
			}
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 15 );
		}
		
		System.out.println( "Done."  );
	}	
	
	/**
	 * Test case #16
	 * 
	 * Test MD5 encryption method on text
	 */
	public void Test16() 
	{
		try 
		{
			System.out.println( "Test16 ..."  );
			
			CryptoMD5 md5 = new CryptoMD5();

			//MD5 expected result for 'ABCDEFGHIJ'
			byte []expectedResult = new byte[]{(byte)-24,(byte)100,(byte)16,(byte)-6,(byte)45,(byte)110,(byte)38,(byte)52,(byte)-3,(byte)-118,(byte)-59,(byte)-12,(byte)-77,(byte)-81,(byte)-25,(byte)-13};
			
			String origText = "ABCDEFGHIJ";

			//Test encrypt
			String encryptedString = md5.encryptText(origText);
			
			// Same lowercase-hex rule as Test 9, applied to the text overload.
			if( ! encryptedString.equals("e86410fa2d6e2634fd8ac5f4b3afe7f3") )
				throw new Exception( "Test16: Text result does not match expected text result!" );
			
			byte []encryptedBytes = md5.getResult();			
			int i = 0;
			for( i=0;i<encryptedBytes.length && i<16; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test16: Binary result does not match expected result!" );
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 16 );
		}
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #17
	 * 
	 * Test DES key derivation	 
	 */
	public void Test17() 
	{
		try 
		{			
			System.out.println( "Test17 ..."  );

			CryptoDES cryptoDES = new CryptoDES();

			//DES expected result for 'ABCDEFGHIJ' with a key derived from "123" and 1000 iterations.
			byte []expectedResult = new byte[]{(byte)14,(byte)66,(byte)-72,(byte)-28,(byte)-11,(byte)96,(byte)-27,(byte)127,(byte)48,(byte)74,(byte)97,(byte)95,(byte)9,(byte)-13,(byte)50,(byte)49};
			
			String origText = "ABCDEFGHIJ";
			
			// No setKey call in this test: the key comes only from this derivation, so it must run
			// before encryptText; the second argument is passed as null, and any change to the
			// derivation changes the expected table.
			cryptoDES.DeriveKeyFromPassword("123", null, 1000);
			cryptoDES.encryptText(origText);
			byte []encryptedBytes = cryptoDES.getResult();
			
			int i = 0;
			for( i=0;i<encryptedBytes.length && i<16; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test17: Result does not match expected result!" );
						
			// Decrypting with the same object reuses the derived key, so the round trip needs no
			// second derivation.
			String decryptedText = cryptoDES.decryptText( cryptoDES.getResult() );
			
			if( !decryptedText.equals(origText) )
			{
				throw new Exception( "Test17: Decrypted text does not match the original text!" );
			}
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			System.exit( 17 );
		}
		
		System.out.println( "Done."  );
	}
	
	/**
	 * Test case #18
	 * 
	 * Test Triple DES key derivation
	 */
	public void Test18() 
	{
		try 
		{			
			System.out.println( "Test18 ..."  );

			CryptoTripleDES cryptoTripleDES = new CryptoTripleDES();

			//Triple DES expected result for 'ABCDEFGHIJ'
			byte []expectedResult = new byte[]{(byte)47,(byte)36,(byte)127,(byte)68,(byte)86,(byte)-50,(byte)-74,(byte)23,(byte)47,(byte)48,(byte)-32,(byte)-18,(byte)78,(byte)125,(byte)-1,(byte)118};
			
			String origText = "ABCDEFGHIJ";
			
			// Same password, null second argument and 1000 count as Test 17, yet the expected
			// table differs because the Triple DES object derives its own key and cipher from
			// them.
			cryptoTripleDES.DeriveKeyFromPassword("123", null, 1000);
			cryptoTripleDES.encryptText(origText);
			byte []encryptedBytes = cryptoTripleDES.getResult();
			
			int i = 0;
			for( i=0;i<encryptedBytes.length && i<16; i++ )
				if( expectedResult[i] != encryptedBytes[i] )
					throw new Exception( "Test18: Result does not match expected result!" );
						
			// Round trip with the derived key; the decrypted String must match "ABCDEFGHIJ"
			// exactly.
			String decryptedText = cryptoTripleDES.decryptText( cryptoTripleDES.getResult() );
			
			if( !decryptedText.equals(origText) )
			{
				throw new Exception( "Test18: Decrypted text does not match the original text!" );
			}
		} 
		catch (Exception e) 
		{
			System.out.println( e  );
			// Status 18 identifies a failure in the Triple DES derivation test.
			System.exit( 18 );
		}
		
		System.out.println( "Done."  );
	}
}
