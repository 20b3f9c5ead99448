/*
 * Shows one care-team provider's bio in a RecyclerView, either from a provider object passed in
 * the arguments or by fetching it with a provider ID. A factory method builds the arguments
 * bundle, and onCreate reads it, preferring a provider restored from saved state, and resolves the
 * component host. onCreateView builds the adapter and sets an early title. onViewCreated then
 * either shows the provider at once or starts a web request whose completion calls showProvider
 * and whose failure calls showError. The callbacks share providerDetails, adapter, loadingView and
 * componentHost, and onSaveInstanceState keeps providerDetails so a recreated fragment skips the
 * request.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.CareTeamServices;
import com.brivitra.patientengagement.careteam.CareTeamWebServiceApi;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.adapters.ProviderBioAdapter;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * Displays a fragment that contains a recycler view with the details of the provider that has been passed in.
 */

public class ProviderBioFragment extends Fragment{
    /**
     * Bundle keys for the factory arguments; KEY_PROVIDER is also reused for the provider saved in
     * onSaveInstanceState, which onCreate reads ahead of the argument.
     */
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER";
    private static final String KEY_PROVIDER_ID = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER_ID";
    private static final String KEY_PROVIDER_NAME = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER_NAME";
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_IS_FEATURED = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_IS_FEATURED";

    private EncounterContext encounterContext;
    private View loadingView;
    private ProviderBioAdapter adapter;
    /**
     * Set from saved state, the arguments or a completed request; when it is non-null at
     * onViewCreated no request is made, and updateTitle prefers its name.
     */
    private EncounterSpecificProviderBioDetails providerDetails;
    /**
     * Resolved once in onCreate, and non-null after onCreate returns because onCreate throws
     * otherwise.
     */
    private IComponentHost componentHost;
    private String providerId;
    /**
     * Name passed in the arguments, used as a placeholder title until the full details are known.
     */
    private String providerName;
    private boolean isFeatured;

    public ProviderBioFragment() {
        // Required empty public constructor
    }

