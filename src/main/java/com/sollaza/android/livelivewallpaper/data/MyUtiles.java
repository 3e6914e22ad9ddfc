/*
 * Static helpers for an Android app. They format the current or a given time into fixed-width
 * strings, convert radians to degrees, check the external storage mount state and free space, and
 * do simple file I/O. Each time formatter reads a fresh Calendar and zero-pads every field through
 * getPaddingString. The text-file helpers come in open, write-or-read and close groups that share
 * a BufferedWriter or BufferedReader held by the caller; open returns null on failure, and the
 * line helpers treat null as failure. I/O errors in the file helpers are caught rather than
 * thrown, and show up as null or false where the method returns a value.
 */
package com.sollaza.android.livelivewallpaper.data;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

/**
 * ユーティリティ
 */
public class MyUtiles {

	/**
	 * 現在時刻
	 * @return
	 */
	public static String getNowTime() {
		// Builds HH:mm:ss on a 24-hour clock in the default time zone, so 9:05:03 becomes
		// 09:05:03.
		StringBuffer	buf = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTime( new Date() );
		buf.append( getPaddingString(cal.get( Calendar.HOUR_OF_DAY ), 2) );
		buf.append( ":" );
		buf.append( getPaddingString(cal.get( Calendar.MINUTE ), 2) );
		buf.append( ":" );
		buf.append( getPaddingString(cal.get( Calendar.SECOND ), 2) );
		return buf.toString();
	}


	/**
	 * 現在時刻
	 * @return
	 */
	public static String getNowTimeMilli() {
		StringBuffer	buf = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTime( new Date() );
		// Uses the same HH:mm:ss fields as getNowTime.
		buf.append( getPaddingString(cal.get( Calendar.HOUR_OF_DAY ), 2) );
		buf.append( ":" );
		buf.append( getPaddingString(cal.get( Calendar.MINUTE ), 2) );
		buf.append( ":" );
		buf.append( getPaddingString(cal.get( Calendar.SECOND ), 2) );
		buf.append( " " );
		// Milliseconds are padded to three digits after a space, giving a form like 09:05:03 007.
		buf.append( getPaddingString(cal.get( Calendar.MILLISECOND ), 3) );
		return buf.toString();
	}


	/**
	 * 現在時刻
	 * @return
	 */
	public static String getNowTimeFullMilli() {
		StringBuffer	buf = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTime( new Date() );
		buf.append( getPaddingString(cal.get( Calendar.YEAR ), 4) );
		// Calendar.MONTH counts from zero, so one is added: the value 2 is written as 03. The
		// whole result has the form yyyyMMdd_HHmmss_SSS, with no characters inside each part that
		// would split a file name.
		buf.append( getPaddingString(cal.get( Calendar.MONTH )+1, 2) );
		buf.append( getPaddingString(cal.get( Calendar.DAY_OF_MONTH ), 2) );
		buf.append( "_" );
		buf.append( getPaddingString(cal.get( Calendar.HOUR_OF_DAY ), 2) );
		buf.append( getPaddingString(cal.get( Calendar.MINUTE ), 2) );
		buf.append( getPaddingString(cal.get( Calendar.SECOND ), 2) );
		buf.append( "_" );
		buf.append( getPaddingString(cal.get( Calendar.MILLISECOND ), 3) );
		return buf.toString();
	}

	/**
	 * 現在時刻
	 * @return
	 */
	public static String getNowTimeFull() {
		StringBuffer	buf = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTime( new Date() );
		// Uses the same layout as getNowTimeFullMilli without the trailing _SSS part, so two calls
		// within one second return the same string.
		buf.append( getPaddingString(cal.get( Calendar.YEAR ), 4) );
		buf.append( getPaddingString(cal.get( Calendar.MONTH )+1, 2) );
		buf.append( getPaddingString(cal.get( Calendar.DAY_OF_MONTH ), 2) );
		buf.append( "_" );
		buf.append( getPaddingString(cal.get( Calendar.HOUR_OF_DAY ), 2) );
		buf.append( getPaddingString(cal.get( Calendar.MINUTE ), 2) );
		buf.append( getPaddingString(cal.get( Calendar.SECOND ), 2) );
		return buf.toString();
	}

