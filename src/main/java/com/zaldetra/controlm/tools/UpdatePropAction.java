/*
 * Core action that sets or removes one key in the REST server's automation-api.properties, plus
 * helpers that subclasses chain around that write. A typical subclass calls stopSrv, then this
 * invoke, then optionally redeployGateway with rewritten context XML, then startSrv. stopSrv and
 * startSrv share a desired-down marker file that tells the gateway not to start the server while
 * it is down. Messages sent through log appear only when the subclass's isDebugMode environment
 * variable is set.
 */
package com.zaldetra.controlm.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePropAction extends EMAction implements Action {

	private static final Logger logger = LoggerFactory.getLogger(UpdatePropAction.class.getName());
	String properyValue;
	String propName;

	public String getPropertyValue() {
		return properyValue;
	}
	public void setProperyValue(String properyValue) {
		this.properyValue = properyValue;
	}
	public UpdatePropAction(String propName, String newValue, String emhome) {
		super(emhome);
		this.properyValue=newValue;
		this.propName = propName;
	}

	@Override
	public void invoke() throws Exception{

		String automationPropPath = emhome + File.separator + etcPath() + "emweb" + File.separator
				+ "automation-api" + File.separator + "automation-api.properties";

		// If the real file is missing, the path in system property testPropFileLocation is used
		// instead, and that file must exist too.
		if(!new File(automationPropPath).exists()){
			String testPropFileName = System.getProperty("testPropFileLocation");

			if(testPropFileName==null)
				throw new Exception("Problem reading or writing to " + automationPropPath );
			else if(!new File(testPropFileName).exists())
					throw new Exception("Problem reading or writing to test properties file" + automationPropPath );
			else
				automationPropPath= testPropFileName;
		}

		Properties props = new Properties();

		try {
			FileInputStream fis = new FileInputStream(automationPropPath);

			props.load(fis);
			fis.close();

			// A null value deletes the key, so the same action can both set and clear a property.
			if(getPropertyValue()!=null){
				props.put(propName, getPropertyValue());
			}
			else{
				props.remove(propName);
			}

			// The whole file is rewritten from the loaded map, so its earlier layout and comments
			// are lost.
			FileOutputStream fos = new FileOutputStream(automationPropPath);
			props.store(fos, "");
			fos.close();

		} catch (IOException e) {
			throw new Exception("Problem reading or writing to " + automationPropPath , e);
		}
	}

	protected void stopRestSrv() {
		logger.info("Stopping Automation-API server");
		Process pr = null;
		try {
			// Windows is detected here by os.name containing "win": the script then sits under
			// <home>/emweb and ends in .bat; elsewhere it is under <home>/etc/emweb with no
			// extension.
			String os = System.getProperty("os.name").toLowerCase();
			String ending = "";
			String emwebPath = emhome + File.separator + "etc" + File.separator + "emweb";
			if (os.contains("win")) {
				emwebPath = emhome + File.separator + "emweb";
				ending = ".bat";
			}

			ProcessBuilder pb = new ProcessBuilder(emwebPath + File.separator + "automation-api" + File.separator
					+ "bin" + File.separator + "emrestsrv" + ending, "stop");
			pb.redirectErrorStream(true);
			pr = pb.start();
			// Output is read to end of stream before waitFor, because a process blocked on a full
			// output pipe would never exit.
			InputStream ins = pr.getInputStream();
			String processOutput = readWhileProcessIsUp(ins);
			pr.waitFor();
			int returnCode = pr.exitValue();
			logger.info("Process stopped with code '{}' and output: '{}'", returnCode, processOutput);
		} catch (IOException e) {
			// Failures are only logged, so callers go on to the property write even when stopping
			// failed.
			logger.error("Failed to stop", e);
		} catch (Throwable e) {
			logger.error("Failed to stop", e);

			e.printStackTrace();
		} finally {
			try {
				pr.destroy();
			} catch (Throwable e) {
			}
		}
	}


	/**
	 * Decodes the stream as UTF-8 in 1024-character chunks and returns all of it once the stream
	 * ends, which happens when the process closes its output.
	 */
	String readWhileProcessIsUp (final InputStream ins) throws IOException {
		int bufferSize = 1024;
		char[] buffer = new char[bufferSize];
		StringBuilder out = new StringBuilder();
		Reader in = new InputStreamReader(ins, "UTF-8");
		while(true) {
			int count = in.read(buffer, 0, buffer.length);
			if (count < 0) {
				break;
			} else {
				// append to out
				out.append(buffer,0,count);
			}
		}
		return out.toString();
	}

	/**
	 * Launches the start script with the same path rules as stopRestSrv, but neither reads its
	 * output nor waits for it.
	 */
	protected void startRestsrv()
	{
		logger.info("Starting Automation-API server");
		Process pr=null;
		try {
			String os = System.getProperty("os.name").toLowerCase();
			String ending = "";
			String emwebPath = emhome + File.separator + "etc" + File.separator + "emweb";
			if (os.contains("win")) {
				emwebPath = emhome + File.separator + "emweb";
				ending = ".bat";
			}
			ProcessBuilder pb = new ProcessBuilder(emwebPath + File.separator + "automation-api" + File.separator
					+ "bin" + File.separator + "emrestsrv" + ending, "start");
			pb.redirectErrorStream(true);
			pr = pb.start();
		} catch (Throwable e) {
			logger.error("Failed to start Automation-API server ", e);
		}

	}

	protected void log(String msg){
		if(isDebugMode()){
			logger.info(msg);
		}
	}

	protected boolean isDebugMode() {
		return System.getenv("") != null;
	}


	/**
	 * Deleting the marker lets the gateway start the server again; with stopFirst false nothing
	 * happens, matching stopSrv.
	 */
	protected void startSrv(boolean stopFirst)
	{
		if(stopFirst){
			new File(automationDesiredDownPath()).delete();
			log("Desired down file removed, tomcat will activate the gateway to start Automation-API Server");
		}
	}

	protected void stopSrv(boolean stopFirst) throws IOException
	{
		if(stopFirst){

			log("Before stopping the emrestsrv process, it is necessary to create the automation-api_desiredDown's file, to tell the gateway to avoid start the emrestsrv process.");

			// The marker must exist before the stop, or the gateway could start the server again
			// in the middle of the update.
			Files.write(Paths.get(automationDesiredDownPath()), "desiredDown".getBytes());

			log("Desired down file flag was created: " + automationDesiredDownPath());

			stopRestSrv();
		}
	}

	/**
	 * Deleting the context XML makes the web server undeploy the automation-api webapp. The new
	 * XML is written only after that folder is gone or forcibly deleted, so the redeploy starts
	 * without the old folder.
	 */
	protected void redeployGateway(String webContext) throws IOException,
	InterruptedException {
		
		final String automationWebcntxt = getApiWebContext();
		log("undeploying gateway webapp (deleting " + automationWebcntxt + ")");

		String automationWebfolderPath = emhome + File.separator + etcPath() + "emweb" +
			File.separator + "tomcat" + File.separator + "webapps" +File.separator + "automation-api";
		
		//delete automation-api.xml which will trigger tomcat to undeploy automation-api
		new File(automationWebcntxt).delete();		

		//wait for tomcat to remove automation-api web folder
		log("waiting for undeploying to end (checking existence of " + automationWebfolderPath + ")");
		File automationWebfolder = new File(automationWebfolderPath);
		int time = 0;
		// Checks once a second, at most 30 times (about 30 seconds), before falling back to
		// deleting the folder itself.
		while (automationWebfolder.exists() && time < 30) {
			log("waiting for tomcat to remove " + automationWebfolderPath + " : " + time + "/30");
			Thread.sleep(1000);
			time++;
		}
		
		if(automationWebfolder.exists()){
			log("error: " + automationWebfolderPath + " was not removed by the web server, trying to remove it forcefully");
			boolean deleted = deleteFolderRecursively(automationWebfolder);
			// A failed forced delete is only logged, and the new context XML is still written.
			if(!deleted){
				log("error: failed to delete " + automationWebfolderPath + ", redirect api calls from the web server to the Automation-Api server may not work");
			}
		}else{
			log(automationWebfolderPath + " was removed");
		}
		
		log("redeploying gateway, creating a new " + automationWebcntxt);
		Files.write(Paths.get(automationWebcntxt), webContext.getBytes());
	}

	private boolean deleteFolderRecursively(final File folderToDelete){
		try {
			// Files are deleted as they are visited and each directory after its contents, so
			// every directory is empty when removed; any IOException ends the walk and returns
			// false.
			Files.walkFileTree(folderToDelete.toPath(), new SimpleFileVisitor<Path>() {
			   @Override
			   public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			       Files.deleteIfExists(file);
			       return FileVisitResult.CONTINUE;
			   }
			   @Override
			   public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			        Files.deleteIfExists(dir);
			        return FileVisitResult.CONTINUE;
			    }
			});
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	protected String getApiWebContext() throws IOException{
		String automationPropPath = emhome + File.separator + etcPath() + "emweb" + File.separator
				+ "tomcat"+ File.separator+"conf"+File.separator+"Catalina"+File.separator+"localhost"+File.separator+"automation-api.xml";

		// Falls back to system property testApiWebContextFileLocation only when it is set;
		// otherwise the missing path is returned and the later read fails.
		if(!new File(automationPropPath).exists()){
			String testPropFileName = System.getProperty("testApiWebContextFileLocation");

			if(testPropFileName!=null){
				automationPropPath= testPropFileName;
			}
		}

		return  automationPropPath;
	}


}
