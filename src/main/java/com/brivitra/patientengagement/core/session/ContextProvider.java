/*
 * Holds the app's single in-memory session tree: one organization, the users under it, each user's
 * patients and each patient's encounters. It turns lookups by identifier into lightweight context
 * objects that hold only ids. The setters must be called top-down: setOrganization first, then
 * setUsers, setPatients and setEncounters, because each setter stores its list only once the
 * parent resolves by identifier. Every find method resolves the chain again from the organization
 * down, so a context built earlier yields null after clear() or after a different organization is
 * set. The maps are HashMaps keyed by the IPE objects, so lookups rely on those objects' equals
 * and hashCode.
 */
package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.List;

public class ContextProvider {
    /**
     * Created eagerly when the class loads, so every caller shares this one instance and its maps.
     */
    private static final ContextProvider instance=new ContextProvider();

    /**
     * Only one organization is held at a time. findOrganization compares ids against it, so after
     * another organization is set, the lists stored under the old one stay in the maps but can no
     * longer be reached.
     */
    private IPEOrganization organization;
    /**
     * Each map value is the caller's list as passed to the matching setter. The getters hand that
     * same list back.
     */
    private HashMap<IPEOrganization,List<IPEUser>> organizationUsers=new HashMap<>();
    private HashMap<IPEUser,List<IPEPatient>> userPatients=new HashMap<>();
    private HashMap<IPEPatient,List<IPEEncounter>> patientEncounters=new HashMap<>();

    public static ContextProvider getInstance() {
        return instance;
    }

    private ContextProvider() {
        // Disable constructor to enforce singleton pattern
    }

    /**
     * Walks provider → organization context → organization → theme and returns null at the first
     * missing step. For example, before setOrganization, getOrganizationContext returns null, so
     * the theme is null.
     */
    public static IPETheme getTheme() {
        ContextProvider contextProvider = getInstance();
        if (contextProvider == null) {
            return null;
        }
        OrganizationContext organizationContext = contextProvider.getOrganizationContext();
        if (organizationContext == null) {
            return null;
        }
        IPEOrganization organization = organizationContext.getOrganization();
        if(organization == null){
            return null;
        }

        return contextProvider.getOrganizationContext().getOrganization().getTheme();
    }

    /**
     * Drops every level of the tree at once. Contexts built earlier then resolve their
     * organization, user, patient and encounter to null.
     */
    public void clear(){
        organization =null;
        organizationUsers.clear();
        userPatients.clear();
        patientEncounters.clear();
    }

