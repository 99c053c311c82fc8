/*
 * Wraps android.util.Log behind a level bitmask, so each message passes two gates: the
 * process-wide flags D, V, I, W and E, and the calling ILogger's own mask. The flags mirror the
 * static level and are rebuilt by setLogLevel. reloadLogLevel calls setLogLevel after reading a
 * level from a file on external storage. A flag file there limits that reload to once per class
 * load, since the static initializer deletes it. Messages go to OutputLog subclasses, one per
 * Android level, which cut long text into 1024-character pieces before calling android.util.Log.
 */
package com.branolix.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class Log {
	/**
	 * 31 is 0x1F, every bit from L_D to L_E, so all five levels are on until a new level is set.
	 */
	private static int level = 31;
	
	/**
	 * Largest piece, in characters, handed to android.util.Log in one call.
	 */
	private static final int MAX_OUT_LEN = 1024;
	private static final String mLevelFile = "/mnt/sdcard/com.branolix.starter.log.level";
	private static final String mFlagFile = "/mnt/sdcard/com.branolix.starter.flag";
	private static final String TAG = "MY_LOG";
	
	/**
	 * -1 has all bits set, so a logger returning L_A passes every mask test in the methods below.
	 */
	public static final int L_A = -1;
	public static final int L_D = 0x001;
	public static final int L_V = 0x002;
	public static final int L_I = 0x004;
	public static final int L_W = 0x008;
	public static final int L_E = 0x010;
	
	/**
	 * Computed once at class load from level, so the level must be changed through setLogLevel to
	 * keep these in step.
	 */
	public static boolean D = ((level & L_D) == L_D);
	public static boolean V = ((level & L_V) == L_V);
	public static boolean I = ((level & L_I) == L_I);
	public static boolean W = ((level & L_W) == L_W);
	public static boolean E = ((level & L_E) == L_E);
	
	static {
		// Deleting the flag at class load lets reloadLogLevel apply the level file once more in
		// this process.
		File file = new File(mFlagFile);
		if (file.exists()) {
			file.delete();
		}
	}
	
	public static void setLogLevel(int newLevel) {
		level = newLevel;
		D = ((level & L_D) == L_D);
		V = ((level & L_V) == L_V);
		I = ((level & L_I) == L_I);
		W = ((level & L_W) == L_W);
		E = ((level & L_E) == L_E);
		android.util.Log.i(TAG, "SET LOG LEVEL SUCCESSFULLY: "
				+ String.format("0x%X", getLogLevel()));
	}
	
	/**
	 * Besides returning level, logs one line for each enabled flag.
	 */
	public static int getLogLevel() {
		if (D) {
			android.util.Log.i(TAG, "Level D is set!");
		}
		
		if (V) {
			android.util.Log.i(TAG, "Level V is set!");
		}

		if (I) {
			android.util.Log.i(TAG, "Level I is set!");
		}

		if (W) {
			android.util.Log.i(TAG, "Level W is set!");
		}
		
		if (E) {
			android.util.Log.i(TAG, "Level E is set!");
		}
		
		return level;
	}
	
	public static void reloadLogLevel() {
		final File file = new File(mFlagFile);
		final File levelFile = new File(mLevelFile);
		// Returns early when the level was already applied since class load or when there is no
		// level file.
		if (file.exists() || !levelFile.exists()) {
			return;
		}
		
		android.util.Log.i(TAG, "BEGIN TO SET LOG LEVEL ...");
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(levelFile));
			String val = null;
			for (;;) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				
				// Lower-casing lets the key match in any case, and only the first loglevel= line
				// counts.
				line = line.toLowerCase();
				if (line.startsWith("loglevel=")) {
					val = line.substring("loglevel=".length()).trim();
					break;
				}
			}
			
			if (val == null) {
				return;
			}
			
			try {
				int newLevel = 0;
				try {
					// Decimal is tried first, then hex with an optional 0x prefix. "LogLevel=0x18"
					// gives 24 (W|E), while "loglevel=10" reads as decimal 10 (V|W), not hex 16.
					newLevel = Integer.parseInt(val, 10);
				} catch (Exception e) {
					if (val.startsWith("0x")) {
						val = val.substring("0x".length());
					}
					newLevel = Integer.parseInt(val, 16);
				}
				
				// The flag file is created before the level is applied. If it already exists,
				// createNewFile returns false and the level is left unchanged.
				if (file.createNewFile()) {
					setLogLevel(newLevel);
				} else {
					android.util.Log.w(TAG, "CREATE FLAG FILE FAILED!");
				}
			} catch (Exception e) {
				e.printStackTrace();
				android.util.Log.w(TAG, "CAN NOT PARSE LOG LEVEL: " + val);
			}
		} catch (Exception e) {
			e.printStackTrace();
			android.util.Log.w(TAG, "CAN NOT READ LOG LEVEL FILE!");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Each caller supplies a tag and its own L_* bitmask, which is checked in addition to the
	 * global flags.
	 */
	public static interface ILogger {
		public String tag();
		public int logLevel();
	}

	private static final ILogger mDefaultLogger = new ILogger() {
		
		public String tag() {
			return "NO_TAG_PRESENT";
		}
		
		public int logLevel() {
			return L_A;
		}
	};
	
	/**
	 * A null logger falls back to the default one, whose tag is NO_TAG_PRESENT and whose mask
	 * allows every level.
	 */
	public static void D(ILogger logger, String logline) {
		if (!D) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_D) == L_D) {
			debugLogger.write(logger.tag(), logline);
		}
	}
	
	public static void D(ILogger logger, String logline, Throwable t) {
		if (!D) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_D) == L_D) {
			debugLogger.write(logger.tag(), logline, t);
		}
	}
	
	public static void I(ILogger logger, String logline) {
		if (!I) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_I) == L_I) {
			infoLogger.write(logger.tag(), logline);
		}
	}
	
	public static void I(ILogger logger, String logline, Throwable t) {
		if (!I) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_I) == L_I) {
			infoLogger.write(logger.tag(), logline, t);
		}
	}
	
	public static void E(ILogger logger, String logline) {
		if (!E) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_E) == L_E) {
			errorLogger.write(logger.tag(), logline);
		}
	}
	
	public static void E(ILogger logger, String logline, Throwable t) {
		if (!E) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_E) == L_E) {
			errorLogger.write(logger.tag(), logline, t);
		}
	}
	
	public static void W(ILogger logger, String logline) {
		if (!W) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_W) == L_W) {
			warnLogger.write(logger.tag(), logline);
		}
	}
	
	public static void W(ILogger logger, String logline, Throwable t) {
		if (!W) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_W) == L_W) {
			warnLogger.write(logger.tag(), logline, t);
		}
	}
	
	/**
	 * Goes straight to android.util.Log.w with the throwable, with no message text and no
	 * splitting.
	 */
	public static void W(ILogger logger, Throwable t) {
		if (!W) {
			return;
		}

		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_W) == L_W) {
			android.util.Log.w(logger.tag(), t);
		}
	}
	
	public static void V(ILogger logger, String logline) {
		if (!V) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_V) == L_V) {
			verboseLogger.write(logger.tag(), logline);
		}
	}
	
	public static void V(ILogger logger, String logline, Throwable t) {
		if (!V) {
			return;
		}
		
		if (logger == null) {
			logger = mDefaultLogger;
		}
		if ((logger.logLevel() & L_V) == L_V) {
			verboseLogger.write(logger.tag(), logline, t);
		}
	}
	
	public static int ALIGN(int v, int align) {
		// Rounds v up to a multiple of align, which must be a power of two. ALIGN(1500, 1024) =
		// 2523 & ~1023 = 2048, and ALIGN(0, 1024) = 0.
		return (v + align - 1)&(~(align - 1));
	}
	
	private abstract static class OutputLog {
		void write(String tag, String logline) {
			final int len = logline.length();
			// Counts the pieces needed: 1500 characters give 2048/1024 = 2 pieces, [0, 1024) and
			// [1024, 1500). An empty line gives none, and a null line throws on length().
			final int outs = ALIGN(len, MAX_OUT_LEN)/MAX_OUT_LEN;
			for (int i = 0; i < outs; i++) {
				final int from = i*MAX_OUT_LEN;
				int end = (i + 1)*MAX_OUT_LEN;
				if (end > len) {
					end = len;
				}
				final String newStr = logline.substring(from, end);
				concreteO(tag, newStr);
			}
		}
		
		void write(String tag, String logline, Throwable t) {
			final int len = logline.length();
			final int outs = ALIGN(len, MAX_OUT_LEN)/MAX_OUT_LEN;
			for (int i = 0; i < outs; i++) {
				final int from = i*MAX_OUT_LEN;
				int end = (i + 1)*MAX_OUT_LEN;
				if (end > len) {
					end = len;
				}
				final String newStr = logline.substring(from, end);
				// The throwable goes with every piece, so a long message repeats the stack trace
				// once per piece, and an empty message writes nothing at all.
				concreteO(tag, newStr, t);
			}
		}
		
		abstract void concreteO(String tag, String logline);
		abstract void concreteO(String tag, String logline, Throwable t);
	}
	
	/**
	 * One stateless instance per level, shared by all calls.
	 */
	private final static LogD debugLogger = new LogD();
	private static class LogD extends OutputLog {

		@Override
		void concreteO(String tag, String logline) {
			android.util.Log.d(tag, logline);
		}
		
		@Override
		void concreteO(String tag, String logline, Throwable t) {
			android.util.Log.d(tag, logline, t);
		}
	}

	private final static LogI infoLogger = new LogI();
	private static class LogI extends OutputLog {

		@Override
		void concreteO(String tag, String logline) {
			android.util.Log.i(tag, logline);
		}
		
		@Override
		void concreteO(String tag, String logline, Throwable t) {
			android.util.Log.i(tag, logline, t);
		}
	}

	private final static LogV verboseLogger = new LogV();
	private static class LogV extends OutputLog {

		@Override
		void concreteO(String tag, String logline) {
			android.util.Log.v(tag, logline);
		}
		
		@Override
		void concreteO(String tag, String logline, Throwable t) {
			android.util.Log.v(tag, logline, t);
		}
	}

	private final static LogW warnLogger = new LogW();
	private static class LogW extends OutputLog {

		@Override
		void concreteO(String tag, String logline) {
			android.util.Log.w(tag, logline);
		}
		
		@Override
		void concreteO(String tag, String logline, Throwable t) {
			android.util.Log.w(tag, logline, t);
		}
	}

	private final static LogE errorLogger = new LogE();
	private static class LogE extends OutputLog {

		@Override
		void concreteO(String tag, String logline) {
			android.util.Log.e(tag, logline);
		}
		
		@Override
		void concreteO(String tag, String logline, Throwable t) {
			android.util.Log.e(tag, logline, t);
		}
	}
}
