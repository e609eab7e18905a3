/*
 * Starts external programs through Runtime.exec, without a shell. changeFilesMode ignores the
 * program's output and only logs problems. getCommandConsoleWithBlock buffers all of stdout and
 * returns it as an in-memory stream after the process has ended.
 */
package com.prisavo.tools;

import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs shell commands.
 */
public class CommandExecutor {
    private static final String TAG = "CommandExecutor";

    /** chmod mode file (e.g. "777"); failures are only logged. */
    public static void changeFilesMode(File file, String mode) {
        try {
            // The array form passes the path as one argument, so spaces in it are kept; waitFor
            // blocks until chmod exits.
            int rc = Runtime.getRuntime().exec(new String[]{"chmod", mode, file.getAbsolutePath()}).waitFor();
            if (rc != 0) {
                Log.w(TAG, "chmod " + mode + " " + file + " exit " + rc);
            }
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "chmod " + mode + " " + file + " failed: " + e);
        }
    }

    /** Runs command (split on white space), waits for it to end and returns what it wrote to stdout. */
    public static InputStream getCommandConsoleWithBlock(String command) throws IOException {
        // The single-string form splits on white space and has no quoting, pipes or redirection.
        Process process = Runtime.getRuntime().exec(command);
        try {
            // Stdout is drained before waitFor, so a process that fills the pipe is not left
            // blocked. Stderr is not read, and the exit code is ignored.
            byte[] out = IOUtils.toByteArray(process.getInputStream());
            process.waitFor();
            return new ByteArrayInputStream(out);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted: " + command, e);
        } finally {
            // Ends the process even when reading failed.
            process.destroy();
        }
    }
}
