// Stand-in for the EM server, the host the REST server's IClient talks to (its real clients,
// CorbaClientWrapper and ThriftClient, stay out of the build). It answers
// getSystemConfigurationParamValue from the settings file EM_HOME/em_system_parameters.properties
// (parameter name=value, read on every call) and refuses every other request.
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveComm;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.interfaces.comm.IClient;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;
import com.zaldetra.controlm.utils.Utils;
import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.thrift.AuthEntityKey;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.GetUserPrefResponse;
import com.zaldetra.ctmem.thrift.LoadAuthDefinitionResponse;
import com.zaldetra.ctmem.thrift.LoadAuthEntityKeysResponse;
import com.zaldetra.ctmem.thrift.RegisterResponse;

import io.swagger.api.ApiException;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.mutable.MutableInt;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class EmServerStandInClient implements IClient {
    private static final String REFUSED = "Not served by the EM server stand-in";

    private static ApiException refused() {
        return new ApiException(HttpStatus.NOT_IMPLEMENTED, REFUSED);
    }

    @Override
    public String getSystemConfigurationParamValue(String paramName, String paramType, HttpServletRequest request) throws ApiException {
        return getSystemConfigurationParamValue(paramName, paramType);
    }

    @Override
    public String getSystemConfigurationParamValue(String paramName, String paramType) throws ApiException {
        Path settings = Paths.get(Utils.getEmHome(), "em_system_parameters.properties");
        Properties params = new Properties();
        try (InputStream in = Files.newInputStream(settings)) {
            params.load(in);
        } catch (IOException e) {
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Cannot read " + settings + ": " + e);
        }
        String value = params.getProperty(paramName);
        if (value == null) {
            throw new ApiException(HttpStatus.NOT_FOUND, "System parameter " + paramName + " (" + paramType + ") is not set");
        }
        return value.trim();
    }

    @Override
    public void destroy() {
    }

    @Override
    public LoginResult ctmLogin(String dataCenter, String username, String password) throws ApiException {
        throw refused();
    }

    @Override
    public String getTopology(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public String sendSyncCmsRequest(HttpServletRequest request, String jsonRequest) throws Exception {
        throw refused();
    }

    @Override
    public String sendCmsRequest(HttpServletRequest request, String jsonRequest, boolean shouldCallWaitFreeThreadKey) throws Exception {
        throw refused();
    }

    @Override
    public String sendThreadedCmsRequest(HttpServletRequest request, String jsonRequest, boolean shouldCallWaitFreeThreadKey, int numOfHangingCms) throws Exception {
        throw refused();
    }

    @Override
    public boolean upload(HttpServletRequest request, String folderName, String folderBody, String active_threads, List<String> userDailiesImpacted, Annotation annotation) throws ApiException {
        throw refused();
    }

    @Override
    public boolean createFolderInEM(HttpServletRequest request, Folder.FolderData folderData, MutableInt rc, Annotation annotation) throws ApiException {
        throw refused();
    }

    @Override
    public boolean deleteFolderInEM(HttpServletRequest request, int lockHandler, Annotation annotation) throws Exception {
        throw refused();
    }

    @Override
    public boolean updateFolderInEM(HttpServletRequest request, Folder.FolderData folderData, int id, Annotation annotation) throws ApiException {
        throw refused();
    }

    @Override
    public boolean setJobsInEM(HttpServletRequest request, Folder.FolderData folderData, MutableInt rc, Annotation annotation) throws ApiException {
        throw refused();
    }

    @Override
    public boolean beginGSRTran(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public boolean endGSRTran(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public String getWebServerBaseURL(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public void addSecret(HttpServletRequest request, String key, String value, Annotation annotation) throws Exception {
        throw refused();
    }

    @Override
    public void deleteSecret(HttpServletRequest request, String key, Annotation annotation) throws Exception {
        throw refused();
    }

    @Override
    public void updateSecret(HttpServletRequest request, String key, String value, Annotation annotation) throws Exception {
        throw refused();
    }

    @Override
    public String getSecret(HttpServletRequest request, String name) throws Exception {
        throw refused();
    }

    @Override
    public List<String> listSecrets(HttpServletRequest request) throws Exception {
        throw refused();
    }

    @Override
    public LoginCredentials getUserCredentials(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public void clearArchiveInvokeManager() {
        throw new UnsupportedOperationException(REFUSED);
    }

    @Override
    public List<String> getCtmsNameList(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public int getSiteStandardID(HttpServletRequest request, String ctmName) throws ApiException {
        throw refused();
    }

    @Override
    public Map<String, Boolean> getBusinessFieldsBySiteStandardName(HttpServletRequest request, String siteStandardName) throws ApiException {
        throw refused();
    }

    @Override
    public int getCtmsStartDay(HttpServletRequest request, String ctmName) throws ApiException {
        throw refused();
    }

    @Override
    public String getCtmVersion(HttpServletRequest request, String ctmName) throws ApiException {
        throw refused();
    }

    @Override
    public boolean hasWCMActivated(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public String ctmLogout(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public String[] getDBValues(HttpServletRequest request, String ctmName, String tableName, String fieldName) throws ApiException {
        throw refused();
    }

    @Override
    public String getJobKey(HttpServletRequest request, String orderId, String ctm) throws Exception {
        throw refused();
    }

    @Override
    public String getGsrContextName() {
        throw new UnsupportedOperationException(REFUSED);
    }

    @Override
    public String getJobStateDigits(HttpServletRequest request, String ctmName, String jobKey) throws ApiException {
        throw refused();
    }

    @Override
    public SiteStandard getSiteStandardById(HttpServletRequest request, String entityId, int ctmId) throws ApiException {
        throw refused();
    }

    @Override
    public void deleteAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey, Annotation annotation) throws Exception {
        throw refused();
    }

    @Override
    public boolean isAuthorizationEntityExist(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception {
        throw refused();
    }

    @Override
    public String cmRequest(HttpServletRequest request, String ctmName, String input) throws Exception {
        throw refused();
    }

    @Override
    public void addAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception {
        throw refused();
    }

    @Override
    public AuthInfo getMyAuthorizationsInfo(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public GetUserPrefResponse getUserPreferences(HttpServletRequest request, String userToken) throws Exception {
        throw refused();
    }

    @Override
    public LoadAuthDefinitionResponse getAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception {
        throw refused();
    }

    @Override
    public LoadAuthEntityKeysResponse getAllAuthorizationEntities(HttpServletRequest request) throws Exception {
        throw refused();
    }

    @Override
    public void updateAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception {
        throw refused();
    }

    @Override
    public List<String> getRolesAssociatedWithLdapGroup(HttpServletRequest request, String ldapGroupName) throws Exception {
        throw refused();
    }

    @Override
    public List<String> getAllUsersAssociatedWithRole(HttpServletRequest request, String roleName) throws Exception {
        throw refused();
    }

    @Override
    public void updateLdapRoleAssociation(HttpServletRequest request, String ldapGroupDn, List<String> roles) throws Exception {
        throw refused();
    }

    @Override
    public boolean isAnnotationRequired(String input, HttpServletRequest request) throws Exception {
        throw refused();
    }

    @Override
    public RegisterResponse registerAndUpdatePassword(String ctmname, String user, String password) throws Exception {
        throw refused();
    }

    @Override
    public ArchiveComm getArchiveCommInstance(HttpServletRequest request) throws ApiException {
        throw refused();
    }

    @Override
    public String getEmSystemParam(HttpServletRequest request, String section, String paramName) throws ApiException {
        throw refused();
    }
}
