/*
 * Stand-in for com.firebase.jobdispatcher.JobParameters of the Firebase JobDispatcher library
 * (firebase-jobdispatcher), which no registry serves. The app uses it only as the type of
 * JobService's callbacks' argument, so it has no members.
 */
package com.firebase.jobdispatcher;

/**
 * The job a JobService is asked to run or stop.
 */
public interface JobParameters {
}
