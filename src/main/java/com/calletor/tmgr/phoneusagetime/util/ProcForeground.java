package com.calletor.tmgr.phoneusagetime.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcForeground {

    /**
     * Reads /proc for an app process in the top-app cpuset and returns its package name from the
     * command line, or null when it can't tell.
     */
    public static String getForegroundPackage() {
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) return null;
        for (File dir : dirs) {
            if (!dir.getName().matches("\\d+")) continue;
            String cgroup = read(new File(dir, "cgroup"));
            if (cgroup == null || !cgroup.contains("top-app")) continue;
            String cmdline = read(new File(dir, "cmdline"));
            if (cmdline == null) continue;
            cmdline = cmdline.trim().split("\\s+")[0];
            // App processes are named after their package, like com.example.app or
            // com.example.app:remote.
            if (cmdline.contains(".") && !cmdline.contains("/")) {
                int colon = cmdline.indexOf(':');
                return colon > 0 ? cmdline.substring(0, colon) : cmdline;
            }
        }
        return null;
    }

    static String read(File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line.replace('\0', ' ')).append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }
}
