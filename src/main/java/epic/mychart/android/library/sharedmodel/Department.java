package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Department object for representing a department
 * 
 *
 */
public class Department implements IParcelable {
	
	//Private Members
	@SerializedName("ID") private String id = "";	
	@SerializedName("Name") private String name = "";

	private String phone = "";
	private String schedulingPhone = "";
	
	private final Address address;
	private final Category center;
	@SerializedName("Specialty") private final Category specialty;
	
	private String displayAddress = "";
	private String timeZone;
	private int waitTimeSeconds;

	private double latitude;
	private double longitude;
	private int radius;

	private boolean appointmentArrivalDisabled;
	private boolean geolocationAppointmentArrivalExcluded;
	private boolean beaconsAppointmentArrivalExcluded;

	private String arrivalLocation;
	private String arrivalInstructions;

	private String ibeaconUuid;
	private String ibeaconMajorValue;
	private String ibeaconMinorValue;


	//Class Methods

	/**
	 * Default constructor
	 */
	public Department() {
		// The nested objects are created up front so readFromXml can fill them in place and
		// getters never return null on a default instance.
		address = new Address();
		center = new Category();
		specialty = new Category();
	}

	/**
	 * Chains to the default constructor so the nested objects exist before the id is set.
	 */
	public Department(String depId) {
		this();
		this.setId(depId);
	}

	/**
	 * Sets the flag to exclude appointment arrivals in the department for beacons.
	 * @param beaconsAppointmentArrivalExcluded
     */
	private void setBeaconsAppointmentArrivalExcluded(boolean beaconsAppointmentArrivalExcluded) {
		this.beaconsAppointmentArrivalExcluded = beaconsAppointmentArrivalExcluded;
	}

	/**
	 * Sets the department's displayed address
	 * @param depAdr : The address string
	 */
	private void setDisplayAddress(String depAdr){
		this.displayAddress = depAdr;
	}

	/**
	 * Sets the flag to exclude appointment arrivals in the department for geolocation.
	 * @param geolocationAppointmentArrivalExcluded
     */
	private void setGeolocationAppointmentArrivalExcluded(boolean geolocationAppointmentArrivalExcluded) {
		this.geolocationAppointmentArrivalExcluded = geolocationAppointmentArrivalExcluded;
	}

	/**
	 * Sets the department's iBeacon major value
	 * @param ibeaconMajorValue : The iBeacon major value
	 */
	private void setIbeaconMajorValue(String ibeaconMajorValue) {
		// A null or empty value is stored as "", so the getter does not return null after XML
		// parsing.
		this.ibeaconMajorValue = StringUtilities.isEmpty(ibeaconMajorValue) ?
				"" : ibeaconMajorValue;
	}

	/**
	 * Sets the department's iBeacon minor value
	 * @param ibeaconMinorValue : The iBeacon minor value
	 */
	private void setIbeaconMinorValue(String ibeaconMinorValue) {
		this.ibeaconMinorValue = StringUtilities.isEmpty(ibeaconMinorValue) ?
				"" : ibeaconMinorValue;
	}

	/**
	 * Sets the department's iBeacon uuid
	 * @param ibeaconUuid : The iBeacon uuid to set
	 */
	private void setIbeaconUuid(String ibeaconUuid) {
		this.ibeaconUuid = StringUtilities.isEmpty(ibeaconUuid) ?
				"" : ibeaconUuid;
	}

	/**
	 * Sets the department's id
	 * @param id : The id string
	 */
	private void setId(String id){
		this.id = id;
	}


	/**
	 * Sets the department's coordinates
	 * @param latitude : The latitude to set
	 */
	private void setLatitude(double latitude){
		this.latitude = latitude;
	}

	/**
	 * Sets the department's coordinates
	 * @param longitude : The longitude to set
	 */
	private void setLongitude(double longitude){
		this.longitude = longitude;
	}

	/**
	 * Sets the department's name
	 * @param name : The name string
	 */
	private void setName(String name){
		this.name = name;
	}

	/**
	 * Sets the department's phone number
	 * @param phone : The department's phone
	 */
	private void setPhone(String phone){
		this.phone = phone;
	}

	/**
	 * Sets the department's radius
	 * @param radius : The radius to set
	 */
	private void setRadius(int radius){
		this.radius = radius;
	}

	/**
	 * Sets the department's scheduling phone number
	 * @param schedPhone : The department's scheduling phone
	 */
	private void setSchedulingPhone(String schedPhone){
		this.schedulingPhone = schedPhone;
	}

	/**
	 * Sets the department's time zone
	 * @param timeZone : The time zone to set
	 */
	private void setTimeZone(String timeZone){
		this.timeZone = timeZone;
	}

	/**
	 * Sets the department's wait time
	 * @param time : The wait time to set, in seconds
	 */
	private void setWaitTimeSeconds(int time){
		this.waitTimeSeconds = time;
	}

