/*
 * Models a feed card that offers an appointment in place of an existing one, and sends the
 * patient's accept or decline answer to the server. A respondToOffer overload marks a request in
 * flight and hands the action URI to a data provider. By default that provider strips the URI's
 * scheme prefix and runs the item-feed web service. On success, reflection copies the response's
 * item into this instance field by field, unless the outcome should leave the card as shown; on
 * error, the card's texts are replaced by error strings. In both cases the in-flight flag is
 * cleared, the response status is stored and a weakly held listener is told.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.StackedDateView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.RespondToOfferResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ItemFeedWebServices;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

public class FastPassFeedItem extends FeedItem {
    //region Models and Constants
    @SerializedName("OfferedAppointment")
    private VisitDisplayDetails _offeredAppointment;
    @SerializedName("ExistingAppointment")
    private VisitDisplayDetails _existingAppointment;
    @SerializedName("ExistingAppointmentCsn")
    private String _existingAppointmentCsn;
    @SerializedName("HeaderDisplayText")
    private String _headerDisplayText;
    @SerializedName("DetailsDisplayText")
    private String _detailsDisplayText;
    @SerializedName("NewHeaderDisplayText")
    private String _newHeaderDisplayText;
    @SerializedName("ExistingHeaderDisplayText")
    private String _existingHeaderDisplayText;
    @SerializedName("NewAccessibleText")
    private String _newAccessibleText;
    @SerializedName("ExistingAccessibleText")
    private String _existingAccessibleText;
    /**
     * The raw int from the JSON Status key; getOfferStatus converts it on each call.
     */
    @SerializedName("Status")
    private int _offerStatus;
    /**
     * Set from the server's answer, or to FAILURE on error; it has no SerializedName, so the
     * reflective copy never overwrites it.
     */
    private RespondToOfferResponse.ResponseStatus _postResponseStatus = RespondToOfferResponse.ResponseStatus.UNKNOWN;
    /**
     * True from the start of respondToOffer until one of the callbacks runs; it is not serialized,
     * so copying a returned item leaves it alone.
     */
    private boolean _postRequestInFlight = false;
    /**
     * Only ever set to true, by shouldForceYear, which then returns early on later calls.
     */
    private boolean _shouldForceYear;
    //endregion

    //region Accessors
    public VisitDisplayDetails getOfferedAppointment() {
        return _offeredAppointment;
    }

    public VisitDisplayDetails getExistingAppointment() {
        return _existingAppointment;
    }

    public String getExistingAppointmentCsn(){
        return _existingAppointmentCsn;
    }

    public String getHeaderDisplayText() {
        return _headerDisplayText;
    }

    public String getDetailsDisplayText() {
        return _detailsDisplayText;
    }

    public String getNewHeaderDisplayText() {
        return _newHeaderDisplayText;
    }

    public String getExistingHeaderDisplayText() {
        return _existingHeaderDisplayText;
    }

    public String getNewAccessibleText() {
        return _newAccessibleText;
    }

    public String getExistingAccessibleText() {
        return _existingAccessibleText;
    }

    public OfferStatus getOfferStatus() {
        return OfferStatus.getEnumForValue(_offerStatus);
    }
    //endregion

    //region question states
    public RespondToOfferResponse.ResponseStatus getPostResponseStatus() {
        return _postResponseStatus;
    }

    public boolean isPostRequestInFlight() {
        return _postRequestInFlight;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_fast_pass;
    }
    //endregion

    //region Web service interactions
    public void respondToOffer(final Context context, IPEPerson patient, String actionUri, IFeedCellPostResponseListener listener) {
        // Delegates with a null data provider, so the default web-service provider is used.
        respondToOffer(context, patient, actionUri, listener, null);
    }

    public void respondToOffer(final Context context, IPEPerson patient, String actionUri, IFeedCellPostResponseListener listener, IFastPassDataProvider dataProvider) {
        // Only a patient starts a request; any other IPEPerson returns without raising the
        // in-flight flag or calling the listener.
        if (patient instanceof IPEPatient) {
            // Builds the patient context from the current organization and the first user of its
            // organization context.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(),
                    ContextProvider.getInstance().getOrganizationContext().getUsers().get(0), (IPEPatient) patient);
            respondToOffer(context, patientContext, actionUri, listener, dataProvider);
        }
    }

    public void respondToOffer(final Context context, PatientContext patientContext, String actionUri, IFeedCellPostResponseListener listener, IFastPassDataProvider dataProvider) {
        // Raised before the request starts; the success and error callbacks both clear it again.
        _postRequestInFlight = true;
        IFastPassDataProvider dataProviderOrDefault = dataProvider == null ? new DefaultFastPassDataProvider() : dataProvider;
        // The listener is held weakly, so a pending request does not keep it reachable. If it has
        // been collected by the time a callback runs, the item still updates but no one is
        // notified.
        final WeakReference<IFeedCellPostResponseListener> listenerWeakReference = new WeakReference<>(listener);
        
        dataProviderOrDefault.respondToOffer(patientContext, actionUri, new OnWebServiceCompleteListener<RespondToOfferResponse>() {
            @Override
            public void onWebServiceComplete(RespondToOfferResponse result) {
                // Passes the listener, which may be null by now, to the shared success handling.
                FastPassFeedItem.this.handleSuccessfulPostRequest(result, listenerWeakReference.get());
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wfe) {
                FastPassFeedItem.this._postRequestInFlight = false;
                // The error path unhides the card and swaps its header and details for generic
                // error strings before recording FAILURE, so the listener sees the updated item.
                FastPassFeedItem.this.setHidden(false);
                FastPassFeedItem.this._headerDisplayText = context.getResources().getString(R.string.wp_core_permissions_error_title);
                FastPassFeedItem.this._detailsDisplayText = context.getResources().getString(R.string.wp_generic_servererror);
                FastPassFeedItem.this._postResponseStatus = RespondToOfferResponse.ResponseStatus.FAILURE;
                IFeedCellPostResponseListener respondToOfferListener = listenerWeakReference.get();
                if (respondToOfferListener != null) {
                    respondToOfferListener.handlePostFailure(FastPassFeedItem.this);
                }
            }
        });
    }

    /**
     * The response status is stored first, and the copy decision reads it. The response must carry
     * an item whenever its status is FAILURE or the copy runs, because the condition and field.get
     * both read from that item.
     */
    private void handleSuccessfulPostRequest(RespondToOfferResponse response, IFeedCellPostResponseListener listener) {
        _postRequestInFlight = false;

        _postResponseStatus = response.getResponseStatus();
        FastPassFeedItem result = response.getFastPassFeedItem();

        // The displayed item is kept as it is when a failed response returns an active offer
        // or when a decline succeeded; otherwise the returned item's values are copied over.

        if (!(response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.FAILURE && result._offerStatus == FastPassFeedItem.OfferStatus.ACTIVE._value) &&
                !(response.getResponseStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS && response.getRequestType() == RequestType.DECLINE)) {

            Field[] feedItemFields = FastPassFeedItem.class.getDeclaredFields();
            ArrayList<Field> fastPassFields = new ArrayList<>();
            Collections.addAll(fastPassFields, feedItemFields);
            // getDeclaredFields leaves out inherited fields, so FeedItem's fields are added by a
            // second call; fields of AbstractFeedItem are not gathered and stay as they were.
            feedItemFields = FeedItem.class.getDeclaredFields();
            Collections.addAll(fastPassFields, feedItemFields);

            // Example: a successful ACCEPT copies every annotated field except the offered
            // appointment, the existing appointment CSN and the new accessible text. A FAILURE
            // whose returned item is EXPIRED copies the same set, and keeps the offered
            // appointment only if the request was an ACCEPT.
            for (Field field : fastPassFields) {
                // Only fields with a SerializedName are copied, so local state such as the
                // in-flight flag, the forced-year flag and FeedItem's hidden flag survives the
                // copy.
                if (field.isAnnotationPresent(SerializedName.class) &&

                        // After an accept the offered appointment is not overwritten
                        !(field.getName().equals("_offeredAppointment") &&
                                response.getRequestType() == RequestType.ACCEPT) &&

                        !field.getName().equals("_existingAppointmentCsn") &&

                        !field.getName().equals("_postResponseStatus") &&
                        !field.getName().equals("_newAccessibleText")) {
                    try {
                        // setAccessible is needed because the fields are private or protected;
                        // each value is read from the returned item and assigned here, so object
                        // fields end up referring to the same objects as the returned item.
                        field.setAccessible(true);
                        field.set(this, field.get(result));
                    } catch (IllegalAccessException e) {
                        // A failure on one field is swallowed and the loop moves on; the stack
                        // trace is printed only while the application component reports an active
                        // session.
                        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                        if(appAPI != null && appAPI.hasActiveSession()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The listener hears back in every success case, whether or not fields were copied.
        if (listener != null) {
            listener.handlePostResponse(response, this);
        }
    }
    //endregion

    public static enum OfferStatus {
        UNKNOWN(-1),
        ACTIVE(0),
        ACCEPTED(1),
        DECLINED(2),
        EXPIRED(3),
        UNAVAILABLE(4),
        DELETED(5);

        private final int _value;

        OfferStatus(int value) {
            _value = value;
        }

        /**
         * Searches the constants one by one for the numeric Status value read from JSON.
         */
        static public OfferStatus getEnumForValue(int value) {
            for (OfferStatus status : OfferStatus.values()) {
                if (status._value == value) {
                    return status;
                }
            }

            //Unrecognized values map to UNKNOWN.
            return OfferStatus.UNKNOWN;
        }
    }

    /**
     * The request kinds that the copy decision compares against response.getRequestType();
     * getEnumForValue maps any other number to UNKNOWN.
     */
    public enum RequestType {
        UNKNOWN(0),
        ACCEPT(1),
        DECLINE(2);

        private final int _value;

        RequestType(int value) {
            _value = value;
        }

        public static RequestType getEnumForValue(int value) {
            for (RequestType requestType : RequestType.values()) {
                if (requestType._value == value) {
                    return requestType;
                }
            }

            return RequestType.UNKNOWN;
        }
    }

    /**
     * Callbacks for respondToOffer. handlePostResponse gets the RespondToOfferResponse as an
     * Object together with this updated item; handlePostFailure gets this item after its texts
     * have been replaced.
     */
    public interface IFeedCellPostResponseListener {
        void handlePostResponse(Object response, AbstractFeedItem responseItem);
        void handlePostFailure(AbstractFeedItem failedItem);

    }

    /**
     * Caches only a true answer; a false result is worked out again on each call. Returns false
     * when either appointment is missing.
     */
    public boolean shouldForceYear() {
        if(_shouldForceYear) {
            return true;
        }

        if(getOfferedAppointment() == null || getExistingAppointment() == null) {
            return false;
        }

        // if the appointments are in different years, show years
        if((getOfferedAppointment().getYear() != getExistingAppointment().getYear())) {
            // Once years are forced, they stay forced for this item, even if the reflective copy
            // later changes the appointments.
            _shouldForceYear = true;
            return true;
        }

        // if either appointment is over a year away, show years
        if(StackedDateView.isMoreThanYearFromNow(getOfferedAppointment().getDate(), false) ||
                StackedDateView.isMoreThanYearFromNow(getExistingAppointment().getDate(), false)) {
            _shouldForceYear = true;
            return true;
        }

        return false;
    }

    /**
     * The default provider, used when none is given. It strips the eleven-character scheme prefix
     * from the action URI and passes the rest as the path of the respond-to-offer web service,
     * with the given listeners attached.
     */
    private static class DefaultFastPassDataProvider implements IFastPassDataProvider {
        @Override
        public void respondToOffer(PatientContext context, String actionUri, OnWebServiceCompleteListener<RespondToOfferResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener) {
            String path = "";
            // Example: a URI made of the prefix followed by a relative path sends just that path;
            // a URI without the prefix sends an empty path.
            if (actionUri.startsWith("epichttp://")) {
                path = actionUri.substring(11);
            }

            ItemFeedWebServices.getInstance()
                    .getRespondToOffer(context, path)
                    .setCompleteListener(onWebServiceCompleteListener)
                    .setErrorListener(onWebServiceErrorListener)
                    .run();
        }
    }

    /**
     * Lets a caller replace how the answer is sent. The item's in-flight flag is cleared only when
     * one of the two listeners is called, so an implementation that calls neither leaves it set.
     */
    public static interface IFastPassDataProvider {
        void respondToOffer(PatientContext context, String actionUri, OnWebServiceCompleteListener<RespondToOfferResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener);
    }

}
