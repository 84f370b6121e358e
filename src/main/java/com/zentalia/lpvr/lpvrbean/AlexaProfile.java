/*
 * Holds one project's Alexa Voice Service credentials (client id, product id, client secret and
 * Amazon id) together with a comms version string. It is a mutable value object with a getter and
 * a setter for every field.
 */
package com.zentalia.lpvr.lpvrbean;

public class AlexaProfile
{
    private String project;
    private String clientId;
    private String productId;
    private String clientSecret;
    private String amazonId;
    /**
     * The constructor always overwrites this initializer, so after construction the field holds
     * whatever was passed, null included.
     */
    private String commsVersion = "20181201";

    /**
     * Arguments come in field order and none are checked, so null or empty values are stored as
     * given.
     */
    public AlexaProfile(String project,String clientId,String productId,String clientSecret,String amazonId,String commsVersion)
    {
        this.project = project;
        this.clientId = clientId;
        this.productId = productId;
        this.clientSecret = clientSecret;
        this.amazonId = amazonId;
        this.commsVersion = commsVersion;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getProductId()
    {
        return productId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public void setProject(String project)
    {
        this.project = project;
    }

    public String getProject()
    {
        return project;
    }

    public void setAmazonId(String amazonId)
    {
        this.amazonId = amazonId;
    }

    public String getAmazonId()
    {
        return amazonId;
    }

    public void setCommsVersion(String commsVersion)
    {
        this.commsVersion = commsVersion;
    }

    public String getCommsVersion()
    {
        return commsVersion;
    }

    @Override
    public String toString()
    {
        // Prints all six fields in declaration order, each wrapped in single quotes, with a null
        // field shown as null.
        return "AlexaProfile{" + "project='" + project + '\'' + ", clientId='" + clientId + '\'' + ", productId='" + productId + '\'' + ", clientSecret='" + clientSecret + '\'' + ", amazonId='" + amazonId + '\'' + ", commsVersion='" + commsVersion + '\'' + '}';
    }
}