	/**
	 * 現在時刻
	 * @return
	 */
	public static String getNowTimeFullSeparator() {
		StringBuffer	buf = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTime( new Date() );
		// Produces yyyy/MM/dd HH:mm:ss, with the month again shifted up by one from Calendar's
		// zero-based value.
		buf.append( getPaddingString(cal.get( Calendar.YEAR ), 4) );
		buf.append( "/" );
		buf.append( getPaddingString(cal.get( Calendar.MONTH )+1, 2) );
		buf.append( "/" );
		buf.append( getPaddingString(cal.get( Calendar.DAY_OF_MONTH ), 2) );
		buf.append( " " );
		buf.append( getPaddingString(cal.get( Calendar.HOUR_OF_DAY ), 2) );
		buf.append( ":" );
		buf.append( getPaddingString(cal.get( Calendar.MINUTE ), 2) );
		buf.append( ":" );
		buf.append( getPaddingString(cal.get( Calendar.SECOND ), 2) );
		return buf.toString();
	}


	/**
	 * 指定時刻
	 * @return
	 */
	public static String getNowTimeMilli( long millitime ) {
		StringBuffer	buf = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		// Formats the given epoch milliseconds instead of the current time, in the same HH:mm:ss
		// SSS layout as the overload that takes no argument.
		cal.setTime( new Date(millitime) );
		buf.append( getPaddingString(cal.get( Calendar.HOUR_OF_DAY ), 2) );
		buf.append( ":" );
		buf.append( getPaddingString(cal.get( Calendar.MINUTE ), 2) );
		buf.append( ":" );
		buf.append( getPaddingString(cal.get( Calendar.SECOND ), 2) );
		buf.append( " " );
		buf.append( getPaddingString(cal.get( Calendar.MILLISECOND ), 3) );
		return buf.toString();
	}

	/**
	 * 指定時刻(millisec)
	 * @return
	 */
	public static String getNowTimeMilliFull4File( long millitime ) {
		StringBuffer	buf = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		// Uses the same yyyyMMdd_HHmmss_SSS layout as getNowTimeFullMilli, but for the given epoch
		// milliseconds.
		cal.setTime( new Date(millitime) );
		buf.append( getPaddingString(cal.get( Calendar.YEAR ), 4) );
		buf.append( getPaddingString(cal.get( Calendar.MONTH )+1, 2) );
		buf.append( getPaddingString(cal.get( Calendar.DAY_OF_MONTH ), 2) );
		buf.append( "_" );
		buf.append( getPaddingString(cal.get( Calendar.HOUR_OF_DAY ), 2) );
		buf.append( getPaddingString(cal.get( Calendar.MINUTE ), 2) );
		buf.append( getPaddingString(cal.get( Calendar.SECOND ), 2) );
		buf.append( "_" );
		buf.append( getPaddingString(cal.get( Calendar.MILLISECOND ), 3) );
		return buf.toString();
	} 

	/**
	 * 短時刻
	 * @return
	 */
	public static String getNowTimeSmall() {
		// Produces HHmmss_SSS with no date and no colons, so 14:07:09.045 becomes 140709_045.
		StringBuffer	buf = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTime( new Date() );
		buf.append( getPaddingString(cal.get( Calendar.HOUR_OF_DAY ), 2) );
		buf.append( getPaddingString(cal.get( Calendar.MINUTE ), 2) );
		buf.append( getPaddingString(cal.get( Calendar.SECOND ), 2) );
		buf.append( "_" );
		buf.append( getPaddingString(cal.get( Calendar.MILLISECOND ), 3) );
		return buf.toString();
	}


	/**
	 * パディング文字列
	 * @param num
	 * @param digit
	 * @return
	 */
	public static String getPaddingString( int num, int digit ){
		// Left-pads with zeros until the length reaches digit. Longer values are never cut, so (7,
		// 2) gives 07 and (123, 2) stays 123.
		String tmp = Integer.toString(num);
		while ( tmp.length() < digit ) {
			tmp = "0" + tmp;
		}
		return tmp;
	}


