package com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces;

/**
 * A site standard definition, as IClient.getSiteStandardById returns it.
 */
public interface SiteStandard {
}
