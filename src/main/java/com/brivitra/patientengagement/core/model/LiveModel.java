package com.brivitra.patientengagement.core.model;

import androidx.lifecycle.ViewModel;

/**
 * A LiveModel is a container for data whilst an operation is being completed.
 */
public abstract class LiveModel extends ViewModel {
    /**
     * Starts as UNSPECIFIED until an operation sets it; the field is public, so it can be written
     * directly.
     */
    public LoadingStatus _loadingStatus = LoadingStatus.UNSPECIFIED;

    public LoadingStatus getLoadingStatus(){
        return _loadingStatus;
    }

    /**
     * An enum of the possible loading statuses of this model
     * - UNSPECIFIED = LiveModel has not completed any operations
     * - LOADING = LiveModel is completing an operation to retrieve/store data
     * - SUCCESS = LiveModel has completed a successful attempt to retrieve/store data
     * - FAILURE = LiveModel has completed a failed attempt to retrieve/store data.
     * - CANCELED = LiveModel is canceled before it was completed
     */
    public enum LoadingStatus{
        UNSPECIFIED,
        LOADING,
        SUCCESS,
        FAILURE,
        CANCELED
    }
}
