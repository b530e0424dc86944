/*
 * Returns a list of select options together with a separate total count. Both are set once in the
 * constructor and only read afterwards.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

import java.util.List;

@JsonData

public class GetSelectOptionsResponseData {
    private List<SelectOption> options;

    private int totalCount;

    public GetSelectOptionsResponseData( List<SelectOption> options, int totalCount) {
        this.options =  options;
        this.totalCount = totalCount;
    }

    public List<SelectOption> getOptions() {
        return options;
    }

    public int getTotalCount() {
        return totalCount;
    }

}
