/*
 * Shows platform UI on behalf of the host for one Activity. It covers blocking alert popups,
 * toasts, the User Messaging Platform consent flow and the Play in-app review flow. Every method
 * uses the Activity captured at construction. Results come back through the supplied handler
 * interfaces, not as return values. The consent and review methods are asynchronous and chain two
 * library calls: the second step starts only inside the first step's success callback. Consent
 * reports failures as the library's error code or, for exceptions, the sentinels -1 and -2. The
 * review flow reports only success or failure.
 */
package com.obtefen.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class NativeUIManager {
    /**
     * Context for every dialog, toast and library call; methods that build UI are expected to run
     * on the Activity's UI thread.
     */
    private final Activity _activity;
    public static final String LOG_TAG = "EdkonNativePlugin";

    public NativeUIManager(Activity activity) {
        _activity = activity;
    }

    /**
     * Shows a one-button dialog; requestID is echoed back to the handler so the caller can tell
     * several popups apart.
     */
    public void showInfoPopup(String title, String msg, String okBtnText,
                              final int requestID, final InfoPopupResultHandler handler) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        // Not cancelable, so back presses and outside touches do nothing and the only way out is
        // the button, which guarantees the callback fires.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(okBtnText, (dialog, which) -> {
            // The dialog is dismissed before the handler runs; a null handler just closes it
            // silently.
            dialog.dismiss();
            if (handler != null) {
                handler.onOKBtnClickedHandler(requestID);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Two-button variant that reuses InfoPopupResultHandler, routing the positive button to its OK
     * callback and the negative one to its NO callback with the same requestID.
     */
    public void showAskPopup(String title, String msg, String okBtnText, String noBtnText,
                             final int requestID, final InfoPopupResultHandler handler) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(okBtnText, (dialog, which) -> {
            dialog.dismiss();
            if (handler != null) {
                handler.onOKBtnClickedHandler(requestID);
            }
        });
        // The negative button mirrors the positive one: dismiss first, then notify if a handler
        // was given.
        alertDialogBuilder.setNegativeButton(noBtnText, (dialog, which) -> {
            dialog.dismiss();
            if (handler != null) {
                handler.onNOBtnClickedHandler(requestID);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * duration is passed straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public void showToast(String msg, final int duration) {
        Toast toast = Toast.makeText(_activity, msg , duration);
        toast.show();
    }

    /**
     * Refreshes consent status, then shows the consent form only when the platform says one is
     * needed. The handler receives exactly one of three outcomes: a request error, a form
     * load/show error or a dismissal.
     */
    public void requestConsentInformationForm(final ConsentInformationUpdateHandler handler) {
        Log.i(LOG_TAG, "[NativeUIManager.requestConsentInformationForm]");
        ConsentInformation ci;
        try {
            // Requests are made with the under-age-of-consent tag explicitly set to false.
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            Log.i(LOG_TAG, String.format("[NativeUIManager.requestConsentInformationForm] params=%s", params));

            ci = UserMessagingPlatform.getConsentInformation(_activity);
            Log.i(LOG_TAG, String.format("[NativeUIManager.requestConsentInformationForm] ci=%s", ci));

            // Asynchronous: the update result arrives in one of the two listeners below, not when
            // this call returns.
            ci.requestConsentInfoUpdate(_activity, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            try {
                                Log.i(LOG_TAG, "[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateSuccessListener]");

                                // A non-null error means loading or showing the form failed. A
                                // null error means the flow finished, whether or not a form was
                                // actually shown, and is reported as onConsentFormDismissed.
                                UserMessagingPlatform.loadAndShowConsentFormIfRequired(_activity, new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(@Nullable FormError loadAndShowError) {
                                        if (loadAndShowError != null) {
                                            Log.e(LOG_TAG, String.format("[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateSuccessListener] Consent gathering failed. LoadAndShowErrorCode=%s, LoadAndShowErrorMsg=%s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
                                            handler.onLoadAndShowConsentFormError(loadAndShowError.getErrorCode(), loadAndShowError.getMessage());
                                            return;
                                        }
                                        Log.i(LOG_TAG, "[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateSuccessListener OnConsentFormDismissedListener] Consent has been gathered");
                                        handler.onConsentFormDismissed(); // Consent has been gathered.
                                    }
                                });
                            } catch (Exception ex2) {
                                String exMsg = String.format("[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateSuccessListener] Exception! %s. Msg=%s", ex2.getClass().getName(), ex2.getMessage());
                                Log.e(LOG_TAG, exMsg);
                                ex2.printStackTrace();
                                // An exception inside the success callback is reported as a
                                // request error with code -2, to tell it apart from failures
                                // before the request.
                                handler.onRequestConsentError(-2, exMsg);
                            }
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(@NonNull FormError requestConsentError) {
                            Log.e(LOG_TAG, String.format("[NativeUIManager.requestConsentInformationForm OnConsentInfoUpdateFailureListener] Consent gathering failed. RequestConsentErrorCode=%s, RequestConsentErrorMsg=%s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                            // The platform's own error code and message are forwarded unchanged.
                            handler.onRequestConsentError(requestConsentError.getErrorCode(), requestConsentError.getMessage());
                        }
                    }
            );

        } catch (Exception ex) {
            String exMsg = String.format("[NativeUIManager.requestConsentInformationForm] Exception! %s. Msg=%s", ex.getClass().getName(), ex.getMessage());
            Log.e(LOG_TAG, exMsg);
            ex.printStackTrace();
            // Exceptions thrown while building parameters or starting the request are reported
            // with code -1.
            handler.onRequestConsentError(-1, exMsg);
        }
    }

    public void resetConsentInformation() {
        Log.i(LOG_TAG, "[NativeUIManager.resetConsentInformation]");
        // Clears the stored consent state, so the next requestConsentInformationForm call treats
        // the user as not yet asked.
        UserMessagingPlatform.getConsentInformation(_activity).reset();
    }

    /**
     * Two steps: request a ReviewInfo, then launch the review flow with it. Every path ends in
     * exactly one onSuccess or onFailure call on the handler.
     */
    public void requestRateUsPopup(final RequestRateUsPopupHandler handler) {
        Log.i(LOG_TAG, "[NativeUIManager.requestRateUsPopup]");

        ReviewManager reviewManager = ReviewManagerFactory.create(_activity);
        // Only a successful request yields a ReviewInfo; launchReviewFlow needs that object, so
        // the launch happens inside this callback.
        reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> request) {
                if (request.isSuccessful()) {
                    Log.i(LOG_TAG, String.format("[NativeUIManager.requestRateUsPopup requestReviewFlow] SUCCESS! describeContents=%s", request.getResult().describeContents()));

                    Task<Void> launchFlowTask = reviewManager.launchReviewFlow(_activity, request.getResult());
                    launchFlowTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Success here reflects only the launch task's outcome, which is the
                            // signal onSuccess is based on.
                            if (launchFlowTask.isSuccessful())
                                handler.onSuccess();
                            else
                                handler.onFailure();
                        }
                    });
                } else {
                    Exception requestReviewException = request.getException();
                    if (requestReviewException != null) {
                        // ReviewException failures also log the review error code; both branches
                        // report onFailure the same way.
                        if (requestReviewException instanceof ReviewException) {
                            ReviewException reviewException = (ReviewException) requestReviewException;
                            int reviewErrorCode = reviewException.getErrorCode();
                            String msg = reviewException.getMessage();
                            Log.e(LOG_TAG, String.format("[NativeUIManager.requestRateUsPopup] FAILURE! reviewErrorCode=%s, msg=%s", reviewErrorCode, msg));
                            requestReviewException.printStackTrace();
                            handler.onFailure();
                        } else {
                            Log.e(LOG_TAG, String.format("[NativeUIManager.requestRateUsPopup] FAILURE! msg=%s", requestReviewException.getMessage()));
                            requestReviewException.printStackTrace();
                            handler.onFailure();
                        }
                    } else {
                        // A failed task with no exception is still reported as a failure, so the
                        // handler is never left without a callback.
                        Log.e(LOG_TAG, "[NativeUIManager.requestRateUsPopup] FAILURE but exception is null!");
                        handler.onFailure();
                    }
                }

            }
        });

    }
}
