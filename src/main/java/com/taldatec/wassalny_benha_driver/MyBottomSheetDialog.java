/*
 * Wraps an inflated trip bottom sheet for the driver. The constructor looks up its views and wires
 * clicks in create(), then prepareNewBottomSheet() attaches a non-hideable BottomSheetBehavior
 * whose peek height shows only the status and address cards. Clicks dial the rider through an
 * ACTION_CALL intent, open external navigation to the rider or the destination, or, after a
 * confirmation dialog, ask the DriverTrackingService to cancel the trip. Each time initAddressCard
 * runs, it reads Common's last trip status to pick the address shown and the navigation target,
 * and uiTransactionFromRiderToDestinationAddress re-runs it after a one-second loading pause.
 */
package com.taldatec.wassalny_benha_driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Service.DriverTrackingService;
import com.taldatec.wassalny_benha_driver.utils.ImageUtil;

public class MyBottomSheetDialog implements View.OnClickListener {

    /**
     * Request code sent with the CALL_PHONE permission request; the hosting Activity gets it back
     * in its permission result callback.
     */
    private static final int REQUEST_CALL = 1;
    private ImageView ivAvatar;
    private TextView tvTitle;
    LinearLayout layoutBottomsheet;
    private BottomSheetBehavior fullBottomSheet;
    private Context context;
    private Button makeCall,btnCallOrignalRider;
    private TextView tvSubTitle;
    private  Button ivClose;
    CardView cardStatus;

    View riderInfoContainer;
    ProgressBar riderInfoProgress;

    // Address card
    CardView cardAddress;
    TextView addressLabel;
    TextView addressText;
    Button btnStartTrip;


    CardView cardRiderInfo;
    Button navigateButton;
    ProgressBar pbAddress;
    /**
     * Given in the constructor; click handlers use it to cancel the trip and to read the rider and
     * destination coordinates for navigation.
     */
    private final DriverTrackingService mTrackingService;

    /**
     * The view's context must be an Activity for call permission requests. create() must run
     * before prepareNewBottomSheet() because the latter measures the cards that create() looks up.
     */
    public MyBottomSheetDialog(LinearLayout inflatedView, DriverTrackingService service) {
        this.layoutBottomsheet = inflatedView;
        this.context = inflatedView.getContext();
        this.mTrackingService = service;
        create();
        prepareNewBottomSheet();
    }

    public void create() {
        makeCall = layoutBottomsheet.findViewById(R.id.callBtn);
        ivAvatar = layoutBottomsheet.findViewById(R.id.ivAvatar);
        ivClose = layoutBottomsheet.findViewById(R.id.ivClose);
        tvTitle = layoutBottomsheet.findViewById(R.id.tvTitle);
        btnCallOrignalRider = layoutBottomsheet.findViewById(R.id.btnOrignalRider);
        // Rebinds the field to the view with id layout_bottomsheet inside, or equal to, the
        // inflated view. Every later lookup and the BottomSheetBehavior use this view.
        layoutBottomsheet = layoutBottomsheet.findViewById(R.id.layout_bottomsheet);
        cardStatus = layoutBottomsheet.findViewById(R.id.card_status);

        cardRiderInfo = layoutBottomsheet.findViewById(R.id.card_rider_info);
        riderInfoContainer = layoutBottomsheet.findViewById(R.id.rider_info_container);
        riderInfoProgress = layoutBottomsheet.findViewById(R.id.rider_info_progress);

        btnStartTrip = layoutBottomsheet.findViewById(R.id.btnStartTrip);

        // Address card
        cardAddress = layoutBottomsheet.findViewById(R.id.card_address);
        addressLabel = layoutBottomsheet.findViewById(R.id.lbl_address);
        addressText = layoutBottomsheet.findViewById(R.id.txt_address);
        navigateButton= layoutBottomsheet.findViewById(R.id.btn_navigate);
        pbAddress = layoutBottomsheet.findViewById(R.id.pb_address);


        ivAvatar.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        makeCall.setOnClickListener(this);
        btnCallOrignalRider.setOnClickListener(this);


        // The second call button shows only when Common holds a non-empty other-rider number; null
        // or empty hides it.
        if (TextUtils.isEmpty(Common.getInstance().getOtherRiderNumber())) {
            btnCallOrignalRider.setVisibility(View.GONE);
        } else {
            btnCallOrignalRider.setVisibility(View.VISIBLE);
        }
        layoutBottomsheet.setVisibility(View.VISIBLE);

        initAddressCard();
    }

