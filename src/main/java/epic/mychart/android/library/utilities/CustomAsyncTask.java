package epic.mychart.android.library.utilities;

import android.os.AsyncTask;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.StreamWriter;
import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.sharedmodel.ClinicalInfoResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Async task that runs web service requests and reports the results to a callback.
 */
public class CustomAsyncTask<T> extends AsyncTask<Object, Integer, T> {

    /**
     * Static and shared by every task. When true, tasks that have skipIfOffline set return without
     * sending a request.
     */
    public static boolean forceOffline = false;

    /**
     * Created on the first background execution by getExecutor and reused after that.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    /**
     * Each member carries a suffix string returned by get(). The 2010 service uses the empty
     * suffix, and the default namespace is the 2010 one.
     */
    public enum Namespace {
        MyChart_2010_Service(""),
        MyChart_2011_Service("_2011"),
        MyChart_2012_Service("_2012"),
        MyChart_2013_Service("_2013"),
        MyChart_2014_Service("_2014"),
        MyChart_2015_Service("_2015"),
        MyChart_2016_Service("_2016"),
        MyChart_2017_Service("_2017"),
        MyChart_2018_Service("_2018"),
        MyChart_2019_Service("_2019"),
        MyChart_2021_Service("_2021");

        private String _value;

        Namespace(String value) {
            _value = value;
        }

        public String get() {
            return _value;
        }
    }

    /**
     * The method string is handed to the LoginWebService constructor in doInBackground and
     * postSync.
     */
    private enum RequestMethod {
        GET_OBJECT {
            @Override
            String getMethodString() {
                return "getObject";
            }
        },
        GET_LIST {
            @Override
            String getMethodString() {
                return "getList";
            }
        },
        LOGIN {
            @Override
            String getMethodString() {
                return "login";
            }
        },
        LIBRARY_LOGIN {
            @Override
            String getMethodString() {
                return "libraryLogin";
            }
        },
        TOKEN_LOGIN {
            @Override
            String getMethodString() {
                return "tokenLogin";
            }
        },
        SECONDARY_TOKEN_LOGIN {
            @Override
            String getMethodString() {
                return "secondaryTokenLogin";
            }
        },
        GET {
            @Override
            String getMethodString() {
                return "get";
            }
        },
        GET_PATIENT_ACCESSES {
            @Override
            String getMethodString() {
                return "getPatientAccesses";
            }
        },
        POST {
            @Override
            String getMethodString() {
                return "post";
            }
        },
        POST_BACKGROUND {
            @Override
            String getMethodString() {
                return "postBackground";
            }
        },
        GET_IMAGE_FROM_URL {
            @Override
            String getMethodString() {
                return "getImageFromUrl";
            }
        },
        GET_PHONEBOOK {
            @Override
            String getMethodString() {
                return "getPhoneBook";
            }
        },
        GET_CUSTOM_STRINGS {
            @Override
            String getMethodString() {
                return "getCustomStrings";
            }
        },
        POST_DATA_STREAM {
            @Override
            String getMethodString() {
                return "postDataStream";
            }
        },
        POST_URL {
            @Override
            String getMethodString() {
                return "postUrl";
            }
        },
        GET_URL_WITH_TIMEOUT {
            @Override
            String getMethodString() {
                return "getUrlWithTimeout";
            }
        },
        DOWNLOAD_FILE {
            @Override
            String getMethodString() {
                return "downloadFile";
            }
        };

        abstract String getMethodString();
    }
    /**
     * When null, no progress dialog is shown and there is no fallback error handling.
     */
    private MyChartActivity activity;

    private final Callback<T> requestHandler;

    private RequestMethod requestMethod;
    private String endpoint;
    private String[] params;
    private String resourceKey;
    private int timeout;
    private String username;
    private String password;
    private String token;
    private String body;
    private String queryString;
    private String secondaryParam;
    private boolean rememberLogin;
    private boolean tokenFlag;
    private StreamWriter dataStream;
    private LoginWebService service;
    /**
     * The progress dialog is shown and dismissed only when this is true and an activity is set.
     */
    private boolean showLoading = true;
    /**
     * Left empty, it is replaced with the general loading string in onPreExecute. A null value
     * would fail there on length().
     */
    private String loadingMessage = "";
    private String imageUrl;
    private int width;
    private int height;
    private Namespace namespace = Namespace.MyChart_2010_Service;
    private HashMap<String, String> formFields;
    private int timeoutMs;
    private Class<? extends XmlReadable> responseType1;
    /**
     * Filled by parseOrganizations only when the response class is ClinicalInfoResponse.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>();
    private boolean skipIfOffline = false;
    private boolean cancelable = true;
    /**
     * Only compared with ClinicalInfoResponse; any other class behaves like null.
     */
    private Class<T> responseClass;
    /** A server that replaces the user's web service host for GET_OBJECT (empty: none). */
    private String serverOverride;

