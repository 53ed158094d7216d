/*
 * Stand-in for the payment SDK's wallet payment request: the reference code of the sale, the
 * seller, the card's pre-approval code and the device hash. Parcelable, as PaymentPresenter hands
 * it to the card list in a Bundle.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class PSCheckoutRequest implements Parcelable {

    private String referenceCode;
    private SellerVO sellerVO;
    private String preApprovalCode;
    private String hash;

    public PSCheckoutRequest() {
    }

    protected PSCheckoutRequest(Parcel in) {
        referenceCode = in.readString();
        if (in.readInt() == 1) {
            sellerVO = new SellerVO(in.readString(), in.readString());
        }
        preApprovalCode = in.readString();
        hash = in.readString();
    }

    public void setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public void setSellerVO(SellerVO sellerVO) {
        this.sellerVO = sellerVO;
    }

    public SellerVO getSellerVO() {
        return sellerVO;
    }

    public void setPreApprovalCode(String preApprovalCode) {
        this.preApprovalCode = preApprovalCode;
    }

    public String getPreApprovalCode() {
        return preApprovalCode;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(referenceCode);
        dest.writeInt(sellerVO != null ? 1 : 0);
        if (sellerVO != null) {
            dest.writeString(sellerVO.getEmail());
            dest.writeString(sellerVO.getToken());
        }
        dest.writeString(preApprovalCode);
        dest.writeString(hash);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PSCheckoutRequest> CREATOR = new Creator<PSCheckoutRequest>() {
        @Override
        public PSCheckoutRequest createFromParcel(Parcel in) {
            return new PSCheckoutRequest(in);
        }

        @Override
        public PSCheckoutRequest[] newArray(int size) {
            return new PSCheckoutRequest[size];
        }
    };
}
