/*
 * Declares the operations the server's REST layer calls on a back-end client. They cover login and
 * logout, topology, CMS requests, folder and job updates, GSR transactions, secrets, authorization
 * entities and LDAP role links, site standards and configuration values. Nearly every method takes
 * the incoming HttpServletRequest. Methods that change data also take an Annotation, while reads
 * do not. Extending DisposableBean makes each implementation supply destroy(), which Spring calls
 * when it disposes of the bean.
 */
package com.zaldetra.controlm.services.server.interfaces.comm;

import com.zaldetra.controlm.services.server.ArchiveApi.ArchiveComm;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces.SiteStandard;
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

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.mutable.MutableInt;
import org.springframework.beans.factory.DisposableBean;

public interface IClient extends DisposableBean  {
	 /**
	  * Takes the data center and credentials directly rather than a request, unlike logout.
	  */
	 public LoginResult ctmLogin(String dataCenter, String username, String password) throws ApiException;

	 String getTopology(HttpServletRequest request) throws ApiException;

	 String sendSyncCmsRequest(HttpServletRequest request, String jsonRequest) throws Exception;

	 /**
	  * shouldCallWaitFreeThreadKey is passed through to the implementation; the threaded variant
	  * below adds a numOfHangingCms count.
	  */
	 String sendCmsRequest(HttpServletRequest request, String jsonRequest, boolean shouldCallWaitFreeThreadKey) throws Exception;

	 String sendThreadedCmsRequest(HttpServletRequest request, String jsonRequest, boolean shouldCallWaitFreeThreadKey, int numOfHangingCms) throws Exception;

     boolean upload(HttpServletRequest request, String folderName, String folderBody, String active_threads, List<String> userDailiesImpacted, Annotation annotation) throws ApiException;
    
     /**
      * rc is a mutable holder, so the implementation can report a code alongside the boolean
      * result; setJobsInEM uses the same pattern.
      */
     boolean createFolderInEM(HttpServletRequest request, Folder.FolderData folderData, MutableInt rc, Annotation annotation) throws ApiException;

	 /**
	  * Identifies the folder by a lock handle rather than by folder data, and may throw any
	  * Exception instead of only ApiException.
	  */
	 boolean deleteFolderInEM(HttpServletRequest request, int lockHandler, Annotation annotation) throws Exception;

	 boolean updateFolderInEM(HttpServletRequest request, Folder.FolderData folderData, int id, Annotation annotation) throws ApiException;

	 boolean setJobsInEM(HttpServletRequest request, Folder.FolderData folderData, MutableInt rc, Annotation annotation) throws ApiException;

	 /**
	  * Declared as a pair with endGSRTran; both report success as a boolean.
	  */
	 boolean beginGSRTran(HttpServletRequest request) throws ApiException;

	 boolean endGSRTran(HttpServletRequest request) throws ApiException;

	 String getWebServerBaseURL(HttpServletRequest request) throws ApiException;

	 /**
	  * Secret writes carry an Annotation, while getSecret and listSecrets do not.
	  */
	 void addSecret(HttpServletRequest request, String key, String value, Annotation annotation) throws Exception;
		    
	 void deleteSecret(HttpServletRequest request, String key, Annotation annotation) throws Exception;

	 void updateSecret(HttpServletRequest request, String key, String value, Annotation annotation) throws Exception;

	 String getSecret(HttpServletRequest request, String name) throws Exception;

	 List<String> listSecrets(HttpServletRequest request) throws Exception;

	 LoginCredentials getUserCredentials(HttpServletRequest request) throws ApiException;

	 void clearArchiveInvokeManager();

	 List<String> getCtmsNameList(HttpServletRequest request) throws ApiException;
		
	 int getSiteStandardID(HttpServletRequest request, String ctmName) throws ApiException;

	 Map<String, Boolean> getBusinessFieldsBySiteStandardName(HttpServletRequest request, String siteStandardName) throws ApiException;
		
	 int getCtmsStartDay(HttpServletRequest request, String ctmName) throws ApiException;

	 String getCtmVersion(HttpServletRequest request, String ctmName) throws ApiException;

	 /**
	  * Here the request comes after paramName and paramType. The overload below takes no request at all.
	  */
	 String getSystemConfigurationParamValue(String paramName, String paramType, HttpServletRequest request) throws ApiException;
	 
	 /**
	  * Overload without a request; the three-argument form above adds it as the last parameter.
	  */
	 public String getSystemConfigurationParamValue(String paramName, String paramType) throws ApiException;

	 boolean hasWCMActivated(HttpServletRequest request) throws ApiException;

	 String ctmLogout(HttpServletRequest request) throws ApiException;

	 String[] getDBValues(HttpServletRequest request, String ctmName, String tableName, String fieldName) throws ApiException;

	 String getJobKey(HttpServletRequest request, String orderId, String ctm) throws Exception;
		
	 String getGsrContextName();

	 String getJobStateDigits(HttpServletRequest request, String ctmName, String jobKey) throws ApiException;

	 SiteStandard getSiteStandardById(HttpServletRequest request, String entityId, int ctmId) throws ApiException;

	 void deleteAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey, Annotation annotation) throws Exception;
		    
	 boolean isAuthorizationEntityExist(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception;
		    
	 String cmRequest(HttpServletRequest request, String ctmName, String input) throws Exception;

	 void addAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception;
		    
	 AuthInfo getMyAuthorizationsInfo(HttpServletRequest request) throws ApiException;

	 /**
	  * Takes an explicit user token in addition to the request.
	  */
	 GetUserPrefResponse getUserPreferences(HttpServletRequest request, String userToken) throws Exception;
		        
	 public LoadAuthDefinitionResponse getAuthorizationEntity(HttpServletRequest request, AuthEntityKey authEntityKey) throws Exception;
		    
	 LoadAuthEntityKeysResponse getAllAuthorizationEntities(HttpServletRequest request) throws Exception;
		    
	 public void updateAuthorizationEntity(HttpServletRequest request, AuthInfo authInfo, Annotation annotation) throws Exception;

	 List<String> getRolesAssociatedWithLdapGroup(HttpServletRequest request, String ldapGroupName) throws Exception;
		 
	 List<String> getAllUsersAssociatedWithRole(HttpServletRequest request, String roleName) throws Exception;

	 void updateLdapRoleAssociation(HttpServletRequest request, String ldapGroupDn, List<String> roles) throws Exception;

	 /**
	  * Takes the input before the request, the reverse of most methods here.
	  */
	 boolean isAnnotationRequired(String input, HttpServletRequest request) throws Exception;
			    
	 /**
	  * Takes no request, only the CTM name, user and password.
	  */
	 RegisterResponse registerAndUpdatePassword(String ctmname, String user, String password) throws Exception;

	 ArchiveComm getArchiveCommInstance(HttpServletRequest request) throws ApiException;

	 public String getEmSystemParam(HttpServletRequest request, String section, String paramName) throws ApiException;
}
