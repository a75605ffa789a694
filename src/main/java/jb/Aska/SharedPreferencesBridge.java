/*
 * Stores and loads byte arrays in a caller-supplied SharedPreferences by keeping them as Base64
 * strings, since preferences hold strings rather than raw bytes. Every write uses commit, which
 * writes synchronously before returning.
 */
package jb.Aska;

import android.content.SharedPreferences;
import android.util.Base64;

public class SharedPreferencesBridge
{
	public Boolean Set( SharedPreferences data, String key, byte[] val )
	{
		//	Convert to Base64 first, then saves.
		String valBase64 = Base64.encodeToString( val, Base64.DEFAULT );
		SharedPreferences.Editor edit = data.edit();
		edit.putString( key, valBase64 );
		edit.commit();
		return true;
	}

	public byte[] Get( SharedPreferences data, String key )
	{
		// A missing key falls back to the empty-string default before decoding.
		String valBase64 = data.getString( key, "" );
		byte[] val = Base64.decode( valBase64.getBytes(), Base64.DEFAULT );

		return val;
	}

	public void Remove( SharedPreferences data, String key )
	{
		SharedPreferences.Editor edit = data.edit();
		edit.remove( key );
		edit.commit();
	}

	public void Clear( SharedPreferences data )
	{
		SharedPreferences.Editor edit = data.edit();
		edit.clear();
		edit.commit();
	}
}
