/*
 * A mutable record of one component's install progress: the component, the target version, where
 * its package comes from and goes to, the silent file, the agent instance, two flags and a status.
 * It has no logic of its own. Providers such as EMComponentInstallersProviderForOnPrem fill it in,
 * and their install method updates installed and installationStatus together.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.File;

public class EMComponentInstaller {

    private static final ProvisionLogger logger = ProvisionLogger.getLogger(EMComponentInstaller.class.getName());
    public enum InstallationStatus {
        SUCCESS("SUCCESS"),
        FAILED("FAILED"),
        SKIPPED("SKIPPED");

        public final String status;

        InstallationStatus(String status) {
            this.status = status;
        }
    }

    private EMComponent component;
    private EMComponentVersion targetVersion;
    private String downloadLocation;
    private String downloadDestination;
    private boolean downloaded = false;
    /**
     * Changed only through the setters; nothing in this class keeps downloaded, installed and
     * installationStatus consistent with one another.
     */
    private boolean installed = false;
    /**
     * Starts as SKIPPED, so a component never passed to install reports SKIPPED rather than
     * FAILED.
     */
    private InstallationStatus installationStatus = InstallationStatus.SKIPPED;
    private File silentFile;
    /**
     * Holds the literal instance name Default until a caller sets another.
     */
    private String agentInstance = "Default";
    // TODO: add check if +component down is ok
    public EMComponentInstaller(EMComponent component) {
        this.component = component;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isInstalled() {
        return installed;
    }

    public EMComponent getComponent() {
        return component;
    }

    public EMComponentVersion getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(EMComponentVersion targetVersion) {
        this.targetVersion = targetVersion;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public String getDownloadDestination() {
        return downloadDestination;
    }

    public File getSilentFile() {
        return silentFile;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadDestination(String downloadDestination) {
        this.downloadDestination = downloadDestination;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setComponent(EMComponent component) {
        this.component = component;
    }

    public InstallationStatus getInstallationStatus() {
        return installationStatus;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setInstallationStatus(InstallationStatus installationStatus) {
        this.installationStatus = installationStatus;
    }

    public void setSilentFile(File silentFile) {
        this.silentFile = silentFile;
    }

    @Override
    public String toString() {
        // agentInstance is left out of this text.
        return "EMComponentInstaller{" +
                "component=" + component +
                ", targetVersion=" + targetVersion +
                ", downloadLocation='" + downloadLocation + '\'' +
                ", downloadDestination='" + downloadDestination + '\'' +
                ", downloaded=" + downloaded +
                ", installed=" + installed +
                ", installationStatus=" + installationStatus +
                ", silentFile=" + silentFile +
                '}';
    }

    public String getAgentInstance() {
        return agentInstance;
    }

    public void setAgentInstance(String agentInstance) {
        this.agentInstance = agentInstance;
    }
}
