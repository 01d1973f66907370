/*
 * Shows one coupon passed in the launching intent under the "coupon" extra: its code, name,
 * description, created date, image, and an EAN-13 barcode drawn from the code. onCreate binds the
 * views and then initViews fills them from the coupon and wires the clicks, so the coupon must be
 * in the intent before launch. A tap on the back image closes the screen. A tap on the gift row
 * opens a share chooser with plain text that embeds the shown code.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;

public class CouponInfoActivity extends Activity implements View.OnClickListener {

    private ImageView   mIvBack, mIvCouponPhoto, mIvBarcode;
    private TextView    mTvTerms, mTvCouponCode, mTvCouponTitle, mTvCouponSubtitle, mTvCouponDate, mTvBarcodeCode;
    private LinearLayout mLlGiftIt;

    /**
     * Read once in onCreate. initViews dereferences it without a null check, so a launch without
     * the extra fails there.
     */
    private Coupon mCoupon;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_info);

        mCoupon = (Coupon)getIntent().getSerializableExtra("coupon");

        mIvBack         = findViewById(R.id.iv_coupon_info_back);
        mTvTerms        = findViewById(R.id.tv_terms);
        mLlGiftIt       = findViewById(R.id.ll_gift_it);
        mTvCouponCode   = findViewById(R.id.textView16);
        mTvCouponTitle  = findViewById(R.id.textView13);
        mTvCouponSubtitle = findViewById(R.id.textView14);
        mTvCouponDate   = findViewById(R.id.textView17);
        mIvCouponPhoto  = findViewById(R.id.imageView6);
        mIvBarcode      = findViewById(R.id.iv_barcode);

        initViews();
    }

    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.iv_coupon_info_back)
        {
            onBackPressed();
        }
        else if(view.getId() == R.id.ll_gift_it)
        {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The shared text is a fixed message with the coupon code read back from the text
            // view, so it matches what the screen shows.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Link: https://promo.example /referal\n\nΧρησιμοποίησε τον κωδικό "+mTvCouponCode.getText().toString()+" για εκπτωτικό κουπόνι 4€ στο BOX: XMAS4");
            startActivity(Intent.createChooser(sendIntent, "Άνοιγμα με"));
        }
    }

    private void initViews()
    {
        mTvCouponCode.setText(mCoupon.getCoupon());
        mTvCouponTitle.setText(mCoupon.getName());
        mTvCouponSubtitle.setText(mCoupon.getDescription());

        // The created value is parsed as day/month/year and formatted back with the same pattern,
        // so a well-formed value is shown unchanged inside the date string resource. If parsing
        // fails, newDate keeps the current time and today's date is shown instead.
        String strCurrentDate = mCoupon.getCreated();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Date newDate = new Date();
        try
        {
            newDate = format.parse(strCurrentDate);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        mTvCouponDate.setText(String.format(getResources().getString(R.string.cos_coupon_date), format.format(newDate)));

        // An empty or null image URL falls back to the bundled logo drawable. Remote images cache
        // their source data on disk.
        if(!TextUtils.isEmpty(mCoupon.getImage()))
            Glide.with(this).load(mCoupon.getImage()).diskCacheStrategy(DiskCacheStrategy.DATA).into(mIvCouponPhoto);
        else
            Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(mIvCouponPhoto);

        mIvBack.setOnClickListener(this);
        // Underlines the terms label by OR-ing the flag into its existing paint flags rather than
        // replacing them.
        mTvTerms.setPaintFlags(mTvTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mLlGiftIt.setOnClickListener(this);


        createBarcodeBitmap(mCoupon.getCoupon());
    }

    /**
     * Encodes the coupon code as EAN-13 and paints the bit matrix pixel by pixel into a bitmap for
     * the barcode view. EAN13Writer accepts only strings of 12 or 13 digits, and 13 digits must
     * carry a valid check digit. Anything else throws, the catch prints the trace, and the barcode
     * view is left without an image.
     */
    private void createBarcodeBitmap(String barcodeString)
    {
        EAN13Writer writer = new EAN13Writer();
        BitMatrix bitMatrix;
        try
        {
            bitMatrix = writer.encode(barcodeString, BarcodeFormat.EAN_13, 1024, 512);
            // The loops use the matrix's own size, which the writer may make larger than the
            // requested 1024 by 512 so that every bar fills whole pixels.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();

            // RGB_565 has no alpha channel, which is enough for pure black and white, and it uses
            // two bytes per pixel.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            mIvBarcode.setImageBitmap(bmp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
