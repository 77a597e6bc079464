/*
 * Maps each CyvalixCommand to the callback object that handles it. Every callback is built once in
 * a static field, and getCallBack returns that shared instance for each request of the matching
 * command. Commands that have no case fall back to DefaultCallback. There is no per-call
 * construction, so every caller of a given command gets the same object.
 */
package com.cyvalix.agent.fw.cb;

import com.cyvalix.agent.fw.cb.agent.AlarmSourceCallback;
import com.cyvalix.agent.fw.cb.agent.DefaultCallback;
import com.cyvalix.agent.fw.cb.agent.PingCallback;
import com.cyvalix.agent.fw.cb.agent.Property;
import com.cyvalix.agent.fw.cb.agent.Restart;
import com.cyvalix.agent.fw.cb.agent.StatsCallback;
import com.cyvalix.agent.fw.cb.agent.ThreadDumpCallback;
import com.cyvalix.agent.fw.cb.agent.UpdateFile;
import com.cyvalix.agent.fw.cb.agent.Upgrade;
import com.cyvalix.agent.fw.cb.controller.AddControllers;
import com.cyvalix.agent.fw.cb.controller.AddPoints;
import com.cyvalix.agent.fw.cb.controller.Configure;
import com.cyvalix.agent.fw.cb.controller.ConfigureAllPoints;
import com.cyvalix.agent.fw.cb.controller.ControllerStatus;
import com.cyvalix.agent.fw.cb.controller.Debug;
import com.cyvalix.agent.fw.cb.controller.DiscoverControllers;
import com.cyvalix.agent.fw.cb.controller.DiscoverPoints;
import com.cyvalix.agent.fw.cb.controller.EditController;
import com.cyvalix.agent.fw.cb.controller.Get;
import com.cyvalix.agent.fw.cb.controller.Reset;
import com.cyvalix.agent.fw.cb.controller.Set;
import com.cyvalix.agent.fw.cb.controller.Subscribe;
import com.cyvalix.agent.fw.cb.controller.UnConfigure;
import com.cyvalix.agent.fw.cb.controller.Unsubscribe;
import com.cyvalix.agent.fw.constants.CyvalixCommand;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;

public final class CommandImplUtil {

    //Caching callback
    private static final CyvalixCommandCallback GET_CALLBACK = new Get();
    /**
     * Each field is a single instance shared by every request of its command. Any state a callback
     * keeps between setting its data and running call() is therefore shared across those requests.
     */
    private static final CyvalixCommandCallback SET_CALLBACK = new Set();
    private static final CyvalixCommandCallback RESTART_CALLBACK = new Restart();
    private static final CyvalixCommandCallback UPGRADE_CALLBACK = new Upgrade();
    private static final CyvalixCommandCallback UPDATE_FILE_CALLBACK = new UpdateFile();
    private static final CyvalixCommandCallback PROPERTY_CALLBACK = new Property();
    private static final CyvalixCommandCallback PING_CALLBACK = new PingCallback();
    private static final CyvalixCommandCallback DISCOVER_POINTS_CALLBACK = new DiscoverPoints();
    private static final CyvalixCommandCallback ADD_POINTS_CALLBACK = new AddPoints();
    private static final CyvalixCommandCallback DISCOVER_CONTROLLERS_CALLBACK = new DiscoverControllers();
    private static final CyvalixCommandCallback CONTROLLER_STATUS_CALLBACK = new ControllerStatus();
    private static final CyvalixCommandCallback CONFIGURE_CALLBACK = new Configure();
    private static final CyvalixCommandCallback CONFIGURE_ALL_POINTS_CALLBACK = new ConfigureAllPoints();
    private static final CyvalixCommandCallback UN_CONFIGURE_CALLBACK = new UnConfigure();
    private static final CyvalixCommandCallback SUBSCRIBE_CALLBACK = new Subscribe();
    private static final CyvalixCommandCallback UNSUBSCRIBE_CALLBACK = new Unsubscribe();
    private static final CyvalixCommandCallback RESET_CALLBACK = new Reset();
    /**
     * Returned for any command the switch does not match. It answers with a generic agent message
     * and does no validation.
     */
    private static final CyvalixCommandCallback DEFAULT_CALLBACK = new DefaultCallback();
    private static final CyvalixCommandCallback ADD_CONTROLLER_CALLBACK = new AddControllers();
    private static final CyvalixCommandCallback THREAD_DUMP_CALLBACK = new ThreadDumpCallback();
    private static final CyvalixCommandCallback STATS_CALLBACK = new StatsCallback();
    private static final CyvalixCommandCallback EDIT_CONTROLLER_CALLBACK = new EditController();
    private static final CyvalixCommandCallback DEBUG_CALLBACK = new Debug();
    private static final CyvalixCommandCallback DISCOVER_ALARM_SOURCE_CALLBACK = new AlarmSourceCallback();

