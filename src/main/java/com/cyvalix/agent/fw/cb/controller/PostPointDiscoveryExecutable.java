package com.cyvalix.agent.fw.cb.controller;

/**
 * DiscoverPoints.postCall hands its response to utilities implementing this.
 */
public interface PostPointDiscoveryExecutable {
    DiscoverPointsResponse postDiscoverPoints(DiscoverPointsResponse agentResponse) throws Exception;
}
