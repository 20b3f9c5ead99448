/*
 * Holds a list of parsed items plus a string-to-string map of extra values from a server result.
 * Both fields start as empty collections in either constructor, and the setters skip null, so the
 * getters never return null. The other accessors are aliases that forward to the same two fields,
 * so they all read and write the same data.
 */
package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;

import epic.mychart.android.library.custominterfaces.XmlReadable;

/** A class to hold onto data that has been parsed out of certain results from the server */

public class ServerListResult<T extends XmlReadable>
{
    private HashMap<String, String> extraElements;
    private ArrayList<T> objectList;

    /**
     * @return True if objectList contains any elements, false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean hasObjects(){
        // True only when at least one item is held; an empty list gives false.
        return (objectList != null && objectList.size() > 0);
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it show up in this result.
     */
    public HashMap<String, String> getExtraElements() {
        return extraElements;
    }
    public ArrayList<T> getObjectList() {
        return objectList;
    }

    public ArrayList<T> getItems() {
        return getObjectList();
    }

    public ArrayList<T> getList() {
        return getObjectList();
    }

    public HashMap<String, String> getValues() {
        return getExtraElements();
    }

    public HashMap<String, String> getExtras() {
        return getExtraElements();
    }

    public HashMap<String, String> getSettings() {
        return getExtraElements();
    }

    public HashMap<String, String> getMetadata() {
        return getExtraElements();
    }

    public HashMap<String, String> getProperties() {
        return getExtraElements();
    }

    public void setParameters(HashMap<String, String> parameters) {
        setExtraElements(parameters);
    }

    public ArrayList<T> getServers() {
        return getObjectList();
    }

    public void setList(ArrayList<T> list) {
        setObjectList(list);
    }

    public boolean hasItems() {
        return hasObjects();
    }

    public boolean hasRecipients() {
        return hasObjects();
    }

    public void setExtraElements(HashMap<String, String> extraElements) {
        // A null argument is ignored and the previous map is kept rather than cleared.
        if (extraElements != null) {
            this.extraElements = extraElements;
        }
    }
    public void setObjectList(ArrayList<T> objectsList) {
        if (objectsList != null) {
            this.objectList = objectsList;
        }
    }

    public ServerListResult () {
        this.extraElements = new HashMap<>();
        this.objectList = new ArrayList<>();
    }

    /**
     * size only sets the list's initial capacity. The list still starts empty, so hasObjects
     * returns false.
     */
    public ServerListResult(int size)
    {
        this.extraElements = new HashMap<>();
        this.objectList = new ArrayList<>(size);
    }
}
