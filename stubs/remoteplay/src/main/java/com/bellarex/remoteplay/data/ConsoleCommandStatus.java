// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Web-API payload: state of a command sent to a console (such as starting a title).
 */
public class ConsoleCommandStatus {
    private String commandStatus;
    private String actionType;

    public String getCommandStatus() {
        return commandStatus;
    }

    public String getActionType() {
        return actionType;
    }

    public boolean isCompleted() {
        return "COMPLETED".equalsIgnoreCase(commandStatus);
    }

    public boolean isFailed() {
        return "FAILED".equalsIgnoreCase(commandStatus);
    }

    public boolean isStartingTitle() {
        return "START_TITLE".equalsIgnoreCase(actionType) && !isCompleted() && !isFailed();
    }

    @Override
    public String toString() {
        return "ConsoleCommandStatus{" + commandStatus + "/" + actionType + "}";
    }
}
