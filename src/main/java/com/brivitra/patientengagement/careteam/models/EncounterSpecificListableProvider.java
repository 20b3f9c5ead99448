/*
 * Adds featured status, feature priority and presence flags to an encounter provider and supplies
 * the list's sort options. getSortOptions returns four comparators: recency, name, role and most
 * recently visited. Each first orders featured providers ahead of others through
 * compareFeaturedPriority and uses the name as its last tie-break. The comparators only rank pairs
 * where both sides are EncounterSpecificListableProvider and return 0 for any other pair. The four
 * values are carried through the parcel after the base fields.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.careteam.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Encounter specific parcelable provider data that can be listed, with its sort options.
 */
public class EncounterSpecificListableProvider extends EncounterSpecificProviderBase implements IListableProvider {
    @SerializedName("IsFeatured")
    private final boolean isFeatured;

    @SerializedName("FeaturePriority")
    private final int featurePriority;

    @SerializedName("IsThereNow")
    private final boolean isThereNow;

    @SerializedName("WasAddedViaRTLS")
    private final boolean wasAddedViaRtls;

    /**
     * Featured providers sort before non-featured ones; between two featured providers the lower
     * priority comes first, e.g. priorities 2 and 5 give 2 - 5 = -3, so the priority-2 provider is
     * first. Two non-featured providers tie, leaving the order to the comparator's next key.
     */
    private int compareFeaturedPriority(@NonNull EncounterSpecificListableProvider other) {
        if (isFeatured && other.isFeatured) {
            return featurePriority - other.featurePriority;
        } else if (isFeatured) {
            return -1;
        } else if (other.isFeatured) {
            return 1;
        } else {
            return 0;
        }
    }

