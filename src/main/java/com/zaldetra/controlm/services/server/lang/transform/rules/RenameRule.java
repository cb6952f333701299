/*
 * Holds one rename transformation, made of a JSON path, the key to rename and its new name, and
 * applies it to a JSON object's context. validate checks that all three settings are present and
 * reports the first one that is missing. performRule has three outcomes: it asks the caller to
 * delete the property, it renames the key at the absolute path, or it rewrites the path relative
 * to the current object and renames there.
 */
package com.zaldetra.controlm.services.server.lang.transform.rules;

import com.zaldetra.controlm.services.server.lang.CodeInterpretException;
import com.zaldetra.controlm.services.server.lang.InterpretMessages;
import com.zaldetra.controlm.services.server.lang.transform.AppliedRuleResult;
import com.zaldetra.controlm.services.server.lang.transform.DeployDescriptorsProperties;
import com.zaldetra.controlm.services.server.lang.transform.JsonPathLocation;
import com.zaldetra.controlm.services.server.lang.transform.TypedObjectJsonInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.jayway.jsonpath.JsonPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameRule {

	protected final static Logger log = LoggerFactory.getLogger(RenameRule.class.getName());

	
	// ----------------------------------------------------------------------
	// @Property
	// ----------------------------------------------------------------------

	private String path;
	/**
	 * Key name looked up under path; renameKey receives it unchanged.
	 */
	private String oldPropertyName;
	/**
	 * Name the key receives after the rename.
	 */
	private String newPropertyName;
	

	
	// ----------------------------------------------------------------------
	// @Getters / @Setters
	// ----------------------------------------------------------------------

	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}


	public String getOldPropertyName() {
		return oldPropertyName;
	}


	public void setOldPropertyName(String oldPropertyName) {
		this.oldPropertyName = oldPropertyName;
	}


	public String getNewPropertyName() {
		return newPropertyName;
	}


	public void setNewPropertyName(String newPropertyName) {
		this.newPropertyName = newPropertyName;
	}

	
	// ----------------------------------------------------------------------
	// @Rule Related
	// ----------------------------------------------------------------------
	public AppliedRuleResult performRule(TypedObjectJsonInfo objInfo, String compiledObjPath) throws CodeInterpretException {
		log.trace("perform rename rule objInfo={}, objPath={}",objInfo.getTree(), compiledObjPath);
		
		// Raw spelling of the current object's path, used below as a second form to strip when
		// building a relative path.
		String objPath = RulesUtil.getJsonPathAsRaw(compiledObjPath);

		// This lookup happens before the $ check, so it also runs for a path that is then
		// rejected.
		JsonPathLocation targetLoc = objInfo.getPropPathLocation(path);


		// Jayway throws InvalidPathException here for a malformed path, before the $ check below
		// is reached.
		JsonPath compiledPath = JsonPath.compile(path);
		
		if("$".equals(path))
			throw new CodeInterpretException("Rename path of $ is not allowed");
		
		// A path of @, or one that compiles to the object's own path, names the current object
		// itself, so no key is renamed and the caller gets a DELETE result instead of null.
		if("@".equals(path) || compiledPath.getPath().equals(compiledObjPath)) {
			log.trace("Preforming rename of {} - property will not add to the collector", compiledPath.getPath());

			return new AppliedRuleResult(DeployDescriptorsProperties.DELETE, null);
		}else if(targetLoc.getCounter() > 0 && !"$".equals(path)) {
			log.trace("Preforming rename of {}", path);
			objInfo.getCtxt().renameKey(path, oldPropertyName, newPropertyName);
		}else {
			log.trace("replace json path '{}' with current object json path '{}' - in order to create a relative path for targetLoc", path , objPath);
			// Both spellings of the object path are replaced by @, e.g. path
			// $['jobs']['a']['props'] with compiledObjPath $['jobs']['a'] becomes @['props'].
			String replacedJsonPath = path.replace(compiledObjPath,"@").replace(objPath,"@");
			
			targetLoc = objInfo.getPropPathLocation(replacedJsonPath);

			// If the relative path also matches nothing, no rename happens and the method still
			// returns null.
			if(targetLoc.getCounter() > 0 && !"$".equals(path)) {
				objInfo.getCtxt().renameKey(replacedJsonPath, oldPropertyName, newPropertyName);
			}
		}
		
		log.trace("transformed objInfo = {}",objInfo.getTree());

		// Null tells the caller the rule changed the context in place, as opposed to the DELETE
		// result above.
		return null;
	}

	/**
	 * Checks path, then oldPropertyName, then newPropertyName, stopping at the first empty or null
	 * one, so at most one message is added at the parser's position.
	 */
	public boolean validate(JsonParser jp, InterpretMessages msgs) {
		
		if(path == null || path.isEmpty()){
			msgs.addMessage(jp, "Path is a mandatory field");
			return false;
		}

		if(oldPropertyName == null || oldPropertyName.isEmpty()){
			msgs.addMessage(jp, "oldPropertyName is a mandatory field");
			return false;
		}
		
		if(newPropertyName == null || newPropertyName.isEmpty()){
			msgs.addMessage(jp, "newPropertyName is a mandatory field");
			return false;
		}

		return true;
	}

}
