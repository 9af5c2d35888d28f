/*
 * Builds and switches the launcher's drawer: a dark panel that holds an app grid with a three-tab
 * header, a widget grid with an optional two-tab header and a tappable hint, and a wallpaper grid
 * with a centred hint strip. initLayout creates every child once, and onLayout places them, with
 * the hint strip's measured height setting where the widget and wallpaper grids end.
 * setContentType hides the views of the type being left and shows those of the new type, either at
 * once or through a 300 ms fade-out followed by a delayed fade-in. Grid selections and scrolling
 * are passed to one Listener, and destroy must be the last call because it nulls the children.
 */
package com.garvivex.android.chameleon.views.drawer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.wallpaper.CatalogueWallpaperInfo;
import com.garvivex.android.chameleon.wallpaper.WallpaperCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This controls the tabs at top and underlay that allows you
 * to drag apps/widgets etc. It has three main views, applications, widgets
 * and wallpapers.
 *
 */
public class UnderlayDrawer extends FrameLayout {

    public static final String TAG = "ChameleonDebug.UnderlayDrawer";

    /**
     * Listens for interaction with the drawer
     * 
     */
    public static interface Listener {
        /**
         * Triggered when user selects a widget.
         * 
         * @param widget
         */
        public void onRequestWidgetSelect(WidgetInfo widget);

        /**
         * Triggered when user selects a desktop wallpaper.
         * 
         * @param wallpaper
         */
        public void onDashboardWallpaperChanged(CatalogueWallpaperInfo wallpaper);

        public void onRequestOpen();

        public void onRequestClose();

        /**
         * Triggered when the user scrolls through the underlay icon grids.
         * 
         * @param position Current position.
         */
        public void onGridScrolling(float position);
    }

    /**
     * APPS, WIDGETS and WALLPAPERS each map to their own views in getViewsForContentType, and NONE
     * maps to every child view. CONTEXT and SETTINGS map to no views, so switching to them only
     * hides what was showing.
     */
    public enum ContentType {
        NONE, APPS, WIDGETS, WALLPAPERS, CONTEXT, SETTINGS
    }

    public static final int BACKGROUND_COLOUR = 0xff1c222b;

    /**
     * Each value with a _DIP or _PHONE_DIP suffix pairs with a non-final static of the same stem
     * that this class reads as the size in use. INSTRUCTIONAL_TEXT_SIZE and SHARE_IMAGE_SIZE are
     * read while the views are built, so they must hold their values before the first drawer is
     * built.
     */
    public static final int MARGIN_TOP_DIP = 40;
    public static final int MARGIN_TOP_PHONE_DIP = 20;
    public static int MARGIN_TOP;
    public static final int MARGIN_SIDES_DIP = 20;
    public static final int MARGIN_SIDES_PHONE_DIP = 0;
    public static int MARGIN_SIDES;

    public static final int PAGE_INDICATOR_HEIGHT_DIP = 30;
    public static int PAGE_INDICATOR_HEIGHT;

    public static final int ADD_WALLPAPERS_INSTRUCTIONS_TEXT_HEIGHT_DIP = 30;
    public static final int ADD_WALLPAPERS_INSTRUCTIONS_TEXT_HEIGHT_PHONE_DIP = 20;
    public static int INSTRUCTIONS_TEXT_HEIGHT;

    private String widgets_instructional_message = "";
    private TextView widgets_instructional_text_view;
    private String add_wallpapers_message;
    private TextView add_wallpapers_instructions_text_view;
    private ImageView share_image;
    /**
     * The share icon and the wallpaper hint sit together in this row. onLayout uses its measured
     * height as the strip that both the widget and the wallpaper grids must stay above.
     */
    private LinearLayout add_wallpapers_instructions_container;

