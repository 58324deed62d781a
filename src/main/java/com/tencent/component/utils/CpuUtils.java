/*
 * Detects how many logical CPUs the device has and the frequency of each one, in kilohertz, and
 * exposes the count and the per-core, highest and lowest frequencies. obtainCPU builds one shared
 * list of CPU entries the first time it is needed and caches it for the life of the process. It
 * reads each core's cpufreq file under sysfs first and parses /proc/cpuinfo only when sysfs yields
 * no entries. The max and min values are derived from that list and cached separately under the
 * same class lock.
 */
package com.tencent.component.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * CPU 相关的工具类。
 *
 */
public final class CpuUtils {

    private static final String TAG = "CpuUtils";

    /**
     * Shared "unknown" marker: dumpNumCores returns it for an unreadable core count, and the
     * max/min getters return it when no frequency was found.
     */
    public static final int UNKNOWN = 0;

    /**
     * Written only once, inside the locked block of obtainCPU; volatile so the unlocked first
     * check sees a fully built list.
     */
    private static volatile List<CPU> sCPU;

    /**
     * Boxed so that null can mean "not computed yet"; once set it is never recomputed, even if it
     * holds UNKNOWN.
     */
    private static volatile Float sMaxFrequency;

    private static volatile Float sMinFrequency;

    private CpuUtils() {
    }

    /**
     * 获取线程数。该方法已计算逻辑 CPU。
     *
     * @return
     */
    public static int getNumCores() {
        // Returns 0 when neither sysfs nor /proc/cpuinfo produced an entry. On the cpuinfo path
        // the count is the number of processor blocks that carried a "cpu MHz" line.
        return obtainCPU().size();
    }

    /**
     * 获取指定线程对应的 CPU 主频。优先读取 "cpufreq/cpuinfo_max_freq" 文件，
     * 返回值单位为千赫兹。
     *
     * @param number 线程编号
     * @return
     */
    public static float getFrequency(int number) {
        // number is a list index, not the processor field, so it must lie in 0..getNumCores()-1 or
        // List.get throws. On the sysfs path index and core number coincide, and a core whose file
        // could not be read reports 0.
        return obtainCPU().get(number).frequency;
    }

    /**
     * 获取最大 CPU 主频，单位为千赫兹。
     *
     * @return
     */
    public static float getMaxFrequency() {
        if (sMaxFrequency != null) {
            return sMaxFrequency;
        }
        synchronized (CpuUtils.class) {
            if (sMaxFrequency != null) {
                return sMaxFrequency;
            }

            // Float.MIN_VALUE is the smallest positive float, so cores that report 0 never raise
            // it. An empty list or all-zero frequencies therefore end as UNKNOWN; frequencies {0,
            // 1800000} give 1800000.
            float max = Float.MIN_VALUE;
            List<CPU> cpus = obtainCPU();
            for (CPU cpu : cpus) {
                max = Math.max(max, cpu.frequency);
            }
            // 如果未获取到，统一返回 0
            sMaxFrequency = (max != Float.MIN_VALUE ? max : UNKNOWN);

            return sMaxFrequency;
        }
    }

    /**
     * 获取最小 CPU 主频，单位为千赫兹。
     *
     * @return
     */
    public static float getMinFrequency() {
        if (sMinFrequency != null) {
            return sMinFrequency;
        }
        synchronized (CpuUtils.class) {
            if (sMinFrequency != null) {
                return sMinFrequency;
            }

            // An empty list leaves MAX_VALUE and ends as UNKNOWN, but one core that reports 0
            // pulls the result to 0: {0, 1800000} gives 0.
            float min = Float.MAX_VALUE;
            List<CPU> cpus = obtainCPU();
            for (CPU cpu : cpus) {
                min = Math.min(min, cpu.frequency);
            }
            // 如果未获取到，统一返回 0
            sMinFrequency = (min != Float.MAX_VALUE ? min : UNKNOWN);

            return sMinFrequency;
        }
    }

