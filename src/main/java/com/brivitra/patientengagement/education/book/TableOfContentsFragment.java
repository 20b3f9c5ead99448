/*
 * Shows a book's table of contents in a dialog as one flat list: a title row, then for each topic
 * an optional chapter row followed by its page rows, with optional progress bars and page status
 * icons. newInstance packs its arguments, which onCreate reads back. onCreateView resolves the
 * theme and the host listener, and onViewCreated then pulls the title and topics from that
 * listener to build the items. TocAdapter renders them, choosing a view holder from each item's
 * view type number. A tap on a page row goes through pageClickCallback, held weakly by each page
 * item, to the listener's onPageSelected.
 */
package com.brivitra.patientengagement.education.book;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.enums.EducationElementTypeEnum;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.brivitra.patientengagement.education.model.EducationChapter;
import com.brivitra.patientengagement.education.model.EducationElement;
import com.brivitra.patientengagement.education.model.EducationTitle;
import com.brivitra.patientengagement.education.views.CaterpillarView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TableOfContentsFragment extends DialogFragment {
    /**
     * Read from the arguments and used only to find the organization theme.
     */
    private PatientContext patientContext;
    /**
     * Resolved in onCreateView, so it is null until the view exists; each use checks for null.
     */
    private TableOfContentsListener listener;
    /**
     * Created by the first showItems call and kept, so a later populate swaps its items instead of
     * replacing the adapter.
     */
    private TocAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Stays null when there is no patient context or organization; rows then keep their layout
     * colors, and page status icons use fixed fallback colors.
     */
    private IPETheme theme;
    private boolean showCompletion;

    /**
     * This field is the only strong reference to the callback, since page items hold it weakly; it
     * lives as long as the fragment does.
     */
    private PageClickCallback pageClickCallback = new PageClickCallback() {
        @Override
        public void onPageClick(String elementId) {
            if (listener != null) {
                listener.onPageSelected(elementId);
            }
        }
    };

    /**
     * Implemented by the host to supply the book's contents and to receive page selections from this fragment
     */
    public interface TableOfContentsListener {
        public EducationTitle getBookTitle();
        public EducationChapter getContents();
        public void onPageSelected(String elementID);
    }

    /**
     * The parent fragment is checked before the hosting context, so a parent fragment that
     * implements the interface gets selections even if its activity implements it too.
     */
    private TableOfContentsListener findListener() {
        // If we have a non-null result from the parent fragment that invoked this fragment, use that as our listener
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof TableOfContentsListener) {
            return (TableOfContentsListener)parentFragment;
        }

        // If the parent fragment is not the TableOfContentsListener, check for the context
        // If we have a non-null cast result from the context, then use that for the listener
        Context context = getContext();
        if (context instanceof TableOfContentsListener) {
            return (TableOfContentsListener)context;
        }

        // No listener was found, so we can't really do much here.
        return null;
    }

    /**
     * Items are added in display order. With no listener, or a null title or topic list, an empty
     * list is shown instead.
     */
    private void populateItems() {
        EducationTitle bookTitle = null;
        List<EducationElement> chapters = null;
        ArrayList<TocItem> items = new ArrayList<>();
        if (listener != null) {
            bookTitle = listener.getBookTitle();
            chapters = listener.getContents().getTopics(getContext());
        }
        if (bookTitle != null && chapters != null) {
            items.add(new TitleItem(bookTitle));
            for (EducationElement chapter : chapters) {
                // A single topic of type Title is the book title itself, so it gets no chapter row
                if (chapters.size() > 1||chapters.get(0).getType() != EducationElementTypeEnum.Title){
                    items.add(new ChapterItem(chapter, showCompletion));
                }
                // The children of a topic are shown as its pages
                List<EducationElement> pages = chapter.getChildren();
                if (pages != null && pages.size() > 0) {
                    for (int i = 0; i < pages.size(); i++) {
                        EducationElement page = pages.get(i);
                        // For 3 pages only index 2 is last; its separator is hidden so no line
                        // follows the final page of a topic.
                        boolean isLastPage = i == (pages.size() - 1);
                        items.add(new PageItem(page, isLastPage, showCompletion, pageClickCallback));
                    }
                }
            }
            showItems(items);
        } else {
            showItems(items);
        }
    }

    /**
     * Creates a new instance of this Fragment
     * @param patientContext The current PatientContext for the user, used for the organization's theme
     * @param showCompletion If true, then the view layout will include completion indicators,
     *                       if false then the completion indicators will not be shown.
     * @return A new instance of this TableOfContentsFragment
     */
    public static TableOfContentsFragment newInstance(PatientContext patientContext, boolean showCompletion) {
        TableOfContentsFragment f = new TableOfContentsFragment();

        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putParcelable(".education.book.TableOfContentsFragment._patientContext", patientContext);
        args.putBoolean(".education.book.TableOfContentsFragment._showCompletion", showCompletion);
        f.setArguments(args);

        return f;
    }

    /**
     * Attaches only when both exist and no adapter is set yet, so calling this after each populate
     * never attaches twice.
     */
    private void attachAdapterIfReady() {
        if (recyclerView != null && adapter != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void showItems(ArrayList<TocItem> items) {
        // The theme is captured when the adapter is created; rows made later by this adapter keep
        // that theme.
        if (adapter == null) {
            adapter = new TocAdapter(items, theme);
            attachAdapterIfReady();
        } else {
            adapter.setItems(items);
            attachAdapterIfReady();
        }
    }

    /**
     * Sets the dialog style and reads the arguments of this Fragment.
     * @param savedInstanceState A Bundle object, provided by the system.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog title bar; passing 0 lets the framework choose the theme for that
        // style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = getArguments();
        if (args != null) {
            patientContext = args.getParcelable(".education.book.TableOfContentsFragment._patientContext");
            // Defaults to false when the argument is missing.
            showCompletion = args.getBoolean(".education.book.TableOfContentsFragment._showCompletion");
        }
    }

    /**
     * Inflate the layout for a new view hierarchy representing this Fragment's view hierarchy.
     * @param inflater LayoutInflator given to this Fragment for inflating views.
     * @param container ViewGroup provided by the system, used as the parent of the inflated layout.
     * @param savedInstanceState Bundle object, provided by the system.
     * @return The fully inflated view hierarchy representing this Fragment's view hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_education_table_of_contents_fragment, container, false);

        // Either a missing patient context or a missing organization leaves theme null.
        IPEOrganization organization = patientContext != null ? patientContext.getOrganization() : null;
        if (organization != null) {
            theme = organization.getTheme();
        }
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        recyclerView = view.findViewById(R.id.toc_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Looked up here, after the fragment is attached, so both the parent fragment and the
        // context are available.
        listener = findListener();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has set recyclerView, theme and listener, which populateItems
        // and showItems rely on.
        populateItems();
    }

    private static class TocAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<TocItem> items;
        private IPETheme theme;

        TocAdapter(List<TocItem> items, IPETheme theme) {
            this.items = items;
            this.theme = theme;
        }

        void setItems(ArrayList<TocItem> items) {
            this.items = items;
            // Redraws the whole list; no per-item changes are computed.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the number returned by the item's getViewType at that position.
            return TocItem.createViewHolder(viewType, parent, theme);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TocItem item = items.get(position);
            // A null entry leaves its recycled holder showing the previous row's content.
            if (item != null) {
                item.bind(holder);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each item reports its own row type, so title, chapter and page rows can mix in any
            // order.
            return items.get(position).getViewType();
        }
    }

    private abstract static class TocItem {
        static RecyclerView.ViewHolder createViewHolder(int viewType, ViewGroup parent, IPETheme theme) {
            // 1 is a title row, 2 a chapter row and 3 a page row; any other number also gets a
            // page row. These numbers must match each subclass's getViewType.
            switch (viewType) {
                case 1:
                    return TitleItem.createTitleViewHolder(parent, theme);
                case 2:
                    return ChapterItem.createChapterViewHolder(parent, theme);
                case 3:
                    return PageItem.createPageViewHolder(parent, theme);
                default:
                    return PageItem.createPageViewHolder(parent, theme);
            }
        }

        abstract void bind(RecyclerView.ViewHolder holder);
        abstract int getViewType();
    }

    private static class TitleItem extends TocItem {
        private final EducationTitle element;

        TitleItem(EducationTitle element) {
            this.element = element;
        }

        static RecyclerView.ViewHolder createTitleViewHolder(ViewGroup parent, IPETheme theme) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_education_table_of_contents_title_cell, parent, false);
            return new TitleViewHolder(view, theme);
        }

        private static class TitleViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleLabel;

            TitleViewHolder(View itemView, IPETheme theme) {
                super(itemView);

                titleLabel = itemView.findViewById(R.id.title_label);

                if (theme != null) {
                    // Without a theme the label keeps its layout color.
                    titleLabel.setTextColor(theme.getBrandedColor(this.itemView.getContext(), IPETheme.BrandedColor.TINT_COLOR));
                }
            }

            void bind(EducationTitle element) {
                titleLabel.setText(element.getDisplayName());
            }
        }

        @Override
        void bind(RecyclerView.ViewHolder holder) {
            if (holder instanceof TitleViewHolder) {
                TitleViewHolder viewHolder = (TitleViewHolder)holder;
                viewHolder.bind(element);
            }
        }

        @Override
        int getViewType() {
            return 1;
        }
    }

    private static class ChapterItem extends TocItem {
        private final EducationElement element;
        private final boolean showCompletion;

        ChapterItem(EducationElement element, boolean showCompletion) {
            this.element = element;
            this.showCompletion = showCompletion;
        }

        static RecyclerView.ViewHolder createChapterViewHolder(ViewGroup parent, IPETheme theme) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_education_table_of_contents_chapter_cell, parent, false);
            return new ChapterViewHolder(view, theme);
        }

        private static class ChapterViewHolder extends RecyclerView.ViewHolder {
            /**
             * A percent instance multiplies by 100, so a progress of 0.75 is shown as 75% in the
             * default locale's format.
             */
            private NumberFormat numberFormat = NumberFormat.getPercentInstance();
            private final TextView titleLabel;
            private final TextView percentLabel;
            private final CaterpillarView progressView;

            ChapterViewHolder(View itemView, IPETheme theme) {
                super(itemView);

                titleLabel = itemView.findViewById(R.id.title_label);
                percentLabel = itemView.findViewById(R.id.percent_completion_label);
                progressView = itemView.findViewById(R.id.progress_view);

                if (theme != null) {
                    // Branded colors apply only with a theme; the unread color below is set in
                    // every case.
                    itemView.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
                    titleLabel.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.TINT_COLOR));
                    progressView.setPositiveColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                    progressView.setNegativeColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR));
                }

                // Set `defaultColor` as the getResource() value of wp_Education_Unread color
                progressView.setDefaultColor(itemView.getResources().getColor(R.color.wp_Education_Unread));
            }

            void bind(EducationElement element, boolean showCompletion) {
                titleLabel.setText(element.getDisplayName());

                // GONE rather than INVISIBLE, so the hidden completion views take no space in the
                // row.
                int visibility = showCompletion ? View.VISIBLE : View.GONE;
                percentLabel.setVisibility(visibility);
                progressView.setVisibility(visibility);

                if (showCompletion) {
                    String percent = numberFormat.format(element.getProgress());
                    percentLabel.setText(percent);
                    // The formatted percent is put into the spoken description so screen readers
                    // announce the same value.
                    percentLabel.setContentDescription(percentLabel.getContext().getString(R.string.wp_education_percentage_understood_voiceOver_text, percent));
                    // A new provider is set on each bind, because recycled holders show different
                    // chapters.
                    progressView.setDataProvider(new ProgressDataProvider(element));
                }
            }

            /**
             * Gives the progress bar one segment per page of the chapter, each colored by that
             * page's status.
             */
            private static class ProgressDataProvider implements CaterpillarView.DataProvider {
                private final List<EducationElement> elements;

                ProgressDataProvider(EducationElement element) {
                    // getCount treats a null list, from a chapter with null children, as having no
                    // segments.
                    this.elements = element.getChildren();
                }

                @Override
                public int getCount() {
                    return elements == null ? 0 : elements.size();
                }

                @Override
                public CaterpillarView.SliderIndexState getIndexState(int index) {
                    // The index comes from the progress view and falls within 0 to getCount() - 1.
                    EducationElement elem = elements.get(index);
                    EducationStatusEnum status = elem.getStatus();

                    // Question maps to the negative color, Done to the positive color, and null or
                    // any other status to the default unread color.
                    if (status == null) {
                        return CaterpillarView.SliderIndexState.DEFAULT;
                    }

                    switch (status) {
                        case Question:
                            return CaterpillarView.SliderIndexState.NEGATIVE;
                        case Done:
                            return CaterpillarView.SliderIndexState.POSITIVE;
                        default:
                            return CaterpillarView.SliderIndexState.DEFAULT;
                    }
                }
            }
        }

        @Override
        void bind(RecyclerView.ViewHolder holder) {
            if (holder instanceof ChapterViewHolder) {
                ChapterViewHolder viewHolder = (ChapterViewHolder)holder;
                viewHolder.bind(element, showCompletion);
            }
        }

        @Override
        int getViewType() {
            return 2;
        }
    }

    private static class PageItem extends TocItem {
        private final EducationElement element;
        private final boolean isLast;
        private final boolean showStatus;
        /**
         * Weak so the items do not hold the fragment's callback alive; if it has been collected,
         * taps do nothing.
         */
        private final WeakReference<PageClickCallback> pageClickRef;

        PageItem(EducationElement element, boolean isLast, boolean showStatus, PageClickCallback callback) {
            this.element = element;
            this.isLast = isLast;
            this.showStatus = showStatus;
            this.pageClickRef = new WeakReference<>(callback);
        }

        static RecyclerView.ViewHolder createPageViewHolder(ViewGroup parent, IPETheme theme) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_education_table_of_contents_page_cell, parent, false);
            return new PageViewHolder(view, theme);
        }

        private static class PageViewHolder extends RecyclerView.ViewHolder {
            private final View rootView;
            private final TextView titleLabel;
            private final ImageView statusIcon;
            private final View separatorView;
            private final int positiveColor;
            private final int inconclusiveColor;

            PageViewHolder(View itemView, IPETheme theme) {
                super(itemView);

                // Colors are resolved once per holder and reused for every page bound to it.
                if(theme != null) {
                    positiveColor = theme.getBrandedColor(this.itemView.getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
                    inconclusiveColor = theme.getBrandedColor(this.itemView.getContext(), IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR);
                } else {
                    // Set positive & inconclusive colors as bright green, and magenta respectively.
                    positiveColor = 0xFF00FF00;
                    inconclusiveColor = 0xFFFF00FF;
                }

                rootView = itemView;
                titleLabel = itemView.findViewById(R.id.title_label);
                statusIcon = itemView.findViewById(R.id.status_icon_image);
                separatorView = itemView.findViewById(R.id.separator_view);
            }

            void bind(EducationElement element, boolean isLast, boolean showStatus, WeakReference<PageClickCallback> pageClickRef) {
                // Captured as final so the click handler reports the page bound now; binding again
                // replaces the handler.
                final String elementID = element.getElementKey();

                titleLabel.setText(element.getDisplayName());
                // Set on every bind because holders are recycled across pages and must not keep an
                // earlier page's key.
                rootView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        PageClickCallback callback = pageClickRef.get();
                        if(callback != null){
                            callback.onPageClick(elementID);
                        }
                    }
                });

                separatorView.setVisibility(isLast ? View.GONE : View.VISIBLE);
                statusIcon.setVisibility(showStatus ? View.VISIBLE : View.GONE);

                if (showStatus) {
                    EducationStatusEnum status = element.getStatus();
                    // A missing status is shown as Unread, which takes the default ring branch.
                    if (status == null) {
                        status = EducationStatusEnum.Unread;
                    }
                    // Case order does not matter: Question and Done each get a tinted icon, and
                    // all other statuses get the plain ring.
                    switch (status) {
                        default: {
                            // Clears any tint left on this recycled holder by an earlier Question
                            // or Done page.
                            statusIcon.setColorFilter(null);
                            statusIcon.setImageResource(R.drawable.ic_ring);
                            statusIcon.setContentDescription(statusIcon.getContext().getString(R.string.wp_education_your_response_no_response_voiceOver_text));
                            break;
                        }
                        case Question: {
                            statusIcon.setColorFilter(inconclusiveColor);
                            statusIcon.setImageResource(R.drawable.ic_question);
                            statusIcon.setContentDescription(statusIcon.getContext().getString(R.string.wp_education_your_response_I_have_questions_voiceOver_text));
                            break;
                        }
                        case Done: {
                            statusIcon.setColorFilter(positiveColor);
                            statusIcon.setImageResource(R.drawable.ic_done);
                            statusIcon.setContentDescription(statusIcon.getContext().getString(R.string.wp_education_your_response_I_understand_voiceOver_text));
                            break;
                        }
                    }
                }
            }
        }

        @Override
        void bind(RecyclerView.ViewHolder holder) {
            if (holder instanceof PageViewHolder) {
                PageViewHolder viewHolder = (PageViewHolder)holder;
                viewHolder.bind(element, isLast, showStatus, pageClickRef);
            }
        }

        @Override
        int getViewType() {
            return 3;
        }
    }

    /**
     * Only the fragment's pageClickCallback implements this; it links page rows to a listener that
     * may be null, without the rows holding the fragment.
     */
    private interface PageClickCallback {
        void onPageClick(String elementId);
    }
}