    public static final float INSTRUCTIONAL_TEXT_SIZE_DIP = 14.0f;
    public static final float INSTRUCTIONAL_TEXT_SIZE_PHONE_DIP = 10.0f;
    public static float INSTRUCTIONAL_TEXT_SIZE;
    public static final float MORE_INFO_TEXT_SIZE_DIP = 14.0f;
    public static final float MORE_INFO_TEXT_SIZE_PHONE_DIP = 12.0f;
    public static float MORE_INFO_TEXT_SIZE;
    public static final int SHARE_IMAGE_SIZE_DIP = 35;
    public static final int SHARE_IMAGE_SIZE_PHONE_DIP = 21;
    public static int SHARE_IMAGE_SIZE;

    public static final int APPS_TAB_HEADER_HORIZONTAL_PADDING_DIP = 20;
    public static int APPS_TAB_HEADER_HORIZONTAL_PADDING;

    /**
     * The drawer starts as NONE to APPS, so the first updateForContentType hides every child
     * (NONE's list) and then shows only the apps header and grid.
     */
    private ContentType content_type_prev = ContentType.NONE;
    private ContentType content_type = ContentType.APPS;

    private ValueAnimator fade_out_animator, fade_in_animator;
    /**
     * These are the views the running fade-out is dimming. The list is replaced only in
     * updateForContentType, so frames that arrive after a later type change still reach the views
     * that were captured.
     */
    private ArrayList<View> fade_out_views = new ArrayList<View>();

    private LaunchableAppIconGrid app_grid;

    private TabbedHeader app_tab_header;

    private ArrayList<String> apps_tabs;
    /**
     * This flag is only a record of the last droptarget_setIsEnabled call. Content-type switches
     * enable or disable app_grid directly and leave the flag alone.
     */
    private boolean droptarget_isdragenabled = false;

    /**
     * Stores the flag and forwards it to the app grid while the grid exists. This makes the call
     * harmless after destroy.
     */
    public void droptarget_setIsEnabled(boolean enabled) {
        droptarget_isdragenabled = enabled;
        if (app_grid != null) {
            app_grid.droptarget_setIsEnabled(enabled);
        }
    }
    /**
     * Needs app_grid, so it must not be called after destroy. It also forces the grid visible
     * whatever type is showing.
     */
    public void setGridToStartPage() {
        app_grid.goToCurrentPage(false);
        app_grid.setVisibility(VISIBLE);
    }

    public boolean droptarget_IsEnabled() {
        return droptarget_isdragenabled;
    }

    private WidgetIconGrid widget_grid;

    private TabbedHeader widgets_tabbed_header;
    private ArrayList<String> tabs;

    private WallpaperIconGrid wallpaper_grid;

    private Handler handler;

    private Listener listener;

    /**
     * onLayout removes this runnable and reposts it each time, so it runs only once layouts have
     * stopped for a full second.
     */
    protected Runnable verifyCorrectWidgetsPageAfterLayoutRunnable = new Runnable() {
        public void run() {
            widgets_tabbed_header.getActiveTab();
        }
    };

    /**
     * Catalogue callbacks are moved onto this view's Handler, whose Looper is the thread that
     * built the drawer. This means the grid is only changed on that thread.
     */
    protected WallpaperCatalogue.Listener wallpaper_catalog_listener = new  WallpaperCatalogue.Listener() {
        public void onWallpaperDeleted() {}
        public void onWallpaperAdded() {}
        public void onCatalogueChanged(ArrayList<CatalogueWallpaperInfo> in_dashboard_wallpapers) {
            handler.post(onCatalogueChangedRunnable);
        }
    };

    /**
     * Ignores the list the callback passed and re-reads the whole catalogue, then re-centres the
     * hint strip, because its measured size can change with the grid.
     */
    private Runnable onCatalogueChangedRunnable = new Runnable() {
        public void run() {
            if (wallpaper_grid != null) {
                wallpaper_grid.setListItems(WallpaperCatalogue.get().getWallpapers());
                updateWallpaperInstructionsPositions();
            }
        }
    };

    /**
     * Every constructor runs initLayout, so each drawer owns a freshly built set of children.
     */
    public UnderlayDrawer(Context context) {
        super(context);
        initLayout();
    }

