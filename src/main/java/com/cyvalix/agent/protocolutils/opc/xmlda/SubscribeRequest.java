/*
 * Holds the settings of a subscription call and the items to subscribe. The settings are text,
 * with defaults of "true" for the reply and buffering flags, "en-us" for the locale, "60000" for
 * the ping rate and "1000" for the sampling rate, and nothing parses them here. Items are appended
 * one at a time through add.
 */
package com.cyvalix.agent.protocolutils.opc.xmlda;

import java.util.ArrayList;
import java.util.List;

public class SubscribeRequest
{
    private String returnValuesOnReply = "true";
    /**
     * The rates are strings of digits; a non-numeric value is stored as it is, with no check.
     */
    private String subscriptionPingRate = "60000";
    private String returnErrorText = "true";
    private String returnItemName = "true";
    private String returnItemTime = "true";
    private String localeID = "en-us";
    private String requestedSamplingRate = "1000";
    private String enableBuffering = "true";

    /**
     * Created empty and never replaced, since there is no setter for it; add appends to this same
     * list.
     */
    private List<SubscriptionItem> itemList = new ArrayList<>();

    public String getReturnValuesOnReply()
    {
        return returnValuesOnReply;
    }

    public void setReturnValuesOnReply(String returnValuesOnReply)
    {
        this.returnValuesOnReply = returnValuesOnReply;
    }

    public String getSubscriptionPingRate()
    {
        return subscriptionPingRate;
    }

    public void setSubscriptionPingRate(String subscriptionPingRate)
    {
        this.subscriptionPingRate = subscriptionPingRate;
    }

    public String getReturnErrorText()
    {
        return returnErrorText;
    }

    public void setReturnErrorText(String returnErrorText)
    {
        this.returnErrorText = returnErrorText;
    }

    public String getReturnItemName()
    {
        return returnItemName;
    }

    public void setReturnItemName(String returnItemName)
    {
        this.returnItemName = returnItemName;
    }

    public String getReturnItemTime()
    {
        return returnItemTime;
    }

    public void setReturnItemTime(String returnItemTime)
    {
        this.returnItemTime = returnItemTime;
    }

    public String getLocaleID()
    {
        return localeID;
    }

    public void setLocaleID(String localeID)
    {
        this.localeID = localeID;
    }

    public String getRequestedSamplingRate()
    {
        return requestedSamplingRate;
    }

    public void setRequestedSamplingRate(String requestedSamplingRate)
    {
        this.requestedSamplingRate = requestedSamplingRate;
    }

    public String getEnableBuffering()
    {
        return enableBuffering;
    }

    public void setEnableBuffering(String enableBuffering)
    {
        this.enableBuffering = enableBuffering;
    }

    public void add(SubscriptionItem subscriptionItem)
    {
        itemList.add(subscriptionItem);
    }

    /**
     * Returns the live list, so items added through it become part of the request.
     */
    public List<SubscriptionItem> getItemList()
    {
        return itemList;
    }
}
