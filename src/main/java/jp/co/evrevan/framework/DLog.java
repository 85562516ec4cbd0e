/*
 * Static logging helper over android.util.Log that prefixes each message with the caller's source
 * file and line, and optionally the thread id. Debug output is dropped unless
 * setForceDebugLog(true) was called, while info and error always log. When the Log class cannot be
 * loaded (NoClassDefFoundError), messages go to standard output or to a printed stack trace
 * instead. The tag comes from init or setAppname, and init also resets both flags to false.
 */
package jp.co.evrevan.framework;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import jp.co.evrevan.framework.util.FrameworkUtility;

public class DLog {
	private static String tag;
	private static boolean enable_force_debug_log = false;
	private static boolean enable_print_threadid = false;
	private static boolean enable_print_stacktrace_by_debug = false;
	
	
	public static void init(Context context){
		tag = "default_log";
		setAppname( context.getPackageName() );
		setForceDebugLog(false);
		setPrintThreadId(false);
	}
	
	public static void setAppname(String appname) {
		DLog.tag = appname + "_log";
	}
	
	public static void info(String text) {
		text = _make_message(text);
		try {
			Log.i(tag, text);
		}
		catch (NoClassDefFoundError e) {
			System.out.println(text);
		}
	}
	
	public static void setForceDebugLog(boolean flg) {
		DLog.enable_force_debug_log = flg;
	}
	
	public static void setPrintThreadId(boolean flg) {
		DLog.enable_print_threadid = flg;
	}
	
	public static void debug(String text) {
		_debug(text);
	}
	
	public static void debug(byte[] data) {
		_debug(FrameworkUtility.hexString(data, true));
	}
	
	/**
	 * Null elements are skipped, and each remaining element is logged as its own debug line.
	 */
	public static void debug(ArrayList<?> list) {
		for (Object o : list) {
			if (o == null) {
				continue;
			}
			_debug(o.toString());
		}
	}
	
	/**
	 * Entries whose value is null are skipped; every other entry is logged as "key : value" on its
	 * own line.
	 */
	public static void debug(Map<?, ?> list) {
		for (Map.Entry<?, ?> o : list.entrySet()) {
			Object key = o.getKey();
			Object value = o.getValue();
			if (value == null) {
				continue;
			}
			_debug(key.toString() + " : " + value.toString());
		}
	}
	
	public static void debug(int value) {
		debug(String.valueOf(value));
	}
	
	public static void debug(String[] list) {
		for (String s : list) {
			if (s == null) {
				continue;
			}
			_debug(s);
		}
	}
	
	private static void _debug(String text) {
		if (enable_force_debug_log) {
			text = _make_message(text);
			try {
				Log.d(tag, text);
			}
			catch (NoClassDefFoundError e) {
				System.out.println(text);
			}
			
			if(enable_print_stacktrace_by_debug){
				printStackTrace();
			}
		}
	}
	
	public static void printStackTrace() {
		new Throwable().printStackTrace();
	}
	
	public static void error(String text) {
		try {
			text = _make_message(text);
			Log.e(tag, text);
		}
		catch (NoClassDefFoundError e) {
			new Exception(text).printStackTrace();
		}
	}
	
	/**
	 * Unlike the other methods, this one logs with an empty message and no caller prefix, passing
	 * the exception so Log prints its stack trace.
	 */
	public static void error(Exception e) {
		try {
			Log.e(tag, "", e);
		}
		catch (NoClassDefFoundError ex) {
			e.printStackTrace();
		}
	}
	
	
	private static String _make_message(String text){
		if(text == null){
			text = "";
		}
		
		StackTraceElement[] ste = new Throwable().getStackTrace();
		String myClass = ste[0].getClassName();
		for (StackTraceElement st : ste) {
			String c = st.getClassName();
			if (c.equals(myClass) || c.equals("java.lang.reflect.Method")) {
				continue;
			}
			
			String tag = "";
			if(enable_print_threadid){
				tag = "["+Thread.currentThread().getId()+"]";
			}
			
			text = tag + "["+st.getFileName()+":"+st.getLineNumber()+"] " + text;
			break;
		}
		return text;
	}
}
