/*
 * Runs a one-click card payment for the checkout wallet and reports the outcome to a
 * PSCheckoutListener. pay loads the stored main card; if there is none, it opens the card list
 * screen instead. With a card, it verifies the card, then obtains a device identification, sends
 * the payment, and polls the transaction status until it is settled or the retry limit is reached.
 * The request, listener and main card are kept in fields set by pay, and the later asynchronous
 * callbacks read them, so pay must run before any of the other steps.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.presenter.impl;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.pslibs.checkout_in_app.psessentials.dna.DnaId;
import br.com.obnelia.pslibs.checkout_in_app.psessentials.dna.DnaManager;
import br.com.obnelia.pslibs.checkout_in_app.psessentials.dna.DnaStorage;
import br.com.obnelia.pslibs.checkout_in_app.wallet.PSCheckoutWallet;
import br.com.obnelia.pslibs.checkout_in_app.wallet.bo.DataStorageApp;
import br.com.obnelia.pslibs.checkout_in_app.wallet.listener.Callback;
import br.com.obnelia.pslibs.checkout_in_app.wallet.listener.MainCardCallback;
import br.com.obnelia.pslibs.checkout_in_app.wallet.listener.PSCheckoutListener;
import br.com.obnelia.pslibs.checkout_in_app.wallet.service.WalletService;
import br.com.obnelia.pslibs.checkout_in_app.wallet.service.impl.WalletServiceImpl;
import br.com.obnelia.pslibs.checkout_in_app.wallet.util.PSWalletLog;
import br.com.obnelia.pslibs.checkout_in_app.wallet.view.fragments.ListCardsFragment;
import br.com.obnelia.pslibs.checkout_in_app.wallet.view.util.FragmentFlowManager;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.CreditCardVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PSCheckoutRequest;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PSWalletMainCardVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PagSeguroResponse;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PaymentCheckStatusResponseVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PaymentCheckStatusVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PaymentOneClickResponseVO;

import java.util.Date;

public class PaymentPresenter {

    /**
     * Bundle keys under which the card list fragment receives the invoice flag and the pending
     * request.
     */
    public static final String PAYMENT_INVOICE = "PAYMENT_INVOICE";
    public static final String PAYMENT_REQUEST = "PAYMENT_REQUEST";

    /**
     * Pause in milliseconds between status polls while a transaction is still waiting for payment.
     */
    private static final long TIME_INTERVAL_REQUEST_CHECK_PAYMENT_TRANSACTION = 3500;

    /**
     * Number of status re-polls made so far for a waiting transaction; it is compared with
     * MAX_RETRY_CHECK_PAYMENT_TRANSACTION.
     */
    private int retryCheckApproveCard = 0;

    /**
     * Because the check uses <=, a value of 4 allows five re-polls (counter values 0 to 4). With
     * the first check, that is up to six status requests and about 5 × 3500 ms = 17.5 s of
     * waiting.
     */
    private static final int MAX_RETRY_CHECK_PAYMENT_TRANSACTION = 4;
    /**
     * Set by pay and read by every response built later, which takes its template code from it.
     */
    private CreditCardVO mainCard;
    private PSCheckoutListener pSCheckoutListener;
    private PSCheckoutRequest pagSeguroRequest;
    /**
     * The activity this presenter was constructed with, used by its own payments and callbacks.
     */
    private Activity mActivity;
    /**
     * Container view id where the card list fragment is placed; it is also passed to that fragment
     * in the bundle.
     */
    private int mContainer;

    private WalletService service;

    /**
     * Identification whose id is sent as the request hash; it stays null if no identification
     * could be obtained.
     */
    private DnaId dnaId;
    /**
     * Set after a payment attempt without an identification fails. Later attempts then skip
     * requesting a new identification and read the stored one instead.
     */
    private boolean dnaFail;

    /**
     * Each presenter builds its own WalletServiceImpl for the payment and status calls.
     */
    public PaymentPresenter(Activity activity, int container) {
        mActivity = activity;
        mContainer = container;
        this.service = new WalletServiceImpl();
    }

    /**
     * Shows progress before any work so that every branch can close it or end in a listener
     * result.
     */
    public void pay(final PSCheckoutRequest pagSeguroRequest, final PSCheckoutListener pSCheckoutListener) {
        this.pSCheckoutListener = pSCheckoutListener;
        pSCheckoutListener.onProgress(mActivity);
        mainCard = DataStorageApp.getMainCard(mActivity);
        if (mainCard != null) {
            // On success, the request gets the seller and the card's pre-approval code. The
            // request is stored in the field before paying because the single-argument
            // oneClickPayment and the status checks read it from there.
            PSCheckoutWallet.mainCardVerified(new MainCardCallback() {
                @Override
                public void onSuccess(PSWalletMainCardVO mainCardVO) {
                    pagSeguroRequest.setSellerVO(PSCheckoutWallet.getSeller());
                    pagSeguroRequest.setPreApprovalCode(mainCard.getPreApprovalCode());
                    PaymentPresenter.this.pagSeguroRequest = pagSeguroRequest;
                    oneClickPayment(pagSeguroRequest, pSCheckoutListener);
                }

                @Override
                public void onFail() {
                    pSCheckoutListener.onCloseProgress(mActivity);
                }
            }, true);
        } else {
            // With no stored card, progress is closed and the user picks a card from the list. The
            // request is passed in the bundle so that the payment can continue from there.
            pSCheckoutListener.onCloseProgress(mActivity);
            ListCardsFragment listCardsFragment = new ListCardsFragment();
            Bundle bundle = buildBundle();
            bundle.putBoolean(PAYMENT_INVOICE, true);
            bundle.putParcelable(PAYMENT_REQUEST, pagSeguroRequest);
            // Casts the activity to FragmentActivity, so this branch needs the presenter to be
            // built with one.
            new FragmentFlowManager(((FragmentActivity) mActivity).getSupportFragmentManager(), mContainer, bundle).replaceFragmentStateLoss(listCardsFragment, "ListCardsFragmen");
        }
    }

    /**
     * Gets an identification for the payment hash. Normally it requests a new one; once dnaFail is
     * set, it reuses whatever DnaStorage holds, which may be null. A failed identification request
     * only closes progress and does not call onFailure.
     */
    private void oneClickPayment(PSCheckoutRequest pagSeguroRequest, final PSCheckoutListener pSCheckoutListener) {
        final String token = DataStorageApp.getToken(mActivity);
        if (!dnaFail) {
            DnaManager.requestNewIdentification(mActivity, "checkout-in-app:0.0.5", token, new DnaManager.DnaListener() {
                @Override
                public void onDnaSuccess(DnaId dId) {
                    dnaId = dId;
                    oneClickPayment(token);
                }

                @Override
                public void onDnaFail(String message) {
                    pSCheckoutListener.onCloseProgress(mActivity);
                }
            });
        } else {
            dnaId = DnaStorage.get(mActivity);
            oneClickPayment(token);
        }
    }

    /**
     * Sends the stored request and turns the service result into a listener failure or a status
     * check.
     */
    private void oneClickPayment(String token) {
        // Without an identification, the hash is sent as null.
        pagSeguroRequest.setHash(dnaId != null ? dnaId.getId() : null);
        service.oneClickPayment(token, pagSeguroRequest, new Callback<PaymentOneClickResponseVO>() {
            @Override
            public void onSuccess(PaymentOneClickResponseVO response) {
                // The response counts as an error only when an operation result is present and
                // marked as an error. A missing operation result falls through to the status
                // check.
                if (response.getOperationResult() != null && response.getOperationResult().isError()) {
                    PagSeguroResponse pagSeguroResponse = new PagSeguroResponse(response.getErrorCode(), response.getMessage(), "", new Date(), mainCard.getCodTemplate(), pagSeguroRequest.getReferenceCode(), pagSeguroRequest);
                    pSCheckoutListener.onFailure(pagSeguroResponse, mActivity);
                    PSWalletLog.v("PSWalletLib", "oneClickPayment: operationResultError " + response.getOperationResult().getMessage());
                } else {
                    PSWalletLog.v("PSWalletLib", "paymentCheck: oneClickPayment: " + response.toString());
                    paymentCheck(response.getTransactionCode());
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // The first failure without an identification sets dnaFail and retries through the
                // two-argument overload, which then takes the stored identification. Because
                // dnaFail stays true, this retry happens at most once.
                if (dnaId == null && !dnaFail) {
                    dnaFail = true;
                    oneClickPayment(pagSeguroRequest, pSCheckoutListener);
                } else {
                    PSWalletLog.v("PSWalletLib", "oneClickPayment: onError " + e.getMessage());
                    PagSeguroResponse pagSeguroResponse = new PagSeguroResponse("", e.getMessage(), "", new Date(), mainCard.getCodTemplate(), pagSeguroRequest.getReferenceCode(), pagSeguroRequest);
                    pSCheckoutListener.onFailure(pagSeguroResponse, mActivity);
                }
            }

            @Override
            public void onFailed(Exception e, String errorCode) {
                // Uses the same single fallback retry as onError, but the failure keeps the
                // service's error code.
                if (dnaId == null && !dnaFail) {
                    dnaFail = true;
                    oneClickPayment(pagSeguroRequest, pSCheckoutListener);
                } else {
                    PSWalletLog.v("PSWalletLib", "oneClickPayment: onFail " + e.getMessage());
                    PagSeguroResponse pagSeguroResponse = new PagSeguroResponse(errorCode, e.getMessage(), "", new Date(), mainCard.getCodTemplate(), pagSeguroRequest.getReferenceCode(), pagSeguroRequest);
                    pSCheckoutListener.onFailure(pagSeguroResponse, mActivity);
                }
            }
        });
    }

    /**
     * Asks the service for the transaction's status and maps it to a listener result. While the
     * status is waiting, it calls itself again after a delay.
     */
    private void paymentCheck(final String transactionCode) {
        final String token = DataStorageApp.getToken(mActivity);

        PaymentCheckStatusVO paymentCheckStatusVO = new PaymentCheckStatusVO();
        paymentCheckStatusVO.setSellerVO(PSCheckoutWallet.getSeller());
        paymentCheckStatusVO.setTransactionCode(transactionCode);
        service.checkPaymentStatus(token, paymentCheckStatusVO, new Callback<PaymentCheckStatusResponseVO>() {
            @Override
            public void onSuccess(PaymentCheckStatusResponseVO response) {
                // Unlike the payment step, this check treats any operation result that is not a
                // success as a failure.
                if (response.getOperationResult() != null && !response.getOperationResult().isSuccess()) {
                    PSWalletLog.v("PSWalletLib", "paymentCheck: operationResultError " + response.getOperationResult().getMessage());
                    PagSeguroResponse pagSeguroResponse = new PagSeguroResponse(response.getErrorCode(), response.getMessage(), "", new Date(), mainCard.getCodTemplate(), pagSeguroRequest.getReferenceCode(), pagSeguroRequest);
                    pSCheckoutListener.onFailure(pagSeguroResponse, mActivity);
                } else {
                    PSWalletLog.v("PSWalletLib", "paymentCheck: onSuccessCheck: " + response.toString());
                    switch (response.getStatus()) {
                        // AVAILABLE and APPROVED both lead to onSuccess, with the transaction code
                        // included in the response.
                        case AVAILABLE:
                        case APPROVED:
                            PagSeguroResponse pagSeguroResponse = new PagSeguroResponse("APPROVED", transactionCode, new Date(), mainCard.getCodTemplate(), pagSeguroRequest.getReferenceCode(), pagSeguroRequest);
                            PSWalletLog.v("PSWalletLib", "Payment Status: APPROVED");
                            pSCheckoutListener.onSuccess(pagSeguroResponse, mActivity);
                            break;
                        case CANCELLED:
                            PSWalletLog.v("PSWalletLib", "Payment Status: CANCELLED");
                            pagSeguroResponse = new PagSeguroResponse("", "CANCELLED", transactionCode, new Date(), mainCard.getCodTemplate(), pagSeguroRequest.getReferenceCode(), pagSeguroRequest);
                            pSCheckoutListener.onFailure(pagSeguroResponse, mActivity);
                            break;
                        case WAITING_PAYMENT:
                            PSWalletLog.v("PSWalletLib", "Payment Status: WAITING_PAYMENT");
                            // Poll the status again after a pause until the retry limit is passed
                            if (retryCheckApproveCard <= MAX_RETRY_CHECK_PAYMENT_TRANSACTION) {
                                retryCheckApproveCard++;
                                // The delay runs on a new thread, so the next poll is sent from
                                // that thread and not from the thread that delivered this
                                // callback.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(TIME_INTERVAL_REQUEST_CHECK_PAYMENT_TRANSACTION);
                                        } catch (InterruptedException e) {
                                            // An interrupted sleep is only printed, and the poll
                                            // still runs right away.
                                            e.printStackTrace();
                                        }
                                        paymentCheck(transactionCode);
                                    }
                                });
                                thread.start();
                            } else {
                                PSWalletLog.v("PSWalletLib", "Request - Time out");
                                pagSeguroResponse = new PagSeguroResponse(response.getErrorCode(), response.getMessage(), transactionCode, new Date(), mainCard.getCodTemplate(), pagSeguroRequest.getReferenceCode(), pagSeguroRequest);
                                pSCheckoutListener.onFailure(pagSeguroResponse, mActivity);
                            }
                            break;
                        // Any other status ends the flow here without a listener call.
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // Transport errors during polling fail at once without a retry; the failure keeps
                // the transaction code so the caller can look it up.
                PSWalletLog.v("PSWalletLib", "paymentCheck: onError " + e.getMessage());
                PagSeguroResponse pagSeguroResponse = new PagSeguroResponse("", e.getMessage(), transactionCode, new Date(), mainCard.getCodTemplate(), pagSeguroRequest.getReferenceCode(), pagSeguroRequest);
                pSCheckoutListener.onFailure(pagSeguroResponse, mActivity);
            }

            @Override
            public void onFailed(Exception e, String errorCode) {
                PSWalletLog.v("PSWalletLib", "paymentCheck: onFail " + e.getMessage());
                PagSeguroResponse pagSeguroResponse = new PagSeguroResponse(errorCode, e.getMessage(), transactionCode, new Date(), mainCard.getCodTemplate(), pagSeguroRequest.getReferenceCode(), pagSeguroRequest);
                pSCheckoutListener.onFailure(pagSeguroResponse, mActivity);
            }
        });
    }

    /**
     * Every bundle for the card list carries the container id under the key pagSeguroContainer;
     * pay adds the payment-specific entries.
     */
    private Bundle buildBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("pagSeguroContainer", mContainer);
        return bundle;
    }

}
