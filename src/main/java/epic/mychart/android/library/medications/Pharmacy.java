/*
 * Describes a pharmacy: address, name, id, phone, hours, integration flag, department id and
 * delivery methods. It is filled from XML by readFromXml and passed across Parcel boundaries.
 * Equality and hashing go by id, except that pharmacies whose id is the empty string are matched
 * by name ignoring case, as instances from the name-only constructor are. When the delivery-method
 * list parses to null, a single pickup method is used.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Pharmacy implements IParcelable {

	private String address;
	private String name;
	private String id;
	private String phone;
	private String hours;
	private boolean isIntegrated;
	private String departmentId;
	private ArrayList<DeliveryMethod> deliveryMethods;

	public Pharmacy() {

	}

	/**
	 * Strings are read in the order writeToParcel wrote them. The two booleans are isIntegrated
	 * and a flag that is true when no list was written, in which case deliveryMethods stays null.
	 */
	public Pharmacy(Parcel p) {
		phone = p.readString();
		address = p.readString();
		id = p.readString();
		name = p.readString();
		hours = p.readString();
		departmentId = p.readString();

		boolean[] boolArray = new boolean[2];
		p.readBooleanArray(boolArray);
		isIntegrated = boolArray[0];

		if (!boolArray[1]) {
			deliveryMethods = new ArrayList<>();
			p.readList(deliveryMethods, DeliveryMethod.class.getClassLoader());
		}
	}

	// A pharmacy known only by name
	public Pharmacy(String pharmacyName) {
		// An empty id makes isIdEmpty true, so this pharmacy is compared by name. It offers only
		// pickup.
		this.id = "";
		this.name = pharmacyName;
		this.deliveryMethods = new ArrayList<>(1);
		this.deliveryMethods.add(new DeliveryMethod(DeliveryMethod.DeliveryMethodType.Pickup));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(phone);
		dest.writeString(address);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(hours);
		dest.writeString(departmentId);

		// The null flag travels in the boolean array so the reader knows whether a list follows
		// it.
		boolean deliveryMethodsIsNull = this.deliveryMethods == null;
		boolean[] boolArray = new boolean[]{isIntegrated, deliveryMethodsIsNull};
		dest.writeBooleanArray(boolArray);
		// A null list is kept apart from an empty one
		if (this.deliveryMethods != null) {
			dest.writeList(deliveryMethods);
		}
	}

	public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>() {

		@Override
		public Pharmacy[] newArray(int size) {
			return new Pharmacy[size];
		}

		@Override
		public Pharmacy createFromParcel(Parcel p) {
			return new Pharmacy(p);
		}
	};

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (Pharmacy.class != obj.getClass()) {
			return false;
		}
		Pharmacy other = (Pharmacy) obj;
		// A null id equals only a null id, and a non-empty id compares exactly. An empty id equals
		// only another empty-id pharmacy with the same name ignoring case: ("", "Main St") equals
		// ("", "MAIN ST") but not ("42", "Main St").
		if (id == null) {
			if (other.getId() != null) {
				return false;
			}
		} else if (!isIdEmpty()) {
			if (!id.equals(other.getId())) {
				return false;
			}
		} else if (other.isIdEmpty()) {
			return name.equalsIgnoreCase(other.getName());
		} else {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For empty-id pharmacies the lowercased name hash is added, so names that are equal
		// ignoring case, such as "Main St" and "MAIN ST", get the same hash, matching equals.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		if (isIdEmpty()) {
			result += name.toLowerCase(Locale.US).hashCode();
		}
		return result;
	}

	public String getAddress() {
		return address;
	}

	public ArrayList<DeliveryMethod> getDeliveryMethods() {
		return this.deliveryMethods;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public String getHours() {
		return hours;
	}

	public String getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	public boolean isIntegrated() {
		return isIntegrated;
	}

	public String getName() {
		return name;
	}

	// Pharmacies without an id carry an empty one and are compared by name
	public boolean isIdEmpty() {
		// False for a null id, so only a present but empty id switches to comparing by name.
		return id != null && id.equalsIgnoreCase("");
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDeliveryMethods(ArrayList<DeliveryMethod> deliveryMethods) {
		this.deliveryMethods = deliveryMethods;
	}

	/**
	 * Private, so the department id is set only from XML or a Parcel.
	 */
	private void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIntegrated(boolean isIntegrated) {
		this.isIntegrated = isIntegrated;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}


	@Override
	public void readFromXml(XmlPullParser xpp, String refNode) throws XmlPullParserException, IOException {
		int eventType = xpp.next();
		while (XmlUtils.isInsideNode(xpp, eventType, refNode)) {
			if (eventType == XmlPullParser.START_TAG) {
				// Tags are lowercased with Locale.US, so matching ignores case whatever the device
				// locale.
				String tag = XmlUtils.getTagName(xpp).toLowerCase(Locale.US);

				if (tag.equals("address")) {
					setAddress(xpp.nextText());
				} else if (tag.equals("id")) {
					setId(xpp.nextText());
				} else if (tag.equals("name")) {
					setName(xpp.nextText());
				} else if (tag.equals("phone")) {
					setPhone(xpp.nextText());
				} else if (tag.equals("hours")) {
					setHours(xpp.nextText());
				} else if (tag.equals("isintegrated")) {
					// Boolean.valueOf gives true only for "true" ignoring case; any other text,
					// including empty text, gives false.
					setIntegrated(Boolean.valueOf(xpp.nextText()));
				} else if (tag.equals("deliverymethods")) {
					// Parses the DeliveryMethod children of DeliveryMethods into a list of
					// DeliveryMethod objects.
					ServerListResult<DeliveryMethod> results = XmlUtils.parseList(xpp, "DeliveryMethod", "DeliveryMethods", DeliveryMethod.class);
					if (results == null) {
						// If there aren't any DeliveryMethods being returned then default to having one with "Pickup"
						results = new ParcelableList<>();
						results.getList().add(new DeliveryMethod(DeliveryMethod.DeliveryMethodType.Pickup));
					}
					setDeliveryMethods(results.getList());
				} else if (tag.equals("departmentid")) {
					setDepartmentId(xpp.nextText());
				}
			}
			eventType = xpp.next();
		}
	}


}