    /**
     * Creates a new CustomAsyncTask that will handle server response and errors
     *
     * @param activity        The MyChartActivity this task is doing work for. A progress dialog and error messages will be
     *                        shown if not null.
     * @param requestHandler  The callback that will handle results
     */
    public CustomAsyncTask(MyChartActivity activity, Callback<T> requestHandler) {
        // Each request method starts execution. Like any AsyncTask, an instance runs once, so call
        // only one request method per instance.
        this(requestHandler);
        this.activity = activity;
    }

    /**
     * Creates a new CustomAsyncTask that will handle server response and errors
     *
     * @param activity        The MyChartActivity this task is doing work for. A progress dialog and error messages will be
     *                        shown if not null.
     * @param loadingMessage  The message to display in the progress dialog
     * @param requestHandler  The callback that will handle results
     */
    public CustomAsyncTask(MyChartActivity activity, String loadingMessage, Callback<T> requestHandler) {
        this(requestHandler);
        this.activity = activity;
        this.loadingMessage = loadingMessage;
    }

    /**
     * Creates a new CustomAsyncTask that will handle server response and errors
     *
     * @param activity        The MyChartActivity this task is doing work for. A progress dialog and error messages will be
     *                        shown if not null.
     * @param loadingMessage  The message to display in the progress dialog
     * @param cancelable      Whether or not the loading dialog is cancelable.
     * @param requestHandler  The callback that will handle results
     */
    public CustomAsyncTask(MyChartActivity activity, String loadingMessage, boolean cancelable, Callback<T> requestHandler) {
        this(requestHandler);
        this.activity = activity;
        this.loadingMessage = loadingMessage;
        this.cancelable = cancelable;
    }

    /**
     * Constructor for CustomAsyncTask
     *
     * @param requestHandler the callback that is told about success or failure
     */
    public CustomAsyncTask(Callback<T> requestHandler) {
        this.requestHandler = requestHandler;
    }

    /**
     * Use when posting data to a webpage
     *
     * @param page    The relative page, i.e. "Login.asp?"
     * @param xmlData The data that will be posted
     */
    public void post(String page, String xmlData) {
        // Despite the name, this runs on the shared background executor, with a timeout of -1.
        postInBackground(page, xmlData, -1);
    }

    /**
     * Posts data to the specified site, using the default timeout
     *
     * @param page    The relative page, i.e. "Login.asp?"
     * @param xmlData The data that will be posted
     */
    public void postDefault(String page, String xmlData) {
        // Uses a timeout of -1 and starts with execute(), not the background executor.
        postWithTimeout(page, xmlData, -1);
    }

    /**
     * Posts data to the specified site
     *
     * @param page    The relative page, i.e. "Login.asp?"
     * @param xmlData The data that will be posted
     * @param timeout The timeout for the posted data in ms
     */
    public void postWithTimeout(String page, String xmlData, int timeout) {
        postRequest(page, xmlData, timeout, false, null);
    }

    /**
     * Use when posting data to a webpage
     *
     * @param page    The relative page, i.e. "Login.asp?"
     * @param xmlData The data that will be posted
     * @param timeout The timeout in ms
     */
    public void postInBackground(String page, String xmlData, int timeout) {
        this.endpoint = page;
        this.body = xmlData;
        this.timeout = timeout;
        this.requestMethod = RequestMethod.POST;
        // Background execution uses the shared pool below, so these posts can run in parallel
        // instead of waiting in AsyncTask's serial queue.
        executeTask(this, true);
    }

    /**
     * Use when posting data to a webpage
     *
     * @param page    The relative page, i.e. "Login.asp?"
     * @param xmlData The data that will be posted
     * @param timeout The timeout in ms
     */
    public void postData(String page, String xmlData, int timeout, String deviceId) {
        postRequest(page, xmlData, timeout, false, deviceId);
    }

