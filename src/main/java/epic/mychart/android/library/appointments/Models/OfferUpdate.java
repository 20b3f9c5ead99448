/*
 * Carries the result of responding to an offer, namely the offer, the server's
 * RespondToOfferResponse and a message, as public fields passed between components as a
 * Parcelable.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;

public class OfferUpdate implements Parcelable
{
    public Offer offer;
    public RespondToOfferResponse response;
    public String message;

    public OfferUpdate()
    {

    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written as response, offer, message; the Parcel constructor reads in that same order, so
        // both sides must change together.
        parcel.writeParcelable(response, i);
        parcel.writeParcelable(offer, i);
        parcel.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OfferUpdate> CREATOR = new Creator<OfferUpdate>() {
        @Override
        public OfferUpdate createFromParcel(Parcel parcel) {
            return new OfferUpdate(parcel);
        }

        @Override
        public OfferUpdate[] newArray(int i) {
            return new OfferUpdate[i];
        }
    };

    public OfferUpdate(Parcel parcel) {
        response = parcel.readParcelable(RespondToOfferResponse.class.getClassLoader());
        offer = parcel.readParcelable(Offer.class.getClassLoader());
        message = parcel.readString();
    }
}
