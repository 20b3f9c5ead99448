/*
 * Shows one education title as a sequence of pages in an embedded web view, with back and next
 * buttons, a seek bar and a table-of-contents menu for moving between them. The title list comes
 * from an activity-scoped view model and the page content from a fragment-scoped one; they load
 * independently, and each arrival calls refreshIfReady, which renders only once both are present.
 * Every navigation path ends in goToPage, which moves currentIndex, reloads the web view with that
 * page's parameters and stores the position in the title as its sort index. Page status changes
 * arrive as local broadcasts. Each change is added to the page's status list, updates the title's
 * completion and, for encounter contexts, is queued to EducationStatusSyncer, which is flushed on
 * pause and detach.
 */
package com.brivitra.patientengagement.education.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.model.EducationChapter;
import com.brivitra.patientengagement.education.model.EducationElement;
import com.brivitra.patientengagement.education.model.EducationStatusEntry;
import com.brivitra.patientengagement.education.model.EducationTitle;
import com.brivitra.patientengagement.education.model.EducationTitleList;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.brivitra.patientengagement.education.titles.EducationTitlesViewModel;
import com.brivitra.patientengagement.education.views.EducationWebViewFragmentManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for reading a book
 */
public class BookFragment extends Fragment implements TableOfContentsFragment.TableOfContentsListener, IComponentFragment
{
    /**
     * Child web view fragment looked up in onCreateView; goToPage and refreshIfReady skip
     * rendering while it is null.
     */
    private MyChartWebViewFragment webViewFragment;

    // Args
    private final static String KEY_TITLE_ID = "BookFragment.KEY_TITLE_ID";
    private final static String KEY_PATIENT_CONTEXT = "BookFragment.KEY_PATIENT_CONTEXT";
    private final static String KEY_CURRENT_INDEX = "BookFragment.KEY_CURRENT_INDEX";
    private final static String KEY_ENCOUNTER_CONTEXT = "BookFragment.KEY_ENCOUNTER_CONTEXT";
    private final static String KEY_ACTIVITY_TITLE = "BookFragment.KEY_ACTIVITY_TITLE";
    private String activityTitle;
    private String titleId;
    private PatientContext patientContext;
    private EncounterContext encounterContext;
    /**
     * Created in onCreate only when an encounter context was passed. For patient-context books it
     * stays null, so status changes are recorded on the page but never queued for sending.
     */
    private EducationStatusSyncer statusSyncer;

    /**
     * Entry for titleId taken from the title list; it supplies the saved sort index and receives
     * completion and position updates.
     */
    private EducationTitle titleInfo;
    /**
     * Page content of the title, null until the content view model delivers it; its element list
     * defines the valid page indices 0 to size - 1.
     */
    private EducationChapter bookData;

