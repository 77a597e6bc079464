package com.cyvalix.agent.fw.cb.controller;

/**
 * Second step run on a response a command has already produced.
 */
public interface PostCallable {
    CyvalixAgentResponse postCall(CyvalixAgentResponse agentResponse) throws Exception;
}
