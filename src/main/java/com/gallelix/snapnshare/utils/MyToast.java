/*
 * Shows a short toast for a string, other text, or a boxed number.
 */
package com.gallelix.snapnshare.utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast 
{
    private static Toast mToast;

	public static void showToast(Context context, Object valueObject) 
	{
		String myString = null;
		if (valueObject instanceof CharSequence || valueObject instanceof String)
		{
			myString = valueObject.toString();

		} 
		else if (valueObject instanceof Integer) 
		{
			myString = Integer.toString((Integer) valueObject);
		} 
		else if (valueObject instanceof Double) 
		{
			myString = Double.toString((Double) valueObject);
		} 
		else if (valueObject instanceof Float) 
		{
			myString = Float.toString((Float) valueObject);
		} 
		else if (valueObject instanceof Long) 
		{
			myString = Long.toString((Long) valueObject);
		} 
		else 
		{
			// Any other type shows its class name, for example "class java.util.Date", not its
			// contents.
			myString = valueObject.getClass().toString();
		}

		// Each call makes a new toast; mToast only keeps a reference to the latest one.
		mToast = Toast.makeText(context, myString, Toast.LENGTH_SHORT);
		
		mToast.show();
	}
}