    public void postDataWithFlag(String page, String xmlData, int timeout, boolean runInBackground) {
        postRequest(page, xmlData, timeout, runInBackground, null);
    }

    /**
     * Use when performing a Post from the background
     *
     * @param queryString  The queryString
     * @param deviceId     The device Id
     * @param page         The page
     * @param xmlData      XML body of the POST request
     */
    public void postBackground(String queryString, String deviceId, String page, String xmlData) {
        // queryString and the device id are kept separate here and passed to postWithDeviceId. The
        // timeout field is not set.
        this.endpoint = page;
        this.body = xmlData;
        this.requestMethod = RequestMethod.POST_BACKGROUND;
        this.queryString = queryString;
        this.secondaryParam = deviceId;
        executeTask(this, true);
    }

    public void postRequest(String page, String xmlData, int timeout, boolean runInBackground, String deviceId) {
        this.endpoint = page;
        // The device id goes into the query-string field, which POST passes to postXmlWithBase in
        // that position.
        this.queryString = deviceId;
        this.body = xmlData;
        this.timeout = timeout;
        this.requestMethod = RequestMethod.POST;
        executeTask(this, runInBackground);
    }

    /**
     * Use to post a data stream.
     */
    public void postStream(String postUrl, StreamWriter dataStream, int timeout) {
        this.endpoint = postUrl;
        this.dataStream = dataStream;
        this.timeout = timeout;
        this.requestMethod = RequestMethod.POST_DATA_STREAM;
        executeTask(this, false);
    }

    /**
     * Posts data to a webpage synchronously on the calling thread
     *
     * @param page    The relative page, i.e. "Login.asp?"
     * @param xmlData The data that will be posted
     * @param timeout The timeout in ms
     */
    public void postSync(String page, String xmlData, int timeout) {
        // Runs on the calling thread. No callback, progress dialog or onPostExecute follows, and
        // the result is left on the service.
        this.endpoint = page;
        this.body = xmlData;
        this.timeout = timeout;
        this.requestMethod = RequestMethod.POST;
        service = new LoginWebService(requestMethod.getMethodString());
        service.postXmlForNamespace(endpoint, xmlData, timeout, namespace);
    }

    /**
     * Attempts a secondary token login
     *
     * @param username  Username for secondary login
     * @param password  Password for secondary login
     * @param xmlData   The data that will be posted
     * @param csrfToken Token sent with the login
     */
    public void secondaryLogin(String username, String password, String xmlData, String csrfToken) {
        startLogin(username, password, csrfToken, false, xmlData, CustomAsyncTask.RequestMethod.SECONDARY_TOKEN_LOGIN);
    }

    private void startLogin(String username, String password, String csrfToken, boolean rememberLogin, String xmlData,
                            RequestMethod method) {
        startRequest(username, password, csrfToken, rememberLogin, xmlData, method, false);
    }

    /**
     * All fields are assigned before executeTask, because doInBackground reads them on the worker
     * thread.
     */
    private void startRequest(String username, String password, String csrfToken, boolean rememberLogin, String xmlData,
                              RequestMethod method, boolean tokenFlag) {
        this.username = username;
        this.password = password;
        this.rememberLogin = rememberLogin;
        this.token = csrfToken;
        this.tokenFlag = tokenFlag;
        this.body = xmlData;
        this.requestMethod = method;
        executeTask(this, false);
    }

    /**
     * Attempts a login with the specified api token
     */
    public void tokenLogin(String username, String orgIds, String page, String csrfToken, boolean isMobile) {
        // orgIds travels in the password field and page travels as the body. isMobile becomes
        // tokenFlag, which only TOKEN_LOGIN reads.
        startRequest(username, orgIds, csrfToken, false, page, CustomAsyncTask.RequestMethod.TOKEN_LOGIN, isMobile);
    }

    /**
     * Attempts a login with the specified account and password
     *
     * @param account  The user account
     * @param password The user's password
     */
    public void libraryLogin(String account, String password, boolean rememberMe, String xmlData, String csrfToken) {
        startLogin(account, password, csrfToken, rememberMe, xmlData, RequestMethod.LIBRARY_LOGIN);
    }

    /**
     * Attempts a login with the specified account and password
     *
     * @param updateSpecifications Param for MyChart Login
     */
    /** Set when the server answered that the session expired; cleared at login. */
    public static boolean sessionExpired;

