/*
 * Shows one open launcher folder as a panel made of a background, a paged app grid, a clickable
 * title and a link toggle. setFolder binds the folder and its Dashboard. onLayout sizes the grid
 * to its content, places the panel by the FolderDisplayOptions (bottom, centred, or next to an
 * anchor rect), then fits the title, toggle and background around the final panel bounds. Grid
 * updates, link toggles and title edits are saved through dashboard.updateFolder(null), and close
 * and app-change events go out through Listener. destroy clears the folder, listener, grid and
 * handler.
 */
package com.garvivex.android.chameleon.views.launcher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.utils.LayoutParamUtils;

public class LaunchableAppFolderView extends FrameLayout {
    public static final String TAG = "ChameleonDebug.LaunchableAppFolderView";

    private Dashboard dashboard;

    private LaunchableAppFolderGridView grid;
    private LaunchableAppFolderBackgroundView grid_background;

    /**
     * Placement request read by onLayout; create_at is only read for CUSTOM, and there it is
     * dereferenced with no null check, so it must be set.
     */
    public static class FolderDisplayOptions {
        public enum Align {
            CUSTOM,
            CENTER,
            BOTTOM
        }

        /**
         * Bottom-aligned unless a caller picks otherwise.
         */
        public Align align = Align.BOTTOM;
        public Rect create_at;

        public FolderDisplayOptions() {

        }

        public FolderDisplayOptions(Align align) {
            this.align = align;
        }
    }

    /**
     * When null, onLayout skips all alignment and the grid keeps its translation of 0,0.
     */
    private FolderDisplayOptions display_options;

    public void setOptions(FolderDisplayOptions options){
        this.display_options = options;
    }

    private LinkedFolderToggleView linked_folder_toggle_view;
    private FolderTitleView folder_title_view;
    private LaunchableFolder folder = null;
    private Listener listener = null;
    private Handler handler = null;

    private boolean over_delete = false;
    private IconGrid.ListItem list_item = null;

    public LaunchableAppFolderView(Context context){
        super(context);
        init();
    }

    /**
     * Used doubled as the gap between the anchor's top and the panel when a CUSTOM folder is
     * placed above the anchor.
     */
    public static int FOLDER_Y_MARGIN = 20;


    /**
     * Only flips the folder's open flag; does nothing if no folder is bound.
     */
    public void setClosed(){
        if(folder != null){
            folder.setIsOpen(false);
        }
    }

    public void setListener(Listener value){
        this.listener = value;
    }

    /**
     * Both dispatch helpers are null-safe, so they may run before setListener or after destroy.
     */
    private void dispatchOnCloseFolder(boolean animate){
        if(listener != null){
            listener.onCloseFolder(animate);
        }
    }

    private void dispatchOnAppsChanged(){
        if(listener != null){
            listener.onAppsChanged();
        }
    }