    public UnderlayDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public UnderlayDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // top leaves room for the shelf above the widget and wallpaper content. bottom stops that
        // content where the hint strip begins. For example, with b = 1200 and a 60 px strip, the
        // grids end at 1140.
        final int width = r - l, height = b - t;
        final int top = t + ChameleonRootView.SHELF_HEIGHT;
        final int bottom = b - add_wallpapers_instructions_container.getMeasuredHeight();

        final int TAB_INDICATOR_LEFT_MARGIN_DIP = 6;
        // The app grid is pushed right by 6 dp on both edges, keeping its width. It starts just
        // under the apps tab header, which spans the full width, and ends one shelf height above
        // the bottom.
        final int TAB_MARGIN_PX = ChameleonActivity.convertFromDipToPixels(TAB_INDICATOR_LEFT_MARGIN_DIP);
        
        // APPS
        app_grid.layout(l+TAB_MARGIN_PX, t + TabbedHeader.DEFAULT_HEIGHT, r+TAB_MARGIN_PX, b - ChameleonRootView.SHELF_HEIGHT);
        app_tab_header.layout(l, t, r, t + TabbedHeader.DEFAULT_HEIGHT);

        // WIDGETS
        if (widgets_tabbed_header != null) {
            // With a widget tab header, the header takes the first TabbedHeader.DEFAULT_HEIGHT
            // pixels below top, and the widget grid fills the rest down to bottom.
            widgets_tabbed_header.layout(l, top, r, top + TabbedHeader.DEFAULT_HEIGHT);
            widget_grid.layout(l, top + TabbedHeader.DEFAULT_HEIGHT, r, bottom);

            // Removing the runnable before posting it keeps a single pending run, however many
            // layout passes happen in that second.
            handler.removeCallbacks(verifyCorrectWidgetsPageAfterLayoutRunnable);
            handler.postDelayed(verifyCorrectWidgetsPageAfterLayoutRunnable, 1000);

        } else {
            // Without a header (SDK below 16), the widget grid takes the whole area from top to
            // bottom.
            widget_grid.layout(l, top, r, bottom);
        }

        // WALLPAPERS
        final int offx = ChameleonActivity.convertFromDipToPixels(12);
        // The wallpaper grid is shifted right by 12 dp with its width unchanged.
        wallpaper_grid.layout(l + offx, top, r + offx, bottom);
        // The hints are placed after the grids because both use the measured size of the hint
        // strip, which super.onLayout has just refreshed.
        updateWallpaperInstructionsPositions();

        updateWidgetInstructionsPositions();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The group ids "Apps", "Folders" and "Shortcuts" must match the ids that the group listener
     * and the tab listener in initLayout compare against. Otherwise tabs and groups fall out of
     * step.
     */
    public void setAllApps(List<? extends IconGrid.ListItem> apps) {
        if (app_grid != null) {
            app_grid.updateGroup("Apps", apps);
        }
    }


    public void setAllFolders(List<? extends IconGrid.ListItem> apps) {
        if (app_grid != null) {
            app_grid.updateGroup("Folders", apps);
        }
    }

    public void setAllShortcuts(List<? extends IconGrid.ListItem> apps) {
        if (app_grid != null) {
            app_grid.updateGroup("Shortcuts", apps);
        }
    }

    /**
     * Unlike the catalogue callback, this sets the given list as is and leaves the hint strip
     * where it is.
     */
    public void setAllWallpapers(ArrayList<? extends IconGrid.ListItem> apps) {
        if (wallpaper_grid != null) {
            wallpaper_grid.setListItems(apps);
        }
    }

    public void refreshAllWidgetIcons() {
    }

    /**
     * Rebuilds the widget grid's content and then re-places the widget hint, whose height can
     * differ once the grid changes.
     */
    public void updateWidgets() {
        widget_grid.onWidgetsUpdated();
        updateWidgetInstructionsPositions();
    }

    public void refreshAllWallpaperIcons() {
    }

    public void hideIndicators() {
        widget_grid.hideIndicators();
    }

