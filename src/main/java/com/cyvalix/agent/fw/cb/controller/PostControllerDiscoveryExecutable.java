package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.fw.responses.DiscoverControllersResponse;

/**
 * Hook that receives a controller discovery response and returns the response to use in its place.
 */
public interface PostControllerDiscoveryExecutable {
    DiscoverControllersResponse postDiscoverControllers(DiscoverControllersResponse agentResponse) throws Exception;
}
