/*
 * Holds three strings (a base URL path, a bucket name and a root folder path), which the
 * constructor sets and getters read; the fields are package-private and not final.
 */
package com.zaldetra.controlm.services.provision.client.awsModel;

public class S3LocationInfo
{
    String baseUrlPath;
    String buckeName;
    String rootFolderPath;
    
    public S3LocationInfo(String baseUrlPath, String buckeName, String rootFolderPath)
    {
        this.baseUrlPath = baseUrlPath;
        this.buckeName = buckeName;
        this.rootFolderPath = rootFolderPath;
    }
    
    public String getBuckeName()
    {
        return buckeName;
    }
    
    public String getRootFolderPath()
    {
        return rootFolderPath;
    }
    
    public String getBaseUrlPath()
    {
        return baseUrlPath;
    }
}
