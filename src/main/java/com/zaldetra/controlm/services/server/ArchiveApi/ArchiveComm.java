package com.zaldetra.controlm.services.server.ArchiveApi;

/**
 * Communication with the archive server, handed out by IClient.getArchiveCommInstance.
 */
public interface ArchiveComm {
}