    private TextView pageIndexLabel;
    private SeekBar pageSeekBar;
    private ImageButton backButton;
    private ImageButton nextButton;
    private MenuItem contentsMenuItem;
    private IComponentHost host;
    private View loadingView;
    /**
     * Builds the parameters for one page and hands them to the web view fragment, which loads the
     * activity named patienteducation. ResponseButtonStyle is "2" for encounter books and "0" for
     * patient books. The element key is added only when the organization reports the checked
     * feature, and the encounter identifiers also need the context to be an EncounterContext. Does
     * nothing without a context or page.
     */
    private void openPage(EducationElement page)
    {
        PatientContext context = getPatientContext();
        if(context == null || page == null)
        {
            return;
        }
        // The page's stored status is sent as PointStatus in its status-code form.
        String educationPointStatus = EducationStatusEnum.getStatusCode(page.getStatus());
        List<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("iedID", page.getElementId()));
        // Encounter context uses style 2, patient context uses style 0
        parameters.add(new Parameter("ResponseButtonStyle", (encounterContext == null ? "0" : "2")));
        parameters.add(new Parameter("PointStatus", educationPointStatus));
        IPEOrganization org = getPatientContext().getOrganization();
        if (org != null && org.isFeatureAvailable(SupportedFeature.EMMI_EDUCATION))
        {
            parameters.add(new Parameter("iedKey", page.getElementKey()));
            if (getPatientContext() instanceof EncounterContext)
            {
                parameters.add(new Parameter("nowEncounterCSN", ((EncounterContext) getPatientContext()).getEncounter().getIdentifier()));
                parameters.add(new Parameter("nowEncounterUCI", ((EncounterContext) getPatientContext()).getEncounter().getUci()));
            }
        }
        MyChartWebArgs webArgs = new MyChartWebArgs(context, context, "patienteducation", parameters);
        webViewFragment.setWebArgs(webArgs);
    }

    @Override
    public EducationChapter getContents()
    {
        return bookData;
    }

    @Override
    public void refreshContent()
    {
    }

    @Override
    public EducationTitle getBookTitle()
    {
        return this.titleInfo;
    }

    /**
     * Renders the page at currentIndex after normalising it: a fresh fragment (index -1) resumes
     * at the title's sort index, and if that is also negative it starts at 0. For example, a
     * restored index 3 is kept, while -1 with sort index -1 becomes 0. Controls are disabled here
     * and re-enabled by the updatePageIndicator call that follows in refreshIfReady.
     */
    private void showCurrentPage()
    {
        setControlsEnabled(false);

        EducationTitle titleInfo = this.titleInfo;
        if (currentIndex < 0 && titleInfo != null)
        {
            currentIndex = titleInfo.getSortIndex();
        }
        if (currentIndex < 0)
        {
            currentIndex = 0;
        }

        EducationElement page = getCurrentPage();
        openPage(page);
    }

    /**
     * Opens the table of contents automatically only for encounter books with no saved position
     * (sort index below 0), content not yet started and more than one page; a single-page book
     * goes straight to its content.
     */
    private void maybeShowContents()
    {
        //  We only want this to happen in an encounter context
        if(encounterContext == null)
        {
            return;
        }
        EducationChapter book = getContents();
        EducationTitle titleInfo = this.titleInfo;
        if(titleInfo != null && book != null && titleInfo.getSortIndex() < 0)
        {
            if(!book.hasStarted() && book.getElements().size() > 1)
            {
                showTableOfContents();
            }
        }
    }

    /**
     * Null values from the content LiveData are ignored, so a book already loaded is not cleared.
     */
    private final Observer<EducationChapter> bookObserver = newBook -> {
        if(newBook != null)
        {
            setBook(newBook);
        }
    };
    /**
     * Chooses the content source by context, preferring the encounter over the patient context;
     * with neither, nothing is observed and the book never loads. A value already held in the
     * LiveData is also applied at once through setBook.
     */
    private void observeBookData()
    {
        EducationContentViewModel contentViewModel = ViewModelProviders.of(this).get(EducationContentViewModel.class);
        LiveData<EducationChapter> bookLiveData = null;
        EncounterContext encounterContext = this.encounterContext;
        if(encounterContext != null)
        {
            bookLiveData = contentViewModel.getEncounterContent(titleId, encounterContext);
        }
        else if(patientContext != null)
        {
            bookLiveData = contentViewModel.getPatientContent(titleId, patientContext);
        }
        if(bookLiveData != null)
        {
            bookLiveData.observe(this, bookObserver);
            if(bookLiveData.getValue() != null)
            {
                setBook(bookLiveData.getValue());
            }
        }
    }


    /**
     * Routes service errors from both view models to onServiceError and starts observing. The
     * title view model is scoped to the activity, the content view model to this fragment. The
     * title step is skipped when no activity is attached.
     */
    private void observeSources()
    {
        if(getActivity() != null)
        {
            ViewModelProviders.of(getActivity()).get(EducationTitlesViewModel.class).setErrorCallback(exception -> onServiceError(exception));
            observeTitleData();
        }

        EducationContentViewModel contentViewModel = ViewModelProviders.of(this).get(EducationContentViewModel.class);
        contentViewModel.setErrorListener(exception -> onServiceError(exception));
        observeBookData();
    }

    /**
     * Same pattern as observeBookData for the title list: both the observer and any value already
     * held resolve titleId through findTitle and pass the result to setTitleInfo as is.
     */
    private void observeTitleData()
    {
        if(getActivity() == null)
        {
            return;
        }
        EducationTitlesViewModel educationTitlesViewModel = ViewModelProviders.of(getActivity()).get(EducationTitlesViewModel.class);
        LiveData<EducationTitleList> titleData = null;
        if(encounterContext != null)
        {
            titleData = educationTitlesViewModel.getEncounterTitles(encounterContext);
        }
        else if(patientContext != null)
        {
            titleData = educationTitlesViewModel.getPatientTitles(patientContext);
        }
        if(titleData != null)
        {
            titleData.observe(this, titleObserver);
            if(titleData.getValue() != null)
            {
                setTitleInfo(titleData.getValue().findTitle(titleId));
            }
        }
    }

    /**
     * Ignores null lists; each non-null list replaces titleInfo with its entry for titleId.
     */
    private final Observer<EducationTitleList> titleObserver = new Observer<EducationTitleList>()
    {
        @Override
        public void onChanged(EducationTitleList educationTitleList)
        {
            if(educationTitleList != null)
            {
                setTitleInfo(educationTitleList.findTitle(titleId));
            }
        }
    };

    /**
     * Sync completion status with the title info.
     * A book is complete if all the points are complete.
     */
    private void updateCompletion()
    {
        EducationChapter bookData = this.bookData;
        EducationTitle titleInfo = this.titleInfo;
        if(bookData != null && titleInfo != null)
        {
            List<EducationElement> points = bookData.getElements();
            // if all the points are done, the book is done.
            boolean complete = true;
            for(EducationElement point : points)
            {
                // A page with no status counts as Unread, and any status other than Done,
                // including Hidden or Question, leaves the book incomplete. For example Done,
                // Done, Read gives false; an empty element list gives true.
                if((point.getStatus() == null ? EducationStatusEnum.Unread : point.getStatus()) != EducationStatusEnum.Done)
                {
                    complete = false;
                    break;
                }
            }
            titleInfo.setComplete(complete);
        }
    }

    /**
     * Only the encounter context is stored, so onCreate leaves patientContext null and every
     * context lookup resolves to the encounter.
     */
    public static BookFragment newInstanceForEncounter(EducationTitle title, EncounterContext context, String activityTitle)
    {
        BookFragment fragment = new BookFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE_ID, title.getElementId());
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        fragment.setArguments(args);

        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        return fragment;
    }

    /**
     * Only the patient context is stored, so the book gets no status syncer and no automatic table
     * of contents.
     */
    public static BookFragment newInstanceForPatient(EducationTitle title, PatientContext patientContext, String activityTitle)
    {
        BookFragment fragment = new BookFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE_ID, title.getElementId());
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Once we have both the bookContent and the title info, tell the web view to render the current
     * page, and if we are starting fresh, open the table of contents.
     * This can be called multiple times before both the bookContent and title info has loaded.
     * We will not show content until we have both.
     */
    private void refreshIfReady()
    {
        // Make sure we have both the book content and the title info,
        // and that the web view isn't currently flagged.
        if(this.bookData != null && this.titleInfo != null && webViewFragment != null && !webViewFragment.isFlagged())
        {
            // Runs on every data arrival, so it can render more than once; the indicator is then
            // refreshed with the seek bar moved to currentIndex, and the automatic contents check
            // runs last.
            showCurrentPage();
            updatePageIndicator(currentIndex, true);
            maybeShowContents();
        }
    }

    /**
     * Stores the content and retries rendering, which still waits for title info.
     */
    private void setBook(EducationChapter bookData)
    {
        this.bookData = bookData;
        refreshIfReady();
    }

    /**
     * Enable or disable the various paging controls
     */
    private void setControlsEnabled(boolean enabled)
    {
        if(pageSeekBar != null)
        {
            pageSeekBar.setEnabled(enabled);
        }

        if(nextButton != null)
        {
            if(enabled && bookData != null)
            {
                // Next is enabled only before the last page: with 5 pages, index 4 disables it and
                // index 3 enables it. Without content it stays disabled.
                nextButton.setEnabled(currentIndex < bookData.getElements().size() - 1);
            }
            else
            {
                nextButton.setEnabled(false);
            }
        }

        if(backButton != null)
        {
            if(enabled)
            {
                // Back is enabled from index 1 onward.
                backButton.setEnabled(currentIndex > 0);
            }
            else
            {
                backButton.setEnabled(false);
            }
        }

        // Set the enabled state of the contents button.
        if(contentsMenuItem != null)
        {
            contentsMenuItem.setEnabled(enabled);
        }

        if (getActivity() != null)
        {
            // Requests a menu rebuild, so onCreateOptionsMenu runs again and the contents item is
            // refreshed.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Show/hide the paging controls
     */
    private void setControlsVisible(boolean visible)
    {
        if(controlsHolder != null)
        {
            controlsHolder.setVisibility(visible?View.GONE:View.VISIBLE);
        }

        // Set the visibility of the contents button.
        if(contentsMenuItem != null)
        {
            contentsMenuItem.setVisible(!visible);
        }
    }

    /** Update content affected by completion status
     *
     * @param newStatusEnum  The new status of the element
     */
    private void recordStatus(EducationStatusEnum newStatusEnum)
    {
        EducationElement page = getCurrentPage();
        if(page == null)
        {
            return;
        }
        // The timestamped entry is added to the page's status list whether or not a syncer exists;
        // only encounter books also queue the status for sending.
        EducationStatusEntry entry = new EducationStatusEntry(newStatusEnum, new Date());
        List<EducationStatusEntry> statusEntries = page.getStatusList();
        statusEntries.add(entry);
        if(statusSyncer != null)
        {
            statusSyncer.queueStatus(newStatusEnum, page);
        }
        // since the status has changed, check the book's status.
        updateCompletion();
    }

    /**
     * A null title leaves refreshIfReady unable to render until a later list supplies one.
     */
    private void setTitleInfo(EducationTitle titleInfo)
    {
        this.titleInfo = titleInfo;
        refreshIfReady();
    }

    /**
     * Needs title info. The dialog gets the encounter context with true or the patient context
     * with false, and is shown under the tag TableOfContents that dismissTableOfContents looks up.
     */
    private void showTableOfContents()
    {
        if(this.titleInfo == null)
        {
            return;
        }

        TableOfContentsFragment fragment;
        if(this.encounterContext != null)
        {
            fragment = TableOfContentsFragment.newInstance(this.encounterContext, true);
        }
        else
        {
            fragment = TableOfContentsFragment.newInstance(this.patientContext, false);
        }

        fragment.show(getChildFragmentManager(), "TableOfContents");
    }

    /**
     * Resolves the active context, encounter first. An EncounterContext is returned as a
     * PatientContext, which is why openPage can test it with instanceof.
     */
    private PatientContext getPatientContext()
    {
        if(this.encounterContext != null)
        {
            return this.encounterContext;
        }
        else if(this.patientContext != null)
        {
            return this.patientContext;
        }
        return null;
    }

    /**
     * Container for the paging controls, found in onCreateView.
     */
    private View controlsHolder;
    /**
     * Refreshes the seek bar and the page label. page is the index shown in the label, which
     * during a drag differs from currentIndex; updateSeekbar is false then, so the bar under the
     * finger is not moved. Example: page 2 with 5 elements sets the maximum to 4 and puts 3 and 5
     * into the label.
     */
    private void updatePageIndicator(int page, boolean updateSeekbar)
    {
        if(bookData == null)
        {
            setControlsVisible(true);
            return;
        }
        setControlsVisible(false);
        setControlsEnabled(true);

        // Progress runs from 0 to size - 1, one step per page, so the progress value equals the
        // page index.
        pageSeekBar.setMax(bookData.getElements().size() - 1);
        if(updateSeekbar)
        {
            // The animated setProgress overload exists only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                pageSeekBar.setProgress(currentIndex, true);
            }
            else
            {
                pageSeekBar.setProgress(currentIndex);
            }
        }
        Context context = getContext();
        if (context != null)
        {
            // Both numbers are formatted with the default locale before being inserted into the
            // string resource.
            String bidiSafePageIndex = String.format(Locale.getDefault(), "%d", (page + 1));
            String bidiSafePageTotal = String.format(Locale.getDefault(), "%d", bookData.getElements().size());

            String text = context.getString(R.string.wp_education_book_navigation_current_page_number_label, bidiSafePageIndex, bidiSafePageTotal);
            pageIndexLabel.setText(text);
        }
    }

    /**
     * Hides the loading view, then offers the error to the host; only when the host is missing or
     * does not handle it, and an activity exists, a short generic toast is shown.
     */
    private void onServiceError(WebServiceFailedException ex)
    {
        loadingView.setVisibility(View.GONE);

        IComponentHost host = this.host;
        if(!(host != null && host.handleServiceError(ex)) && getActivity() != null)
        {
            //generic server error handling in the event the host doesn't handle it:
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Zero-based index of the displayed page; -1 means not yet chosen and is resolved in
     * showCurrentPage. Saved across recreation in onSaveInstanceState.
     */
    private int currentIndex = -1;
    /**
     * No-op on the first page or before a page is chosen.
     */
    private void showPreviousPage()
    {
        if(this.currentIndex <= 0)
        {
            return;
        }
        goToPage(this.currentIndex - 1);
    }

    /**
     * Returns null without content or when currentIndex is past the last element.
     */
    private EducationElement getCurrentPage()
    {
        EducationChapter bookData = this.bookData;
        if(bookData == null)
        {
            return null;
        }
        List<EducationElement> elements = bookData.getElements();
        if(elements != null && elements.size() > this.currentIndex)
        {
            return elements.get(this.currentIndex);
        }

        return null;
    }

    /**
     * Looks up a page by element key, not element id, comparing null-safely; returns the first
     * matching index, or null when there is no content or no match.
     */
    private Integer findPageIndex(String stantID)
    {
        EducationChapter bookData = this.bookData;
        if(bookData == null)
        {
            return null;
        }

        List<EducationElement> elements = bookData.getElements();
        for(int i = 0; i < elements.size(); i++)
        {
            EducationElement page = elements.get(i);
            String elementId = page.getElementKey();
            if(StringUtils.equalsNullSafe(elementId, stantID))
            {
                return i;
            }
        }
        return null;
    }

    /**
     * No-op without content or on the last page.
     */
    private void showNextPage()
    {
        EducationChapter bookData = this.bookData;
        if(bookData == null)
        {
            return;
        }

        if(currentIndex >= bookData.getElements().size() - 1)
        {
            return;
        }
        goToPage(this.currentIndex + 1);
    }

    /**
     * Common entry point for the navigation mechanisms that want to go to a page.
     */
    private void goToPage(int index)
    {
        // Re-selecting the current page or a negative index does nothing, so repeated seek-bar or
        // dialog events do not reload the web view.
        if(index == currentIndex || index < 0)
        {
            return;
        }

        EducationChapter bookData = this.bookData;
        // Indices past the last page are ignored; with 5 pages, index 5 is rejected.
        if(bookData == null || index >= bookData.getElements().size())
        {
            return;
        }

        // currentIndex must change before getCurrentPage, which reads it.
        this.currentIndex = index;

        EducationElement page = getCurrentPage();
        if(page==null)
        {
            return;
        }
        if(webViewFragment!=null)
        {
            openPage(page);
        }
        if (titleInfo != null)
        {
            // The stored sort index becomes the resume point used by showCurrentPage, and once it
            // is 0 or more maybeShowContents no longer opens the contents automatically.
            titleInfo.setSortIndex(index);
        }
        updatePageIndicator(index, true);
    }

    /**
     * Finds the dialog by the tag used in showTableOfContents; nothing happens if it is not
     * showing.
     */
    private void dismissTableOfContents()
    {
        TableOfContentsFragment tableOfContents = (TableOfContentsFragment)getChildFragmentManager().findFragmentByTag("TableOfContents");
        if(tableOfContents != null)
        {
            tableOfContents.dismiss();
        }
    }

    /**
     * Jumps to the page with the given element key; an unknown key leaves the page unchanged, but
     * the dialog is dismissed either way.
     */
    @Override
    public void onPageSelected(String stantID)
    {
        Integer index = findPageIndex(stantID);
        if(index != null)
        {
            goToPage(index);
        }
        dismissTableOfContents();
    }

    /**
     * The hosting context must implement IComponentHost, otherwise attaching fails with a
     * RuntimeException; the host is used later for titles and error handling.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof IComponentHost)
        {
            host = (IComponentHost)context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    /**
     * Restores the saved page index before reading arguments, so a recreated fragment keeps its
     * page rather than the title's sort index. The status receiver registered here is unregistered
     * in onDestroy. Observation starts last because it needs titleId and the contexts read from
     * the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if(savedInstanceState != null)
        {
            currentIndex = savedInstanceState.getInt(KEY_CURRENT_INDEX,-1);
        }

        Bundle args = getArguments();
        if(args != null)
        {
            this.titleId = args.getString(KEY_TITLE_ID);
            this.patientContext = args.getParcelable(KEY_PATIENT_CONTEXT);
            this.encounterContext = args.getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = args.getString(KEY_ACTIVITY_TITLE);
            if(encounterContext != null)
            {
                this.statusSyncer = new EducationStatusSyncer(this.encounterContext);
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EDUCATION_POINT_STATUS_UPDATE");
        if (getActivity() != null)
        {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.statusReceiver, intentFilter);
        }
        setControlsVisible(true);
        observeSources();
    }

    /**
     * Inflates the menu only when its contents item is missing, so repeated calls after
     * invalidateOptionsMenu add no duplicates. The contents item is shown only once content with
     * at least one page exists, and the icons are tinted with the current theme.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (menu.findItem(R.id.wp_education_book_menu_contents) == null) {
            inflater.inflate(R.menu.wp_education_book_menu, menu);
        }

        contentsMenuItem = menu.findItem(R.id.wp_education_book_menu_contents);
        EducationChapter bookData = this.bookData;
        if(bookData != null && bookData.getElements().size() >= 1)
        {
            contentsMenuItem.setVisible(true);
        }
        else
        {
            contentsMenuItem.setVisible(false);
        }
        IPETheme currentTheme = ContextProvider.getTheme();
        UiUtil.tintMenuIcons(getContext(), menu, currentTheme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds the controls, attaches the education web view manager to the child web view fragment,
     * tints the controls with the organization's brand colour when a theme exists and wires the
     * paging listeners. Nothing is rendered here; content appears when refreshIfReady finds both
     * sources loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.wp_education_book_fragment, container, false);

        controlsHolder = view.findViewById(R.id.wp_education_book_controlsholder);
        backButton = view.findViewById(R.id.wp_education_book_pageflipbackbutton);
        nextButton = view.findViewById(R.id.wp_education_book_pageflipforwardbutton);
        pageIndexLabel = view.findViewById(R.id.wp_education_book_pageindex);
        pageSeekBar = view.findViewById(R.id.wp_education_book_seekbar);
        loadingView = view.findViewById(R.id.wp_education_book_loading);


        // Set up webviewfragment
        webViewFragment = (MyChartWebViewFragment) getChildFragmentManager()
                .findFragmentById(R.id.wp_education_book_webviewfragment);
        // Attach education specific web view manager
        if (webViewFragment != null)
        {
            webViewFragment.setWebViewManager(new EducationWebViewFragmentManager());
        }

        if(this.getPatientContext()!=null && this.getPatientContext().getOrganization()!=null)  {
            IPETheme theme = this.getPatientContext().getOrganization().getTheme();
            if(theme != null)
            {
                int color = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                // Disabled buttons use the brand colour at alpha 128 of 255, about half opacity.
                int disabled = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 128);

                // Color state list and tint the buttons
                int[][] states = new int[][] {
                        new int[] { -android.R.attr.state_enabled }, // disabled
                        new int[] {  android.R.attr.state_enabled }  // enabled
                };
                // Colours pair with the states by position: the negated enabled state matches
                // disabled buttons, the other matches enabled ones.
                int[] colors = new int[] {
                        disabled, // disabled
                        color     // enabled
                };
                ColorStateList csl = new ColorStateList(states, colors);
                backButton.setImageTintList(csl);
                nextButton.setImageTintList(csl);

                // Color the seek bar
                pageSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                pageSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        backButton.setOnClickListener(v -> showPreviousPage());
        nextButton.setOnClickListener(v -> showNextPage());

        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // During a user drag only the label follows the thumb; the page itself changes when
            // the touch ends.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                //  Update the label.
                if(fromUser)
                {
                    updatePageIndicator(seekBar.getProgress(), false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Navigates only when the released position differs from the shown page.
                if(seekBar.getProgress() != currentIndex)
                {
                    // the page isn't already updated. Go to the new page.
                    goToPage(seekBar.getProgress());
                }
            }
        });
        return view;
    }

    /**
     * Unregisters the receiver registered in onCreate; both steps need an attached activity.
     */
    @Override
    public void onDestroy()
    {
        if (getActivity() != null)
        {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.statusReceiver);
        }
        super.onDestroy();
    }

    /**
     * Stops any web view load and sends pending statuses with a non-forced flush, which does not
     * retry if a request is still in flight.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        if (webViewFragment != null)
        {
            webViewFragment.stopLoading();
        }
        if (statusSyncer != null)
        {
            statusSyncer.flushPending();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.wp_education_book_menu_contents)
        {
            showTableOfContents();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forces a status flush; if a request is already in flight, one more flush is scheduled five
     * seconds later. Then asks the page script to pause media.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (statusSyncer != null)
        {
            statusSyncer.flushNow();
        }
        // Tell the webview to pause the media.  Request a media pause.
        if (webViewFragment != null)
        {
            webViewFragment.evaluateScript("$$WP.Education.Utilities.PauseMedia()", null);
        }
    }

    /**
     * Restores the host title passed in the arguments and hides the loading view.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(host!= null && activityTitle!=null)
        {
            host.setHostTitle(activityTitle);
        }
        if(loadingView!=null)
        {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Persists currentIndex so onCreate can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_INDEX, currentIndex);
    }

    /**
     * Consumes back only when the web view fragment is flagged and its web view has history; a
     * flagged state is cleared through onBlobLoaded(false) before the history check. Returning
     * false lets the host handle back.
     */
    @Override
    public boolean handleBackPressed()
    {
        WebView webView = webViewFragment.getWebView();

        // If the web view is flagged, unset the flag and go back if possible.
        if (webViewFragment.isFlagged())
        {
            // unset the flag
            webViewFragment.onBlobLoaded(false);
            if (webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }

        return false;
    }

    /**
     * Only an update whose iedID matches the current page's element id, ignoring case, is applied.
     * A missing status extra defaults to 0, which maps to Unread.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction() == null ? "" : intent.getAction();
            if ("EDUCATION_POINT_STATUS_UPDATE".equals(action) && getCurrentPage()!= null)
            {
                int status = intent.getIntExtra("status", 0);
                String iedID = intent.getStringExtra("iedID");
                String currentId = getCurrentPage().getElementId();
                if (iedID != null && iedID.equalsIgnoreCase(currentId))
                {
                    onStatusUpdate(status);
                }
            }
        }
    };

    /**
     * Maps the numeric status to the enum: 0 Unread, 1 Read, 2 Done, 3 Hidden, 4 Question. Any
     * other value is ignored and nothing is recorded.
     */
    public void onStatusUpdate(int newStatus)
    {
        EducationStatusEnum newStatusEnum = null;
        switch(newStatus)
        {
            case 0:
                newStatusEnum = EducationStatusEnum.Unread;
                break;
            case 1:
                newStatusEnum = EducationStatusEnum.Read;
                break;
            case 2:
                newStatusEnum = EducationStatusEnum.Done;
                break;
            case 3:
                newStatusEnum = EducationStatusEnum.Hidden;
                break;
            case 4:
                newStatusEnum = EducationStatusEnum.Question;
                break;
            default:
                break;
        }

        if (newStatusEnum != null) {
            recordStatus(newStatusEnum);
        }
    }

}
