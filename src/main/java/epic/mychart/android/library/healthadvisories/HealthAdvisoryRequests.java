package epic.mychart.android.library.healthadvisories;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public final class HealthAdvisoryRequests
{
    /**
     * Creates a {@link CustomAsyncTask} for the {@code healthAdvisory} service with the given {@code HealthAdvisoriesListener} as its callback.
     * <p>
     * If the 2017 service is in use, the request goes to the {@code MyChart_2017_Service} namespace and is parsed as a {@code GetHealthAdvisoriesResponse}.
     * Otherwise, the request goes to the {@code MyChart_2013_Service} namespace and is parsed as a list of {@code HealthAdvisory}.
     * <p>
     * This method constructs two separate CustomAsyncTasks.
     * Each will have their own callback, which is unique to the parsed output of the request that they process.
     * Each callback will call into the original {@code HealthAdvisoriesListener} with a {@code List<HealthAdvisory>} indiscriminately, with one method.
     *
     * @return A CustomAsyncTask corresponding to the appropriate version of the request, with the given HealthAdvisoriesListener as its callback.
     */
    static CustomAsyncTask<?> createHealthAdvisoriesTask(HealthAdvisoriesListener callback)
    {
        // Both tasks are built up front, but only the one matching the service version is
        // configured and returned; the other is discarded.
        CustomAsyncTask oldCallAsyncTask = new CustomAsyncTask(new HealthAdvisoryCallback(callback));
        CustomAsyncTask newCallAsyncTask = new CustomAsyncTask(new HealthAdvisoriesCallback(callback));

        // The 2013 namespace is the fallback and is applied only on the branch where the 2017
        // service is not in use.
        CustomAsyncTask.Namespace healthAdvisoriesServiceNamespace = CustomAsyncTask.Namespace.MyChart_2013_Service; // Used only when the 2017 service is not in use.
        if (HealthAdvisoryUtils.usesMyChart2017Service())
        {
            newCallAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            // The 2017 response is one wrapper object, so requestObject is used here, whereas the
            // 2013 branch needs requestList for a bare list of HealthAdvisory.
            newCallAsyncTask.getObject("healthAdvisory", null,
                    GetHealthAdvisoriesResponse.class, "GetHealthAdvisoriesResponse");
            return newCallAsyncTask;
        }
        else
        {
            oldCallAsyncTask.setNamespace(healthAdvisoriesServiceNamespace);
            oldCallAsyncTask.getList("healthAdvisory", null, HealthAdvisory.class, "HealthAdvisory");
            return oldCallAsyncTask;
        }
    }

    /**
     * Creates a {@link CustomAsyncTask} for the {@code healthAdvisory}/{@code MarkComplete} service with the given {@code MarkCompleteListener} as its callback.
     * <p>
     * Makes a request to the {@code MyChart_2017_Service} namespace.
     *
     * @return A CustomAsyncTask corresponding to the markComplete call, with the given MarkCompleteListener as its callback.
     */
    static CustomAsyncTask<String> markComplete(String topicId, String date, MarkCompleteListener callback)
    {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new MarkCompleteCallback(callback));
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        // Only building the XML body can throw IOException here. When it does, the error goes to
        // the listener and the task is still returned without a request having been posted.
        try
        {
            String endpoint = "healthAdvisory/MarkComplete";
            String request = buildMarkCompleteRequest(topicId, date);
            task.postWithTimeout(endpoint, request, Session.getLocalUserIndex());
        }
        catch (IOException e)
        {
            // The listener may be null, so every error path checks for it before calling into it.
            if (callback != null)
            {
                callback.onError(new ServerResponse(e));
            }
        }

        return task;
    }

    /**
     * Adapts the 2013 list result to the shared listener by passing on its items.
     */
    private static class HealthAdvisoryCallback implements Callback<ServerListResult<HealthAdvisory>>
    {
        private HealthAdvisoriesListener callback;

        private HealthAdvisoryCallback(HealthAdvisoriesListener callback)
        {
            this.callback = callback;
        }

        @Override
        public void onSuccess(ServerListResult<HealthAdvisory> result) throws Throwable
        {
            if (result == null)
            {
                // A null result is reported as an error with a null ServerResponse, so listeners
                // must accept a null error.
                onError(null);
            }
            else
            {
                // onSuccess does not null-check the listener the way onError does, so a null
                // listener throws here.
                this.callback.onSuccess(result.getItems());
            }
        }

        @Override
        public void onError(@Nullable ServerResponse error) throws Throwable
        {
            if (this.callback != null)
            {
                this.callback.onError(error);
            }
        }
    }

    /**
     * Adapts the 2017 wrapper response to the shared listener by passing on its advisories list.
     */
    private static class HealthAdvisoriesCallback implements Callback<GetHealthAdvisoriesResponse>
    {
        private HealthAdvisoriesListener callback;

        private HealthAdvisoriesCallback(HealthAdvisoriesListener callback)
        {
            this.callback = callback;
        }

        @Override
        public void onSuccess(GetHealthAdvisoriesResponse result) throws Throwable
        {
            if (result == null)
            {
                onError(null);
            }
            else
            {
                this.callback.onSuccess(result.getAdvisories());
            }
        }

        @Override
        public void onError(@Nullable ServerResponse error) throws Throwable
        {
            if (this.callback != null)
            {
                this.callback.onError(error);
            }
        }
    }

    /**
     * Receives the raw response string and parses it into a MarkCompleteResponse.
     */
    private static class MarkCompleteCallback implements Callback<String>
    {
        private MarkCompleteListener callback;

        private MarkCompleteCallback(MarkCompleteListener callback)
        {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String xml) throws Throwable
        {
            MarkCompleteResponse markCompleteResponse = new MarkCompleteResponse();
            try
            {
                // A parse failure reports an error and returns, so the listener does not also get
                // onSuccess with a partly filled response.
                markCompleteResponse.readFromXml(XmlUtils.createParser(xml), "MarkCompleteResponse");
            }
            catch (XmlPullParserException | IOException ignored)
            {
                onError(null);
                return;
            }

            callback.onSuccess(markCompleteResponse);
            return;
        }

        @Override
        public void onError(@Nullable ServerResponse error) throws Throwable
        {
            if (callback != null)
            {
                callback.onError(error);
            }
        }
    }

    /**
     * Builds the MarkCompleteRequest body in the 2017 namespace. Null topicId or date values go
     * straight to writeElement.
     */
    private static String buildMarkCompleteRequest(String topicId, String date) throws IOException
    {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.startDocument();
        writer.startDefaultTag("MarkCompleteRequest");
        writer.writeElement("TopicID", topicId);
        writer.writeElement("DateCompleted", date);
        writer.endDefaultTag("MarkCompleteRequest");
        writer.endDocument();

        return writer.toString();
    }

    interface HealthAdvisoriesListener
    {
        void onSuccess(List<HealthAdvisory> vaccines);

        void onError(@Nullable ServerResponse error);
    }

    interface MarkCompleteListener
    {
        void onSuccess(MarkCompleteResponse markCompleteResponse);

        void onError(@Nullable ServerResponse error);
    }
}
