/*
 * Prepares the call that fetches preferred pharmacies for a set of medication orders. The
 * session's 2018 pharmacy filtering feature decides the namespace, the endpoint and whether an XML
 * body is built at all. With the feature, buildPreferredPharmaciesRequest writes one entry for
 * each order ID. Without it, the older endpoint name is used and the body is null.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;

public class PreferredPharmaciesRequest {

    //<editor-fold desc="Member Variables">
    private ArrayList<String> orderIds;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public PreferredPharmaciesRequest(ArrayList<String> orderIds) {
        // The list is kept as given and is only iterated when the 2018 body is built, so it must
        // be non-null in that case.
        this.orderIds = orderIds;
    }
    //</editor-fold>

    //<editor-fold desc="Getters">
    public CustomAsyncTask.Namespace getNamespace() {
        // This checks the same feature as getPreferredPharmaciesEndpoint, so the namespace and the
        // endpoint always change together.
        if (Session.hasFeature2018(AuthenticateResponse.Available2018Features.PHARMACY_FILTERING)) {
            return CustomAsyncTask.Namespace.MyChart_2018_Service;
        } else {
            return CustomAsyncTask.Namespace.MyChart_2012_Service;
        }
    }

    public String getPreferredPharmaciesEndpoint() {
        if (Session.hasFeature2018(AuthenticateResponse.Available2018Features.PHARMACY_FILTERING)) {
            return "Medications/GetPreferredPharmacies";
        } else {
            return "preferredPharmacies";
        }
    }
    //</editor-fold>

    //<editor-fold desc="XML Generator">
    public String buildPreferredPharmaciesRequest() {
        // Only the 2018 namespace gets a body.
        if (!getNamespace().equals(CustomAsyncTask.Namespace.MyChart_2018_Service)) {
            return null;
        }

        try {
            XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2018_Service);

            writer.startDocument();

            writer.startDefaultTag("PreferredPharmaciesRequest");

            writer.startDefaultTag("MedicationOrders");

            // Each order ID gets its own MedicationForRefill element in the 2011 namespace, nested
            // in MedicationOrders in the 2018 namespace. Two IDs give two elements in list order,
            // and an empty list gives an empty MedicationOrders.
            for (String orderID : orderIds) {
                writer.startTagInNamespace("MedicationForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);
                writer.writeNamespacedElement("OrderID", orderID, CustomAsyncTask.Namespace.MyChart_2011_Service);
                writer.endTagInNamespace("MedicationForRefill", CustomAsyncTask.Namespace.MyChart_2011_Service);
            }

            writer.endDefaultTag("MedicationOrders");
            writer.endDefaultTag("PreferredPharmaciesRequest");

            writer.endDocument();

            return writer.toString();
        } catch (IOException e) {
            // A write failure returns the same null as the older-service case.
            return null;
        }
    }
    //</editor-fold>
}