    /**
     * Checks all four arguments for null before delegating, because buildBedsideContext
     * dereferences them without a check.
     */
    public BedsideContext getBedsideContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter){
        if(organization == null || user == null || patient == null || encounter == null){
            // Don't even try if the result is going to be null
            return null;
        }

        return buildBedsideContext(organization,user,patient,encounter.getIdentifier());
    }

    /**
     * Precondition: organization, user and patient must be non-null. The result is non-null only
     * when every level is registered, and it stores the identifiers of the objects that were
     * found.
     */
    public BedsideContext buildBedsideContext(IPEOrganization organization, IPEUser user, IPEPatient patient, String encounterId){
        BedsideContext bedsideContext = null;

        IPEOrganization foundOrg=findOrganization(organization.getIdentifier());
        if(foundOrg != null){
            IPEUser foundUser=findUser(foundOrg.getIdentifier(),user.getIdentifier());
            if(foundUser != null){
                IPEPatient foundPatient=findPatient(foundOrg.getIdentifier(),foundUser.getIdentifier(),patient.getIdentifier());
                if(foundPatient != null){
                    IPEEncounter foundEncounter =findEncounter(foundOrg.getIdentifier(), foundUser.getIdentifier(), foundPatient.getIdentifier(), encounterId);
                    if(foundEncounter != null){
                        bedsideContext = new BedsideContext(
                                foundOrg.getIdentifier(),
                                foundUser.getIdentifier(),
                                foundPatient.getIdentifier(),
                                foundEncounter.getIdentifier());
                    }
                }
            }
        }

        return bedsideContext;
    }

    /**
     * Returns a new context on each call. It carries only the id, so it stays valid only while
     * that id matches the held organization.
     */
    public OrganizationContext getOrganizationContext(){
        OrganizationContext organizationContext=null;
        if(organization != null){
            organizationContext=new OrganizationContext(organization.getIdentifier());
        }
        return organizationContext;
    }

    /**
     * Follows the same nested lookup as buildBedsideContext, but stops at the patient level.
     */
    public PatientContext getPatientContext(IPEOrganization organization, IPEUser user, IPEPatient patient){
        // First see if the Org, User and Patient have been added
        if(organization == null || user == null || patient == null){
            // Don't even try if the result is going to be null
            return null;
        }
        PatientContext patientContext=null;
        IPEOrganization foundOrg=findOrganization(organization.getIdentifier());
        if(foundOrg != null){
            IPEUser foundUser=findUser(foundOrg.getIdentifier(),user.getIdentifier());
            if(foundUser != null){
                IPEPatient foundPatient=findPatient(foundOrg.getIdentifier(),foundUser.getIdentifier(),patient.getIdentifier());
                if(foundPatient != null){
                    patientContext = new PatientContext(
                            foundOrg.getIdentifier(),
                            foundUser.getIdentifier(),
                            foundPatient.getIdentifier());
                }
            }
        }
        return patientContext;
    }

    /**
     * Returns null if either argument is null or either one is not registered under the current
     * organization.
     */
    public UserContext getUserContext(IPEOrganization organization, IPEUser user){
        UserContext userContext=null;
        if(organization != null && user != null){
            IPEOrganization foundOrg=findOrganization(organization.getIdentifier());
            if(foundOrg != null){
                IPEUser foundUser = findUser(foundOrg.getIdentifier(),user.getIdentifier());
                if(foundUser != null){
                    userContext = new UserContext(foundOrg.getIdentifier(),foundUser.getIdentifier());
                }
            }
        }
        return userContext;
    }

    /**
     * Resolves the organization, user and patient by id. If any of them is missing, findEncounters
     * gets a null and returns null, so the encounter is null too.
     */
    IPEEncounter findEncounter(String organizationId, String userId, String patientId, String encounterId){
        IPEEncounter encounter=null;

        IPEOrganization foundOrg=findOrganization(organizationId);
        IPEUser foundUser=findUser(organizationId,userId);
        IPEPatient foundPatient=findPatient(organizationId,userId,patientId);

        List<IPEEncounter> encounterList=findEncounters(foundOrg,foundUser,foundPatient);

        if(encounterList != null){
            // A linear scan in list order. When identifiers repeat, the first match wins.
            for(IPEEncounter checkEncounter :encounterList){
                if(StringUtils.equalsNullSafe(checkEncounter.getIdentifier(),encounterId)){
                    encounter = checkEncounter;
                    break;
                }
            }
        }

        return encounter;
    }

    /**
     * Returns the stored list itself, as HashMap.get yields it, so changes to it show up in later
     * lookups.
     */
    List<IPEEncounter> findEncounters(IPEOrganization organization, IPEUser user, IPEPatient patient){
        List<IPEEncounter> encounterList =null;

        if(organization != null && user != null && patient != null){
            IPEOrganization foundOrg=findOrganization(organization.getIdentifier());
            if(foundOrg != null){
                IPEUser foundUser=findUser(foundOrg.getIdentifier(),user.getIdentifier());
                if(foundUser != null){
                    IPEPatient foundPatient = findPatient(foundOrg.getIdentifier(), user.getIdentifier(), patient.getIdentifier());
                    if(foundPatient != null){
                        encounterList = patientEncounters.get(foundPatient);
                    }
                }
            }
        }

        return encounterList;
    }

    /**
     * Null when no organization is held or the id differs from the held organization's identifier.
     */
    IPEOrganization findOrganization(String organizationId){
        IPEOrganization organization = null;
        if(this.organization != null && StringUtils.equalsNullSafe(organizationId,this.organization.getIdentifier())){
            organization=this.organization;
        }

        return organization;
    }

    IPEPatient findPatient(String organizationId, String userId, String patientId){
        IPEPatient patient=null;

        IPEOrganization foundOrg=findOrganization(organizationId);
        IPEUser foundUser = findUser(organizationId,userId);

        List<IPEPatient> patientList=findPatients(foundOrg,foundUser);

        if(patientList != null){
            for(IPEPatient checkPatient:patientList){
                if(StringUtils.equalsNullSafe(checkPatient.getIdentifier(),patientId)){
                    patient=checkPatient;
                    break;
                }
            }
        }

        return patient;
    }

    List<IPEPatient> findPatients(IPEOrganization organization, IPEUser user){
        List<IPEPatient> patients=null;
        if(organization != null && user != null){
            IPEOrganization foundOrg = findOrganization(organization.getIdentifier());
            if(foundOrg != null){
                IPEUser foundUser=findUser(foundOrg.getIdentifier(),user.getIdentifier());
                if(foundUser != null) {
                    patients = userPatients.get(foundUser);
                }
            }
        }
        return patients;
    }

    /**
     * A null userId, an organization with no users entry, or an entry stored as null all give null
     * before any scan.
     */
    IPEUser findUser(String organizationId, String userId){
        IPEUser user=null;

        IPEOrganization foundOrg = findOrganization(organizationId);
        if(foundOrg != null){
            if(userId != null && organizationUsers.containsKey(foundOrg)){
                if(organizationUsers.get(foundOrg) != null){
                    for(IPEUser ipeUser:organizationUsers.get(foundOrg)){
                        if(StringUtils.equalsNullSafe(ipeUser.getIdentifier(),userId)){
                            user=ipeUser;
                            break;
                        }
                    }
                }
            }
        }

        return user;
    }

    /**
     * Returns the list stored by setUsers, or null if the organization is unknown or has no users
     * set.
     */
    List<IPEUser> getUsers(IPEOrganization organization){
        if(organization == null){
            return null;
        }
        List<IPEUser> ipeUsers=null;
        IPEOrganization foundOrganization=findOrganization(organization.getIdentifier());
        if(foundOrganization != null){
            ipeUsers = organizationUsers.get(foundOrganization);
        }
        return ipeUsers;
    }

    /**
     * Replaces the patient's encounter list. Passing null removes the entry, which is why the
     * remove comes before the conditional put. The call does nothing when the organization, user
     * or patient isn't already registered.
     */
    public void setEncounters(IPEOrganization organization, IPEUser user, IPEPatient patient, List<IPEEncounter> encounters){
        if(organization == null || user == null || patient == null){
            return;
        }

        IPEOrganization foundOrganization=findOrganization(organization.getIdentifier());

        if(foundOrganization != null){
            IPEUser findUser=findUser(organization.getIdentifier(),user.getIdentifier());
            if(findUser != null){
                IPEPatient foundPatient=findPatient(organization.getIdentifier(),user.getIdentifier(),patient.getIdentifier());
                if(foundPatient != null){
                    if(patientEncounters.containsKey(foundPatient)){
                        patientEncounters.remove(foundPatient);
                    }
                    if(encounters != null) {
                        patientEncounters.put(foundPatient, encounters);
                    }
                }
            }
        }
    }

    /**
     * Doesn't touch the three maps. Only clear() empties them.
     */
    public void setOrganization(IPEOrganization organization) {
        this.organization=organization;
    }

    /**
     * Same replace-or-remove rule as setEncounters, one level up. It is ignored unless the user is
     * already registered through setUsers.
     */
    public void setPatients(IPEOrganization organization, IPEUser user, List<IPEPatient> patients){
        if(organization == null || user == null){
            return;
        }

        IPEOrganization foundOrganization=findOrganization(organization.getIdentifier());
        if(foundOrganization != null){
            IPEUser foundUser=findUser(organization.getIdentifier(),user.getIdentifier());
            if(foundUser != null){
                if(userPatients.containsKey(foundUser)){
                    userPatients.remove(foundUser);
                }
                if(patients!= null) {
                    userPatients.put(foundUser, patients);
                }
            }
        }
    }

    /**
     * Replaces the organization's user list, or removes it when users is null. It is ignored
     * unless the organization matches the held one by identifier.
     */
    public void setUsers(IPEOrganization organization, List<IPEUser> users){
        if(organization == null){
            return;
        }
        IPEOrganization foundOrganization=findOrganization(organization.getIdentifier());
        if(foundOrganization != null){
            if(organizationUsers.containsKey(foundOrganization)){
                organizationUsers.remove(foundOrganization);
            }
            if(users != null) {
                organizationUsers.put(foundOrganization, users);
            }
        }
    }

    /**
     * Other names under which callers reach the provider and its theme.
     */
    public static ContextProvider get() {
        return getInstance();
    }

    /**
     * Returns exactly what getTheme returns, including null at any missing level.
     */
    public static IPETheme getCurrentTheme() {
        return getTheme();
    }
}