    /**
     * Views are added in drawing order: the background is under the grid, and the title and toggle
     * are drawn on top of both.
     */
    private void init(){
        handler = new Handler();

        grid_background = new LaunchableAppFolderBackgroundView(getContext());
        grid_background.setLayoutParams(LayoutParamUtils.wrapContent());
        addView(grid_background);

        grid = new LaunchableAppFolderGridView(getContext());
        grid.setLayoutParams(LayoutParamUtils.matchParent());
        // Grid close requests are forwarded to the Listener; app edits inside the grid are saved
        // through the dashboard.
        grid.setCloseFolderListener(new LaunchableAppFolderGridView.CloseFolderListener() {
            @Override
            public void onCloseFolder(boolean animate) {
                dispatchOnCloseFolder(animate);
            }

            @Override
            public void onAppsUpdated() {
                if(dashboard != null){dashboard.updateFolder(null);}
            }
        });

        addView(grid);

        folder_title_view = new FolderTitleView(getContext());
        folder_title_view.setLayoutParams(LayoutParamUtils.sizeTo(100, 50));
        folder_title_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked Title");
                launchTitleEditor();
            }
        });
        folder_title_view.setTextColor(Color.GRAY);
        folder_title_view.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        folder_title_view.setTextSize(ChameleonActivity.convertFromDipToPixels(14));
        folder_title_view.setTypeface(Typefaces.get("roboto/roboto-regular.ttf", getContext()));

        addView(folder_title_view);

        linked_folder_toggle_view = new LinkedFolderToggleView(getContext());
        linked_folder_toggle_view.setLayoutParams(LayoutParamUtils.sizeTo(LinkedFolderToggleView.SUGGESTED_SIZE, LinkedFolderToggleView.SUGGESTED_SIZE));
        linked_folder_toggle_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Link Folder Toggled");
                toggleFolderLinked();
            }
        });

        if(folder != null){
            linked_folder_toggle_view.setIsLinked(folder.isLinked());
        }

        addView(linked_folder_toggle_view);
    }

    /**
     * The toggle state is read back from the folder after link(), so the view shows whatever state
     * the folder ends up in.
     */
    private void toggleFolderLinked(){
        if(folder != null && linked_folder_toggle_view != null){
            folder.link(!folder.isLinked());
            linked_folder_toggle_view.setIsLinked(folder.isLinked());
            Log.d(TAG, "Folder link status:"+folder.isLinked());
            if(dashboard != null){dashboard.updateFolder(null);}
        }
    }

    private RectF background_rect;

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r-l;
        final int height = b-t;

        Log.d(TAG, "onLayout:" +changed+":"+l+":"+t+":"+r+":"+b+":"+width+":"+height);

        // The first layout spans the full bounds and clears any earlier translation, so
        // getGridDimensions reflects the content before the grid is shrunk and moved.
        grid.setY(0);
        grid.setX(0);
        grid.layout(l, t, r, b);

        // Copied because this rect is grown and shifted below into the panel bounds.
        Rect gridDimensions = new Rect(grid.getGridDimensions());
        Log.d(TAG, "onLayout:grid dimensions before:" +gridDimensions.left+":"+gridDimensions.top+":"+gridDimensions.right+":"+ gridDimensions.bottom);
        IconGrid.GridLayoutSettings grid_layout_settings = grid.getGridLayoutSettings();

        // Receive area is the content's right/bottom edge plus one grid padding plus 5dp, e.g.
        // right 600, padding 20, 5dp = 10px at density 2 gives a width of 630.
        int recieve_grid_width = gridDimensions.right + (grid_layout_settings.grid_padding_horizontal) + ChameleonActivity.convertFromDipToPixels(5);
        int recieve_grid_height = gridDimensions.bottom + (grid_layout_settings.grid_padding_vertical) + ChameleonActivity.convertFromDipToPixels(5);

        // The grid is laid out at the origin and then placed only through setX/setY, so each later
        // branch moves it by a translation.
        grid.layout(0, 0, recieve_grid_width, recieve_grid_height);

        grid.setRecieveRectSize(recieve_grid_width, recieve_grid_height);

        int horizontal_padding_dip = 18;
        int vertical_padding_dip = 16;

        // Screens under 6 inches diagonal get a tighter header padding.
        if(ChameleonActivity.SCREEN_DIAG_INCHES < 6){
            horizontal_padding_dip = 12;
            vertical_padding_dip = 8;
        }


        int horizontal_padding = ChameleonActivity.convertFromDipToPixels(horizontal_padding_dip);
        int vertical_padding = ChameleonActivity.convertFromDipToPixels(vertical_padding_dip);

        // Grows the content rect into panel bounds: two paddings on each side, a header row above
        // (padding, toggle height, two vertical paddings) and four paddings below. E.g. content
        // (0,0,600,400) with paddings 20, toggle 48 and vertical_padding 16 gives
        // (-40,-100,640,480), so the panel is 680x580.
        gridDimensions.left -= grid_layout_settings.grid_padding_horizontal*2;
        gridDimensions.top -= ((grid_layout_settings.grid_padding_vertical) + LinkedFolderToggleView.SUGGESTED_SIZE + (vertical_padding*2));
        gridDimensions.right += grid_layout_settings.grid_padding_horizontal*2;
        gridDimensions.bottom += grid_layout_settings.grid_padding_vertical*4;

        int grid_width = (gridDimensions.right - gridDimensions.left);
        int grid_height = (gridDimensions.bottom - gridDimensions.top);

        if(display_options != null){
            Log.d(TAG, "Align:"+display_options.align);
            if(display_options.align == FolderDisplayOptions.Align.CENTER || display_options.align == FolderDisplayOptions.Align.BOTTOM){

                // Centres horizontally in this view, e.g. width 1080 and panel width 680 give a
                // nudge of 200. The grid and the panel rect shift by the same amount.
                int nudge_center_horiz = (width/2 - grid_width/2);

                gridDimensions.left += nudge_center_horiz;
                gridDimensions.right += nudge_center_horiz;

                grid.setX(nudge_center_horiz);
            }

            if(display_options.align == FolderDisplayOptions.Align.BOTTOM){
                // Bottom alignment places the panel's bottom at b minus the shelf, e.g. b 1920 and
                // shelf 200 give 1720. With bottom 480 the grid moves down 1240 and the top
                // becomes 1140.
                int avail_height = b - ChameleonRootView.SHELF_HEIGHT;
                int grid_bottom = (gridDimensions.bottom);
                int y_change = avail_height - grid_bottom;
                grid.setY(y_change);

                gridDimensions.top += y_change;
                gridDimensions.bottom += y_change;
            }else if(display_options.align == FolderDisplayOptions.Align.CENTER){
                // Vertical offset is half the space left above the shelf after the panel height;
                // it is added to the panel's current top and bottom.
                int y_change = (b - ChameleonRootView.SHELF_HEIGHT - grid_height)/2;
                grid.setY(y_change);

                gridDimensions.top += y_change;
                gridDimensions.bottom += y_change;

            }else if(display_options.align == FolderDisplayOptions.Align.CUSTOM){

                // Four horizontal fits against the anchor rect, tried in this order: start at the
                // anchor's right edge, start at its left edge, end at its right edge, end at its
                // left edge. The comparisons are strict, so touching l or r counts as not fitting.
                boolean fits_to_right_from_right = (display_options.create_at.right + grid_width < r);
                boolean fits_to_right_from_left = (display_options.create_at.left + grid_width < r);
                boolean fits_to_left_from_left = (display_options.create_at.left - grid_width > l);
                boolean fits_to_left_from_right = (display_options.create_at.right - grid_width > l);

                // Below counts as fitting only if the panel ends above the shelf.
                boolean fits_under = (display_options.create_at.bottom + grid_height < b - ChameleonRootView.SHELF_HEIGHT);

                boolean change_left = false;
                int target_left = 0;
                if(fits_to_right_from_right){
                    target_left = display_options.create_at.right;
                    change_left = true;
                }else if(fits_to_right_from_left){
                    target_left = display_options.create_at.left;
                    change_left = true;
                }else if(fits_to_left_from_right){
                    target_left = display_options.create_at.right - grid_width;
                    change_left = true;
                }else if(fits_to_left_from_left){
                    target_left = display_options.create_at.left - grid_width;
                    change_left = true;
                }else{
                    //Center it.
                    target_left = ((r - l) - (gridDimensions.right - gridDimensions.left))/2;
                    change_left = true;
                }

                int target_top = display_options.create_at.bottom;

                if(fits_under == false){
                    // Above the anchor with a gap of twice FOLDER_Y_MARGIN, e.g. anchor top 900,
                    // panel height 580 and margin 20 give a top of 280.
                    target_top = display_options.create_at.top - grid_height - (FOLDER_Y_MARGIN * 2);
                }

                // The delta is measured from the panel's current left edge, which includes the
                // header and padding growth, so the panel edge, not the grid content, lands on
                // target_left. E.g. left -40 and target 500 give a translation of 540.
                int x_change = target_left - gridDimensions.left;

                if(change_left){
                    grid.setX(x_change);
                }

                // A negative top means the panel fits neither below nor above the anchor, so it is
                // centred vertically with the same formula as CENTER.
                if(target_top >= 0){
                    int y_change = target_top - gridDimensions.top;
                    grid.setY(y_change);
                    gridDimensions.top = target_top;
                    gridDimensions.bottom = gridDimensions.top + grid_height;
                }else{
                    //Center it again.
                    int y_change = (b - ChameleonRootView.SHELF_HEIGHT - grid_height)/2;
                    grid.setY(y_change);

                    gridDimensions.top += y_change;
                    gridDimensions.bottom += y_change;
                }

                if(change_left){
                    gridDimensions.left += x_change;
                }

                if(change_left){
                    gridDimensions.right += x_change;
                }
            }
        }

        // The clip rect is in grid-local coordinates. It is inset one horizontal padding from each
        // side of the panel width and spans the full panel height; it is set only when the grid
        // has more than one page.
        if(grid.getNumPages() > 1){
            grid.setClipRect(new RectF(grid_layout_settings.grid_padding_horizontal, 0, (gridDimensions.right - gridDimensions.left)-grid_layout_settings.grid_padding_horizontal, (gridDimensions.bottom - gridDimensions.top)));
        }else{
            grid.setClipRect(null);
        }

        if(linked_folder_toggle_view != null){
            // Toggle sits in the panel's top-right corner, inset by the paddings.
            linked_folder_toggle_view.layout(gridDimensions.right - LinkedFolderToggleView.SUGGESTED_SIZE - horizontal_padding, gridDimensions.top + vertical_padding, gridDimensions.right - horizontal_padding, gridDimensions.top + LinkedFolderToggleView.SUGGESTED_SIZE + vertical_padding);
        }

        // Title fills the header row to the left of the toggle, with a double padding gap before
        // it. It is measured EXACTLY first, so its text layout matches the rect it is given.
        Rect folder_title_view_rect = new Rect();
        folder_title_view_rect.left = gridDimensions.left + horizontal_padding;
        folder_title_view_rect.top = gridDimensions.top + vertical_padding;
        folder_title_view_rect.right = gridDimensions.right - LinkedFolderToggleView.SUGGESTED_SIZE - (horizontal_padding*2);
        folder_title_view_rect.bottom = gridDimensions.top + vertical_padding + LinkedFolderToggleView.SUGGESTED_SIZE;

        int folder_title_width_measure_spec = MeasureSpec.makeMeasureSpec(folder_title_view_rect.width(), MeasureSpec.EXACTLY);
        int folder_title_height_measure_spec = MeasureSpec.makeMeasureSpec(folder_title_view_rect.height(), MeasureSpec.EXACTLY);

        folder_title_view.measure(folder_title_width_measure_spec, folder_title_height_measure_spec);

        folder_title_view.layout(folder_title_view_rect.left, folder_title_view_rect.top, folder_title_view_rect.right, folder_title_view_rect.bottom);

        // Background is laid out last, on the final panel bounds, after every alignment shift.
        grid_background.layout(gridDimensions.left, gridDimensions.top, gridDimensions.right, gridDimensions.bottom);
    }

    /**
     * A null folder is ignored and leaves the current binding as it is. The grid is only rebound
     * when the folder has an app list. The removal runnable also calls this again to refresh the
     * views after a change.
     */
    public void setFolder(LaunchableFolder value, Dashboard dashboard){
        if(value != null){
            this.folder = value;
            this.dashboard = dashboard;
            if(folder.getApps() != null){
                grid.setFolder(folder);
            }
            if(folder_title_view != null){ folder_title_view.setText(folder.getTitle()); }

            if(folder != null && linked_folder_toggle_view != null){
                linked_folder_toggle_view.setIsLinked(folder.isLinked());
            }
        }
    }

    /**
     * After this, grid and handler are null, so onLayout and setFolder must not run on this view
     * again.
     */
    public void destroy(){
        folder = null;
        listener = null;
        if(grid != null){
            grid.destroy();
            grid = null;
        }

        // Drops any queued removeFolderAppRunnable before the handler reference is cleared.
        handler.removeCallbacks(removeFolderAppRunnable);
        handler = null;

        app_to_remove = null;
    }

    private void updateIconStates(){
        if(over_delete){
        }
    }

    public interface Listener {
        void onCloseFolder(boolean animate);
        void onAppsChanged();
    }

    /**
     * App taken from the folder by removeFolderAppRunnable; cleared once it is removed.
     */
    private LaunchableApp app_to_remove = null;

    /**
     * Removes app_to_remove, rebinds the folder to refresh the grid, title and toggle, then
     * notifies the listener. When at most one app remains it asks for an animated close, e.g. 2
     * apps, remove one, 1 left, close.
     */
    private Runnable removeFolderAppRunnable = new Runnable() {
        @Override
        public void run() {
             if(folder != null && app_to_remove != null){
                 folder.remove(app_to_remove);

                 setFolder(folder, dashboard);

                 app_to_remove = null;

                 dispatchOnAppsChanged();

                 if(folder.getApps().size() <= 1){
                     dispatchOnCloseFolder(true);
                 }
             }

            updateIconStates();
        }
    };

    /**
     * Kept so the keyboard Done action can dismiss the dialog; it is reset to null by
     * closeTitleEditor.
     */
    AlertDialog current_alert = null;

    /**
     * Dereferences folder, so a folder must be bound through setFolder before the title is
     * clicked.
     */
    private void launchTitleEditor() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(getContext().getResources().getString(R.string.folder_title_prompt_title));
        alert.setMessage(getContext().getResources().getString(R.string.folder_title_prompt_desc));

