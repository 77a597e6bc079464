/*
 * Holds the parameters of a browse call as plain text fields. Each field starts as an empty
 * string, so an unset value reads back as "" rather than null. Callers set what they need through
 * the setters and read it back through the getters, and nothing is checked or converted on the
 * way.
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

public class BrowseRequest
{
    private String itemName = "";
    private String itemPath = "";
    private String continuationPoint = "";

    /**
     * The element count and the two flags are kept as text, not as a number or booleans, so any
     * string passes through unchanged.
     */
    private String maxElementsReturned = "";
    private String returnAllProperties = "";
    private String returnErrorText = "";

    public String getItemName()
    {
        return itemName;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public String getItemPath()
    {
        return itemPath;
    }

    public void setItemPath(String itemPath)
    {
        this.itemPath = itemPath;
    }

    public String getContinuationPoint()
    {
        return continuationPoint;
    }

    public void setContinuationPoint(String continuationPoint)
    {
        this.continuationPoint = continuationPoint;
    }

    public String getMaxElementsReturned()
    {
        return maxElementsReturned;
    }

    public void setMaxElementsReturned(String maxElementsReturned)
    {
        this.maxElementsReturned = maxElementsReturned;
    }

    public String getReturnAllProperties()
    {
        return returnAllProperties;
    }

    public void setReturnAllProperties(String returnAllProperties)
    {
        this.returnAllProperties = returnAllProperties;
    }

    public String getReturnErrorText()
    {
        return returnErrorText;
    }

    public void setReturnErrorText(String returnErrorText)
    {
        this.returnErrorText = returnErrorText;
    }
}
