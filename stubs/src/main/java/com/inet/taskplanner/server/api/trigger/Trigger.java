// Stand-in of the host program's Trigger (the host is not available; see README.md): starts a task when its
// event happens.
package com.inet.taskplanner.server.api.trigger;

import java.util.Map;

import com.inet.id.GUID;

public interface Trigger {

    /**
     * What a trigger calls when its event happens.
     */
    interface TriggerAction {

        /**
         * @param values the values of the event, by placeholder key
         */
        void execute( Map<String, String> values );
    }

    /**
     * Starts watching for the event.
     * @param taskGUID the id of the task this trigger starts
     * @param action what to call when the event happens
     */
    void activate( GUID taskGUID, TriggerAction action );

    /**
     * Stops watching; the action is not called any more.
     */
    void deactivate();
}
