/*
 * Defines the patient type that the library's APIs hand out, joining person details from IWPPerson
 * with the core patient and patient-index contracts so that one object serves both layers. Nearly
 * every member re-declares an inherited method; only getAccountId and getName are added here.
 */
package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.api.shared.IWPPerson;

import java.util.List;

/**
 * Interface holding public methods for a class containing information of a specific patient
 *
 */
public interface IWPPatient extends IWPPerson, IPEPatient, IPEPatientIndex {
    @Override
    boolean isAdmitted();

    @Override
    boolean isInED();

    @Override
    boolean hasSecurityPoint(String securityname);

    /**
     * A default implementation can return WPPatientDefaults.getTextColor, which gives Color.BLACK
     * for any patient and context.
     */
    @Override
    int getTextColor(Context context);

    /**
     * The suppression silences deprecation warnings for this one override only, not for the rest
     * of the interface.
     */
    @Override
    @SuppressWarnings("deprecation")
    String getWebServiceUrl(UrlType urlType);

    @Override
    String getWPRID();

    @Override
    String getIdentifier();

    @Override
    String getFullname();

    @Override
    Bitmap getPhoto(Context context);

    @Override
    int getPatientIndex();

    @Override
    String getNickname(Context context, boolean addSuffix);

    @Override
    void updateColorIndex(int colorId);

    @Override
    void updateNickname(String nickname);

    @Override
    void updatePhoto(Bitmap bitmap);

    @Override
    String getNowContextId();

    @Override
    void setNowContextId(String nowContextId);

    @Override
    List<? extends IPEAlert> getAlerts();

    /**
     * @return the patient's account ID.
     */
    String getAccountId();

    /**
     * @return the patient's name.
     */
    String getName();
}
