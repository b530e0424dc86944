// Stand-in of a part of the host program's task planner (the host is not available; see README.md): a task as
// the planner holds it, its owner, the definitions of its trigger, series and actions, and its active trigger.
package com.inet.taskplanner.server.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

public class PlannedTask {

    private final GUID id;

    private final GUID ownerId;

    private final TriggerDefinition trigger;

    private final SeriesDefinition series;

    private final List<ResultActionDefinition> actions;

    private final Trigger activeTrigger;

    PlannedTask( GUID id, GUID ownerId, TriggerDefinition trigger, SeriesDefinition series, List<ResultActionDefinition> actions,
                 Trigger activeTrigger ) {
        this.id = id;
        this.ownerId = ownerId;
        this.trigger = trigger;
        this.series = series;
        this.actions = Collections.unmodifiableList( new ArrayList<>( actions ) );
        this.activeTrigger = activeTrigger;
    }

    public GUID getId() {
        return id;
    }

    /**
     * @return the user account the task belongs to, or null
     */
    public GUID getOwnerId() {
        return ownerId;
    }

    public TriggerDefinition getTrigger() {
        return trigger;
    }

    /**
     * @return the series definition, or null if the task runs once for each firing of its trigger
     */
    public SeriesDefinition getSeries() {
        return series;
    }

    public List<ResultActionDefinition> getActions() {
        return actions;
    }

    Trigger getActiveTrigger() {
        return activeTrigger;
    }
}
