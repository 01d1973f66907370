/*
 * Shows the coupon history layout and can only close itself: initViews attaches the activity as
 * the click listener of the close image, and onClick calls onBackPressed when that image is
 * tapped.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ly.warp.sdk.R;

public class CouponTransactionActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupons_history);

        mIvBack = findViewById(R.id.iv_transactions_close);

        initViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.iv_transactions_close)
            onBackPressed();
    }

    private void initViews()
    {
        mIvBack.setOnClickListener(this);
    }
}
