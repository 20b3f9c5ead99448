/*
 * Holds everything for one HTTP call, as set through IWebService's chained setters, and exposes it
 * to the background task through IWebServiceTaskDescriptor. run() first hands the stored
 * parameters to the request processor, then starts a WebServiceTask on either a shared thread pool
 * or the task's default executor, passing this object as its descriptor. While parsing, it also
 * reads community link headers when the current organization supports the checked feature, keeping
 * the results for getCommunityLinks() and hasDxrLink(). Configure before run(), since parameters
 * are applied at that point.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A class for making web services calls, serializing and deserializing the objects through its processors.
 *
 */
public class WebService<T> implements IWebService<T>, IWebServiceTaskDescriptor<T> {
    private IWebRequestProcessor requestProcessor;
    private IWebResponseProcessor<T> responseProcessor;
    private OnWebServiceCompleteListener<T> completeListener;
    private OnWebServiceErrorListener errorListener;
    private HashMap<String, String> headers;
    private String url;
    private String userAgent;
    private String authorization;
    private HashMap<String, Object> parameters;
    /**
     * Created on first use and shared by every instance that asks for the thread pool.
     */
    private static ThreadPoolExecutor executor;
    private boolean useThreadPool=false;
    private List<PEOrganizationInfo> communityLinks;
    private boolean hasDxrLink;

    /**
     * Copies the core size, maximum size and keep-alive of the task framework's pool but uses an
     * unbounded queue; with such a queue the pool grows only to its core size and further tasks
     * wait in the queue.
     */
    private static Executor getExecutor() {
        if (executor == null) {
            ThreadPoolExecutor asyncTaskExecutor = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
            int coreSize = asyncTaskExecutor.getCorePoolSize();
            int maxSize = asyncTaskExecutor.getMaximumPoolSize();
            long  keepAlive = asyncTaskExecutor.getKeepAliveTime(TimeUnit.MILLISECONDS);

            LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
            executor = new ThreadPoolExecutor(coreSize, maxSize, keepAlive, TimeUnit.MILLISECONDS, workQueue);
        }

        return executor;
    }

    /**
     * Defaults to the task's default execute path rather than the shared pool.
     */
    public WebService()
    {
        this(false);
    }
    public WebService(boolean useThreadPool)
    {
        this.useThreadPool = useThreadPool;
        // Both maps start empty, so putParameter and addHeader can be called right away.
        this.parameters = new HashMap<>();
        this.headers = new HashMap<>();
    }

    private void setHasDxrLink(boolean hasDxrLink) {
        this.hasDxrLink = hasDxrLink;
    }

    // IWebServiceTaskDescriptor

    @Override
    public boolean isCompressed() {
        return this.requestProcessor.hasBody();
    }

    @Override
    public String getRequestMethod() {
        return this.requestProcessor.getBody();
    }

    @Override
    public long getContentLength() {
        return this.requestProcessor.getContentLength();
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public IWebService<T> setErrorListener(OnWebServiceErrorListener errorListener) {
        this.errorListener = errorListener;

        return this;
    }

    @Override
    public void writeRequestBody(OutputStream stream) throws WebServiceFailedException{

        this.requestProcessor.writeBody(stream);
    }

    @Override
    public HashMap<String, String> getHeaders() {
        // Built fresh on each call; the stored custom headers are copied last, so one with the
        // same name replaces a built-in value, e.g. addHeader("Accept", x) overrides the response
        // processor's type.
        HashMap<String, String> finalHeaders = new HashMap<>();

        // Each built-in header is added only when its source has been set; a missing processor,
        // token or user agent just omits that header.
        if (this.requestProcessor != null) {
            finalHeaders.put("Content-type", this.requestProcessor.getContentType());
        }

        if (this.responseProcessor != null) {
            finalHeaders.put("Accept", this.responseProcessor.getContentType());
        }

        if (this.authorization != null) {
            finalHeaders.put("Authorization", this.authorization);
        }

        if (this.userAgent != null) {
            finalHeaders.put("User-Agent", this.userAgent);
        }

        for (String key : this.headers.keySet()) {
            finalHeaders.put(key, this.headers.get(key));
        }

        return finalHeaders;
    }

    @Override
    public IWebService<T> setUrl(String url) {
        this.url = url;

        return this;
    }

    @Override
    public IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor) {
        this.requestProcessor = requestProcessor;

        return this;
    }

