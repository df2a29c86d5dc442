/*
 * Carries one GATT operation: a code and an optional Bundle of arguments. Instances are pooled:
 * obtain reuses a released command or creates a new one, and release clears the arguments and
 * returns the command to the pool.
 */
package com.sytelix.androidble;

import android.os.Bundle;

import java.util.ArrayDeque;

class GattCommand {
    /**
     * Bundle keys; GattHelper reads the service and characteristic uuids through the last two.
     */
    static final String COMMAND_DATA_BYTES = "COMMAND_DATA_BYTES";
    static final String COMMAND_DATA_CHARACTERISTIC = "COMMAND_DATA_CHARACTERISTIC";
    static final String COMMAND_DATA_SERVICE = "COMMAND_DATA_SERVICE";
    /**
     * Shared across threads, which is why obtain and release lock it. It holds only released
     * commands and has no size limit.
     */
    static final ArrayDeque<GattCommand> commandCache = new ArrayDeque<>();

    private GattCommandCode commandCode;
    private Bundle commandData;

    private GattCommand(GattCommandCode commandCode) {
        this.commandCode = commandCode;
        this.commandData = null;
    }

    public static GattCommand obtain(GattCommandCode code) {
        return obtain(code, null);
    }

    public static GattCommand obtain(GattCommandCode code, Bundle data) {
        GattCommand result;
        synchronized (commandCache) {
            if (commandCache.isEmpty()) {
                result = new GattCommand(code);
            } else {
                result = commandCache.pop();
            }
        }

        // Set outside the lock because once popped the instance belongs to the caller alone.
        result.commandCode = code;
        result.commandData = data;

        return result;
    }

    /**
     * Null is ignored. Release a command once and stop using it; releasing it twice would queue
     * the same instance twice.
     */
    public static void release(GattCommand command) {
        if (command != null) {
            command.commandData = null;
            synchronized (commandCache) {
                commandCache.push(command);
            }
        }
    }

    public GattCommandCode getCommandCode() {
        return commandCode;
    }

    public Bundle getCommandData() {
        return commandData;
    }
}
