/*
 * Shows the default notification for each received push by passing its extras to
 * showDefaultNotification.
 */
package ly.warp.sdk.services;

import android.content.Context;
import android.os.Bundle;

public class WarpIntentService extends WarpBaseIntentService {

  @Override
  public void onPushReceived(Context context, int campaignId, Bundle extras) {
    showDefaultNotification(context, extras);
  }
}