    public void setContentType(ContentType type) {
        setContentType(type, false);
    }

    /**
     * Asking for the current type again does nothing, so content_type_prev still names the last
     * real change. For example, APPS then WIDGETS then WIDGETS leaves prev as APPS.
     */
    public void setContentType(ContentType type, boolean animated) {
        if (content_type != type) {
            content_type_prev = content_type;
            content_type = type;
            updateForContentType(animated);
        }
    }

    public ContentType getContentType() {
        return content_type;
    }

    public void refreshAllApplicationIcons() {
    }

    /**
     * The pending layout check is removed before handler is nulled, so the check never runs on a
     * torn-down drawer. Every later call that touches a grid, the handler or an animator would
     * throw, so this must be the last call.
     */
    public void destroy() {
        removeAllViews();

        handler.removeCallbacks(verifyCorrectWidgetsPageAfterLayoutRunnable);
        handler = null;

        app_grid.destroy();
        app_grid = null;

        app_tab_header.destroy();
        app_tab_header = null;

        if (widgets_tabbed_header != null) {
            widgets_tabbed_header.destroy();
            widgets_tabbed_header = null;
        }

        wallpaper_grid.destroy();
        wallpaper_grid = null;

        widget_grid.destroy();
        widget_grid = null;

        fade_in_animator.cancel();
        fade_in_animator.removeAllListeners();
        fade_in_animator.removeAllUpdateListeners();
        fade_in_animator = null;

        fade_out_animator.cancel();
        fade_out_animator.removeAllListeners();
        fade_out_animator.removeAllUpdateListeners();
        fade_out_animator = null;

        // Unregisters the catalogue callback so the catalogue stops posting refreshes to this
        // drawer.
        WallpaperCatalogue.get(getContext()).removeListener(wallpaper_catalog_listener);

        widgets_instructional_text_view = null;
        add_wallpapers_instructions_text_view = null;
        share_image = null;
        add_wallpapers_instructions_container = null;

        listener = null;
    }

    /**
     * The three dispatch helpers drop the event when no listener is set, either before setListener
     * or after destroy.
     */
    private void dispatchOnRequestWidgetSelect(WidgetInfo widget) {
        if (listener != null) {
            listener.onRequestWidgetSelect(widget);
        }
    }

    private void dispatchOnDashboardWallpaperChanged(com.garvivex.android.chameleon.wallpaper.CatalogueWallpaperInfo wallpaper) {
        if (listener != null) {
            listener.onDashboardWallpaperChanged(wallpaper);
        }
    }

    private void dispatchOnGridScrolling(float positionOfFirstPage) {
        if (listener != null) {
            listener.onGridScrolling(positionOfFirstPage);
        }
    }

    public IconGrid getAppsGridView() {
        return app_grid;
    }

    public IconGrid getWidgetsGridView() {
        return widget_grid;
    }

    public IconGrid getWallpapersGridView() {
        return wallpaper_grid;
    }

