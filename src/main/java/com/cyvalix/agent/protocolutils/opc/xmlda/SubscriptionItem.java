/*
 * Describes one item to subscribe: its name, a client handle and a buffering flag, all as text.
 * The name and handle default to "" and buffering defaults to "true".
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

public class SubscriptionItem
{
    private String enableBuffering = "true";
    private String itemName = "";
    private String clientItemHandle = "";

    public String getEnableBuffering()
    {
        return enableBuffering;
    }

    public void setEnableBuffering(String enableBuffering)
    {
        this.enableBuffering = enableBuffering;
    }

    public String getItemName()
    {
        return itemName;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public String getClientItemHandle()
    {
        return clientItemHandle;
    }

    public void setClientItemHandle(String clientItemHandle)
    {
        this.clientItemHandle = clientItemHandle;
    }
}
