package com.torratec.lymouser.models;

import java.io.Serializable;

/**
 * A kind of issue the rider can report (lost item, fare, driver, other...), passed under
 * "ISSUE_DATA". Written in Java because callers use both id and setId().
 */
public class LMIssueTypeModel implements Serializable {

    private Integer id;

    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