    /**
     * The children are added in this order, and a FrameLayout draws later children on top, so the
     * hint views cover the grids wherever they overlap.
     */
    private void initLayout() {
        setBackgroundColor(BACKGROUND_COLOUR);

        // App Icons Grid
        handler = new Handler();

        app_grid = new LaunchableAppIconGrid(getContext());
        // The flag is still false during construction, so the grid starts with dropping disabled
        // until a switch to APPS or droptarget_setIsEnabled turns it on.
        app_grid.droptarget_setIsEnabled(droptarget_IsEnabled());

        app_grid.setScrollListener(new IconGrid.ScrollListener() {
            public void onScrollPositionUpdated(float position, float velocity) {
                dispatchOnGridScrolling(position);
            }
            
            public void onScrollPositionFinal() {

            }
        });
        app_grid.setGroupListener(new IconGrid.GroupListener() {
            /**
             * IconGrid.GroupListener: Triggered when the icon group has
             * changed.
             */
            public void onGroupChanged(IconGrid.Group group) {
                // These indices follow the order of apps_tabs: all_apps, then all_shortcuts, then
                // folders. Scrolling into a group therefore highlights the matching tab.
                int indexof_all_apps = 0;
                int indexof_shortcuts = 1;
                int indexof_folders = 2;

                if (group.id.contentEquals("Apps")) {
                    app_tab_header.setActiveTab(indexof_all_apps);

                } else if (group.id.contentEquals("Folders")) {
                    if (indexof_folders > -1) {
                        app_tab_header.setActiveTab(indexof_folders);
                    }
                } else if (group.id.contentEquals("Shortcuts")) {
                    if (indexof_shortcuts > -1) {
                        app_tab_header.setActiveTab(indexof_shortcuts);
                    }
                }
            }
        });
        addView(app_grid);

        // App tabs..
        app_tab_header = new TabbedHeader(getContext());
        app_tab_header.setLayoutParams(LayoutParamUtils.matchParent());

        apps_tabs = new ArrayList<String>();
        
        // The tab order fixes the indices used by the group listener and the lookup in
        // updateForContentType. If it changes, those must change with it.
        apps_tabs.add(Resources.getString(R.string.all_apps));
        apps_tabs.add(Resources.getString(R.string.all_shortcuts));
        apps_tabs.add(Resources.getString(R.string.all_folders));
        
        app_tab_header.setListener(new TabbedHeader.Listener() {
            public void onTabSelected(String tab) {
                // A tab is matched by its text, not its position. Any other text only logs.
                if (tab.contentEquals(getResources().getString(R.string.all_apps))) {
                    app_grid.goToGroup("Apps", true);
                    app_grid.setVisibility(VISIBLE);
                } else if (tab.contentEquals(getResources().getString(R.string.all_folders))) {
                    app_grid.goToGroup("Folders", true);
                    app_grid.setVisibility(VISIBLE);
                } else if (tab.contentEquals(getResources().getString(R.string.all_shortcuts))) {
                    app_grid.goToGroup("Shortcuts", true);
                    app_grid.setVisibility(VISIBLE);
                } else {
                    Log.d(TAG,"displaying none:");
                }
            }
        });
        app_tab_header.setTabs(apps_tabs);
        addView(app_tab_header);

        // Widget tabs..
        if (ChameleonActivity.VERSION_SDK >= 16) {

            // The widget header exists only on SDK 16 and above. Every later use checks for null
            // or sits behind the same SDK test.
            widgets_tabbed_header = new TabbedHeader(getContext());
            widgets_tabbed_header.setLayoutParams(LayoutParamUtils.matchParent());

            tabs = new ArrayList<String>();
            tabs.add(Resources.getString(R.string.tab_chameleon_widgets));
            tabs.add(Resources.getString(R.string.tab_android_widgets));

            widgets_tabbed_header.setTabs(tabs);

            widgets_tabbed_header.setListener(new TabbedHeader.Listener() {
                public void onTabSelected(String tab) {
                    // The tab text is compared with the stored list, so tab 0 opens the
                    // "Chameleon" group and tab 1 opens "Android".
                    if (tab.equals(tabs.get(0))) {
                        widget_grid.goToGroup("Chameleon", true);
                    } else if (tab.equals(tabs.get(1))) {
                        widget_grid.goToGroup("Android", true);
                    }
                }
            });
            addView(widgets_tabbed_header);
        }

        // Widget Grid
        widget_grid = new WidgetIconGrid(getContext());
        widget_grid.setLayoutParams(LayoutParamUtils.matchParent());
        // The grid is filled at once so it has content before the drawer first shows widgets.
        widget_grid.onWidgetsUpdated();
        
        widget_grid.setListener(new WidgetIconGrid.Listener() {
            public void onRequestWidgetSelect(WidgetInfo widget) {
                dispatchOnRequestWidgetSelect(widget);
            }
        });

        widget_grid.setScrollListener(new IconGrid.ScrollListener() {
            public void onScrollPositionUpdated(float position, float velocity) {
                dispatchOnGridScrolling(position);
            }

            public void onScrollPositionFinal() {
            }
        });

        // This listener is installed under the same SDK test that creates widgets_tabbed_header,
        // so the header is never null inside it.
        if (ChameleonActivity.VERSION_SDK >= 16) {
            widget_grid.setGroupListener(new IconGrid.GroupListener() {
                public void onGroupChanged(WidgetIconGrid.Group group) {
                    if (group.id.contentEquals("Chameleon")) {
                        widgets_tabbed_header.setActiveTab(0);
                    } else if (group.id.contentEquals("Android")) {
                        widgets_tabbed_header.setActiveTab(1);
                    }
                }
            });
        }

        addView(widget_grid);

        // Wallpaper Grid
        wallpaper_grid = new WallpaperIconGrid(getContext());
        wallpaper_grid.setLayoutParams(LayoutParamUtils.matchParent());
        wallpaper_grid.setListener(new WallpaperIconGrid.Listener() {
            public void onRequestWallpaperSelect(CatalogueWallpaperInfo wallpaper) {
                dispatchOnDashboardWallpaperChanged(wallpaper);
            }
        });

        wallpaper_grid.setScrollListener(new IconGrid.ScrollListener() {
            public void onScrollPositionUpdated(float position, float velocity) {
                dispatchOnGridScrolling(position);
            }

            public void onScrollPositionFinal() {
            }
        });
        addView(wallpaper_grid);

        // The drawer registers with the catalogue only if one already exists when it is built. A
        // drawer built before that gets no catalogue refreshes.
        if (WallpaperCatalogue.get() != null) {
            WallpaperCatalogue.get().addListener(wallpaper_catalog_listener);
        }

        // Instructions
        widgets_instructional_message = Resources.getString(getContext(),R.string.widgets_instructions).toUpperCase();
        // Both hint texts are upper-cased once here, and later changes to the string resources are
        // not picked up.
        add_wallpapers_message = Resources.getString(getContext(),R.string.add_wallpapers).toUpperCase();

        widgets_instructional_text_view = new TextView(getContext());
        widgets_instructional_text_view.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        widgets_instructional_text_view.setTextSize(INSTRUCTIONAL_TEXT_SIZE);
        widgets_instructional_text_view.setTextColor(0xffffffff);
        widgets_instructional_text_view.setText(widgets_instructional_message);
        widgets_instructional_text_view.setTypeface(Typefaces.get("roboto/roboto-regular.ttf", getContext()));
        widgets_instructional_text_view.setGravity(Gravity.CENTER);
        widgets_instructional_text_view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Tapping the widget hint calls update_update(true) on the shared widget
                // catalogue.
                WidgetCatalogue.get().update_update(true);
            }
        });
        addView(widgets_instructional_text_view);

        // Add wallpapers..
        add_wallpapers_instructions_container = new LinearLayout(getContext());
        add_wallpapers_instructions_container.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The container wraps its content, so its measured width and height are exactly what the
        // two positioning methods centre and offset.
        add_wallpapers_instructions_container.setGravity(Gravity.CENTER);
        add_wallpapers_instructions_container.setPadding(0, 0, 0, 0);

        share_image = new ImageView(getContext());
        share_image.setImageResource(android.R.drawable.ic_menu_share);
        // The icon is sized from SHARE_IMAGE_SIZE as it stands at construction. The 5 dp right
        // padding spaces it from the text.
        share_image.setLayoutParams(new FrameLayout.LayoutParams(SHARE_IMAGE_SIZE, SHARE_IMAGE_SIZE));
        share_image.setPadding(0, 0, ChameleonActivity.convertFromDipToPixels(5), 0);
        add_wallpapers_instructions_container.addView(share_image);

        add_wallpapers_instructions_text_view = new TextView(getContext());
        add_wallpapers_instructions_text_view.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        add_wallpapers_instructions_text_view.setTextSize(INSTRUCTIONAL_TEXT_SIZE);
        add_wallpapers_instructions_text_view.setTextColor(0xffffffff);
        add_wallpapers_instructions_text_view.setText(add_wallpapers_message);
        add_wallpapers_instructions_text_view.setTypeface(Typefaces.get("roboto/roboto-regular.ttf",
                getContext()));
        add_wallpapers_instructions_text_view.setGravity(Gravity.CENTER);
        add_wallpapers_instructions_container.addView(add_wallpapers_instructions_text_view);
        addView(add_wallpapers_instructions_container);

        // Transitions...
        fade_out_animator = new ValueAnimator();
        // Both fades last 300 ms. updateForContentType delays the fade-in by this duration plus 50
        // ms, so the outgoing views are gone first.
        fade_out_animator.setDuration(300);
        fade_out_animator.setFloatValues(1.0f, 0.0f);
        fade_out_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                // The views are captured when the fade-out starts, so a setContentType call during
                // a fade does not move the remaining frames onto another type's views.
                ArrayList<View> views = fade_out_views;
                for (View view : views) {
                    view.setAlpha(value);
                }
            }
        });

        fade_out_animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            // When a fade-out ends, or is cancelled, which also runs this, its views are made
            // invisible. Their alpha stays at whatever value the fade last set.
            public void onAnimationEnd(Animator animation) {
                ArrayList<View> views = fade_out_views;
                for (View view : views) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            public void onAnimationCancel(Animator animation) {
            }
        });

        fade_in_animator = new ValueAnimator();
        fade_in_animator.setDuration(300);
        fade_in_animator.setFloatValues(0.0f, 1.0f);
        fade_in_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                // The current type is read on every frame, so if the type changes during a
                // fade-in, the new type's views receive the rest of the alpha ramp.
                ArrayList<View> views = getViewsForContentType(content_type);
                for (View view : views) {
                    view.setAlpha(value);
                }
            }
        });

        fade_in_animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                // The incoming views are made visible when the fade-in starts, so the alpha ramp
                // can be seen.
                ArrayList<View> views = getViewsForContentType(content_type);
                for (View view : views) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
            }
        });

        // Runs the non-animated path, which hides all children and then shows the initial APPS
        // set.
        updateForContentType(false);
    }

    /**
     * Builds a new list on each call, so callers can hold on to it. Only WIDGETS and NONE add the
     * widget header, and only when it exists.
     */
    private ArrayList<View> getViewsForContentType(ContentType type) {
        ArrayList<View> views = new ArrayList<View>();

        if (type == ContentType.APPS) {
            views.add(app_tab_header);
            views.add(app_grid);
        } else if (type == ContentType.WALLPAPERS) {
            views.add(wallpaper_grid);
            views.add(add_wallpapers_instructions_container);
        } else if (type == ContentType.WIDGETS) {
            views.add(widget_grid);
            views.add(widgets_instructional_text_view);
            if (widgets_tabbed_header != null) {
                views.add(widgets_tabbed_header);
            }
        } else if (type == ContentType.NONE) {
            views.add(app_tab_header);
            views.add(app_grid);
            views.add(wallpaper_grid);
            views.add(widget_grid);
            views.add(widgets_instructional_text_view);
            views.add(add_wallpapers_instructions_container);
            if (widgets_tabbed_header != null) {
                views.add(widgets_tabbed_header);
            }
        }

        return views;
    }

    private void updateWidgetInstructionsPositions() {

        // cb is where the strip begins, and ib moves the text a quarter of the height gap further
        // down. For example, a 60 px strip and 20 px text give ib = 10, so the text sits at
        // getBottom() - 50.
        float cb = getBottom() - add_wallpapers_instructions_container.getMeasuredHeight();
        float ib = (add_wallpapers_instructions_container.getMeasuredHeight() - widgets_instructional_text_view
                .getMeasuredHeight()) * 0.25f;

        widgets_instructional_text_view.setY(cb + ib);
    }

    /**
     * Centres the strip horizontally and raises it by 1.25 times its height. For example, a width
     * of 1000 and a 400 px strip give x = 300, and a 60 px strip gives y = getBottom() - 75,
     * leaving a 15 px gap below it.
     */
    private void updateWallpaperInstructionsPositions() {
        add_wallpapers_instructions_container.setX((getWidth() - add_wallpapers_instructions_container
                .getMeasuredWidth()) * 0.5f);
        add_wallpapers_instructions_container.setY(getBottom()
                - (int) (add_wallpapers_instructions_container.getMeasuredHeight() * 1.25f));
    }

    /**
     * The animated path changes visibility and alpha only. Drop-target enabling and the app-tab
     * visibility check run only on the non-animated path.
     */
    private void updateForContentType(boolean animated) {
        if (animated) {

            // Coming from NONE there is nothing to fade out, so the new views fade in at once.
            if (content_type_prev == ContentType.NONE) {
                fade_in_animator.cancel();
                fade_in_animator.setStartDelay(0);
                fade_in_animator.start();
            } else {
                // ValueAnimator.cancel() also runs onAnimationEnd, so stopping a running fade-out
                // hides the views it was fading. The views of the type being left are captured
                // afterwards for the new fade-out.
                fade_out_animator.cancel();
                fade_out_views = getViewsForContentType(content_type_prev);
                fade_out_animator.start();

                fade_in_animator.cancel();
                // The fade-in waits 350 ms, which is the 300 ms fade-out plus 50 ms, so the two
                // types never share the screen.
                fade_in_animator.setStartDelay(fade_out_animator.getDuration() + 50);
                fade_in_animator.start();
            }

        } else {
            // Switching to NONE dims and hides every child.
            if (content_type == ContentType.NONE) {
                ArrayList<View> current_views = getViewsForContentType(content_type);
                for (View vi : current_views) {
                    vi.setAlpha(0.0f);
                    vi.setVisibility(View.INVISIBLE);
                }
            } else {
            	try{
            		// The views of the type being left are hidden first. If the previous type was
            		// NONE, this hides every child before the new type's views are shown again.
            		ArrayList<View> prev_views = getViewsForContentType(content_type_prev);
            		for (View vi : prev_views) {
            			        			  
            			vi.setAlpha(0.0f);
            			vi.setVisibility(View.INVISIBLE);
            		    
            		}
            	}catch(Exception e){
            	e.printStackTrace();
            	}
                // The new type's views are then fully shown. For example, going from APPS to
                // WIDGETS shows the widget grid, its hint and, if present, its header.
                ArrayList<View> cur_views = getViewsForContentType(content_type);
            	try{
                    for (View vi : cur_views) {
            	        vi.setAlpha(1.0f);
            	        vi.setVisibility(View.VISIBLE);
            	    }
    
            	}catch(Exception e){
            	e.printStackTrace();
            	}
                
                
	            Log.d(TAG,"switching Content type:"+content_type);
	            // Only APPS accepts drops on the app grid. Every other type turns dropping off.
	            if(content_type==ContentType.APPS){
	            	app_grid.droptarget_setIsEnabled(true);
	            	Log.d(TAG,"switching Content type:"+content_type);
	            	
	            	// The header's active index selects the tab text from apps_tabs. The grid
	            	// stays visible only when that text is one of the three known tab labels.
	            	if(apps_tabs.get(app_tab_header.getActiveTab()).contentEquals(Resources.getString(R.string.all_apps))){
		            	app_grid.setVisibility(VISIBLE);
	            	}else	if(apps_tabs.get(app_tab_header.getActiveTab()).contentEquals(Resources.getString(R.string.all_folders))){
	            		app_grid.setVisibility(VISIBLE);
	            	}
	            	else	if(apps_tabs.get(app_tab_header.getActiveTab()).contentEquals(Resources.getString(R.string.all_shortcuts))){
	            		app_grid.setVisibility(VISIBLE);
	            	}else{
		            	app_grid.setVisibility(INVISIBLE);
	            	}
	            	
	            }else{
	            	app_grid.droptarget_setIsEnabled(false);
	            }
	            
               
            }
        }

    }
}
