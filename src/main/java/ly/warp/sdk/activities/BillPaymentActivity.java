/*
 * Shows a bill-payment screen. Its pay button opens a success dialog and, three seconds later,
 * posts a local notification. Tapping that notification brings this activity back with a "channel"
 * extra. onNewIntent, which onCreate also calls on a fresh start, then opens the first lucky_draw
 * campaign in WarpViewActivity. The URL is built from BaseFragmentActivity's static campaign and
 * consumer data plus stored credentials. The lucky draw block in the dialog opens the same URL.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import ly.warp.sdk.R;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;

public class BillPaymentActivity extends Activity implements View.OnClickListener
{

    private ImageView mIvBack;
    private Button    mPayBtn;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_payment);

        mIvBack = findViewById(R.id.iv_bill_payment_close);
        mPayBtn = findViewById(R.id.button_pay);

        // Listeners are attached before the launching intent is handled, so the screen is usable
        // even when the lucky-draw page is opened on top.
        initViews();
        // The payment notification starts this screen afresh when it is no longer running
        if (savedInstanceState == null)
            onNewIntent(getIntent());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only the notification's intent carries "channel"; an ordinary launch, such as the
        // "/payment" deep link, just shows the screen.
        if (intent.hasExtra("channel"))
        {
            // Leaves without navigating when the campaigns are not loaded or the lucky_draw group
            // is empty.
            CampaignList luckyDrawList = BaseFragmentActivity.getUniqueCampaignList() != null
                    ? BaseFragmentActivity.getUniqueCampaignList().get("lucky_draw")
                    : null;
            if (luckyDrawList == null || luckyDrawList.size() == 0)
                return;

            String tempUrl = BaseFragmentActivity.getUniqueCampaignList()
                    .get("lucky_draw")
                    .get(0)
                    .getIndexUrl();
            tempUrl += "?web_id=" + WarpUtils.getWebId(this) +
                    "&app_uuid=" + WarplyProperty.getAppUuid(this) +
                    "&api_key=" + WarpUtils.getApiKey(this) +
                    "&session_uuid=" + BaseFragmentActivity.getUniqueCampaignList()
                    .get("lucky_draw")
                    .get(0)
                    .getSessionUUID() +
                    "&access_token=" + WarplyDBHelper.getInstance(this)
                    .getAuthValue("access_token") +
                    "&refresh_token=" + WarplyDBHelper.getInstance(this)
                    .getAuthValue("refresh_token") +
                    "&client_id=" + WarplyDBHelper.getInstance(this)
                    .getClientValue("client_id") +
                    "&client_secret=" + WarplyDBHelper.getInstance(this)
                    .getClientValue("client_secret");

            // Uses the consumer UUID when BaseFragmentActivity loaded one, otherwise an empty
            // value.
            if (BaseFragmentActivity.getConsumer() != null)
                tempUrl += "&auth_token=" + BaseFragmentActivity.getConsumer()
                        .getUuid();
            else
                tempUrl += "&auth_token=";
            startActivity(WarpViewActivity.createIntentFromURL(this, tempUrl));
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.iv_bill_payment_close)
        {
            onBackPressed();
        }
        else if (view.getId() == R.id.button_pay)
        {
            // The dialog appears at once. The notification is posted 3000 ms later on the main
            // looper, and the post is independent of the dialog, so it still fires if the dialog
            // is closed.
            showDialog();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> createLocalNotification(this), 3000);
        }
    }

    private void createLocalNotification(Context context)
    {
        // The "channel" extra is what onNewIntent checks. CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance of this activity, clearing any activities above it, and delivers the
        // intent to onNewIntent instead of creating another instance.
        Intent notifyIntent = new Intent(this, BillPaymentActivity.class).putExtra("channel", "paymentNotify");

        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        // From Android 12 (API 31) a PendingIntent must declare its mutability. FLAG_ONE_SHOT lets
        // it fire only once, and request code 1001 matches the notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getActivity(context, 1001, notifyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            pendingIntent = PendingIntent.getActivity(context, 1001, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        // The channel id must match the channel created below; on Android 8 and later a
        // notification on an unknown channel is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "paymentNotify").setSmallIcon(R.drawable.gift_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher))
                .setContentTitle("Συγχαρητήρια!")
                .setContentText("Ξεκλείδωσες το My Lucky Draw με την πληρωμή του λογαριασμού σου! Πάρε μέρος στις κληρώσεις!")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Ξεκλείδωσες το My Lucky Draw με την πληρωμή του λογαριασμού σου! Πάρε μέρος στις κληρώσεις!"))
                .setAutoCancel(true)
                .setVibrate(new long[0])
                .setDefaults(Notification.DEFAULT_ALL)
                .setChannelId("paymentNotify")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        // Channels exist from API 26. Creating a channel whose id already exists does not reset
        // its importance, so repeated payments can call this safely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("paymentNotify", "paymentNotify", importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription("Ξεκλείδωσες το My Lucky Draw με την πληρωμή του λογαριασμού σου! Πάρε μέρος στις κληρώσεις!");
            notificationChannel.setShowBadge(true);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = builder.setChannelId("paymentNotify")
                    .build();
            // Assignment replaces every flag the builder set, leaving only auto-cancel.
            notification.flags = NotificationCompat.FLAG_AUTO_CANCEL;
            // A fixed id of 1001 means a later payment replaces the earlier notification rather
            // than adding a second one.
            notificationManager.notify(1001, notification);
        }
        else
        {
            // Before API 26 there are no channels, so the builder's priority and defaults decide
            // how the notification is presented.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = builder.build();
            notification.flags = NotificationCompat.FLAG_AUTO_CANCEL;
            manager.notify(1001, notification);
        }
    }

    private void initViews()
    {
        mIvBack.setOnClickListener(this);
        mPayBtn.setOnClickListener(this);
    }

    /**
     * Builds rich text for the dialog and makes its lucky draw block open the same URL as
     * onNewIntent.
     */
    private void showDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.PopUpDialog);
        dialog.setContentView(R.layout.payment_success_dialog);
        dialog.getWindow()
                .setBackgroundDrawableResource(R.drawable.banner_border_white);
        dialog.show();

        final TextView tvLuckyDraw = dialog.findViewById(R.id.tv_lucky_draw);
        final LinearLayout clLuckyDraw = dialog.findViewById(R.id.constraintLayout);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        String text1 = "My Lucky Day Draw";
        String text2 = " 10 συμμετοχές αντί για 1";
        SpannableString ss1 = new SpannableString(text1);
        // Both spans cover only indexes 0 to text1.length, so text2, appended afterwards, stays in
        // the TextView's default style.
        ss1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#3A5266")), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(ss1);
        builder.append(text2);

        tvLuckyDraw.setText(builder, TextView.BufferType.SPANNABLE);

        // Guard and URL match onNewIntent; without a lucky_draw campaign the tap does nothing and
        // the dialog stays open.
        clLuckyDraw.setOnClickListener(view ->
        {
            if (BaseFragmentActivity.getUniqueCampaignList() != null &&
                    !BaseFragmentActivity.getUniqueCampaignList()
                            .isEmpty() &&
                    BaseFragmentActivity.getUniqueCampaignList()
                            .containsKey("lucky_draw") &&
                    BaseFragmentActivity.getUniqueCampaignList()
                            .get("lucky_draw")
                            .size() > 0)
            {
                String tempUrl = BaseFragmentActivity.getUniqueCampaignList()
                        .get("lucky_draw")
                        .get(0)
                        .getIndexUrl();
                tempUrl += "?web_id=" + WarpUtils.getWebId(this) +
                        "&app_uuid=" + WarplyProperty.getAppUuid(this) +
                        "&api_key=" + WarpUtils.getApiKey(this) +
                        "&session_uuid=" + BaseFragmentActivity.getUniqueCampaignList()
                        .get("lucky_draw")
                        .get(0)
                        .getSessionUUID() +
                        "&access_token=" + WarplyDBHelper.getInstance(this)
                        .getAuthValue("access_token") +
                        "&refresh_token=" + WarplyDBHelper.getInstance(this)
                        .getAuthValue("refresh_token") +
                        "&client_id=" + WarplyDBHelper.getInstance(this)
                        .getClientValue("client_id") +
                        "&client_secret=" + WarplyDBHelper.getInstance(this)
                        .getClientValue("client_secret");

                if (BaseFragmentActivity.getConsumer() != null)
                    tempUrl += "&auth_token=" + BaseFragmentActivity.getConsumer()
                            .getUuid();
                else
                    tempUrl += "&auth_token=";
                final Intent intent = WarpViewActivity.createIntentFromURL(this, tempUrl);
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }

}