    /**
     * Returns a cached callback and never a new one. The result is never null, because every
     * branch of the switch, including default, assigns a field.
     */
    public static CyvalixCommandCallback getCallBack(CyvalixCommand command) throws Exception {
        // A switch on a null enum value would throw NullPointerException. This check replaces that
        // with a plain Exception that carries a message.
        if (command == null) {
            throw new Exception(" CyvalixCommand can't be null");
        }

        // This starting null is always overwritten, because the default branch covers every value
        // not listed.
        CyvalixCommandCallback callback = null;
        switch (command) {
            // PING resolves to a callback that answers with the connection-active status and does
            // not touch controllers.
            case PING:
                callback = PING_CALLBACK;
                break;
            case GET:
                callback = GET_CALLBACK;
                break;
            case SET:
                callback = SET_CALLBACK;
                break;
            case CONTROLLER_STATUS:
                callback = CONTROLLER_STATUS_CALLBACK;
                break;
            case DISCOVER_POINTS:
                callback = DISCOVER_POINTS_CALLBACK;
                break;
            case DISCOVER_CONTROLLERS:
                callback = DISCOVER_CONTROLLERS_CALLBACK;
                break;
            case ADD_CONTROLLER:
                callback = ADD_CONTROLLER_CALLBACK;
                break;
            // RESTART resolves to a callback that only builds a reply reporting the DISCONNECTED
            // status.
            case RESTART:
                callback = RESTART_CALLBACK;
                break;
            // PROPERTY resolves to the callback that stores properties. When "interval" is among
            // them, that callback also reschedules the time series.
            case PROPERTY:
                callback = PROPERTY_CALLBACK;
                break;
            case UPGRADE:
                callback = UPGRADE_CALLBACK;
                break;
            case CONFIGURE:
                callback = CONFIGURE_CALLBACK;
                break;
            case CONFIGURE_ALL_POINTS:
                callback = CONFIGURE_ALL_POINTS_CALLBACK;
                break;
            case UN_CONFIGURE:
                callback = UN_CONFIGURE_CALLBACK;
                break;
            case SUBSCRIBE:
                callback = SUBSCRIBE_CALLBACK;
                break;
            case UNSUBSCRIBE:
                callback = UNSUBSCRIBE_CALLBACK;
                break;
            case DEBUG:
                callback = DEBUG_CALLBACK;
                break;
            case RESET:
                callback = RESET_CALLBACK;
                break;
            // THREAD_DUMP and STATS are agent diagnostics, and they reuse their single cached
            // instances in the same way as every other command.
            case THREAD_DUMP:
                callback = THREAD_DUMP_CALLBACK;
                break;
            case STATS:
                callback = STATS_CALLBACK;
                break;
            case EDIT_CONTROLLER:
                callback = EDIT_CONTROLLER_CALLBACK;
                break;
            // UPDATE_FILE resolves to its callback. File updates go through
            // AgentCommandUtil.updateFile.
            case UPDATE_FILE:
                callback = UPDATE_FILE_CALLBACK;
                break;
            // DISCOVER_ALARM_SOURCE resolves to a callback that validates the request and then
            // replies that the command is not implemented.
            case DISCOVER_ALARM_SOURCE:
                callback = DISCOVER_ALARM_SOURCE_CALLBACK;
                break;
            // ADD_POINTS is the last listed case. Any constant not matched above, including one
            // listed in the enum but missing here, reaches default.
            case ADD_POINTS:
                callback = ADD_POINTS_CALLBACK;
                break;
            // Catches commands added to CyvalixCommand without a matching case here.
            default:
                callback = DEFAULT_CALLBACK;
                break;
        }
        return callback;
    }
}
