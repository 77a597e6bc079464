/*
 * Carries the client handle and locale of a status query; the handle starts empty and the locale
 * starts as "en-us".
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

public class GetStatusRequest
{
    private String clientRequestHandle = "";
    private String LocaleID = "en-us";

    public String getClientRequestHandle()
    {
        return clientRequestHandle;
    }

    public void setClientRequestHandle(String clientRequestHandle)
    {
        this.clientRequestHandle = clientRequestHandle;
    }

    public String getLocaleID()
    {
        return LocaleID;
    }

    public void setLocaleID(String localeID)
    {
        LocaleID = localeID;
    }
}