    /**
     * Hides the spinner, then offers the failure to the host; only when there is no host or the
     * host returns false does a short generic server-error toast appear.
     */
    private void showError(@NonNull WebServiceFailedException e) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // Fall back to a toast when the host does not handle the failure
        if (componentHost == null || !componentHost.handleWebServiceFailure(e)) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks for the host first on the parent fragment, then on the context (the activity), and
     * returns null if neither implements IComponentHost.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)this.getParentFragment();
        }
        if (getContext() instanceof IComponentHost) {
            return (IComponentHost)this.getContext();
        }
        return null;
    }

    /**
     * Creates a new instance of ProviderBioFragment.
     * @param context The encounter context of the provider
     * @param provider The provider object to load the information from
     * @param isFeatured Whether the provider is featured
     */

    public static ProviderBioFragment newInstance(@NonNull EncounterContext context, @Nullable EncounterSpecificProviderBioDetails provider, boolean isFeatured) {
        ProviderBioFragment fragment = new ProviderBioFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        args.putParcelable(KEY_PROVIDER, provider);
        // The ID and name are copied out of the provider so both factory methods fill the same set
        // of keys.
        args.putString(KEY_PROVIDER_ID, provider.getProviderID());
        args.putString(KEY_PROVIDER_NAME, provider.getName());
        args.putBoolean(KEY_IS_FEATURED, isFeatured);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new instance of ProviderBioFragment.
     * @param context The encounter context of the provider
     * @param providerId The ID of the provider to load the information for
     * @param name The name to display while information loads
     * @param isFeatured Whether the provider is featured
     */

    public static ProviderBioFragment newInstanceById(@NonNull EncounterContext context, @NonNull String providerId, @Nullable String name, boolean isFeatured) {
        ProviderBioFragment fragment = new ProviderBioFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        // The null provider is still stored so that containsKey(KEY_PROVIDER) is true; onCreate
        // skips reading every argument when this key is absent.
        args.putParcelable(KEY_PROVIDER, null);
        args.putString(KEY_PROVIDER_ID, providerId);
        args.putString(KEY_PROVIDER_NAME, name);
        args.putBoolean(KEY_IS_FEATURED, isFeatured);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Records the provider so it is saved on recreation, binds it to the adapter only if the view
     * and context exist, hides the spinner and refreshes the title.
     */
    private void showProvider(EncounterSpecificProviderBioDetails provider) {
        providerDetails = provider;
        if (adapter != null && getContext() != null) {
            adapter.setBioDetails(getContext(), provider, isFeatured);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        updateTitle();
    }
    /**
     * Sets the title on the host when there is one, otherwise on the activity; the loaded
     * provider's name wins over the argument name, and with no details and a blank argument name
     * the title is left as it was.
     */
    private void updateTitle() {
        if (componentHost != null && getContext() != null) {
            if (providerDetails != null) {
                componentHost.setHostTitle(providerDetails.getName());
            } else if (!StringUtils.isBlank(providerName)) {
                componentHost.setHostTitle(providerName);
            }
        } else if (getActivity() != null) {
            if (providerDetails != null) {
                getActivity().setTitle(providerDetails.getName());
            } else if (!StringUtils.isBlank(providerName)) {
                getActivity().setTitle(providerName);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            // Rebinds the first row after a configuration change so it is redrawn for the new
            // configuration.
            adapter.notifyItemChanged(0);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read first, so a provider loaded over the network survives recreation and
        // is not fetched again.
        if (savedInstanceState != null) {
            providerDetails = (EncounterSpecificProviderBioDetails)savedInstanceState.getParcelable(KEY_PROVIDER);
        }
        // All three keys must be present, which both factory methods ensure; otherwise every
        // argument field keeps its default and, unless a provider was restored, onViewCreated ends
        // in showError.
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT) && getArguments().containsKey(KEY_PROVIDER) && getArguments().containsKey(KEY_PROVIDER_ID)) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            providerId = getArguments().getString(KEY_PROVIDER_ID);
            providerName = getArguments().getString(KEY_PROVIDER_NAME);
            isFeatured = getArguments().getBoolean(KEY_IS_FEATURED);
            // The argument provider is only a fallback; for newInstanceById it is null, leaving
            // providerDetails null so onViewCreated fetches by ID.
            if (providerDetails == null) {
                providerDetails = (EncounterSpecificProviderBioDetails)getArguments().getParcelable(KEY_PROVIDER);
            }
        }
        // The host is needed for titles and failure handling, so a fragment without one fails here
        // rather than later.
        if (getComponentHost() == null) {
            throw new IllegalStateException("MyChartNowActivityFragment requires a component host");
        }
        componentHost = getComponentHost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View toReturn = inflater.inflate(R.layout.wp_careteam_providerbio_fragment, container, false);
        loadingView = toReturn.findViewById(R.id.wp_careteam_providerbio_loadingview);

        // Without an encounter context no adapter is made, and showProvider then skips binding.
        if (encounterContext != null) {
            adapter = new ProviderBioAdapter(encounterContext);
            RecyclerView recyclerView = toReturn.findViewById(R.id.wp_careteam_providerbio_recyclerview);
            recyclerView.setAdapter(adapter);
        }
        // Shows the passed name as the title while the details load.
        if(!StringUtils.isBlank(providerName)){
            updateTitle();
        }
        return toReturn;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only providerDetails is saved; the other fields come back from the arguments in
        // onCreate.
        outState.putParcelable(KEY_PROVIDER,providerDetails);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Known details are shown immediately; otherwise a fetch needs an encounter and a
        // non-blank provider ID.
        if (providerDetails != null) {
            showProvider(providerDetails);
        } else if (encounterContext != null && encounterContext.getEncounter() != null && !StringUtils.isBlank(providerId)) {
            if (loadingView != null) {
                // The spinner stays visible until showProvider or showError hides it.
                loadingView.setVisibility(View.VISIBLE);
            }
            // Organizations with the TREATMENT_TEAM_2019 feature use the 2019 call, while a
            // missing organization or the feature being off selects the 2018 call; both pass the
            // encounter's identifier, its secondary identifier and the provider ID.
            if (encounterContext.getOrganization() != null && encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM_2019)) {
                CareTeamServices.getInstance().getProviderBioDetails2019(encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getSecondaryIdentifier(), providerId)
                        .setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebServiceApi.ProviderBioDetailsResponse>() {
                            @Override
                            public void onWebServiceComplete(CareTeamWebServiceApi.ProviderBioDetailsResponse result) {
                                // A response without a provider is treated as a generic unknown
                                // failure so the spinner is hidden and the user is told.
                                if (result != null && result.getProvider() != null) {
                                    showProvider(result.getProvider());
                                } else {
                                    showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        showError(e);
                    }
                }).run();
            } else {
                CareTeamServices.getInstance().getProviderBioDetails2018(encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getSecondaryIdentifier(), providerId)
                        .setCompleteListener(new OnWebServiceCompleteListener<CareTeamWebServiceApi.ProviderBioDetailsResponse>() {
                            @Override
                            public void onWebServiceComplete(CareTeamWebServiceApi.ProviderBioDetailsResponse result) {
                                if (result != null && result.getProvider() != null) {
                                    showProvider(result.getProvider());
                                } else {
                                    showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        showError(e);
                    }
                }).run();
            }
        } else {
            // With no context, no encounter or a blank ID nothing can be loaded, so the generic
            // failure path runs.
            showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
        }
    }
}
