/*
 * Holds a LiveData with the how-to video for one delta tag and fetches it from the web service
 * when the organization has the how-to-videos feature. getVideoResponse creates a fresh LiveData
 * and starts a fetch only when none exists yet or the loaded video's name differs from the
 * requested tag. The web service's listeners then post the result, or null on error. The two
 * static helpers get the user context through the application component API and, under the same
 * feature check, run one-off calls that log a view or mark a video as handled, with no result
 * observed.
 */
package com.brivitra.patientengagement.core.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.GeneratedVideoWebServiceAPI;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;

public class VideoResponseViewModel extends ViewModel {
    private MutableLiveData<VideoResponse> videoResponse;

    /**
     * Must run after videoResponse is assigned, since both listeners write to it. Without an
     * organization or the feature, no request is made and the LiveData is left with no value.
     */
    private void fetchVideoResponse(UserContext userContext, String deltaTag) {
        if (userContext.getOrganization() != null && userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS)) {
            WebService videoWebService = VideoResponse.getVideoService(userContext, deltaTag);
            videoWebService.setCompleteListener((OnWebServiceCompleteListener<VideoResponse>) result -> videoResponse.setValue(result));

            videoWebService.setErrorListener(error -> videoResponse.setValue(null));
            videoWebService.run();
        }
    }

    public static void recordVideoEvent(String deltaTag) {
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        if (api != null && api.getUserContext() != null) {
            UserContext userContext = api.getUserContext();
            if (userContext.getOrganization() != null && userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS)) {
                WebService videoWebService = (WebService) GeneratedVideoWebServiceAPI.getVideoWebServiceAPI().logVideoView(userContext, "Android", deltaTag);
                videoWebService.run();
            }
        }
    }

    public static void downloadVideo(String deltaTag) {
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api != null && api.getUserContext() != null) {
            UserContext userContext = api.getUserContext();
            if (userContext.getOrganization() != null && userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS)) {
                // Sends the handled call for this tag and runs it; nothing in this method looks at
                // the result.
                WebService videoWebService = (WebService) GeneratedVideoWebServiceAPI.getVideoWebServiceAPI().setVideoHandled(userContext, "Android", deltaTag);
                videoWebService.run();
            }
        }
    }

    public LiveData<VideoResponse> getVideoResponse(UserContext userContext, String deltaTag) {
        // A null value, as left by an error or an unavailable feature, reuses the existing
        // LiveData without refetching. Only a missing LiveData, or a loaded video whose name
        // differs from deltaTag, triggers a fetch. Example: holding video A and asking for B
        // replaces the LiveData, so observers of the old one get no further updates.
        if (this.videoResponse == null || (this.videoResponse.getValue() != null && !this.videoResponse.getValue().getName().equals(deltaTag))) {
            this.videoResponse = new MutableLiveData<>();
            fetchVideoResponse(userContext, deltaTag);
        }
        return this.videoResponse;
    }
}