    /** Logs in and keeps the new login (as libraryLogin with rememberMe). */
    public void logNewIn(String username, String password, String xmlData, String csrfToken) {
        libraryLogin(username, password, true, xmlData, csrfToken);
    }

    /** Logs in; useEmailLogin says the username is an e-mail address. */
    public void login(String username, String password, String updateSpecifications, String csrfToken, boolean useEmailLogin) {
        startRequest(username, password, csrfToken, true, updateSpecifications, RequestMethod.LOGIN, useEmailLogin);
    }

    public void login(String username, String password, String updateSpecifications, String csrfToken) {
        // Passes rememberLogin true, and the LOGIN case in doInBackground passes true to the
        // service regardless.
        startLogin(username, password, csrfToken, true, updateSpecifications, RequestMethod.LOGIN);
    }

    /**
     * Sets the namespace to be used for the request.
     *
     * @param namespace The namespace
     */
    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    public void setSkipIfOffline(boolean skipIfOffline) {
        this.skipIfOffline = skipIfOffline;
    }

    /**
     * @param showLoading Boolean whether or not to display the loading spinner
     */
    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    /**
     * Set the response class type. A ClinicalInfoResponse also receives the organization info.
     */
    /** Same as setShowLoading. */
    public void setShowsProgress(boolean showsProgress) {
        setShowLoading(showsProgress);
    }

    /**
     * Posts xml to the page for the user at patientIndex; a non-empty serverUri replaces the
     * user's web service host. The IOException is part of the signature for callers that build
     * the xml in the same try block.
     */
    public void sendXmlRequest(String page, String xmlData, int patientIndex, String serverUri) throws java.io.IOException {
        postRequest(page, xmlData, patientIndex, false, serverUri);
    }

    /**
     * Gets an object (itemClass, read from the wsName element) from the endpoint for the current
     * user; a non-empty serverUri replaces the user's web service host.
     */
    public void sendRequest(String endpoint, String[] params, Class<? extends XmlReadable> itemClass, String wsName, String serverUri) {
        this.serverOverride = serverUri;
        getObjectWithTimeout(endpoint, params, itemClass, wsName, Session.getLocalUserIndex());
    }

