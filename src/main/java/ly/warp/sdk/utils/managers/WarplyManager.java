package ly.warp.sdk.utils.managers;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyGetCouponsetsRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the signed-in consumer, the couponsets and the consumer's coupons.
 */
public class WarplyManager {

    /** Turns the part of an answer a receiver wants into its model, or null when it is missing */
    private interface AnswerParser<T> {
        T parse(JSONObject answer);
    }

    /**
     * Each receiver gets exactly one call. A null parse becomes ERROR_PARSING, so onSuccess never
     * sees null. Server error codes are passed on unchanged.
     */
    private static <T> CallbackReceiver<JSONObject> parsing(final CallbackReceiver<T> receiver, final AnswerParser<T> parser) {
        return new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject answer) {
                T result = parser.parse(answer);
                if (result == null) {
                    receiver.onFailure(Warply.ERROR_PARSING);
                } else {
                    receiver.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                receiver.onFailure(errorCode);
            }
        };
    }

    /**
     * Fetches the signed-in consumer; the request carries the consumer's access token.
     */
    public static void getConsumer(WarplyConsumerRequest request, CallbackReceiver<Consumer> receiver) {
        // The consumer is the "result" object. If it is missing or is not an object, the receiver
        // gets ERROR_PARSING.
        Warply.postReceiveUserData("consumer_data", request.toJson(), parsing(receiver, answer -> {
            JSONObject consumer = answer.optJSONObject("result");
            return consumer == null ? null : new Consumer(consumer);
        }));
    }

    /**
     * Fetches the couponsets in the request's language.
     */
    public static void getCouponsets(WarplyGetCouponsetsRequest request, CallbackReceiver<CouponsetsList> receiver) {
        // If "context" or its "MAPP_COUPON" array is missing, the receiver gets ERROR_PARSING. An
        // empty array is a success with an empty list.
        Warply.postReceiveMicroappData("coupon", request.toJson(), parsing(receiver, answer -> {
            JSONObject context = answer.optJSONObject("context");
            JSONArray couponsets = context == null ? null : context.optJSONArray("MAPP_COUPON");
            return couponsets == null ? null : new CouponsetsList(couponsets);
        }));
    }

    /**
     * Fetches the signed-in consumer's coupons; the request carries the consumer's access token.
     */
    public static void getUserCoupons(WarplyUserCouponsRequest request, CallbackReceiver<CouponList> receiver) {
        // Same "coupon" name as the couponsets call, but this one goes through the user-data path
        // with the access token.
        Warply.postReceiveUserData("coupon", request.toJson(), parsing(receiver, answer -> {
            JSONArray coupons = answer.optJSONArray("result");
            return coupons == null ? null : new CouponList(coupons);
        }));
    }
}
