/*
 * Keeps an HTTP target alive by polling its URL every 10 seconds and running a start script
 * whenever it does not answer, unless a per-context marker file says it should stay down. The run
 * loop, the probe and the process launch all happen on the calling thread, so a start script that
 * keeps running stalls polling until its output ends. A single static flag, shared by every
 * instance, ends the loop once cleared. A separate stop path runs a script with a "stop" argument.
 */
package com.zaldetra.controlm.gateway;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mitre.dsmiley.httpproxy.ProxyServlet;

/**
 * Runnable Daemon to start the target RestApi server
 */
public class KeepProxyTargetAlive implements Runnable {

    /**
     * Logs under the ProxyServlet logger name, so this class follows that logger's level and
     * handlers.
     */
    private static final Logger logger = Logger.getLogger(ProxyServlet.class.getName());

    private String targetUrl;
    private String startingScriptFullName;
    private String stoppingScriptFullName;
    private String appContext;

    /**
     * Static, so clearing it ends every instance's loop; each loop sees it only between cycles,
     * after any probe, start script and sleep in progress.
     */
    public static void setApplicationStillDeployed(boolean appStillAlive) {
        applicationStillDeployed = appStillAlive;
    }

    private static boolean applicationStillDeployed = true;

    public KeepProxyTargetAlive(String targetUrl, String startingScriptFullName, String stoppingScriptFullName,
            String appContext) {
        this.targetUrl = targetUrl;
        this.startingScriptFullName = startingScriptFullName;
        this.stoppingScriptFullName = stoppingScriptFullName;
        this.appContext = appContext;
    }

    public void run() {
        logger.info("Keeping proxy target " + targetUrl + " thread, started");
        // a "<appContext>_desiredDown" file under emweb marks the target as intentionally stopped
        String emHome = System.getenv("EM_HOME");
        File desiredDown;
        // Chooses the marker layout from os.name. Example: EM_HOME=/opt/em and appContext=api give
        // /opt/em/etc/emweb/api_desiredDown off Windows. If EM_HOME is unset, the string "null" is
        // concatenated and the path becomes relative.
        if(System.getProperty("os.name").toLowerCase().contains("win")) {
        	logger.info("Windows OS detected");
        	desiredDown = new File(emHome + File.separator + "emweb" + File.separator + appContext + "_desiredDown");
        } else {
        	logger.info("Linux OS detected");
        	desiredDown = new File(emHome + File.separator + "etc" + File.separator + "emweb" + File.separator + appContext + "_desiredDown");
        }
        // The normalized path is used only in log text; the existence test below uses desiredDown
        // itself.
        String desiredDownPath = FileSystems.getDefault().getPath(desiredDown.getAbsolutePath()).normalize().toString();
        
        logger.info("Desired down path : " + desiredDownPath);
        while (applicationStillDeployed) {
            if (!isTargetResponding()) {
                logger.info(startingScriptFullName + " is unreachable");
                // Checked again on every cycle, so creating or deleting the marker takes effect at
                // the next failed probe.
                if (!desiredDown.exists()) {
                    logger.info("The file " + desiredDownPath + " does not exist");
                    logger.info("starting " + startingScriptFullName);
                    startTarget();
                } else {
                    logger.info(startingScriptFullName + " is down and will not be started (file " + desiredDownPath + " exists)");
                } // if (!desiredDown.exists())
            }
            try {
                // A cycle can take longer than 10 seconds, since the probe may wait up to 10
                // seconds each to connect and to read.
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; only the static flag does.
                e.printStackTrace();
            }
            
        } // while

    }