    public void setResponseClass(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    /**
     * This method is used to asynchronously get things from WebServices. The request and response will be handled in a
     * separate thread
     *
     * @param serviceUrl The full URL of the service
     * @param timeout    timeout for the request in ms
     */
    public void getWithTimeout(String serviceUrl, int timeout) {
        getWithParams(serviceUrl, timeout, null);
    }

    public void getWithParams(String serviceUrl, int timeout, String[] params) {
        this.endpoint = serviceUrl;
        this.timeout = timeout;
        this.params = params;
        this.requestMethod = RequestMethod.GET;
        executeTask(this, false);
    }

    /**
     * This method is used to asynchronously get things from WebServices. The request and response will be handled in a
     * separate thread
     *
     * @param serviceUrl The full URL of the service
     */
    public void getWithDefaultTimeout(String serviceUrl, String[] params) {
        // The value passed in the timeout position is Session.getLocalUserIndex().
        getWithParams(serviceUrl, Session.getLocalUserIndex(), params);
    }

    @Override
    protected T doInBackground(Object... objects) {
        // A fresh service is created for every run. It must be assigned before the offline return,
        // because onPostExecute reads its session.
        service = new LoginWebService(requestMethod.getMethodString());

        // With no ticket, or with forceOffline set, retry is enabled on the service and no request
        // is sent. The outcome still comes from the service's session in onPostExecute.
        if (skipIfOffline) {
            if (Session.getTicket() == null || forceOffline) {
                service.setRetryEnabled(true);
                return null;
            }
        }

        // DOWNLOAD_FILE has no case here and falls to default, so it sends no request.
        switch (requestMethod) {
            case GET_IMAGE_FROM_URL:
                service.loadImageDefault(imageUrl, width, height);
                break;
            case GET_LIST:
                service.fetchAndParseResult(endpoint, params, responseType1, resourceKey, namespace, timeout);
                break;
            case GET_OBJECT:
                if (!StringUtilities.isEmpty(serverOverride)) {
                    service.fetchAndParseFromServer(serverOverride, endpoint, params, responseType1, resourceKey, timeout, namespace);
                } else {
                    service.fetchAndParseWithCustom(endpoint, params, responseType1, resourceKey, timeout, namespace);
                }
                break;
            case GET_PATIENT_ACCESSES:
                service.loadPatientAccesses();
                break;
            case LOGIN:
                service.login(username, password, token, true, body, false);
                break;
            case LIBRARY_LOGIN:
                service.login(username, password, token, rememberLogin, body, false);
                break;
            case SECONDARY_TOKEN_LOGIN:
                service.loginInternal(username, password, token, rememberLogin, body, false, true, false);
                break;
            case TOKEN_LOGIN:
                service.loginInternal(username, password, token, rememberLogin, body, false, false, tokenFlag);
                break;
            case GET:
                service.fetchWebServiceUrl(endpoint, timeout, params, namespace);
                break;
            case POST:
                service.postXmlWithBase(endpoint, body, queryString, timeout, namespace);
                break;
            case POST_BACKGROUND:
                service.postWithDeviceId(queryString, secondaryParam, endpoint, body, namespace);
                break;
            case POST_DATA_STREAM:
                service.postStream(endpoint, dataStream, timeout, namespace);
                break;
            case POST_URL:
                service.postXmlToUrl(imageUrl, body, formFields);
                break;
            case GET_URL_WITH_TIMEOUT:
                service.sendHeadRequest(imageUrl, timeoutMs);
                break;
            case GET_PHONEBOOK:
                service.loadPhonebook();
                break;
            case GET_CUSTOM_STRINGS:
                service.loadCustomStrings(body);
                break;
            default:
                break;
        }
        // Always null. Results reach the callback through service.getSession(), not through this
        // return value.
        return null;
    }

    /**
     * The shared pool is used when runInBackground is set; otherwise AsyncTask's default execute()
     * is used.
     */
    private static void executeTask(CustomAsyncTask task, boolean runInBackground) {
        if (runInBackground) {
            task.executeOnExecutor(getExecutor());
        } else {
            task.execute();
        }
    }

    /**
     * Gets the thread executor for the CustomAsyncTask. It is created once with the same pool sizes and keep-alive
     * time as AsyncTask's thread pool, but with an unbounded queue.
     */
    private static Executor getExecutor() {
        // Copies AsyncTask's pool sizes and keep-alive time. Because the LinkedBlockingQueue is
        // unbounded, ThreadPoolExecutor never grows past corePoolSize, so maximumPoolSize has no
        // effect and extra tasks wait in the queue.
        if(threadPoolExecutor == null) {
            ThreadPoolExecutor threadPoolExecutor1 = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
            int corePoolSize = threadPoolExecutor1.getCorePoolSize();
            int maximumPoolSize = threadPoolExecutor1.getMaximumPoolSize();
            long keepAliveTime = threadPoolExecutor1.getKeepAliveTime(TimeUnit.MILLISECONDS);
            final LinkedBlockingQueue<Runnable> threadQueue = new LinkedBlockingQueue<>();
            threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
                    threadQueue);
        }
        return threadPoolExecutor;
    }

    /**
     * This method is used to asynchronously get things from WebServices. The request and response will be handled in a
     * separate thread.
     * @param endpoint  The endpoint SystemWS name+
     * @param params    Params, possibly null
     * @param responseType Class type
     * @param resourceKey The URL name of the resource
     */
    public void getList(String endpoint, String[] params, Class<? extends XmlReadable> responseType,
                        String resourceKey) {
        getListWithTimeout(endpoint, params, responseType, resourceKey, Session.getLocalUserIndex());
    }


    /**
     * This method is used to asynchronously get things from WebServices. The request and response will be handled in a
     * separate thread.
     * @param endpoint  The endpoint SystemWS name+
     * @param params    Params, possibly null
     * @param responseType Class type
     * @param resourceKey The URL name of the resource
     * @param timeout   The timeout in ms
     */
    public void getListWithTimeout(String endpoint, String[] params, Class<? extends XmlReadable> responseType,
                                   String resourceKey, int timeout) {
        getListWithFlag(endpoint, params, responseType, resourceKey, timeout, false);
    }

    public void getListWithFlag(String endpoint, String[] params, Class<? extends XmlReadable> responseType,
                                String resourceKey, int timeout, boolean runInBackground) {
        this.endpoint = endpoint;
        this.params = params;
        this.responseType1 = responseType;
        this.resourceKey = resourceKey;
        this.requestMethod = RequestMethod.GET_LIST;
        this.timeout = timeout;
        executeTask(this, runInBackground);
    }