// Set an EditText view to get user input
        final EditText input = new EditText(getContext());
        // Prefilled from the folder's label, while a commit writes through setTitle.
        input.setText(folder.getLabel());
        input.setMaxLines(1);
        input.setLines(1);
        input.setSingleLine(true);
        // On every focus change the whole text is selected; on gaining focus the soft keyboard is forced up.
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                input.setSelection(0, input.getText().length());
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(hasFocus){
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                }
            }
        });
        input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The IME Done action does not close the dialog by itself, so this path both
                // commits and dismisses.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeTitleEditor(input, true, true);
                    handled = true;
                }
                return handled;
            }
        });
        alert.setView(input);

        alert.setNegativeButton(Resources.getString(getContext(), R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // AlertDialog buttons dismiss the dialog themselves, so Cancel only hides the
                // keyboard and clears current_alert.
                closeTitleEditor(input, false, false);
            }
        });

        alert.setPositiveButton(Resources.getString(getContext(), R.string.apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Apply commits the text without an explicit dismiss, since the button click
                // closes the dialog.
                closeTitleEditor(input, true, false);
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        current_alert =  alert.show();
    }

    /**
     * Commits the raw text, with no trimming or empty check. It saves through the dashboard and
     * updates the shown title. On every path it hides the soft keyboard from the input's window
     * and clears current_alert.
     */
    private void closeTitleEditor(EditText input, boolean commit_title, boolean dismiss_dialog) {
        if(commit_title){
            String value = input.getText().toString();
            folder.setTitle(value);
            if(dashboard != null){dashboard.updateFolder(null);}
            if(folder_title_view != null){ folder_title_view.setText(value); }
        }

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

        if(dismiss_dialog && current_alert != null){
            current_alert.dismiss();
        }

        current_alert = null;
    }
}
