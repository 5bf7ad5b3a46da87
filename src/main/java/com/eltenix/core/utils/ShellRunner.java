/*
 * Starts a command from a fixed list as a separate process and collects its standard output line
 * by line. The command is passed as an argument array, so no shell parses it. The process is
 * destroyed in every case once reading ends.
 */
package com.eltenix.core.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a fixed shell command and returns its output lines, or null when it gave none or could
 * not run.
 */
public class ShellRunner {

    public enum ShellCommand {
        /**
         * Runs /system/xbin/which with the argument su.
         */
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        final String[] command;

        ShellCommand(String[] command) {
            this.command = command;
        }
    }

    public ArrayList<String> runCommand(ShellCommand shellCommand) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(shellCommand.command);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ArrayList<String> lines = new ArrayList<>();
            String line;
            // Reads standard output until end of stream; standard error is not read.
            while ((line = in.readLine()) != null)
                lines.add(line);
            // No output and an exec failure both give null, so callers cannot tell them apart.
            return lines.isEmpty() ? null : lines;
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) process.destroy();
        }
    }
}