    @NonNull
    @Override
    public ArrayList<ProviderListManager.SortOption> getSortOptions(@NonNull final Context context) {
        // Each option pairs a menu item ID and a localized label with its comparator, and options
        // are returned in the order they are added.
        ArrayList<ProviderListManager.SortOption> sortOptions = new ArrayList<>();
        sortOptions.add(new ProviderListManager.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_recency_item, context.getResources().getString(R.string.wp_care_team_sorting_recency_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider lhs, IListableProvider rhs) {
                        // Pairs of any other IListableProvider type compare as equal.
                        if (lhs instanceof EncounterSpecificListableProvider && rhs instanceof EncounterSpecificListableProvider) {
                            EncounterSpecificListableProvider encounterProviderLhs = (EncounterSpecificListableProvider)lhs;
                            EncounterSpecificListableProvider encounterProviderRhs = (EncounterSpecificListableProvider)rhs;

                            int result = encounterProviderLhs.compareFeaturedPriority(encounterProviderRhs);
                            if (result != 0) {
                                return result;
                            }

                            // After featured status, current providers come before those that are
                            // not.
                            if (encounterProviderLhs.isCurrent() && !encounterProviderRhs.isCurrent()) {
                                return -1;
                            } else if (!encounterProviderLhs.isCurrent() && encounterProviderRhs.isCurrent()) {
                                return 1;
                            }
                            // A missing start instant becomes the earliest possible date, so
                            // providers without one sort after all dated ones.
                            Date lhsStartInstant = (encounterProviderLhs.getStartInstant() != null) ?
                                    encounterProviderLhs.getStartInstant() : new Date(Long.MIN_VALUE);
                            Date rhsStartInstant = (encounterProviderRhs.getStartInstant() != null) ?
                                    encounterProviderRhs.getStartInstant() : new Date(Long.MIN_VALUE);
                            // The arguments are reversed to sort newest first: a start of 10:00 on
                            // lhs against 09:00 on rhs gives a negative result, placing lhs first.
                            result = rhsStartInstant.compareTo(lhsStartInstant);
                            if (result != 0) {
                                return result;
                            }
                            // The final tie-break is String.compareTo on names, which is
                            // case-sensitive, so "Zoe" sorts before "adam".
                            return encounterProviderLhs.getName().compareTo(encounterProviderRhs.getName());
                        }
                        return 0;
                    }
                }));
        sortOptions.add(new ProviderListManager.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_name_item, context.getResources().getString(R.string.wp_care_team_sorting_name_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider lhs, IListableProvider rhs) {
                        if (lhs instanceof EncounterSpecificListableProvider && rhs instanceof EncounterSpecificListableProvider) {
                            EncounterSpecificListableProvider encounterProviderLhs = (EncounterSpecificListableProvider) lhs;
                            EncounterSpecificListableProvider encounterProviderRhs = (EncounterSpecificListableProvider) rhs;

                            int result = encounterProviderLhs.compareFeaturedPriority(encounterProviderRhs);
                            if (result != 0) {
                                return result;
                            }
                            return encounterProviderLhs.getName().compareTo(encounterProviderRhs.getName());
                        }
                        return 0;
                    }
                }));
        sortOptions.add(new ProviderListManager.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_role_item, context.getResources().getString(R.string.wp_care_team_sorting_role_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider lhs, IListableProvider rhs) {
                        if (lhs instanceof EncounterSpecificListableProvider && rhs instanceof EncounterSpecificListableProvider) {
                            EncounterSpecificListableProvider encounterProviderLhs = (EncounterSpecificListableProvider) lhs;
                            EncounterSpecificListableProvider encounterProviderRhs = (EncounterSpecificListableProvider) rhs;

                            int result = encounterProviderLhs.compareFeaturedPriority(encounterProviderRhs);
                            if (result != 0) {
                                return result;
                            }
                            // The roles text is built with the context captured by getSortOptions
                            // and compared lexicographically before falling back to names.
                            String lhsRole = encounterProviderLhs.getRolesText(context);
                            String rhsRole = encounterProviderRhs.getRolesText(context);
                            result = lhsRole.compareTo(rhsRole);
                            if (result != 0) {
                                return result;
                            }
                            return encounterProviderLhs.getName().compareTo(encounterProviderRhs.getName());
                        }
                        return 0;
                    }
                }));
        sortOptions.add(new ProviderListManager.SortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item, context.getResources().getString(R.string.wp_care_team_sorting_most_recently_visited_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider lhs, IListableProvider rhs) {
                        if (lhs instanceof EncounterSpecificListableProvider && rhs instanceof EncounterSpecificListableProvider) {
                            EncounterSpecificListableProvider encounterProviderLhs = (EncounterSpecificListableProvider)lhs;
                            EncounterSpecificListableProvider encounterProviderRhs = (EncounterSpecificListableProvider)rhs;

                            int result = encounterProviderLhs.compareFeaturedPriority(encounterProviderRhs);
                            if (result != 0) {
                                return result;
                            }
                            // Same newest-first pattern as recency but on the last in-room time;
                            // providers never recorded in the room go to the end.
                            Date lhsInRoom = (encounterProviderLhs.getLastInRoom() != null) ?
                                    encounterProviderLhs.getLastInRoom() : new Date(Long.MIN_VALUE);
                            Date rhsInRoom = (encounterProviderRhs.getLastInRoom() != null) ?
                                    encounterProviderRhs.getLastInRoom() : new Date(Long.MIN_VALUE);
                            result = rhsInRoom.compareTo(lhsInRoom);
                            if (result != 0) {
                                return result;
                            }
                            return encounterProviderLhs.getName().compareTo(encounterProviderRhs.getName());
                        }
                        return 0;
                    }
                }));

        return sortOptions;
    }
    public boolean isFeatured() {
        return isFeatured;
    }


    public static final Parcelable.Creator<EncounterSpecificListableProvider> CREATOR = new Parcelable.Creator<EncounterSpecificListableProvider>() {
        @Override
        public EncounterSpecificListableProvider createFromParcel(Parcel in) {
            return new EncounterSpecificListableProvider(in);
        }

        @Override
        public EncounterSpecificListableProvider[] newArray(int size) {
            return new EncounterSpecificListableProvider[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Base fields are written first and these four values after them, in the same order the
        // Parcel constructor reads them back; each boolean takes one byte.
        super.writeToParcel(parcel, i);
        parcel.writeByte((byte) (isFeatured ? 1 : 0));
        parcel.writeInt(featurePriority);
        parcel.writeByte((byte) (isThereNow ? 1 : 0));
        parcel.writeByte((byte) (wasAddedViaRtls ? 1 : 0));
    }

    EncounterSpecificListableProvider(Parcel in) {
        // The base fields must be read first to stay aligned with writeToParcel.
        super(in);
        isFeatured = in.readByte() != 0;
        featurePriority = in.readInt();
        isThereNow= in.readByte() !=0;
        wasAddedViaRtls= in.readByte() !=0;
    }

    boolean isThereNow() {
        return isThereNow;
    }

    boolean wasAddedViaRtls() {
        return wasAddedViaRtls;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
