/*
 * Gives each agent command a camelCase name and a numeric code, and resolves either one back to
 * its constant. Two unmodifiable lookup maps are filled once when the class initializes, one keyed
 * by code and one by name. valueOf(int) and getCommand(String) read these maps and return null for
 * anything not listed.
 */
package com.cyvalix.agent.fw.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum  CyvalixCommand {

    PING("ping",PropertyKeys.PING_VALUE), RESTART("restart",PropertyKeys.RESTART_VALUE), UPGRADE("upgrade",PropertyKeys.UPGRADE_VALUE), PROPERTY("property",PropertyKeys.PROPERTY_VALUE),
    THREAD_DUMP("threadDump",PropertyKeys.THREAD_DUMP_VALUE), STATS("stats",PropertyKeys.STATS_VALUE), UPDATE_FILE("updateFile",PropertyKeys.UPDATE_FILE_VALUE),
    DISCOVER_CONTROLLERS("discoverControllers",PropertyKeys.DISCOVER_CONTROLLERS_VALUE), ADD_CONTROLLER("addController",PropertyKeys.ADD_CONTROLLER_VALUE), EDIT_CONTROLLER("editController",PropertyKeys.EDIT_CONTROLLER_VALUE),
    DISCOVER_POINTS("discoverPoints",PropertyKeys.DISCOVER_POINTS_VALUE), CONTROLLER_STATUS("controllerStatus",PropertyKeys.CONTROLLER_STATUS_VALUE), CONFIGURE("configure",PropertyKeys.CONFIGURE_VALUE),
    CONFIGURE_ALL_POINTS("configureAllPoints",PropertyKeys.CONFIGURE_ALL_VALUE), DISCOVER_ALARM_SOURCE("discoverAlarmSource",PropertyKeys.DISCOVER_ALARM_SOURCES_VALUE), UN_CONFIGURE("unConfigure",PropertyKeys.UN_CONFIGURE_VALUE),
    RESET("reset",PropertyKeys.RESET_VALUE), GET("get",PropertyKeys.GET_VALUE), SET("set",PropertyKeys.SET_VALUE),
    SUBSCRIBE("subscribe",PropertyKeys.SUBSCRIBE_VALUE), UNSUBSCRIBE("unsubscribe",PropertyKeys.UNSUBSCRIBE_VALUE), DEBUG("debug",PropertyKeys.DEBUG_VALUE),
    ADD_POINTS("addPoints",PropertyKeys.ADD_POINTS_VALUE);

    int value;
    String command;

    CyvalixCommand(String command, int value){
        this.command = command;
        this.value = value;
    }

    /**
     * Enum constants are constructed before these static fields, so values() inside the init
     * methods already sees every constant.
     */
    private static final Map<Integer, CyvalixCommand> COMMAND_MAP = Collections.unmodifiableMap(initTypeMap());
    private static final Map<String, CyvalixCommand> COMMAND_NAME_MAP = Collections.unmodifiableMap(initNameMap());

    /**
     * Overloads the built-in valueOf(String), which matches constant names such as THREAD_DUMP;
     * valueOf(118) yields THREAD_DUMP and valueOf(120) yields null.
     */
    public static CyvalixCommand valueOf(int value){
        return COMMAND_MAP.get(value);
    }

    /**
     * The match is case-sensitive on the camelCase name from toString, so "threadDump" resolves
     * but "THREAD_DUMP" returns null.
     */
    public static CyvalixCommand getCommand(String command){
        return COMMAND_NAME_MAP.get(command);
    }

    private static Map<Integer, CyvalixCommand> initTypeMap() {
        Map<Integer, CyvalixCommand> typeMap = new HashMap<>();
        for (CyvalixCommand command : CyvalixCommand.values()) {
            // HashMap.put keeps the last constant put for a code, so if two constants shared a
            // code, the earlier one could no longer be found by number.
            typeMap.put(command.asInt(), command);
        }
        return typeMap;
    }

    private static Map<String, CyvalixCommand> initNameMap() {
        Map<String, CyvalixCommand> nameMap = new HashMap<>();
        for (CyvalixCommand command : CyvalixCommand.values()) {
            nameMap.put(command.toString(), command);
        }
        return nameMap;
    }

    public int asInt(){
        return this.value;
    }

    @Override
    public String toString() {
        return command;
    }
}
