/*
 * Keeps app-wide settings as string key/value pairs in one Properties map, with typed getters and
 * setters that convert to and from text. getInstance hands out a single lazily created instance,
 * so every caller shares the same map. The map can be turned into a Properties-format string and
 * back, or saved to and read from a private app file. Loading merges into the current map rather
 * than replacing it.
 */
package fenronor.pd.service.data;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class GeneralData {
	/**
	 * Created on the first getInstance call; later calls return the same object whatever Context
	 * they pass.
	 */
	private static GeneralData mInstance = null;
	private final String FILE_NAME = "GeneralData.txt";
	/**
	 * True only while SaveToFile or ReadFromFile is doing file I/O; it is reset in their finally
	 * blocks and again on exit, so it ends false after an exception too.
	 */
	public static boolean FileOperation = false;
	Properties mData = new Properties();

	
	
	private GeneralData(Context ctx) {
		FileOperation = false;
	}

	
	public static GeneralData getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new GeneralData(ctx);
		}
		return mInstance;
	}
	
	/**
	 * Stored text must parse, e.g. "12a" throws NumberFormatException; only a missing key yields
	 * Default.
	 */
	public int getInt(String Name, int Default)
	{
		return Integer.valueOf(mData.getProperty(Name,Integer.toString(Default)));
	}
	/**
	 * A missing key gives null, and Integer.valueOf(null) throws NumberFormatException;
	 * getLong(Name) behaves the same.
	 */
	public int getInt(String Name)
	{
		return Integer.valueOf(mData.getProperty(Name));
	}
	
	public void setInt(String Name, int Value)
	{
		mData.setProperty(Name, Integer.toString(Value));
	}
	
	public long getLong(String Name, long Default)
	{
		return Long.valueOf(mData.getProperty(Name,Long.toString(Default)));
	}
	public long getLong(String Name)
	{
		return Long.valueOf(mData.getProperty(Name));
	}
	
	public void setLong(String Name, long Value)
	{
		mData.setProperty(Name, Long.toString(Value));
	}
	public String getString(String Name, String def)
	{
		return ((mData.getProperty(Name) != null) ?
						mData.getProperty(Name) : def);
	}
	
	public void setString(String Name, String Value)
	{
		mData.setProperty(Name, Value);
	}
	
	public Float getFloat(String Name, float Default)
	{
		return Float.valueOf(mData.getProperty(Name,Float.toString(Default)));
	}
	/**
	 * Float.valueOf(null) on a missing key throws NullPointerException; getDouble(Name) behaves
	 * the same.
	 */
	public Float getFloat(String Name)
	{
		return Float.valueOf(mData.getProperty(Name));
	}
	
	public void setFloat(String Name, Float Value)
	{
		mData.setProperty(Name, Float.toString(Value));
	}
	
	public Double getDouble(String Name, double Default)
	{
		return Double.valueOf(mData.getProperty(Name,Double.toString(Default)));
	}
	public Double getDouble(String Name)
	{
		return Double.valueOf(mData.getProperty(Name));
	}
	
	public void setDouble(String Name, Double Value)
	{
		mData.setProperty(Name, Double.toString(Value));
	}
	
	public boolean getBoolean(String Name, boolean Default)
	{
		return Boolean.valueOf(mData.getProperty(Name,Boolean.toString(Default)));
	}
	/**
	 * Boolean.valueOf(null) is false, so a missing key reads as false, as does any text other than
	 * "true" in any case.
	 */
	public boolean getBoolean(String Name)
	{
		return Boolean.valueOf(mData.getProperty(Name));
	}
	
	public void setBoolean(String Name, boolean Value)
	{
		mData.setProperty(Name, Boolean.toString(Value));
	}
	
	
	public void loadFromString(String data)
	{
		try {
			// load adds and overwrites keys but keeps the others already in the map.
			mData.load(new ByteArrayInputStream(data.getBytes("UTF-8")));
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String saveToString()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			mData.store(os, "");
			return os.toString("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	
	public void SaveToFile(Context ctx)
	{
		try {
			FileOperation = true;
			
			// MODE_PRIVATE replaces any earlier content of the file.
			FileOutputStream out = ctx.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			try {
				out.write(saveToString().getBytes());
			} finally {
				
				out.close();
				FileOperation = false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileOperation = false;
	}

	public void ReadFromFile(Context ctx)
	{
		try {
			FileOperation = true;
			// On first run the file is absent; the FileNotFoundException is caught and the map is
			// left as it was.
			FileInputStream in = ctx.openFileInput(FILE_NAME);
			
			try {
				mData.load(in);					
				
			}  catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOperation = false;
			}
		} catch (FileNotFoundException e) {
			// no saved data yet
		} 
		FileOperation = false;
	}
	
}