	/**
	 * Sets whether appointment arrival is disabled or not
	 * @param appointmentArrivalDisabled : Whether appointment arrival is disabled or not
	 */
	private void setAppointmentArrivalDisabled(boolean appointmentArrivalDisabled) {
		this.appointmentArrivalDisabled = appointmentArrivalDisabled;
	}

	/**
	 * Sets the arrival location
	 * @param arrivalLocation : The arrival location string
	 */
	private void setArrivalLocation(String arrivalLocation) {
		this.arrivalLocation = arrivalLocation;
	}

	/**
	 * Gets the department's address
	 * @return The department's address
	 */
	public Address getAddress(){
		return address;
	}

	/**
	 * Get the department's coordinates
	 * @return A LatLng representing the department's coordinates
	 */
	public LatLng getLatLng(){
		return new LatLng(latitude, longitude);
	}

	/**
	 * Gets the department's arrival instructions
	 * @return The arrival instructions string
	 */
	public String getArrivalInstructions(){
		return arrivalInstructions;
	}

	/**
	 * Gets the department's arrival location
	 * @return The arrival location string
	 */
	public String getArrivalLocation(){
		return arrivalLocation;
	}

	/**
	 * Gets the department's center
	 * @return The department's center category
	 */
	public Category getCenter(){
		return center;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Equality and hashCode depend only on id; two departments with the same id are equal
		// whatever their other fields hold.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class comparison, so a subclass instance is never equal to a Department.
		if (Department.class != obj.getClass())
			return false;
		Department other = (Department) obj;
		if (id == null)
		{
			return other.id == null;
		}
		else return id.equals(other.id);
	}

	/**
	 * Returns the department's address
	 * @return The address string
	 */
	public String getDisplayAddress(){
		return displayAddress;
	}

	/**
	 * @return Return the iBeacon major value for the department
	 */
	public String getIbeaconMajorValue() {
		return ibeaconMajorValue;
	}

	/**
	 * Gets the department's name
	 * @return The name string
	 */
	public String getName(){
		return name;
	}

	/**
	 * @return Return the iBeacon minor value for the department
	 */
	public String getIbeaconMinorValue() {
		return ibeaconMinorValue;
	}

	@Override
	public void readFromXml(XmlPullParser xpp, String parentTag) throws XmlPullParserException, IOException {
		String tag;
		int event = xpp.next();

		while (XmlUtils.shouldContinueParsing(xpp, event, parentTag)){
			if (event == XmlPullParser.START_TAG) {
				// Tags are matched in lower case, so "ObjectID" and "objectid" both reach the same
				// case.
				tag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));
				switch (tag){
					case "address":
						address.readFromXml(xpp, "Address");
						break;
					case "arrivallocation":
						setArrivalLocation(xpp.nextText());
						break;
					case "arrivalinstructions":
						arrivalInstructions = xpp.nextText();
						break;
					case "appointmentarrivaldisabled":
					// "geolocationdisabled" is accepted as another name for the
					// appointment-arrival-disabled flag.
					case "geolocationdisabled":
						setAppointmentArrivalDisabled(Boolean.parseBoolean(xpp.nextText()));
						break;
					case "beaconsappointmentarrivalexcluded":
						setBeaconsAppointmentArrivalExcluded(Boolean.parseBoolean(xpp.nextText()));
						break;
					case "geolocationappointmentarrivalexcluded":
						setGeolocationAppointmentArrivalExcluded(Boolean.parseBoolean(xpp.nextText()));
						break;
					case "center":
						center.readFromXml(xpp, "Center");
						break;
					case "displayaddress":
						setDisplayAddress(xpp.nextText());
						break;
					case "id":
					// "objectid" fills the same id as "id"; when both appear, the later one wins.
					case "objectid":
						setId(xpp.nextText());
						break;
					case "name":
						setName(xpp.nextText());
						break;
					case "phone":
						setPhone(xpp.nextText());
						break;
					case "schedulingphone":
						setSchedulingPhone(xpp.nextText());
						break;
					case "specialty":
						specialty.readFromXml(xpp, "Specialty");
						break;
					case "timezone":
						setTimeZone(xpp.nextText());
						break;
					case "waittimeseconds":
						// A missing or non-numeric value leaves the wait time at 0.
						try{
							setWaitTimeSeconds(Integer.parseInt(xpp.nextText()));
						} catch (Exception ex){
							this.waitTimeSeconds = 0;
						}
						break;
					case "latitude":
						try{
							setLatitude(Double.parseDouble(xpp.nextText()));
							// A parsed latitude outside -90..90 is replaced with 0.0, as is
							// unparsable text; e.g. "95.2" becomes 0.0.
							if (Math.abs(this.latitude) > 90.0)
								this.setLatitude(0.0);
						} catch (NumberFormatException e){
							setLatitude(0.0);
						}
						break;
					case "longitude":
						try{
							setLongitude(Double.parseDouble(xpp.nextText()));
							// A parsed longitude outside -180..180 is replaced with 0.0, as is
							// unparsable text.
							if (Math.abs(this.longitude) > 180.0)
								this.setLongitude(0.0);
						} catch (NumberFormatException e){
							setLongitude(0.0);
						}
						break;
					case "radius":
						try{
							// The radius has a floor of 100: "50" becomes 100, "250" stays 250,
							// and unparsable text gives 100.
							setRadius(Math.max(Integer.parseInt(xpp.nextText()), 100));
						} catch (NumberFormatException e){
							setRadius(100);
						}
						break;
					case "ibeaconuuid":
							setIbeaconUuid(xpp.nextText());
						break;
					case "ibeaconmajorvalue":
						setIbeaconMajorValue(xpp.nextText());
						break;
					case "ibeaconminorvalue":
						setIbeaconMinorValue(xpp.nextText());
						break;
				}
			}

