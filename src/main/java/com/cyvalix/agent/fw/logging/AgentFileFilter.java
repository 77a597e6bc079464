/*
 * Accepts names that start with a base name followed by a dot, which matches rolled copies but not
 * the base file.
 */
package com.cyvalix.agent.fw.logging;

import java.io.File;
import java.io.FilenameFilter;

public class AgentFileFilter implements FilenameFilter {
    private String  fileName;

    AgentFileFilter(String name) {
        this.fileName = name + ".";
    }
    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(fileName);
    }
}
