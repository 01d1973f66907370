package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;

/**
 * Shows either the active or the redeemed (burnt) coupons of a list, each with the coupon's
 * image, name and code. The clicked coupons are emitted through {@link #getPositionClicks()}.
 */
public class HomeCouponAdapter extends RecyclerView.Adapter<HomeCouponAdapter.CouponViewHolder> {

    /** Status of a coupon that can still be used */
    private static final int STATUS_ACTIVE = 1;
    /** Status of a coupon that has been redeemed */
    private static final int STATUS_REDEEMED = 0;

    private final Context mContext;
    /**
     * A filtered copy: later changes to the given list are not shown.
     */
    private final CouponList mCoupons = new CouponList();
    private final PublishSubject<Coupon> mOnClickSubject = PublishSubject.create();

    /**
     * Shows the active coupons of the list.
     *
     * @param context The context the items are inflated and their images loaded with
     * @param coupons The coupons to choose from; null shows none
     */
    public HomeCouponAdapter(Context context, CouponList coupons) {
        // Without a burnt flag, the active coupons are shown.
        this(context, coupons, false);
    }

    /**
     * @param context The context the items are inflated and their images loaded with
     * @param coupons The coupons to choose from; null shows none
     * @param burnt   true to show the redeemed coupons, false to show the active ones
     */
    public HomeCouponAdapter(Context context, CouponList coupons, boolean burnt) {
        mContext = context;
        if (coupons != null) {
            // A coupon whose status is neither 1 nor 0 is shown in neither mode.
            int status = burnt ? STATUS_REDEEMED : STATUS_ACTIVE;
            // The coupons keep the order of the given list.
            for (Coupon coupon : coupons) {
                if (coupon.getStatus() == status) {
                    mCoupons.add(coupon);
                }
            }
        }
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Not attached to the parent, because RecyclerView attaches the item itself.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_coupon, parent, false);
        return new CouponViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        Coupon coupon = mCoupons.get(position);
        holder.mTvTitle.setText(coupon.getName());
        holder.mTvCode.setText(coupon.getCoupon());
        // The placeholder also stands when the image is missing or fails to load
        Glide.with(mContext)
                .load(coupon.getImage())
                .placeholder(R.drawable.ic_cosmote_logo_horizontal_grey)
                .into(holder.mIvLogo);
        // The listener is set again on each bind, so a recycled holder emits the coupon it shows
        // now. As with the campaigns, clicks made before a subscription are not replayed.
        holder.itemView.setOnClickListener(v -> mOnClickSubject.onNext(coupon));
    }

    @Override
    public int getItemCount() {
        return mCoupons.size();
    }

    /**
     * @return The coupons of the clicked items, one for each click
     */
    public Observable<Coupon> getPositionClicks() {
        return mOnClickSubject;
    }

    static class CouponViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mIvLogo;
        private final TextView mTvTitle;
        private final TextView mTvCode;

        CouponViewHolder(View itemView) {
            super(itemView);
            mIvLogo = itemView.findViewById(R.id.iv_coupon_logo);
            mTvTitle = itemView.findViewById(R.id.tv_coupon_title);
            mTvCode = itemView.findViewById(R.id.tv_coupon_code);
        }
    }
}
