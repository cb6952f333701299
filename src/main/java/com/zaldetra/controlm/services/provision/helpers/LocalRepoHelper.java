/*
 * Builds an EMComponentInstaller from installer files found in a file-system local repository. It
 * lists the regular files in the installers directory and keeps those whose names fully match a
 * pattern from NoDescriptorHelper. It then extracts a dotted version from each kept name and
 * points the installer at the file with the latest version. IF components use their own name
 * pattern and a three-part version, while other components use a four-part version. When no file
 * matches, the installer comes back without a target version or download location.
 */
package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.CtmCli;
import com.zaldetra.controlm.services.provision.Downloader;
import com.zaldetra.controlm.services.provision.EMComponent;
import com.zaldetra.controlm.services.provision.EMComponentInstaller;
import com.zaldetra.controlm.services.provision.EMComponentVersion;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalRepoHelper {
	
	private static final ProvisionLogger logger = ProvisionLogger.getLogger(LocalRepoHelper.class.getName());

    /**
     * Matches four dot-led numbers, e.g. ".9.0.21.100" in "agent.9.0.21.100.zip". The leading dot
     * is stripped later.
     */
    private static final String REGEX_VERSION = "(\\.\\d+\\.\\d+\\.\\d+\\.\\d+)";
    /**
     * Three-part form for IF components, e.g. ".1.2.3" in "if.1.2.3.tar".
     */
    private static final String IF_REGEX_VERSION = "(\\.\\d+\\.\\d+\\.\\d+)";
    private static final Pattern pattern = Pattern.compile(REGEX_VERSION);
    private static final Pattern ifPattern = Pattern.compile(IF_REGEX_VERSION);
	
	public static EMComponentInstaller createInstaller(EMComponent emComponent, OS os) throws ProvisionException {

		EMComponentInstaller installer = new EMComponentInstaller(emComponent);
		//locate installers in the local repository
		String location = LocalRepoConfiguration.inst().getLocalRepoForInstallers();
		// Throws when the location is null, is not on the file system, or is not a directory.
		// Returns null when the directory cannot be listed.
		List<String> installersFileNames = getAvailableInstallersFileNames(emComponent, os, location);

		if (installersFileNames != null && !installersFileNames.isEmpty()) {
			
			logger.debug("Found {} installers for component {} on OS {} in local repository", installersFileNames.size(), emComponent.getCode(), os);
			
			//get the highest version installer
			Map<EMComponentVersion, String> ver2InstallerName = getVersionToInstallerNameMap(emComponent, installersFileNames);
			List<EMComponentVersion> emComponentVersionList = new ArrayList<>(ver2InstallerName.keySet());
			EMComponentVersion version = EMComponentVersion.getLatestVersionFrom(emComponentVersionList);
			//set target version
			installer.setTargetVersion(version);
			//find the specific installer location
			String pureLocation = Downloader.getFileLocation(location);
			installer.setDownloadLocation(String.format("%s%s%s", pureLocation, File.separator, ver2InstallerName.get(version)));
			logger.debug("Created installer: " + installer);
			
		} else {
			logger.debug("No installers found for component {} on OS {} in local repository", emComponent.getCode(), os);
		}
		
		return installer;
	}
	
	private static List<String> getAvailableInstallersFileNames(EMComponent emComponent, OS os, String location) throws ProvisionException{
		List<String> installersFileNames = null;
		if (location == null) {
			logger.debug("No local repository specified");
			// All three local-repository failures here use error code 999.
			throw new ProvisionException("A local repository has to be specified", 999);
		} else if (!Downloader.isFileSystem(location)) {
			logger.debug("Local repository '{}' is not a filesystem", location);
			throw new ProvisionException("The local repository has to be on the file system", 999);

		}
		
		final String directoryPath = Downloader.getFileLocation(location);
		logger.debug("Local repository location: {}", directoryPath);
		File dir = new File(directoryPath);

		if (dir.isDirectory() == false) {
			logger.debug("The local repository path is not a directory: " + directoryPath);
			throw new ProvisionException("The local repository path is not a directory: " + directoryPath, 999);
		}

		File[] files = dir.listFiles();

		if (files == null) {
			logger.debug("No files found in directory: " + directoryPath);
		} else {
			installersFileNames = getAvailableInstallersFileNames(emComponent, os, files);
		}
		return installersFileNames;
	}

	private static Map<EMComponentVersion, String> getVersionToInstallerNameMap(EMComponent emComponent, List<String> installersFileNames) throws ProvisionException {
		Map<EMComponentVersion, String> versionToInstallerFileNameMap = new HashMap<>();
		for (String installerName : installersFileNames) {
			EMComponentVersion version = getEMComponentVersion(emComponent.getComponentType(), installerName);
			if (version != null) {
				versionToInstallerFileNameMap.put(version, installerName);
			} else {
				logger.debug("Could not extract version from installer name: {}", installerName);
			}
		}
		return versionToInstallerFileNameMap;
	}
	
	private static EMComponentVersion getEMComponentVersion(EMComponent.EMComponentType componentType, String installerFileName) {
		EMComponentVersion emComponentVersion = null;
		Matcher m = getMatcher(componentType, installerFileName);

		// find takes the leftmost match. With the three-part pattern, "x.9.0.21.100" yields
		// ".9.0.21", and substring(1) drops the dot to give "9.0.21".
		if (m.find()) {
			logger.debug("Installer version {} found for '{}'", m.group(1), installerFileName);
			String versionStr = m.group(1).substring(1);
			logger.debug("Extracted version: {}", versionStr);
			emComponentVersion = EMComponentVersion.parseFrom(versionStr);
			logger.debug("Parsed EMComponentVersion: {}", emComponentVersion);
		} else {
			logger.debug("No version found in installer name: {}", installerFileName);
		}
		return emComponentVersion;
	}

	private static Matcher getMatcher(EMComponent.EMComponentType componentType, String installerFileName) {
		Matcher m;
		if (componentType.equals(EMComponent.EMComponentType.IF)) {
			m = ifPattern.matcher(installerFileName);
		} else {
			m = pattern.matcher(installerFileName);
		}
		return m;
	}

	private static List<String> getAvailableInstallersFileNames(EMComponent emComponent, OS os, File[] files) throws ProvisionException {
		List<String> installersFileNames = new ArrayList<>();
		String installerPattern = getInstallerPattern(emComponent, os);
		Pattern pattern = Pattern.compile(installerPattern);
		logger.debug("Getting installer for pattern: {}", pattern.pattern());
		for (File file : files) {
			// Directories are skipped. matches() below requires the whole file name to fit the
			// pattern, not just part of it.
			if (file.isFile()) {
				if (pattern.matcher(file.getName()).matches()) {
					logger.debug("Found installer: {}", file.getAbsolutePath());
					installersFileNames.add(file.getName());
				}
			}
		}
		logger.debug("Found {} installers", installersFileNames.size());
		return installersFileNames;
	}
	
	private static String getInstallerPattern(EMComponent emComponent, OS os) throws ProvisionException {
		String installerPattern;
		if (emComponent.getComponentType().equals(EMComponent.EMComponentType.IF)) {
			installerPattern = NoDescriptorHelper.inst().getIFInstallerPattern(emComponent.getCode());
		} else {
			// For non-IF components the pattern also depends on the OS and on whether the
			// environment is SaaS.
			installerPattern = NoDescriptorHelper.inst().getInstallerPattern(emComponent.getCode(), os, CtmCli.isEnvSaas());
		}
		return installerPattern;
	}
	
}
