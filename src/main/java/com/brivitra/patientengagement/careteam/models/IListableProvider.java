package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;

import java.util.ArrayList;

/**
 * A provider that can be shown in a list.
 */
public interface IListableProvider extends Parcelable, IProviderImageDataSource {
    String getName();

    String getRolesText(Context c);

    /**
     * The list manager's sort options supported by this provider.
     */
    ArrayList<ProviderListManager.SortOption> getSortOptions(Context context);
}
