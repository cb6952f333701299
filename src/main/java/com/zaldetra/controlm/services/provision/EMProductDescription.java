/*
 * Describes a product by full name, short name and code, and keeps a static cache from code to
 * description. get fills the cache on first use by asking AwsClient for product parameters under
 * the given code. It then retries under the code mapped by AgentUpdater.getS3ProductCode, and
 * finally falls back to using the code for all three names.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.client.awsModel.ProductParams;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class EMProductDescription {
    private static final ProvisionLogger log = ProvisionLogger.getLogger(EMProductDescription.class.getName());

    private String fullName;
    private String shortName;
    private String code;

    public EMProductDescription(String fullName, String shortName, String code) {
        this.fullName = fullName;
        this.shortName = shortName;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public String toString() {
        return "EMProductDescription{" +
                "fullName='" + fullName + '\'' +
                ", shortName='" + shortName + '\'' +
                ", code='" + code + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EMProductDescription that = (EMProductDescription) o;
        // All three fields take part, and two null values count as equal.
        return Objects.equals(fullName, that.fullName) && Objects.equals(shortName, that.shortName) && Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fullName, shortName, code);
    }

    //CACHE

    private static final Map<String, EMProductDescription> productDescriptionMap= new HashMap<>();

    public static  EMProductDescription get(String code){
        EMProductDescription desc = null;
        // Fallback descriptions are cached too, so a code that found no parameters is not looked
        // up again for the life of the process.
        desc = productDescriptionMap.get(code);
        if(desc==null){
            desc = createEmProductDescription(code);
            productDescriptionMap.put(code, desc);
        }
        return desc;
    }

    private static EMProductDescription createEmProductDescription(String code) {
        EMProductDescription desc = getEmProductDescriptionFromS3(code);
        if(desc==null){
            // A description found on this second try stores the mapped code, not the one the
            // caller asked for, yet it is cached under the caller's code.
            String s3code = AgentUpdater.getS3ProductCode(code);
            log.trace("Could not get params for '{}', trying to use the S3 code '{}'", code, s3code);
            desc = getEmProductDescriptionFromS3(s3code);
        }
        if(desc==null){
            // Last resort: the code stands in for the full name, short name and code alike.
            desc = new EMProductDescription(code, code, code);
        }
        return desc;
    }

    private static EMProductDescription getEmProductDescriptionFromS3(String code) {
        EMProductDescription desc = null;
        try {
            // The OS comes from the shared command-line options, so they must be set before a code
            // is first looked up. Any exception is logged at debug level and treated as no
            // parameters, giving null.
            ProductParams prodParams = AwsClient.getInst().getProductParamsFromCode(code, CliOptionsDescriptor.inst().getOs(),null);
            if(prodParams !=null){
                desc = new EMProductDescription(prodParams.full_name, prodParams.short_name, code);
            } else{
                log.debug("No params found in S3 for '{}'", code);
            }
        } catch (Exception e) {
            log.debug("Exception while trying to get params from S3 for '{}': {}", code, e);
        }
        return desc;
    }
}
