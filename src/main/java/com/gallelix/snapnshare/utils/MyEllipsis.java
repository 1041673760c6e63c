/*
 * Shortens text for fixed-width labels. getEllipsis cuts to a limit that grows with narrow
 * letters, and getPaddedText cuts or dot-pads to a target width.
 */
package com.gallelix.snapnshare.utils;

public class MyEllipsis 
{
	public static String getEllipsis(String original, int scale)
	{
		int max = (int) (scale + (Math.ceil(original.replaceAll("[^iIl]","").length()/2.0)));
		String ret = original;
		
		if(original.length() >max)
		{
			ret = original.substring(0, max-3) + "...";
		}
		return ret;
	}
	
	public static String getPaddedText(String original, int scale)
	{
		String ret = original;
		
		if(original.length() > scale)
		{
			ret = original.substring(0, scale-3) + "...";
		}
		else if(original.length() < scale)
		{
			// Padded text ends one short of scale: "abc" at scale 8 becomes "abc ..." (7
			// characters).
			ret = original + " " + getDots(scale-original.length()-2);
		}
		return ret;
	}
	
	private static String getDots(int num)
	{
		String ret = "";
		for(int i = 0; i < num; i++)
		{
			ret += ".";
		}
		return ret;
	}
}
