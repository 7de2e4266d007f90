/*
 * Stand-in for the Microsoft VM's version report, which no other VM has: its BuildIncrement is the
 * system property of that name, "" where it is not set. The launcher asks it only where java.vendor
 * names Microsoft.
 */
package com.ms.util;

import java.util.Properties;

public class SystemVersionManager {

    public static Properties getVMVersion() {
        Properties version = new Properties();
        version.setProperty("BuildIncrement", System.getProperty("BuildIncrement", ""));
        return version;
    }
}
