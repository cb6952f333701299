package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class CtmServerHelper {
	private static final ProvisionLogger  log = ProvisionLogger.getLogger(CtmServerHelper.class.getName());

    private static String ctmInstallPath;
	
	
	/**
	 * get ctm installation Directory path
	 * @throws ProvisionException 
	 */
	public static String  getCtmInstallPath() throws ProvisionException {
		// Resolved on the first call and cached; later calls return the cached path without
		// resolving it again.
		if (ctmInstallPath == null) {
			log.debug("first time getting ctm install path");
			ctmInstallPath = AgentHelper.lookUpProductInstallPath("DRCTV");
            
		}
		return ctmInstallPath;
	}
	
	/**
	 * get uninstall command for controlm server only.
	 * @return uninstall CtmControlmServer command on windows /sh on others for ctm controlm server only
	 * @throws ProvisionException 
	 * @throws FileNotFoundException if uninstall file not exist
	 */
	public static String getUninstallCommand() 
			throws ProvisionException, FileNotFoundException {
		// Fails with exit code 1922 before reading any uninstall folder when the default agent is
		// missing.
		if (!AgentHelper.isDefaultAgentInstalled()) {
			throw new ProvisionException("Control-M/Server defailt agent not found", 1922);
		}
		//get uninstall path - 
		String uninstallPath =(OsHelper.isWindows()?getCtmInstallPath():System.getProperty("user.home"))+
				File.separatorChar + "BMCINSTALL" +
                File.separatorChar + "uninstall" +
                File.separatorChar;
		
		//list all the folders that start with "DRCTV" - product for CTM
		String[] filesName = new File(uninstallPath).list((dir, name)-> name.startsWith("DRCTV"));
		// list returns null when the directory is missing or unreadable; both that case and no
		// match give exit code 1923.
		if (filesName == null || filesName.length == 0) {
			throw new ProvisionException("No DRCTV uninstall folders found in " +uninstallPath, 1923);
		} 
		//sort folder names, highest is last.
		Arrays.sort(filesName);
		
		log.debug("list uninstall folders of all the ctm installed {}",Arrays.toString(filesName));
		String selected = "";
		//navigating from last to first we take the latest installed ctm.
		for (int i=filesName.length-1; i>=0; i--) { 
			log.debug("checking if agent {} installed (exist in installed-versions.txt)",filesName[i]);
			// substring(2) drops the first two characters, so folder "DRCTV..." is checked as
			// "CTV...".
			if (AgentHelper.isProductInstalled(filesName[i].substring(2))) {
				//product is installed so ctm valid.
				selected = filesName[i];
				log.debug("found ctm installed. uninstall folder={}",selected);
				break;
			}
		}
		//get uninstall path - 
		uninstallPath = uninstallPath + selected;
		//add path to correct uninstall file
		uninstallPath = uninstallPath + File.separatorChar + "uninstall" +(OsHelper.isWindows()?".exe":".sh");
		log.debug("uninstall script path:{}", uninstallPath);
		// If no folder matched, selected is empty and the uninstall file is looked for directly in
		// the uninstall directory.
		File uninstallFile = new File(uninstallPath);
		if (!uninstallFile.exists()) {
			throw new FileNotFoundException(uninstallFile.getAbsolutePath());
		} 
		log.debug("uninstall file ({}):{}", (OsHelper.isWindows()?"win":"linux"),uninstallFile.getAbsolutePath());
		// Quoted so a path containing spaces stays one argument; -silent follows outside the
		// quotes.
		return "\"" + uninstallFile.getAbsolutePath() + "\"" + " -silent";
		
	}
	
	/**
	 * get product name and check if is ctm server product
	 * @param product - product name
	 * @return true if product contains "DRCTV" or starts with "Server" --> CTM Server 
	 */
	public static boolean isProductCtmServer(String product) {
		log.debug("check if product {} is a ctm server installation", product);
		boolean isCtm =  product.contains("DRCTV") ||
		                 product.startsWith("Server");
		
		log.debug("is product a ctm server:{}",isCtm);
		return isCtm ;
	}
	

}
