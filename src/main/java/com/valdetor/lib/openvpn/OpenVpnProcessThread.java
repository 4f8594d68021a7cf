/*
 * Runs a native binary from the app's lib directory with the config file path, adding that
 * directory to a library-path environment variable, and drains the child's merged output until the
 * stream ends or the thread is interrupted. stopProcess interrupts the thread and destroys the
 * child, which ends that output. When logOutput is on, readable lines go into a static buffer
 * shared by all instances; onEvent can start the process again on a fresh thread for a
 * ConnectionEvent other than IDLE.
 */
package com.valdetor.lib.openvpn;

import android.content.Context;
import android.text.TextUtils;

import core.lib.ConfigFileWriter;
import core.lib.event.ConnectionEvent;
import core.lib.utils.TextHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OpenVpnProcessThread extends Thread {

    private Process process = null;
    /**
     * Appended to the app's lib directory, giving <data dir>/lib/libmain.so.
     */
    private static String binaryPath = "/libmain.so";
    private static String libraryPathVar = TextHelper.decode("");
    /**
     * Static, so shared by every instance; each constructor call replaces it with an empty buffer.
     */
    private static StringBuilder outputBuffer = null;
    private static boolean logOutput = false;

    private Context context = null;

    public OpenVpnProcessThread(OVService parent) {
        context = parent.getApplicationContext();
        setName(OpenVpnProcessThread.class.getSimpleName());

        outputBuffer = new StringBuilder();
    }

    @Override
    public void run() {
        try {
            String configPath = ConfigFileWriter.FeatureFlags.getConfigFilePath();
            runProcess(configPath);

        } catch (InterruptedException e) {
            onError(e.getMessage());
        }
    }

    @Subscribe
    public void onEvent(ConnectionEvent event) {
        // Any event, whatever its state, unregisters this object afterwards, so one registration
        // handles a single event.
        if (event.state != ConnectionEvent.IDLE) {
            new Thread() {
                public void run() {
                    try {
                        String configPath = ConfigFileWriter.FeatureFlags.getConfigFilePath();
                        runProcess(configPath);

                    } catch (InterruptedException e) {
                        onError(e.getMessage());
                    }
                }
            }.start();
        }

        EventBus.getDefault().unregister(this);
    }

    private void runProcess(String configPath) throws InterruptedException {
        String binaryPathToUse = context.getFilesDir().getParentFile().getAbsolutePath() + "/lib";
        binaryPathToUse += getBinaryPath();
        ProcessBuilder processBuilder = new ProcessBuilder(binaryPathToUse, configPath);
        // An existing value is kept in front: "/system/lib" becomes "/system/lib:<data dir>/lib".
        String existingLibraryPath = processBuilder.environment().get(libraryPathVar);
        String libraryPath = context.getFilesDir().getParentFile().getAbsolutePath() + "/lib";

        if (existingLibraryPath != null) {
            libraryPath = existingLibraryPath + ":" + libraryPath;
        }

        processBuilder.environment().put(libraryPathVar, libraryPath);
        // Merging stderr into stdout lets one reader drain both.
        processBuilder.redirectErrorStream(true);
        BufferedReader reader = null;

        try {
            process = processBuilder.start();

            // the child process gets no input
            process.getOutputStream().close();

            if (logOutput) {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                while (!interrupted()) {
                    String line = reader.readLine();

                    // Skips empty lines, null at end of stream, and lines starting with a space,
                    // which covers the recursive-routing notice.
                    if (!TextUtils.isEmpty(line)
                            && !line.startsWith(" Recursive routing detected")
                            && !line.startsWith(" ")
                    ) {
                        try {
                            if (outputBuffer != null) {
                                outputBuffer.append(line);

                                // readLine strips the terminator, so one newline is added per kept
                                // line.
                                if (!line.endsWith("\n")) {
                                    outputBuffer.append("\n");
                                }
                            }
                        } catch (Exception | Error e) {
                            // Any failure here, an Error such as OutOfMemoryError included,
                            // switches logging off and drops the shared buffer.
                            logOutput = false;
                            outputBuffer = null;
                        }
                    }
                }
            } else {
                // Nothing keeps the output then, but it is still read, so the child never stalls
                // on a full pipe.
                InputStream output = process.getInputStream();
                byte[] discarded = new byte[4096];
                // Reads until -1, when the child closes its output, normally by exiting or being
                // destroyed.
                while (output.read(discarded) != -1) {
                }
            }
        } catch (Exception ex) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    reader = null;
                    e.printStackTrace();
                }
            }

            reader = null;
        }
    }

    /**
     * If no process has started, or it was already stopped, process.destroy throws
     * NullPointerException, which is caught and printed.
     */
    public void stopProcess() {
        try {
            interrupt();
            process.destroy();
            process = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getBinaryPath() {
        return binaryPath;
    }

    private void onError(String error) {
        if (error == null || error.length() == 0) {
            return;
        }
    }
}
