/*
 * Gathers static helpers shared by the app: fixed notification IDs, app file locations, the UI
 * theme setting, byte-count and date formatting, SHA-256 hashing, hex conversion, little-endian
 * integer packing, stream and file copying, NFC message building, server query parsing, checks and
 * formatting for 44-character numbers, seed-to-word conversion and AES-CBC encryption. The integer
 * packers (setInt32/getInt32) underpin the length-prefixed blocks written by setBytes, read by
 * getBytes and ReadBlobFromStream, and used for the NFC payload. The 6-bit character mapping is
 * shared by getHexFromNumber and isValidNumber. AesEncrypt and AesDecrypt agree on an output that
 * starts with a 16-byte IV. Most helpers report failure by returning null, "" or false rather than
 * throwing.
 */
package com.taltaren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.taltaren.SingleApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CT
{
	/**
	 * Each notification ID is a distinct fixed value, so posting with one of them replaces only
	 * the earlier notification that used the same ID.
	 */
	public static final int NOTIFICATION_ID_PROVIDER_FOREGROUND = 1;
	public static final int NOTIFICATION_ID_NEW_FIRMWARE = 3;
	public static final int NOTIFICATION_ID_SUBSCRIPTION = 4;
	/**
	 * The chain base is larger than every other ID declared here.
	 */
	public static final int NOTIFICATION_ID_CHAIN_BASE = 0x100;

	public static final int NOTIFICATION_ID_CALL = 10;
	public static final int NOTIFICATION_ID_MSG_SUMMARY = 11;

	/**
	 * Read at call time by getErrorFiles; if it is still null there, the first path contains the
	 * text "null".
	 */
	public static String mPkgName;

	// error file
	public final static String ERROR_FILENAME = "error.log";
	public final static String PHOTO_FILENAME = "capture.jpg";

	/**
	 * Both files sit in the calling app's private files directory, which requires
	 * SingleApplication.mAppContext to be set before the call.
	 */
	public static File getErrorFile( ) { return new File( SingleApplication.mAppContext.getFilesDir( ), ERROR_FILENAME ); }
	public static File getPhotoFile( ) { return new File( SingleApplication.mAppContext.getFilesDir( ), PHOTO_FILENAME ); }
	
	public static File[] getErrorFiles( )
	{
		// The first path follows this app's package name and the other two follow fixed sibling
		// packages, all built under the data directory with the same error file name.
		return new File[]
		{
			new File( Environment.getDataDirectory( ).getAbsolutePath( ) + "/data/" + mPkgName + "/files/" + ERROR_FILENAME ),
			new File( Environment.getDataDirectory( ).getAbsolutePath( ) + "/data/com.taltaren.messaging/files/" + ERROR_FILENAME ),
			new File( Environment.getDataDirectory( ).getAbsolutePath( ) + "/data/com.taltaren.calling/files/" + ERROR_FILENAME )
		};
	}
	public static File getConnectionFile( )
	{
		return new File( "/system/etc/taltaren/connection.xml" );
	}
	
	/**
	 * Returns the absolute path of the shared public DCIM directory on external storage.
	 */
	public static String getImagesDir( )
	{
		return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM ).getAbsolutePath( );
	}
	
	// the theme is read from the provider package's preferences when available
	public static int getCurrentTheme( Context ctx )
	{
		Context contextProvider = null;
		// Any failure here, for example the provider package not being installed, is swallowed, so
		// the lookup falls back to the caller's own context.
		try { contextProvider = ctx.getApplicationContext( ).createPackageContext( "com.taltaren.provider", Context.CONTEXT_IGNORE_SECURITY ); } catch (Exception e) { }
		if( contextProvider == null )
			contextProvider = ctx;
		
		// MODE_MULTI_PROCESS makes the preferences re-read values written by another process; a
		// missing "theme" key yields 0.
		SharedPreferences prefs = contextProvider.getSharedPreferences( "ui_prefs", Context.MODE_MULTI_PROCESS );
		return prefs.getInt( "theme", 0 );
	}
	
	// *********************************************************************************************
	// screen utilities
	public static int getStatusBarHeight( Context ctx )
	{
		// getIdentifier returns 0 when the platform has no such dimension, and in that case the
		// method returns a height of 0.
		int nResourceId = ctx.getResources( ).getIdentifier( "status_bar_height", "dimen", "android" );
		if( nResourceId > 0 )
			return ctx.getResources( ).getDimensionPixelSize( nResourceId );
		
		return 0;
	}
	
	// *********************************************************************************************
	// string utilities
	public static String humanReadableByteCount( long bytes, boolean si )
	{
	    // With si the units step by 1000 and use "kB"; without it they step by 1024 and use "KiB".
	    int unit = si ? 1000 : 1024;
	    if( bytes < unit )
	    	return bytes + " B";
	    
	    // exp is the power of the unit that fits below the value; for 1536 bytes with si false,
	    // log(1536)/log(1024) is about 1.06, which truncates to 1.
	    int exp = (int)( Math.log( bytes ) / Math.log( unit ) );
	    // exp-1 indexes the prefix string, so exp 1 gives "K" (plus "i" as "Ki"), and a full long
	    // value can reach at most "E".
	    String pre = new StringBuilder( ).append( ( si ? "kMGTPE" : "KMGTPE" ).charAt( exp-1 ) ).append( si ? "" : "i" ).toString( );
	    // Continuing the example, 1536 / 1024 prints as "1.5 KiB"; String.format uses the default
	    // locale, so the decimal separator can differ.
	    return String.format( "%.1f %sB", bytes / Math.pow( unit, exp ), pre );
	}

	public static String humanReadableDateTime( long unixSeconds, String strYesterday )
	{
		// The current zone offset is applied to both instants, so each one becomes a count of
		// local days since the epoch and the two can be compared as whole days.
		long lOffSet = TimeZone.getDefault( ).getOffset( System.currentTimeMillis( ) );
		long lCurrentDayNumber = ( System.currentTimeMillis( ) + lOffSet ) / ( 24 * 3600 * 1000 );
		long lRecvDayNumber = ( unixSeconds * 1000 + lOffSet ) / ( 24 * 3600 * 1000 );

		CharSequence strRes;
		// Same day gives " 14:05", with the leading space kept. The previous day gives
		// strYesterday followed by " 14:05".
		if( lCurrentDayNumber == lRecvDayNumber )
			strRes = DateFormat.format( " kk:mm", unixSeconds * 1000 );
		else if( lCurrentDayNumber == lRecvDayNumber + 1 )
			strRes = strYesterday + DateFormat.format( " kk:mm", unixSeconds * 1000 );
		else
		{
			long lDayDiff = lCurrentDayNumber - lRecvDayNumber;
			// A gap of 2 to 5 days shows the weekday, a gap under 365 days shows the month name,
			// and older instants show only "MM.yyyy"; instants in the future give a negative gap
			// and take the weekday format.
			if( lDayDiff < 6 )
				strRes = DateFormat.format( "EEEE dd, kk:mm", unixSeconds * 1000 );
			else if( lDayDiff < 365 )
				strRes = DateFormat.format( "MMMM dd, kk:mm", unixSeconds * 1000 );
			else
				strRes = DateFormat.format( "MM.yyyy", unixSeconds * 1000 );
		}

		return strRes.toString( );
	}

	// *********************************************************************************************
	// MessageDigest utilities

	@Deprecated
	public static byte[] getMD5( byte[] source )
	{
		// Despite the MD5 names, all three deprecated methods delegate to SHA-256, so they return
		// 32 bytes or 64 hex characters.
		return getSHA256( source );
	}

	@Deprecated
	public static byte[] getMD5( byte[] source, int offset, int len )
	{
		return getSHA256( source, offset, len );
	}

	@Deprecated
	public static String getStringMD5( String s )
	{
		return getStringSHA256( s );
	}

	/**
	 * Returns null only when the platform has no SHA-256 implementation.
	 */
	public static byte[] getSHA256( byte[] source )
	{
	    MessageDigest md;
	    byte[] res = null;
		try
		{
			md = MessageDigest.getInstance( "SHA-256" );
			md.reset( );
			md.update( source );
			res = md.digest( );
		} catch( NoSuchAlgorithmException e ) { e.printStackTrace( ); }

		return res;
	}

	public static byte[] getSHA256( byte[] source, int offset, int len )
	{
	    MessageDigest md;
	    byte[] res = null;
		try
		{
			md = MessageDigest.getInstance( "SHA-256" );
			md.reset( );
			md.update( source, offset, len );
			res = md.digest( );
		} catch( NoSuchAlgorithmException e ) { e.printStackTrace( ); }

		return res;
	}

	public static String getStringSHA256( String strPasswordUTF8 )
	{
		// The string is encoded with the platform default charset and the digest is rendered as
		// lowercase hex.
		return bytesToHex( getSHA256( strPasswordUTF8.getBytes( ) ) );
	}

	@Deprecated
	public static String getFileMD5( String fullPathFileName )
	{
		return getFileSHA256( fullPathFileName );
	}

	public static String getFileSHA256( String fullPathFileName )
	{
		final String TAG = "getFileSHA256";

		InputStream fileStream = null;
		try
		{
			// A missing file gives "" rather than an exception, and so does a read error further
			// down.
			fileStream = new FileInputStream( fullPathFileName );
		}
		catch( FileNotFoundException e1 )
		{
			Log.d( TAG, "file not found:" + fullPathFileName );
			return "";
		}

		byte[] buffer = new byte[ 1024 ];
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance( "SHA-256" );
		}
		catch( NoSuchAlgorithmException e ) { e.printStackTrace(); }

		int numRead = 0;

		// Reads 1 KiB chunks until read returns -1; a zero-length read adds nothing to the digest.
		while( numRead != -1 )
		{
			try
			{
				numRead = fileStream.read( buffer );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				try { fileStream.close(); } catch( IOException e2 ) { }
				return "";
			}
			if( numRead > 0 )
				md.update( buffer, 0, numRead );
		}
		try
		{
			fileStream.close();
		} catch( IOException e ) { e.printStackTrace( ); }

		// ConvertHashToString produces uppercase hex, so it is lowercased here to match
		// bytesToHex.
		String flHash = ConvertHashToString( md.digest( ) ).toLowerCase( );
		return flHash;
	}

	public static String ConvertHashToString( byte[] md5Bytes )
	{
		String result = "";
		// Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded pair;
		// for byte 0x0A, 0x10A gives "10a" and then "0a".
		for( int i = 0; i < md5Bytes.length; i++ )
			result += Integer.toString( ( md5Bytes[ i ] & 0xff ) + 0x100, 16 ).substring( 1 );
		return result.toUpperCase( );
	}

	// *********************************************************************************************
	// Hex utilities
	public static String bytesToHex( byte[] bytes )
	{
	    final int len = bytes.length;
	    // Each byte becomes two lowercase hex digits, so the capacity is twice the length.
	    final StringBuilder sb = new StringBuilder( len << 1 );
	    for(int j = 0; j < len; j++)
	    {
	        sb.append( Character.forDigit(( bytes[ j ] & 0xf0 ) >> 4, 16 ));
	        sb.append( Character.forDigit( bytes[ j ] & 0x0f, 16 ));
	    }
	    return sb.toString( );
	}

	public static String bytesToHexHuman( byte[] bytes, int nGroupSize )
	{
	    final int len = bytes.length;
	    final StringBuilder sb = new StringBuilder( len << 1 );
	    for(int j = 0; j < len; j++)
	    {
            if( j > 0 )
            {
            	// A newline replaces the colon at each group boundary; with group size 4, six
            	// bytes give "00:11:22:33\n44:55". A group size of 0 or less uses colons only.
            	if( nGroupSize > 0 && j % nGroupSize == 0 )
            		sb.append( "\n" );
            	else
		            sb.append( ":" );
            }
	        sb.append( Character.forDigit(( bytes[ j ] & 0xf0 ) >> 4, 16 ));
	        sb.append( Character.forDigit( bytes[ j ] & 0x0f, 16 ));
	    }
	    return sb.toString( );
	}

	public static String bytesToHexHuman( byte[] bytes, int offset, int len )
	{
	    // Formats len bytes starting at offset, always joined by colons with no grouping; the
	    // caller must keep offset+len within the array.
	    final StringBuilder sb = new StringBuilder( len << 1 );
	    for(int j = 0; j < len; j++)
	    {
            if( j > 0 )
		         sb.append( ":" );
	        sb.append( Character.forDigit(( bytes[ j + offset ] & 0xf0 ) >> 4, 16 ));
	        sb.append( Character.forDigit( bytes[ j + offset ] & 0x0f, 16 ));
	    }
	    return sb.toString( );
	}

	public static String shortsToHexHuman( short[] bytes, int offset, int len )
	{
	    final StringBuilder sb = new StringBuilder( len << 1 );
	    for(int j = 0; j < len; j++)
	    {
            if( j > 0 )
		         sb.append( ":" );
	        // Each short prints as four hex digits from its high nibble down, so a negative short
	        // such as -1 gives "ffff".
	        sb.append( Character.forDigit(( bytes[ j + offset ] & 0xf000 ) >> 12, 16) );
	        sb.append( Character.forDigit(( bytes[ j + offset ] & 0x0f00 ) >> 8, 16) );
	        sb.append( Character.forDigit(( bytes[ j + offset ] & 0x00f0 ) >> 4, 16) );
	        sb.append( Character.forDigit( bytes[ j + offset ] & 0x000f, 16) );
	    }
	    return sb.toString( );
	}

	public static byte[] hexToBytes( String s )
    {
        int len = s.length( );
        byte[] data = new byte[ len / 2 ];
        // Stops before an unpaired last character, so an odd-length string drops it and the array
        // holds len/2 bytes.
        for( int i = 0; i + 1 < len; i += 2 )
            data[ i / 2 ] = (byte)(( Character.digit( s.charAt( i ), 16) << 4 ) +
                                 ( Character.digit( s.charAt( i + 1 ), 16 ) ));
        return data;
    }

	public static int getInt16( byte b[], int offset )
	{
		// The low byte comes first (little-endian). getInt32 wraps into a negative int when the
		// top byte is 0x80 or more, because its last term overflows int.
		return	( b[ offset + 0 ] & 0xFF ) + ( ( b[ offset + 1 ] & 0xFF ) * 0x0100 );
	}

	public static void setInt16( byte b[], int offset, int val )
	{
		b[ offset + 0 ] = (byte)(val & 0xFF );
		b[ offset + 1 ] = (byte)(( val >> 8 ) & 0xFF );
	}

	public static int getInt32( byte b[], int offset )
	{
		return	( b[ offset + 0 ] & 0xFF ) + ( ( b[ offset + 1 ] & 0xFF ) * 0x0100 ) + ( ( b[ offset + 2 ] & 0xFF ) * 0x010000 ) + ( ( b[ offset + 3 ] & 0xFF ) * 0x01000000 );
	}

	public static void setInt32( byte b[], int offset, int val )
	{
		b[ offset + 0 ] = (byte)(( val       ) & 0xFF );
		b[ offset + 1 ] = (byte)(( val >>  8 ) & 0xFF );
		b[ offset + 2 ] = (byte)(( val >> 16 ) & 0xFF );
		b[ offset + 3 ] = (byte)(( val >> 24 ) & 0xFF );
	}

	public static long getInt64( byte b[], int offset )
	{
		// Terms from the fourth byte on use long constants, so the upper bytes add in 64-bit
		// arithmetic.
		return	( b[ offset + 0 ] & 0xFF ) + ( ( b[ offset + 1 ] & 0xFF ) * 0x0100 ) + ( ( b[ offset + 2 ] & 0xFF ) * 0x010000 ) + ( ( b[ offset + 3 ] & 0xFF ) * 0x01000000L ) +
				( ( b[ offset + 4 ] & 0xFF ) * 0x0100000000L ) + ( ( b[ offset + 5 ] & 0xFF ) * 0x010000000000L ) + ( ( b[ offset + 6 ] & 0xFF ) * 0x01000000000000L ) + ( ( b[ offset + 7 ] & 0xFF ) * 0x0100000000000000L );
	}

	public static void setInt64( byte b[], int offset, long val )
	{
		b[ offset + 0 ] = (byte)(( val       ) & 0xFF );
		b[ offset + 1 ] = (byte)(( val >>  8 ) & 0xFF );
		b[ offset + 2 ] = (byte)(( val >> 16 ) & 0xFF );
		b[ offset + 3 ] = (byte)(( val >> 24 ) & 0xFF );
		b[ offset + 4 ] = (byte)(( val >> 32 ) & 0xFF );
		b[ offset + 5 ] = (byte)(( val >> 40 ) & 0xFF );
		b[ offset + 6 ] = (byte)(( val >> 48 ) & 0xFF );
		b[ offset + 7 ] = (byte)(( val >> 56 ) & 0xFF );
	}

	// writes a length-prefixed byte block, returns the offset after it
	public static int setBytes( byte b[], int offset, byte s[] )
	{
		// A null block writes nothing and returns the offset unchanged, so readers will not find a
		// length prefix there.
		if( s == null )
			return offset;

		// Layout is a 4-byte little-endian length followed by the bytes; writing "ab" at 0 fills
		// 02 00 00 00 61 62 and returns 6. The caller must size b to fit.
		setInt32( b, offset, s.length );
		System.arraycopy( s, 0, b, offset + 4, s.length );
		return offset + 4 + s.length;
	}

	public static byte[] getBytes( byte b[], int offset )
	{
		// Returns null when the prefix or the declared block would run past the array.
		if( offset + 4 > b.length )
			return null;
		int nLen = getInt32( b, offset );
		if( offset + 4 + nLen > b.length )
			return null;
		// A negative length can pass the bound check above, so this check also rejects it, along
		// with any length over 256 KiB.
		if( nLen < 0 || nLen > 256 * 1024 )
			return null;

		byte[] arr = new byte[ nLen ];
		System.arraycopy( b, offset + 4, arr, 0, nLen );
		return arr;
	}

	public static boolean isNetworkAvailable( Context context )
	{
	    final ConnectivityManager connectivityManager = ( (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) );
	    if( connectivityManager != null )
	    {
            final NetworkInfo[] networkInfoes = connectivityManager.getAllNetworkInfo( );
            if( networkInfoes != null )
            {
                // A single connected network of any type is enough to return true.
                for( NetworkInfo ni : networkInfoes )
                {
                    if( ni.isConnected( ) )
                    {
                        return true;
                    }
                }
            }
	    }
	    Log.d( "isNetworkAvailable", "Network not connected" );
	    return false;
	}

	public static void removeFile( String fileName )
	{
		try
		{
		    File file = new File( fileName ); 
		    // Only regular files are deleted; directories and missing paths are left alone, and
		    // the result of delete is ignored.
		    if( file.exists( ) && file.isFile( ))
		        file.delete( );
		}
		catch( Exception e )
		{
			e.printStackTrace( );
		}
	}

	public static byte[] readAllFromStream( InputStream is )
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );

			byte[] buffer = new byte[ 1024 ];
			int nRead;
			// Reads until end of stream. The stream is not closed here and stays owned by the
			// caller, and any exception gives null instead of partial data.
			while(( nRead = is.read( buffer )) != -1 )
				baos.write( buffer, 0, nRead );

			return baos.toByteArray( );
		}
		catch( Exception e )
		{
			return null;
		}
	}
	
	public static boolean CopyFile( File fileFrom, File fileTo )
	{
		// try-with-resources closes both streams even when a read or write throws; an existing
		// target file is overwritten.
		try( InputStream in = new FileInputStream( fileFrom );
			 OutputStream out = new FileOutputStream( fileTo ) )
		{

			byte[] buf = new byte[1024];
			int len;
			while( ( len = in.read( buf ) ) > 0 )
				out.write(buf, 0, len);
			in.close( );
			out.close( );

			return true;
		}
		catch( Exception e )
		{
			Log.e( "CT", "Failed to copy file", e );
			return false;
		}
	}
	
	/**
	 * Output holder filled by ParseAddressPortFromQuery.
	 */
	public static class SrvAddressPort
	{
		public String sAddress = null;
		public int nPort = 0;
	}
	
	/**
	 * Uppercase hex digits used by getHexFromNumber, whereas Character.forDigit elsewhere yields
	 * lowercase.
	 */
	private static char[] digits =
		  {	'0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B',
			'C', 'D', 'E', 'F' };

	public static NdefMessage createNdefMessage( String strPackage, String strFuncName, byte[] bData )
	{
		NdefRecord appRecord = NdefRecord.createApplicationRecord( strPackage );
		byte[] funcBytes = strFuncName.getBytes( );

		// Each block needs 4 bytes of length plus its data, so the payload is sized exactly for
		// the function name and the optional data.
		int nSize = 4 + funcBytes.length;
		if( bData != null )
			nSize += 4 + bData.length;

		byte[] pay = new byte[ nSize ];
		int nCurrUsed = setBytes( pay, 0, funcBytes );
		if( bData != null )
			setBytes( pay, nCurrUsed, bData );

		// The payload is one length-prefixed function name, optionally followed by one
		// length-prefixed data block; the name is encoded with the platform default charset.
		NdefRecord taltarenRecord = new NdefRecord( NdefRecord.TNF_MIME_MEDIA, "application/taltaren".getBytes( ), new byte[]{ }, pay );
		// The MIME record comes first and the application record second.
		NdefMessage msg = new NdefMessage( new NdefRecord[]{ taltarenRecord, appRecord } );
		return msg;
	}

	// parses "srv_address=<addr>[&srv_port=<port>]", the port defaults to 443
	public static boolean ParseAddressPortFromQuery( String sParam, SrvAddressPort res )
    {
		// Only input that begins with the address key is accepted; anything else returns false and
		// leaves res untouched.
		if( !sParam.startsWith( "srv_address=" ) )
			return false;

		final int nSrvAddr = "srv_address=".length( );
		final String gsParamPrt = "&srv_port=";
        // The port key is searched only after the address key, so "srv_address=h&srv_port=8080"
        // yields address "h" and port 8080.
        final int nPort = sParam.indexOf( gsParamPrt, nSrvAddr );
        if( nPort >= 0 )
		{
			res.sAddress = sParam.substring( nSrvAddr, nPort );
			try
			{
				// A port that does not parse, such as "abc", falls back to the default port.
				res.nPort = Integer.parseInt( sParam.substring( nPort + gsParamPrt.length( ) ));
            }
            catch( Exception e ) { res.nPort = 0x01BB; }
		}
		else 
			res.sAddress = sParam.substring( nSrvAddr );

        // A parsed port of 0 is also replaced by the default. Without a port segment nPort keeps
        // whatever res already held, so a fresh holder gets the default.
        if( res.nPort == 0 )
            res.nPort = 0x01BB;
        
        return true;
    }

	// reads a 4-byte little-endian length followed by that many bytes
	public static byte[] ReadBlobFromStream( InputStream is )
	{
		try
		{
			byte[] len = new byte[ 4 ];
			int nTotal = 0;

			// read may return fewer bytes than asked, so this loops until all 4 prefix bytes
			// arrive; end of stream before then gives null.
			while( nTotal < len.length )
			{
				int nRead = is.read( len, nTotal, len.length - nTotal );
				if( nRead <= 0 )
				{
					Log.i( "CT", "ReadBlobFromStream > no more data" );
					return null;
				}
				nTotal += nRead;
			}

			int nSize = CT.getInt32( len, 0 );
			// A negative length (top byte of 0x80 or more) or one over 4 MiB is rejected before
			// allocating.
			if( nSize < 0 || nSize > 4 * 1024 * 1024 )
				return null;

			byte[] resp = new byte[ nSize ];
			// nLen tracks the bytes still missing, so each read fills only the rest of the buffer;
			// a stream that ends early gives null instead of a short array.
			for( int nCopied = 0, nLen = nSize; nCopied < resp.length; )
			{
				int nRead = is.read( resp, nCopied, nLen );
				if( nRead <= 0 )
				{
					Log.i( "CT", "ReadBlobFromStream > no more data" );
					return null;
				}
				nCopied += nRead;
				nLen -= nRead;
			}

			return resp;
		}
		catch( IOException e )
		{
			Log.e( "CT", "ReadBlobFromStream > Failed to read" + e.getMessage( ) );
		}

		return null;
	}

	// decodes the number's 6-bit characters and returns the first 8 hex digits
	public static String getHexFromNumber( String number )
	{
		// At least 8 characters are required, and any character outside the 64-value alphabet also
		// gives "".
		if( number == null || number.length( ) < 8 )
			return "";

		String hex = "";

		int n1 = 0;
		int n2 = 0;
		// Stops as soon as 8 hex digits are produced, so only the first 6 characters (36 bits) are
		// ever needed.
		for( int i = 0; i < number.length( ) && hex.length( ) < 8; )
		{
			// n2 counts the pending bits at the bottom of n1. Whenever 4 or more are pending, the
			// top 4 of them become one hex digit before another character is read.
			if( n2 >= 4 )
			{
				hex += digits[ ( n1 >> ( n2 - 4 ) ) & 0xF ];
				n2 -= 4;
				continue;
			}

			// 'A'-'Z' map to 0-25, 'a'-'z' to 26-51, '0'-'9' to 52-61, '+' to 62 and '-' to 63.
			// For "BA...", B gives bits 000001 and the output starts "0", then A adds 000000 and
			// the output continues "40".
			char c = number.charAt( i++ );
			if( c >= 'A' && c <= 'Z' )
				n1 = ( n1 << 6 ) | ( c - 'A' );
			else if( c >= 'a' && c <= 'z' )
				n1 = ( n1 << 6 ) | ( c - 'a' + 26 );
			else if( c >= '0' && c <= '9' )
				n1 = ( n1 << 6 ) | ( c - '0' + 52 );
			else if( c == '+' )
				n1 = ( n1 << 6 ) | ( 62 );
			else if( c == '-' )
				n1 = ( n1 << 6 ) | ( 63 );
			else
				return "";
			n2 += 6;
		}
		return hex;
	}

	// a valid number has 44 characters whose 6-bit values XOR to zero
	public static boolean isValidNumber( String number )
	{
		if( number == null )
			return false;
		if( number.length( ) != 44 )
			return false;

		// XORs the 6-bit value of every character; for example, 44 'A' characters give 0 and are
		// valid, while one 'B' among them leaves 1.
		int nCrc = 0;
		for( int i = 0; i < number.length( ); )
		{
			char c = number.charAt( i++ );
			int curr;
			if( c >= 'A' && c <= 'Z' )
				curr = c - 'A';
			else if( c >= 'a' && c <= 'z' )
				curr = ( c - 'a' + 26 );
			else if( c >= '0' && c <= '9' )
				curr = ( c - '0' + 52 );
			else if( c == '+' )
				curr = 62;
			else if( c == '-' )
				curr = 63;
			else
				return false;

			nCrc ^= ( curr & 63 );
		}
		return nCrc == 0;
	}

	public static String numberToSections( String number )
	{
		String res = "";
		if( number == null )
			return res;
		// The length must be a multiple of four, since substring(i, i + 4) throws otherwise.
		for( int i = 0; i < number.length( ); i += 4 )
		{
			// Groups are joined by spaces, but a newline comes before the seventh group, so 44
			// characters print as six groups, a line break, then five groups.
			if( i == 24 )
				res += "\n";
			else if( res.length( ) != 0 )
				res += " ";
			res += number.substring( i, i + 4 );
		}
		return res;
	}

	// splits the seed into 11-bit word indexes and appends a checksum word
	public static String seedToString( String[] mems, byte[] f )
	{
		if( mems == null || f == null )
			return "";

		// b accumulates the XOR of every emitted index and becomes the final checksum word.
		int b = 0;
		String res = "";
		// n holds pending bits, least significant first, and u counts the bits left in n before
		// byte q is added. One extra iteration with a zero byte flushes the last partial index.
		for( int n = 0, u = 0, q = 0; q <= f.length; q++ )
		{
			int c = ( ( q < f.length ) ? ( f[ q ] & 0xFF ) : 0 );
			n |= c << u;
			// At most one 11-bit index is taken per byte, and u stays below 11. A 16-byte seed
			// gives 12 indexes (132 bits, the last one zero-padded) plus the checksum, so 13
			// words.
			if( u + 8 >= 11 )
			{
				if( res.length( ) > 0 )
					res += " ";
				res += mems[ n & 0x7FF ];
				b ^= ( n & 0x7FF );
				n >>= 11;
				u -= 3;
			}
			else
				u += 8;
		}

		// Indexes reach 0x7FF, so mems needs at least 2048 entries.
		res += " " + mems[ b & 0x7FF ];
		return res;
	}

    private static final String AES_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int AES_IV_SIZE = 16;

    /**
     * A fixed 16-byte IV built from ASCII characters, used only by the fallback in AesDecrypt.
     */
    private static final byte[] LEGACY_IV = "0000000000000000".getBytes( );

    // output is the random IV followed by the ciphertext
    public static byte[] AesEncrypt( byte[] source, byte[] key )
    {
        if( source == null || source.length == 0 )
            return null;

        try
        {
            // Each call draws a fresh random IV from SecureRandom, so encrypting the same data
            // twice gives different output.
            byte[] iv = new byte[ AES_IV_SIZE ];
            new SecureRandom( ).nextBytes( iv );

            Cipher cipher = Cipher.getInstance( AES_CIPHER_ALGORITHM, "BC" );
            cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( iv ));

            // PKCS5 padding always adds 1 to 16 bytes; a 20-byte source gives 32 bytes of
            // ciphertext, and with the IV prefix 48 bytes are returned.
            byte[] encrypted = cipher.doFinal( source, 0, source.length );
            byte[] res = new byte[ encrypted.length + AES_IV_SIZE ];
            System.arraycopy( iv, 0, res, 0, AES_IV_SIZE );

            System.arraycopy( encrypted, 0, res, AES_IV_SIZE, encrypted.length );
            return res;
        }
        catch( Exception e )
        {
            // Any failure, such as a key that is not 16, 24 or 32 bytes or a missing "BC"
            // provider, is logged and returns null.
            Log.e( "CT", e.getMessage( ) );
        }
        return null;
    }

    public static byte[] AesEncrypt( byte[] sourceData, int offset, int count, byte[] key )
    {
        // Only the whole array is checked for emptiness; offset and count go to doFinal unchecked,
        // and a bad range falls into the catch and returns null.
        if( sourceData == null || sourceData.length == 0 )
            return null;

        try
        {
            byte[] iv = new byte[ AES_IV_SIZE ];
            new SecureRandom( ).nextBytes( iv );

            Cipher cipher = Cipher.getInstance( AES_CIPHER_ALGORITHM, "BC" );
            cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( iv ));

            byte[] encrypted = cipher.doFinal( sourceData, offset, count );
            byte[] res = new byte[ encrypted.length + AES_IV_SIZE ];
            System.arraycopy( iv, 0, res, 0, AES_IV_SIZE );

            System.arraycopy( encrypted, 0, res, AES_IV_SIZE, encrypted.length );
            return res;
        }
        catch( Exception e )
        {
            Log.e( "CT", e.getMessage( ) );
        }
        return null;
    }

    // falls back to the fixed legacy IV when the data has no IV prefix
    public static byte[] AesDecrypt( byte[] sourceData, byte[] key )
    {
        // Anything shorter than one IV cannot hold an IV prefix and returns null right away.
        if( sourceData == null || sourceData.length < 16 )
            return null;

        try
        {
            byte[] iv = new byte[ AES_IV_SIZE ];
            // The first 16 bytes are taken as the IV and the remainder as ciphertext, matching the
            // layout written by AesEncrypt.
            System.arraycopy( sourceData, 0, iv, 0, AES_IV_SIZE );

            Cipher cipher = Cipher.getInstance( AES_CIPHER_ALGORITHM, "BC" );
            cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( iv ));
            return cipher.doFinal( sourceData, AES_IV_SIZE, sourceData.length - AES_IV_SIZE );
        }
        catch( Exception aeadBadTagException )
        {
            // If the prefixed form fails for any reason, the whole buffer is retried as ciphertext
            // under the fixed legacy IV; if that also fails, null is returned.
            try
            {
                Cipher cipher = Cipher.getInstance( AES_CIPHER_ALGORITHM, "BC" );
                cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( LEGACY_IV ));
                return cipher.doFinal( sourceData, 0, sourceData.length );
            }
            catch( Exception e ){ }
        }
        return null;
    }

}