    @Override
    public IWebService<T> addHeader(String header, String value) {
        // A blank name or a null value is ignored without error; a repeated name keeps the last
        // value.
        if (!StringUtils.isBlank(header) && value != null) {
            headers.put(header, value);
        }

        return this;
    }

    @Override
    public IWebService<T> setUserAgent(String userAgent) {
        this.userAgent = userAgent;

        return this;
    }

    @Override
    public void notifyError(WebServiceFailedException exception) {
        if (this.errorListener != null) {
            this.errorListener.onWebServiceError(exception);
        }
    }

    @Override
    public T parseResponse(InputStream body, Map<String,List<String>> headers) throws WebServiceFailedException {
        // Reset on every parse, so links from an earlier response do not carry over.
        communityLinks = new ArrayList<>();
        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        IPEOrganization organization = orgContext != null ? orgContext.getOrganization() : null;
        // Without an organization context, fall back to the restricted access organization
        if(organization == null) {
            IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            if(authAPI != null) {
                organization = authAPI.getCurrentRestrictedAccessOrganization();
            }
        }
        // Link headers are read only when an organization was found and supports the checked
        // feature; otherwise the link list stays empty and hasDxrLink keeps its last value.
        if(organization != null && organization.supportsFeature(SupportedFeature.HAPPY_TOGETHER)) {
            List<String> linkStatusKeyList = headers.get("COMMUNITY_LINK_STATUS");
            if(linkStatusKeyList != null && linkStatusKeyList.size() > 0) {
                // Only the first header value is used, split on "~" with the marker token skipped;
                // e.g. "<marker>~A~B" adds two entries built from "A" and "B".
                String[] orgInfoArray = linkStatusKeyList.get(0).split("~");
                for(String orgInfo : orgInfoArray) {
                    if(!orgInfo.equals("X-Epic-H2G-CommunityLinkHeader")) {
                        communityLinks.add(new PEOrganizationInfo(orgInfo));
                    }
                }
            }

            List<String> hasDxrLinkList = headers.get("COMMUNITY_HAS_DXR_LINK");
            // True only when the first value is "true" in any letter case, e.g. "TRUE" gives true,
            // while "yes" or a missing header gives false.
            setHasDxrLink(hasDxrLinkList != null && hasDxrLinkList.size() > 0 && !StringUtils.isBlank(hasDxrLinkList.get(0))
                    && hasDxrLinkList.get(0).equalsIgnoreCase("true"));
        }
        // The result comes from the response processor whatever the link headers held.
        return this.responseProcessor.parseResponse(body, headers);
    }

    @Override
    public IWebService<T> putParameter(String name, Object value) {
        this.parameters.put(name, value);

        return this;
    }

    @Override
    public IWebService<T> setAuthorization(String token) {
        this.authorization = token;

        return this;
    }

    @Override
    public IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> completeListener) {
        this.completeListener = completeListener;

        return this;
    }

    @Override
    public void notifyComplete(T responseAsObject) {
        if (this.completeListener != null) {
            this.completeListener.onWebServiceComplete(responseAsObject);
        }
    }

    @Override
    public IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor) {
        this.responseProcessor = responseProcessor;

        return this;
    }

    @Override
    public void run() {
        // Parameters go to the request processor here, so values put after run() never reach it.
        this.applyParameters();
        WebServiceTask<T> task = new WebServiceTask<>();
        // With the thread pool the task runs on the shared executor; otherwise execute() uses the
        // task framework's default executor.
        if (useThreadPool) {
            task.executeOnExecutor(getExecutor(), (IWebServiceTaskDescriptor<T>) this);
        } else {
            task.execute((IWebServiceTaskDescriptor<T>) this);
        }
    }

    /**
     * Returns a new list each call and needs parseResponse to have run first, since communityLinks
     * is only set there.
     */
    public List<PEOrganizationInfo> getCommunityLinks() {
        // Links with status 1 are left out
        List<PEOrganizationInfo> orgs = new ArrayList<>();
        for(PEOrganizationInfo org: communityLinks) {
            if(org.getLinkStatus() != 1) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /**
     * False until a parse finds the header set to true while the feature is supported.
     */
    public boolean hasDxrLink() {
        return this.hasDxrLink;
    }

    /**
     * Skipped when no request processor is set; otherwise the whole parameter map is handed over.
     */
    protected void applyParameters() {
        if (this.requestProcessor != null && this.parameters != null) {
            this.requestProcessor.setParameters(parameters);
        }
    }

}
