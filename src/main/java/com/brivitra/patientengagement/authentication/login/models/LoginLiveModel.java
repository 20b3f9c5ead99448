package com.brivitra.patientengagement.authentication.login.models;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.authentication.AuthComponentLocator;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The login screen's model: the organizations the user can log in to (the hosting application's
 * phonebook entries), each as an OrganizationLogin that refreshes itself from its server.
 */
public class LoginLiveModel extends ViewModel implements OrganizationLoginHelper.OrgUpdateListener {

    private final MutableLiveData<List<OrganizationLogin>> organizations = new MutableLiveData<>();
    private final MutableLiveData<OrganizationLogin> updatedOrganization = new MutableLiveData<>();
    private boolean autoStartOrgSelection;

    /**
     * @return The organizations to show, in order; null until they are loaded
     */
    public LiveData<List<OrganizationLogin>> getOrganizationsLiveData() {
        return organizations;
    }

    /**
     * @return The last organization whose data changed
     */
    public LiveData<OrganizationLogin> getUpdatedOrganization() {
        return updatedOrganization;
    }

    /**
     * When set, the organization selection screen opens as soon as the organizations are loaded.
     */
    public void setAutoStartOrgSelection(boolean autoStartOrgSelection) {
        this.autoStartOrgSelection = autoStartOrgSelection;
    }

    /**
     * Loads the organizations from the hosting application. With none (or when asked to), the
     * organization selection screen is opened.
     */
    public void getOrganizations(final Context context) {
        final IAuthenticationComponentHostingApplication hostingApplication = AuthComponentLocator.getHostingApplication();
        if (hostingApplication == null) {
            // An empty list is still published, so observers waiting on the initial null get an
            // answer.
            organizations.setValue(new ArrayList<>());
            return;
        }
        hostingApplication.loadPhonebookEntries(context, new OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>>() {
            @Override
            public void onWebServiceComplete(List<IAuthenticationComponentAPI.IPhonebookEntry> entries) {
                List<IAuthenticationComponentAPI.IPhonebookEntry> shown = new ArrayList<>();
                List<String> orgIds = new ArrayList<>();
                if (entries != null) {
                    for (IAuthenticationComponentAPI.IPhonebookEntry entry : entries) {
                        // Null entries are dropped from both lists together. An organization's web
                        // server index is its position among the ids, so the ids and the
                        // organizations must stay aligned, index for index.
                        if (entry != null) {
                            shown.add(entry);
                            orgIds.add(entry.getIdentifier());
                        }
                    }
                }
                // The ids must be known before the organizations are built, since each one
                // starts its refresh as it is built.
                OrganizationLoginHelper.setOrganizationIds(orgIds);
                List<OrganizationLogin> logins = new ArrayList<>();
                for (IAuthenticationComponentAPI.IPhonebookEntry entry : shown) {
                    logins.add(OrganizationLogin.getInstance(context, entry, null, LoginLiveModel.this));
                }
                // postValue works from any thread, unlike setValue.
                organizations.postValue(logins);

                // An empty list also opens selection, since there is nothing to log in to. The
                // flag is cleared so an explicit request opens it only once.
                if ((autoStartOrgSelection || logins.isEmpty()) && !hostingApplication.shouldHideOrgSelection(context)) {
                    autoStartOrgSelection = false;
                    Intent intent = hostingApplication.getOrgSelectionIntent(context);
                    if (intent != null) {
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        if (!(context instanceof android.app.Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Tells the observers the organizations changed (for example after the EULA was accepted or
     * an organization was added), so the pages are drawn again.
     */
    public void notifyOrgChanged() {
        // setValue notifies observers even when the list is the same object, and that notification
        // is what forces the redraw.
        organizations.setValue(organizations.getValue());
    }

    @Override
    public void onOrgUpdated(OrganizationLogin organizationLogin) {
        updatedOrganization.postValue(organizationLogin);
    }
}
