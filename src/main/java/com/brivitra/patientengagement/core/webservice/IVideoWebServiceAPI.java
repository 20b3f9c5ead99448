/*
 * Declares the three video calls, each taking the caller's context, a platform and a video name
 * and returning an unstarted web service call typed to VideoResponse.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

public interface IVideoWebServiceAPI {
    /**
     * The implementation builds the whole request inside these methods, so attaching listeners and
     * calling run() are left to the caller.
     */
    @WebRequest public IWebService<VideoResponse> setVideoHandled(@Context UserContext callerContext,String platform,String videoName) ;

    @WebRequest public IWebService<VideoResponse> logVideoView(@Context UserContext callerContext,String platform,String videoName) ;

    @WebRequest public IWebService<VideoResponse> getVideoLink(@Context UserContext callerContext,String platform,String videoName) ;

}