	/**
	 * ラジアンを角度にする
	 * @param rad
	 * @return
	 */
	public static float radianToDegree( float rad ){
		// The factor is 180/π, so π/2 (about 1.5708) rad gives about 90 degrees.
		return (float)( rad * 57.2957795 );
	}


	/**
	 * SDカードマウントチェック
	 * @return true=SD利用可
	 */
	public static boolean chkSdMount(){
		boolean yesSdMount = false;
		// Only the MEDIA_MOUNTED state counts as usable; a read-only mount or any other state
		// returns false.
		if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
			yesSdMount = true;
		} else {
			yesSdMount = false;
		}
		return yesSdMount;
	}


	/**
	 * 空きのサイズが指定KB以下ならばfalse
	 * @param fileSize_kb
	 */
	public static boolean chkSdFreeSize( long fileSize_kb ){
		boolean enableSd = true;
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs( path.getAbsolutePath() );
		// 1ブロックあたりのバイト数:stat.getBlockSize()
		// 空きブロック数:stat.getAvailableBlocks()
		// 空きバイト数:stat.getBlockSize()*stat.getAvailableBlocks()
		double availableSize = stat.getAvailableBlocks() * ((double)stat.getBlockSize()/1024);
		// Free space in KB is the available block count times block size over 1024, computed in
		// double. For example, 1000 blocks of 4096 bytes give 4000 KB, and a request for exactly
		// 4000 KB already returns false because equality counts as not enough.
		if ( availableSize <= fileSize_kb ) {
			enableSd = false;
		}
		return enableSd;
	}

	/**
	 * SDカードの空き情報
	 * @return
	 */
	public static String getSdFreeSize( long fileSize_kb ){
		StringBuffer buf = new StringBuffer();
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs( path.getAbsolutePath() );
		// Here the block size is divided by 1024 in integer arithmetic before the multiply, so
		// this value and the double on the next line differ when blocks are not whole kilobytes:
		// 512-byte blocks count as 0 KB each here and 0.5 KB there.
		long availableSize = stat.getAvailableBlocks() * (stat.getBlockSize()/1024L);
		double availableSize1 = stat.getAvailableBlocks() * ((double)stat.getBlockSize()/1024);

		// Builds a multi-line text report of the raw StatFs counters, followed by both computed
		// sizes.
		buf.append("BlockSize="+stat.getBlockSize() );
		buf.append("\nBlockCount="+stat.getBlockCount() );
		buf.append("\nFreeBlocks="+stat.getFreeBlocks() );
		buf.append("\nAvailableBlocks="+stat.getAvailableBlocks() );
		buf.append("\ncalc AvailableSize="+availableSize );
		buf.append("\ncalc AvailableSize="+availableSize1 + "kb" );
		return buf.toString();
	}


	/**
	 * JPEG画像ファイルの読み込み
	 * @param filePath ファイルパス
	 * @param fileName ファイル名
	 * @return JPEGデータ
	 */
	public static byte[] readJpegFile(String filePath, String fileName, int size) {
		// The result is exactly size bytes, and a shorter file leaves the tail as zeros. A missing
		// or unreadable file gives null; errors are printed, never thrown. size must not be negative.
		byte buf[] = new byte[size];
		FileInputStream fis = null;
		int rsize = 0;
		int offset = 0;
		int restSize = size;

		try {
			fis = new FileInputStream(filePath+"/"+fileName);
			do {
				// Each read asks only for the space still left in buf. Once restSize reaches zero
				// the read returns 0 and the do-while ends; end of file returns -1 and breaks out
				// early.
				rsize = fis.read(buf, offset, restSize);
				if (rsize == -1) {
					break;
				}
				restSize = restSize - rsize;
				offset = offset + rsize;
			} while (rsize > 0);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			buf = null;
		} catch (IOException ex) {
			ex.printStackTrace();
			buf = null;
		} finally {
			// The stream is closed on every path, and a close failure is ignored so that it cannot
			// replace the data already read.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					
				}
			}
		}
		return buf;
	}



	/**
	 * ファイル書き込みオープン
	 * @param dbPath
	 * @param fname
	 * @return
	 */
	public static BufferedWriter openFileWriter( String dbPath, String fname, boolean append ){
		BufferedWriter filewriter = null;
		// With no directory the method returns null at once, and writeMessageLineString treats
		// that null as failure.
		if ( dbPath == null || dbPath.equals("") ) {
			return filewriter;
		}
		if ( fname == null || fname.equals("") ) {
			// A missing name becomes a timestamp name like yyyyMMdd_HHmmss_SSS.txt, so each such
			// call opens a new file unless two calls fall in the same millisecond.
			fname = getNowTimeFullMilli() +".txt";
		}
		try {
			// Text is encoded as UTF-8. append chooses between adding to an existing file and
			// truncating it.
			filewriter = new BufferedWriter (
					new OutputStreamWriter(
						new FileOutputStream(dbPath+"/"+fname , append), "UTF-8") );
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return null;
		}
		return filewriter;
	}
	/**
	 * Accepts null, so it can be given whatever openFileWriter returned. Closing also flushes
	 * buffered text, so lines are not sure to reach the file until this runs.
	 */
	public static void closeFileWriter( BufferedWriter filewriter ){
		if ( filewriter != null ) {
			try {
				filewriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Writes the message followed by one newline character without flushing. Returns false for a
	 * null writer or on an I/O error.
	 */
	public static boolean writeMessageLineString( BufferedWriter filewriter, String message ){
		if ( filewriter == null ) {
			return false;
		}
		try {
			filewriter.write(message);
			filewriter.write("\n");
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * ファイル読み込みオープン
	 * @param dbPath
	 * @param fname
	 * @return
	 */
	public static BufferedReader openFileReader( String dbPath, String fname ){
		BufferedReader filereader = null;
		if ( dbPath == null || dbPath.equals("") ) {
			return filereader;
		}
		if ( fname == null || fname.equals("") ) {
			fname = getNowTimeFullMilli() +".txt";
		}
		try {
			// Decodes the file as UTF-8, matching the encoding openFileWriter uses.
			filereader = new BufferedReader (
					new InputStreamReader(
						new FileInputStream(dbPath+"/"+fname), "UTF-8") );
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return null;
		}
		return filereader;
	}
	public static void closeFileReader( BufferedReader filereader ){
		if ( filereader != null ) {
			try {
				filereader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the next line without its line terminator. It returns null at end of file, for a
	 * null reader, and after an I/O error, so callers cannot tell these cases apart.
	 */
	public static String readMessageLineString( BufferedReader filereader ){
		String message = null;
		try {
			if ( filereader != null ) {
				message = filereader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return message;
	}




	/**
	 * Bitmap画像を書き込む
	 * @param bitmap
	 * @param compressOption
	 * @param filename
	 * @param compress
	 * @return
	 */
	public static boolean writePictureData(Bitmap bitmap, Bitmap.CompressFormat compressOption, String filename, int compress) {
		// An empty file name or a null bitmap returns false before any encoding starts.
		if (filename == null || filename.length() <= 0) {
			return false;
		}
	
		if (bitmap == null) {
			return false;
		}
		// A quality outside 1 to 100 is forced to 100, so 0 and 150 both become 100 while 80 stays
		// 80.
		if (compress <= 0)
			compress = 100;
		else if (compress > 100)
			compress = 100;
	
	
		byte[] data;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The whole image is compressed into memory first, so the file is opened only after the
		// encoded bytes exist.
		bitmap.compress(compressOption, compress, os );
		data = os.toByteArray();
		try {
			os.close();
		} catch (IOException e1) {
			return false;
		}
	
		FileOutputStream fos = null;
		boolean successfullyCompleted = false;
		try {
			// append is false, so an existing file is replaced. Any exception while opening or
			// writing leaves successfullyCompleted false.
			fos = new FileOutputStream(filename, false);
			fos.write(data, 0, data.length);
			successfullyCompleted = true;
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return successfullyCompleted;
	}



}
