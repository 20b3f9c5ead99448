package com.brivitra.patientengagement.core.webservice;

import java.util.List;

/**
 * A response that can carry the community (Happy Together) organizations the data came from, as
 * read from the response headers by {@link WebService#getCommunityLinks()}, and whether those
 * organizations are still being refreshed.
 */
public interface IH2GEnabledWebResponse<T> {
    List<T> getOrganizations();

    void setOrganizations(List<T> organizations);

    boolean isRefreshing();

    void setRefreshing(boolean refreshing);
}
