/*
 * Holds the debug flag and logs messages at info level under tag Aska.
 */
package jb.Aska;

import android.util.Log;

final class Global
{
	public static final boolean ___DEBUG = true;
	
	public static void Printf(String str)
	{
		Log.i("Aska", str);
	}
}
