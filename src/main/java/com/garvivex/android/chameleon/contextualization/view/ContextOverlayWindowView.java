/*
 * Hosts the rule editor inside an overlay window. One edit page fills the content area at a time,
 * and a row of window buttons runs along the bottom. goToView builds each page lazily, swaps it
 * into the content slot, switches its activation and rebuilds the button row from the page's
 * getWindowButtons. Pages report user actions through listeners that call back into navigation,
 * rule selection, deletion or applying the selected rule to the dashboard. The dashboard, its rule
 * list and the selected rule are kept here and pushed to the pages built so far, so a newly built
 * page catches up through updateViewsForDashboardChange.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.RuleType;
import com.garvivex.android.chameleon.views.window.OverlayWindowView;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.ArrayList;

public class ContextOverlayWindowView extends OverlayWindowView {
    //************************************************************
    //***********************STATIC MEMBERS***********************
    //************************************************************
    public static final String TAG = "ChameleonDebug.ContextWindowViewWrapper";
    /**
     * Padding in density-independent units; CONTENT_PADDING below is the pixel value the pages
     * read.
     */
    public static final int CONTENT_PADDING_DIP = 12;
    /**
     * Pixel padding that the page views take off each edge in their onLayout; as a static int it
     * is 0 until something assigns it.
     */
    public static int CONTENT_PADDING;

    //************************************************************
    //***********************PUBLIC CLASSES***********************
    //************************************************************
    public enum EditView {
        /**
         * The pages goToView can show; RULES is the first page shown and the page goBack returns
         * to.
         */
        RULES, RULES_SELECT, TIME, LOCATION, NETWORK
    }

    //************************************************************
    //********************INNER/NESTED CLASSES********************
    //************************************************************
    // Defines the allowed Button types
    public static class WindowButton {
        public Type type;
        public String label = "";

        public WindowButton(Type itype, String ilabel) {
            type = itype;
            label = ilabel;
        }

        /**
         * The actions handleWindowButtonClicked tells apart: DONE closes the window, CANCEL goes
         * back, and APPLY is handed to the current page.
         */
        public static enum Type {
            CANCEL, DONE, APPLY
        }

        // List of Buttons
        private static ArrayList<WindowButton> BUTTONS;

        // Retreive the list of Buttons
        private static ArrayList<WindowButton> getButtons() {
            // Built on first use because the labels come from string resources; the list is then
            // kept, so labels stay as resolved on that first call.
            if (BUTTONS == null) {
                BUTTONS = new ArrayList<WindowButton>();
                BUTTONS.add(new WindowButton(Type.CANCEL, Resources
                        .getString(R.string.cancel).toUpperCase()));
                BUTTONS.add(new WindowButton(Type.DONE, Resources
                        .getString(R.string.done).toUpperCase()));
                BUTTONS.add(new WindowButton(Type.APPLY, Resources
                        .getString(R.string.apply).toUpperCase()));
            }

            return BUTTONS;
        }

        // Return a button for a specific type
        public static WindowButton getButtonForType(Type itype) {
            // Linear search over the shared list; returns null when no button has the type, and
            // callers receive the shared instance.
            WindowButton r = null;

            ArrayList<WindowButton> ibuttons = getButtons();
            for (WindowButton button: ibuttons) {
                if (button.type == itype) {
                    r = button;
                    break;
                }
            }

            return r;
        }
    }

    //************************************************************
    //********************PRIVATE/PROTECT MEMBERS*****************
    //************************************************************
    private View content_wrapper;

    private ContextRulesEditView rules_view;
    private ContextEditTimeView time_view;
    private ContextEditGPSView location_view;
    private ContextNetworkEditView network_view;
    private ContextRuleTypeSelectView rule_select_view;

    private ArrayList<ContextOverlayWindowButton> button_views;

    private Rule selected_rule = null;

    private Dashboard dashboard;

    /**
     * One listener shared by the time, network and location pages; it forwards navigation and
     * apply requests and does nothing on rule-select requests.
     */
    private ContextEditView.Listener edit_view_listener = new ContextEditView.Listener() {
        @Override
        public void onRequestNavigate(EditView view) {
            goToView(view);
        }

        @Override
        public void onRequestRuleSelect(Rule rule) {

        }

        @Override
        public void onRequestApplyCurrentRule() {
            applyCurrentRuleToDashboard();
        }
    };

    //************************************************************
    //*******************PUBLIC/PROTECT METHODS * *****************
    //************************************************************
    public ContextOverlayWindowView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Fully opaque background colour, set once at construction.
        setBackgroundColor(0xFF1C222B);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content gets everything above a bottom strip of BUTTON_HEIGHT, and that strip is
        // split evenly among the buttons.
        int width = getWidth();
        int height = getHeight();

        if (content_wrapper != null) {
            content_wrapper.layout(0, 0, width, height - BUTTON_HEIGHT);
        }

        if (button_views != null && button_views.size() > 0) {
            // Width 1000 with 3 buttons gives floor(333.33) = 333, so the slots are 0-333 and
            // 333-666, and the last is stretched to 666-1000.
            int but_width = (int) FloatMath.floor(((float) width / (float) button_views.size()));
            int button_start_t = height - BUTTON_HEIGHT;
            int button_start_l = 0;

            for (int i = 0; i < button_views.size(); i++) {
                ContextOverlayWindowButton button_view = button_views.get(i);
                // Keeps the params width in step with the slot the button is laid out in.
                button_view.getLayoutParams().width = but_width;
                int button_l = button_start_l;
                int button_r = button_start_l + but_width;
                int button_t = button_start_t;
                int button_b = height;
                // The last button takes any pixels left over by the floor so the row ends flush
                // with the right edge.
                if (i == button_views.size() - 1) {
                    button_r = width;
                }

                button_view.layout(
                    button_l,
                    button_t,
                    button_r,
                    button_b
                );
                // Each button starts where the previous one ended, so there are no gaps.
                button_start_l = button_r;
            }
        }
    }

    @Override
    public void initLayoutAfterSizeSpecified() {
        // Only initialize the content once
        if (content_wrapper == null) {
            // Runs only while no page is shown, so later size changes keep the current page.
            goToView(EditView.RULES);
        }
    }

    /**
     * Builds the rules page once, wires its listener, then pushes the current dashboard state so
     * it starts in step with the window.
     */
    private void initRulesEditView() {
        if (rules_view == null) {
            rules_view = new ContextRulesEditView(getContext());
            rules_view.setLayoutParams(LayoutParamUtils.matchParent());
            rules_view.setListener(new ContextRulesEditView.Listener() {
                @Override
                public void onRequestNewRule(Rule rule) {
                    Log.d(TAG, "Rules Edit");
                    // The rule passed in is not used; a new-rule request only opens the type
                    // picker.
                    goToView(EditView.RULES_SELECT);
                }

                @Override
                public void onRequestDeleteRule(Rule rule) {
                    deleteRule(rule);
                }

                @Override
                public void onRequestRuleSelect(Rule rule) {
                    setSelectedRule(rule);
                }

                @Override
                public void onRequestNavigate(EditView view) {
                    goToView(view);
                }

                @Override
                public void onRequestApplyCurrentRule() {
                    applyCurrentRuleToDashboard();
                }
            });

            // Must come after rules_view is assigned, because dashboard and rule pushes are
            // skipped while rules_view is null.
            updateViewsForDashboardChange();
        }
    }

    private void initRulesTypeSelectView() {
        if (rule_select_view == null) {
            rule_select_view = new ContextRuleTypeSelectView(getContext());
            rule_select_view.setLayoutParams(LayoutParamUtils.matchParent());
            rule_select_view.setListener(new ContextRuleTypeSelectView.Listener() {
                @Override
                public void onRequestSelectRuleType(RuleType rule) {
                    String type = rule.getType();
                    // Runs before navigating so the new rule is already selected when the edit
                    // page is built and synced; an unknown type string leaves the picker showing.
                    addNewRule(rule);

                    if (type.contentEquals("location")) {
                        goToView(EditView.LOCATION);
                    } else if (type.contentEquals("wifi")) {
                        goToView(EditView.NETWORK);
                    } else if (type.contentEquals("schedule")) {
                        goToView(EditView.TIME);
                    }
                }

                @Override
                public void onRequestRuleSelect(Rule rule) {
                    setSelectedRule(rule);
                }

                @Override
                public void onRequestNavigate(EditView view) {
                    goToView(view);
                }

                @Override
                public void onRequestApplyCurrentRule() {
                    applyCurrentRuleToDashboard();
                }
            });

            updateViewsForDashboardChange();
        }
    }

    private void initEditTimeView() {
        if (time_view == null) {
            time_view = new ContextEditTimeView(getContext());
            // The time, network and location pages all share edit_view_listener.
            time_view.setListener(edit_view_listener);
            time_view.setLayoutParams(LayoutParamUtils.matchParent());
            updateViewsForDashboardChange();
        }
    }

    private void initEditNetworkView() {
        if (network_view == null) {
            network_view = new ContextNetworkEditView(getContext());
            network_view.setListener(edit_view_listener);
            network_view.setLayoutParams(LayoutParamUtils.matchParent());
            updateViewsForDashboardChange();
        }
    }

    private void initEditLocationView() {
        if (location_view == null) {
            location_view = new ContextEditGPSView(getContext());
            location_view.setListener(edit_view_listener);
            // Unlike the other pages, this one is sized from this window's layout params minus the
            // button strip, so those params must be set; for example, params 600x800 with a strip
            // of 100 give 600x700.
            location_view
                .setLayoutParams(LayoutParamUtils.sizeTo(getLayoutParams().width, getLayoutParams().height
                    - BUTTON_HEIGHT));
            updateViewsForDashboardChange();
        }
    }


    @Override
    public boolean goBack() {
        // Any page other than the rules page goes back to it and returns true; on the rules page
        // nothing changes and false is returned.
        boolean r = false;
        if (content_wrapper != rules_view) {
            r = true;
            goToView(EditView.RULES);
        }

        return r;
    }


    public void setDashboard(Dashboard dashboard) {
        this.dashboard = dashboard;
        // The selection is reset with each new dashboard, and the null selection is pushed to the
        // pages along with the new dashboard and rules.
        selected_rule = null;

        updateViewsForDashboardChange();
    }

    public Dashboard getDashboard() {
        return dashboard;
    }


    @Override
    public void destroy() {
        super.destroy();

        // Children are detached first; each page then has its listener cleared before destroy, so
        // teardown cannot call back into navigation or apply.
        removeAllViews();


        if (rules_view != null) {
            rules_view.setListener(null);
            rules_view.destroy();
            rules_view = null;
        }
        if (rule_select_view != null) {
            rule_select_view.setListener(null);
            rule_select_view.destroy();
            rule_select_view = null;
        }
        if (location_view != null) {
            location_view.setListener(null);
            location_view.destroy();
            location_view = null;
        }
        if (network_view != null) {
            network_view.setListener(null);
            network_view.destroy();
            network_view = null;
        }
        if (time_view != null) {
            time_view.setListener(null);
            time_view.destroy();
            time_view = null;
        }
        // Fields are nulled so a later goToView would build fresh pages instead of reusing
        // destroyed ones.
        dashboard = null;
        selected_rule = null;

        if (button_views != null) {
            for (ContextOverlayWindowButton button: button_views) {
                button.destroy();
            }
            button_views.clear();
            button_views = null;
        }
    }


    //************************************************************
    //***************PRIVATE METHODS******************************
    //************************************************************

    private void handleWindowButtonClicked(ContextOverlayWindowButton button_view) {
        WindowButton.Type type = button_view.getButtonType().type;

        // DONE and CANCEL are handled here; any other type is passed to the current page, if it is
        // a ContextEditView.
        if (type == WindowButton.Type.DONE) {
            closeWindow();
        } else if (type == WindowButton.Type.CANCEL) {
            // The result of goBack is dropped, so CANCEL while on the rules page has no effect.
            goBack();
        } else if (content_wrapper != null) {
            if (content_wrapper instanceof ContextEditView) {
                ((ContextEditView)content_wrapper).handleWindowButtonClicked(type);
            }
        }
    }

    private void updateViewsForDashboardChange() {
        // Dashboards are pushed only once the rules page exists; rule lists and then the selection
        // follow, in that order, on every call.
        if (dashboard != null && rules_view != null) {
            if (rules_view != null) {
                rules_view.setDashboard(dashboard);
            }
            if (rule_select_view != null) {
                rule_select_view.setDashboard(dashboard);
            }
            if (time_view != null) {
                time_view.setDashboard(dashboard);
            }
            if (location_view != null) {
                location_view.setDashboard(dashboard);
            }
            if (network_view != null) {
                network_view.setDashboard(dashboard);
            }
        }

        updateRulesForViews();

        handleSelectedRuleChanged();
    }


    private void updateRulesForViews() {
        // Skipped until both a dashboard and the rules page exist; every existing page then gets
        // the same list object from one getRules call.
        if (dashboard == null || rules_view == null) return;

        ArrayList<Rule> rules = dashboard.getRules();

        if (rules_view != null) {
            rules_view.setRules(rules);
        }
        if (rule_select_view != null) {
            rule_select_view.setRules(rules);
        }
        if (time_view != null) {
            time_view.setRules(rules);
        }
        if (location_view != null) {
            location_view.setRules(rules);
        }
        if (network_view != null) {
            network_view.setRules(rules);
        }
    }

    private void setSelectedRule(Rule rule) {
        // Null is allowed and clears the selection on all pages.
        selected_rule = rule;
        if (selected_rule != null) {
            Log.d(TAG, "setSelectedRule:" + rule.getLabel());
        }

        handleSelectedRuleChanged();
    }

    private void handleSelectedRuleChanged() {
        if (rules_view != null) {
            rules_view.setSelectedRule(selected_rule);
        }
        if (rule_select_view != null) {
            rule_select_view.setSelectedRule(selected_rule);
        }
        if (time_view != null) {
            time_view.setSelectedRule(selected_rule);
        }
        if (location_view != null) {
            location_view.setSelectedRule(selected_rule);
        }
        if (network_view != null) {
            network_view.setSelectedRule(selected_rule);
        }
    }


    private void setWindowButtons(WindowButton[] buttons) {
        // Old button views are removed first, so the row only ever holds the current page's
        // buttons; a null or empty array leaves the row empty.
        clearWindowButtons();

        if (buttons != null && buttons.length > 0) {
            if (button_views == null) {
                button_views = new ArrayList<ContextOverlayWindowButton>();
            }

            int i = getLayoutParams().width / buttons.length;
            for (WindowButton button: buttons) {
                ContextOverlayWindowButton button_view = new ContextOverlayWindowButton(
                    getContext());
                button_view.setButtonType(button);
                // The real position and width are set later in onLayout.
                button_view.setLayoutParams(LayoutParamUtils.matchParent());
                button_view.setText(button.label);
                button_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each view carries its WindowButton, which is how the click handler finds
                        // the action type.
                        handleWindowButtonClicked((ContextOverlayWindowButton) v);
                    }
                });
                button_views.add(button_view);
                addView(button_view);
            }
        }
    }

    private void clearWindowButtons() {
        if (button_views != null) {
            for (ContextOverlayWindowButton button: button_views) {
                removeView(button);
            }
            button_views.clear();
        }
    }

    private void addNewRule(RuleType type) {
        // The new rule is selected but not yet on the dashboard; it joins only through
        // applyCurrentRuleToDashboard, so updateRulesForViews resends the unchanged list.
        Rule newrule = new Rule(type);
        updateRulesForViews();
        setSelectedRule(newrule);
    }

    /**
     * A rule joins the dashboard only here, at index 0. It gets the dashboard id first. The
     * indexOf check keeps a rule that is already on the dashboard from being added twice; such a
     * rule was edited in place, so the dashboard is saved instead.
     */
    private void applyCurrentRuleToDashboard() {
        if (dashboard != null && dashboard.getRules().indexOf(selected_rule) == -1) {
            selected_rule.setDashboardId(dashboard.getId());
            dashboard.addRule(selected_rule, 0);
            updateRulesForViews();
        } else if (dashboard != null) {
            dashboard.save();
        }
    }

    private void deleteRule(Rule removerule) {
        if (dashboard != null) {
            // The rule lists are refreshed before the selection is touched; the selection is
            // cleared only when the deleted rule is the selected one, compared by reference.
            dashboard.removeRule(removerule);
            updateRulesForViews();
            if (selected_rule == removerule) {
                setSelectedRule(null);
            }
        }
    }

    private void goToView(EditView view) {
        View newview = null;
        if (view == EditView.RULES) {
            initRulesEditView();
            newview = rules_view;
        } else if (view == EditView.RULES_SELECT) {
            initRulesTypeSelectView();
            newview = rule_select_view;
        } else if (view == EditView.TIME) {
            initEditTimeView();
            newview = time_view;
        } else if (view == EditView.NETWORK) {
            initEditNetworkView();
            newview = network_view;
        } else if (view == EditView.LOCATION) {
            initEditLocationView();
            newview = location_view;
        }

        // Asking for the page already shown does nothing, so its buttons are not rebuilt.
        if (content_wrapper != newview) {
            if (content_wrapper != null) {
                removeView(content_wrapper);
            }
            // The old page is deactivated before the new one is activated, and content_wrapper is
            // updated before addView.
            if (content_wrapper instanceof ContextEditView) {
                ((ContextEditView)content_wrapper).setViewActivated(false);
            }
            if (newview instanceof ContextEditView) {
                ((ContextEditView)newview).setViewActivated(true);
            }
            content_wrapper = newview;

            addView(newview);
            // The button row is rebuilt only for ContextEditView pages; any other view keeps the
            // previous row.
            if (newview instanceof ContextEditView) {
                ContextEditView editview = (ContextEditView) newview;
                setWindowButtons(editview.getWindowButtons());
            }
        }
    }

}
