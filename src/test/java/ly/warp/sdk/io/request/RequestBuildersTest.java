/*
 * Checks rules shared by five request builders through reflection, then the JSON bodies of the
 * content and products requests. call() finds a public method by name and argument count and
 * invokes it, so one loop covers classes that share no declared type. The second part stores a web
 * id and initializes Warply first, because the products body reads values from the SDK's context.
 */
package ly.warp.sdk.io.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestBuildersTest {

    private static final Class<?>[] REQUESTS = {WarplyContentRequest.class, WarplyProductsRequest.class,
            WarplyMerchantCategoriesRequest.class, WarplyTagsRequest.class, WarplyTagsCategoriesRequest.class};

    /**
     * Method.invoke unboxes the Long arguments for long parameters, and a method's return value
     * comes back boxed, so 0L compares with assertEquals.
     */
    private static Object call(Object request, String name, Object... args) throws Exception {
        for (Method method : request.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) return method.invoke(request, args);
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void intervalsSignaturesAndBodiesFollowTheirRules() throws Exception {
        for (Class<?> type : REQUESTS) {
            Object request = type.getConstructor().newInstance();
            // A negative interval is stored as 0.
            call(request, "setCacheUpdateInterval", -5L);
            assertEquals(0L, call(request, "getCacheUpdateInterval"));
            // Turning the cache on with an interval of 0 applies a default of 600000 ms, which is
            // ten minutes.
            assertEquals(600000L, call(call(request, "setUseCache", true), "getCacheUpdateInterval"));
            // An interval set before the cache is turned on is kept, and turning the cache off
            // resets it to 0.
            call(call(request, "setCacheUpdateInterval", 42L), "setUseCache", true);
            assertEquals(42L, call(request, "getCacheUpdateInterval"));
            assertEquals(0L, call(call(request, "setUseCache", false), "getCacheUpdateInterval"));

            String signature = (String) call(request, "getSignature");
            assertEquals(44, signature.length());
            // The signature is 44 characters long and equal across two fresh instances, so it does
            // not depend on per-instance state.
            assertEquals(signature, call(type.getConstructor().newInstance(), "getSignature"));
        }

        // the products body reads the SDK's context; a registered device starts without a request
        WarpUtils.setWebId(TestHost.context(), "registered");
        Warply.getInitializer(TestHost.context()).init();
        JSONObject empty = new WarplyContentRequest().toJson();
        // Unset category and tags are written as JSONObject.NULL rather than being left out.
        assertSame(JSONObject.NULL, empty.get("category"));
        assertSame(JSONObject.NULL, empty.get("tags"));
        JSONObject content = new WarplyContentRequest().setContentCategory("news").toJson();
        assertEquals("news", content.get("category"));

        JSONObject products = new WarplyProductsRequest().toJson();
        assertSame(JSONObject.NULL, products.getJSONObject("filters").get("category_name"));
        // The products body takes merchant_id from the configured property and writes an unset
        // category_name inside filters as JSONObject.NULL.
        assertEquals(WarplyProperty.getMerchantId(TestHost.context()), products.get("merchant_id"));
    }
}