    private void prepareNewBottomSheet() {
        // Initialize BottomSheetBehavior for the bottom sheet layout
        if (this.layoutBottomsheet != null) {
            // BottomSheetBehavior.from throws IllegalArgumentException unless the view's layout
            // params carry a BottomSheetBehavior inside a CoordinatorLayout.
            fullBottomSheet = BottomSheetBehavior.from(this.layoutBottomsheet);
            fullBottomSheet.setHideable(false);

            // Measure the heights of the status and address cards, at most the screen's width wide
            int widthSpec = View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // The cards are measured explicitly because in the constructor they have not been laid
            // out yet, so getHeight() would still be 0.
            cardStatus.measure(widthSpec, heightSpec);
            cardAddress.measure(widthSpec, heightSpec);

            // Calculate the visible part from the heights and margins of the status and address cards
            int peekHeight = cardStatus.getMeasuredHeight() + ((ViewGroup.MarginLayoutParams) cardStatus.getLayoutParams()).bottomMargin +
                    cardAddress.getMeasuredHeight() + ((ViewGroup.MarginLayoutParams) cardAddress.getLayoutParams()).bottomMargin +
                    this.layoutBottomsheet.getPaddingBottom();

            // Example: a 120 px status card with an 8 px bottom margin, a 200 px address card with
            // an 8 px margin, and 16 px of sheet bottom padding give a peek of 352 px. Both cards'
            // layout params must be MarginLayoutParams or the casts throw.
            fullBottomSheet.setPeekHeight(peekHeight);

            // Set the initial state to peeking
            fullBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Loads the URL into the avatar view through ImageUtil, using this sheet's context.
     */
    public void setIvAvatar(String avatarUrl) {
        ImageUtil.loadImageFromUrl(context, avatarUrl, ivAvatar);
    }

    public void setTvTitle(String title) {
        tvTitle.setText(title);
    }




    /**
     * Casts the context to Activity for the permission request. When CALL_PHONE is not yet
     * granted, it only requests the permission and places no call, so the driver has to tap again
     * after granting.
     */
    private void makePhoneCall(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL);
        } else {
            context.startActivity(callIntent);
        }
    }


    // Implement click listeners for dialog buttons
    @Override
    public void onClick(View v) {

        // Dispatch is by view id. Clicks on the avatar and title are registered in create() but
        // match no branch, so they do nothing.
        int id = v.getId();
        if (id == R.id.btnOrignalRider) {
            makePhoneCall(Common.getInstance().getNumber());
        } else if (id == R.id.callBtn) {
            // Uses the other rider's number when Common has one, and falls back to getNumber()
            // otherwise.
            if (TextUtils.isEmpty(Common.getInstance().getOtherRiderNumber())) {
                makePhoneCall(Common.getInstance().getNumber());
            } else {
                makePhoneCall(Common.getInstance().getOtherRiderNumber());
            }
        } else if (id == R.id.ivClose) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.trip_dialog_cancel);
            builder.setMessage(R.string.are_you_sure_);

            builder.setCancelable(true);
            builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());
            builder.setPositiveButton(R.string.yes,
                    (dialog, which) -> {
                        // The cancellation is sent before collapsing. The sheet stays at its peek
                        // height because it is not hideable.
                        mTrackingService.sendCancelTrip();
                        hide();
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    //
    //Address card
    private void initAddressCard()
    {
        // Each call replaces the previous listener. The target is chosen at click time from the
        // last trip status: "started" navigates to the destination coordinates, and any other
        // status or null goes to the rider's pickup. The coordinates form a URI such as
        // google.navigation:q=30.46,31.18.
        navigateButton.setOnClickListener(view -> {

            String destinationUri = "";

            if("started".equals(Common.getInstance().getLastTripStatus())){

                destinationUri ="google.navigation:q=" + mTrackingService.getDestLat() + ","+ mTrackingService.getDestLng();
            }else{
                destinationUri ="google.navigation:q=" + mTrackingService.getRiderLat() + ","+ mTrackingService.getRiderLng();
            }

            Uri navigationUri = Uri.parse(destinationUri);

            Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
            context.startActivity(navigationIntent);

        });

        // The label and text use the same status check as the navigation target, but they stay
        // fixed until initAddressCard runs again.
        if("started".equals(Common.getInstance().getLastTripStatus())) {
            addressLabel.setText(R.string.destination_address_label);
            addressText.setText(Common.getInstance().getDestinationAddress());
        }
        else{
            addressLabel.setText(R.string.rider_address_label);
            addressText.setText(Common.getInstance().getRiderAddress());
        }
    }

    public void uiTransactionFromRiderToDestinationAddress(){
        // INVISIBLE rather than GONE keeps the card's size steady while the progress bar shows.
        addressLabel.setVisibility(View.INVISIBLE);
        addressText.setVisibility(View.INVISIBLE);
        navigateButton.setVisibility(View.INVISIBLE);

        pbAddress.setVisibility(View.VISIBLE);


        // The restore is posted to the main looper so the view updates run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        // Delay task by 1000 milliseconds (1 second)
        handler.postDelayed(() -> {
            addressLabel.setVisibility(View.VISIBLE);
            addressText.setVisibility(View.VISIBLE);
            navigateButton.setVisibility(View.VISIBLE);

            pbAddress.setVisibility(View.GONE);

            // A null or empty destination hides the whole address card; otherwise the card is
            // refreshed from the current trip status.
            if(Common.getInstance().getDestinationAddress() == null ||
                    Common.getInstance().getDestinationAddress().isEmpty())
                cardAddress.setVisibility(View.GONE);

            initAddressCard();

        }, 1000);

    }

    public void disableCancelTrip(){
        ivClose.setEnabled(false);
    }

    /**
     * Collapses to the peek height set in prepareNewBottomSheet rather than hiding, since hideable
     * is false.
     */
    public void hide() {
        fullBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Swaps the progress indicator for the rider details once the caller has filled them in.
     */
    public void onRiderInfoLoaded() {
        riderInfoContainer.setVisibility(View.VISIBLE);
        riderInfoProgress.setVisibility(View.GONE);
    }

    public void show() {
        fullBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
