/*
 * Reports memory figures for the device and for the running process, as raw byte counts or as a
 * readable text dump. Device figures come from ActivityManager.MemoryInfo, which is queried fresh
 * on each call. The device total is the exception: it is read once and then cached in a shared
 * static field. The dump joins Runtime heap figures, Debug.MemoryInfo per-process figures and the
 * device figures, and writes each one through a Printer.
 */
package com.tencent.component.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;
import android.util.Printer;
import android.util.StringBuilderPrinter;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 内存有关的工具类，如系统总内存等。
 */
public final class MemoryUtils {

	private static final String TAG = "MemoryUtils";

	/**
	 * Null until the first successful lookup. It is volatile so the unlocked read in
	 * getSystemMaxMemory sees a value that was fully published.
	 */
	private static volatile Long sSystemMaxMemory;

	private MemoryUtils() {
	}

	public static long getSystemUsedMemory(Context context) {
		// The first call may also read the device total and cache it.
		return getSystemMaxMemory(context) - getSystemFreeMemory(context);
	}

	public static long getSystemFreeMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	/**
	 * 系统最大内存，首次获取后缓存。
	 */
	public static long getSystemMaxMemory(Context context) {
		if (sSystemMaxMemory != null) {
			return sSystemMaxMemory;
		}
		// Double-checked locking makes concurrent first callers do the lookup only once. A result
		// of 0 from a failed read is cached as well.
		synchronized (MemoryUtils.class) {
			if (sSystemMaxMemory != null) {
				return sSystemMaxMemory;
			}
			sSystemMaxMemory = obtainSystemMaxMemory(context);
			return sSystemMaxMemory;
		}
	}

	private static long obtainSystemMaxMemory(Context context) {
		long SystemTotalMemory = 0;
		// From API 16 the total comes straight from totalMem. Older devices parse the kernel's
		// meminfo file instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// 读取总内存
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			SystemTotalMemory = mi.totalMem;
		} else {
			String path = "/proc/meminfo";
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(path), 8192);
				String line = reader.readLine();
				if (line != null) {
					// The first line has the form "MemTotal: 2048000 kB". Splitting on whitespace
					// leaves the number in parts[1], so this value gives 2048000 * 1024 =
					// 2097152000 bytes.
					String[] parts = line.split("\\s+");
					// The 1024L literal makes the product a long, so it cannot overflow int. A
					// parse or index failure is caught below and leaves the result at 0.
					SystemTotalMemory = Integer.valueOf(parts[1]).intValue() * 1024L;
				}
			} catch (Throwable t) {
				LogUtils.i(TAG, "fail to obtain system total memory", t);
			} finally {
				IOUtils.closeSilently(reader);
			}
		}
		// This is 0 if the file is empty or could not be read.
		return SystemTotalMemory;
	}

	public static long getSystemLowMemoryThreshold(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.threshold;
	}

	public static boolean isSystemLowMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.lowMemory;
	}

	public static long getTotalMemory() {
		// The Runtime figures describe only this VM's heap, not device memory.
		return Runtime.getRuntime().totalMemory();
	}

	public static long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public static long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public static String dumpMemoryStats(Context context) {
		StringBuilder builder = new StringBuilder();
		dumpMemoryStats(context, new StringBuilderPrinter(builder));
		return builder.toString();
	}

	public static void dumpMemoryStats(Context context, Printer printer) {
		try {
			// Runtime values are in bytes and use the long format overload.
			printer.println("totalMemory: "
					+ format(context, Runtime.getRuntime().totalMemory()));
			printer.println("freeMemory: "
					+ format(context, Runtime.getRuntime().freeMemory()));
			printer.println("maxMemory: "
					+ format(context, Runtime.getRuntime().maxMemory()));

			Debug.MemoryInfo mem = new Debug.MemoryInfo();
			Debug.getMemoryInfo(mem);

			// Debug.MemoryInfo values are in kB, so they go through the int overload, which scales
			// them to bytes.
			printer.println("totalPss: " + format(context, mem.getTotalPss()));
			printer.println("totalPrivateDirty: "
					+ format(context, mem.getTotalPrivateDirty()));
			printer.println("totalSharedDirty: "
					+ format(context, mem.getTotalSharedDirty()));

			printer.println("dalvikPss: " + format(context, mem.dalvikPss));
			printer.println("dalvikPrivateDirty: "
					+ format(context, mem.dalvikPrivateDirty));
			printer.println("dalvikSharedDirty: "
					+ format(context, mem.dalvikSharedDirty));

			printer.println("nativePss: " + format(context, mem.nativePss));
			printer.println("nativePrivateDirty: "
					+ format(context, mem.nativePrivateDirty));
			printer.println("nativeSharedDirty: "
					+ format(context, mem.nativeSharedDirty));

			printer.println("otherPss: " + format(context, mem.otherPss));
			printer.println("otherPrivateDirty: "
					+ format(context, mem.otherPrivateDirty));
			printer.println("otherSharedDirty: "
					+ format(context, mem.otherSharedDirty));

			printer.println("systemTotalMemory: "
					+ format(context, getSystemUsedMemory(context)));
			printer.println("systemFreeMemory: "
					+ format(context, getSystemFreeMemory(context)));
			printer.println("systemLowMemoryThreshold: "
					+ format(context, getSystemLowMemoryThreshold(context)));
			printer.println("systemMaxMemory: "
					+ format(context, getSystemMaxMemory(context)));
		} catch (Throwable t) {
			LogUtils.d(TAG, "fail to dump memory stats.", t);
		}
	}

	private static String format(Context context, int sizeKb) {
		// Multiplying by 1024L promotes the value to long. For example, 3000000 kB becomes
		// 3072000000 bytes without overflow.
		return format(context, sizeKb * 1024L);
	}

	private static String format(Context context, long sizeBytes) {
		return Formatter.formatFileSize(context, sizeBytes);
	}

}
