/*
 * Finds the ctm installation and builds a silent uninstall command for it. The install path is
 * looked up once and cached in a static field. getUninstallCommand uses that path on Windows, and
 * the user's home directory elsewhere.
 */
package com.zaldetra.controlm.services.provision;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.Arrays;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CtmServerHelper {
	private static final Logger log = LoggerFactory.getLogger(AgentHelper.class.getName());
	private static String ctmInstallPath;

	/**
	 * @return Control-M/Server installation path, looked up on the first call and cached afterwards
	 * @throws ProvisionException in case the installation path cannot be determined
	 */
	static String getCtmInstallPath() throws ProvisionException {
		// The lookup runs whenever the cache is still null, so a lookup that throws is retried on
		// the next call.
		if(ctmInstallPath == null) {
			log.debug("first time getting ctm install path");
			ctmInstallPath = AgentHelper.lookUpProductInstallPath("DRCTV");
		}
		return ctmInstallPath;
	}
	
	
	static String getUninstallCommand() throws ProvisionException, FileNotFoundException {
		if(!AgentHelper.isDefaultAgentInstalled()) {
			throw new ProvisionException("Control-M/Server defailt agent not found", 1922);
		}
		String uninstallPath = (OsHelper.isWindows()? getCtmInstallPath() : System.getProperty("user.home")) + File.separatorChar + "BMCINSTALL" + File.separatorChar + "uninstall" + File.separatorChar;
		FileFilter fileFilter = new WildcardFileFilter("DRCTV*");
		String[] filesName = new File(uninstallPath).list((FilenameFilter) fileFilter);
		// Names are sorted as text and scanned from the last one down, so the greatest name whose
		// product is reported installed wins; e.g. with DRCTV1 and DRCTV2 both installed, DRCTV2
		// is chosen, checked as CTV2.
		Arrays.sort( filesName);
		log.debug("list uninstall folders of all the ctm installed {}", Arrays.toString(filesName));
		String selected = "";
		for (int i = filesName.length -1; i >= 0 ; i--) {
			log.debug("checking if agent {} installed (exist in installed-versions.txt)", filesName[i]);
			if(AgentHelper.isProductInstalled(filesName[i].substring(2))) {//skip first 2 chars
				selected = filesName[i];
				log.debug("found ctm installed. uninstall folder={}", selected);
				break;
			}
		}
		
		// If no candidate matched, selected is empty and the script is looked for directly in the
		// uninstall directory.
		uninstallPath = uninstallPath + selected;
		
		uninstallPath += File.separatorChar + "uninstall" + (OsHelper.isWindows() ? ".exe" : ".sh");
		log.debug("uninstall script path:{}", uninstallPath);
		File uninstallFile = new File(uninstallPath);
		if (!uninstallFile.exists())
			throw new FileNotFoundException(uninstallFile.getAbsolutePath());
		log.debug("uninstall file ({}):{}", (OsHelper.isWindows() ? "win" : "linux"), uninstallFile.getAbsolutePath());
		// Quoting keeps a path containing spaces as one argument.
		return "\"" + uninstallFile.getAbsolutePath() + "\" -silent";
	}

}
