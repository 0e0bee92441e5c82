/*
 * Retrofit interface for jobs. Four paged list queries differ only in the status filter and sort
 * order. The per-job calls fetch one job or post a state change by id. Every call runs
 * asynchronously and reports through a callback.
 */
package com.zalverix.app.api.endpoint;

import com.zalverix.app.model.JobCloseEntity;
import com.zalverix.app.model.JobCloseNoExtrasEntity;
import com.zalverix.app.model.JobCollection;
import com.zalverix.app.model.JobEntity;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Api library for manipulating Job resources
 */
public interface JobEndpoint {

    /**
     * Unallocated jobs in ascending order, one page per call.
     */
    @GET("/job?filter_by[status]=unallocated&order_by=asc")
    void getAvailableJobs(@Query("page") int page, Callback<JobCollection> callback);

    @GET("/job?filter_by[status]=unconfirmed&order_by=asc")
    void getMyAvailableJobs(@Query("page") int page, Callback<JobCollection> callback);

    /**
     * Several statuses are combined in one comma-separated filter value.
     */
    @GET("/job?filter_by[status]=confirmed,in_progress,cancelled&order_by=asc")
    void getMyJobs(@Query("page") int page, Callback<JobCollection> callback);

    /**
     * The only list sorted descending.
     */
    @GET("/job?filter_by[status]=complete,closed&order_by=desc")
    void getCompletedJobs(@Query("page") int page, Callback<JobCollection> callback);

    @GET("/job/{jobId}")
    void getJob(@Path("jobId") String jobId, Callback<JobEntity> callback);

    @POST("/job/{jobId}/accept")
    void acceptJob(@Path("jobId") String jobId, Callback<JobEntity> callback);

    @POST("/job/{jobId}/decline")
    void declineJob(@Path("jobId") String jobId, Callback<JobEntity> callback);

    /**
     * Posts to the enroute path, even though the method is named confirmJob.
     */
    @POST("/job/{jobId}/enroute")
    void confirmJob(@Path("jobId") String jobId, Callback<JobEntity> callback);

    @POST("/job/{jobId}/ontrip")
    void startTrip(@Path("jobId") String jobId, Callback<JobEntity> callback);

    /**
     * Both close calls post to the same path; the body type decides which close payload is sent.
     */
    @POST("/job/{jobId}/close")
    void closeJob(@Path("jobId") String jobId, @Body JobCloseEntity jobCloseEntity, Callback<JobEntity> callback);

    @POST("/job/{jobId}/close")
    void closeJobNoExtras(@Path("jobId") String jobId, @Body JobCloseNoExtrasEntity jobCloseNoExtrasEntity, Callback<JobEntity> callback);

}
