/*
 * Checks that cancelling HdcpLevelDetectionTask and starting it again still lets the running poll
 * record the level it reads, with exactly one plug event broadcast. The connected level starts as
 * HDCP_LEVEL_UNKNOWN and becomes HDCP_V2_2 only after the second start, so the asserted level
 * comes from a poll that read it after that change.
 */
package com.apple.atve.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaDrm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import host.DeviceMediaDrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HdcpLevelDetectionTaskTest {
    @Test
    public void aStartAfterACancelKeepsTheLevelThatTheRunningPollFinds() throws Exception {
        // A copy-on-write list, so the receiver can append from another thread while the test
        // reads it without locking.
        List<Intent> plugEvents = new CopyOnWriteArrayList<>();
        HdcpLevelDetectionTask task = new HdcpLevelDetectionTask(RuntimeEnvironment.getApplication(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                plugEvents.add(intent);
            }
        });
        DeviceMediaDrm.setConnectedHdcpLevel(MediaDrm.HDCP_LEVEL_UNKNOWN);
        try {
            task.start();
            task.cancel();
            task.start();
            DeviceMediaDrm.setConnectedHdcpLevel(MediaDrm.HDCP_V2_2);
            // The executor is private, so reflection reaches it; shutdown lets already-submitted
            // polls finish, and awaitTermination waits up to ten seconds for them.
            Field executor = HdcpLevelDetectionTask.class.getDeclaredField("executorService");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(task)).shutdown();
            assertTrue(((ExecutorService) executor.get(task)).awaitTermination(10, TimeUnit.SECONDS));
        } finally {
            // DeviceMediaDrm holds its level statically, so it is restored even if an assertion in
            // the try block throws.
            DeviceMediaDrm.setConnectedHdcpLevel(MediaDrm.HDCP_V2_2);
        }

        assertEquals(MediaDrm.HDCP_V2_2, task.getHdcpLevel());
        assertEquals(1, plugEvents.size());
    }
}
