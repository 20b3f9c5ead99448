/*
 * Declares the two-factor and restricted-access-token requests that
 * AuthWebServiceProvider.getInstance serves through AuthWebServiceImpl. Each method takes the user
 * context marked with @Context first and returns an IWebService typed by its response model,
 * leaving the handling of that object to the caller.
 */
package com.brivitra.patientengagement.authentication;

import com.brivitra.patientengagement.authentication.models.AuthTokenResponse;
import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.authentication.models.SendCodeResponse;
import com.brivitra.patientengagement.authentication.models.SuccessResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorErrorResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.models.TwoFactorOptInResponse;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

public interface TwoFactorWebService {

    //
    // 2019 and 2020 endpoints
    //

    @WebRequest
    IWebService<TwoFactorErrorResponse> verifyContactInfo(@Context UserContext ctx, String email, String phone, String password, boolean isForEnrollment);

    /**
     * tokenType is an int code passed through unchanged; the same kind of parameter appears in
     * removeRestrictedAccessTokens.
     */
    @WebRequest
    IWebService<AuthTokenResponse> getRestrictedAccessToken(@Context UserContext ctx, String deviceName, int tokenType, String appId);

    /**
     * deviceInfo is sent whole as a single Device parameter.
     */
    @WebRequest
    IWebService<ValidateCodeResponse> validateCode(@Context UserContext ctx, String code, boolean trustDevice, DeviceInfo deviceInfo, boolean isForReauthentication);

    /**
     * reloadDuringWorkflow is the only input besides the context.
     */
    @WebRequest
    IWebService<TwoFactorInformation> getTwoFactorInfo(@Context UserContext ctx, boolean reloadDuringWorkflow);


    //
    // 2015 Legacy endpoints
    //

    @WebRequest
    IWebService<SendCodeResponse> sendLegacyTwoFactorCode(@Context UserContext ctx, String destination, String appId, String deviceId, boolean resendCode);

    /**
     * Takes the same code, trust flag and DeviceInfo as validateCode, but has no reauthentication
     * flag.
     */
    @WebRequest
    IWebService<ValidateCodeResponse> validateLegacyCode(@Context UserContext ctx, String code, boolean trustDevice, DeviceInfo deviceInfo);



    //
    // 2019 and 2020 endpoints
    //

    @WebRequest
    IWebService<TwoFactorOptInResponse> updateOptInStatus(@Context UserContext ctx);

    /**
     * The patient index in this request's path is taken from the context, not from these
     * parameters.
     */
    @WebRequest
    IWebService<SuccessResponse> removeRestrictedAccessTokens(@Context UserContext ctx, String deviceId, List<String> tokens, int tokenType);

    /**
     * Unlike sendLegacyTwoFactorCode, this method takes no explicit deviceId.
     */
    @WebRequest
    IWebService<SendCodeResponse> sendTwoFactorCode(@Context UserContext ctx, String destination, String appId, boolean resendCode);
}