    private static List<CPU> obtainCPU() {
        // Double-checked locking: the result, even an empty list, is cached permanently. The
        // cpuinfo fallback runs only when dumpCPU returns nothing, which happens only when the
        // core count is unknown or zero, because dumpCPU adds an entry for every core even if its
        // frequency read fails.
        if (sCPU == null) {
            synchronized (CpuUtils.class) {
                if (sCPU == null) {
                    List<CPU> cpus = dumpCPU();
                    if (cpus.isEmpty()) {
                        // 读取 cpufreq 失败时，改为解析 /proc/cpuinfo
                        cpus = dumpCPUFromCpuInfo();
                    }
                    sCPU = cpus;
                }
            }
        }
        return sCPU;
    }

    private static List<CPU> dumpCPU() {
        List<CPU> cpus = new ArrayList<CPU>();
        int numCores = dumpNumCores();
        if (numCores != UNKNOWN) {
            // Assumes cores are numbered contiguously from 0, matching the count of cpuN
            // directories.
            for (int num = 0; num < numCores; num++) {
                long freq = 0;

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(
                            "/sys/devices/system/cpu/cpu" + num +
                            "/cpufreq/cpuinfo_max_freq"));
                    String line = reader.readLine();
                    // The sysfs value is an integer in kHz. An empty file gives a null line,
                    // parseLong throws, the catch logs it, and freq stays 0.
                    freq = Long.parseLong(line);

                } catch (Throwable e) {
                    LogUtils.i(TAG, "fail to obtain cpu max frequency", e);

                } finally {
                    IOUtils.closeSilently(reader);
                }

                // Added even when the read failed, so the list length always equals the detected
                // core count.
                cpus.add(new CPU(num, freq));
            }
        }
        return cpus;
    }

    private static int dumpNumCores() {
        int coreNum = UNKNOWN;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            class CpuFilter implements FilenameFilter {
                @Override
                public boolean accept(File dir, String filename) {
                    // Accepts only "cpu" followed by digits, such as cpu0 or cpu12, and rejects
                    // siblings such as cpufreq and cpuidle.
                    if (!filename.startsWith("cpu"))
                        return false;

                    for (int i = "cpu".length(); i < filename.length(); i++) {
                        if (!Character.isDigit(filename.charAt(i)))
                            return false;
                    }
                    return true;
                }
            }

            // list returns null if the directory is missing or unreadable. files.length then
            // throws, the catch below handles it, and the count stays UNKNOWN.
            String[] files = dir.list(new CpuFilter());

            coreNum = files.length;
        } catch (Exception e) {
            LogUtils.i(TAG, "fail to obtain cpu core num", e);
        }
        return coreNum;
    }

    private static List<CPU> dumpCPUFromCpuInfo() {
        List<CPU> cpus = new ArrayList<CPU>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            int cpuNum = -1;
            float cpuFreq = -1;

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Splits on ':' and line breaks, so "processor\t: 3" gives key "processor\t" and
                // value " 3", both trimmed below. A line with no second token is skipped.
                StringTokenizer tokenizer = new StringTokenizer(line, ":\n\r");
                String key = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
                String value = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }

                key = key.trim();
                value = value.trim();

                if ("processor".equals(key)) { // CPU 编号
                    // An unparsable number becomes -1, which keeps this block from being emitted.
                    cpuNum = PrimitiveUtils.parseInt(value, -1);

                } else if ("cpu MHz".equals(key)) { // CPU MHz 兆赫兹
                    cpuFreq = PrimitiveUtils.parseFloat(value, -1);

                }
                // Emits an entry once both a processor number and a MHz value have been seen, in
                // either order, then resets both so the next block pairs on its own. MHz is scaled
                // by 1000 to match the kHz from sysfs: 1800.5 becomes 1800500.
                if (cpuNum >= 0 && cpuFreq >= 0) {
                    cpus.add(new CPU(cpuNum, cpuFreq * 1000));

                    cpuNum = -1;
                    cpuFreq = -1;
                }
            }

        } catch (Throwable e) {
            /** ignore */

        } finally {
            IOUtils.closeSilently(reader);
        }

        // On a read error the entries collected so far are returned; if the file has no "cpu MHz"
        // lines the list is empty.
        return cpus;
    }

    /**
     * One logical core: number is the core or processor index, frequency is in kHz and is 0 when
     * the sysfs read failed.
     */
    static final class CPU {

        public final int number;

        public final float frequency;

        CPU(int num, float freq) {
            number = num;
            frequency = freq;
        }
    }
}
