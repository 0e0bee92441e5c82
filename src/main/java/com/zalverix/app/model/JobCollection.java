package com.zalverix.app.model;

import java.util.List;

/**
 * One page of GET /job.
 */
public class JobCollection {

    private List<JobEntity> jobs;

    public List<JobEntity> getJobs() {
        return jobs;
    }
}
