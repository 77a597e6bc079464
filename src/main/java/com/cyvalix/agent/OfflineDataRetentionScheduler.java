/*
 * Deletes offline data older than 30 days once a day. scheduleOfflineDataRetentionJob starts a
 * single-thread scheduler whose first run falls at 01:00 on the next calendar day. Each run
 * deletes rows from the offline data table whose timestamp is below a cutoff in epoch
 * milliseconds, then logs how many went. Each call to the scheduling method creates its own
 * executor, so calling it twice schedules two jobs.
 */
package com.cyvalix.agent;

import com.cyvalix.agent.sqllite.DeleteQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.OfflineDataTable;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OfflineDataRetentionScheduler {

    private static final Logger LOGGER = LogManager.getLogger(OfflineDataRetentionScheduler.class.getName());

    public void scheduleOfflineDataRetentionJob() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nextRunTime = LocalDateTime.of(now.toLocalDate().plusDays(1), LocalTime.of(1, 0)); // Reschedule for the next day at 1 am
        // Seconds from now until tomorrow's 01:00 on the local clock. At 22:00 this is 3 h = 10800
        // s. At 00:30 it is 24.5 h = 88200 s, because the date used is always tomorrow.
        long initialDelay = ChronoUnit.SECONDS.between(now, nextRunTime);

        // The period is 86400 s. The cleanup catches every Exception itself, because a task that
        // throws out of scheduleAtFixedRate suppresses all later runs.
        executorService.scheduleAtFixedRate(this::offlineDataCleanUp, initialDelay, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS); // Each Task is 24 hours apart
    }

    private void offlineDataCleanUp() {
        try {
            // The cutoff is the current instant minus 30 days, in epoch milliseconds, passed as a
            // string to the builder's less-than condition.
            long lastMonth = ZonedDateTime.now().minusDays(30).toInstant().toEpochMilli();
            DeleteQueryBuilder deleteQueryBuilder = new DeleteQueryBuilder()
                    .table(OfflineDataTable.getTable())
                    .andWhere(OfflineDataTable.TIMESTAMP, Operator.LESSER_THAN, String.valueOf(lastMonth));
            long deleted = deleteQueryBuilder.delete();
            LOGGER.info("Offline data: records deleted -> " + deleted);
        } catch (Exception e) {
            LOGGER.error("Exception while deleting offline data : ", e);
        }
    }
}
