/*
 * Backs an admin system-information page and supplies the values it shows: JVM memory, Java and OS
 * system properties, JVM start arguments, install paths, license and configuration. execute only
 * loads the configuration object, while every other getter reads live values each time it is
 * called. forceGC asks the JVM to collect garbage and then returns to the same result.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.util.LargeNumberFormatter;
import com.evbevex.fisheye.util.StringUtil;
import com.opensymphony.xwork.ActionSupport;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;

public class SystemInfoAction extends ActionSupport {
    /**
     * Stays null until execute has run.
     */
    private ConfigDocument.Config cfg;

    private RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    /**
     * The "###" pattern has no grouping and no decimals, so for example 1234.6 becomes "1235";
     * LargeNumberFormatter does the rest of the formatting.
     */
    private final DecimalFormat df = new DecimalFormat("###");
    /**
     * A percent pattern multiplies by 100 before rounding, so 0.256 becomes "26%".
     */
    private final DecimalFormat pcf = new DecimalFormat("###%");

    private String getFormattedNum(long num) {
        // DecimalFormat is not thread-safe, so each shared formatter is locked while it is used.
        synchronized (df) {
            return LargeNumberFormatter.formatValue(df, num);
        }
    }

    public String getTotalMemory() {
        return getFormattedNum(Runtime.getRuntime().totalMemory());
    }

    public String getFreeMemory() {
        return getFormattedNum(Runtime.getRuntime().freeMemory());
    }

    public String getUsedMemoryPcStr() {
        long total = Runtime.getRuntime().totalMemory();
        // Total and free are read by separate calls, so the JVM can change them in between and the
        // result is only a close snapshot.
        long free = Runtime.getRuntime().freeMemory();
        // Guards against dividing by zero, which in float gives NaN. For example, total 512 and
        // free 128 give 384/512 = 0.75, which prints as "75%".
        if (total == 0) return "100%";
        synchronized (pcf) {
            return pcf.format((float) (total - free) / total);
        }
    }

    public String getFreeMemoryPcStr() {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // Uses the same zero guard, reporting "0%" free; with 512 total and 128 free it gives
        // 0.25, which prints as "25%".
        if (total == 0) return "0%";
        synchronized (pcf) {
            return pcf.format((float) (free) / total);
        }
    }

    public ConfigDocument.Config getCfg() {
        return cfg;
    }

    public LicenseInfo getLicense() {
        return AppConfig.getsConfig().getLicense();
    }

    public String getFisheyeHome() {
        return AppConfig.getAppHome().getAbsolutePath();
    }

    public String getFisheyeInst() {
        return AppConfig.getInstanceDir().getAbsolutePath();
    }

    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    public String getJVMVersion() {
        return System.getProperty("java.vm.specification.version");
    }

    public String getJVMVendor() {
        return System.getProperty("java.vm.specification.vendor");
    }

    public String getJVMImplementationVersion() {
        return System.getProperty("java.vm.version");
    }

    public String getJavaRuntimeName() {
        return System.getProperty("java.runtime.name");
    }

    public String getJavaVMName() {
        return System.getProperty("java.vm.name");
    }

    public String getOSInfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    public String getOSArch() {
        return System.getProperty("os.arch");
    }

    public String getJVMInputArguments() {
        // "Unknown" is the fallback when the MXBean is missing; otherwise the JVM start arguments
        // are joined with single spaces.
        if(runtimeMXBean != null) {
            return StringUtil.join(runtimeMXBean.getInputArguments(), " ");
        }
        return "Unknown";
    }

    public String execute() throws Exception {
        cfg = AppConfig.getsConfig().getConfig();
        return SUCCESS;
    }

    public String forceGC() throws Exception {
        // System.gc is only a request; the JVM may delay or ignore it, so memory figures read
        // afterwards may not drop.
        System.gc();
        return SUCCESS;
    }
}
