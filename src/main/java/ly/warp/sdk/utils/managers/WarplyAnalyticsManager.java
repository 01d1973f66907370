package ly.warp.sdk.utils.managers;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Sends the SDK's analytics events to the server's "inapp_analytics" microapp.
 */
public class WarplyAnalyticsManager {

    private static final String MICROAPP_ANALYTICS = "inapp_analytics";
    private static final String EVENT_PUSH_ACK = "NB_PushAck";

    /**
     * Sends an event to the server now.
     *
     * @param type     the event type, sent as page_id
     * @param eventId  the event id
     * @param metadata the event's details, sent as action_metadata
     */
    public static void logUrgentEvent(String type, String eventId, JSONObject metadata) {
        // Both callbacks only log, so a failed event is neither retried nor stored.
        Warply.postReceiveMicroappData(MICROAPP_ANALYTICS, buildEvent(type, eventId, metadata),
                new CallbackReceiver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        WarpUtils.log("success sending event " + eventId);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        WarpUtils.log("failed sending event " + eventId + " with error " + errorCode);
                    }
                });
    }

    /**
     * Queues the event that the user opened a push; PushEventsClickedWorkerService sends it.
     *
     * @param metadata the push's details, sent as action_metadata
     */
    public static void logUserEngagedPush(JSONObject metadata) {
        JSONObject event = buildEvent(EVENT_PUSH_ACK, EVENT_PUSH_ACK, metadata);
        // Stored as its JSON string, so time_submitted is the time of the click, not the time it
        // is sent.
        WarplyDBHelper.getInstance(Warply.getWarplyContext()).addPushEvent(event.toString());
    }

    /**
     * putOpt leaves out a key whose value is null, so a null type, id or metadata drops that key
     * instead of failing. time_submitted is in whole seconds: 12345 ms becomes 12. A JSONException
     * is only printed in debug, and the event is returned with the keys put before it.
     */
    private static JSONObject buildEvent(String type, String eventId, JSONObject metadata) {
        JSONObject event = new JSONObject();
        try {
            event.putOpt("page_id", type);
            event.putOpt("event_id", eventId);
            event.putOpt("action_metadata", metadata);
            event.put("time_submitted", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return event;
    }
}
