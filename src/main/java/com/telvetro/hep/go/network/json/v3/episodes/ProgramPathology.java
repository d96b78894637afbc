/*
 * Links a program to a pathology, with its own name, description, update time, sort key and the
 * nested Pathology.
 */
package com.telvetro.hep.go.network.json.v3.episodes;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class ProgramPathology {

    public Long id;
    public String name;
    public String description;
    public String updated_at;
    public Pathology pathology;
    public Integer program_id;
    public Integer pathology_id;
    public Integer sort_key;


}
