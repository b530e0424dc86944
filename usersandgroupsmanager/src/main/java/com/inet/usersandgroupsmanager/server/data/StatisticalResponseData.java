package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * The response with the statistics for the dashboard.
 */
@JsonData
public class StatisticalResponseData
{

    /**
     * Kept in insertion order, so the order of the list decides the order shown in the dashboard.
     */
    private ArrayList<StatisticalTitleData> statistics;

    /**
     * @param statistics the statistics which should be shown in the dashboard
     */
    public StatisticalResponseData( ArrayList<StatisticalTitleData> statistics )
    {
        this.statistics = statistics;
    }

    /**
     * @return the statistics which should be shown in the dashboard
     */
    public ArrayList<StatisticalTitleData> getStatistics()
    {
        return statistics;
    }

}