			event = xpp.next();
		}

	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses only id, matching equals; a null id hashes as 31 (31 * 1 + 0).
		result = prime * result + ((id == null)? 0 : id.hashCode());
		return result;
	}

	/**
	 * @return Return the iBeacon UUID for the department
	 */
	public String getIbeaconUuid() {
		return ibeaconUuid;
	}

	/**
	 * Gets the department's id
	 * @return The id string
	 */
	public String getId(){
		return id;
	}

	/**
	 * Gets the department's scheduling phone number if it has one,
	 * otherwise returns the  department's phone number
	 * @return The phone number string
	 */
	public String getContactPhone(){
		// A blank scheduling phone falls back to the main phone, which may itself be empty.
		if (!StringUtils.isBlank(schedulingPhone))
			return schedulingPhone;
		else
			return phone;
	}

	/**
	 * Gets the department's radius
	 * @return The radius
	 */
	public int getRadius(){
		return radius;
	}

	/**
	 * Gets the specialty for the department
	 * @return The department's specialty category
	 */
	public Category getSpecialty(){
	    return this.specialty;
    }

	/**
	 * Returns a Time Zone object representing the department's time zone
	 * @return The Time Zone object
	 */
	public TimeZone getTimeZone() {
		// Returns null when no time zone was given, so callers must check. TimeZone.getTimeZone
		// returns GMT for an ID it does not recognise.
		if (!StringUtilities.isEmpty(timeZone)) {
			return TimeZone.getTimeZone(timeZone);
		}
		return null;
	}

	/**
	 * Returns whether appointment arrival is disabled for the department or not.
	 * @return Whether appointment arrival is disabled or not
	 */
	public boolean isAppointmentArrivalDisabled() {
		return appointmentArrivalDisabled;
	}

	/**
	 * @return Return whether the department excludes appointment arrivals using beacons
	 */
	public boolean isBeaconsAppointmentArrivalExcluded() {
		return beaconsAppointmentArrivalExcluded;
	}

	/**
	 * @return Return whether the department excludes appointment arrivals using location
	 */
	public boolean isGeolocationAppointmentArrivalExcluded() {
		return geolocationAppointmentArrivalExcluded;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Department(Parcel) constructor field for field.
		dest.writeParcelable(address, flags);
		dest.writeString(arrivalLocation);
		dest.writeString(arrivalInstructions);
		dest.writeParcelable(center, flags);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(schedulingPhone);
		dest.writeParcelable(specialty, flags);
		dest.writeString(displayAddress);
		dest.writeString(timeZone);
		dest.writeInt(waitTimeSeconds);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(radius);
		// The three arrival flags travel as one boolean array; the constructor reads them back in
		// this order: disabled, beacons, geolocation.
		dest.writeBooleanArray(new boolean[]{appointmentArrivalDisabled, beaconsAppointmentArrivalExcluded, geolocationAppointmentArrivalExcluded});
		dest.writeString(ibeaconUuid);
		dest.writeString(ibeaconMajorValue);
		dest.writeString(ibeaconMinorValue);
	}

	public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
		public Department createFromParcel(Parcel in) {
			return new Department(in);
		}

		public Department[] newArray(int size) {
			return new Department[size];
		}
	};

	public Department(Parcel in) {
		address = in.readParcelable(Address.class.getClassLoader());
		arrivalLocation = in.readString();
		arrivalInstructions = in.readString();
		center = in.readParcelable(Category.class.getClassLoader());
		id = in.readString();
		name = in.readString();
		phone = in.readString();
		schedulingPhone = in.readString();
		specialty = in.readParcelable(Category.class.getClassLoader());
		displayAddress = in.readString();
		timeZone = in.readString();
		waitTimeSeconds = in.readInt();
		latitude = in.readDouble();
		longitude = in.readDouble();
		radius = in.readInt();
		// The array length must equal the written length of 3, or readBooleanArray fails.
		boolean[] arrivalBooleans = new boolean[3];
		in.readBooleanArray(arrivalBooleans);
		appointmentArrivalDisabled = arrivalBooleans[0];
		beaconsAppointmentArrivalExcluded = arrivalBooleans[1];
		geolocationAppointmentArrivalExcluded = arrivalBooleans[2];
		ibeaconUuid = in.readString();
		ibeaconMajorValue = in.readString();
		ibeaconMinorValue = in.readString();
	}

}
