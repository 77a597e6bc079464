/*
 * Holds one write request: a list of points to write, plus string fields that each start with a
 * default and are read back through the getters. The return flags start as the text "true", the
 * locale starts as "en-us", and the deadline and client handle start as empty strings. Items go
 * into the list one at a time through addItem, or the whole list is swapped through setItemList.
 * Both of these, like getItemList, are package-private, so only code in this package can fill or
 * read the list.
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

import com.cyvalix.agent.controller.CyvalixPoint;

import java.util.ArrayList;
import java.util.List;

public class WriteRequest {

    /**
     * Starts as an empty ArrayList, so addItem works without a prior setItemList call.
     */
    List<CyvalixPoint> itemList= new ArrayList<>();
    /**
     * The flags are strings rather than booleans, so each setter stores whatever text it is given
     * without checking it.
     */
    String returnValuesOnReply ="true";
    String localeID = "en-us";
    String returnErrorText = "true";
    String returnDiagnosticInfo ="true";
    String returnItemName ="true";
    String returnItemPath ="true";
    String returnItemTime ="true";
    String requestDeadLine = "";
    String clientRequestHandle = "";

    public String getReturnValuesOnReply() {
        return returnValuesOnReply;
    }

    public void setReturnValuesOnReply(String returnValuesOnReply) {
        this.returnValuesOnReply = returnValuesOnReply;
    }

    public String getReturnErrorText() {
        return returnErrorText;
    }

    public void setReturnErrorText(String returnErrorText) {
        this.returnErrorText = returnErrorText;
    }

    public String getReturnDiagnosticInfo() {
        return returnDiagnosticInfo;
    }

    public void setReturnDiagnosticInfo(String returnDiagnosticInfo) {
        this.returnDiagnosticInfo = returnDiagnosticInfo;
    }

    public String getReturnItemName() {
        return returnItemName;
    }

    public void setReturnItemName(String returnItemName) {
        this.returnItemName = returnItemName;
    }

    public String getReturnItemPath() {
        return returnItemPath;
    }

    public void setReturnItemPath(String returnItemPath) {
        this.returnItemPath = returnItemPath;
    }

    public String getReturnItemTime() {
        return returnItemTime;
    }

    public void setReturnItemTime(String returnItemTime) {
        this.returnItemTime = returnItemTime;
    }

    public String getRequestDeadLine() {
        return requestDeadLine;
    }

    public void setRequestDeadLine(String requestDeadLine) {
        this.requestDeadLine = requestDeadLine;
    }

    public String getClientRequestHandle() {
        return clientRequestHandle;
    }

    public void setClientRequestHandle(String clientRequestHandle) {
        this.clientRequestHandle = clientRequestHandle;
    }


    public String getLocaleID() {
        return localeID;
    }

    public void setLocaleID(String localeID) {
        this.localeID = localeID;
    }

    /**
     * The old list is replaced by the given list object itself. Later calls to addItem therefore
     * add to the caller's list.
     */
    void setItemList(List<CyvalixPoint> list){
        itemList = list;
    }
    /**
     * Adds to whatever list is current, including a list handed in through setItemList; a null
     * list makes this throw a NullPointerException.
     */
    void addItem(CyvalixPoint item){
        itemList.add(item);
    }
    /**
     * Returns the live list, not a copy, so changes made by the caller are seen by this object.
     */
    List<CyvalixPoint> getItemList(){
        return itemList;
    }
}
