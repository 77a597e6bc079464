/*
 * Holds the parameters of a read call: the points to read, plus settings kept as text. The flags
 * default to "true", the locale to "en-us", and the deadline and client handle to empty strings.
 * The fields have package access, so code in this package can use them directly as well as through
 * the accessors.
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

import com.cyvalix.agent.controller.CyvalixPoint;

import java.util.ArrayList;
import java.util.List;

class ReadRequest
{
    /**
     * Starts as an empty list, so addItem works without calling setItemList first.
     */
    List<CyvalixPoint> itemList = new ArrayList<>();
    String localeID = "en-us";
    String returnErrorText = "true";
    String returnDiagnosticInfo = "true";
    String returnItemName = "true";
    String returnItemPath = "true";
    String returnItemTime = "true";
    /**
     * An empty deadline and an empty handle are the unset state; null appears only if a setter
     * passes it.
     */
    String requestDeadLine = "";
    String clientRequestHandle = "";

    public String getReturnErrorText()
    {
        return returnErrorText;
    }

    public void setReturnErrorText(String returnErrorText)
    {
        this.returnErrorText = returnErrorText;
    }

    public String getReturnDiagnosticInfo()
    {
        return returnDiagnosticInfo;
    }

    public void setReturnDiagnosticInfo(String returnDiagnosticInfo)
    {
        this.returnDiagnosticInfo = returnDiagnosticInfo;
    }

    public String getReturnItemName()
    {
        return returnItemName;
    }

    public void setReturnItemName(String returnItemName)
    {
        this.returnItemName = returnItemName;
    }

    public String getReturnItemPath()
    {
        return returnItemPath;
    }

    public void setReturnItemPath(String returnItemPath)
    {
        this.returnItemPath = returnItemPath;
    }

    public String getReturnItemTime()
    {
        return returnItemTime;
    }

    public void setReturnItemTime(String returnItemTime)
    {
        this.returnItemTime = returnItemTime;
    }

    public String getRequestDeadLine()
    {
        return requestDeadLine;
    }

    public void setRequestDeadLine(String requestDeadLine)
    {
        this.requestDeadLine = requestDeadLine;
    }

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
        return localeID;
    }

    public void setLocaleID(String localeID)
    {
        this.localeID = localeID;
    }
    /**
     * The current list is replaced; after this, the request shares the caller's list, so addItem
     * adds to that list.
     */
    void setItemList(List<CyvalixPoint> list){
        itemList=list;
    }
    void addItem(CyvalixPoint item){
        itemList.add(item);
    }
    /**
     * Returns the live list, not a copy, so changes made by the caller change this request.
     */
    List<CyvalixPoint> getItemList(){
        return itemList;
    }
}