    private void startTarget() {
        Process pr = null;
        try {
            // The script path is the whole command, with no arguments and no shell parsing.
            ProcessBuilder pb = new ProcessBuilder(startingScriptFullName);
            // Merges stderr into stdout so the single read below drains both, and the child cannot
            // block on a full error pipe.
            pb.redirectErrorStream(true);
            
            logger.info("this is EM_HOME:" + pb.environment().get("EM_HOME"));
            logger.fine("all process env:" + pb.environment().toString());
            logger.fine("system env:" + System.getenv().toString());
            logger.fine("system props:" + System.getProperties().toString());

            // replace the EM_HOME value with a the same value sans the last / (File.separator on Linux) if that exists.
            if (pb.environment() != null && pb.environment().get("EM_HOME") != null && pb.environment().get("EM_HOME").endsWith(File.separator)) {
                String emHome = pb.environment().get("EM_HOME");
                emHome = emHome.substring(0, emHome.length() - 1);
                logger.info(String.format("removing the last %s from EM_HOME. new EM_HOME=%s", File.separator,  emHome));
                pb.environment().put("EM_HOME", emHome);
            }

            pr = pb.start();
            InputStream ins = pr.getInputStream();
            logger.info("Starting target process: " + startingScriptFullName);

            // Returns only at end of stream, that is, once the script and any child holding its
            // output have closed it.
            String processOutput = readWhileProcessIsUp(ins);
            int returnCode = pr.waitFor();
            logger.info("exit code is " + returnCode);
            logger.info("RestServer terminated output was " + processOutput);

        } catch (IOException e) {
            // Reports -1 when the process was never created or is still running, because exitValue
            // would throw then.
            int rc = (pr == null || pr.isAlive()) ? -1 : pr.exitValue();
            logger.log(Level.SEVERE, "Failed to start proxy target. Exit code is: " + rc, e);
        } catch (Throwable e) {
            int rc = (pr == null || pr.isAlive()) ? -1 : pr.exitValue();
            logger.log(Level.SEVERE, "Failed to start proxy target: " + targetUrl + ". Exit code is: " + rc, e);
            e.printStackTrace();
        } finally {
            // If start failed, pr is null and the resulting exception is swallowed by the empty
            // catch.
            try {
            	// get rid of the zombies
            	pr.destroy();
            } catch (Throwable e) {

            }
        }
    }

    private void stopTarget() {
        Process pr = null;
        try {
            // Unlike the start path, passes "stop" as the single argument.
            ProcessBuilder pb = new ProcessBuilder(stoppingScriptFullName, "stop");
            pb.redirectErrorStream(true);
            pr = pb.start();
            InputStream ins = pr.getInputStream();
            logger.info("Stopping target process");
            String processOutput = readWhileProcessIsUp(ins);
            int returnCode = pr.waitFor();
            logger.info("exit code is " + returnCode);
            logger.info("RestServer Stopping output was " + processOutput);

        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to stop proxy target ", e);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Failed to stop proxy target " + targetUrl, e);
            e.printStackTrace();
        } finally {
            try {
            	// get rid of the zombies
            	pr.destroy();
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in 1024-char chunks and closes it through the reader; an
     * empty stream yields "".
     */
    String readWhileProcessIsUp(InputStream ins) throws IOException {
        final int bufferSize = 1024;
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        try (Reader in = new InputStreamReader(ins, StandardCharsets.UTF_8)) {
            while (true) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
        }
        return out.toString();
    }

    /**
     * Only 200 and 400 count as up; any other code, a refused connection, no answer within 10 s or
     * any other error counts as down.
     */
    private boolean isTargetResponding() {
        HttpURLConnection conn = null;
        try {
            // A malformed targetUrl throws here and falls to the Throwable catch, so it counts as
            // down.
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            // Sends the request, a GET by default, and blocks within the two timeouts.
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                // So far so good
                return true;
            } else if (responseCode == 400) { // Bad Request
                logger.severe("Received page not found from " + targetUrl);
                // lets pass it to the gatway
                return true;
            }
            // For example, 404 or 503 lands here and leads to a start attempt unless the marker
            // exists.
            return false;
        } catch (ConnectException e) {
            logger.info("failed to connect to url " + targetUrl + ". " + e.getMessage());
        } catch (Throwable e) {
            logger.log(Level.INFO, "", e);
        } finally {
            // Runs on every return path, including the early true returns.
            if (conn != null)
                conn.disconnect();
        }
        return false;
    }

}
