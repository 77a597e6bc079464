/*
 * Holds the fields of a server status reply as text, with the supported locales and interface
 * versions held as lists of strings. Every field starts as null until its setter is called, so a
 * reader must expect null for any value that was never filled in. OpcXmlDaUtils compares the
 * server status with "running" and copies five of the other fields into a JSON reply.
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

import java.util.List;

public class GetStatusResponse
{
    private String receiveTime;
    private String replyTime;
    private String clientRequestHandle;
    private String revisedLocaleID;
    /**
     * isRunning compares this value with the exact lowercase text "running", so any other text
     * counts as not running, including the same word in another case.
     */
    private String serverStatus;
    private String startTime;
    private String productVersion;
    private String statusInfo;
    /**
     * The list setters store the caller's list reference itself, so later changes to that list
     * show through the getters.
     */
    private List<String> supportedLocaleIDs;
    private List<String> supportedInterfaceVersions;
    private String vendorInfo;

    public String getVendorInfo()
    {
        return vendorInfo;
    }

    public void setVendorInfo(String vendorInfo)
    {
        this.vendorInfo = vendorInfo;
    }

    public String getReceiveTime()
    {
        return receiveTime;
    }

    public void setReceiveTime(String receiveTime)
    {
        this.receiveTime = receiveTime;
    }

    public String getReplyTime()
    {
        return replyTime;
    }

    public void setReplyTime(String replyTime)
    {
        this.replyTime = replyTime;
    }

    public String getClientRequestHandle()
    {
        return clientRequestHandle;
    }

    public void setClientRequestHandle(String clientRequestHandle)
    {
        this.clientRequestHandle = clientRequestHandle;
    }

    public String getRevisedLocaleID()
    {
        return revisedLocaleID;
    }

    public void setRevisedLocaleID(String revisedLocaleID)
    {
        this.revisedLocaleID = revisedLocaleID;
    }

    public String getServerStatus()
    {
        return serverStatus;
    }

    public void setServerStatus(String serverStatus)
    {
        this.serverStatus = serverStatus;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public String getProductVersion()
    {
        return productVersion;
    }

    public void setProductVersion(String productVersion)
    {
        this.productVersion = productVersion;
    }

    public String getStatusInfo()
    {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo)
    {
        this.statusInfo = statusInfo;
    }

    public List<String> getSupportedLocaleIDs()
    {
        return supportedLocaleIDs;
    }

    public void setSupportedLocaleIDs(List<String> supportedLocaleIDs)
    {
        this.supportedLocaleIDs = supportedLocaleIDs;
    }

    public List<String> getSupportedInterfaceVersions()
    {
        return supportedInterfaceVersions;
    }

    public void setSupportedInterfaceVersions(List<String> supportedInterfaceVersions)
    {
        this.supportedInterfaceVersions = supportedInterfaceVersions;
    }
}
