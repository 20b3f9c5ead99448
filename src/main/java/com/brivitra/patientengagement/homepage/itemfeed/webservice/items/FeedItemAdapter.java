/*
 * Chooses the concrete FeedItem subclass to build from each JSON object. The factory answers only
 * for the exact FeedItem type. Its reader parses the object into a tree and first looks for a
 * class in this package named by the part of __type before the first colon. Failing that, it tries
 * the name in DefaultType, and then falls back to FeedItem itself. Gson's next adapter for the
 * chosen class then reads the tree.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class FeedItemAdapter implements TypeAdapterFactory {

    private static final String TYPE_FIELD_NAME = "__type";
    private static final String DEFAULT_TYPE_FIELD_NAME = "DefaultType";

    @Override
    public <R> TypeAdapter<R> create(Gson gson, final TypeToken<R> type) {
        final Class<? super R> feedItemType = type.getRawType();
        // Returning null for any other type lets Gson use its usual adapters, for example when a
        // subclass is requested directly.
        if (feedItemType != FeedItem.class) {
            return null;
        }

        // Wrapped with nullSafe, so a JSON null yields a null item and only non-null values reach
        // read.
        TypeAdapter<R> adapter = new TypeAdapter<R>() {

            @Override
            public R read(JsonReader jsonReader) {
                // The whole object is parsed into a tree first, so the type keys can be read
                // before the chosen adapter sees it; the value must be a JSON object, because
                // getAsJsonObject is called on it.
                JsonElement jsonTree = Streams.parse(jsonReader);

                String runtimeTypeInfo = null;
                String defaultTypeInfo = null;
                TypeAdapter objectType = null;
                // A missing or JSON-null __type leaves runtimeTypeInfo null, and the isBlank check
                // below treats a blank one the same way.
                if (jsonTree.getAsJsonObject().get(TYPE_FIELD_NAME) != null && !jsonTree.getAsJsonObject().get(TYPE_FIELD_NAME).isJsonNull()) {
                    runtimeTypeInfo = jsonTree.getAsJsonObject().get(TYPE_FIELD_NAME).getAsString();
                }

                if (jsonTree.getAsJsonObject().get(DEFAULT_TYPE_FIELD_NAME) != null && !jsonTree.getAsJsonObject().get(DEFAULT_TYPE_FIELD_NAME).isJsonNull()) {
                    defaultTypeInfo = jsonTree.getAsJsonObject().get(DEFAULT_TYPE_FIELD_NAME).getAsString();
                }


                //  Try finding the type from the runtime type string first
                if (!StringUtils.isBlank(runtimeTypeInfo)) {
                    String[] typeArray = runtimeTypeInfo.split(":");
                    if (typeArray.length > 0) {
                        // Example: a __type of AnnouncementFeedItem:anything keeps
                        // AnnouncementFeedItem and resolves this package's class of that name; a
                        // name with no such class leaves objectType null for the next step.
                        runtimeTypeInfo = typeArray[0];
                        Class<?> runtimeType;
                        try {
                            runtimeType = Class.forName(FeedItem.class.getPackage().getName() + "." + runtimeTypeInfo);
                            // getDelegateAdapter skips this factory, so the chosen class is read
                            // with the adapter Gson would otherwise use, and the lookup cannot
                            // recurse back here.
                            objectType = gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(runtimeType));
                        } catch (ClassNotFoundException ex) {
                        }
                    }
                }

                //  if not found, and a proper type info string is given, look for the class by the Name
                if (objectType == null && !StringUtils.isBlank(defaultTypeInfo)) {
                    Class<?> defaultType;
                    try {
                        defaultType = Class.forName(FeedItem.class.getPackage().getName() + "." + defaultTypeInfo);
                        objectType = gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(defaultType));
                    } catch (ClassNotFoundException ex) {
                        //  if there's a problem getting the model that's given, default to FeedItem type
                    }
                }

                if (objectType == null) {
                    // The fallback also goes through getDelegateAdapter, so FeedItem itself is
                    // read reflectively instead of re-entering this factory.
                    objectType = gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(FeedItem.class));
                }

                return (R) objectType.fromJsonTree(jsonTree);
            }

            @Override
            public void write(JsonWriter jsonWriter, R r) {
            }

        }.nullSafe();

        return adapter;
    }

}
