package com.soltator.tmnoti.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.attribute.ActionButtonAttribute;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;
import com.soltator.tmnoti.receiver.NotificationPendingInentReceiver;

import org.json.JSONObject;

import java.io.File;

/**
 * Shows a dialog notice in the layout of its style. The positive button goes through
 * NotificationPendingInentReceiver like a notification's positive button; the negative button
 * and back log the exit. Either way the dialog closes.
 */
public class TmNotiDialogActivity extends Activity implements View.OnClickListener {

    private NotiJsonAttribute mAttribute;
    /**
     * The interstitial is shown only once, when the dialog first closes.
     */
    private boolean mClosed;

    /**
     * Starts the dialog from any context in a new task, carrying the notice's JSON.
     */
    public static void start(Context context, NotiJsonAttribute attribute) {
        Intent intent = new Intent(context, TmNotiDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(context.getString(R.string.tmnoti_intent_data_key_notification), attribute.toJsonString());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject json = Utils.parseJsonString(
                getIntent().getStringExtra(getString(R.string.tmnoti_intent_data_key_notification)));
        if (json == null) {
            finish();
            return;
        }
        mAttribute = NotiJsonAttribute.newInstance(this, json);
        setContentView(mAttribute.styleLayoutResId());

        // Each view is optional: the update layout has only the texts and the buttons.
        View root = findViewById(R.id.tmnoti_outermost_fl);
        if (root != null && mAttribute.hasBgColor()) {
            root.setBackgroundColor(mAttribute.bgColorInt());
        }
        setImage(findViewById(R.id.tmnoti_bgimg_iv), mAttribute.bgImg(), mAttribute.bgImgFile());
        setImage(findViewById(R.id.tmnoti_img_iv), mAttribute.img(), mAttribute.imgFile());
        ActionButtonAttribute logo = mAttribute.logo();
        if (logo != null) {
            setImage(findViewById(R.id.tmnoti_logo_iv), logo.img(), logo.imgFile());
        }

        TextView title = findViewById(R.id.tmnoti_title_tv);
        if (title != null) {
            title.setText(mAttribute.title());
            if (mAttribute.hasTitleColor()) {
                title.setTextColor(mAttribute.titleColorInt());
            }
            if (mAttribute.titleSize() > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, mAttribute.titleSize());
            }
        }
        TextView detail = findViewById(R.id.tmnoti_detail_tv);
        if (detail != null) {
            detail.setText(mAttribute.detail());
            if (mAttribute.hasDetailColor()) {
                detail.setTextColor(mAttribute.detailColorInt());
            }
            if (mAttribute.detailSize() > 0) {
                detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, mAttribute.detailSize());
            }
        }

        setButton(findViewById(R.id.tmnoti_positive_btn), mAttribute.positiveButton());
        setButton(findViewById(R.id.tmnoti_negative_btn), mAttribute.negativeButton());

        FrameLayout adContainer = findViewById(R.id.tmnoti_ad_container);
        if (adContainer != null && mAttribute.shouldShowNativeAd()) {
            // native_ad_height is in dp.
            adContainer.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    mAttribute.nativeAdHeight(), getResources().getDisplayMetrics());
            TmNotiImpl.getInstance(this).initCallback().showNativeAdViewCallback(mAttribute,
                    getResources().getDisplayMetrics().widthPixels, adContainer);
        }
    }

    /**
     * A URL shows its downloaded file (nothing until it exists); any other value is a drawable
     * name in this package, as for notifications.
     */
    private void setImage(ImageView imageView, String img, File imgFile) {
        if (imageView == null || !Utils.hasValue(img)) {
            return;
        }
        try {
            if (Utils.isValidatedUrl(img)) {
                if (imgFile.exists()) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
                }
            } else {
                imageView.setImageResource(getResources().getIdentifier(img, "drawable", getPackageName()));
            }
        } catch (Throwable t) {
            TmNotiImpl.handleException(t);
        }
    }

    /**
     * The notice's text replaces the layout's default text when the notice has the action.
     */
    private void setButton(Button button, ActionButtonAttribute action) {
        if (button == null) {
            return;
        }
        if (action != null) {
            button.setText(action.text());
        }
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tmnoti_positive_btn) {
            // The receiver opens the notice's intent, keeps the open and logs the enter.
            sendBroadcast(NotificationPendingInentReceiver.newIntent(this, mAttribute,
                    R.string.tmnoti_receiver_action_click_positive_button));
            close();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        TmNotiImpl.getInstance(this).logEvent(R.string.tmnoti_log_event_key_exit, mAttribute);
        close();
    }

    private void close() {
        if (!mClosed) {
            mClosed = true;
            if (mAttribute.shouldShowInterstitialAd()) {
                TmNotiImpl.getInstance(this).initCallback().showInterstitialAdCallback(mAttribute);
            }
        }
        finish();
    }
}