    /**
     * Asynchronously performs a getObject task.
     *
     * @param endpoint  The endpoint for the ASMXController
     * @param params    Parameters for the ASMXController
     * @param itemClass The class of which this controller returns
     * @param wsName     The wsName of the system
     */
    public void getObject(String endpoint, String[] params, Class<? extends XmlReadable> itemClass, String wsName) {
        getObjectWithTimeout(endpoint, params, itemClass, wsName, Session.getLocalUserIndex());
    }

    /**
     * Asynchronously performs a getObject task.
     *
     * @param endpoint  The endpoint for the ASMXController
     * @param params    Parameters for the ASMXController
     * @param itemClass The class of which this controller returns
     * @param wsName     The wsName of the system
     * @param timeout   The timeout in ms
     */
    public void getObjectWithTimeout(String endpoint, String[] params, Class<? extends XmlReadable> itemClass,
                                     String wsName, int timeout) {
        getObjectWithParam(endpoint, params, itemClass, wsName, timeout, null);
    }

    /**
     * Asynchronously performs a getObject task.
     *
     * @param endpoint     The endpoint for the ASMXController
     * @param params       Parameters for the ASMXController
     * @param itemClass    The class of which this controller returns
     * @param wsName        The wsName of the system
     * @param timeout      The timeout in ms
     * @param unencodedStr Additional unencoded string.
     */
    public void getObjectWithParam(String endpoint, String[] params, Class<? extends XmlReadable> itemClass,
                                   String wsName, int timeout, String unencodedStr) {
        this.endpoint = endpoint;
        this.params = params;
        this.queryString = unencodedStr;
        this.responseType1 = itemClass;
        this.resourceKey = wsName;
        this.timeout = timeout;
        this.requestMethod = RequestMethod.GET_OBJECT;
        executeTask(this, false);
    }

    @Override
    protected void onPostExecute(T result) {
        // Reads the outcome from the service created in doInBackground.
        ServerResponse serverResponse = service.getSession();
        final String linkStatus = serverResponse.getCommunityLinkStatus();

        // For ClinicalInfoResponse the raw content is cast to String. It is wrapped with the
        // organizations that did not link successfully and the DXR link flag, so the callback
        // receives the wrapper.
        if(responseClass != null && responseClass.equals(ClinicalInfoResponse.class)) {
            parseOrganizations(linkStatus);
            ClinicalInfoResponse clinicalInfoResponse =  new ClinicalInfoResponse();
            clinicalInfoResponse.setContent((String)serverResponse.getContent());
            clinicalInfoResponse.setFailedOrganizations(getNonSuccessOrganizations());
            clinicalInfoResponse.setCommunityHasDxrLink(serverResponse.isCommunityHasDxrLink());
            serverResponse.setContent(clinicalInfoResponse);
        }

        // Success needs both the success flag and non-null content. Null content goes to
        // onFailure.
        if (serverResponse.isSuccessful() && serverResponse.getContent() != null) {
            try {
                requestHandler.onSuccess((T) serverResponse.getContent());
            } catch (Throwable ex) {
                serverResponse.setException(ex);
                try {
                    requestHandler.onFailure(serverResponse);
                } catch (Throwable e) {
                    if (activity != null) {
                        activity.handleErrorResult(serverResponse, true);
                    }
                }
            }
        } else {
            try {
                requestHandler.onFailure(serverResponse);
            } catch (Throwable ex) {
                // Keeps an exception already recorded by the request instead of overwriting it
                // with the callback's exception.
                if (!serverResponse.hasException()){
                    serverResponse.setException(ex);
                }
                if (activity != null) {
                    activity.handleErrorResult(serverResponse, true);
                }
            }
        }
            // Dismissed after the callbacks run, under the same condition that showed the dialog
            // in onPreExecute.
            if (activity != null && showLoading) {
            activity.dismissProgressDialog();
        }
    }

