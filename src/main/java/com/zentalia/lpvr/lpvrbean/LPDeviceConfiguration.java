/*
 * Mutable record of one device's configuration, with project and device descriptors (name,
 * solution type, device type, module type) plus the same credential fields that AlexaProfile
 * carries, under lowercase names. Every member is a plain getter or setter.
 */
package com.zentalia.lpvr.lpvrbean;

public class LPDeviceConfiguration
{
    /**
     * id is 0 until set, and every String field stays null until its setter runs, including
     * commsVersion, which here has no default value, unlike in AlexaProfile.
     */
    private int id;
    private String projectid;
    private String devicename;
    private String solutiontype;
    private String devicetype;
    private String moduletype;
    /**
     * No setter validates, trims or normalizes its value, so the credential strings are returned
     * exactly as stored.
     */
    private String productid;
    private String clientid;
    private String clientsecret;
    private String amazonid;
    private String commsVersion;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getProjectid()
    {
        return projectid;
    }

    public void setProjectid(String projectid)
    {
        this.projectid = projectid;
    }

    public String getDevicename()
    {
        return devicename;
    }

    public void setDevicename(String devicename)
    {
        this.devicename = devicename;
    }

    public String getSolutiontype()
    {
        return solutiontype;
    }

    public void setSolutiontype(String solutiontype)
    {
        this.solutiontype = solutiontype;
    }

    public String getDevicetype()
    {
        return devicetype;
    }

    public void setDevicetype(String devicetype)
    {
        this.devicetype = devicetype;
    }

    public String getModuletype()
    {
        return moduletype;
    }

    public void setModuletype(String moduletype)
    {
        this.moduletype = moduletype;
    }

    public String getProductid()
    {
        return productid;
    }

    public void setProductid(String productid)
    {
        this.productid = productid;
    }

    public String getClientid()
    {
        return clientid;
    }

    public void setClientid(String clientid)
    {
        this.clientid = clientid;
    }

    public String getClientsecret()
    {
        return clientsecret;
    }

    public void setClientsecret(String clientsecret)
    {
        this.clientsecret = clientsecret;
    }

    public void setAmazonid(String amazonid)
    {
        this.amazonid = amazonid;
    }

    public String getAmazonid()
    {
        return amazonid;
    }

    public void setCommsVersion(String commsVersion)
    {
        this.commsVersion = commsVersion;
    }

    public String getCommsVersion()
    {
        return commsVersion;
    }
}
