/*
 * Dialog with a star bar and two buttons. Submit passes the current rating to the callback, and
 * any other click, including cancel, calls onCancel. The dialog does not dismiss itself.
 */
package com.draviza.sdk.customerservice;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;

import com.draviza.sdk.R;

/**
 * 客服回复评分框
 */
public class RatingDialog extends Dialog implements View.OnClickListener {

    private RatingBar ratingBar;
    private RatingCallback ratingCallback;

    public RatingDialog(Activity activity) {
        super(activity, R.style.MAPI_Dialog);
        setContentView(R.layout.mapi_rating_dialog);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        findViewById(R.id.rating_submit_button).setOnClickListener(this);
        findViewById(R.id.rating_cancel_button).setOnClickListener(this);
    }

    /**
     * Returns this so it can be chained after construction; set it before the dialog is shown,
     * because onClick calls it without a null check.
     */
    public RatingDialog setRatingCallback(RatingCallback ratingCallback) {
        this.ratingCallback = ratingCallback;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rating_submit_button) {
            ratingCallback.onRatingSubmit(ratingBar.getRating());
        } else {
            // Every click that is not the submit button ends up here.
            ratingCallback.onCancel();
        }
    }

    public interface RatingCallback {
        /**
         * @param ratings 选中的星数
         */
        void onRatingSubmit(float ratings);

        void onCancel();
    }
}