    /**
     * Parse organizations from the community link status value
     */
    private void parseOrganizations(String communityLinksAuthContextHeader) {
        // An empty header, a header without "~", or a different title all leave the list empty.
        if(StringUtilities.isEmpty(communityLinksAuthContextHeader)) {
            organizations.clear();
            return;
        }

        // Limit 2 splits on the first "~" only. For example "X-Epic-H2G-CommunityLinkHeader~a~b"
        // gives the title and "a~b", which then yields links a and b.
        String[] linksMsgArr = communityLinksAuthContextHeader.split("~", 2);

        if (linksMsgArr.length < 2) {
            organizations.clear();
            return;
        }

        String messageTitle = linksMsgArr[0];
        // Links are appended without clearing first; each task runs once, so this runs at most
        // once per instance.
        if (messageTitle.equals("X-Epic-H2G-CommunityLinkHeader")) {
            String[] links = linksMsgArr[1].split("~");
            for (String link : links) {
                OrganizationInfo organization = new OrganizationInfo(link);
                organizations.add(organization);
            }
        } else {
            organizations.clear();
        }
    }

    /**
     * Gets a list of organizations whose link status is not Success.
     */
    public List<OrganizationInfo> getNonSuccessOrganizations() {
        List<OrganizationInfo> failedOrganizations = new ArrayList<>();

        if(organizations == null) {
            return failedOrganizations;
        }

        for (OrganizationInfo organization : organizations) {
            // Every status other than Success counts, including Blank and
            // MissingDataDueToInactiveAccount.
            if (organization.getLinkStatus() != CommunityUtil.CommunityLinkStatus.Success) {
                failedOrganizations.add(organization);
            }
        }
        return failedOrganizations;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (activity != null && showLoading) {
            // Requires a non-null loadingMessage; an empty one is replaced with the general
            // loading string.
            if (loadingMessage.length() == 0) {
                loadingMessage = activity.getResources().getString(R.string.wp_loadingdialog_general);
            }
            activity.showProgressDialog(loadingMessage, null, false, null, cancelable);
        }
    }

    /**
     * Asynchronously performs a getObject task.
     *
     * @param routeString  The route to get the object
     * @param params       Parameters for the ASMXController
     * @param itemClass    The class of which this controller returns
     * @param wsName        The wsName of the system
     * @param unencodedStr Additional unencoded string.
     */
    public void getObjectWithSession(String routeString, String[] params,
                                     Class<? extends XmlReadable> itemClass, String wsName, String unencodedStr) {
        getObjectWithParam(routeString, params, itemClass, wsName, Session.getLocalUserIndex(), unencodedStr);
    }

    /**
     * This method is used to asynchronously get the list of patient accesses from WebServices. The request and
     * response will be handled in a separate thread
     */
    public void getPatientAccesses() {
        this.requestMethod = RequestMethod.GET_PATIENT_ACCESSES;
        executeTask(this, false);
    }

    /**
     * This method is used to asynchronously get the phone book list from WebServices. The request and response will
     * be handled in a separate thread
     */
    public void getPhoneBook() {
        this.requestMethod = RequestMethod.GET_PHONEBOOK;
        executeTask(this, false);
    }

    /**
     * This method is used to asynchronously load a Bitmap image
     *
     * @param urlString  The URL for the image
     * @param imageWidth The expected image width in pixels
     * @param imageHeight The expected image height in pixels
     */
    public void getImage(String urlString, int imageWidth, int imageHeight) {
        getImageAsync(urlString, imageWidth, imageHeight, false);
    }

    public void getImageAsync(String urlString, int imageWidth, int imageHeight, boolean runInBackground) {
        this.imageUrl = urlString;
        this.width = imageWidth;
        this.height = imageHeight;
        this.requestMethod = RequestMethod.GET_IMAGE_FROM_URL;
        executeTask(this, runInBackground);
    }

    /**
     * This method is used to asynchronously request a URL with a timeout
     *
     * @param urlString The URL to request
     * @param timeout   The timeout for the request
     */
    public void getUrlWithTimeout(String urlString, int timeout) {
        // The URL is stored in the imageUrl field, and the timeout goes into timeoutMs rather than
        // timeout.
        this.imageUrl = urlString;
        this.timeoutMs = timeout;
        this.requestMethod = RequestMethod.GET_URL_WITH_TIMEOUT;
        executeTask(this, false);
    }

    /**
     * This method is used to asynchronously get and parse the custom Android strings from WebServices. The
     * request and response will be handled in a separate thread
     *
     * @param currVersion The current Android App version
     */
    public void getCustomStrings(String currVersion) {
        this.requestMethod = RequestMethod.GET_CUSTOM_STRINGS;
        // The version travels in the body field, which the GET_CUSTOM_STRINGS case passes to
        // loadCustomStrings.
        this.body = currVersion;
        executeTask(this, false);
    }
}
