/*
 * A tab host whose buttons come from the inflated TabWidget and whose content is fragments,
 * switched by a TabFragmentManager rather than by the platform's tab content. initialize maps
 * button ids to TabType, drops hidden or profile-disabled tabs and rebuilds the widget in the same
 * order. It also records two lookups: tab type to TabInfo, and tab index to tab type. TabManager
 * receives tab-change events, starts the fragment transition, moves focus between the tabs' socket
 * views and notifies UserInterface. The host follows the current settings profile to recolor every
 * tab button, so initialize must run after inflation, and dispose unregisters that listener.
 */
package com.allaza.AGEphone.Activity.UserInterface.CustomComponents;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.allaza.AGEphone.Activity.AGEphoneProfile;
import com.allaza.AGEphone.Activity.Fragments.TabFragment;
import com.allaza.AGEphone.Activity.Fragments.TabFragmentManager;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfile;
import com.allaza.AGEphone.Activity.SipSettings.Profiles.SettingsProfileRepository;
import com.allaza.AGEphone.Activity.UserInterface.UserInterface;
import com.allaza.AGEphone.Activity.UserInterface.Various.TabHostButton;
import com.allaza.AGEphone.Activity.UserInterface.ViewHierarchy.SocketViewInterface;
import com.allaza.AGEphone.Helper.ErrorManager;
import com.allaza.AGEphone.Helper.Exceptions;
import com.allaza.AGEphone.Helper.GlobalClassAccess;
import com.allaza.AGEphone.Helper.InteractionMonitoring;
import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Helper.ObjectNotAccessibleException;
import com.allaza.AGEphoneLibraryBase.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomTabHost extends TabHost implements SettingsProfileRepository.CurrentSettingsProfileChangedListener {

    private static final String LOG_TAG = "CustomTabHost";

    /**
     * Tab kinds with fixed integers; unknown integers or names fall back to DIALPAD.
     */
    public enum TabType {
        MULTILINE(0),
        DIALPAD(1),
        CONTACTS(2),
        HISTORY(3),
        SETTINGS(4);

        private static final String LOG_TAG = "TabType";
        public static final TabType DEFAULT_VALUE = DIALPAD;

        private final int intValue;

        private TabType(int intValue) {
            this.intValue = intValue;
        }

        public int toInt() {
            return intValue;
        }

        public static int toInt(TabType data) {
            return data.intValue;
        }

        public static TabType fromInt(int intValue) {

            // Linear search over the values; e.g. fromInt(7) matches nothing, logs a warning and
            // returns DIALPAD.
            for(TabType value : TabType.values()) {
                if (intValue == value.toInt())
                    return value;
            }

            ManagedLog.w(LOG_TAG, "fromInt() \"" + intValue + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
            return DEFAULT_VALUE;
        }

        public static TabType safeValueOf(String value) {
            TabType result = DEFAULT_VALUE;

            try {
                // valueOf throws for unknown names and for null; any exception leaves the DIALPAD
                // default in place.
                result = TabType.valueOf(value);
            }
            catch(Exception e) {
                ManagedLog.w(LOG_TAG, "safeValueOf() \"" + value + "\" is not a valid value. Using default value instead: " + DEFAULT_VALUE);
                // ignore this. Default value has already been set.
                // Returning default value instead.
            }

            return result;
        }
    };

    /**
     * Turns tab switches into fragment transitions and focus changes. Events are only logged until
     * finishInitialization, because the platform's addTab selects the first tab it receives while
     * setup is still running.
     */
    public static class TabManager implements TabHost.OnTabChangeListener {

        private final FragmentActivity activity;
        private final CustomTabHost tabHost;
        // Maps the tab tag (unique String) to the corresponding TabInfo struct
        private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
        private boolean isInitialized = false;
        /**
         * The tab currently shown; it is null until the first change after initialization, so the
         * first transition has no outgoing fragment.
         */
        TabInfo lastTab;

        static final class TabInfo {
            /**
             * Position among the kept tabs, equal to the number of tabs registered before this
             * one.
             */
            private final int index;
            private TabFragment fragment;

            TabInfo(int index) {
                this.index = index;
            }

        }

        /**
         * Supplies empty, zero-size content for each tab because the real content is the fragment
         * shown in realtabcontent.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {

            private final Context context;

            public DummyTabFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(context);

                // Make sure that dummy views do not get any size
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);

                return v;
            }
        }

        public TabManager(FragmentActivity activity, CustomTabHost tabHost, int containerId) {
            this.activity = activity;
            this.tabHost = tabHost;
            // Replaces any tab-change listener the host already had.
            this.tabHost.setOnTabChangedListener(this);
        }

        public TabInfo createTabInfo(final TabFragment fragment) {
            // The index is taken from tabs.size() at creation, so createTabInfo and addTab must
            // alternate; creating two infos before adding either would give both the same index.
            TabInfo info = new TabInfo(tabs.size());
            info.fragment = fragment;
            return info;
        }

        public void addTab(final TabHost.TabSpec tabSpec, final TabInfo tabInfo) {

            // each tab gets an empty dummy content view
            tabSpec.setContent(new DummyTabFactory(this.activity));

            final String tag = tabSpec.getTag();
            // The tag is the fragment tag; a duplicate tag would overwrite the earlier TabInfo in
            // the map.
            tabs.put(tag, tabInfo);
            tabHost.addTab(tabSpec);
        }

        public void finishInitialization() {
            isInitialized = true;
        }

        @Override
        public void onTabChanged(final String tabId) {
            if (!isInitialized)
                ManagedLog.w(LOG_TAG, "onTabChanged() This instance is uninitialized.");
            else {
                final TabFragmentManager tabFragmentManager = UserInterface.getTabFragmentManager();
                if(tabFragmentManager == null)
                    ManagedLog.w(LOG_TAG, "onTabChanged() TabFragmentManager instance is null.");
                else {
                    final TabInfo newTab = tabs.get(tabId);
                    // Re-selecting the same tab, e.g. through setCurrentTab on the current index,
                    // does nothing.
                    if (lastTab != newTab) {
                        // Moving from index 1 to 3 gives true and from 3 to 1 gives false; it is
                        // also false when either side is null.
                        final boolean doesMoveToTheRight = (lastTab != null && newTab != null) ? (newTab.index > lastTab.index) : false;
                        tabFragmentManager.startTabFragmentTransition(
                                (lastTab != null) ? lastTab.fragment : null,
                                (newTab != null) ? newTab.fragment : null,
                                doesMoveToTheRight);

                        SocketViewInterface newTabSocketView = tabHost.getTabContentView(newTab.index);
                        // -1 stands for "no previous tab"; SparseArray.get(-1) returns null, so
                        // the callback receives null as the old type.
                        int lastTabIndex = -1;
                        int newTabIndex = newTab.index;

                        if (lastTab != null) {
                            tabHost.getTabContentView(lastTab.index).onLoseFocus();
                            lastTabIndex = lastTab.index;
                        }

                        newTabSocketView.onGetFocus();

                        // lastTab and the current socket view are updated before the callbacks are
                        // informed, so listeners see the new state.
                        lastTab = newTab;
                        UserInterface.setCurrentSocketView(newTabSocketView);

                        UserInterface.informTabChangedCallbacks(tabHost.mappingTabIdToTabType.get(lastTabIndex), tabHost.mappingTabIdToTabType.get(newTabIndex));
                    }
                }
            }
        }
    }

    private TabManager tabManager;
    /**
     * Both lookups are filled together in initialize. Indexes count only the kept tabs, not the
     * layout's original child positions.
     */
    private Map<TabType, TabManager.TabInfo> mappingTabTypeToTabInfo = new HashMap<TabType, TabManager.TabInfo>();
    private SparseArray<TabType> mappingTabIdToTabType = new SparseArray<TabType>();

    public CustomTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // setup must run before any tab is added; calling it after inflation lets it find the
        // TabWidget and content children.
        setup();
    }

    /**
     * fragments must contain an entry for every kept tab type, or a StartupException is thrown.
     */
    public void initialize(Map<TabType, TabFragment> fragments) {
        TabWidget tw = getTabWidget();

        List<Pair<TabType, View>> orderingList = new LinkedList<Pair<TabType, View>>();

        // maps our R.id to our TabType definition
        int childCount = tw.getChildCount();
        Map<Integer, TabType> mappingIdToTab = new HashMap<Integer, TabType>();

        // Each id is guarded on its own: if a button id field is absent at runtime, the
        // NoSuchFieldError is caught and that tab type simply stays unmapped.
        try {
            mappingIdToTab.put(R.id.ButtonDialpad, TabType.DIALPAD);
        } catch (NoSuchFieldError e) {
        }
        try {
            mappingIdToTab.put(R.id.ButtonMultiLine, TabType.MULTILINE);
        } catch (NoSuchFieldError e) {
        }
        try {
            mappingIdToTab.put(R.id.ButtonContacts, TabType.CONTACTS);
        } catch (NoSuchFieldError e) {
        }
        try {
            mappingIdToTab.put(R.id.ButtonHistory, TabType.HISTORY);
        } catch (NoSuchFieldError e) {
        }
        try {
            mappingIdToTab.put(R.id.ButtonSettings, TabType.SETTINGS);
        } catch (NoSuchFieldError e) {
        }

        // get tab bar button buttons
        for (int i = 0; i < childCount; i++) {
            View view = tw.getChildAt(i);

            // Invisible children are ignored, but a visible child with an unmapped id aborts
            // startup.
            if (view.getVisibility() == View.VISIBLE) {
                TabType tab = mappingIdToTab.get(view.getId());

                if (tab == null) {
                    throw new Exceptions.StartupException("Unkown view inside TabWidget");
                }

                else if(tab == TabType.MULTILINE
                        && !AGEphoneProfile.useMultiLineView()) {
                    // skip this entry
                }
                else if(tab == TabType.HISTORY
                        && !(AGEphoneProfile.useCallHistory()
                             || AGEphoneProfile.useEventLog())) {
                    // skip this entry
                }
                else {
                    // Reached only for tabs that pass the profile checks: MULTILINE needs the
                    // multi-line view, and HISTORY needs the call history or the event log. List
                    // order becomes tab index order.
                    orderingList.add(new Pair(tab, view));
                }
            }
        }

        // now get the data in order...
        tw.removeAllViews();

        // The buttons were removed from the widget above and are re-added as indicators in list
        // order.
        tabManager = new TabManager(GlobalClassAccess.getMainActivity().getActivity(), this, R.id.realtabcontent);
        for (Pair<TabType, View> tabViewPair: orderingList) {
            TabType tab = tabViewPair.first;
            View view = tabViewPair.second;

            TabFragment tabFragment = fragments.get(tab);

            if(tabFragment == null)
                throw new Exceptions.StartupException("Tab layout uses fragment but fragment was not passed (%s)", tab.toString());
            else {
                TabManager.TabInfo tabInfo = tabManager.createTabInfo(tabFragment);
                mappingTabTypeToTabInfo.put(tab, tabInfo);
                mappingTabIdToTabType.put(tabInfo.index, tab);
                // The fragment tag becomes the tab tag, which TabManager uses to find the TabInfo.
                tabManager.addTab(newTabSpec(tabFragment.getFragmentTag()).setIndicator(view), tabInfo);
            }
        }

        // switch tabs when a tab button is touched
        final int button_count = tw.getChildCount();

        // button_count is the rebuilt widget's child count, so i equals the tab index.
        for (int i = 0; i < button_count; i++) {
            final int index = i;
            final TabWidget tabWidget = tw;

            final View btn = tabWidget.getChildTabViewAt(i);
            final CustomTabHost host = this;
            btn.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        InteractionMonitoring.interactionEntry(LOG_TAG, InteractionMonitoring.InteractionSource.USER, "Switching tab (%d)", index);
                        // Goes through the override below, so touching the tab that is already
                        // selected still reaches onTabChanged, where the lastTab check makes it a
                        // no-op.
                        host.setCurrentTab(index);
                        host.getTabContentView().requestFocus(View.FOCUS_FORWARD);

                        InteractionMonitoring.interactionExit(LOG_TAG, InteractionMonitoring.InteractionSource.USER);
                    }

                    // Returning false lets the button's normal touch handling continue.
                    return false;
                }
            });
        }

        // replace the placeholder with the real tab content view
        final View rtcp = findViewById(R.id.realtabcontentPlaceholder);
        // The placeholder's position in its parent is recorded so the real content can take the
        // same slot with the same layout params.
        int indexOfPlaceholder = -1;
        for (int i = 0; i < ((ViewGroup) rtcp.getParent()).getChildCount(); ++i) {
            if (((ViewGroup) rtcp.getParent()).getChildAt(i) == rtcp) {
                indexOfPlaceholder = i;
                break;
            }
        }
        if (indexOfPlaceholder == -1)
            throw new RuntimeException();

        LinearLayout.LayoutParams rtcp_lp = (LinearLayout.LayoutParams) rtcp.getLayoutParams();
        ((ViewGroup) rtcp.getParent()).removeView(rtcp);

        // realtabcontent is found in the activity, detached from its current parent, made visible
        // and inserted into TabHostContainer at the placeholder's index.
        final View realtabcontent = GlobalClassAccess.getMainActivity().getActivity().findViewById(R.id.realtabcontent);
        ((ViewGroup) realtabcontent.getParent()).removeView(realtabcontent);
        realtabcontent.setVisibility(View.VISIBLE);

        ViewGroup TabHostContainer = (ViewGroup) this.findViewById(R.id.TabHostContainer);
        TabHostContainer.addView(realtabcontent, indexOfPlaceholder, rtcp_lp);

        SettingsProfile currentProfile = null;
        // With no profiles, or when reading the current one fails, the default theme color is
        // used.
        if (SettingsProfileRepository.getProfileCount() > 0) {
            try {
                currentProfile = SettingsProfileRepository.getCurrentProfile();
            } catch (ObjectNotAccessibleException e) {
                ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e, "Can not get setting profile.");
            }
        }

        if (currentProfile != null) {
            setThemeColorId(currentProfile.getProfileThemeColorId());
        } else {
            // no profile available, use the default theme color
            setThemeColorId(R.color.profile_default_theme_color);
        }

        // Registered after the buttons exist, because the callback recolors them.
        SettingsProfileRepository.registerCurrentSettingsProfileChangedListener(this);

        // Only from here on do tab changes start fragment transitions.
        tabManager.finishInitialization();
    }

    public void dispose() {
        SettingsProfileRepository.unregisterCurrentSettingsProfileChangedListener(this);
    }

    @Override
    public void setCurrentTab(int index) {
        // The platform's setCurrentTab returns early for the current index, so that case is
        // forwarded to the manager directly.
        if (super.getCurrentTab() == index) {
            tabManager.onTabChanged(super.getCurrentTabTag());
        } else
            super.setCurrentTab(index);
    }

    public SocketViewInterface getCurrentTabContentView() {
        return getTabContentView(super.getCurrentTab());
    }

    private SocketViewInterface getTabContentView(int index) {
        TabType tab = mappingTabIdToTabType.get(index);
        // Null when no tab has this index, e.g. -1 before any tab is selected.
        return (tab == null) ? null : mappingTabTypeToTabInfo.get(tab).fragment.getContentView();
    }

    public int getTabId(TabType tab) {
        TabManager.TabInfo info = mappingTabTypeToTabInfo.get(tab);
        // -1 when the tab type was skipped or is not in the layout.
        return (info == null) ? -1 : info.index;
    }

    public TabType getCurrentTabType() {
        return mappingTabIdToTabType.get(super.getCurrentTab());
    }

    public TabHostButton getTabHostButton(TabType tabType) {
        TabHostButton result = null;
        // Walks indexes 0 to size-1, relying on initialize assigning contiguous indexes from 0.
        for (int i = 0; i < mappingTabIdToTabType.size(); i++) {
            if (mappingTabIdToTabType.get(i).equals(tabType)) {
                result = getTabHostButton(i);
                break;
            }
        }
        return result;
    }

    private int getTabHostButtonCount() {
        return mappingTabIdToTabType.size();
    }

    private TabHostButton getTabHostButton(int index) {
        // The widget child at that index is cast, so the indicator views must be TabHostButton
        // instances.
        return (TabHostButton) getTabWidget().getChildAt(index);
    }

    @Override
    public void onCurrentSettingsProfileChanged(SettingsProfile oldCurrentSettingsProfile, SettingsProfile newCurrentSettingsProfile) {
        // A null new profile falls back to the default color, as initialize does.
        if (newCurrentSettingsProfile != null) {
            setThemeColorId(newCurrentSettingsProfile.getProfileThemeColorId());
        } else {
            setThemeColorId(R.color.profile_default_theme_color);
        }
    }

    private void setThemeColorId(int themeColorId) {
        for (int i = 0; i < getTabHostButtonCount(); i++) {
            getTabHostButton(i).setThemeColorId(themeColorId);
        }
    }
}
