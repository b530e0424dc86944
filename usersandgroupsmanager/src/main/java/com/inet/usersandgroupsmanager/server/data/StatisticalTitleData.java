package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.usersandgroups.api.ui.Type;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * All information for a category in statistics table.
 */
@JsonData
public class StatisticalTitleData
{

    /**
     * One extra labelled number shown under a category; serialised as part of the entries list.
     */
    @JsonData
    private static class StatisticalEntry
    {
        private String label;

        private int value;

        public StatisticalEntry( String label, int value )
        {
            this.label = label;
            this.value = value;
        }
    }

    private Type type;

    private String title;

    /**
     * A value of -1 means not set, since 0 is a real count.
     */
    private int value = -1;

    private int active = -1;

    /**
     * Stays -1 when the category has no upper limit set.
     */
    private int max = -1;

    /**
     * Left out of the JSON when null, so a category without a tooltip sends no tooltip field.
     */
    @JsonExcludeNull
    private String tooltip;

    /**
     * Created with the object so addEntry never has to check for null; entries keep the order they
     * were added in.
     */
    private ArrayList<StatisticalEntry> entries = new ArrayList<>();

    /**
     * Type for the StatisticalTitleData
     * 
     * @param type the type of the statistic
     * @param title the caption for the data
     */
    public StatisticalTitleData( Type type, String title )
    {
        this.type = type;
        this.title = title;
    }

    /**
     * @param value Set the count of all elements for this category.
     */
    public void setValue( int value )
    {
        this.value = value;
    }

    /**
     * @param active Set the count of active elements for this category
     */
    public void setActive( int active )
    {
        this.active = active;
    }

    /**
     * @param max the maximum value for a category.
     */
    public void setMax( int max )
    {
        this.max = max;
    }

    /**
     * @param tooltip the tool tip description for the data
     */
    public void setTooltip( @Nullable String tooltip )
    {
        this.tooltip = tooltip;
    }

    /**
     * Add a new entry into a category.
     * 
     * @param label An additional description for a category.
     * @param value The value which belongs to the description.
     */
    public void addEntry( String label, int value )
    {
        entries.add( new StatisticalEntry( label, value ) );
    }
}
