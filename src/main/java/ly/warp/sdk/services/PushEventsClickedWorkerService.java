package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Sends the queued push-engaged events (WarplyAnalyticsManager.logUserEngagedPush) to the
 * server, removing each one the server accepts; the work is retried while any is left.
 */
public class PushEventsClickedWorkerService extends Worker {
  /**
   * How long to wait for the server's answer to one event.
   */
  private static final long SEND_TIMEOUT_SECONDS = 30;

  /**
   * Each opened push enqueues its own work; one at a time goes through the queue, so that each
   * event is sent once.
   */
  private static final Object QUEUE_LOCK = new Object();

  /**
   * Created by WorkManager for the OneTimeWorkRequest WarpViewActivity enqueues.
   */
  public PushEventsClickedWorkerService(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    // The work may run in a fresh process, where the SDK has not been started yet.
    Warply.getInitializer(getApplicationContext()).init();

    // The lock is held for the whole pass, including waits of up to 30 s per event. A second work
    // blocks until the first has sent or kept every event.
    synchronized (QUEUE_LOCK) {
      WarplyDBHelper dbHelper = WarplyDBHelper.getInstance(getApplicationContext());
      boolean allSent = true;
      for (Map.Entry<Long, String> event : dbHelper.getPushEvents().entrySet()) {
        try {
          if (sendEvent(new JSONObject(event.getValue()))) {
            // An event is removed only after the server accepted it. A failed or timed-out event
            // stays stored for the retry.
            dbHelper.removePushEvent(event.getKey());
          } else {
            allSent = false;
          }
        } catch (JSONException e) {
          // A stored event that is not JSON can never be sent, so it is dropped.
          dbHelper.removePushEvent(event.getKey());
          if (WarpConstants.DEBUG) e.printStackTrace();
        } catch (InterruptedException e) {
          // Restores the interrupt flag for the caller. Events not yet sent stay stored and go out
          // on the retry.
          Thread.currentThread().interrupt();
          return Result.retry();
        }
      }
      // One unsent event is enough to retry the whole pass. Events removed above are not sent
      // again.
      return allSent ? Result.success() : Result.retry();
    }
  }

  /**
   * Posts one event and waits for the answer, which arrives on the SDK's request thread.
   *
   * @return true when the server accepted the event in time
   */
  private boolean sendEvent(JSONObject event) throws InterruptedException {
    // The callback runs on another thread. The latch and the atomic flag make its answer visible
    // to this one.
    final CountDownLatch answered = new CountDownLatch(1);
    final AtomicBoolean accepted = new AtomicBoolean(false);
    Warply.postReceiveMicroappData("inapp_analytics", event, new CallbackReceiver<JSONObject>() {
      @Override
      public void onSuccess(JSONObject result) {
        accepted.set(true);
        answered.countDown();
      }

      @Override
      public void onFailure(int errorCode) {
        WarpUtils.log("failed sending push event with error " + errorCode);
        answered.countDown();
      }
    });
    // A timeout returns false even if the answer comes later, so that event stays queued and may
    // be sent twice.
    return answered.await(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS) && accepted.get();
  }
}
